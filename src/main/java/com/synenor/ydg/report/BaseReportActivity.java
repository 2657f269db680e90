/*
 * Base activity for report screens that show data for a day, a week or a month. It keeps a
 * separate cursor date for each period, and the previous/next buttons move the cursor that matches
 * the checked period radio. Each on*Report method builds a label and a begin/end range from its
 * cursor and passes them to loadDataToUI. loadDataToUI caches them and calls the subclass's
 * doLoadDataToUI, and refreshUI replays that cache on restart. itemMode switches between the item
 * view and the account view and reloads the current period. The intent helpers carry this state
 * between screens, and analyzeReportType restores the radio selections.
 */
package com.synenor.ydg.report;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.synenor.utils.YDGUtils;
import com.synenor.ydg.R;
import com.dravevex.utils.AndroidUtils;
import com.dravevex.utils.TimeUtils;

import java.util.Date;

public abstract class BaseReportActivity extends Activity {

  protected TextView timeIndicationTV;

  /**
   * The label and range last passed to loadDataToUI, kept so refreshUI can reload the same range;
   * they stay null until a report has loaded.
   */
  protected String lDateDesc; // indicationText

  protected Date lbDate, leDate; // search start/end date

  protected String curType = "day";

  /**
   * The cursors are independent, so moving the day view does not move the week or month views.
   */
  protected Date curDate = new Date();

  protected Date curWeekDate = new Date();

  protected Date curMonthDate = new Date();

  protected RadioGroup reportTypeRG;

  protected RadioGroup itemAccountRG;

  /**
   * True shows the item view and false the account view; onItemReport and onAccountReport set it
   * before reloading.
   */
  protected boolean itemMode = true;

  protected Button switchBtn;

  /**
   * Each callback runs its report before updating curType. While doLoadDataToUI runs, curType and
   * getCurDate still reflect the previous period.
   */
  protected ReportSwitchListener reportSwitchListener = new ReportSwitchListener() {
    @Override
    public void onDay() {
      BaseReportActivity.this.onDayReport();
      curType = "day";
    }

    @Override
    public void onWeek() {
      BaseReportActivity.this.onWeekReport();
      curType = "week";
    }

    @Override
    public void onMonth() {
      BaseReportActivity.this.onMonthReport();
      curType = "month";
    }
  };

