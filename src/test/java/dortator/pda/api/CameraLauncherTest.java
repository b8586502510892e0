/*
 * Robolectric tests for the camera plugin's getPicture and cleanup. getPicture empties the media
 * store, makes the page call and returns the intent the plugin started for a result. Each test
 * answers that intent with receiveResult, then reads the page callback, whose id counts up with
 * each call in a test, through valueOf. The cases cover a capture that is copied, single and
 * multiple gallery picks, a resized capture that must leave no file open, and a cancelled capture
 * followed by cleanup.
 */
package dortator.pda.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowActivity;

import dortator.adr.image.ImageUtils;
import dortator.pda.app.AppHarness;

/** Job 18: the page's camera.getPicture with the system's screens, and camera.cleanup. */
@RunWith(RobolectricTestRunner.class)
public class CameraLauncherTest {

	/** Starts getPicture as the page does and gives back the intent it sent for a result. */
	public static Intent getPicture(AppHarness app, String options) throws Exception {
		// the device's media store, empty
		RoboCursor images = new RoboCursor();
		// A cursor with only an _ID column and no rows answers the plugin's media store queries as
		// empty.
		images.setColumnNames(Arrays.asList(MediaStore.Images.Media._ID));
		images.setResults(new Object[0][]);
		shadowOf(app.activity.getContentResolver()).setCursor(images);
		app.exec("camera", "getPicture", new JSONObject(options));
		// Takes the intent the plugin last started for a result off the recorded queue.
		return shadowOf(app.activity).getNextStartedActivityForResult().intent;
	}

	/** The value a page callback carries. */
	public static Object valueOf(String callback) throws Exception {
		// Cuts the callback's first and last characters and parses the rest as a JSON array. The
		// third element holds the value as JSON text, which JSONTokener turns into a string,
		// number or array.
		JSONArray a = new JSONArray("[" + callback.substring(1, callback.length() - 1) + "]");
		return new JSONTokener(a.getString(2)).nextValue();
	}

	@Test
	public void systemCameraGalleryAndMultiPickReturnUris() throws Exception {
		AppHarness app = new AppHarness();
		ShadowActivity main = shadowOf(app.activity);

		// A plain capture sends ACTION_IMAGE_CAPTURE, with EXTRA_OUTPUT naming the file the camera
		// should write.
		Intent camera = getPicture(app, "{correctOrientation:false}");
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		File shot = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		Files.write(shot.toPath(), "picture".getBytes());
		main.receiveResult(camera, Activity.RESULT_OK, new Intent());
		// The answered URI names a different file holding the same bytes, so the plugin hands back
		// a copy of the capture.
		File saved = new File(Uri.parse((String) valueOf(AppHarness.awaitCallback(5000, "getPicture#1", "success"))).getPath());
		assertFalse(saved.equals(shot));
		assertEquals("picture", new String(Files.readAllBytes(saved.toPath())));

		// sourceType 0 opens a chooser that wraps an ACTION_GET_CONTENT intent for images, and the
		// picked content URI is answered unchanged.
		Intent chooser = getPicture(app, "{sourceType:0}");
		Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		assertEquals("image/*", pick.getType());
		main.receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		assertEquals("content://media/external/images/media/7", valueOf(AppHarness.awaitCallback(5000, "getPicture#2", "success")));

		// With mutiple set, the plugin starts its own multi-pick activity. It answers the
		// SELECTED_URIS that activity returns as a JSON array in the same order.
		Intent multi = getPicture(app, "{sourceType:0,mutiple:true}");
		assertEquals("dortator.adr.activity.MultiplePicturePickActivity", multi.getComponent().getClassName());
		String[] picked = { "file:///sdcard/DCIM/a.jpg", "file:///sdcard/DCIM/b.jpg" };
		main.receiveResult(multi, Activity.RESULT_OK, new Intent().putExtra("SELECTED_URIS", picked));
		JSONArray uris = (JSONArray) valueOf(AppHarness.awaitCallback(5000, "getPicture#3", "success"));
		assertEquals(Arrays.asList(picked), Arrays.asList(uris.getString(0), uris.getString(1)));
	}

	/** How many of this process's open files are the given one. */
	static int openCount(File f) throws Exception {
		int n = 0;
		// /proc/self/fd holds one symbolic link per open descriptor. A descriptor closed between
		// listing and reading throws and is skipped.
		for (File fd : new File("/proc/self/fd").listFiles())
			try {
				// startsWith also counts a link whose target has a suffix after the path, such as
				// the mark Linux adds to a deleted file.
				if (Files.readSymbolicLink(fd.toPath()).toString().startsWith(f.getPath()))
					n++;
			} catch (Exception gone) {
			}
		return n;
	}

	@Test
	public void resizedCaptureLeavesNoFileOpen() throws Exception {
		AppHarness app = new AppHarness();
		// A 16x16 target makes the plugin scale the 64x48 capture. On that path every stream on
		// the file must be closed by the time success is answered.
		Intent camera = getPicture(app, "{targetWidth:16,targetHeight:16,correctOrientation:false}");
		File shot = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		FileOutputStream os = new FileOutputStream(shot);
		Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, os);
		os.close();
		shadowOf(app.activity).receiveResult(camera, Activity.RESULT_OK, new Intent());
		AppHarness.awaitCallback(5000, "getPicture#1", "success");
		assertEquals(0, openCount(shot));
	}

	@Test
	public void cancelledCaptureAnswersErrorAndCleanupRemovesTempFiles() throws Exception {
		AppHarness app = new AppHarness();
		Intent camera = getPicture(app, "{}");
		// A cancelled result with no data answers error with the message Cancelled.
		shadowOf(app.activity).receiveResult(camera, Activity.RESULT_CANCELED, null);
		AppHarness.awaitCallback(5000, "getPicture#1", "error", "Cancelled.");

		// The earlier call has left the photo temp directory in place; cleanup must remove it
		// along with its contents.
		File temp = ImageUtils.getPhotoTempDir(app.activity, false);
		assertTrue(temp.isDirectory());
		app.exec("camera", "cleanup");
		assertFalse(temp.exists());
	}
}
