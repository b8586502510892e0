package dortator.adr.camera;

import android.app.Activity;
import android.hardware.Camera;

import dortator.adr.image.ImageData;
import dortator.adr.media.VideoDataTarget;

/**
 * Camera preview that hands each preview frame to its VideoDataTarget.
 */
@SuppressWarnings("deprecation")
public class CameraVideoCapturePreview extends CameraPreview implements Camera.PreviewCallback {
	VideoDataTarget videoDataTarget;
	int previewFormat, previewWidth, previewHeight;

	public CameraVideoCapturePreview(Activity activity) {
		super(activity);
	}

	public void setVideoDataTarget(VideoDataTarget videoDataTarget) {
		this.videoDataTarget = videoDataTarget;
	}

	@Override
	protected void startPreview() {
		if (camera != null) {
			Camera.Parameters p = camera.getParameters();
			Camera.Size size = p.getPreviewSize();
			previewFormat = p.getPreviewFormat();
			previewWidth = size.width;
			previewHeight = size.height;
			camera.setPreviewCallback(this);
		}
		super.startPreview();
	}

	/**
	 * Each frame is a new buffer (NV21 unless the camera was set otherwise), so targets may keep it.
	 */
	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		VideoDataTarget target = videoDataTarget;
		if (target != null && data != null)
			target.putVideoImage(new ImageData(data, previewFormat, previewWidth, previewHeight, getDisplayOrientation()));
	}
}
