/*
 * Runs a hold-to-record video screen that captures a clip as a series of segments. Pressing the
 * center area starts a segment in a numbered temp file next to outputFile, and releasing pauses it
 * and appends it to videoRecords with its measured length. Status lives in the inherited
 * recordStatus: 0 is stopped, 1 is recording and 2 is paused, and moving to 0 deletes every
 * segment file. While paused, the user can delete the last segment in two taps or save. Saving
 * either renames a single segment onto outputFile or, on a worker thread, converts segments with
 * FFmpeg when enabled and merges them. A custom progress bar redraws on each recording timer tick
 * from the same segment list and totals.
 */
package dortator.pda.camera;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import dortator.adr.camera.CameraPreview;
import dortator.adr.image.ImageUtils;
import dortator.adr.jni.FFMpegArgs;
import dortator.adr.jni.FFMpegJNI;
import dortator.adr.jni.JNIException;
import dortator.adr.logger.Logger;
import dortator.adr.view.ViewUtils;
import dortator.pda.media.MediaUtils;
import dortator.pda.view.UpdateBgColorTouchListener;

@SuppressWarnings("deprecation")
public class VideoRecordActivity2 extends VideoCaptureActivity {

	static final String TAG = "VideoRecordActivity2";

	RelativeLayout topLayout, bottomLayout, promptLayout, centerLayout;
	TextView promptMinTimeView;
	ProgressView progressView;
	Resources resources;
	String packageName;
	Handler mHandler;

	/**
	 * One recorded segment: time is its length in ms and stays 0 until measured, startTime is when
	 * recording began, converted marks it as needing no FFmpeg pass, and orientationHint is the
	 * recorder rotation later passed to the rotate filter.
	 */
	static final class VideoRecord {
		final File videoFile;
		long startTime;
		int time;
		boolean converted;
		int orientationHint;

		VideoRecord(File videoFile) {
			this.videoFile = videoFile;
			this.startTime = System.currentTimeMillis();
		}
	}

	/**
	 * Committed segments in recording order; only segments with a positive time are added, so they
	 * match the pieces the progress bar draws.
	 */
	final List<VideoRecord> videoRecords = new ArrayList<VideoRecord>();

	/**
	 * Sum of time over videoRecords in ms, excluding the live segment; addVideoRecord,
	 * deleteLastVideoRecord and clearVideoRecords keep it in step with the list.
	 */
	int totalRecordedTime;
	/**
	 * Segment being recorded, or a stopped one whose duration could not be read; null otherwise.
	 */
	VideoRecord recordingVideo;
	/**
	 * True after the first delete tap: the last segment is drawn in the delete color and the next
	 * tap removes it.
	 */
	boolean toDeleteVideoRecord;

	// status text
	TextView promptRecordingView;
	LinearLayout promptStartView;

	/**
	 * Spinner shown while segments are merged; onMergedOk dismisses it on the UI thread.
	 */
	ProgressDialog mpDialog;

	static final int TopHeight = 80;
	static final int BottomHeight = 100;
	static final int PromptLayoutHeight = 60;
	final static int PromptTextSize = 20, TopTitleFontSize = 24,
			FlashBtnFontSize = 16;
	static final int ProgressBarHeight = 20; // 进度条的高度，单位:dp
	static final int ProgressBarTopMargin = 15; // 进度条边距顶部的高度，单位:dp

	static final int TopBtnHeight = 48; // 顶部按钮高度，单位:dp
	final static int FlashBtnIconSize = 50;
	static final int BtnTextColor = 0xff3ac8d9;
	final static int DisabledBtnTextColor = 0xff155a63;

	Drawable deleteIcon1, deleteIcon2;

	/**
	 * When asButton is set, the label also routes clicks to this activity's onClick and gets a
	 * touch highlight; a fontSize of 0 or less keeps the default size.
	 */
	private TextView newTextView(String text, int color, int fontSize, boolean asButton) {
		TextView v = new TextView(this);
		v.setText(text);
		v.setTextColor(color);
		if (fontSize > 0)
			v.setTextSize(fontSize);

		if (asButton) {
			v.setOnClickListener(this);
			new UpdateBgColorTouchListener(v, null, 0, 0xc00079c6);
			v.setPadding(24, 8, 24, 8);
		}

		return v;
	}

