package dortator.adr.camera;

import android.content.Context;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Parameters;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import java.io.IOException;
import java.util.List;

import dortator.adr.logger.Logger;

/**
 * Camera preview: opens the camera of the current facing (back at first) and shows its preview
 * while the surface exists. The capture screens set flash, sizes and shutter sound through it.
 */
@SuppressWarnings("deprecation")
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
	static final String TAG = "CameraPreview";
	/**
	 * Set by the video screens before the surface is created: the preview starts with the
	 * recording hint.
	 */
	public boolean forVideo;
	protected Camera camera;
	protected SurfaceHolder holder;
	int cameraFacing = CameraInfo.CAMERA_FACING_BACK;
	int displayOrientation;
	int pictureWidth, pictureHeight;
	boolean shutterSound = true;

	public CameraPreview(Context context) {
		super(context);
		getHolder().addCallback(this);
		openCamera();
	}

	/**
	 * Opens the first camera of cameraFacing; camera stays null when there is none or it is in use.
	 */
	protected void openCamera() {
		CameraInfo info = new CameraInfo();
		for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
			Camera.getCameraInfo(i, info);
			if (info.facing != cameraFacing)
				continue;
			try {
				camera = Camera.open(i);
			} catch (RuntimeException e) {
				Logger.e(TAG, "Camera.open(" + i + "): " + e.getMessage());
				return;
			}
			int degrees = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation() * 90;
			// the front camera's preview is mirrored
			if (info.facing == CameraInfo.CAMERA_FACING_FRONT)
				displayOrientation = (360 - (info.orientation + degrees) % 360) % 360;
			else
				displayOrientation = (info.orientation - degrees + 360) % 360;
			camera.setDisplayOrientation(displayOrientation);
			camera.enableShutterSound(shutterSound);
			if (pictureWidth > 0 && pictureHeight > 0)
				setPictureSize(pictureWidth, pictureHeight);
			return;
		}
	}

	protected void startPreview() {
		if (camera == null || holder == null)
			return;
		try {
			Parameters p = camera.getParameters();
			p.setRecordingHint(forVideo);
			camera.setParameters(p);
			camera.setPreviewDisplay(holder);
			camera.startPreview();
		} catch (IOException e) {
			Logger.e(TAG, "startPreview: " + e.getMessage());
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		this.holder = holder;
		if (camera == null)
			openCamera();
		startPreview();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		this.holder = null;
		releaseCamera();
	}

	public Camera getCamera() {
		return camera;
	}

	public void releaseCamera() {
		if (camera != null) {
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	public boolean isSupportedFlashMode(String mode) {
		if (camera == null)
			return false;
		List<String> modes = camera.getParameters().getSupportedFlashModes();
		return modes != null && modes.contains(mode);
	}

	public void setFlashMode(String mode) {
		if (isSupportedFlashMode(mode)) {
			Parameters p = camera.getParameters();
			p.setFlashMode(mode);
			camera.setParameters(p);
		}
	}

	/**
	 * Switches between the back and the front camera and goes on previewing with the other.
	 */
	public void toggleCameraFacing() {
		releaseCamera();
		cameraFacing = cameraFacing == CameraInfo.CAMERA_FACING_BACK ? CameraInfo.CAMERA_FACING_FRONT : CameraInfo.CAMERA_FACING_BACK;
		openCamera();
		startPreview();
	}

	public int getCameraFacing() {
		return cameraFacing;
	}

	public int getDisplayOrientation() {
		return displayOrientation;
	}

	/**
	 * The picture size is the supported one nearest to width x height; kept for a reopened camera.
	 */
	public void setPictureSize(int width, int height) {
		pictureWidth = width;
		pictureHeight = height;
		Camera.Size size = getBestSize(width, height, camera, 0);
		if (size != null) {
			Parameters p = camera.getParameters();
			p.setPictureSize(size.width, size.height);
			camera.setParameters(p);
		}
	}

	/**
	 * The recorder takes its frames from the preview: the preview is restarted at that size.
	 */
	public void setVideoFrameSize(int width, int height) {
		if (camera == null)
			return;
		camera.stopPreview();
		Parameters p = camera.getParameters();
		p.setPreviewSize(width, height);
		camera.setParameters(p);
		startPreview();
	}

	public void enableShutterSound(boolean enabled) {
		shutterSound = enabled;
		if (camera != null)
			camera.enableShutterSound(enabled);
	}

	/**
	 * The supported size nearest to width x height, or null without camera or sizes.
	 *
	 * @param kind 0 picture sizes, 1 video sizes (the preview sizes where the camera lists none),
	 *            else preview sizes
	 */
	public static Camera.Size getBestSize(int width, int height, Camera camera, int kind) {
		if (camera == null)
			return null;
		Parameters p = camera.getParameters();
		List<Camera.Size> sizes = kind == 0 ? p.getSupportedPictureSizes() : kind == 1 ? p.getSupportedVideoSizes() : null;
		if (sizes == null)
			sizes = p.getSupportedPreviewSizes();
		Camera.Size best = null;
		if (sizes != null) {
			for (Camera.Size s : sizes) {
				if (best == null || Math.abs(s.width - width) + Math.abs(s.height - height) < Math.abs(best.width - width) + Math.abs(best.height - height))
					best = s;
			}
		}
		return best;
	}
}
