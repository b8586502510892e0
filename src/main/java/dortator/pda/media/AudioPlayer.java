/*
 * Wraps one MediaRecorder and one MediaPlayer behind a single id and keeps them apart through
 * mode, which moves from NONE to PLAY or RECORD and back to NONE only when a recording stops.
 * Recording writes to a temp file in the cache and stopRecording moves it to the requested name.
 * Playback always goes through readyPlayer, which loads or reuses the player and returns true only
 * when the requested file is prepared. Otherwise prepareOnly and seekOnPrepared carry the pending
 * start and position into onPrepared. Every state change is sent to the web view under callbackId,
 * and while running a daemon thread sends progress about every 500 ms.
 */
package dortator.pda.media;

import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import dortator.adr.app.AppInterface;
import dortator.adr.logger.Logger;
import dortator.adr.util.FileHelper;
import dortator.pda.api.MediaPlugin;

/**
 * This class implements audio playback and recording.
 */
public class AudioPlayer implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener,
		MediaPlayer.OnErrorListener, MediaPlayer.OnBufferingUpdateListener {

	// AudioPlayer modes
	public enum MODE {
		NONE, PLAY, RECORD
	};

	private static final String LOG_TAG = "AudioPlayer";

	/**
	 * The temp recording file goes to the external cache when storage is mounted, otherwise to the
	 * internal cache. The recorder is created here and only cleared by destroy.
	 */
	public AudioPlayer(MediaPlugin handler, String id, String file, String callbackId) {
		this.handler = handler;
		this.apps = handler.apps;
		this.id = id;
		this.callbackId = callbackId;
		this.audioFile = file;
		this.recorder = new MediaRecorder();
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			this.tempFile = new File(handler.apps.getContext().getExternalCacheDir(), "tmprecording.3gp");
		} else {
			this.tempFile = new File(handler.apps.getContext().getCacheDir(), "tmprecording.3gp");
		}
	}

	// Audio player state

	public enum STATE {

		/**
		 * Callers receive these as ordinals through getState and setState, so the order defines
		 * the numbers: NONE 0, STARTING 1, RUNNING 2, PAUSED 3, STOPPED 4, LOADING 5. Reordering
		 * changes what they receive.
		 */
		MEDIA_NONE("none"), MEDIA_STARTING("starting"), MEDIA_RUNNING("running"), MEDIA_PAUSED("paused"), MEDIA_STOPPED(
				"stopped"), MEDIA_LOADING("loading");
		final String text;

		STATE(String str) {
			text = str;
		}

		/**
		 * This lower-case text is the state name setState sends with each change.
		 */
		public final String toString() {
			return text;
		}
	}

	// AudioPlayer state
	private MODE mode = MODE.NONE;
	private STATE state = STATE.MEDIA_NONE;

	final String callbackId;

	protected static int MEDIA_STATE = 1;
	protected static int MEDIA_DURATION = 2;
	protected static int MEDIA_POSITION = 3;
	protected static int MEDIA_ERROR = 9;

	// Error codes
	protected static int MEDIA_ERR_NONE_ACTIVE = 0;
	protected static int MEDIA_ERR_ABORTED = 1;
	protected static int MEDIA_ERR_NETWORK = 2;
	protected static int MEDIA_ERR_DECODE = 3;
	protected static int MEDIA_ERR_NONE_SUPPORTED = 4;

	private String audioFile = null;
	/**
	 * Length in seconds; stays -1 until a file has been prepared.
	 */
	private float duration = -1; // Duration of audio

	private MediaRecorder recorder = null; // Audio recording object
	private File tempFile = null; // Temporary recording file name
	private MediaPlayer player = null; // Audio player object
	/**
	 * Read by onPrepared. startPlaying sets it false when the player is not ready yet, and
	 * onPrepared sets it back to true after use.
	 */
	private boolean prepareOnly = true; // only prepare, don't start playback after preparation

	/* 至少要提供一个参数来保存播放位置..所以它会被设置在等待state准备好的情况下，然后会被播放器读取  */
	private int seekOnPrepared = 0;

	public final AppInterface apps;
	protected String id;

	private final MediaPlugin handler;

	/**
	 * The progress thread is woken first so it can see the new state. The player is stopped only
	 * from RUNNING or PAUSED before it is released. The recorder goes through stopRecording first,
	 * which may also move the temp file.
	 */
	public synchronized void destroy() {
		this.stopProgress();
		if (this.player != null) {
			if ((this.state == STATE.MEDIA_RUNNING) || (this.state == STATE.MEDIA_PAUSED)) {
				this.player.stop();
				this.setState(STATE.MEDIA_STOPPED);
			}
			this.player.release();
			this.player = null;
		}
		if (this.recorder != null) {
			this.stopRecording();
			this.recorder.release();
			this.recorder = null;
		}
	}

	// 开始录制
	public void startRecording(String file) {
		// Only mode NONE may record. If prepare or start throws, the error is printed and mode and
		// state stay as they were.
		switch (this.mode) {
		case PLAY:
			Logger.d(LOG_TAG, "AudioPlayer Error: Can't record in play mode.");
			break;
		case NONE:
			// This name is where stopRecording later moves the temp file.
			this.audioFile = file;
			// MediaRecorder needs source, then output format, then encoder, then output file, all
			// before prepare.
			this.recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			this.recorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
			this.recorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
			this.recorder.setOutputFile(this.tempFile.getAbsolutePath());
			try {
				this.recorder.prepare();
				this.recorder.start();
				this.setMode(MODE.RECORD);
				this.setState(STATE.MEDIA_RUNNING);
				return;
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			break;
		case RECORD:
			Logger.d(LOG_TAG, "AudioPlayer Error: Already recording.");
		}
	}

	/**
	 * Paths starting with "/", "file:/" or "content:/" are resolved through
	 * FileHelper.getRealPath. Any other name is placed in the cache directory and returns null if
	 * it escapes it. For example, "a.3gp" becomes cache/a.3gp, while "../a.3gp" is rejected.
	 */
	private File toAbsoluteFile(String file) {
		File absolutePath = null;
		if (file.startsWith("/") || file.startsWith("file:/") || file.startsWith("content:/")) {
			absolutePath = new File(FileHelper.getRealPath(file, this.handler.apps.getActivity()));
		} else {
			File baseDir;
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				baseDir = this.handler.apps.getContext().getExternalCacheDir();
			} else {
				baseDir = this.handler.apps.getContext().getCacheDir();
			}
			absolutePath = new File(baseDir, file);
			if (!isWithinDir(baseDir, absolutePath)) {
				Logger.e(LOG_TAG, "Invalid file name: " + file);
				return null;
			}
		}
		return absolutePath;
	}

	/**
	 * Canonical paths resolve ".." and symlinks before the comparison. The separator is appended
	 * so that a base of /x/cache does not accept /x/cache2/f. A null base means the working
	 * directory, and an IOException counts as outside.
	 */
	private static boolean isWithinDir(File baseDir, File target) {
		try {
			File base = baseDir != null ? baseDir : new File("").getAbsoluteFile();
			String basePath = base.getCanonicalPath();
			String targetPath = target.getCanonicalPath();
			String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			return targetPath.equals(basePath) || targetPath.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * A rename cannot cross file systems, so a move to another volume returns false and is logged.
	 */
	public boolean moveFile(File destination) {
		String logMsg = "renaming " + this.tempFile + " to " + destination;
		if (!this.tempFile.renameTo(destination)) {
			Logger.e(LOG_TAG, "FAILED " + logMsg);
			return false;
		}
		return true;
	}

	/**
	 * Returns the path of the recorded file, or null when there is no recorder or an exception is
	 * thrown.
	 */
	public String stopRecording() {
		String absolutePath = null;
		if (this.recorder != null) {
			try {
				// The recorder is stopped only from RUNNING, since MediaRecorder.stop throws on a
				// recorder that has not started.
				if (this.state == STATE.MEDIA_RUNNING) {
					this.recorder.stop();
					this.setState(STATE.MEDIA_STOPPED);
				}
				// reset() lets the same recorder be configured again by startRecording, and mode NONE
				// lets it record or play again.
				this.recorder.reset();
				this.setMode(MODE.NONE);

				// With no destination name, the temp path is returned and the file stays in the
				// cache.
				if (this.audioFile == null) {
					absolutePath = this.tempFile.getAbsolutePath();
				} else {
					File destination = toAbsoluteFile(this.audioFile);
					// If the target is invalid, is tempFile itself or cannot be moved to (another
					// volume), the temp path is returned. Any exception makes the method return null.
					if (destination != null && !destination.equals(this.tempFile) && moveFile(destination)) {
						absolutePath = destination.getAbsolutePath();
					} else {
						absolutePath = this.tempFile.getAbsolutePath();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return absolutePath;
	}

	public void startPlaying(String file) {
		// No file keeps the current one, so a paused player resumes.
		if (file == null)
			file = this.audioFile;
		// True means the player already holds this file prepared. False means loading has just
		// begun, is still going on or failed.
		if (this.readyPlayer(file) && this.player != null) {
			this.player.start();
			this.setState(STATE.MEDIA_RUNNING);
			this.seekOnPrepared = 0; // reset only when played
		} else {
			// The pending start is left for onPrepared, which plays when this flag is false.
			this.prepareOnly = false;
		}
	}

	public void seekToPlaying(int milliseconds) {
		// readyPlayer may itself begin loading the file. In that case the position is kept and
		// applied by onPrepared.
		if (this.readyPlayer(this.audioFile)) {
			this.player.seekTo(milliseconds);
			Logger.d(LOG_TAG, "Send a onStatus update for the new seek");
		} else {
			this.seekOnPrepared = milliseconds;
		}
	}

	public void pausePlaying() {

		// If playing, then pause
		if (this.state == STATE.MEDIA_RUNNING && this.player != null) {
			this.player.pause();
			this.setState(STATE.MEDIA_PAUSED);
		} else {
			Logger.d(LOG_TAG, "AudioPlayer Error: pausePlaying() called during invalid state: " + this.state.ordinal());
		}
	}

	public void stopPlaying() {
		if ((this.player != null)) {
			if ((this.state == STATE.MEDIA_RUNNING) || (this.state == STATE.MEDIA_PAUSED)) {
				// Pausing and rewinding, rather than MediaPlayer.stop, keep the player prepared,
				// so readyPlayer's STOPPED case can reuse it for the same file.
				this.player.pause();
				this.player.seekTo(0);
				Logger.d(LOG_TAG, "stopPlaying is calling stopped");
				this.setState(STATE.MEDIA_STOPPED);
			} else {
				Logger.d(LOG_TAG, "AudioPlayer Error: stopPlaying() called during invalid state: " + this.state.ordinal());
			}
		}
	}

	public void onCompletion(MediaPlayer player) {
		// Leaving RUNNING also ends the progress thread at its next check.
		this.setState(STATE.MEDIA_STOPPED);
	}

	/**
	 * Returns -1 outside RUNNING and PAUSED.
	 */
	public int getCurrentPosition() {
		if ((this.state == STATE.MEDIA_RUNNING) || (this.state == STATE.MEDIA_PAUSED)) {

			return this.player.getCurrentPosition();
		} else {
			return -1;
		}
	}

	public boolean isStreaming(String file) {
		// The scheme may appear anywhere in the string, not only at its start.
		if (file.contains("http://") || file.contains("https://")) {
			return true;
		} else {
			return false;
		}
	}

	public float getDuration(String file) {
		// -2 is returned while a recorder object exists. Otherwise a loaded player gives the
		// stored duration.
		if (this.recorder != null) {
			return -2;
		} else if (this.player != null) 
			return this.duration;

		/* If we don't have duration data already, then try to start the player so that
		   we can read the duration */
		this.prepareOnly = true;
		this.startPlaying(file);
		return this.duration;
	}

	public void onPrepared(MediaPlayer player) {
		// The completion listener is set only once the player is prepared.
		this.player.setOnCompletionListener(this);
		// A stream leaves MEDIA_LOADING here. At MEDIA_STARTING for the same file readyPlayer
		// returns true and the stored position is applied directly.
		this.setState(STATE.MEDIA_STARTING);
		this.seekToPlaying(this.seekOnPrepared);
		// False here means a start was requested while preparing, by startPlaying or by
		// readyPlayer in LOADING.
		if (!prepareOnly) {
			this.player.start();
			this.setState(STATE.MEDIA_RUNNING);
			this.seekOnPrepared = 0; // reset only when played
		} else {
			this.setState(STATE.MEDIA_STARTING);
		}
		this.duration = this.getDurationInSeconds();
		// Later loads only prepare unless another start request comes.
		prepareOnly = true;
	}

	public void onBufferingUpdate(MediaPlayer mp, int percent) {
	}

	/**
	 * Converts milliseconds to seconds; for example 125500 gives 125.5.
	 */
	private float getDurationInSeconds() {
		return (this.player.getDuration() / 1000.0f);
	}

	/**
	 * Milliseconds from the player, which must exist here.
	 */
	public int getDuration() {
		return this.player.getDuration();
	}

	/**
	 * The player is released and nulled, so the next readyPlayer builds a new one. Returning false
	 * makes MediaPlayer call the completion listener, which changes nothing because the state is
	 * already STOPPED.
	 */
	public synchronized boolean onError(MediaPlayer player, int what, int extra) {
		Logger.d(LOG_TAG, "AudioPlayer.onError(" + what + ", " + extra + ")");

		this.player.stop();
		this.player.release();
		this.player = null;
		this.setState(STATE.MEDIA_STOPPED);
		if (this.callbackId != null) {
			this.apps.getWebView().sendPluginResult(false, what, this.callbackId, extra);
		}
		return false;
	}

	private void setState(STATE state) {
		// Repeated states are not reported again. Progress runs only with a callbackId: RUNNING
		// starts the thread, and PAUSED or STOPPED wake it so it exits.
		if (this.state != state) {
			this.state = state;
			if (this.callbackId != null) {
				this.apps.getWebView().sendPluginResult("state", state.toString(), this.callbackId, state.ordinal());
				if (state == STATE.MEDIA_RUNNING) {
					this.startProgress();
				} else if (state == STATE.MEDIA_PAUSED || state == STATE.MEDIA_STOPPED) {
					this.stopProgress();
				}
			}
			if (state == STATE.MEDIA_STOPPED) {

			}
		}
	}

	private void setMode(MODE mode) {
		if (this.mode != mode) {
		}
		this.mode = mode;
	}

	public int getState() {
		return this.state.ordinal();
	}

	public void setVolume(float volume) {
		this.player.setVolume(volume, volume);
	}

	/**
	 * NONE switches to PLAY, PLAY stays, and RECORD refuses playback until stopRecording resets
	 * the mode.
	 */
	private boolean playMode() {
		switch (this.mode) {
		case NONE:
			this.setMode(MODE.PLAY);
			break;
		case PLAY:
			break;
		case RECORD:
			Logger.d(LOG_TAG, "AudioPlayer Error: Can't play in record mode.");
			return false;
		}
		return true;
	}

	/**
	 * The prepared listener is set in loadAudioFile and the completion listener in onPrepared.
	 */
	private MediaPlayer newMediaPlayer() {
		MediaPlayer player = new MediaPlayer();
		player.setOnBufferingUpdateListener(this);
		player.setOnErrorListener(this);
		return player;
	}

	/**
	 * Returns false whenever a load is started. Load errors are reported to the callback with the
	 * exception message.
	 */
	private boolean readyPlayer(String file) {
		if (this.playMode()) {
			// Without a player (after a recording or an error) nothing is loaded, whatever the state.
			STATE initState = this.player == null ? STATE.MEDIA_NONE : this.state;
			switch (initState) {
			case MEDIA_NONE:
				if (this.player == null) {
					this.player = newMediaPlayer();
				}
				try {
					this.loadAudioFile(file);
				} catch (Throwable e) {
					if (this.callbackId != null) {
						this.apps.getWebView().sendPluginResult(false, e.getMessage(), this.callbackId, 0);
					}
				}
				return false;
			case MEDIA_LOADING:
				Logger.d(LOG_TAG, "AudioPlayer Loading: startPlaying() called during media preparation: "
						+ STATE.MEDIA_STARTING.ordinal());
				this.prepareOnly = false;
				return false;
			case MEDIA_STARTING:
			case MEDIA_RUNNING:
			case MEDIA_PAUSED:
				// A different file falls through into the STOPPED case, where the same check fails
				// again and the player is reset and reloaded.
				if ((this.audioFile != null) && (this.audioFile.equals(file))) {
					return true;// yes!
				}
				// a different file: fall through and reload
			case MEDIA_STOPPED:
				if ((this.audioFile != null) && (this.audioFile.equals(file))) {
					// if we are readying the same file
					this.player.seekTo(0);
					this.player.pause();
					return true;// yes!
				} else {
					// reset the audio file
					this.player.reset();
					try {
						this.loadAudioFile(file);
					} catch (Exception e) {
						if (this.callbackId != null) {
							this.apps.getWebView().sendPluginResult(false, e.getMessage(), this.callbackId, 0);
						}
					}
					return false;
				}
			default:
				Logger.d(LOG_TAG, "AudioPlayer Error: startPlaying() called during invalid state: " + initState);
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * 装载音频文件
	 */
	private void loadAudioFile(String file) throws IllegalArgumentException, SecurityException, IllegalStateException,
			IOException {
		// audioFile is set before loading, so readyPlayer's same-file checks match this name even
		// if loading fails.
		this.audioFile = file;
		if (this.isStreaming(file)) {
			player.setDataSource(file);
			player.setAudioStreamType(AudioManager.STREAM_MUSIC);
			this.setMode(MODE.PLAY);
			this.setState(STATE.MEDIA_LOADING);
			player.setOnPreparedListener(this);
			// Streams are prepared asynchronously, loading until onPrepared, which sets duration.
			// Local files are prepared synchronously below.
			player.prepareAsync();
		} else {
			if (file.startsWith("/android_asset/")) {
				// "/android_asset/" is 15 characters, so "/android_asset/a.mp3" opens asset
				// "a.mp3".
				String f = file.substring(15);
				AssetFileDescriptor fd = this.handler.apps.getActivity().getAssets().openFd(f);
				player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
			} else {
				File fp = this.toAbsoluteFile(file);
				if (fp == null) {
					throw new IOException("Invalid file name: " + file);
				}
				player.setDataSource(fp.getAbsolutePath());
			}
			// STARTING is set before the blocking prepare, so a later readyPlayer for the same
			// file treats it as ready.
			this.setState(STATE.MEDIA_STARTING);
			player.setOnPreparedListener(this);
			player.prepare();
			// Get duration
			this.duration = getDurationInSeconds();
		}
	}

	/**
	 * The last percentage sent. startProgress sets it to -1 so the first tick always sends.
	 */
	int progressPercent;

	Thread progressThread;

	/**
	 * A new thread is created only when none exists. The thread clears progressThread itself when
	 * it ends.
	 */
	void startProgress() {
		this.progressPercent = -1;
		synchronized (this) {
			if (progressThread == null) {
				try {
					this.createProgressThread();
					if (progressThread != null) {
						progressThread.start();
					}
				} catch (Throwable ex) {
					ex.printStackTrace();
				}
			}
		}
	}

	/**
	 * Wakes a progress thread waiting on this object so it rechecks the state. The call needs this
	 * object's monitor, and any exception it throws is ignored.
	 */
	void stopProgress() {
		try {
			this.notifyAll();
		} catch (Throwable ex) {
			// ignore
		}
	}

	synchronized void sendProgress() {
		if (callbackId != null && this.player != null) {

			int dura = this.player.getDuration();
			if (dura > 0) {
				int pos = this.player.getCurrentPosition();
				int prev = this.progressPercent;
				// Integer percentage: position 30500 of 61000 ms gives 50. A message is sent only
				// when it changes, so at most about one per percent.
				this.progressPercent = pos * 100 / dura;
				if (prev != this.progressPercent) {
					Map<String, Integer> value = new HashMap<String, Integer>();
					value.put("totalTime", dura);
					value.put("progTime", pos);
					this.apps.getWebView().sendPluginResult("progress", value, this.callbackId, 0);
				}
			}
		}
	}

	/**
	 * Double-checked creation under this object's lock. The thread loops while state is RUNNING,
	 * and each 500 ms wait on this object can be cut short by stopProgress. It is a daemon at
	 * minimum priority.
	 */
	protected void createProgressThread() {
		if (progressThread == null) {
			synchronized (this) {
				if (progressThread == null) {
					progressThread = new Thread() {
						@Override
						public void run() {
							try {
								for (; state == STATE.MEDIA_RUNNING && progressThread != null;) {
									sendProgress();
									synchronized (AudioPlayer.this) {
										try {
											AudioPlayer.this.wait(500);
										} catch (Throwable ex) {
											// ignore
										}
									}
								}

							} finally {
								synchronized (AudioPlayer.this) {
									// Clearing the field under the lock lets startProgress create
									// a fresh thread later.
									progressThread = null;
								}
							}
						}
					};
					progressThread.setDaemon(true);
					progressThread.setPriority(Thread.MIN_PRIORITY);
				}
			}
		}
	}
}
