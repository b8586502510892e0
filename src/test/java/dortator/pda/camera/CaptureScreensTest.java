/*
 * Tests the app's capture screens, PictureRecordActivity, VideoRecordActivity and
 * VideoRecordActivity2, as started by the intents camera.getPicture sends. Each test asks
 * getPicture for an intent, builds the named screen from it and starts its camera preview by hand.
 * It then presses buttons or sends touches, and answer() hands the finished screen's result back
 * to MainActivity and reads the file named in the page's callback. JpegCamera supplies real JPEG
 * bytes for photos; the video tests write the recorder's output themselves and register each
 * segment's duration with the metadata shadow. The FFmpeg test runs the ffmpeg and ffprobe
 * programs, which must be on the PATH.
 */
package dortator.pda.camera;

import static dortator.pda.api.CameraLauncherTest.getPicture;
import static dortator.pda.api.CameraLauncherTest.valueOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;

import dortator.pda.app.AppHarness;

/** Job 19: the app's own capture screens, started by the intents camera.getPicture sends. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CaptureScreensTest.JpegCamera.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CaptureScreensTest {
	/**
	 * Built fresh in setUp after the camera info is registered.
	 */
	AppHarness app;

	/** The camera hands over a JPEG picture (Robolectric's gives no bytes). */
	@Implements(Camera.class)
	public static class JpegCamera extends ShadowCamera {
		/**
		 * The Camera being shadowed, handed to the picture callback as the real one would be.
		 */
		@RealObject Camera camera;

		@Implementation
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// A 64 by 48 bitmap compressed at quality 90; the photo test later checks that the
			// saved picture is 64 wide.
			Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
			// Both callbacks run synchronously inside takePicture, shutter first and then the JPEG
			// data.
			shutter.onShutter();
			jpeg.onPictureTaken(out.toByteArray(), camera);
		}
	}

	@Before
	public void setUp() {
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		// Registered as camera 0, facing back with sensor orientation 90, before the harness
		// starts, so the capture screens have a camera to open.
		back.orientation = 90;
		ShadowCamera.addCameraInfo(0, back);
		app = new AppHarness();
	}

	/** Shows the screen getPicture asked for, with its camera previewing. */
	<T extends CameraCaptureActivity> ActivityController<T> open(Class<T> type, Intent intent) {
		// Confirms that getPicture's options chose this screen class.
		assertEquals(type.getName(), intent.getComponent().getClassName());
		ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
		CameraCaptureActivity a = c.get();
		// Robolectric never creates the preview surface itself, so surfaceCreated is called by
		// hand to open the camera and start previewing.
		a.cameraPreview.surfaceCreated(a.cameraPreview.getHolder());
		assertTrue(shadowOf(a.cameraPreview.getCamera()).isPreviewing());
		return c;
	}

	/** Shows the photo screen for intent, presses its record button and lets the camera focus. */
	PictureRecordActivity shoot(Intent intent) {
		PictureRecordActivity a = open(PictureRecordActivity.class, intent).get();
		Camera camera = a.cameraPreview.getCamera();
		// Pressing record asks the camera to focus; reporting a successful focus lets the screen
		// take the picture through JpegCamera.
		a.recordBtn.performClick();
		shadowOf(camera).invokeAutoFocusCallback(true, camera);
		return a;
	}

	/** Hands the screen's result to MainActivity and returns the file the page is given. */
	File answer(Intent intent, Activity screen, int n) throws Exception {
		// The screen must have finished itself; its result code and intent are passed to
		// MainActivity unchanged, as the system would.
		assertTrue(screen.isFinishing());
		shadowOf(app.activity).receiveResult(intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		// n is the callback number of the getPicture call; the callback's value is a URI whose
		// path is the saved file.
		File f = new File(Uri.parse((String) valueOf(AppHarness.awaitCallback(5000, "getPicture#" + n, "success"))).getPath());
		assertTrue(f.isFile());
		return f;
	}

	@Test
	public void photoIsFocusedTakenSavedAndReturnedAndCropped() throws Exception {
		// With these options getPicture's intent names PictureRecordActivity, which open() checks.
		Intent intent = getPicture(app, "{intentType:1}");
		PictureRecordActivity a = shoot(intent);
		// After a shot without crop sizes, the save button is shown and the picture is saved only
		// when it is pressed.
		assertEquals(View.VISIBLE, a.saveBtn.getVisibility());
		a.saveBtn.performClick();
		// Width 64 is the JpegCamera bitmap's width, so the picture was saved without resizing.
		assertEquals(64, BitmapFactory.decodeFile(answer(intent, a, 1).getPath()).getWidth());

		// With crop sizes, the shot is sent to the system crop action instead of waiting for the
		// save button; the test then reads the CROP request the screen started.
		intent = getPicture(app, "{intentType:1,correctOrientation:false,cropWidth:120,cropHeight:90}");
		a = shoot(intent);
		IntentForResult crop = shadowOf(a).getNextStartedActivityForResult();
		assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
		// cropWidth 120 is passed to the crop action as outputX.
		assertEquals(120, crop.intent.getIntExtra("outputX", 0));
		Bitmap cropped = Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888);
		// The crop answer carries the cropped bitmap in its data extra; the saved file must then
		// be 90 high, the cropHeight.
		shadowOf(a).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
		assertEquals(90, BitmapFactory.decodeFile(answer(intent, a, 2).getPath()).getHeight());
	}

	@Test
	public void croppedPhotoThatCannotBeWrittenIsNoPicture() throws Exception {
		Intent intent = getPicture(app, "{intentType:1,cropWidth:120,cropHeight:90}");
		PictureRecordActivity a = shoot(intent);
		IntentForResult crop = shadowOf(a).getNextStartedActivityForResult();
		// meanwhile the page removes the capture folder
		app.exec("camera", "cleanup");
		shadowOf(a).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888)));
		// Done by hand rather than with answer(), because no file should come back; the page gets
		// the error "Did not complete".
		shadowOf(app.activity).receiveResult(intent, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
		AppHarness.awaitCallback(5000, "getPicture#1", "error", "Did not complete");
	}

	@Test
	public void flashListHeaderRowIsNoFlashMode() throws Exception {
		PictureRecordActivity a = open(PictureRecordActivity.class, getPicture(app, "{intentType:1}")).get();
		Camera.Parameters p = a.cameraPreview.getCamera().getParameters();
		// The supported modes are set after the screen opened; the list's row 0 is a header.
		shadowOf(p).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH);
		// A click on the header row must not set any flash mode; rows 2 and 1 then pick torch and
		// off.
		a.listCameraFlash.performItemClick(null, 0, a.listCameraFlash.getItemIdAtPosition(0));
		a.listCameraFlash.performItemClick(null, 2, a.listCameraFlash.getItemIdAtPosition(2));
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, a.cameraPreview.getCamera().getParameters().getFlashMode());
		a.listCameraFlash.performItemClick(null, 1, a.listCameraFlash.getItemIdAtPosition(1));
		// flashMode is static, so the choice is kept on the class and not only on this screen's
		// camera.
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, CameraCaptureActivity.flashMode);
	}

	@Test
	public void videoRecordActivityRecordsAndSavesOneTake() throws Exception {
		Intent intent = getPicture(app, "{intentType:1,mediaType:1}");
		VideoRecordActivity a = open(VideoRecordActivity.class, intent).get();
		a.recordBtn.performClick();
		// The recorder shadow writes no file, so the test writes "take" to its output path to
		// compare with the saved file.
		ShadowMediaRecorder recorder = shadowOf(a.recorder);
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
		Files.write(new File(recorder.getOutputPath()).toPath(), "take".getBytes());
		// The second press stops the recording; save then hands over that one take.
		a.recordBtn.performClick();
		a.saveBtn.performClick();
		assertEquals("take", new String(Files.readAllBytes(answer(intent, a, 1).toPath())));
	}

	/** One held touch: the recorder writes content, which lasts ms. */
	static void segment(VideoRecordActivity2 a, int ms, byte[] content) throws Exception {
		// Touch down starts a segment and touch up ends it; in between the test writes the
		// segment's bytes and registers its duration as ms, which the screen reads to total the
		// recorded time.
		a.centerLayout.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 10, 10, 0));
		File f = a.recordingVideo.videoFile;
		Files.write(f.toPath(), content);
		ShadowMediaMetadataRetriever.addMetadata(f.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "" + ms);
		a.centerLayout.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 10, 0));
	}

	static void awaitFinish(Activity a) throws InterruptedException {
		// Waits at most 1000 rounds of 20 ms, about 20 s, for the background merge; answer() then
		// asserts that the screen has finished.
		for (int i = 0; i < 1000 && !a.isFinishing(); i++) {
			AppHarness.idle();
			Thread.sleep(20);
		}
	}

	@Test
	public void videoRecordActivity2MergesSegmentsAfterDeletingOneAndRefusesShortOnes() throws Exception {
		Intent intent = getPicture(app, "{intentType:1,mediaType:1,pauseable:true}");
		ActivityController<VideoRecordActivity2> c = open(VideoRecordActivity2.class, intent);
		VideoRecordActivity2 a = c.get();
		segment(a, 1000, "AAAA".getBytes());
		// 1000 ms is below the 2000 ms needed to save.
		assertFalse("shorter than the 2 s minimum", a.saveBtn.isEnabled());
		segment(a, 1500, "BBBB".getBytes());
		// 1000 + 1500 = 2500 ms reaches the minimum.
		assertTrue(a.saveBtn.isEnabled());
		File b = a.videoRecords.get(1).videoFile;
		// After two presses the last segment's file is gone and the total falls back to 1000 ms,
		// so save is disabled again.
		a.deleteBtn.performClick();
		a.deleteBtn.performClick();
		assertFalse(b.exists());
		assertFalse(a.saveBtn.isEnabled());
		// The third segment brings the total back to 2500 ms.
		segment(a, 1500, "CCCC".getBytes());
		// The extractor shadow knows no tracks, so each segment file is given one avc track whose
		// sample data are its bytes; merging then joins those bytes in segment order.
		for (VideoRecordActivity2.VideoRecord r : a.videoRecords)
			ShadowMediaExtractor.addTrack(DataSource.toDataSource(r.videoFile.getPath()),
					MediaFormat.createVideoFormat("video/avc", 320, 240), Files.readAllBytes(r.videoFile.toPath()));
		a.saveBtn.performClick();
		awaitFinish(a);
		// AAAACCCC: the first and third segments, with the deleted B left out.
		assertEquals("AAAACCCC", new String(Files.readAllBytes(answer(intent, a, 1).toPath())));
		// Tears the screen down so its camera and recorder are released before the next test.
		c.pause().stop().destroy();
	}

	/**
	 * Merges stderr into the output so a failing command's message appears in the assertion.
	 */
	static String run(String... cmd) throws Exception {
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes()).trim();
		assertEquals(out, 0, p.waitFor());
		return out;
	}

	@Test
	public void croppedVideoGoesThroughFFmpeg() throws Exception {
		Intent intent = getPicture(app, "{intentType:1,mediaType:1,pauseable:true,cropWidth:160,cropHeight:120}");
		ActivityController<VideoRecordActivity2> c = open(VideoRecordActivity2.class, intent);
		VideoRecordActivity2 a = c.get();
		File video = File.createTempFile("camera", ".mp4");
		// Makes a real one-second 320 by 240 test video at 10 frames per second for the crop to
		// work on.
		run("ffmpeg", "-nostdin", "-v", "error", "-y", "-f", "lavfi", "-i", "testsrc=size=320x240:rate=10:duration=1",
				"-pix_fmt", "yuv420p", video.getPath());
		// A reported 2000 ms reaches the save minimum with a single segment.
		segment(a, 2000, Files.readAllBytes(video.toPath()));
		a.saveBtn.performClick();
		awaitFinish(a);
		File f = answer(intent, a, 1);
		// ffprobe prints the stream's width and height; 160,120 shows the saved video was cropped
		// to cropWidth by cropHeight.
		assertEquals("160,120", run("ffprobe", "-v", "error", "-show_entries", "stream=width,height", "-of", "csv=p=0", f.getPath()));
		c.pause().stop().destroy();
		video.delete();
	}
}
