/*
 * Drives the ledger home screen. It shows today's date and the spans of the current week and
 * month, the expense and income totals for the day, week and month, and a six-month chart of
 * either expenses or incomes. onCreate binds the views and wires the listeners, then loadDataToUI
 * fills the labels and totals and calls switchReport, which queries ReportUtils and hands the
 * month data to the chart. The chart type last chosen is kept in cType, so reloads from onRestart
 * redraw the same chart. Buttons and summary rows open other screens, and the schedule service is
 * started here when the running check says it is absent.
 */
package com.synenor.ydg;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.synenor.utils.YDGUtils;
import com.synenor.ydg.chart.MonthData;
import com.synenor.ydg.chart.YDGChart;
import com.synenor.ydg.datasync.DataSyncActivity;
import com.synenor.ydg.report.ReportChartActivity;
import com.synenor.ydg.report.ReportUtils;
import com.synenor.ydg.report.WastebookActivity;
import com.synenor.ydg.sche.ScheManagerService;
import com.synenor.ydg.sche.ScheMgrActivity;
import com.synenor.ydg.setting.SettingActivity;
import com.synenor.ydg.sms.SmsMgrActivity;
import com.dravevex.utils.AndroidUtils;
import com.dravevex.utils.TimeUtils;

import java.util.Calendar;
import java.util.Date;

public class MainActivity extends Activity {
    /**
     * Null until the first switchReport call; after that it holds the type last charted, so later
     * reloads keep the user's choice instead of falling back to expenses.
     */
    private String cType; // 报表的类型，收入：in ，支出：out

    private TextView dateOfMonthTV;
    private TextView monthDesc;
    private TextView monthStringTV;
    private TextView todayDateStrTV;
    private TextView weekDateStrTV;
    private TextView monthTV;

    private YDGChart chart;
    private TextView today_expense_amount_tv;
    private TextView today_income_amount_tv;
    private TextView week_expense_amount_tv;
    private TextView week_income_amount_tv;
    private TextView month_expense_amount_tv;
    private TextView month_income_amount_tv;

    // 加载首页数据到UI
    private void loadDataToUI() {
        // Every label below is derived from this single instant, so the day, week and month texts
        // stay consistent with each other.
        Date today = new Date();
        String abbrMonth = TimeUtils.getAbbrMonthString(today);
        dateOfMonthTV.setText(String.valueOf(TimeUtils.getDayOfMonth(today)));
        monthDesc.setText(abbrMonth);
        // The month span label joins the first and last dates of the current month with "-"
        // between the two short dates.
        monthStringTV.setText(TimeUtils.formateSmallDate(
                TimeUtils.getFirstDateOfMonth(today), "/")
                + "-"
                + TimeUtils.formateSmallDate(TimeUtils.getLastDateOfMonth(today),
                        "/"));

        // 加载今天（Today）
        todayDateStrTV.setText(TimeUtils.formatDate(today, "/"));

        // 加载本周（Week）
        weekDateStrTV.setText(TimeUtils.formateSmallDate(TimeUtils.getMonday(today), "/")
                + "-" + TimeUtils.formateSmallDate(TimeUtils.getSunday(today), "/"));

        // 加载月份（Month）
        monthTV.setText(abbrMonth);

        // 加载当日-收支汇总
        try {
            // All six totals share one try block. If any ReportUtils call throws, the labels after
            // it keep their previous text and a toast shows the message. The chart is still loaded
            // below, because the catch does not return. Expenses get a "-￥" prefix and incomes a
            // "+￥" prefix.
            today_expense_amount_tv
                    .setText("-￥" + YDGUtils.formatMoney(ReportUtils.getTodayMoney("out")));
            today_income_amount_tv
                    .setText("+￥" + YDGUtils.formatMoney(ReportUtils.getTodayMoney("in")));

            // 加载本周-收支汇总
            week_expense_amount_tv
                    .setText("-￥" + YDGUtils.formatMoney(ReportUtils.getWeekMoney("out")));
            week_income_amount_tv
                    .setText("+￥" + YDGUtils.formatMoney(ReportUtils.getWeekMoney("in")));

            // 加载当月-收支汇总
            month_expense_amount_tv
                    .setText("-￥" + YDGUtils.formatMoney(ReportUtils.getMonthMoney("out")));
            month_income_amount_tv
                    .setText("+￥" + YDGUtils.formatMoney(ReportUtils.getMonthMoney("in")));
        } catch (Exception e) {
            e.printStackTrace();
            AndroidUtils.toast(this, "加载首页报表数据失败，原因：" + e.getMessage());
        }

        // 加载图表
        switchReport(cType == null ? "out" : cType);
    }