	/**
	 * The drawable is looked up by name at runtime, so imgRes must match a drawable resource in
	 * this package.
	 */
	private ImageView newImageButton(String imgRes) {
		ImageView v = new ImageView(this);
		v.setImageResource(resources.getIdentifier(imgRes, "drawable",
				packageName));
		v.setOnClickListener(this);
		return v;
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	protected void createRootView(Bundle savedInstanceState) {
		flashIconTag = "_2";

		updateTimerTime = 100;

		super.initOnCreate();

		RelativeLayout root = rootLayout;

		topLayout = new RelativeLayout(this);
		topLayout.setId(1);
		centerLayout = new RelativeLayout(this);
		centerLayout.setId(2);
		bottomLayout = new RelativeLayout(this);
		bottomLayout.setId(3);
		progressView = new ProgressView(this);
		progressView.setId(4);

		resources = getResources();
		packageName = getPackageName();

		int screenWidth = getWindow().getWindowManager().getDefaultDisplay()
				.getWidth();
		final float scale = resources.getDisplayMetrics().density;

		// Each size constant is defined for a density of 1.5 and rescaled to the device: at
		// density 3.0, TopHeight 80 becomes 160 px, and at 1.0 it becomes 53 px after truncation.
		final int
		TopHeight = (int) (VideoRecordActivity2.TopHeight * scale / 1.5), ProgressBarHeight = (int) (VideoRecordActivity2.ProgressBarHeight
				* scale / 1.5),
		BottomHeight = (int) (VideoRecordActivity2.BottomHeight * scale / 1.5), PromptLayoutHeight = (int) (VideoRecordActivity2.PromptLayoutHeight
				* scale / 1.5), FlashBtnIconSize = (int) (VideoRecordActivity2.FlashBtnIconSize
				* scale / 1.5), TopBtnHeight = (int) (VideoRecordActivity2.TopBtnHeight
				* scale / 1.5), ProgressBarTopMargin = (int) (VideoRecordActivity2.ProgressBarTopMargin
				* scale / 1.5);

		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				TopHeight);
		lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		root.addView(topLayout, lp);

		lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, ProgressBarHeight);
		lp.addRule(RelativeLayout.BELOW, topLayout.getId());
		lp.setMargins(0, ProgressBarTopMargin, 0, 0);
		root.addView(progressView, lp);

		lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, BottomHeight);
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		root.addView(bottomLayout, lp);

		// The ids set above let views anchor with BELOW and ABOVE; the center area fills the space
		// between the progress bar and the bottom bar.
		lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		lp.addRule(RelativeLayout.BELOW, progressView.getId());
		lp.addRule(RelativeLayout.ABOVE, bottomLayout.getId());
		root.addView(centerLayout, lp);

		TextView tv = newTextView("拍摄", Color.WHITE, TopTitleFontSize, false);
		lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		topLayout.addView(tv, lp);

		// Top buttons keep a 100:58 width-to-height ratio, so a 48 px height gives an 82 px width.
		int btnHeight = TopBtnHeight, btnWidth = btnHeight * 100 / 58;
		backButton = newImageButton("cancel1");
		lp = new RelativeLayout.LayoutParams(btnWidth, btnHeight);
		lp.addRule(RelativeLayout.CENTER_VERTICAL);
		lp.setMargins(8, 0, 0, 0);
		topLayout.addView(backButton, lp);

		saveBtn = newImageButton("use1_disable");
		lp = new RelativeLayout.LayoutParams(btnWidth, btnHeight);
		lp.addRule(RelativeLayout.CENTER_VERTICAL);
		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		lp.setMargins(0, 0, 8, 0);
		topLayout.addView(saveBtn, lp);

		flashBtnIconSize = FlashBtnIconSize;
		tv = new TextView(this);
		cameraFacingBtn = tv;
		tv.setOnClickListener(this);
		new UpdateBgColorTouchListener(tv, null, 0, 0xc00079c6);
		tv.setText("自拍");
		tv.setGravity(Gravity.CENTER);
		tv.setTextColor(Color.WHITE);
		tv.setTextSize(16);
		Drawable img = resources.getDrawable(resources.getIdentifier("camera2",
				"drawable", packageName));
		img.setBounds(0, 0, flashBtnIconSize * 72 / 49, flashBtnIconSize);
		tv.setCompoundDrawables(null, img, null, null);
		tv.setPadding(24, 4, 24, 4);
		lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		bottomLayout.addView(tv, lp);

		tv = new TextView(this);
		cameraFlashBtn = tv;
		tv.setOnClickListener(this);
		tv.setText("闪光");
		tv.setTextColor(Color.WHITE);
		tv.setTextSize(FlashBtnFontSize);
		tv.setGravity(Gravity.CENTER);
		new UpdateBgColorTouchListener(tv, null, 0, 0xc00079c6);
		tv.setPadding(24, 4, 24, 4);
		flashIconPos = 1;
		tv.setCompoundDrawables(null, getFlashIconDrawable(flashMode), null,
				null);
		lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.CENTER_VERTICAL);
		lp.setMargins(8, 0, 0, 0);
		bottomLayout.addView(tv, lp);

		tv = new TextView(this);
		deleteBtn = tv;
		tv.setOnClickListener(this);
		tv.setText("  回删");
		tv.setTextColor(Color.WHITE);
		tv.setTextSize(16);
		tv.setGravity(Gravity.CENTER);
		new UpdateBgColorTouchListener(tv, null, 0, 0xc00079c6);
		tv.setPadding(24, 4, 24, 4);
		deleteIcon1 = resources.getDrawable(resources.getIdentifier("delete2",
				"drawable", packageName));
		deleteIcon2 = resources.getDrawable(resources.getIdentifier("delete3",
				"drawable", packageName));
		{
			// Delete icons are 5 px smaller than the flash icon and keep a 90:54 ratio; both
			// states share bounds, so swapping them does not resize the button.
			final int size = FlashBtnIconSize - 5;
			deleteIcon1.setBounds(0, 0, size * 90 / 54, size);
			deleteIcon2.setBounds(0, 0, size * 90 / 54, size);
		}
		tv.setCompoundDrawables(null, deleteIcon1, null, null);
		lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.CENTER_VERTICAL);
		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		lp.setMargins(0, 0, 8, 0);
		bottomLayout.addView(tv, lp);

		cameraPreview = new CameraPreview(this);
		cameraPreview.forVideo = true;
		cameraPreview.enableShutterSound(enableCameraShutterSound);
		cameraPreview.setId(22);
		// The preview height equals the screen width in pixels.
		lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, screenWidth);
		centerLayout.addView(cameraPreview, lp);

		promptLayout = new RelativeLayout(this);
		promptLayout.setId(21);
		lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, PromptLayoutHeight);
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		lp.addRule(RelativeLayout.BELOW, cameraPreview.getId());
		centerLayout.addView(promptLayout, lp);

		promptStartView = new LinearLayout(this);
		promptStartView.setOrientation(LinearLayout.HORIZONTAL);
		promptStartView.addView(newTextView("按住", BtnTextColor,
				PromptTextSize, false));
		promptStartView.addView(newTextView("屏幕任何位置拍摄，", Color.WHITE,
				PromptTextSize, false));
		promptStartView.addView(newTextView("松开", BtnTextColor,
				PromptTextSize, false));
		promptStartView.addView(newTextView("暂停", Color.WHITE, PromptTextSize,
				false));
		promptRecordingView = newTextView("正在拍摄中...", BtnTextColor,
				PromptTextSize, false);
		promptRecordingView.setVisibility(View.GONE);
		lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		promptLayout.addView(promptStartView, lp);
		promptLayout.addView(promptRecordingView, lp);

		// The flash button only toggles torch mode, so it is hidden when the current camera lacks
		// torch.
		if (!cameraPreview.isSupportedFlashMode(Camera.Parameters.FLASH_MODE_TORCH)) {
			cameraFlashBtn.setVisibility(View.INVISIBLE);
		}

		// The minimum-length hint appears only when a minimum is set and fits within the limit.
		if (minDuration > 0 && limitDuration >= minDuration) {
			promptMinTimeView = new TextView(this);
			int sec = minDuration / 1000;
			promptMinTimeView.setText("至少录" + sec + "秒");
			int width = sec < 10 ? 150 : 160;
			lp = new RelativeLayout.LayoutParams(
					(int) (width * scale / 1.5), (int) (52 * scale / 1.5));
			promptMinTimeView.setBackgroundResource(resources.getIdentifier("prompt1", "drawable", packageName));
			lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			promptMinTimeView.setTextSize(18);
			promptMinTimeView.setGravity(Gravity.CENTER);
			promptMinTimeView.setPadding(0, 4, 0, 0);
			// The hint is centered over the minimum's position on a bar as wide as the screen.
			// With minDuration 3000, limitDuration 10000 and width 1080, l is 324, and a 300 px
			// hint at density 3 gets a left margin of 174.
			int l = minDuration * screenWidth / limitDuration;
			lp.setMargins(l - lp.width / 2, 0, 0, 0);
			centerLayout.addView(promptMinTimeView, lp);

			if (mHandler == null)
				mHandler = new Handler();
			// The hint removes itself after three seconds, or earlier when recording starts.
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					removePromptMinTimeView();
				}
			}, 3000);
		}

		// setRecordStatus only acts on a change, so the list is also cleared here directly.
		videoRecords.clear();
		setRecordStatus(0); // stopped

		// Touches on the whole center area drive recording through onTouch; any touch listener on
		// the preview itself is cleared.
		centerLayout.setOnTouchListener(this);
		if (recordBtn != null)
			recordBtn.setOnTouchListener(this);
		cameraPreview.setOnTouchListener(null);
	}

	/**
	 * Commits the live segment only when its measured time is positive. Otherwise recordingVideo
	 * stays set, and while paused deleteLastVideoRecord discards it before touching any committed
	 * segment.
	 */
	void addVideoRecord() {
		if (recordingVideo != null && recordingVideo.time > 0) {
			videoRecords.add(recordingVideo);
			totalRecordedTime += recordingVideo.time;
			recordingVideo = null;
			setToDeleteVideoRecord(false);
			if (progressView != null)
				progressView.invalidate();
			updateSaveBtnEnabled();
		}
	}

	/**
	 * Acts only on a real change and swaps the delete icon so a pending delete is visible.
	 */
	private void setToDeleteVideoRecord(boolean toDeleteVideoRecord) {
		if (this.toDeleteVideoRecord != toDeleteVideoRecord) {
			this.toDeleteVideoRecord = toDeleteVideoRecord;
			if (deleteBtn instanceof TextView) {
				((TextView) deleteBtn).setCompoundDrawables(
						null,
						toDeleteVideoRecord ? deleteIcon2 : deleteIcon1, null,
						null);
			}
		}
	}

	/**
	 * Works only while paused, in stages. An uncommitted live segment is dropped first. Otherwise
	 * the first tap marks the last committed segment and the second tap removes it, subtracts its
	 * time and deletes its file. With no segments, nothing happens.
	 */
	void deleteLastVideoRecord() {
		if (recordStatus != 2) {
			// only while paused
		} else if (recordingVideo != null) {
			recordingVideo.videoFile.delete();
			recordingVideo = null;
			setToDeleteVideoRecord(false);
			if (progressView != null)
				progressView.invalidate();
			updateSaveBtnEnabled();
		} else if (videoRecords.size() == 0) {

		} else if (!toDeleteVideoRecord) {
			setToDeleteVideoRecord(true);
			if (progressView != null)
				progressView.invalidate();
		} else {
			setToDeleteVideoRecord(false);
			boolean process = true;
			try {
				if (videoRecords.size() > 0) {
					VideoRecord record = videoRecords.remove(videoRecords.size() - 1);
					totalRecordedTime -= record.time;
					process = true;
					record.videoFile.delete();
				}
			} finally {
				if (progressView != null && process) {
					progressView.invalidate();
				}
				updateSaveBtnEnabled();
			}
		}
	}

	/**
	 * Picks how to produce outputFile. With no segments it cancels, and one segment without FFmpeg
	 * is renamed into place. Every other case converts and merges on a background thread behind a
	 * non-cancelable spinner.
	 */
	void saveVideoRecord() {
		if (videoRecords.size() == 0) {
			clearVideoRecords();
			setResult(RESULT_CANCELED);
			finish();
		}
		else if (videoRecords.size() == 1 && !useFFMpeg) {
			// The segment is taken out of the list so later cleanup in clearVideoRecords does not
			// act on it.
			VideoRecord rec=videoRecords.remove(0);
			File f = new File(outputFile);
			f.delete();
			rec.videoFile.renameTo(f);
			setResult(RESULT_OK);
			finish();
		}
		else {
			// Any earlier dialog is dismissed so only one spinner is shown.
			if (mpDialog != null) {
				mpDialog.dismiss();
				mpDialog = null;
			}
			mpDialog = new ProgressDialog(this);
			mpDialog.setTitle("正在处理视频....");
			mpDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mpDialog.setCancelable(false);
			mpDialog.show();

			try {
				new Thread() {
					@Override
					public void run() {
						mergeFiles(new File(outputFile));
					}
				}.start();
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Runs off the UI thread. It converts each segment first when FFmpeg is used, then renames a
	 * single file or merges several into toFile. Any throwable, including the JNIException from a
	 * non-zero FFmpeg return, leaves ok false.
	 */
	private void mergeFiles(File toFile) {
		boolean ok = false;
		try {
			File[] files = new File[videoRecords.size()];
			for (int i = 0; i < files.length; i++) {
				if (useFFMpeg)
					ffmpegConvert(videoRecords.get(i));
				files[i] = videoRecords.get(i).videoFile;
			}
			toFile.delete();
			if (files.length == 1)
				files[0].renameTo(toFile);
			else
				MediaUtils.mergeVideo(toFile, files, true);
			ok = true;
		} catch (Throwable e) {
			e.printStackTrace();
		}

		final boolean finalOk = ok;
		// The outcome is posted back because onMergedOk touches views and may finish the activity.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				onMergedOk(finalOk);
			}
		});
	}

	/**
	 * On failure, moving from paused to status 0 clears and deletes all segments before the error
	 * alert is shown.
	 */
	private void onMergedOk(boolean ok) {
		if (mpDialog != null) {
			mpDialog.dismiss();
		}
		mpDialog = null;
		if (ok) {
			setResult(RESULT_OK);
			finish();
		}
		else {
			setRecordStatus(0);
			if (progressView != null)
				progressView.invalidate();
			updateSaveBtnEnabled();
			ViewUtils.showAlert(this, "错误", "合并视频发生错误");
		}
	}

	/**
	 * Deletes the live segment's file and every committed one, then resets the total and the
	 * delete mark; cancel, onDestroy and any change to status 0 call it.
	 */
	void clearVideoRecords() {
		if (recordingVideo != null) {
			recordingVideo.videoFile.delete();
			recordingVideo = null;
		}
		for (VideoRecord r : videoRecords)
			r.videoFile.delete();
		videoRecords.clear();
		totalRecordedTime = 0;
		setToDeleteVideoRecord(false);
	}

	/**
	 * Acts only on an actual change. Going to 0 first clears all segments; then the superclass
	 * stores the status, the delete mark resets, and the prompts switch between the hold-to-record
	 * hint and the recording text.
	 */
	@Override
	protected void setRecordStatus(int recordStatus) {
		if (this.recordStatus != recordStatus) {
			if (recordStatus == 0)
				clearVideoRecords();
			super.setRecordStatus(recordStatus);
			setToDeleteVideoRecord(false);

			updateSaveBtnEnabled();

			if (promptRecordingView != null) {
				promptStartView.setVisibility(recordStatus != 1 ? View.VISIBLE
						: View.GONE);
				promptRecordingView
						.setVisibility(recordStatus != 1 ? View.GONE
								: View.VISIBLE);
			}
			if (recordStatus != 1 && recordBtn != null)
				recordBtn.setImageDrawable(recordbtnImg1);
		}
	}

	/**
	 * Total length in ms. With caseRecoding, the live segment adds its elapsed wall time minus 250
	 * ms: 4000 ms committed plus a segment started 1250 ms ago gives 5000.
	 */
	int getTotalRecordedTime(boolean caseRecoding) {
		int t = totalRecordedTime;
		if (caseRecoding) {
			VideoRecord recording = recordingVideo;
			if (recording != null)
				t += System.currentTimeMillis() - recording.startTime - 250;
		}
		return t;
	}

	/**
	 * Save is enabled when any segment exists, committed or live, and the total including the live
	 * one has reached minDuration. The view is updated only when that state flips, styled as text
	 * or image depending on saveBtn's type.
	 */
	void updateSaveBtnEnabled() {
		if (saveBtn == null)
			return;
		boolean enabled = videoRecords.size() > 0 || recordingVideo != null;
		if (enabled && minDuration > 0
				&& getTotalRecordedTime(true) < minDuration)
			enabled = false;
		if (enabled == saveBtn.isEnabled())
			return;

		saveBtn.setEnabled(enabled);
		if (saveBtn instanceof TextView)
			((TextView) saveBtn).setTextColor(saveBtn.isEnabled() ? BtnTextColor
					: DisabledBtnTextColor);
		else if (saveBtn instanceof ImageView) {
			((ImageView) saveBtn).setImageResource(resources.getIdentifier(
					enabled ? "use1_enable" : "use1_disable", "drawable",
					packageName));
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
	}

	/**
	 * Deletes all segment files before returning RESULT_CANCELED.
	 */
	protected void cancel() {
		clearVideoRecords();
		setResult(RESULT_CANCELED);
		finish();
	}

	/**
	 * Back asks for confirmation only when something has been recorded. Delete and save work only
	 * while paused, and save also needs at least one committed segment.
	 */
	@Override
	public void onClick(View v) {
		if (v == backButton) {
			if (recordingVideo == null && videoRecords.size() == 0)
				cancel();
			else {
				Runnable run = new Runnable() {
					@Override
					public void run() {
						cancel();
					}
				};
				ViewUtils.confirm(this, "", "确定放弃本视频吗?", null, run);
			}
		} else if (v == cameraFacingBtn) {
			toggleCameraFacing();
			// After switching cameras, flash is forced off if the new camera has no torch mode.
			if (!cameraPreview
					.isSupportedFlashMode(Camera.Parameters.FLASH_MODE_TORCH)) {
				setCamerFlashMode(Camera.Parameters.FLASH_MODE_OFF);
			}
		} else if (v == cameraFlashBtn) {
			setCamerFlashMode(flashMode == Camera.Parameters.FLASH_MODE_OFF ? Camera.Parameters.FLASH_MODE_TORCH
					: Camera.Parameters.FLASH_MODE_OFF);
		} else if (v == deleteBtn) {
			if (recordStatus == 2)
				deleteLastVideoRecord();
		} else if (v == saveBtn) {
			if (recordStatus == 2 && videoRecords.size() > 0)
				saveVideoRecord();
		}
	}

	/**
	 * Builds a temp path beside outputFile by putting ~ and the committed-segment count before the
	 * extension: clip.mp4 with two segments gives clip~2.mp4, and a name without a dot just gets
	 * the suffix. An old file at that path is deleted, since an index is reused after a segment is
	 * removed.
	 */
	private File newTempRecordFile() {
		File toFile = new File(outputFile);
		File dir = toFile.getParentFile();
		String name = toFile.getName();
		int px = name.lastIndexOf('.');
		String toName;
		if (px < 0)
			toName = name + "~" + videoRecords.size();
		else
			toName = name.substring(0, px) + "~" + videoRecords.size()
					+ name.substring(px);
		toFile = new File(dir, toName);
		toFile.delete();
		return toFile;
	}

	/**
	 * Removal errors are ignored; the field is cleared so later calls do nothing.
	 */
	void removePromptMinTimeView() {
		if (promptMinTimeView != null) {
			try {
				promptMinTimeView.setVisibility(View.GONE);
				centerLayout.removeView(promptMinTimeView);
			} catch (Throwable t) {
			}
			promptMinTimeView = null;
		}
	}

	/**
	 * Starts a segment only from stopped or paused. With a limit, the recorder gets the remaining
	 * time as its maximum. With a limit of 10000 and 9950 recorded, 50 ms remain, which is 100 or
	 * less, so a toast shows the limit and nothing starts. Without a limit, maxDuration stays 0.
	 */
	void startRecord() {
		removePromptMinTimeView();
		// stopped or paused
		if (recordStatus == 0
				|| recordStatus == 2) {
			int maxDuration = 0;
			if (limitDuration > 0) {
				maxDuration = limitDuration - totalRecordedTime;
				if (maxDuration <= 100) {
					Toast.makeText(
							getApplicationContext(),
							"录制时间限制为 " + limitDuration / 1000 + "秒",
							Toast.LENGTH_SHORT).show();
					return;
				}
			}

			Logger.i(TAG, "startRecord........");
			recordingVideo = new VideoRecord(newTempRecordFile());
			if (!useFFMpeg)
				recordingVideo.converted = true;

			String tempOutputFile = recordingVideo.videoFile.getAbsolutePath();

			// The third argument is true when FFmpeg is not used. After start, startTime is reset
			// to the real start so that prepare time is not counted. On failure, the temp file is
			// deleted and the recorder released.
			if (prepareVideoRecorder(tempOutputFile, maxDuration,
					!useFFMpeg)) {
				recorder.start();

				startRecordingTime = System.currentTimeMillis();
				if (recordingVideo != null) {
					recordingVideo.startTime = startRecordingTime;
					recordingVideo.orientationHint = recorderOrientationHint;
				}
				setRecordStatus(1); // recording

				// The update thread is created once and reused for later segments.
				if (updateRecordingThread == null) {
					updateRecordingThread = new UpdateRecordingThread();
					updateRecordingThread.setPriority(Thread.MIN_PRIORITY);
					updateRecordingThread.start();
				}
			} else {
				recordingVideo.videoFile.delete();
				recordingVideo = null;
				releaseMediaRecorder();
			}
		}
	}

	/**
	 * Stops into paused status and reads the segment length from the file; if reading throws, time
	 * stays 0 and addVideoRecord leaves the segment uncommitted.
	 */
	void pauseRecord() {
		Logger.i(TAG, "pauseRecord........");
		if (recordingVideo != null) {
			stopRecord(false, 2); // paused
			try {
				recordingVideo.time = 0;
				recordingVideo.time = (int) ImageUtils
						.getMediaDuration(this,
								recordingVideo.videoFile.getAbsoluteFile());
			} catch (Throwable ex) {
			}
			addVideoRecord();
		}
	}

	/**
	 * Reaching the recorder's maximum duration or file size while recording closes the segment as
	 * if the finger were lifted.
	 */
	@Override
	public void onInfo(MediaRecorder mr, int what, int extra) {
		Logger.i("onInfo", "what=" + what + ",recorder=" + recorder
				+ ",isRecording=" + recordStatus);
		if ((what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED || what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED)
				&& recorder != null && recordStatus == 1) {
			pauseRecord();
		}
	}

	/**
	 * A press first closes any still-open segment, then starts a new one; a lift pauses. Both are
	 * consumed, while other actions such as moves return false.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (v != centerLayout && v != recordBtn && v != cameraPreview)
			return false;

		int action = event.getAction() & MotionEvent.ACTION_MASK;
		if (action == MotionEvent.ACTION_DOWN) {
			pauseRecord();
			if (recordStatus == 0
					|| recordStatus == 2) {
				startRecord();
			}
			return true;
		} else if (action == MotionEvent.ACTION_UP) {
			pauseRecord();
			return true;
		}
		return false;
	}

	/**
	 * Segment files are removed when the screen goes away.
	 */
	@Override
	protected void onDestroy() {
		clearVideoRecords();
		super.onDestroy();
	}

	/**
	 * Each timer tick redraws the bar and rechecks the save threshold, since the live segment
	 * keeps growing.
	 */
	@Override
	protected void onRecordingTimer() {
		super.onRecordingTimer();
		if (progressView != null)
			progressView.invalidate();
		updateSaveBtnEnabled();
	}

	private final static int ProgbarBgColor = 0xff42423a;
	private final static int ProgbarRecordingColor = 0xff3bc8d9;
	private final static int ProgbarRecordedColor = 0xff3bc8d9;
	private final static int ProgbarRecordToDeleteColor = 0xfff02b28;
	private final static int LastProgressBarSpcColor = 0xff00ff01;
	private final static int ProgbarMinDeurSpcWidth = 2;
	private final static int ProgbarMinDeurSpcColor = 0xff3bc8d9;

	/**
	 * Gap in px between segments on the bar.
	 */
	private final static int ProgressBarSpcWidth = 5;

	/**
	 * Draws left to right: committed segments with gaps, the live segment, a 10 px cursor, then
	 * the background with an optional minimum marker. It also refreshes the live segment's time
	 * from the clock minus 300 ms, clamped at 0.
	 */
	void drawProgress(ProgressView view, Canvas canvas, Paint paint) {
		long t = System.currentTimeMillis();

		// Without a limit, the bar's scale is the next whole minute above the total: 75000 ms
		// recorded gives a 120000 ms scale.
		int limitDuration = this.limitDuration;
		if (this.recordingVideo != null) {
			this.recordingVideo.time = (int) (t - this.recordingVideo.startTime - 300);
			if (this.recordingVideo.time < 0)
				this.recordingVideo.time = 0;
		}
		// no limit: round up to whole minutes, in ms
		if (limitDuration <= 0)
			limitDuration = ((totalRecordedTime + (recordingVideo == null ? 0
					: recordingVideo.time))
					/ 60000 + 1) * 60 * 1000;

		int w1, w = w1 = view.getWidth(), h = view.getHeight();
		int nRecorded = videoRecords.size();
		int nRecording = this.recordingVideo != null ? 1 : 0;
		int nWidth = nRecorded + nRecording + 1;
		// Segment width excludes one gap per drawn segment: 1000 px with two committed segments
		// and none live leaves 990 px, so a 3000 ms segment on a 10000 ms scale is 297 px.
		w1 -= (nWidth - 1) * ProgressBarSpcWidth;

		int x = 0;
		paint.setAntiAlias(true);
		for (int i = 0; i < nRecorded; i++) {
			VideoRecord rec = videoRecords.get(i);
			int w2 = rec.time * w1 / limitDuration;
			// When nothing is live, the last committed segment takes the delete color if marked,
			// and no gap follows it.
			boolean lastRec = i == nRecorded - 1 && recordingVideo == null;
			paint.setColor(lastRec && toDeleteVideoRecord ? ProgbarRecordToDeleteColor
					: ProgbarRecordedColor);
			canvas.drawRect(x, 0, x + w2, h, paint);
			x += w2;
			if (lastRec) {
				break;
			}
			paint.setColor(ProgbarBgColor);
			canvas.drawRect(x, 0, x + ProgressBarSpcWidth, h, paint);
			x += ProgressBarSpcWidth;
		}

		if (recordingVideo != null) {
			int w2 = recordingVideo.time * w1 / limitDuration;
			paint.setColor(ProgbarRecordingColor);
			canvas.drawRect(x, 0, x + w2, h, paint);
			x += w2;
		}

		int w2 = 10;
		// blink while recording or paused
		if (recordStatus == 1
				|| recordStatus == 2) {
			// The blink phase flips every 500 ms from the recording start, alternating the cursor
			// between its highlight and the background color.
			int t1 = (int) (t - this.startRecordingTime + 500) / 500;
			paint.setColor((t1 & 1) == 0 ? LastProgressBarSpcColor
					: ProgbarBgColor);

		} else {
			paint.setColor(LastProgressBarSpcColor);
		}
		canvas.drawRect(x, 0, x + w2, h, paint);
		x += w2;

		if (x < w) {
			paint.setColor(ProgbarBgColor);
			canvas.drawRect(x, 0, w, h, paint);
			// 最小录制时长标记
			if (this.limitDuration > 0 && minDuration > 0) {
				// The marker uses the real limit, not the per-minute scale. It is drawn only at or
				// past the cursor's end, so it disappears once the bar passes it.
				int i = minDuration * w / this.limitDuration;
				if (i >= x) {
					paint.setColor(ProgbarMinDeurSpcColor);
					canvas.drawRect(i, 0, i + ProgbarMinDeurSpcWidth, h, paint);
				}
			}
		}
	}

	/**
	 * Hands drawing to drawProgress, creating the Paint on first draw and reusing it after.
	 */
	final class ProgressView extends View {
		Paint paint;

		public ProgressView(Context context) {
			super(context);
		}

		@Override
		public void onDraw(Canvas canvas) {
			if (paint == null)
				paint = new Paint();
			drawProgress(this, canvas, paint);
		}
	}

	/**
	 * Rewrites one segment through FFmpeg into temp~.mp4 in the same folder. It crops when both
	 * crop sizes are positive and rotates when the hint is non-zero, then replaces the segment
	 * file and marks it converted so it is not processed twice. A non-zero return throws
	 * JNIException, which mergeFiles turns into a failed merge.
	 */
	void ffmpegConvert(VideoRecord vr) {
		if (vr == null || vr.converted) {
			return;
		}
		File toFile = new File(vr.videoFile.getParentFile(), "temp~.mp4");
		toFile.delete();

		FFMpegArgs args = new FFMpegArgs(vr.videoFile.getAbsolutePath(),
				toFile.getAbsolutePath());
		if (cropHeight > 0 && cropWidth > 0)
			args.addCropFilter(cropWidth, cropHeight);
		if (vr.orientationHint != 0)
			args.addRotateTransposeFilter(vr.orientationHint);
		args.setCodec("h264", "copy");
		int ret = FFMpegJNI.ffmpegMain(args.getArgs());
		if (ret != 0) {
			throw new JNIException(ret, null);
		}
		vr.videoFile.delete();
		toFile.renameTo(vr.videoFile);
		vr.converted = true;
	}
}
