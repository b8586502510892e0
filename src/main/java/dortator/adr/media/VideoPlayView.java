/*
 * Surface view that plays a MediaDataSource through an IMediaPlayer obtained from a
 * MediaPlayerAdapter. Playback starts only when a surface exists and a source is set: startPlay
 * stores the source and prepares at once if the surface is up, surfaceCreated prepares a pending
 * source, and surfaceDestroyed releases the player. A MediaController is created lazily for media
 * longer than one second, and D-pad and media keys are mapped to step seeks and play/pause.
 */
package dortator.adr.media;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.MediaController;

import dortator.adr.view.ViewUtils;

/**
 * 视频播放视图
 */
public class VideoPlayView extends SurfaceView implements SurfaceHolder.Callback{
	/**
	 * 是否启用播放控制器
	 */
	protected boolean enableMediaController=true;

	/**
	 * Handed to the player with each source, so the player can resolve URLs through the registered
	 * services.
	 */
	public final MediaDataSourcePrepares mediaDataSourcePrepares =new MediaDataSourcePrepares();

	public final/*视频播放配置*/MediaPlayerAdapter videoPlayAdapter;


	// 快进/快退单步最大时长(毫秒)
	int maxStepSeekTime=60*1000;
	/**
	 * Anchor for the controller; when null the view itself is used.
	 */
	View controllerAnchorView;
	public VideoPlayView(Activity context, MediaPlayerAdapter playAdapter) {
		super(context);
		// A null adapter falls back to the default, which creates an AdrMediaPlayer.
		if(playAdapter==null) {
			playAdapter=new MediaPlayerAdapter();
		}
		this.videoPlayAdapter=playAdapter;
		SurfaceHolder holder = this.getHolder();
		holder.addCallback(this);
		this.videoPlayAdapter.onVideoViewCreate(this);
	}
	public void enableMediaController(boolean enable) {
		this.enableMediaController=enable;
	}
	protected MediaController mediaController;// 播放控制器视图