    /**
     * Brings a month number of zero or below back into the previous year by adding 12, so 0
     * becomes 12 and -2 becomes 10. Positive values pass unchanged, so inputs are expected to be
     * no lower than -11.
     */
    private int guardMonth(int month) {
        // 不大于0时回绕到上一年的月份
        return month > 0 ? month : month + 12;
    }

    /**
     * Records the type first, so that loadDataToUI can redraw this type later. It then builds a
     * range covering the current month and the five before it, groups the report by month over
     * that range, and gives the result to the chart.
     */
    private void switchReport(String type) {
        cType = type;

        // 转换为当前的时间
        Date now = new Date();
        // 取得6个月以前的开始时间
        Calendar c = Calendar.getInstance();
        c.setTime(now);
        // Going back five months and then to day 1 at 00:00:00 gives the start of the oldest of
        // the six months. Called in March, it lands on the first of the previous October.
        c.add(Calendar.MONTH, -5);
        c.set(Calendar.DAY_OF_MONTH, 1);// 从1号开始执行
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);

        Date beginDate = c.getTime(); // 6个月以前的开始时间
        // The last date of the current month is passed through getDay24Hour, so the range reaches
        // to the end of the current month.
        Date endDate = TimeUtils.getDay24Hour(TimeUtils.getLastDateOfMonth(now));// 当前月份的最后时间

