/*
 * Adapts the platform android.media.MediaPlayer to the IMediaPlayer contract by forwarding each
 * control call and underscore-prefixed hook to one MediaPlayer held in a final field. The
 * constructor registers this object as all seven platform listeners, so buffering, completion,
 * error, info, prepared, seek-complete and size-change events flow into the base class's matching
 * handlers. _setDataSource prefers the URL-plus-headers overload, found by reflection, and falls
 * back to the plain URL overload. The hardware-decoder setting is accepted and ignored.
 */
package dortator.adr.media.impl;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.SurfaceHolder;

import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Map;

import dortator.adr.media.IMediaPlayer;
import dortator.adr.media.MediaDataSource;

public class AdrMediaPlayer extends IMediaPlayer implements MediaPlayer.OnBufferingUpdateListener
														   , MediaPlayer.OnCompletionListener
														   , MediaPlayer.OnErrorListener
														   , MediaPlayer.OnInfoListener
														   , MediaPlayer.OnSeekCompleteListener
														   , MediaPlayer.OnPreparedListener
														   , MediaPlayer.OnVideoSizeChangedListener
{
	/**
	 * Created with the wrapper and never replaced, so every forwarding method and listener
	 * callback works on this one platform instance.
	 */
	final MediaPlayer mediaPlayer = new MediaPlayer();

	public AdrMediaPlayer(Context ctx){
		super(ctx);
		// Listeners are attached before any data source is set, so events raised by prepare or
		// prepareAsync, errors included, already reach the base class handlers.
		mediaPlayer.setOnBufferingUpdateListener(this);
		mediaPlayer.setOnCompletionListener(this);
		mediaPlayer.setOnErrorListener(this);
		mediaPlayer.setOnInfoListener(this);
		mediaPlayer.setOnSeekCompleteListener(this);
		mediaPlayer.setOnPreparedListener(this);
		mediaPlayer.setOnVideoSizeChangedListener(this);
	}

	@Override
	public String getMediaPlayerType() {
		// The tag "default" tells this platform-backed player apart from the "raw" RawMediaPlayer.
		return "default";
	}

	@Override
	public void setDisplay(SurfaceHolder sh) {
		mediaPlayer.setDisplay(sh);
	}

	public void setDataSource(Context context, Uri uri) throws IOException, IllegalArgumentException, SecurityException, IllegalStateException
	{
		mediaPlayer.setDataSource(context, uri);
	}

	public void setDataSource(Context context, Uri uri, Map<String, String> headers) throws IOException, IllegalArgumentException, SecurityException, IllegalStateException
	{
		mediaPlayer.setDataSource(context, uri, headers);
	}

	public void setDataSource(FileDescriptor fd) throws IOException, IllegalArgumentException, IllegalStateException {
		mediaPlayer.setDataSource(fd);
	}

	/**
	 * Holds MediaPlayer.setDataSource(String, Map) after the first call that carries headers, so
	 * the reflective lookup runs at most once per wrapper when it succeeds.
	 */
	private Method _method_SetDataSource2;
	@Override
	protected void _setDataSource(MediaDataSource dataSource) throws IOException, IllegalArgumentException, SecurityException, IllegalStateException{
		Map<String, String> headers = dataSource == null ? null : dataSource.headers;
		// Only a non-empty header map takes the reflective path; a null source or an empty map
		// goes straight to the plain URL call below.
		if (headers != null && headers.size() > 0){
			try {
				if (_method_SetDataSource2 == null)
					_method_SetDataSource2 = mediaPlayer.getClass().getMethod("setDataSource", String.class, Map.class);
				// getMethod throws instead of returning null when the overload is missing, so that
				// case is handled by the catch below, not by this check.
				if (_method_SetDataSource2 != null) {
					// Returning here keeps the plain setDataSource below from running a second
					// time; any failure in the lookup or the invoke is swallowed and the plain URL
					// call is tried instead.
					_method_SetDataSource2.invoke(mediaPlayer, dataSource == null ? null : dataSource.url, headers);
					return;
				}
			} catch (Throwable ignore) {
				// ignore it goto MediaPlayer.setDataSource(String) mode
			}
		}
		// Headers are dropped on this path, which is reached for a null source, an empty header
		// map, or a failed reflective call.
		mediaPlayer.setDataSource(dataSource == null ? null : dataSource.url);
	}

	@Override
	protected void _prepare() throws IOException {
		mediaPlayer.prepare();
	}

	@Override
	protected void _prepareAsync() {
		mediaPlayer.prepareAsync();
	}

	@Override
	protected void _start() {
		mediaPlayer.start();
	}

	@Override
	protected void _stop() {
		mediaPlayer.stop();
	}

	@Override
	protected void _pause() {
		mediaPlayer.pause();
	}

	@Override
	public void setHardwareDecoder(boolean hardwareDecoder) {
		// not support;
	}

	@Override
	public void setScreenOnWhilePlaying(boolean screenOn) {
		mediaPlayer.setScreenOnWhilePlaying(screenOn);
	}

	@Override
	public int getVideoWidth() {
		return mediaPlayer.getVideoWidth();
	}

	@Override
	public int getVideoHeight() {
		return mediaPlayer.getVideoHeight();
	}

	@Override
	public boolean _isPlaying() {
		return mediaPlayer.isPlaying();
	}

	@Override
	protected void _seekTo(int msec) throws IllegalStateException {
		mediaPlayer.seekTo(msec);
	}

	@Override
	protected int _getCurrentPosition() {
		return mediaPlayer.getCurrentPosition();
	}

	@Override
	public int _getDuration() {
		return mediaPlayer.getDuration();
	}

	@Override
	protected void _release() {
		mediaPlayer.release();
	}

	@Override
	protected void _reset() {
		mediaPlayer.reset();
	}

	@Override
	public void setVolume(float leftVolume, float rightVolume) {
		mediaPlayer.setVolume(leftVolume, rightVolume);
	}

	@Override
	public int getAudioSessionId() {
		return mediaPlayer.getAudioSessionId();
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		// The MediaPlayer argument is dropped in these callbacks because it is always the single
		// wrapped instance.
		_onMediaBufferingUpdate(percent);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		_onMeidaCompletion();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// The boolean goes back to the platform; under MediaPlayer's listener contract, returning
		// false also makes it call onCompletion.
		return _onMeidaError(what, extra);
	}

	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		return _onMediaInfo(what, extra);
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		_onMeidaPrepared();
	}

	@Override
	public void onSeekComplete(MediaPlayer mp) {
		_onMediaSeekComplete();
	}

	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
		_onMediaVideoSizeChanged(width, height);
	}

}
