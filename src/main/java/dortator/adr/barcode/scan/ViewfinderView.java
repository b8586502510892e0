/*
 * Works out the scan square with one centred-square rule. For drawing, the rule is applied to the
 * view's size. For getFramingRectInPreview, it is applied to the camera's current preview size.
 * onDraw paints the dimmed mask and the frame around the square.
 */
package dortator.adr.barcode.scan;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.Camera;
import android.view.View;

import dortator.adr.camera.CameraVideoCapturePreview;

/**
 * Overlay over the scan preview: darkens all but the centred scan square and frames it.
 */
@SuppressWarnings("deprecation")
public class ViewfinderView extends View {
	final CameraVideoCapturePreview cameraPreview;
	final Paint paint = new Paint();

	public ViewfinderView(Context context, CameraVideoCapturePreview cameraPreview) {
		super(context);
		this.cameraPreview = cameraPreview;
	}

	/**
	 * The side comes from ScanUtils.findPreviewBarSize of the shorter side, and the square is
	 * centred; for a 1080x1920 area and a side of 600 this gives left 240, top 660, right 840,
	 * bottom 1260.
	 */
	static Rect centredSquare(int width, int height) {
		int size = ScanUtils.findPreviewBarSize(Math.min(width, height));
		int x = (width - size) / 2;
		int y = (height - size) / 2;
		return new Rect(x, y, x + size, y + size);
	}

	/**
	 * The scan square in preview frame pixels, or null while there is no camera.
	 */
	public Rect getFramingRectInPreview() {
		Camera camera = cameraPreview.getCamera();
		if (camera == null)
			return null;
		// The parameters are read on each call, so a changed preview size is picked up.
		Camera.Size size = camera.getParameters().getPreviewSize();
		return centredSquare(size.width, size.height);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int width = getWidth(), height = getHeight();
		Rect frame = centredSquare(width, height);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(0x60000000);
		// Four bands cover the areas above, left of, right of and below the square without
		// overlapping; the 0x60 alpha lets the preview show through dimmed.
		canvas.drawRect(0, 0, width, frame.top, paint);
		canvas.drawRect(0, frame.top, frame.left, frame.bottom, paint);
		canvas.drawRect(frame.right, frame.top, width, frame.bottom, paint);
		canvas.drawRect(0, frame.bottom, width, height, paint);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(4);
		paint.setColor(0xff3bc8d9);
		canvas.drawRect(frame, paint);
	}
}
