/*
 * Shows the about screen full screen with no window title, using the ydg_about_activity layout,
 * and has no other behaviour.
 */
package com.synenor.ydg.setting;

import android.app.Activity;
import android.os.Bundle;

import com.synenor.ydg.R;
import com.dravevex.utils.AndroidUtils;

/**
 * 关于界面
 */
public class AboutActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AndroidUtils.noWindowTitle(this);
        AndroidUtils.fullScreen(this);
        setContentView(R.layout.ydg_about_activity);
    }
}
