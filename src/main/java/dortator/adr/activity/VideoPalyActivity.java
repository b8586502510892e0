/*
 * Plays one video from the "url" extra in a layout built in code: an optional title toolbar, a
 * video container holding VideoPlayView plus a centred progress/download-rate/buffer indicator,
 * and an optional bottom view. VideoPlayView reports back through the IMediaPlayer.MediaListener
 * methods, which store the video size, toggle the indicator and show errors. The stored size and
 * screenSize feed updateVideoLayoutSize, which sizes the video view and its container by
 * videoScaleMode, while optional touch or d-pad zoom resizes the container between computed
 * percentage bounds. Playback is stopped in onStop.
 */
package dortator.adr.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import dortator.adr.media.IMediaPlayer;
import dortator.adr.media.MediaDataSource;
import dortator.adr.media.MediaPlayerAdapter;
import dortator.adr.media.VideoPlayView;
import dortator.adr.view.ViewUtils;

@SuppressLint("NewApi")
public class VideoPalyActivity extends Activity implements
		View.OnTouchListener,IMediaPlayer.MediaListener {
	
	
	/**
	 * View ids used by RelativeLayout rules; ID_VIDEOLAYOUT is the anchor for the bottom view's
	 * RIGHT_OF and BELOW rules.
	 */
	protected static final int	ID_VIDEOLAYOUT = 10;	
	protected static final int	ID_TOOLBARLAYOUT = 11;	
	protected static final int	ID_BOTTOMLAYOUT = 12;	
	private static final int	ID_VIDEOVIEW = 101;	
	private static final int	ID_PROGBAR = 102;
	private static final int	ID_DOWNLOADRATE = 103;
	private static final int	ID_LOADRATE = 104;
	private static final int ID_TITLE = 105;
	

	/**
	 * Only the value 1 adds the keep-screen-on flag in startPlay and clears it in stopPlay.
	 */
	protected int keepScreenOnMode;
	protected boolean hardwareDecoder;
	/**
	 * Read once in createRootView, so it must be set before onCreate runs; changing it later does
	 * not add or remove the toolbar.
	 */
	protected boolean layoutTitleView;
	protected String title;	
	protected final Point screenSize = new Point();
	
	protected ProgressBar progBar;
	protected TextView downloadRateView;
	protected TextView loadRateView;

	/**
	 * Zero until the first size callback; zoom and scaling code checks for positive values before
	 * dividing by them.
	 */
	protected int mVideoWidth, mVideoHeight;

	protected VideoPlayView mVideoView;
	protected LinearLayout toolbarLayout;	
	protected RelativeLayout videoLayout;	
	protected RelativeLayout rootLayout;
	protected TextView titleView;

	// 影片大小调整方式
	protected int videoScaleMode;
	// 影片区对齐方式
	protected int videoVAlign, videoHAlign;
	// 是否保持初始布局填充父容器
	protected boolean videoInitFitParent = true;
	// Show play errors as a toast instead of an alert dialog
	protected boolean toastPlayErrInfo = true;
	/**
	 * Captured by the no-argument constructor when an instance is created, so it must be set
	 * before the activity is instantiated.
	 */
	private static MediaPlayerAdapter defaultMediaPlayAdapter;
	protected final MediaPlayerAdapter mediaPlayAdapter;

	public static void setDefaultMediaPlayerAdapter(
			MediaPlayerAdapter playerAdapter) {
		defaultMediaPlayAdapter = playerAdapter;
	}

	protected VideoPalyActivity(MediaPlayerAdapter mediaPlayAdapter) {
		this.mediaPlayAdapter = mediaPlayAdapter;
	}

	public VideoPalyActivity() {
		this(defaultMediaPlayAdapter);
	}	

	// 是否监听屏幕触点事件
	protected boolean listenTouchEvent;
	protected boolean zoomByTouch;
	protected Thread mUiThread;	
	/**
	 * Drag start point and video size at that moment; zoomStartY also serves as the "drag in
	 * progress" flag, cleared on ACTION_UP.
	 */
	int zoomStartX, zoomStartY;
	int zoomStartVideoW, zoomStartVideoH;	
	/**
	 * Percent of the native video size, e.g. 100 is native and 50 is half in each dimension.
	 */
	protected int zoomRatio;
	protected int maxZoomRatio, minZoomRatio;
	/**
	 * The minimum ratio is the maximum divided by this value.
	 */
	protected int minZoomRatioToMax = 6;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mUiThread = Thread.currentThread();
		Display screenDisplay = getWindow().getWindowManager().getDefaultDisplay();	
		// screenSize must be filled before createRootView, which places the bottom view by
		// comparing its width and height.
		screenDisplay.getSize(screenSize);
		Log.d("VideoPalyActivity", "屏幕大小=" + screenSize.x + " X "
				+ screenSize.y);
		String playURL = null;
		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null) {
			playURL = bundle.getString("url");
		}

		rootLayout = new RelativeLayout(this);
		createRootView(savedInstanceState);		
		addContentView(rootLayout, new ViewGroup.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		// Without a URL the indicator is hidden and nothing plays.
		if (playURL != null) {
			showMediaProgressInfo(true);
			startPlay(playURL);
		} else {
			showMediaProgressInfo(false);
		}
		if (mVideoView != null)
			mVideoView.setControllerAnchorView(rootLayout);
	}
	public boolean isInTouchMode(){
		return rootLayout!=null&&rootLayout.isInTouchMode();
	}

	protected void createRootView(Bundle savedInstanceState) {		
		videoLayout = new RelativeLayout(this);
		videoLayout.setId(ID_VIDEOLAYOUT);
		//RootView------------------
		if (layoutTitleView) {
			toolbarLayout = new LinearLayout(this);	
			toolbarLayout.setId(ID_TOOLBARLAYOUT);
			LayoutParams rootLayoutP = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			rootLayoutP.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			rootLayout.addView(toolbarLayout,rootLayoutP);
		}
		RelativeLayout.LayoutParams rootLayoutP = getVideoLayoutParams();
		rootLayout.addView(videoLayout, rootLayoutP);

		//VideoLayout---------------
		mVideoView = new VideoPlayView(this, mediaPlayAdapter);
		mVideoView.setMediaListener(this);		
		progBar = new ProgressBar(this);
		progBar.setId(ID_PROGBAR);
		downloadRateView = new TextView(this);
		downloadRateView.setId(ID_DOWNLOADRATE);
		loadRateView = new TextView(this);
		loadRateView.setId(ID_LOADRATE);		

		LayoutParams vlp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);		
		// The video view's parent is a RelativeLayout, which is what updateVideoLayoutSize relies
		// on when it casts getLayoutParams.
		videoLayout.addView(mVideoView,vlp);
		
		LinearLayout linearLayout = new LinearLayout(this);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);					
		linearLayout.addView(progBar,lp);		
		linearLayout.addView(downloadRateView,lp);
		linearLayout.addView(loadRateView,lp);
		
		RelativeLayout.LayoutParams vlp1 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		vlp1.addRule(RelativeLayout.CENTER_IN_PARENT);
		videoLayout.addView(linearLayout,vlp1);

		//ToolBar----------------------
		if(toolbarLayout!=null){
			titleView = new TextView(this);
			titleView.setId(ID_TITLE);
			titleView.setText(title);
			toolbarLayout.addView(titleView);
		}
		
		//BottomView--------------------------
		View bottomLayout = createBottomView(savedInstanceState);
		if(bottomLayout != null){
			bottomLayout.setId(ID_BOTTOMLAYOUT);
			RelativeLayout.LayoutParams rootLayoutP1 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			// Landscape puts the bottom view to the right of the video from top to bottom;
			// portrait puts it below the video, stretched to the bottom edge.
			if(screenSize.x>screenSize.y){
				rootLayoutP1.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				rootLayoutP1.addRule(RelativeLayout.RIGHT_OF,ID_VIDEOLAYOUT);
			}
			else{
				rootLayoutP1.addRule(RelativeLayout.BELOW,ID_VIDEOLAYOUT);
			}
			rootLayoutP1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			rootLayout.addView(bottomLayout,rootLayoutP1);
		}		
		// The listener is attached only at creation time, so turning these flags on later has no
		// effect on touch handling.
		if (listenTouchEvent || zoomByTouch)
			videoLayout.setOnTouchListener(this);
	}
	

	// API--------------------------------------------------

	public void setVideoScaleMode(int scaleMode) {
		// Setting the current mode again skips the relayout.
		if (videoScaleMode != scaleMode) {
			videoScaleMode = scaleMode;
			updateVideoLayoutSize();
		}
	}

	public int getVideoScaleMode() {
		return videoScaleMode;
	}

	protected void updateVideoLayoutSize() {
		int w = 0, h = 0;
		// Mode 1 uses native size, 2 fills the parent, and anything other than 1, 2 or -1 fits the
		// screen keeping the aspect ratio; -1 and the mode 1 fallback leave w and h at 0.
		switch (videoScaleMode) {
		case 1:
			// real size, only when it fits on the screen
			if ((mVideoWidth <= 0 || mVideoHeight <= 0)
					|| (mVideoWidth > screenSize.x || mVideoHeight > screenSize.y))
				break;				
			w = mVideoWidth;
			h = mVideoHeight;
			break;

		case -1:
			break;		
		case 2:
			w = h = LayoutParams.FILL_PARENT;
			break;
		
		default:
			if ((mVideoWidth > 0 && mVideoHeight > 0)) {
				// The smaller of the two scale factors decides which side fills the screen. For
				// example, on a 1080x1920 screen a 1280x720 video gives sx=0.84 and sy=2.67, so
				// w=1080 and h=1080*720/1280=607.
				float sx = (float)screenSize.x / mVideoWidth;
				float sy = (float)screenSize.y / mVideoHeight;
				if (sx <= sy) {
					w = screenSize.x;
					h = screenSize.x * mVideoHeight / mVideoWidth;
				} else {
					h = screenSize.y;
					w = screenSize.y * mVideoWidth / mVideoHeight;
				}
				break;
			}
			
			// Reached only while the video size is still unknown.
			if (videoInitFitParent)
				w = h = LayoutParams.FILL_PARENT;
			else
				w = h = LayoutParams.WRAP_CONTENT;
		}
		
		RelativeLayout.LayoutParams vlp = (RelativeLayout.LayoutParams) mVideoView.getLayoutParams();
		if (w != vlp.width || h != vlp.height) {
			vlp.width = w;
			vlp.height = h;
			mVideoView.setLayoutParams(vlp);
		}
		// The container fills the parent only in the dimensions where the video view fills it;
		// otherwise it wraps the view's exact pixel size.
		w = vlp.width==LayoutParams.FILL_PARENT?LayoutParams.FILL_PARENT:LayoutParams.WRAP_CONTENT;
		h = vlp.height==LayoutParams.FILL_PARENT?LayoutParams.FILL_PARENT:LayoutParams.WRAP_CONTENT;
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) videoLayout.getLayoutParams();
		if (w != lp.width || h != lp.height) {
			lp.width = w;
			lp.height = h;
			videoLayout.setLayoutParams(lp);
		}		
	}

	private RelativeLayout.LayoutParams getVideoLayoutParams() {
		RelativeLayout.LayoutParams rootLayoutP;
		if (videoInitFitParent) {
			rootLayoutP = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT);
		} else {
			rootLayoutP = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		}
		// alignment values: 0 = center, 1 = top, 2 = bottom/right
		if (videoVAlign == 0
				&& videoHAlign == 0) {
			rootLayoutP.addRule(RelativeLayout.CENTER_IN_PARENT);
		} else {
			// Top alignment places the video under the toolbar when one exists, so the two do not
			// overlap.
			if (videoVAlign == 1) {
				if (toolbarLayout != null)
					rootLayoutP.addRule(RelativeLayout.BELOW,
							toolbarLayout.getId());
				else
					rootLayoutP.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			} else if (videoVAlign == 0)
				rootLayoutP.addRule(RelativeLayout.CENTER_VERTICAL);
			else if (videoVAlign == 2)
				rootLayoutP.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			if (videoHAlign == 0)
				rootLayoutP.addRule(RelativeLayout.CENTER_HORIZONTAL);
			else if (videoHAlign == 2)
				rootLayoutP.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		}

		return rootLayoutP;

	}

	public void onVideoSizeChanged(int videoWidth, int videoHeight) {
		mVideoWidth = videoWidth;
		mVideoHeight = videoHeight;
		if(zoomByTouch && videoWidth > 0 && videoHeight > 0){
			// The largest percentage that still fits the screen, e.g. a 1280x720 video on
			// 1080x1920 gives min(84, 266)=84, so minZoomRatio=14 and zoom starts at 84.
			maxZoomRatio =Math.min(screenSize.x*100/videoWidth, screenSize.y*100/videoHeight);
			minZoomRatio = maxZoomRatio / minZoomRatioToMax;
			zoomRatio = maxZoomRatio;
		}
		updateVideoLayoutSize();
	}
	protected void updateZoomRadio(int zoomRatio){
		// Returns when the video size is unknown or the bounds were never set, as when zoomByTouch
		// is off and both stay 0.
		if(mVideoHeight==0) return;
		if(maxZoomRatio <= minZoomRatio) return;
		if(this.zoomRatio == zoomRatio) return;
		// Clamps into [minZoomRatio, maxZoomRatio] before storing.
		if (zoomRatio > maxZoomRatio) {
			zoomRatio = maxZoomRatio;
		} else if (zoomRatio < minZoomRatio) {
			zoomRatio = minZoomRatio;
		}
		this.zoomRatio = zoomRatio;
		// At the maximum the normal scale-mode layout is restored; below it the container gets
		// exact pixels, e.g. 50% of 1280x720 is 640x360.
		if (zoomRatio >= maxZoomRatio) {
			updateVideoLayoutSize();
		} else {
			LayoutParams lp = (RelativeLayout.LayoutParams) videoLayout.getLayoutParams();			
			lp.width = mVideoWidth * zoomRatio / 100;
			lp.height = mVideoHeight * zoomRatio / 100;
			videoLayout.setLayoutParams(lp);
		}
	}
	protected boolean onVideoViewTouchDown(MotionEvent event) {
		// Starting a drag needs zoom enabled and a known size and ratio; otherwise the touch is
		// not consumed.
		if(zoomByTouch && zoomRatio>0 && mVideoWidth>0&&mVideoHeight>0){
			zoomStartX = (int)event.getX();
			zoomStartY = (int)event.getY();
			zoomStartVideoW = zoomRatio * mVideoWidth / 100;
			zoomStartVideoH = zoomRatio * mVideoHeight / 100;
		}else{
			return false;
		}		
		return true;
	}
	protected boolean onVideoViewTouchMove(MotionEvent event) {
		// A zero start coordinate means no drag is active, so a touch that starts exactly at x or
		// y 0 is not treated as a drag.
		if(zoomStartY<=0 || zoomStartX<=0) return false;
		
		int vw = (int)(zoomStartVideoW + event.getX() - zoomStartX);
		int vh =(int)(zoomStartVideoH + event.getY() -zoomStartY);
		// The drag offset is added to the start size and the larger ratio wins, e.g. start 640x360
		// (50%) dragged 128 px right gives vw=768 → 60 and vh=360 → 50, so zr=60.
		int zr =  Math.max(vh*100 /mVideoHeight, vw *100/ mVideoWidth);
		updateZoomRadio(zr);
		return true;
	}
	protected boolean onVideoViewTouchUp(MotionEvent event) {
		// Clearing Y alone is enough, since onVideoViewTouchMove stops when either start
		// coordinate is zero or below.
		if(zoomStartY>0){
			zoomStartY = 0;
			return true;
		}			
		return false;
	}
	/**
	 * Left and right steps the ratio by 10 percentage points, clamped in updateZoomRadio; other
	 * keys are not handled.
	 */
	protected boolean zoomVideoByKey(int keyCode){
		if(!zoomByTouch)
			return false;
		switch(keyCode){
		case KeyEvent.KEYCODE_DPAD_LEFT:
			updateZoomRadio(zoomRatio-10);
			return true;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			updateZoomRadio(zoomRatio+10);
			return true;
		}
		return false;
	}
	
	@SuppressLint("ClickableViewAccessibility") @Override
	public boolean onTouch(View v, MotionEvent event) {

		// ACTION_MASK drops the pointer index bits so the action compares against the plain
		// constants.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			if (v == videoLayout) {
				return onVideoViewTouchDown(event);
			}
			break;			
			
		case MotionEvent.ACTION_UP:
			if (v == videoLayout) {
				return onVideoViewTouchUp(event);
			}
			break;	
		case MotionEvent.ACTION_MOVE:
			if (v == videoLayout) {
				return onVideoViewTouchMove(event);
			}
			break;	
		}

		return false;
	}	
	

	@Override
	public void onMediaPrepare(IMediaPlayer mp, MediaDataSource dataSource) {
		showToast("播放"+dataSource);
	}
	@Override
	public void onMediaPrepared(IMediaPlayer mp) {		
		// Once prepared, the reported size sets the zoom bounds and layout, and the loading
		// indicator is hidden.
		onVideoSizeChanged(mp.getVideoWidth(),mp.getVideoHeight());
		showMediaProgressInfo(false);
	}
	/**
	 * Also called from onMediaInfo to reset the rate to 0 when buffering starts.
	 */
	public void onMediaDownloadRateChanged(int downloadRate){
		downloadRateView.setText(downloadRate+"kb/s  ");
	}
	@Override
	public void onMediaCompletion(IMediaPlayer mp) {		
		
	}

	@Override
	public boolean onMediaError(IMediaPlayer mp, int what, int extra) {
		showMediaProgressInfo(false);
		final String message;
		// Looks up a string resource named "MediaError_" plus the code, e.g. code 100 gives
		// "MediaError_100"; getIdentifier returns 0 when none exists, which selects the built-in
		// message.
		String resName = "MediaError_"+what;
		int messageId = getResources().getIdentifier(resName, "string", getPackageName());
		if(messageId==0){
			if (what == MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK) {
				message = "this video is not valid for streaming to this device";
			} else
				message = "当前视频播放失败";
		}else{
			message = getResources().getString(messageId);
		}
		if(toastPlayErrInfo){
			showToast(message);
		}else{
		   ViewUtils.showAlert(this, null, message);
		}
		return true;
	}
	protected void showToast(String text){
		ViewUtils.showToast(VideoPalyActivity.this, text);
	}

	@Override
	public void onMediaBufferingUpdate(IMediaPlayer mp, int percent) {
		loadRateView.setText(percent + "%");
	}

	@Override
	public void onMediaSeekComplete(IMediaPlayer mp) {		
	}

	@Override
	public void onMediaVideoSizeChanged(IMediaPlayer mp, int width,
			int height) {
		onVideoSizeChanged(width, height);
	}

	@Override
	public boolean onMediaInfo(IMediaPlayer mp, int what, int extra) {
		switch (what) {
		case MediaPlayer.MEDIA_INFO_BUFFERING_START:
			// The indicator reappears only when buffering starts during playback; the rate and
			// percent are reset to 0 so stale values are not shown.
			if (mp.isPlaying()) {
				showMediaProgressInfo(true);
				onMediaDownloadRateChanged(0);
				onMediaBufferingUpdate(mp,0);
			}			
			break;
		case MediaPlayer.MEDIA_INFO_BUFFERING_END:
			showMediaProgressInfo(false);
			break;
		case IMediaPlayer.MEDIA_INFO_DOWNLOAD_RATE_CHANGED:
			onMediaDownloadRateChanged(extra);
			break;
		}		
		return true;
	}
	
	//------------------------------------------------------------
	private void showMediaProgressInfo(boolean showProgress){
		if (!showProgress) {
			progBar.setVisibility(View.GONE);
			downloadRateView.setVisibility(View.GONE);
			loadRateView.setVisibility(View.GONE);
		}else{
			progBar.setVisibility(View.VISIBLE);
			downloadRateView.setVisibility(View.VISIBLE);
			loadRateView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Subclasses return a view to add under or beside the video; null adds none.
	 */
	protected View createBottomView(Bundle savedInstanceState){
		return null;
	}
	
	public void setTitle(String title){
		this.title = title;
		if(titleView!=null){
			titleView.setText(this.title);
		}
	}

	/**
	 * Hook for subclasses that runs before the indicator is shown and playback starts.
	 */
	protected void prepareStartPlay(String playUrl) {
	}

	protected void startPlay(final String playUrl) {
		prepareStartPlay(playUrl);
		showMediaProgressInfo(true);
		// A null URL still shows the indicator but starts no playback.
		if (playUrl != null) {
			mVideoView.startPlay(playUrl);
			if (keepScreenOnMode == 1) {
				getWindow().addFlags(
						WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
		}
	}

	public String getInPlayingUrl() {
		return mVideoView == null ? null : mVideoView.getInPlayingUrl(1);
	}

	public void stopPlay() {
		if (mVideoView != null)
			mVideoView.stopPlay();
		// The flag is cleared in mode 1 whether or not playback had started.
		if (keepScreenOnMode == 1) {
			getWindow().clearFlags(
					WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}

	@Override
	protected void onStop() {
		// Stopping here ends playback and releases keep-screen-on whenever the activity leaves the
		// screen.
		stopPlay();
		super.onStop();
	}
	public boolean isHardwareDecoder() {
		return hardwareDecoder;
	}
	public void setHardwareDecoder(boolean hardwareDecoder) {
		this.hardwareDecoder = hardwareDecoder;
	}	
}
