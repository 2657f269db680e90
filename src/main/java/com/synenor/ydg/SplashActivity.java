package com.synenor.ydg;

import android.app.Activity;
import android.os.Bundle;

import com.dravevex.utils.AndroidUtils;

import java.util.Timer;
import java.util.TimerTask;

public class SplashActivity extends Activity{
	private static int WAIT_TIME = 1000;
	private Timer timer;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	AndroidUtils.noWindowTitle(this);
		AndroidUtils.fullScreen(this);
    	
		setContentView(R.layout.ydg_splash_activity);
		
		// After WAIT_TIME ms (1000), the splash closes and MainActivity starts. run() executes on
		// the Timer's own thread, unless the user has left the splash before.
		timer = new Timer();
	    timer.schedule(new TimerTask() {
			@Override
			public void run() {
				SplashActivity.this.finish();
				AndroidUtils.startActivity(SplashActivity.this, MainActivity.class);
			}
	    }, WAIT_TIME);
    }

    @Override
    protected void onDestroy() {
    	timer.cancel();
    	super.onDestroy();
    }
}
