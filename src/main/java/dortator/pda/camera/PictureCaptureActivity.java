/*
 * Captures a still photo on top of the camera base class. The camera key or tackPicture starts
 * autofocus, whose callback takes the picture with this activity as both shutter and JPEG
 * callback. The shutter beeps, the JPEG bytes go to the path of the intent's EXTRA_OUTPUT Uri, and
 * the status moves to 3. When both crop extras are positive, that file goes to the system crop
 * action, and the returned bitmap overwrites the same file before the activity finishes with a
 * result; otherwise the file is shown in the overlay.
 */
package dortator.pda.camera;

import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.ShutterCallback;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.widget.ImageView.ScaleType;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import dortator.adr.logger.Logger;

public abstract class PictureCaptureActivity extends CameraCaptureActivity implements PictureCallback, AutoFocusCallback, ShutterCallback {
	static final String TAG = "PictureCaptureActivity";
	/**
	 * These shadow the inherited fields of the same names, so code in CameraCaptureActivity reads
	 * its own copies, not the values set here.
	 */
	int cropWidth;
	int cropHeight;
	/**
	 * Defaults to a 640x480 picture; a crop size of 0 in either dimension disables cropping. It
	 * must run before createCameraPreview for the picture size to take effect.
	 */
	protected void initOnCreate() {
		Bundle extras = getIntent().getExtras();
		outputWidth = extras.getInt("android.intent.extra.pictureWidth", 640);
		outputHeight = extras.getInt("android.intent.extra.pictureHeight", 480);
		cropWidth = extras.getInt("android.intent.extra.cropWidth", 0);
		cropHeight = extras.getInt("android.intent.extra.cropHeight", 0);
	}
	@Override
	protected void createCameraPreview(boolean forVideo) {
		super.createCameraPreview(forVideo);
		if (outputWidth > 0 && outputHeight > 0){
			cameraPreview.setPictureSize(outputWidth, outputHeight);
		}
	}
	@Override
	protected void stop() {
		releaseCamera();
	}
	protected void tackPicture() {
		Camera mCamera = cameraPreview.getCamera();
		if (mCamera != null) {
			// The picture is taken only from onAutoFocus, so nothing happens until focusing
			// reports back.
			mCamera.autoFocus(this);
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first event of a held key takes a picture; the event is still passed to the
		// default handling.
		if (event.getRepeatCount() == 0) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_CAMERA: // 拍照键
				tackPicture();
				break;
			default:
				break;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	File toClipPicFile;
	protected void onTakePictureFinish() {
		Intent intent = getIntent();
		Bundle b = intent.getExtras();
		Uri output = (Uri) b.get(MediaStore.EXTRA_OUTPUT);
		setRecordStatus(3);
		if (toClipPicFile != null){
			clipPicture(Uri.fromFile(toClipPicFile));
		}else if (imagePreview != null){
			imagePreview.setImageURI(output);
			imagePreview.setScaleType(ScaleType.FIT_CENTER);
		}
	}
	@Override
	public void onAutoFocus(boolean success, Camera camera) {
		// Takes the picture whether or not focusing succeeded.
		camera.takePicture(this, null, this);// take a picture
	}
	@Override
	public void onPictureTaken(byte[] data, Camera camera) {
		Intent intent = getIntent();
		Bundle b = intent.getExtras();
		Uri output = (Uri) b.get(MediaStore.EXTRA_OUTPUT);
		File pictureFile = new File(output.getPath());
		// A non-null toClipPicFile is what later sends the saved file to the crop step.
		if (cropWidth <= 0 || cropHeight <= 0){
			toClipPicFile = null;
		}else{
			toClipPicFile = pictureFile;
		}
		try {
			FileOutputStream fos = new FileOutputStream(pictureFile);
			try {
				fos.write(data);
			} finally {
				fos.close();
			}
		} catch (FileNotFoundException e) {
			Logger.d(TAG, "File not found: " + e.getMessage());
		} catch (IOException e) {
			Logger.d(TAG, "Error accessing file: " + e.getMessage());
		}
		// Runs even when writing failed, so the status still becomes 3.
		onTakePictureFinish();
	}
	private ToneGenerator tone;
	@Override
	public void onShutter() {
		if (tone == null) {
			// Created on the first shutter and reused for later shots.
			tone = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);
		}
		tone.startTone(ToneGenerator.TONE_PROP_BEEP2);
	}
	private final static int PHOTO_REQUEST_CUT = 101;
	public void clipPicture(Uri uri) {
		// Requests a square crop scaled to cropWidth by cropHeight and asks for the bitmap back in
		// the result's "data" extra rather than in a file.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", cropWidth);
		intent.putExtra("outputY", cropHeight);
		intent.putExtra("return-data", true);
		intent.putExtra("noFaceDetection", true);
		startActivityForResult(intent, PHOTO_REQUEST_CUT);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == PHOTO_REQUEST_CUT && resultCode == RESULT_OK) {
			Bitmap bitmap = data.getExtras().getParcelable("data");
			Intent intent = getIntent();
			Bundle b = intent.getExtras();
			Uri output = (Uri) b.get(MediaStore.EXTRA_OUTPUT);
			File pictureFile = new File(output.getPath());
			boolean saved = false;
			try {
				FileOutputStream fos = new FileOutputStream(pictureFile);
				try {
					saved = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
				} finally {
					fos.close();
				}
			} catch (FileNotFoundException e) {
				Logger.d(TAG, "File not found: " + e.getMessage());
			} catch (IOException e) {
				Logger.d(TAG, "Error accessing file: " + e.getMessage());
			}
			// A cropped picture that could not be written is reported as not completed.
			setResult(saved ? RESULT_OK : RESULT_FIRST_USER);
			finish();
		} else {
			// Reached for a cancelled crop and for any other request, returning the screen to live
			// preview with status 0.
			System.gc();
			resetCamera();
		}
	}
}