        int curMonth = TimeUtils.getChineseMonth(now);
        // The labels run oldest first and line up with the beginDate to endDate range. With
        // curMonth 3 this gives {10, 11, 12, 1, 2, 3}, where the first three values are wrapped by
        // guardMonth.
        int[] months = { guardMonth(curMonth - 5), guardMonth(curMonth - 4),
                guardMonth(curMonth - 3), guardMonth(curMonth - 2), guardMonth(curMonth - 1), curMonth };
        MonthData[] data = ReportUtils.groupByMonth(type, months, beginDate, endDate);
        chart.setDataSet(data);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Reloads on return from another activity, so the totals and chart reflect bills recorded
        // or synced there.
        loadDataToUI();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * One listener serves all three summary rows. It maps the clicked row's id to the "type" extra
     * ("day", "week" or "month") for WastebookActivity. Clicks from any other view start nothing.
     */
    private View.OnClickListener gotoWasteBookListener = new View.OnClickListener() {
        private void gotoType(String type) {
            Intent intent = new Intent(MainActivity.this,
                    WastebookActivity.class);
            intent.putExtra("type", type);
            startActivity(intent);
        }

        public void onClick(View v) {
            switch (v.getId()) {
            case R.id.today_row_rl:
                gotoType("day");
                break;
            case R.id.week_row_rl:
                gotoType("week");
                break;
            case R.id.month_row_rl:
                gotoType("month");
                break;
            }
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first key-down of a back press opens the confirm dialog, so holding the key
        // does not stack repeated dialogs. finish runs only from the dialog's click listener.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            AndroidUtils.showConfirm("银冬瓜提示您", "确定要退出银冬瓜吗？",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    }, MainActivity.this);
        }
        // Returns false for every key, including back, so this method never marks the event as
        // consumed.
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature has to run before setContentView, because Android rejects window
        // features requested after the content is set.
        super.onCreate(savedInstanceState);
        // 设置无标题格式
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // 设置UI
        setContentView(R.layout.ydg_main_activity);
        YDGUtils.setBackground(this);

        // 加载控件
        dateOfMonthTV = (TextView) findViewById(R.id.dateOfMonthTV);
        monthDesc = (TextView) findViewById(R.id.monthDesc);
        monthStringTV = (TextView) findViewById(R.id.monthStringTV);
        todayDateStrTV = (TextView) findViewById(R.id.todayDateStrTV);
        weekDateStrTV = (TextView) findViewById(R.id.weekDateStrTV);
        monthTV = (TextView) findViewById(R.id.monthTV);
        chart = (YDGChart) findViewById(R.id.chart);
        today_expense_amount_tv = (TextView) findViewById(R.id.today_expense_amount_tv);
        today_income_amount_tv = (TextView) findViewById(R.id.today_income_amount_tv);
        week_expense_amount_tv = (TextView) findViewById(R.id.week_expense_amount_tv);
        week_income_amount_tv = (TextView) findViewById(R.id.week_income_amount_tv);
        month_expense_amount_tv = (TextView) findViewById(R.id.month_expense_amount_tv);
        month_income_amount_tv = (TextView) findViewById(R.id.month_income_amount_tv);

        // 根据类型（收入、支出），重绘图表
        RadioGroup typeRG = (RadioGroup) findViewById(R.id.typeRG);
        // Only the two type buttons redraw the chart. Any other checked id, such as a cleared
        // selection, leaves the chart and cType as they are.
        typeRG.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                case R.id.inBtn:
                    switchReport("in");
                    break;
                case R.id.outBtn:
                    switchReport("out");
                    break;
                }
            }
        });

        // 初始显示数据
        loadDataToUI();

        // 记一笔，响应事件
        Button recordBillBtn = (Button) findViewById(R.id.recordBtn);
        recordBillBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // 显示记一笔界面
                Intent intent = new Intent();
                intent.setClass(MainActivity.this, RecordOrEditBillActivity.class);
                // Passes editMode false to RecordOrEditBillActivity when it is opened from the
                // record button.
                intent.putExtra("editMode", false);
                startActivity(intent);
            }
        });

        // 响应按月、日、周按键
        View gotoDay = findViewById(R.id.today_row_rl);
        View gotoWeek = findViewById(R.id.week_row_rl);
        View gotoMonth = findViewById(R.id.month_row_rl);
        // The three rows share gotoWasteBookListener, which tells them apart by view id.
        gotoDay.setOnClickListener(gotoWasteBookListener);
        gotoWeek.setOnClickListener(gotoWasteBookListener);
        gotoMonth.setOnClickListener(gotoWasteBookListener);

        // 导航按钮
        // 同步按钮
        Button synBtn = (Button) findViewById(R.id.navSyncBtn);
        synBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // 进入同步界面
                AndroidUtils.startActivity(MainActivity.this,
                        DataSyncActivity.class);
            }
        });

        // 设置相关
        Button settingBtn = (Button) findViewById(R.id.navSettingBtn);
        settingBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // 进入设置界面
                AndroidUtils.startActivity(MainActivity.this,
                        SettingActivity.class);
            }
        });

        // 短信相关
        Button smsBtn = (Button) findViewById(R.id.navSMSBtn);
        smsBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // 进入短信管理界面
                AndroidUtils.startActivity(MainActivity.this,
                        SmsMgrActivity.class);
            }
        });

        // 计划任务相关
        Button scheBtn = (Button) findViewById(R.id.navScheBtn);
        scheBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // 进入计划任务界面
                AndroidUtils.startActivity(MainActivity.this,
                        ScheMgrActivity.class);
            }
        });

        // 报表相关
        Button reportBtn = (Button) findViewById(R.id.navReportBtn);
        reportBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // 进入报表界面
                AndroidUtils.startActivity(MainActivity.this,
                        ReportChartActivity.class);
            }
        });

        // 启动计划任务服务
        if (!AndroidUtils.isServiceRunning(this, ".sche.ScheManagerService")) {
            // The service is started only when the running check for the
            // ".sche.ScheManagerService" name returns false, so reopening the main screen does not
            // issue a second start while that check finds it running.
            startService(new Intent(this, ScheManagerService.class));
        }
    }
}
