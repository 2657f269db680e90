/*
 * Settings menu that routes every tapped entry through the one navigator listener. Income and
 * expenditure item management both open Level1ItemMgrActivity, with "type" set to "in" or "out".
 * The account and about entries open their activities, and the upgrade entry starts the version
 * check.
 */
package com.synenor.ydg.setting;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.synenor.utils.YDGUtils;
import com.synenor.ydg.R;
import com.synenor.ydg.version.VersionControl;
import com.dravevex.utils.AndroidUtils;

public class SettingActivity extends Activity {

    View accBtn;
    View inItemBtn;
    View outItemBtn;

    /**
     * Dispatches on the clicked view's id, so each button registered in onCreate must carry one of
     * these ids; a click on a view with any other id does nothing.
     */
    View.OnClickListener navigator = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
            case R.id.inItemBtn:
                Intent intent = new Intent(SettingActivity.this, Level1ItemMgrActivity.class);
                intent.putExtra("type", "in");
                startActivity(intent);
                break;
            case R.id.outItemBtn:
                Intent ointent = new Intent(SettingActivity.this, Level1ItemMgrActivity.class);
                ointent.putExtra("type", "out");
                startActivity(ointent);
                break;
            case R.id.accBtn:
                AndroidUtils.startActivity(SettingActivity.this, AccMgrActivity.class);
                break;
            case R.id.aboutBtn:
                AndroidUtils.startActivity(SettingActivity.this, AboutActivity.class);
                break;
            // Starts the version check from this screen instead of opening another activity.
            case R.id.upgrateBtn:
                VersionControl.checkNewVersion(SettingActivity.this);
                break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AndroidUtils.noWindowTitle(this);
        setContentView(R.layout.ydg_setting_activity);
        YDGUtils.setBackground(this);
        YDGUtils.defaultTitlebar(this);
        TextView titleTV = (TextView) findViewById(R.id.title);
        AndroidUtils.boldText(titleTV);
        accBtn = findViewById(R.id.accBtn);
        inItemBtn = findViewById(R.id.inItemBtn);
        outItemBtn = findViewById(R.id.outItemBtn);
        View upgrateBtn = findViewById(R.id.upgrateBtn);
        View aboutBtn = findViewById(R.id.aboutBtn);
        // 绑定事件
        upgrateBtn.setOnClickListener(navigator);
        aboutBtn.setOnClickListener(navigator);
        accBtn.setOnClickListener(navigator);
        inItemBtn.setOnClickListener(navigator);
        outItemBtn.setOnClickListener(navigator);
    }
}
