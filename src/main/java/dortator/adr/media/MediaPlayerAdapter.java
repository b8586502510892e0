package dortator.adr.media;

import android.content.Context;
import android.view.SurfaceView;

import dortator.adr.media.impl.AdrMediaPlayer;

/**
 * MediaPlayer适配器
 */
public class MediaPlayerAdapter {
	/**
	 * 创建MediaPlayer
	 * @param ctx
	 * @return
	 */
	public IMediaPlayer createMediaPlayer(Context ctx) {
		return new AdrMediaPlayer(ctx);
	}

	/**
	 * 检查当前使用MediaPlayer是否是合用的
	 * @param mediaPlayer
	 * @return
	 */
	public boolean isMediaPlayerReuseable(IMediaPlayer mediaPlayer) {
		// Any non-null player is reused. Returning false makes _preparePlay release it and create
		// a new one.
		return mediaPlayer!=null;

	}
	/**
	 * VideoView创建时的操作
	 * @param videoPlayView
	 */
	public void onVideoViewCreate(SurfaceView videoPlayView) {}
}
