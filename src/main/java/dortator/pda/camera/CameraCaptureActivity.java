/*
 * Provides the shared base for full-screen camera capture screens. onCreate reads the
 * shutter-sound extra, builds a RelativeLayout root, lets the subclass fill it through
 * createRootView, then starts an orientation listener. createRootView1 is a ready-made layout that
 * subclasses can call; it adds the preview, record button, timer label, save and retake buttons,
 * camera-facing and flash buttons, and a flash-mode list. The integer recordStatus decides which
 * controls and the still-image overlay are shown. The chosen flash mode sits in a static field, so
 * it carries over to later instances in the same process.
 */
package dortator.pda.camera;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Parameters;
import android.os.Bundle;
import android.view.Display;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

import dortator.adr.camera.CameraPreview;
import dortator.adr.logger.Logger;
import dortator.adr.view.CheckableListAdapter;
import dortator.adr.view.IconButton;
import dortator.adr.view.ListItemInfo;
import dortator.pda.view.UpdateBgColorTouchListener;

@SuppressLint("NewApi")
public abstract class CameraCaptureActivity extends Activity implements OnClickListener, OnTouchListener,
		OnItemSelectedListener, OnItemClickListener {
	public static String TAG = "CameraCaptureActivity";
	/**
	 * Shared by every instance and starts as flash off, so a mode picked on one capture screen is
	 * the starting mode of the next.
	 */
	protected static String flashMode = Parameters.FLASH_MODE_OFF;
	/**
	 * Applied as top and bottom margins of both the preview and the image overlay in
	 * createCameraPreview, so it must be set before that call.
	 */
	protected int previewTopMargin;
	protected int previewBottomMargin;
	protected CameraPreview cameraPreview;
	protected RelativeLayout rootLayout;
	protected ImageView recordBtn;
	protected TextView recordingView;
	protected Drawable recordbtnImg1;
	protected Drawable recordbtnImg2;
	protected View deleteBtn;
	protected View saveBtn;
	protected View backButton;
	protected OrientationListener oriListener;
	protected View cameraFlashBtn;
	protected View cameraFacingBtn;
	protected ImageView pointerFlasgBtn;
	protected ListView listCameraFlash;
	protected ListItemInfo[] listCameraFlashItemInfo;
	protected String[] listFlashMode;
	protected String[] listFlashTitle;
	protected int outputWidth;
	protected int outputHeight;
	protected int outputFormat;
	protected String outputFile;
	protected int cropWidth;
	protected int cropHeight;
	/**
	 * When above zero, flash icons get square bounds of this many pixels and are set with
	 * setCompoundDrawables; otherwise their intrinsic bounds are used.
	 */
	protected int flashBtnIconSize;
	/**
	 * When true, setCamerFlashMode only records the choice, and setRecordStatus forces the flash
	 * off for any status other than 1.
	 */
	protected boolean flashOnOnlyIfRecording;
	protected boolean noImagePreview;
	protected boolean hideFlashBtnIfDisabled;
	protected ImageView configBtn;
	protected boolean enableCameraShutterSound;
	/**
	 * 0 puts the flash icon left of the button text and 1 puts it above; any other value shows no
	 * icon on a TextView button.
	 */
	protected int flashIconPos;
	private final Map<String, Drawable> flashIconDrawables = new HashMap<String, Drawable>();
	/**
	 * Resolves the drawable named "flash_" + mode + flashIconTag in the app package, e.g. mode
	 * "torch" with an empty tag gives "flash_torch". Each mode is looked up once and cached, so
	 * changing flashIconTag or flashBtnIconSize later does not affect modes already loaded. A null
	 * mode returns null without a lookup.
	 */
	protected Drawable getFlashIconDrawable(String flashMode){
		Drawable ret = null;
		if (flashMode == null){
			return ret;
		}
		ret = flashIconDrawables.get(flashMode);
		if (ret == null){
			Resources res = getResources();
			String pkg = getPackageName();
			ret = res.getDrawable(res.getIdentifier("flash_" + flashMode + flashIconTag, "drawable", pkg));
			if (flashBtnIconSize > 0){
				ret.setBounds(0, 0, flashBtnIconSize, flashBtnIconSize);
			}
			flashIconDrawables.put(flashMode, ret);
		}
		return ret;
	}
	protected String flashIconTag = "";
	/**
	 * Starts at -1 so the first setRecordStatus call always applies. Observed values: 0 shows the
	 * config, facing and flash buttons, 1 shows the recording label, 2 and above show the image
	 * overlay, and 3 shows save and retake.
	 */
	protected int recordStatus = -1;

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		enableCameraShutterSound = getIntent().getExtras().getBoolean("Camera.EnableShutterSound", true);
		rootLayout = new RelativeLayout(this);
		createRootView(savedInstanceState);
		addContentView(rootLayout, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		oriListener = new OrientationListener(this);
		oriListener.enable();
	}
	@SuppressLint("ClickableViewAccessibility") 
	protected void createCameraPreview(boolean forVideo) {
		cameraPreview = new CameraPreview(this);
		cameraPreview.forVideo = forVideo;
		cameraPreview.setOnTouchListener(this);
		RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		rp.setMargins(0, previewTopMargin, 0, previewBottomMargin);
		rootLayout.addView(cameraPreview, rp);
		if (!noImagePreview) {
			imagePreview = new ImageView(this);
			imagePreview.setBackgroundColor(Color.BLACK);
			rootLayout.addView(imagePreview, rp);
		}
	}
	@Override
	protected void onDestroy() {
		stop();
		if (oriListener != null) {
			oriListener.disable();
		}
		super.onDestroy();
	}
	@Override
	protected void onPause() {
		// Releases the camera through the subclass's stop so another app can open it while this
		// screen is in the background.
		stop();
		super.onPause();
	}
	static class OrientationListener extends OrientationEventListener {
		public OrientationListener(Context context) {
			super(context);
			Logger.i("VOrientationEventListener", "canDetectOrientation=" + canDetectOrientation());
		}

		/**
		 * Starts at -1 until the first known orientation. Afterwards it is always 0, 90, 180 or 270.
		 */
		int orientation = -1;

		@Override
		public void onOrientationChanged(int orientation) {
			// Rounds to the nearest quarter turn: 44 -> 0, 45 -> 90, 315 -> 360 & 3 -> 0.
			// ORIENTATION_UNKNOWN (-1), e.g. lying flat, keeps the last known orientation.
			if (orientation == ORIENTATION_UNKNOWN) { return; }
			int o = (((((orientation + 45) / 90) & 3) * 90));
			if (o != this.orientation) {
				this.orientation = o;
			}
		}
	};
	protected abstract void createRootView(Bundle savedInstanceState);
	protected abstract void stop();
	protected void releaseCamera() {
		if (cameraPreview != null) {
			cameraPreview.releaseCamera();
		}
	}
	protected ListItemInfo createFlashStateLiteItem(int i) {
		return new ListItemInfo(listFlashMode[i], listFlashTitle[i]);
	}
	/**
	 * Returns the position whose entry is the same String object as mode, or -1 when nothing
	 * matches or listFlashMode is null.
	 */
	protected int indexOfListFlashMode(String mode) {
		if (listFlashMode != null) {
			for (int i = 0; i < listFlashMode.length; i++) {
				if (listFlashMode[i] == mode) { return i; }
			}
			return -1;
		}
		return -1;
	}
	/**
	 * Stores the mode in the shared static, pushes it to the camera unless the flash waits for
	 * recording, then syncs the list's check marks and selection. The button icon is swapped only
	 * when the new mode is a different String object from the old one.
	 */
	protected void setCamerFlashMode(String flashMode) {
		String old = CameraCaptureActivity.flashMode;
		CameraCaptureActivity.flashMode = flashMode;
		if (!flashOnOnlyIfRecording){
			cameraPreview.setFlashMode(flashMode);
		}
		int idx = indexOfListFlashMode(flashMode);
		if (listCameraFlashItemInfo != null) {
			for (int i = 0; i < listCameraFlashItemInfo.length; i++) {
				listCameraFlashItemInfo[i].selected = (idx == i);
				if (listCameraFlashItemInfo[i].checkBox != null) {
					listCameraFlashItemInfo[i].checkBox.setChecked(idx == i);
				}
			}
		}
		// Avoids a redundant setSelection when the list already shows the matching position.
		if (listCameraFlash != null && idx != listCameraFlash.getSelectedItemPosition()) {
			listCameraFlash.setSelection(idx);
		}
		if (cameraFlashBtn != null) {
			if (old != flashMode){
				if (cameraFlashBtn instanceof TextView){
					Drawable flashIcon = getFlashIconDrawable(flashMode);
					if (flashBtnIconSize > 0){
						((TextView)cameraFlashBtn).setCompoundDrawables(flashIconPos == 0 ? flashIcon : null, flashIconPos == 1 ? flashIcon : null, null, null);
					}else{
						((TextView)cameraFlashBtn).setCompoundDrawablesWithIntrinsicBounds(flashIconPos == 0 ? flashIcon : null, flashIconPos == 1 ? flashIcon : null, null, null);
					}
				}else if (cameraFlashBtn instanceof ImageView){
					((ImageView)cameraFlashBtn).setImageDrawable(getFlashIconDrawable(flashMode));
				}
			}
		}
	}
	protected ImageView imagePreview;
	/**
	 * Does nothing when the status is unchanged. The recording label is only updated when the
	 * image overlay exists, so with noImagePreview set it keeps its current visibility.
	 */
	protected void setRecordStatus(int status) {
		if (recordStatus != status) {
			if (status != 1 && flashOnOnlyIfRecording){
				cameraPreview.setFlashMode(Parameters.FLASH_MODE_OFF);
			}
			Logger.i(TAG, "setRecordStatus = " + status);
			recordStatus = status;
			if (imagePreview != null){
				imagePreview.setVisibility(status >= 2 ? View.VISIBLE : View.GONE);
				if (recordingView != null) recordingView.setVisibility(status == 1 ? View.VISIBLE : View.INVISIBLE);
			}
		}
	}
	/**
	 * Sets the visibility of the buttons for a status. For example, status 3 hides record, shows
	 * save and retake, and hides config, facing and flash; status 0 shows record plus the three
	 * top buttons. Any status but 1 resets the record icon to its first image.
	 */
	protected final void setRecordStatus1(int status) {
		if (recordBtn != null) recordBtn.setVisibility(status < 2 ? View.VISIBLE : View.INVISIBLE);
		if (saveBtn != null) saveBtn.setVisibility(status == 3 ? View.VISIBLE : View.INVISIBLE);
		if (deleteBtn != null) deleteBtn.setVisibility(status == 3 ? View.VISIBLE : View.INVISIBLE);
		int v = status == 0 ? View.VISIBLE : View.INVISIBLE;
		if (configBtn != null) configBtn.setVisibility(v);
		if (cameraFacingBtn != null) cameraFacingBtn.setVisibility(v);
		if (cameraFlashBtn != null) cameraFlashBtn.setVisibility(v);
		if (status != 1) recordBtn.setImageDrawable(recordbtnImg1);
	}
	/**
	 * The camera may only switch while idle (0) or showing a result (2).
	 */
	protected boolean isToogleCameraable() {
		return recordStatus == 0 || recordStatus == 2;
	}
	/**
	 * Disables the flash, record and facing buttons, hides the preview during the switch, then
	 * re-enables everything in finally even if the switch throws. The flash button's enabled state
	 * follows whether the newly opened camera supports torch.
	 */
	protected void toggleCameraFacing() {
		if (!isToogleCameraable()) { return; }
		boolean flashBtnEnabled = cameraFlashBtn != null && cameraFlashBtn.isEnabled();
		int recordstate = recordStatus;
		try {
			cameraFlashBtn.setEnabled(false);
			if (recordBtn != null)
				recordBtn.setEnabled(false);
			Toast.makeText(getApplicationContext(), "正在切换摄像头..", Toast.LENGTH_SHORT).show();
			// Holding -1 during the switch makes isToogleCameraable reject a second click until
			// finally restores the saved status.
			recordStatus = -1;
			if (cameraFacingBtn != null) {
				cameraFacingBtn.setEnabled(false);
			}
			cameraPreview.setVisibility(View.INVISIBLE);
			cameraPreview.toggleCameraFacing();
			flashBtnEnabled = cameraPreview.isSupportedFlashMode(Parameters.FLASH_MODE_TORCH);
			if (cameraFlashBtn != null && hideFlashBtnIfDisabled){
				cameraFlashBtn.setVisibility(flashBtnEnabled ? View.VISIBLE : View.INVISIBLE);
			}
		} finally {
			recordStatus = recordstate;
			cameraPreview.setVisibility(View.VISIBLE);
			if (cameraFacingBtn != null) {
				cameraFacingBtn.setEnabled(true);
			}
			if (cameraFlashBtn != null) {
				cameraFlashBtn.setEnabled(flashBtnEnabled);
			}
			if (recordBtn != null) {
				recordBtn.setEnabled(true);
			}
		}
	}
	// 获取拍照时图像应该旋转的角度
	protected int getOrientationHint() {
		// Worked examples with a display orientation of 90: back camera held at 90 maps to 270,
		// giving (90 - 270 + 360) % 360 = 180; front camera at 90 becomes -90, giving (90 + 90 +
		// 360) % 360 = 180. Before any orientation is known the listener's value is -1 and is used
		// as is.
		int o = oriListener.orientation;
		if (cameraPreview.getCameraFacing() == CameraInfo.CAMERA_FACING_FRONT) {
			o -= 180;
		}else{
			// 后置摄像头时，给出的角度与前置摄像头是左右反转的
			if (o == 270){
				o = 90;
			}else if (o == 90){
				o = 270;
			}
		}
		Logger.i(TAG, "getOrientationHint: o = " + o + ",DisplayOrientation = " + cameraPreview.getDisplayOrientation() + " : "
				+ (((cameraPreview.getDisplayOrientation() - o) + 360) % 360));
		return ((cameraPreview.getDisplayOrientation() - o) + 360) % 360;
	}
	/**
	 * Reconnects and restarts the preview on the existing camera; any failure is only logged, and
	 * the status is still reset to 0.
	 */
	protected void resetCamera() {
		if (cameraPreview.getCamera() != null) {
			try {
				cameraPreview.getCamera().reconnect();
				cameraPreview.getCamera().startPreview();
			} catch (Throwable e) {
				e.printStackTrace();
				Logger.e(TAG, e.getMessage());
			}
		}
		setRecordStatus(0);
	}
	/**
	 * Builds the standard control set on rootLayout. Half the screen width is used for the save
	 * and retake buttons and for the flash list. listFlashMode and listFlashTitle must be filled
	 * before this runs, because their lengths and entries build the flash list.
	 */
	protected void createRootView1(Bundle savedInstanceState, boolean forVideo) {
		WindowManager wm = getWindow().getWindowManager();
		Display display = wm.getDefaultDisplay();
		int screenWidth = display.getWidth();
		Resources res = getResources();
		String pkg = CameraCaptureActivity.this.getPackageName();
		RelativeLayout rl = null;
		RelativeLayout.LayoutParams lp = null;
		Drawable saveIcon = null, deleteIcon = null, recordingIcon = null;
		rl = rootLayout;
		createCameraPreview(forVideo);
		{
			recordBtn = new ImageView(this);
			recordbtnImg1 = res.getDrawable(res.getIdentifier("videorecord1", "drawable", pkg));
			recordbtnImg2 = res.getDrawable(res.getIdentifier("videorecord2", "drawable", pkg));
			recordBtn.setImageDrawable(recordbtnImg1);
			lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
			rl.addView(recordBtn, lp);
			recordBtn.setOnClickListener(this);
		}
		{
			recordingIcon = res.getDrawable(res.getIdentifier("recording", "drawable", pkg));
			recordingIcon.setBounds(0, 0, 18, 18);
			recordingView = new TextView(this);
			recordingView.setTextColor(Color.WHITE);
			recordingView.setCompoundDrawables(null, null, recordingIcon, null);
			lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			recordingView.setText("00:00:00");
			recordingView.setPadding(0, 4, 4, 0);
			recordingView.setVisibility(View.INVISIBLE);
			rl.addView(recordingView, lp);
		}
		{
			IconButton bt = new IconButton(this);
			this.saveBtn = bt;
			saveBtn.setOnClickListener(this);
			saveIcon = res.getDrawable(res.getIdentifier("save1", "drawable", pkg));
			saveIcon.setBounds(0, 0, 28, 28);
			bt.setCompoundDrawables(saveIcon, null, null, null);
			bt.setText("存储");
			bt.setVisibility(View.INVISIBLE);
			lp = new RelativeLayout.LayoutParams(screenWidth / 2, LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			rl.addView(bt, lp);
		}
		{
			IconButton bt = new IconButton(this);
			this.deleteBtn = bt;
			deleteBtn.setOnClickListener(this);
			deleteIcon = res.getDrawable(res.getIdentifier("delete1", "drawable", pkg));
			deleteIcon.setBounds(0, 0, 28, 28);
			bt.setCompoundDrawables(deleteIcon, null, null, null);
			bt.setText("重拍");
			bt.setVisibility(View.INVISIBLE);
			lp = new RelativeLayout.LayoutParams(screenWidth / 2, LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			rl.addView(bt, lp);
		}
		{
			cameraFacingBtn = new TextView(this);
			cameraFacingBtn.setOnClickListener(this);
			new UpdateBgColorTouchListener(cameraFacingBtn, null, 0, 0xC00079C6);
			Drawable img = res.getDrawable(res.getIdentifier("camera1", "drawable", pkg));
			cameraFacingBtn.setPadding(24, 8, 24, 8);
			((TextView) cameraFacingBtn).setCompoundDrawablesWithIntrinsicBounds(img, null, null, null);
			// Fixed ids 2 and 3 let the flash button, pointer and list refer to these views in
			// RelativeLayout rules.
			cameraFacingBtn.setId(2);
			lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			lp.setMargins(12, 0, 12, 0);
			rl.addView(cameraFacingBtn, lp);
			// With one camera or none there is nothing to switch to, so the button is hidden but
			// keeps its place for the flash button's LEFT_OF rule.
			if (Camera.getNumberOfCameras() <= 1){
				cameraFacingBtn.setVisibility(View.INVISIBLE);
			}
		}
		{
			cameraFlashBtn = new TextView(this);
			cameraFlashBtn.setOnClickListener(this);
			new UpdateBgColorTouchListener(cameraFlashBtn, null, 0, 0xC00079C6);
			Drawable img = getFlashIconDrawable(flashMode);
			cameraFlashBtn.setPadding(24, 8, 24, 8);
			((TextView) cameraFlashBtn).setCompoundDrawablesWithIntrinsicBounds(img, null, null, null);
			cameraFlashBtn.setId(3);
			lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			lp.addRule(RelativeLayout.LEFT_OF, cameraFacingBtn.getId());
			lp.setMargins(12, 0, 12, 0);
			rl.addView(cameraFlashBtn, lp);
			// Torch support of the camera opened by the preview decides whether the flash button
			// is shown at all.
			if (!cameraPreview.isSupportedFlashMode(Parameters.FLASH_MODE_TORCH)){
				cameraFlashBtn.setVisibility(View.INVISIBLE);
			}
		}
		{
			pointerFlasgBtn = new ImageView(this);
			pointerFlasgBtn.setImageResource(res.getIdentifier("triangle1", "drawable", pkg));
			lp = new RelativeLayout.LayoutParams(10, 10);
			lp.addRule(RelativeLayout.BELOW, cameraFlashBtn.getId());
			lp.addRule(RelativeLayout.ALIGN_LEFT, cameraFlashBtn.getId());
			pointerFlasgBtn.setScaleType(ScaleType.FIT_CENTER);
			// Offsets the small triangle 36 px from the flash button's left edge so it points at
			// the icon below it.
			lp.setMargins(36, 0, 0, 0);
			rl.addView(pointerFlasgBtn, lp);
		}
		{
			{
				listCameraFlash = new ListView(this);
				listCameraFlash.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
				listCameraFlash.setBackgroundColor(0xC0000000);
				listCameraFlash.setDivider(new ColorDrawable(0xFF404040));
				listCameraFlash.setDividerHeight(2);
				TextView title = new TextView(this);
				title.setText("闪光灯");
				title.setTextColor(Color.WHITE);
				listCameraFlash.addHeaderView(title);
				lp = new RelativeLayout.LayoutParams(screenWidth / 2, LayoutParams.WRAP_CONTENT);
				lp.addRule(RelativeLayout.BELOW, cameraFlashBtn.getId());
				lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				lp.setMargins(0, 8, 50, 0);
				// The list and its pointer start hidden; they are shown elsewhere when the flash
				// button is used.
				listCameraFlash.setVisibility(View.INVISIBLE);
				pointerFlasgBtn.setVisibility(View.INVISIBLE);
				int idx = 0;
				listCameraFlashItemInfo = new ListItemInfo[listFlashMode.length];
				for (int i = 0; i < listCameraFlashItemInfo.length; i++) {
					listCameraFlashItemInfo[i] = createFlashStateLiteItem(i);
				}
				// Marks the current static flash mode as checked; a mode not in listFlashMode
				// leaves every item unchecked.
				idx = indexOfListFlashMode(flashMode);
				if (idx >= 0) {
					listCameraFlashItemInfo[idx].selected = true;
					listCameraFlash.setSelection(idx);
				}
				ListAdapter ada = new CheckableListAdapter(getApplicationContext(), listCameraFlashItemInfo, ListView.CHOICE_MODE_SINGLE);
				listCameraFlash.setAdapter(ada);
				listCameraFlash.setBackgroundResource(res.getIdentifier("roundborder_shape1", "drawable", pkg));
				listCameraFlash.setOnItemSelectedListener(this);
				listCameraFlash.setOnItemClickListener(this);
				rl.addView(listCameraFlash, lp);
			}
		}
	}
}
