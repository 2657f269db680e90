/*
 * Checks the first launch. The splash screen is polled until it starts the next activity, then the
 * first-run data is checked. Finally the home screen is built from that intent, printed to
 * standard output and checked for a zero expense.
 */
package com.synenor.ydg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.synenor.cache.CacheManager;
import com.synenor.store.Account;
import com.synenor.store.Rate;
import com.dravevex.store.StoreManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void splashOpensHomeOnFreshInstall() throws Exception {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		Intent next = null;
		// Up to 100 rounds of 50 ms, about five seconds. Each round runs the main looper so that
		// posted work can start the activity.
		for (int i = 0; i < 100 && next == null; i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
			next = shadowOf(splash).getNextStartedActivity();
		}
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

		// A fresh install is expected to hold three accounts, a rate for 人民币, and three level-1
		// income items.
		assertEquals(3, StoreManager.findAll(Account.DUMY).size());
		assertNotNull(CacheManager.rateCache.getRate("人民币"));
		assertEquals(3, CacheManager.inItemCache.level1Size());

		// Building MainActivity from the splash's intent gives it whatever extras the splash put
		// there.
		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		printHome(main);
		assertEquals("-￥0", ((TextView) main.findViewById(R.id.today_expense_amount_tv)).getText().toString());
	}

	/** What the home screen shows, for the README's start command. */
	private static void printHome(MainActivity main) {
		// Each inner array becomes one printed line, with its views' texts joined by two spaces
		// and the ends trimmed.
		int[][] rows = { { R.id.dateOfMonthTV, R.id.monthDesc, R.id.monthStringTV },
				{ R.id.todayDateStrTV, R.id.today_income_amount_tv, R.id.today_expense_amount_tv },
				{ R.id.weekDateStrTV, R.id.week_income_amount_tv, R.id.week_expense_amount_tv },
				{ R.id.monthTV, R.id.month_income_amount_tv, R.id.month_expense_amount_tv } };
		System.out.println("== 银冬瓜 home ==");
		for (int[] row : rows) {
			StringBuilder sb = new StringBuilder();
			for (int id : row)
				sb.append(((TextView) main.findViewById(id)).getText()).append("  ");
			System.out.println(sb.toString().trim());
		}
	}
}