  /**
   * Only the cursor of the checked period moves. The first element of the array returned by
   * TimeUtils becomes the new cursor, and the matching report reloads.
   */
  protected View.OnClickListener navPreNextListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {

      switch (v.getId()) {
        case R.id.navPrevBtn:
          switch (reportTypeRG.getCheckedRadioButtonId()) {
            case R.id.dayRB:
              curDate = TimeUtils.preDate(curDate)[0];
              BaseReportActivity.this.onDayReport();
              break;
            case R.id.weekRB:
              curWeekDate = TimeUtils.preWeek(curWeekDate)[0];
              BaseReportActivity.this.onWeekReport();
              break;
            case R.id.monthRB:
              curMonthDate = TimeUtils.preMonth(curMonthDate)[0];
              BaseReportActivity.this.onMonthReport();
              break;
          }
          break;
        case R.id.navNextBtn:
          switch (reportTypeRG.getCheckedRadioButtonId()) {
            case R.id.dayRB:
              curDate = TimeUtils.nextDate(curDate)[0];
              BaseReportActivity.this.onDayReport();
              break;
            case R.id.weekRB:
              curWeekDate = TimeUtils.nextWeek(curWeekDate)[0];
              BaseReportActivity.this.onWeekReport();
              break;
            case R.id.monthRB:
              curMonthDate = TimeUtils.nextMonth(curMonthDate)[0];
              BaseReportActivity.this.onMonthReport();
              break;
          }
          break;
      }
    }
  };

  protected RadioGroup.OnCheckedChangeListener itemAccountSwitchListener = new RadioGroup.OnCheckedChangeListener() {
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {

      // Reloads only when the mode actually changes, so checking the radio that already matches
      // itemMode does nothing.
      switch (checkedId) {
        case R.id.itemRB:
          if (!itemMode) { // from account -> item
            onItemReport();
          }
          break;
        case R.id.accountRB:
          // from item -> account
          if (itemMode) {
            onAccountReport();
          }
          break;
      }
    }
  };

  @Override
  protected void onRestart() {
    super.onRestart();
    // Reloads the cached range each time the activity comes back to the foreground.
    refreshUI();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    AndroidUtils.noWindowTitle(BaseReportActivity.this);
    // The layout must be set before the findViewById calls below. The title bar gets beforeFinish
    // as its callback.
    setContentView(getContentLayoutId());
    YDGUtils.defaultTitlebarWithResult(this, new Runnable() {
      @Override
      public void run() {
        beforeFinish();
      }
    });

    timeIndicationTV = (TextView) findViewById(R.id.timeIndicationTV);
    reportTypeRG = (RadioGroup) findViewById(R.id.reportTypeSwitchRG);
    itemAccountRG = (RadioGroup) findViewById(R.id.itemAccountRG);

    Button navPrevBtn = (Button) findViewById(R.id.navPrevBtn);
    Button navNextBtn = (Button) findViewById(R.id.navNextBtn);
    navPrevBtn.setOnClickListener(navPreNextListener);
    navNextBtn.setOnClickListener(navPreNextListener);

    reportTypeRG.setOnCheckedChangeListener(reportSwitchListener);
    itemAccountRG.setOnCheckedChangeListener(itemAccountSwitchListener);

    switchBtn = (Button) findViewById(R.id.switchBtn);
    switchBtn.setBackgroundResource(R.drawable.ydg_to_list_selector);
    switchBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        onSwitch();
      }
    });
  }

  /**
   * Every report load goes through here, so the cache that refreshUI replays always holds the last
   * range loaded.
   */
  protected void loadDataToUI(String dateDesc, Date bDate, Date eDate) {
    this.lDateDesc = dateDesc;
    this.lbDate = bDate;
    this.leDate = eDate;
    this.doLoadDataToUI(dateDesc, bDate, eDate);
  }

  protected void refreshUI() {
    this.loadDataToUI(lDateDesc, lbDate, leDate);
  }

  protected abstract void doLoadDataToUI(String lDateDesc, Date lbDate,
      Date leDate);

  /**
   * Dates are stored as Serializable extras under the keys that analyzeIntentData reads back.
   */
  protected Intent putIntentData(Intent intent) {
    intent.putExtra("itemMode", itemMode);
    intent.putExtra("type", curType);
    intent.putExtra("curDate", curDate);
    intent.putExtra("curWeekDate", curWeekDate);
    intent.putExtra("curMonthDate", curMonthDate);
    intent.putExtra("itemMode", itemMode);
    return intent;
  }

  protected void analyzeIntentData(Intent intent) {
    Bundle b = intent.getExtras();
    if (b != null) {
      // Runs only when the intent has extras; a missing key gives a null type and a false
      // itemMode.
      curType = b.getString("type");
      curDate = (Date) b.get("curDate");
      curWeekDate = (Date) b.get("curWeekDate");
      curMonthDate = (Date) b.get("curMonthDate");
      itemMode = b.getBoolean("itemMode");
    }
  }

  protected abstract void onSwitch();

  protected void beforeFinish() {
  }

  /**
   * Any curType other than "day" or "week" selects the month cursor.
   */
  public Date getCurDate() {
    return "day".equals(curType) ? curDate : ("week".equals(curType) ? curWeekDate
        : curMonthDate);
  }

  protected void onDayReport() {
    Date d = curDate;
    String dateDesc = TimeUtils.toChineseDateString(d);
    loadDataToUI(dateDesc, TimeUtils.getDay0Hour(curDate),
        TimeUtils.getDay24Hour(curDate));
  }

  protected void onWeekReport() {
    String bWeek = TimeUtils
        .toChineseDateString(TimeUtils.getMonday(curWeekDate));
    String eWeek = TimeUtils
        .toChineseShortDateString(TimeUtils.getSunday(curWeekDate));
    String dateDesc = bWeek + "-" + eWeek;
    // The range runs from the Monday of the cursor's week to the end of its Sunday. The label
    // joins the Monday's date with a short form of the Sunday's date.
    loadDataToUI(dateDesc, TimeUtils.getMonday(curWeekDate),
        TimeUtils.getDay24Hour(TimeUtils.getSunday(curWeekDate)));
  }

  protected void onMonthReport() {
    String bMonth = TimeUtils.toChineseDateString(TimeUtils
        .getFirstDateOfMonth(curMonthDate));
    String eMonth = TimeUtils.toChineseShortDateString(TimeUtils
        .getLastDateOfMonth(curMonthDate));
    String dateDesc = bMonth + "-" + eMonth;
    loadDataToUI(dateDesc, TimeUtils.getFirstDateOfMonth(curMonthDate),
        TimeUtils.getDay24Hour(TimeUtils.getLastDateOfMonth(curMonthDate)));
  }

  protected void onItemReport() {
    this.itemMode = true;
    // Re-sends the currently checked period to the type listener so the new mode loads the same
    // period.
    reportSwitchListener.onCheckedChanged(reportTypeRG,
        reportTypeRG.getCheckedRadioButtonId());
  }

  protected void onAccountReport() {
    this.itemMode = false;
    reportSwitchListener.onCheckedChanged(reportTypeRG,
        reportTypeRG.getCheckedRadioButtonId());
  }

  protected abstract int getContentLayoutId();

  protected void analyzeReportType() {
    // "month" and "day" map to their radios, and any other value, null included, selects week.
    int checkid = "month".equals(curType) ? R.id.monthRB : ("day"
        .equals(curType) ? R.id.dayRB : R.id.weekRB);
    ((RadioButton) this.findViewById(checkid)).setChecked(true);
    reportSwitchListener.analyzeType(checkid);
    // The radio checked here always matches itemMode, so itemAccountSwitchListener does not
    // reload.
    itemAccountRG.check(itemMode ? R.id.itemRB : R.id.accountRB);
  }
}
