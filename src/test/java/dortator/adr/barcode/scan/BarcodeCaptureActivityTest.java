/*
 * Robolectric test that starts the barcode capture activity on a fake back camera, feeds its
 * preview callback frames with a generated QR code painted into them, and checks that the activity
 * finishes with the code's text as its result. start prepares the camera and preview surface. The
 * test then loops: it delivers a frame, sleeps and drains the main looper until the activity
 * finishes or 500 passes have gone by.
 */
package dortator.adr.barcode.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

/** Job 20: the barcode screen, started for a result, reads a QR code from the camera's frames. */
@RunWith(RobolectricTestRunner.class)
public class BarcodeCaptureActivityTest {

	/**
	 * Registers a back-facing camera at index 0 before the activity is built, so that a camera
	 * exists when the activity opens one. It then calls surfaceCreated on the preview's own
	 * holder, so the preview starts on that camera before frames arrive.
	 */
	static BarcodeCaptureActivity start() {
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		ShadowCamera.addCameraInfo(0, back);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), BarcodeCaptureActivity.class);
		BarcodeCaptureActivity a = Robolectric.buildActivity(BarcodeCaptureActivity.class, intent).setup().get();
		a.cameraPreview.surfaceCreated(a.cameraPreview.getHolder());
		return a;
	}

	@Test
	public void qrCodeInPreviewFramesIsAnsweredAsScanResult() throws Exception {
		BarcodeCaptureActivity a = start();
		Camera camera = a.cameraPreview.getCamera();
		Camera.Size size = camera.getParameters().getPreviewSize();
		// an NV21 frame: grey, with the code in the middle of its luminance plane
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		// Fills both planes with 128: a mid grey for luminance and a neutral value for the
		// interleaved chroma bytes. An NV21 buffer is width*height luminance bytes plus half as
		// many again, so a 640x480 preview gives 460800 bytes.
		Arrays.fill(frame, (byte) 128);
		// A set module becomes a black (0) luminance byte and a clear one white (255).
		BitMatrix qr = new QRCodeWriter().encode("http://example.com/pda?id=20", BarcodeFormat.QR_CODE, 300, 300);
		// Centres the code: with a 640-wide frame the left edge is (640-300)/2 = 170. The preview
		// must be at least 300 in each direction, or the index leaves the luminance plane.
		int left = (size.width - 300) / 2, top = (size.height - 300) / 2;
		for (int y = 0; y < 300; y++)
			for (int x = 0; x < 300; x++)
				frame[(top + y) * size.width + left + x] = (byte) (qr.get(x, y) ? 0 : 255);
		// Each pass delivers a fresh copy of the frame and sleeps 20 ms to give any background
		// decoding time. It then drains the main looper so posted results run. The loop stops once
		// the activity finishes, or after 500 passes, about 10 seconds.
		for (int i = 0; i < 500 && !a.isFinishing(); i++) {
			shadowOf(camera).invokePreviewCallback(frame.clone());
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertEquals("http://example.com/pda?id=20", shadowOf(a).getResultIntent().getStringExtra(BarcodeCaptureActivity.SCAN_RESULT));
	}
}
