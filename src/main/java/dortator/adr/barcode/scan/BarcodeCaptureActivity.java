/*
 * Full-screen barcode scanner activity that builds its layout in code. The layout holds a camera
 * preview feeding frames to a ZXing recognizer, a viewfinder overlay, a status prompt at the
 * bottom and a back button at the top left. A recognized text comes back through onScanResult,
 * which sets RESULT_OK with the text under SCAN_RESULT, or RESULT_CANCELED for null, and then
 * finishes. The back button also cancels. The camera is released on both pause and destroy, so
 * leaving the screen ends scanning.
 */
package dortator.adr.barcode.scan;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import dortator.adr.app.AppUtils;
import dortator.adr.camera.CameraVideoCapturePreview;
import dortator.adr.logger.Logger;
import dortator.adr.view.ViewUtils;

@SuppressLint("NewApi")
public class BarcodeCaptureActivity extends Activity implements View.OnClickListener {
	public static String TAG = "BarcodeCaptureActivity";
    public static final String SCAN_RESULT = "SCAN_RESULT";
    public static final String SCAN_RESULT_FORMAT = "SCAN_RESULT_FORMAT";
	// 预览区域
	protected RelativeLayout rootLayout;
	protected CameraVideoCapturePreview cameraPreview;
	TextView statusText;
	protected ImageView backButton;
	protected ViewfinderView viewfinderView;
	// 视频画面大小
	protected int outputWidth = 640, outputHeight = 480;
	protected int previewWidth = 640, previewHeight = 480;
	/**
	 * Top and bottom margins of the preview inside the root layout, read once in onCreate.
	 */
	int previewTopMargin, previewBottomMargin;
	/**
	 * Top bar height in dip. The back button is made 2 dip shorter, so 48 dip with this value.
	 */
	protected int topbarHeight = 50;

	@Override
	public final void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		cameraPreview = new CameraVideoCapturePreview(this);
		rootLayout = new RelativeLayout(this);
		addContentView(rootLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		lp.setMargins(0, previewTopMargin, 0, previewBottomMargin);
		rootLayout.addView(cameraPreview, lp);
		// The recognizer receives preview frames and reports back through onScanResult. It reads
		// viewfinderView, which is only assigned a few lines below.
		ZXingBarcodeRecognizeVodeoDataTarget dataTarget = new ZXingBarcodeRecognizeVodeoDataTarget(this);
		cameraPreview.setVideoDataTarget(dataTarget);
		viewfinderView = new ViewfinderView(this, cameraPreview);
		lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		rootLayout.addView(viewfinderView, lp);
		statusText = new TextView(this);
		String statusPrompt = null;
		// Any failure looking up the prompt resource falls back to the built-in prompt text.
		try {
			statusPrompt = AppUtils.getStringResource(getBaseContext(),"barscan_status_view");

		} catch (Throwable t) {
		}
		statusText.setText(statusPrompt == null ? "请将二维码置于取景框内扫描" : statusPrompt);

		RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		p.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		p.addRule(RelativeLayout.CENTER_HORIZONTAL);
		this.rootLayout.addView(statusText, p);

		backButton = new ImageButton(this);
		backButton.setOnClickListener(this);
		backButton.setScaleType(ImageView.ScaleType.FIT_START);
		// 0xFFFFFF has a zero alpha byte, so the button background is fully transparent.
		backButton.setBackgroundColor(0xFFFFFF);
		// Looks up the drawable back1 by name in the app package at runtime.
		backButton.setImageResource(getResources().getIdentifier("back1", "drawable", getPackageName()));
		p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, ViewUtils.dip2px(this, topbarHeight - 2));
		p.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		p.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		this.rootLayout.addView(backButton, p);
	}
	private void _onScanResult(String s) {
		if (s == null) {
			setResult(RESULT_CANCELED);
		} else {
			// The cast selects the action constructor, which leaves the action null; only the
			// extra carries data.
			Intent result = new Intent((String) null);
			result.putExtra(SCAN_RESULT, s);
			setResult(RESULT_OK, result);
		}
		finish();
	}

	public void onScanResult(final String s) {
		// Frames are decoded on worker threads, so the result is moved to the UI thread before
		// setResult and finish run.
		if(Looper.myLooper()==Looper.getMainLooper()){
			_onScanResult(s);
		}else
		  runOnUiThread(new Runnable() {
			@Override
			public void run() {
				_onScanResult(s);
			}
		});
	}

	protected void releaseCamera() {
		if (cameraPreview != null) {
			cameraPreview.releaseCamera();
		}
	}

	@Override
	protected void onDestroy() {
		stop();
		super.onDestroy();
	}

	protected void resetCamera() {
		// Reconnects and restarts the preview on the existing camera. Failures are logged, not
		// thrown.
		if (cameraPreview.getCamera() != null) {
			try {
				cameraPreview.getCamera().reconnect();
				cameraPreview.getCamera().startPreview();
			} catch (Throwable t) {
				t.printStackTrace();
				Logger.e(TAG, t.getMessage());
			}
		}
	}

	@Override
	protected void onPause() {
		stop();
		super.onPause();
	}

	protected void stop() {
		releaseCamera();
	}

	protected void onBack() {
		setResult(RESULT_CANCELED);
		finish();
	}

	@Override
	public void onClick(View v) {
		if (v == backButton) {
			onBack();
		}
	}
}
