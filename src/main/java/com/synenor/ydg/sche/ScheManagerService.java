/*
 * Runs an hourly background check that posts one notification for the reminders due today.
 * onCreate starts a Timer whose AlarmTask first fires one second later and then every INTERVAL,
 * and onDestroy cancels it. Each run returns early when ScheControl.isSched() is true. Otherwise
 * it stamps and counts each due Schedule, joins their rids and hands them to notifySche, then
 * records the run time through ScheControl.updateScheDate.
 */
package com.synenor.ydg.sche;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.synenor.store.ScheControl;
import com.synenor.store.Schedule;
import com.synenor.ydg.R;
import com.dravevex.utils.AndroidUtils;

import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 银冬瓜提醒服务
 */
public class ScheManagerService extends Service {

	/**
	 * 检查提醒的时间间隔
	 */
	private static int INTERVAL = 60 * 60 * 1000;
	private Timer timer;

	private void notifySche(String rids, int scheNum) {
		NotificationManager mgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		Intent notificationIntent = new Intent(ScheManagerService.this, ScheMgrActivity.class);
		notificationIntent.putExtra("rids", rids);
		// FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent, so a tap
		// opens the list with the latest run's rids rather than an earlier run's.
		PendingIntent contentIntent = PendingIntent.getActivity(ScheManagerService.this, 0, notificationIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		Notification notification = new Notification();
		notification.icon = R.drawable.icon;
		notification.tickerText = "银冬瓜提醒您，有" + scheNum + "个近期需要处理的任务";
		notification.defaults = Notification.DEFAULT_SOUND;
		notification.setLatestEventInfo(ScheManagerService.this, "银冬瓜提醒您", "你今天有" + scheNum + "任务,点击查看", contentIntent);
		// The fixed id 0 makes each new notification replace the previous one instead of stacking.
		mgr.notify(0, notification);
	}

	public void onCreate() {
		super.onCreate();
		this.timer = new Timer();
		timer.scheduleAtFixedRate(new AlarmTask(), 1 * 1000, INTERVAL);
		Log.i("ydg", "ScheManagerService created");
	}

	public void onDestroy() {
		timer.cancel();
		super.onDestroy();
	}

	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		Log.i("ydg", "ScheManagerService start");
	}

	public IBinder onBind(Intent intent) {
		return null;
	}

	class AlarmTask extends TimerTask {

		public void run() {
			try {
				boolean isSched = ScheControl.isSched();
				if (isSched)
					return;

				List<Schedule> toSchedule = ScheUtils.getTodaySche();
				Date now = new Date();
				if (!toSchedule.isEmpty()) {
					StringBuffer sb = new StringBuffer();
					for (Schedule s : toSchedule) {
						s.schedueTime = now.getTime();
						// num counts the notifications sent for this reminder; ScheUtils.isOverDue
						// compares it with EndTimeNum.
						s.num = s.num + 1;
						s.updateScheTimeAndNum();

						sb.append(s.rid);
						sb.append(",");
					}
					// Drops the trailing comma, e.g. rids 3 and 7 build "3,7," and become "3,7";
					// the list is non-empty here, so the buffer always has a comma to drop.
					sb.delete(sb.length() - 1, sb.length());

					notifySche(sb.toString(), toSchedule.size());
					ScheControl.updateScheDate(now.getTime());
				}
			} catch (Exception e) {
				e.printStackTrace();
				Log.i("ydg", "银冬瓜提醒服务，执行失败！原因：" + e.getMessage());
				AndroidUtils.toast(ScheManagerService.this, "银冬瓜提醒服务，执行失败！原因：" + e.getMessage());
			}
		}
	}
}
