/*
 * Robolectric tests of the bill picture on RecordOrEditBillActivity. A camera shot or gallery
 * image is picked through the cameraBtn chooser, confirmed, saved under /sdcard/ydg/img/ and
 * recorded on the stored Trans. Clearing, cancelling or editing the picture away deletes its file.
 * Helpers open the screen with an amount and an account, drive the chooser and its result, and
 * press the confirm dialog's OK. AsyncTasks run on the calling thread, so saves are finished
 * before the checks.
 */
package com.synenor.ydg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.ImageView;

import com.synenor.store.Trans;
import com.dravevex.store.StoreManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class PictureTest {

	@Before
	public void runTasksInPlace() {
		// Runs every AsyncTask inline, so file writes are complete when the test goes on.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	private static RecordOrEditBillActivity open(Intent intent) {
		RecordOrEditBillActivity rec = Robolectric.buildActivity(RecordOrEditBillActivity.class, intent).setup().get();
		// Types 6 into the amount and taps the account field, as a user does before saving.
		Screens.click(rec, R.id.moneyET);
		Screens.keys(rec, "6");
		Screens.click(rec, R.id.accET);
		return rec;
	}

	/** cameraBtn, then the chooser's entry, then the result the camera or gallery hands back. */
	private static void pick(Activity a, int entry, Intent result) {
		Screens.click(a, R.id.cameraBtn);
		// Entry 0 is the camera, 1 the gallery and 2 clears the picture, as the tests below use
		// them.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(entry);
		Intent asked = shadowOf(a).getNextStartedActivityForResult().intent;
		// The activity's started intent is answered with result, as if the camera or gallery had
		// returned it.
		shadowOf(a).receiveResult(asked, Activity.RESULT_OK, result);
		ShadowLooper.idleMainLooper();
	}

	private static void confirm() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	private static File saved(Trans t) {
		// getFullPicFileName is relative to /sdcard/.
		return new File("/sdcard/" + t.getFullPicFileName());
	}

	@Test
	public void cameraPictureIsSavedShownStoredAndCleared() throws Exception {
		RecordOrEditBillActivity rec = open(new Intent().putExtra("editMode", false));
		// A camera called without an output file hands back a thumbnail Bitmap in the "data"
		// extra, so the test builds one.
		Bitmap shot = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		pick(rec, 0, new Intent().putExtra("data", shot));
		confirm();
		assertTrue(((ImageView) rec.findViewById(R.id.cameraBtn)).getDrawable() instanceof BitmapDrawable);
		Screens.click(rec, R.id.okBtn);
		Trans t = StoreManager.findAll(Trans.DUMY).get(0);
		// Camera shots are saved as JPEG files.
		assertTrue(t.picFileName.endsWith(".jpeg"));
		File file = saved(t);
		assertTrue(file.isFile());

		// Reopening in edit mode with the stored Trans, clearing through entry 2 and saving must
		// null the name and delete the file.
		RecordOrEditBillActivity edit = open(new Intent().putExtra("editMode", true).putExtra("transObj", t));
		Screens.click(edit, R.id.cameraBtn);
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(2);
		Screens.click(edit, R.id.okBtn);
		assertNull(StoreManager.findAll(Trans.DUMY).get(0).picFileName);
		assertFalse(file.exists());
	}

	@Test
	public void galleryPictureIsCopiedAndTooLargeOneRefused() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A real 20×20 PNG, so the gallery image can be decoded; its byte count is the expected
		// saved length.
		Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		final byte[] bytes = png.toByteArray();
		Uri small = Uri.parse("content://gallery/images/1");
		Uri big = Uri.parse("content://gallery/images/2");
		RecordOrEditBillActivity rec = open(new Intent().putExtra("editMode", false));
		shadowOf(rec.getContentResolver()).registerInputStreamSupplier(small, () -> new ByteArrayInputStream(bytes));
		shadowOf(rec.getContentResolver()).registerInputStreamSupplier(big,
				() -> new ByteArrayInputStream(new byte[2 * 1024 * 1024 + 1]));

		pick(rec, 1, new Intent().setData(big));
		// The oversized image is answered with a message saying images may not exceed 2M.
		assertEquals("图片大小不能超过2M", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());

		pick(rec, 1, new Intent().setData(small));
		confirm();
		Screens.click(rec, R.id.okBtn);
		Trans t = StoreManager.findAll(Trans.DUMY).get(0);
		// The gallery image is copied byte for byte, so the saved file's length equals the PNG's.
		assertEquals(bytes.length, saved(t).length());
	}

	/** Takes a camera picture and returns the file it made. */
	private static File shoot(Activity a) {
		// File names before the shot, so that the filter below finds only the file this shot
		// added.
		List<String> before = Arrays.asList(new File("/sdcard/ydg/img/").list());
		pick(a, 0, new Intent().putExtra("data", Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)));
		confirm();
		File[] made = new File("/sdcard/ydg/img/").listFiles(f -> !before.contains(f.getName()));
		// Each shot must add exactly one file.
		assertEquals(1, made.length);
		return made[0];
	}

	@Test
	public void clearAndCancelDeleteTheNewPicture() throws Exception {
		RecordOrEditBillActivity rec = open(new Intent().putExtra("editMode", false));
		File cleared = shoot(rec);
		Screens.click(rec, R.id.cameraBtn);
		// Clearing before saving deletes the unsaved picture at once.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(2);
		assertFalse(cleared.exists());

		File cancelled = shoot(rec);
		// Cancel also deletes the new picture and finishes the screen.
		Screens.click(rec, R.id.cancelBtn);
		assertFalse(cancelled.exists());
		assertTrue(rec.isFinishing());
	}
}
