/*
 * Creates a new account or edits an existing one, depending on whether the launching intent
 * carries an "accName" extra. onCreate binds the views and listeners, then loadDataToUI fills the
 * name, type and currency fields from the cached Account (or a fresh one), and setupWheel fills
 * the two wheels. Tapping the type or currency field hides the keyboard, shows that field's wheel
 * panel and hides the other; turning a wheel copies its current item into the field. save
 * validates the name, writes the Account through CacheManager.accCache as an update or an add, and
 * then passes the old and new names to Config.updateAccount before closing.
 */
package com.synenor.ydg.setting;

import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.synenor.cache.CacheManager;
import com.synenor.store.Account;
import com.synenor.store.Config;
import com.synenor.utils.YDGUtils;
import com.synenor.ydg.R;
import com.dravevex.utils.AndroidUtils;
import com.dravevex.utils.OpResult;
import com.dravevex.utils.StringUtils;

import java.util.Timer;
import java.util.TimerTask;

import kankan.wheel.widget.ArrayWheelAdapter;
import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelView;

/**
 * 账户编辑界面
 */
public class AccEditActivity extends Activity {
    /**
     * True when an existing account named oldAccName is being edited; it is set in loadDataToUI
     * and used by save to choose between update and add.
     */
    private boolean isEdit;// 是否编辑模式
    private TextView title;// 标题
    private Button okBtn; // 保存按钮
    private EditText accNameET; // 账户名称
    private TextView accTypeET; // 账户类型文本编辑框
    /**
     * Container of accTypeWheel; tapping the type field shows it, and tapping the currency field
     * hides it.
     */
    View accTypePanel;
    private WheelView accTypeWheel;// 选择账户类型
    private TextView accCurrencyET;// 账户货币编辑框
    /**
     * Container of currencyWheel; tapping the currency field shows it, and tapping the type field
     * hides it.
     */
    View currencyPanel;
    private WheelView currencyWheel;// 选择账户货币
    /**
     * Name from the "accName" extra, or null when adding; it keys the cache update and is passed
     * to Config.updateAccount in both modes.
     */
    private String oldAccName; // 账户旧名称
    /**
     * Account being edited: loaded from the cache in edit mode or newly created in add mode. save
     * changes its fields in place before storing it.
     */
    private Account accObj; // 账户对象
    /**
     * Only the type and currency fields use this listener; the keyboard is hidden first so it does
     * not cover the wheel panel.
     */
    View.OnClickListener editTextClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
            case R.id.accTypeET: {
                AndroidUtils.hideKeyboard(AccEditActivity.this);
                accTypePanel.setVisibility(View.VISIBLE);
                currencyPanel.setVisibility(View.GONE);
                break;
            }
            case R.id.accCurrencyET: {
                AndroidUtils.hideKeyboard(AccEditActivity.this);
                accTypePanel.setVisibility(View.GONE);
                currencyPanel.setVisibility(View.VISIBLE);
                break;
            }
            }
        }
    };

    /**
     * Both wheels share this listener and are told apart by view id. It keeps each field's text in
     * step with its wheel, and save reads that text.
     */
    OnWheelChangedListener wheelChangedListener = new OnWheelChangedListener() {
        @Override
        public void onChanged(WheelView wheel, int oldValue, int newValue) {
            switch (wheel.getId()) {
            case R.id.accTypeWheel: {
                accTypeET.setText(wheel.getCurrentItemObject());
                break;
            }
            case R.id.currencyWheel: {
                accCurrencyET.setText(wheel.getCurrentItemObject());
                break;
            }
            }
        }
    };

    // 保存
    private void save() {
        String accName = accNameET.getText().toString();
        String accType = accTypeET.getText().toString();
        String accCurrency = accCurrencyET.getText().toString();

        // A blank name is rejected before accObj is changed at all.
        if (StringUtils.isBlank(accName)) {
            AndroidUtils.toast(this, "账户名称不能为空");
            return;
        }
        if (YDGUtils.isContainSpecialChars(accName)) {
            AndroidUtils.toast(this, "名称中不能包含“:”、“：”、“_”、“[”、“]”、“,”");
            return;
        }
        // 名称、类型、货币都没改变，退出
        if (accName.equals(accObj.name) && accType.equals(accObj.typeName)
                && accCurrency.equals(accObj.cName)) {
            finish();
            return;
        }

        // 更新账户对象并保存到缓存
        accObj.name = accName.trim();
        accObj.typeName = accType;
        accObj.cName = accCurrency;
        accObj.complement();
        OpResult result;
        // An exception from the cache and a result with ok false are both reported by toast, and
        // the screen stays open so the user can try again.
        try {
            if (isEdit) {
                result = CacheManager.accCache.updateAccount(oldAccName,
                        accObj);
            } else {
                result = CacheManager.accCache.addAccount(accObj);
            }
        } catch (Exception e) {
            AndroidUtils.toast(this, "保存账户失败，原因：" + e.getMessage());
            return;
        }

        if (!result.ok) {
            AndroidUtils.toast(this, "保存账户失败，原因：" + result.desc);
            return;
        }
        // Reached only after a successful save; in add mode oldAccName is null here.
        Config.updateAccount(oldAccName, accObj.name);
        AndroidUtils.toast(this, "保存账户成功!");
        finish();
    }

    // 加载数据到UI
    private void loadDataToUI() {
        Bundle data = getIntent().getExtras();
        // A missing extras bundle or a missing "accName" both lead to add mode.
        oldAccName = data == null ? null : data.getString("accName");
        isEdit = oldAccName != null;
        title.setText(isEdit ? "修改账户" : "新增账户");
        accObj = isEdit ? CacheManager.accCache.getAccount(oldAccName)
                : new Account();
        accNameET.setText(isEdit ? accObj.getName() : "");
        accTypeET.setText(isEdit ? accObj.typeName : "");
        accCurrencyET.setText(isEdit ? accObj.cName : "");
        setupWheel();
    }

    // 设置滚动条
    private void setupWheel() {
        // 设置账户类型滚动条
        String[] tarr = new String[] { "现金", "活期", "信用卡" };
        // The type wheel offers three fixed names, the same three strings that getAccTypePic in
        // AccMgrActivity maps to icons.
        accTypeWheel.setAdapter(new ArrayWheelAdapter<String>(tarr));
        accTypeWheel.setVisibleItems(5);
        // In add mode the index is 0, so the wheel starts on "现金"; in edit mode findIndex looks up
        // the stored type in tarr.
        int tindex = isEdit ? StringUtils.findIndex(tarr, accObj.typeName) : 0;
        accTypeWheel.setCurrentItem(tindex, true);

        // 设置账户货币滚动条
        String[] carr = CacheManager.rateCache.getAllRateName();
        currencyWheel.setAdapter(new ArrayWheelAdapter<String>(carr));
        currencyWheel.setVisibleItems(5);
        int cindex = StringUtils.findIndex(carr, accObj.cName);
        // cindex is computed in both modes but used only when editing; a new account starts on the
        // first rate name.
        currencyWheel.setCurrentItem(isEdit ? cindex : 0, true);
        // A new account starts with what the wheels show, as no change event fires for it.
        if (!isEdit) {
            accTypeET.setText(accTypeWheel.getCurrentItemObject());
            accCurrencyET.setText(currencyWheel.getCurrentItemObject());
        }
    }

    /**
     * Returning to this screen reloads from the cache. The fields are replaced with the stored
     * account, or with blank add-mode values, and setupWheel runs again.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        loadDataToUI();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AndroidUtils.noWindowTitle(this);
        setContentView(R.layout.ydg_acc_edit_activity);
        YDGUtils.defaultTitlebar(this,"账户编辑");
        YDGUtils.setBackground(this);
       
        title = (TextView) findViewById(R.id.title);
        // The title bar's switchBtn serves as the save button; its text is set to "确定" further
        // down.
        okBtn = (Button) findViewById(R.id.switchBtn);
        accNameET = (EditText) findViewById(R.id.accNameET);

        accTypeET = (TextView) findViewById(R.id.accTypeET);
        accTypeWheel = (WheelView) findViewById(R.id.accTypeWheel);
        accTypePanel = findViewById(R.id.accTypePanel);

        accCurrencyET = (TextView) findViewById(R.id.accCurrencyET);
        currencyWheel = (WheelView) findViewById(R.id.currencyWheel);
        currencyPanel = findViewById(R.id.currencyPanel);

        accTypeET.setOnClickListener(editTextClickListener);
        accCurrencyET.setOnClickListener(editTextClickListener);
        currencyWheel.addChangingListener(wheelChangedListener);
        accTypeWheel.addChangingListener(wheelChangedListener);

        // The name field's cursor shows only when that field is touched and is hidden when either
        // picker field is touched. Returning false lets normal touch handling, including the click
        // listeners, still run.
        View.OnTouchListener onTouchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (v.getId()) {
                case R.id.accNameET: {
                    accNameET.setCursorVisible(true);
                    break;
                }
                default:
                    // 其余情况，隐藏名称输入框的光标
                    accNameET.setCursorVisible(false);
                    break;
                }

                return false;
            }
        };
        accNameET.setOnTouchListener(onTouchListener);
        accTypeET.setOnTouchListener(onTouchListener);
        accCurrencyET.setOnTouchListener(onTouchListener);
        // Must run after the views are bound, because it writes to the fields and the wheels.
        loadDataToUI();

        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
        YDGUtils.defaultTitlebar(this);
        okBtn.setText("确定");

        // 使用定时器，延迟打开键盘
        final Timer timer = new Timer();
        // 1秒钟后执行定时任务，之后结束定时器的线程
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                AndroidUtils.showKeyboard(AccEditActivity.this, accNameET);
                timer.cancel();
            }
        }, 1000);
    }
}
