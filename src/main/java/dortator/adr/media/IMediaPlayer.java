/*
 * A template for a media player: its final public methods keep the state in mCurrentState and
 * mTargetState and hand the real work to abstract underscore methods that a subclass implements.
 * mCurrentState holds where the engine is, and mTargetState holds what the caller asked for.
 * Requests that arrive too early, such as start, seek or prepareAsync, are applied later in
 * onMediaSourcePrepared or _onMeidaPrepared. A source can first go through a
 * MediaDataSourcePrepare looked up from MediaDataSourcePrepares. Its asynchronous reply is matched
 * by call id, and stale replies are dropped. Subclasses report engine events through the protected
 * _on methods, which update the state and forward to the MediaListener.
 */
package dortator.adr.media;

import android.content.Context;
import android.view.SurfaceHolder;
import android.widget.MediaController;

import java.io.IOException;

public abstract class IMediaPlayer implements MediaController.MediaPlayerControl,
		MediaDataSourcePrepare.OnMediaSourcePrepared {

	public static final int MEDIA_INFO_DOWNLOAD_RATE_CHANGED = 901;

	public static final int STATE_ERROR = -1;
	public static final int STATE_IDLE = 0;
	public static final int STATE_PREPARING = 1;
	public static final int STATE_PREPARED = 2;
	public static final int STATE_PLAYING = 3;
	public static final int STATE_PAUSED = 4;
	public static final int STATE_PLAYBACK_COMPLETED = 5;

	protected int mCurrentState = STATE_IDLE;
	protected int mTargetState = STATE_IDLE;

	protected IMediaPlayer(Context context) {
		super();
		this.context = context;
	}

	protected final Context context;

	public boolean isInPlaybackState() {
		// PREPARED, PLAYING, PAUSED and PLAYBACK_COMPLETED all count as playback states. Engine
		// calls such as _start, _seekTo and _getDuration are made only in these states.
		return (mCurrentState != STATE_ERROR && mCurrentState != STATE_IDLE && mCurrentState != STATE_PREPARING);
	}

	public int getCurrentState() {
		return this.mCurrentState;
	}

	public String getCurrentStateAsText() {
		String s;
		switch (this.mCurrentState) {
		case STATE_ERROR:
			s = "ERROR";
			break;
		case STATE_IDLE:
			s = "IDLE";
			break;
		case STATE_PREPARING:
			s = "PREPARING";
			break;
		case STATE_PREPARED:
			s = "PREPARED";
			break;
		case STATE_PLAYING:
			s = "PLAYING";
			break;
		case STATE_PAUSED:
			s = "PAUSED";
			break;
		case STATE_PLAYBACK_COMPLETED:
			s = "PLAYBACK_COMPLETED";
			break;
		default:
			// Any unknown code is shown as its digits, so 9 becomes "9".
			s = "" + this.mCurrentState;
			break;
		}
		return s;
	}

	MediaDataSourcePrepare _currentMediaDataSourcePrepare;
	/**
	 * -1 means no source preparation is pending. Any other value is the id of the single reply
	 * that will be accepted.
	 */
	private int _inPrepareMediaSourceCallId = -1;

	final public void setDataSource(MediaDataSource dataSource,
			MediaDataSourcePrepares msFactories) throws IOException,
			IllegalArgumentException, SecurityException, IllegalStateException {
		// A null source returns early and leaves the current state unchanged. Otherwise the states
		// and any pending seek are reset, the factory's current prepare is cancelled, and the
		// previous handler's play service is stopped.
		if (dataSource == null)
			return;
		_inPrepareMediaSourceCallId = -1;
		mTargetState = STATE_IDLE;
		mCurrentState = STATE_IDLE;
		mSeekWhenPrepared = 0;
		if (msFactories != null)
			msFactories.cancelCurrentPrepare();
		MediaDataSourcePrepare prepareHandler = msFactories == null ? null
				: msFactories.lookupMediaDataSourcePrepare(dataSource);
		if (_currentMediaDataSourcePrepare != null)
			_currentMediaDataSourcePrepare.stopPlayService();
		_currentMediaDataSourcePrepare = prepareHandler;
		if (prepareHandler != null) {
			_inPrepareMediaSourceCallId = msFactories.generatePrepareId();
			// A negative id would read as "none pending", so it is rejected.
			if (_inPrepareMediaSourceCallId < 0)
				throw new AssertionError();
			prepareHandler.prepareMediaSource(dataSource, this,
					_inPrepareMediaSourceCallId);
		} else {
			try {
				// The field is set before _setDataSource so that getDataSource shows the new
				// source even if the subclass call throws. A failure sets both states to ERROR and
				// is rethrown.
				this.dataSource = dataSource;
				_setDataSource(dataSource);
			} catch (IOException | IllegalArgumentException
					| SecurityException | IllegalStateException ex) {
				mCurrentState = STATE_ERROR;
				mTargetState = STATE_ERROR;
				throw ex;
			}
		}
	}

	protected MediaDataSource dataSource;

	protected abstract void _setDataSource(MediaDataSource dataSource)
			throws IOException, IllegalArgumentException, SecurityException,
			IllegalStateException;

	public MediaDataSource getDataSource() {
		return dataSource;
	}

	@Override
	public void onMediaSourcePrepared(int callId,
			MediaDataSource newMediaDataSource) {
		// A reply with any other id, such as one from a replaced request, is ignored.
		if (_inPrepareMediaSourceCallId != callId)
			return;
		_inPrepareMediaSourceCallId = -1;
		try {
			this.dataSource = newMediaDataSource;
			_setDataSource(newMediaDataSource);
			// When prepareAsync was called while the source was pending, it set the target to
			// PREPARING, so preparation starts now.
			if (mTargetState >= STATE_PREPARING)
				prepareAsync();
		} catch (IOException | IllegalArgumentException | SecurityException
				| IllegalStateException ex) {
			mCurrentState = STATE_ERROR;
			mTargetState = STATE_ERROR;
			// This override declares no checked exceptions, so an IOException can only leave
			// wrapped in a RuntimeException.
			throw new RuntimeException(ex);
		}
	}

	@Override
	public void onMediaSourcePrepareError(int callId, int what, int extra) {
		if (_inPrepareMediaSourceCallId != callId)
			return;
		// This clears the pending id and reports the error, but leaves mCurrentState and
		// mTargetState unchanged.
		_inPrepareMediaSourceCallId = -1;
		if (mediaListener != null) {
			mediaListener.onMediaError(this, what, extra);
		}
	}

	@Override
	public void onMediaInfo(int callId, int what, int extra) {
		if (mediaListener != null && _inPrepareMediaSourceCallId == callId)
			mediaListener.onMediaInfo(this, what, extra);
	}

	protected int mDuration = -1;
	protected int mCurrentBufferPercentage;

	public final void prepare() throws IOException {
		mCurrentBufferPercentage = 0;
		mDuration = -1;
		// Only a RuntimeException moves the player to ERROR. An IOException from _prepare passes
		// through and leaves the state unchanged.
		try {
			_prepare();
			mCurrentState = STATE_PREPARING;
			if (autoStartPlay) {
				mTargetState = STATE_PLAYING;
			}
			mCurrentState = STATE_PREPARING;
			if (mediaListener != null) {
				mediaListener.onMediaPrepare(this, dataSource);
			}
		} catch (RuntimeException ex) {
			mCurrentState = STATE_ERROR;
			mTargetState = STATE_ERROR;
			throw ex;
		}
	}

	protected abstract void _prepare() throws IOException;

	public final void prepareAsync() {
		if (_inPrepareMediaSourceCallId >= 0) {
			// 媒体源仍在准备中：记下目标状态，待源准备完毕后再执行
			if (mCurrentState == STATE_IDLE)
				mTargetState = STATE_PREPARING;
			return;
		}
		mCurrentBufferPercentage = 0;
		try {
			_prepareAsync();
			mCurrentState = STATE_PREPARING;
			if (autoStartPlay) {
				mTargetState = STATE_PLAYING;
			}
			if (mediaListener != null) {
				mediaListener.onMediaPrepare(this, dataSource);
			}
		} catch (RuntimeException ex) {
			mCurrentState = STATE_ERROR;
			mTargetState = STATE_ERROR;
			throw ex;
		}
	}

	protected abstract void _prepareAsync();

	@Override
	public final void start() {
		if (isInPlaybackState()) {
			_start();
			mCurrentState = STATE_PLAYING;
		}
		mTargetState = STATE_PLAYING;
	}

	protected abstract void _start();

	@Override
	public final void pause() {
		// _pause runs only while the player is actually playing. Setting the target to PAUSED also
		// stops _onMeidaPrepared from starting playback, even with autoStartPlay.
		if (isInPlaybackState()) {
			if (isPlaying()) {
				_pause();
				mCurrentState = STATE_PAUSED;
			}
		}
		mTargetState = STATE_PAUSED;
	}

	protected abstract void _pause();

	public final void stop() {
		// The preparing handler's service is stopped and cleared before _stop, so a later
		// setDataSource has no old handler to stop.
		if (_currentMediaDataSourcePrepare != null) {
			_currentMediaDataSourcePrepare.stopPlayService();
			_currentMediaDataSourcePrepare = null;
		}
		_stop();
		mCurrentState = STATE_IDLE;
		mTargetState = STATE_IDLE;
	}

	protected abstract void _stop();

	@Override
	public abstract int getAudioSessionId();

	@Override
	public final boolean isPlaying() {
		return (isInPlaybackState()) && (_isPlaying());
	}

	public abstract boolean _isPlaying();

	int mSeekWhenPrepared;

	/**
	 * A seek made before preparation is stored and applied once in _onMeidaPrepared. 0 means "no
	 * pending seek", and a new data source clears it.
	 */
	@Override
	public final void seekTo(int msec) {
		if (isInPlaybackState()) {
			_seekTo(msec);
			// Clearing the pending seek stops a later prepared event from jumping back to an older
			// position.
			mSeekWhenPrepared = 0;
		} else {
			mSeekWhenPrepared = msec;
		}
	}

	protected abstract void _seekTo(int msec);

	public final void release() {
		_release();
		mCurrentState = STATE_IDLE;
		mTargetState = STATE_IDLE;
	}

	protected abstract void _release();

	public final void reset() {
		_reset();
		mCurrentState = STATE_IDLE;
		mTargetState = STATE_IDLE;
	}

	protected abstract void _reset();

	public abstract void setDisplay(SurfaceHolder holder);

	public abstract void setVolume(float leftVolume, float rightVolume);

	public abstract int getVideoWidth();

	public abstract int getVideoHeight();

	public abstract void setScreenOnWhilePlaying(boolean screenOn);

	@Override
	public final int getDuration() {
		// The duration is asked from the engine once and then cached until prepare or
		// _onMeidaPrepared resets it to -1. Outside a playback state the method returns -1.
		if (isInPlaybackState()) {
			if (mDuration >= 0) {
				return mDuration;
			}
			mDuration = _getDuration();
			return mDuration;
		}

		return -1;
	}

	public abstract int _getDuration();

	@Override
	public final int getCurrentPosition() {
		if (isInPlaybackState()) {
			return _getCurrentPosition();
		}
		// Before preparation or after an error, the position is 0 rather than an engine value.
		return 0;
	}

	protected abstract int _getCurrentPosition();

	/**
	 * A bitmask of the CTRLOPT flags. A set bit disables the matching control.
	 */
	protected int controllOpts;

	@Override
	public int getBufferPercentage() {
		return mCurrentBufferPercentage;
	}

	protected boolean autoStartPlay = true;

	public void setAutoStartPlay(boolean autoStartPlay) {
		this.autoStartPlay = autoStartPlay;
	}

	protected MediaListener mediaListener;

	public void setMediaListener(MediaListener listener) {
		this.mediaListener = listener;
	}

	public interface MediaListener {

		void onMediaPrepare(IMediaPlayer mp,
				MediaDataSource newMediaDataSource);

		void onMediaPrepared(IMediaPlayer mp);

		void onMediaSeekComplete(IMediaPlayer mp);

		void onMediaCompletion(IMediaPlayer mp);

		boolean onMediaError(IMediaPlayer mp, int what, int extra);

		boolean onMediaInfo(IMediaPlayer mp, int what, int extra);

		void onMediaVideoSizeChanged(IMediaPlayer mp, int width, int height);

		void onMediaBufferingUpdate(IMediaPlayer mp, int percent);
	}

	public static final int CTRLOPT_DISABLEPAUSE = 1;
	public static final int CTRLOPT_DISABLESEEKBACKWARD = 2;
	public static final int CTRLOPT_DISABLESEEKFORWARD = 4;

	/**
	 * 设置控制器禁用
	 */
	public void setControlOptions(int options, boolean set) {
		// For example, passing 3 with true disables pause and backward seeking, and then passing 1
		// with false re-enables pause only, leaving 2.
		if (set)
			this.controllOpts |= options;
		else
			this.controllOpts &= ~options;
	}

	@Override
	public boolean canPause() {
		return (controllOpts & CTRLOPT_DISABLEPAUSE) == 0;
	}

	@Override
	public boolean canSeekBackward() {
		return (controllOpts & CTRLOPT_DISABLESEEKBACKWARD) == 0;
	}

	@Override
	public boolean canSeekForward() {
		return (controllOpts & CTRLOPT_DISABLESEEKFORWARD) == 0;
	}

	/**
	 * The order matters: the state becomes PREPARED first so the listener sees it, then the
	 * controller is enabled, the stored seek is applied, and playback starts only if the target is
	 * PLAYING. autoStartPlay sets that target when preparation begins.
	 */
	protected void _onMeidaPrepared() {
		mCurrentBufferPercentage = 0;
		mDuration = -1;
		// 媒体准备完毕
		mCurrentState = STATE_PREPARED;
		if (mediaListener != null) {
			mediaListener.onMediaPrepared(this);
		}
		if (_mediaController != null) {
			_mediaController.setEnabled(true);
		}
		int toSeek = mSeekWhenPrepared;
		// The stored value is cleared before the seek so that it applies only once.
		mSeekWhenPrepared = 0;
		if (toSeek != 0)
			_seekTo(toSeek);
		if (mTargetState == STATE_PLAYING) {
			_start();
			mCurrentState = STATE_PLAYING;
		}
	}

	protected void _onMeidaCompletion() {
		// PLAYBACK_COMPLETED still counts as a playback state, so a later start() calls _start
		// again.
		mCurrentState = STATE_PLAYBACK_COMPLETED;
		mTargetState = STATE_PLAYBACK_COMPLETED;
		if (mediaListener != null) {
			mediaListener.onMediaCompletion(this);
		}
	}

	protected boolean _onMeidaError(int what, int extra) {
		mCurrentState = STATE_ERROR;
		mTargetState = STATE_ERROR;
		// The listener decides the result, and without a listener the result is false.
		return (mediaListener != null) ? mediaListener
				.onMediaError(this, what, extra) : false;
	}

	protected boolean _onMediaInfo(int what, int extra) {
		return (mediaListener != null) ? mediaListener.onMediaInfo(this, what,
				extra) : false;
	}

	public void _onMediaSeekComplete() {
		if (mediaListener != null)
			mediaListener.onMediaSeekComplete(this);
	}

	public void _onMediaVideoSizeChanged(int width, int height) {
		if (mediaListener != null)
			mediaListener.onMediaVideoSizeChanged(this, width, height);
	}

	protected void _onMediaBufferingUpdate(int percent) {
		// The stored percent is what getBufferPercentage returns. prepare, prepareAsync and
		// _onMeidaPrepared reset it to 0.
		mCurrentBufferPercentage = percent;
		if (mediaListener != null)
			mediaListener.onMediaBufferingUpdate(this, percent);
	}

	MediaController _mediaController;

	public void setHardwareDecoder(boolean hardwareDecoder) {
		// Nothing
	}

	public abstract String getMediaPlayerType();

}