	/** 播放器 */
	IMediaPlayer player;
	@Override
	@SuppressLint("SdCardPath")
	public void surfaceCreated(SurfaceHolder holder) {
		// Set before preparing, because _preparePlay does nothing while showing is false.
		showing=true;
		if(dataSource!=null) {
			_preparePlay();
		}
	}
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		showing=false;
		if(player!=null){
			// The player is released, but dataSource is kept, so the next surfaceCreated builds a
			// new player and restarts the same source.
			player.setDisplay(null);
			player.release();
			player=null;
		}
	}
	boolean showing;

	/**
	 * 播放数据源
	 */
	MediaDataSource dataSource;

	public void startPlay(String url){
		dataSource=new MediaDataSource(url/*dataURL*/);
		// Without a surface the source is only stored; surfaceCreated starts it later.
		if(showing){
			_preparePlay();
		}
	}

	public void startPlay(VideoDataSource videoDataSource){
		// Any prepare still running in the registry is cancelled before the frame source replaces
		// the current one.
		mediaDataSourcePrepares.cancelCurrentPrepare();
		dataSource=new MediaDataSource(videoDataSource/*dataURL*/);
		if(showing){
			_preparePlay();
		}
	}

	/**
	 * 停止播放
	 */
	public void stopPlay(){
		if(player!=null){
			player.stop();
		}
	}
	/**
	 * 获取播放资源地址
	 * @param requestNewUrl 位1为1时取播放器当前数据源地址, 否则取设置的数据源地址
	 * @return
	 */
	public String getInPlayingUrl(int requestNewUrl) {
		// Bit 0 picks the source: 1 gives the player's current URL, 0 or 2 gives the stored one; a
		// frame source yields null either way.
		return (requestNewUrl&1)!=0?
			(player==null?null:player.getDataSource())==null?null:player.getDataSource().getUrl()
			:dataSource==null?null:dataSource.getUrl();
	}
	/** 是否正在播放 */
	public boolean isPlaying(){
		return player!=null&&player.isPlaying();
	}
	public int getPlayerCurrentState(){//返回当前播放状态,默认-1
		return this.player!=null?this.player.mCurrentState:-1;
	}

	/**
	 * Builds or reuses a player, binds surface, listener and controller, sets the source and
	 * starts asynchronous preparation; failures are logged and shown as an alert.
	 */
	private void _preparePlay(){
		if(showing&&dataSource!=null){
			try{
				SurfaceHolder surfaceHolder = this.getHolder();
				if(surfaceHolder==null){
					throw new NullPointerException("surfaceHolder==null");
				}
				// A player the adapter rejects is stopped and released; a reusable one is stopped
				// and reset before taking the new source.
				if(player!=null&&!this.videoPlayAdapter.isMediaPlayerReuseable(player)){
					player.stop();
					player.release();
					player=null;
				}
				if(player==null){
					player=this.videoPlayAdapter.createMediaPlayer(this.getContext());
					if(player==null){
						throw new NullPointerException("初始化MediaPlayer错误");
					}
					// Applied only to a new player; later changes go through setHardwareDecoder.
					player.setHardwareDecoder(hardwareDecoder);
				}else {
					player.stop();
					player.reset();
				}
				// Display, listener and source must all be set before prepareAsync. A controller
				// made for an earlier player is bound to this one.
				player._mediaController=mediaController;
				if(mediaController!=null) mediaController.setMediaPlayer(player);
				player.setDisplay(surfaceHolder);
				player.setMediaListener(mediaListener);
				player.setScreenOnWhilePlaying(true);
				player.setDataSource(this.dataSource,mediaDataSourcePrepares);
				player.prepareAsync();
			}catch(Throwable ex){
				Log.e("ViewPlayView","_preparePlay异常",ex);
				ViewUtils.showAlert(this.getContext(), "错误", ""+ex);
			}
		}
	}
	/**
	 * Stored so that players created later get the same listener.
	 */
	public void setMediaListener(IMediaPlayer.MediaListener mediaListener) {
		this.mediaListener=mediaListener;
		if(this.player!=null) {
			this.player.setMediaListener(this.mediaListener);
		}
	}
	IMediaPlayer.MediaListener mediaListener;
	public IMediaPlayer getPlayer() {
		return this.player;
	}
	public String getCurrentMediaPlayerType() {
		return this.player==null?null:this.player.getMediaPlayerType();
	}
	
	protected boolean hardwareDecoder;
	/**
	 * 设置硬件解码
	 * @param hardwarePlay
	 */
	public void setHardwareDecoder(boolean hardwarePlay) {
		// Forwarded to the player only when the value changes.
		if(this.hardwareDecoder!=hardwarePlay){
			this.hardwareDecoder=hardwarePlay;
			if(this.player!=null){
				this.player.setHardwareDecoder(hardwarePlay);
			}
		}
	}
	public boolean isHardwareDecoder() {
		return hardwareDecoder;
	}
	/**
	 * 判断当前是否可控制
	 * @return
	 */
	public boolean isMediaControllable() {
		// Requires the controller enabled, a player, and a duration over 1000 ms.
		return this.enableMediaController&&this.player!=null&&this.player.getDuration()>1000;
	}
	/**
	 * 初始化播放控制器
	 * @return
	 */
	protected void initMediaController() {
		// Created at most once and kept across players; _preparePlay rebinds it to each new
		// player.
		if(mediaController==null&&player!=null){
			if(this.isMediaControllable()) {
				mediaController = new VideoController();//加载控制器
				if(player!=null) {
					player._mediaController=mediaController;
					mediaController.setEnabled(true);
				}
			}
		}
	}

	/**
	 * 显示或隐藏播放器控制器
	 * @param visiblity =0翻转显示 >0显示 <0隐藏
	 */
	public void setMediaControlsVisiblity(int visiblity) {
		initMediaController();
		if(mediaController!=null){
			if(visiblity==0) {
				// 0 toggles based on whether the controller is currently shown.
				visiblity=mediaController.isShowing()?-1:1;
			}
			if(visiblity<0){
				mediaController.hide();
			}else{
				mediaController.show();
			}
		}
	}
	public boolean isMediaControllerShowing() {
		return mediaController!=null&&mediaController.isShowing();
	}
	/**
	 * 处理播放按键
	 * @param keyCode
	 * @param event
	 */
	public boolean processKeyEvent(int keyCode, KeyEvent event) {
		boolean handled=false;
		switch(keyCode){
		//可以在此拦截全局摇杆左右键当作快退/快进事件
		case KeyEvent.KEYCODE_DPAD_LEFT:
			handled=this.stepSeek(true, true);
			break;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			handled=this.stepSeek(false, true);
			break;
		case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
		case KeyEvent.KEYCODE_MEDIA_PLAY:
		case KeyEvent.KEYCODE_MEDIA_PAUSE:
			if(this.isMediaControllable()) {
				// PAUSE always pauses, PLAY_PAUSE pauses only while playing, and PLAY always
				// starts.
				final boolean isStop=keyCode==KeyEvent.KEYCODE_MEDIA_PAUSE||
						(keyCode==KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE?player.isPlaying():false);
				if(isStop) {
					player.pause();
					this.setMediaControlsVisiblity(1/*默认显示*/);
				}else {
					player.start();
					this.setMediaControlsVisiblity(-1/*默认隐藏*/);
				}
				handled=true;
			}
			break;
		}
		return handled;
	}
	/**
	 * Step is one tenth of the duration capped at maxStepSeekTime, and the target is clamped to
	 * 0..duration; e.g. duration 300000 ms at 10000 ms going back gives step 30000 and target
	 * -20000, clamped to 0.
	 */
	private boolean stepSeek(final boolean backOrForward, final boolean pausedPlay) {
		if(this.isMediaControllable()) {
			final int duration=player.getDuration();
			if(duration>0){
				int playStepTime=duration/10;
				playStepTime=playStepTime>this.maxStepSeekTime?this.maxStepSeekTime:playStepTime;
				final int ctime=player.getCurrentPosition();
				playStepTime=backOrForward?-playStepTime:playStepTime;
				int seekTime=ctime+playStepTime;
				if(seekTime>duration){
					seekTime=duration;
				}else if(seekTime<0){
					seekTime=0;
				}
				// processKeyEvent always passes true, so a key seek also pauses playback.
				if(pausedPlay) {
					player.pause();
				}
				player.seekTo(seekTime);
				if(this.mediaController!=null) {
					this.mediaController.show();
				}
				return true;
			}
		}
		return false;
	}
	public void setControllerAnchorView(View contentView) {
		this.controllerAnchorView=contentView;
	}
	/**
	 * The controller's own key handling runs first; unhandled left or right key-down events are
	 * passed to processKeyEvent for seeking.
	 */
	class VideoController extends MediaController {
		public VideoController() {
			super(VideoPlayView.this.getContext(), true);
			setMediaPlayer(player);
			setAnchorView(controllerAnchorView!=null?controllerAnchorView:VideoPlayView.this);
		}
		@Override
		public boolean dispatchKeyEvent(KeyEvent event) {
			if(!super.dispatchKeyEvent(event)) {
				if(event.getAction()==KeyEvent.ACTION_DOWN) {
					int keyCode = event.getKeyCode();
					if ((keyCode ==  KeyEvent.KEYCODE_DPAD_LEFT)
							|| (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) ) {
						if(processKeyEvent(keyCode, event)) {
							return true;
						}
					}
				}
				return false;
			}
			return true;
		}
	}
	final static String TAG="VideoPalyView";
}
