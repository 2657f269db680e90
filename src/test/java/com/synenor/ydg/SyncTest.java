/*
 * Robolectric tests of the version check, upload, download and data clearing, run against a sync
 * server process. The server is started once for the class from stubs/server/SyncServer.java, on a
 * free local port, with its files in a temporary folder. Before each test the app's server URLs
 * are pointed at that port. Tests register users over HTTP, drive a screen, wait for its worker
 * through the isWorking field, and then read the server's files, the local store and the caches.
 * The server and its folder last across all tests, so each test registers its own user and reads
 * only its own users folder.
 */
package com.synenor.ydg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import com.synenor.cache.CacheManager;
import com.synenor.store.Account;
import com.synenor.store.OutItem;
import com.synenor.store.Schedule;
import com.synenor.store.Trans;
import com.synenor.ydg.datasync.ClearDataActivity;
import com.synenor.ydg.datasync.DataSyncActivity;
import com.synenor.ydg.datasync.DownloadActivity;
import com.synenor.ydg.datasync.UploadActivity;
import com.synenor.ydg.setting.SettingActivity;
import com.synenor.ydg.version.VersionControl;
import com.dravevex.store.StoreManager;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Runs against the stand-in server, started as the README says on a free port of this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {

	/**
	 * These fields are shared by every test in the class: startServer sets them, the helpers read
	 * them, and stopServer ends the process.
	 */
	static Process server;
	static int port;
	static Path data;

	/**
	 * Port 0 lets the system choose a free port, which is released again on close. versionCheck
	 * also uses this to get a port with nothing listening.
	 */
	static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	@BeforeClass
	public static void startServer() throws Exception {
		port = freePort();
		data = Files.createTempDirectory("ydg-server");
		// Runs the server's source file directly with this JVM's java launcher, and inheritIO
		// sends its output to the test log.
		String java = System.getProperty("java.home") + "/bin/java";
		server = new ProcessBuilder(java, "stubs/server/SyncServer.java", String.valueOf(port), data.toString())
				.inheritIO().start();
		// Tries up to 300 times, 100 ms apart, about 30 seconds, and returns on the first
		// connection that succeeds.
		for (int i = 0; i < 300; i++) {
			try (Socket s = new Socket("127.0.0.1", port)) {
				return;
			} catch (Exception e) {
				Thread.sleep(100);
			}
		}
		throw new IllegalStateException("server did not start");
	}

	@AfterClass
	public static void stopServer() {
		server.destroy();
	}

	static void register(String name, String password) throws Exception {
		// setDoOutput makes this a POST of a form body. The values are not URL-encoded, so they
		// must not contain & or =.
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/reg").openConnection();
		c.setDoOutput(true);
		try (OutputStream os = c.getOutputStream()) {
			os.write(("name=" + name + "&password=" + password).getBytes(StandardCharsets.UTF_8));
		}
		assertEquals(200, c.getResponseCode());
	}

	@Before
	public void pointTheConfigAtTheServer() {
		// These fields outlive a single test, and versionCheck points DEFAULT_SRVER_URL at a
		// closed port, so both URLs are reset before every test.
		VersionControl.CONFIG.DEFAULT_SRVER_URL = "http://127.0.0.1:" + port + "/";
		VersionControl.CONFIG.REG_URL = "http://127.0.0.1:" + port + "/reg";
	}

	/** Waits for the screen's worker thread and shows what it posted. */
	static void awaitWorker(Activity a) throws Exception {
		// Reads the private isWorking field by reflection for up to 200 rounds of 50 ms, about ten
		// seconds, then runs the main looper so that what the worker posted reaches the views. If
		// the worker is still busy after that, the caller's checks run anyway.
		for (int i = 0; i < 200 && (Boolean) ReflectionHelpers.getField(a, "isWorking"); i++)
			Thread.sleep(50);
		ShadowLooper.idleMainLooper();
	}

	static String msg(Activity a) {
		return ((TextView) a.findViewById(R.id.msgPanel)).getText().toString();
	}

	static void login(Activity a, String name, String password) {
		Screens.type(a, R.id.userName, name);
		Screens.type(a, R.id.passowrd, password);
	}

	/** Waits for a dialog newer than the given one. */
	static Dialog awaitDialog(Dialog old) throws Exception {
		for (int i = 0; i < 200; i++) {
			ShadowLooper.idleMainLooper();
			Dialog d = ShadowDialog.getLatestDialog();
			// Skips the previous dialog, progress dialogs and dialogs that are not showing, so
			// only the next result or confirmation is returned.
			if (d != old && d instanceof AlertDialog && !(d instanceof android.app.ProgressDialog) && d.isShowing())
				return d;
			Thread.sleep(50);
		}
		throw new AssertionError("no dialog");
	}

	static String message(Dialog d) {
		return shadowOf((AlertDialog) d).getMessage().toString();
	}

	@Test
	public void versionCheck() throws Exception {
		// Writing the app's own version makes the server report nothing newer.
		Files.writeString(data.resolve("version.properties"), "version=" + VersionControl.CONFIG.version + "\n");
		SettingActivity set = Robolectric.buildActivity(SettingActivity.class).setup().get();
		Screens.click(set, R.id.upgrateBtn);
		Dialog latest = awaitDialog(null);
		assertEquals("当前已经是最新版本，不需要升级！", message(latest));

		Files.writeString(data.resolve("version.properties"), "version=9.9\nnote=faster\n");
		// The four-byte apk is what the size check below compares against the downloaded file.
		Files.write(data.resolve("ydg.apk"), new byte[] { 'P', 'K', 3, 4 });
		Screens.click(set, R.id.upgrateBtn);
		Dialog confirm = awaitDialog(latest);
		assertTrue(message(confirm).contains("9.9"));
		((AlertDialog) confirm).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Intent install = null;
		for (int i = 0; i < 200 && install == null; i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
			install = shadowOf(set).getNextStartedActivity();
		}
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(4, new File(VersionControl.CONFIG.NEW_VERSION_PATH).length());

		// A fresh free port has no server, so the check fails. The confirmation dialog is passed
		// so that it is not taken for the new one.
		VersionControl.CONFIG.DEFAULT_SRVER_URL = "http://127.0.0.1:" + freePort() + "/";
		Screens.click(set, R.id.upgrateBtn);
		assertTrue(message(awaitDialog(confirm)).startsWith("检测新版本失败，"));
	}

	@Test
	public void hubOpensUploadDownloadAndClear() {
		MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
		Screens.click(home, R.id.navSyncBtn);
		DataSyncActivity hub = Screens.follow(home, DataSyncActivity.class);
		Screens.click(hub, R.id.uploadBtn);
		Screens.follow(hub, UploadActivity.class);
		Screens.click(hub, R.id.downloadBtn);
		Screens.follow(hub, DownloadActivity.class);
		Screens.click(hub, R.id.clearDataBtn);
		Screens.follow(hub, ClearDataActivity.class);
	}

	private static Trans billWithPicture() throws Exception {
		// Stores a bill, writes a five-byte picture under a name made unique by nanoTime, and
		// links the two with update. Files.write fails if the picture folder does not exist.
		Trans t = Bills.store("out", "午餐", "现金", 12, 1f, new Date());
		String pic = "t" + System.nanoTime() + ".jpeg";
		Files.write(new File("/sdcard/ydg/img/" + pic).toPath(), new byte[] { 1, 2, 3, 4, 5 });
		t.picFileName = pic;
		t.update();
		return t;
	}

	/** Adds an account through the cache, as the account screen does. */
	private static void addAccount(String name, String typeName, String cName) throws Exception {
		Account acc = new Account();
		acc.name = name;
		acc.typeName = typeName;
		acc.cName = cName;
		// complement() is applied before the account is cached. The type and currency are given as
		// shown names, and the download test later expects the currency code USD.
		CacheManager.accCache.addAccount(acc.complement());
	}

	@Test
	public void uploadAccountsItemsBillsAndPictures() throws Exception {
		register("up", "secret");
		// One expense with a picture and one income bill, so the first upload is expected to send
		// two bills and one picture.
		Trans t = billWithPicture();
		Bills.store("in", "利息", "工资卡", 3, 1f, new Date());
		// The & in the name checks that it reaches accounts.txt intact.
		addAccount("A&B", "现金", "人民币");
		UploadActivity up = Robolectric.buildActivity(UploadActivity.class).setup().get();
		Screens.click(up, R.id.uploadBtn);
		// No name has been typed yet, so the screen is expected to refuse with a toast.
		awaitWorker(up);
		assertEquals("请输入用户名", ShadowToast.getTextOfLatestToast());

		login(up, "up", "wrong");
		Screens.click(up, R.id.uploadBtn);
		awaitWorker(up);
		assertTrue(msg(up), msg(up).contains("用户名或密码错误"));

		login(up, "up", "secret");
		Screens.click(up, R.id.uploadBtn);
		awaitWorker(up);
		assertTrue(msg(up), msg(up).contains("记账数据上传完成(2)"));
		assertTrue(msg(up), msg(up).contains("记账图片上传完成(1)"));
		// The server's files are read directly: accounts as bracketed lists, each item with its
		// parent, one line per bill, and the picture under the bill's picture id with its five
		// bytes.
		Path user = data.resolve("users/up");
		assertTrue(Files.readString(user.resolve("accounts.txt")).contains("[工资卡,人民币,"));
		assertTrue(Files.readString(user.resolve("accounts.txt")).contains("[A&B,人民币,"));
		assertTrue(Files.readString(user.resolve("outitems.txt")).contains("[午餐,餐饮]"));
		assertEquals(2, Files.readAllLines(user.resolve("bills.txt")).size());
		assertEquals(5, Files.size(user.resolve("pics/" + t.getPicId() + ".jpeg")));
		// A successful upload is expected to mark every bill as uploaded, which is why the next
		// plain upload finds nothing to send.
		for (Trans s : StoreManager.findAll(Trans.DUMY))
			assertEquals(Trans.STATE_UPLOAD, s.state);

		Screens.click(up, R.id.uploadBtn);
		awaitWorker(up);
		assertTrue(msg(up), msg(up).contains("当前条件下没有需要上传的记账数据。"));
		// With upload-all chosen, both bills are sent again and appended, giving four lines.
		Screens.click(up, R.id.uploadAllRB);
		Screens.click(up, R.id.uploadBtn);
		awaitWorker(up);
		assertEquals(4, Files.readAllLines(user.resolve("bills.txt")).size());
	}

	@Test
	public void downloadItemsAccountsRatesAndReminders() throws Exception {
		register("down", "pw");
		// 医疗 and 美元户 are uploaded first and then deleted locally, so only the download can bring
		// them back.
		OutItem medical = new OutItem("医疗");
		medical.seq = 99;
		CacheManager.outItemCache.addItem(medical);
		addAccount("美元户", "活期", "美元");
		UploadActivity up = Robolectric.buildActivity(UploadActivity.class).setup().get();
		login(up, "down", "pw");
		Screens.click(up, R.id.uploadBtn);
		awaitWorker(up);

		CacheManager.outItemCache.deleteItem("医疗");
		CacheManager.accCache.deleteAccount("美元户");
		// a parent with bills whose children were deleted here gets them back, once
		CacheManager.outItemCache.deleteItem("公交");
		CacheManager.outItemCache.deleteItem("打车");
		Bills.store("out", "交通", "现金", 5, 1f, new Date());
		// Rates sit at the top of the server's folder and schedules in the user's folder. Both are
		// written just before the download so that it has something to fetch.
		Files.writeString(data.resolve("rates.txt"), "[[人民币,CNY,￥,1],[美元,USD,$,7.1]]");
		Files.writeString(data.resolve("users/down/schedules.json"),
				"[{\"Description\":\"交房租\",\"Amount\":\"2000\",\"ExecuteCycleID\":\"01\",\"StartDate\":\"2030-01-01\",\"AdvanceDay\":\"0\",\"EndTimeTypeID\":\"01\"}]");

		DownloadActivity down = Robolectric.buildActivity(DownloadActivity.class).setup().get();
		// With all four boxes cleared, the download must be refused with a toast.
		for (int id : new int[] { R.id.itemCk, R.id.accCk, R.id.scheduleCk, R.id.rateCk })
			((android.widget.CheckBox) down.findViewById(id)).setChecked(false);
		Screens.click(down, R.id.downloadBtn);
		awaitWorker(down);
		assertEquals("请至少选择一种下载类型。", ShadowToast.getTextOfLatestToast());

		for (int id : new int[] { R.id.itemCk, R.id.accCk, R.id.scheduleCk, R.id.rateCk })
			((android.widget.CheckBox) down.findViewById(id)).setChecked(true);
		Screens.click(down, R.id.downloadBtn);
		awaitWorker(down);
		assertTrue(msg(down), msg(down).contains("下载已经完成"));
		// Each type is checked: the deleted item and account return, 午餐 keeps its parent, the 美元
		// rate comes from rates.txt, and one schedule comes from the JSON.
		assertEquals("医疗", CacheManager.outItemCache.getItem("医疗").name);
		assertEquals("餐饮", CacheManager.outItemCache.getParentName("午餐"));
		assertEquals("[公交, 打车]", java.util.Arrays.toString(CacheManager.outItemCache.getLevel2("交通")));
		// Counts stored rows named 交通 to confirm the download added no second parent row.
		assertEquals(1, StoreManager.findByConditions(OutItem.DUMY, "name=?", new String[] { "交通" }, null).size());
		assertEquals("USD", CacheManager.accCache.getAccount("美元户").currency);
		assertEquals(7.1f, CacheManager.rateCache.getRate("美元").rate, 0.0001);
		List<Schedule> sches = StoreManager.findAll(Schedule.DUMY);
		assertEquals(1, sches.size());
		assertEquals("交房租", sches.get(0).desc);
	}

	@Test
	public void clearUploadedThenAll() throws Exception {
		Trans uploaded = billWithPicture();
		// Only the picture bill is marked as uploaded and 晚餐 is not, so clearing uploaded data is
		// expected to remove one bill and its picture file.
		uploaded.update2uploadState();
		Bills.store("out", "晚餐", "现金", 8, 1f, new Date());
		// getFullPicFileName is joined onto /sdcard/, so it is relative to that folder.
		File pic = new File("/sdcard/" + uploaded.getFullPicFileName());
		ClearDataActivity clear = Robolectric.buildActivity(ClearDataActivity.class).setup().get();
		Screens.click(clear, R.id.clearUploadRd);
		Screens.click(clear, R.id.clearBtn);
		awaitWorker(clear);
		assertTrue(msg(clear), msg(clear).contains("本次操作清空记账数据1条"));
		assertFalse(pic.exists());
		assertEquals("晚餐", StoreManager.findAll(Trans.DUMY).get(0).itemName);

		// a phone that never stored a picture has no picture folder
		org.apache.commons.io.FileUtils.deleteDirectory(new File("/sdcard/ydg/img"));
		// Clear-all must still remove every bill when no picture folder exists.
		Screens.click(clear, R.id.clearAllRd);
		Screens.click(clear, R.id.clearBtn);
		awaitWorker(clear);
		assertEquals(0, StoreManager.findAll(Trans.DUMY).size());
	}
}
