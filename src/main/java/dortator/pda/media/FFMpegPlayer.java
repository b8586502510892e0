/*
 * Java side of a native ffmpeg player whose handle is kept in jniMediaPlayer, with 0 meaning none.
 * setDisplay and setDataSource must come before start, which creates the native player from the
 * url and asks it for the audio frequency. An AudioTrack is built only for a positive frequency,
 * then surface and track go to the native side through setOutput. The native start call runs on a
 * new thread, and "Stop Play" is logged when it returns. setDataSource and destroy release both
 * the track and the native player.
 */
package dortator.pda.media;

import android.annotation.SuppressLint;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.view.Surface;
import android.view.SurfaceHolder;

import dortator.adr.logger.Logger;

@SuppressLint("NewApi")
public class FFMpegPlayer {
	final static String TAG = "FFMpegPlayer";

	long jniMediaPlayer;

	/**
	 * Defaults to 44100 and is replaced by the stream's audio frequency in initJniMediaPlayer.
	 */
	int frequency = 44100;
	final static int channelConfiguration = AudioFormat.CHANNEL_OUT_STEREO;
	final static int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;

	AudioTrack audioTrack;

	SurfaceHolder holder;

	void initAudio() {
		// The minimum buffer for the current frequency in stereo 16-bit PCM is used as the track
		// buffer.
		int playBufSize = AudioTrack.getMinBufferSize(frequency, channelConfiguration, audioEncoding);

		// 指定流的类型
		int streamType = AudioManager.STREAM_MUSIC;
		// 指定采样率（MPEG音频采样率，例如44100Hz） ，单位:Hz
		int sampleRateInHz = frequency;
		// 指定音频量化位数
		int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
		// 流模式
		int mode = AudioTrack.MODE_STREAM;
		audioTrack = new AudioTrack(streamType, sampleRateInHz, channelConfiguration, audioFormat, playBufSize, mode);
		audioTrack.setStereoVolume(0.7f, 0.7f);
	}

	public void setDisplay(SurfaceHolder holder) {
		this.holder = holder;
	}

	String url;

	/**
	 * The current player is torn down so that the next start builds a native player for the new
	 * url.
	 */
	public void setDataSource(String url) {
		destroy();
		this.url = url;
	}

	public void destroy() {
		if (audioTrack != null) {
			try {
				audioTrack.stop();
			} catch (Throwable e) {
			}
			audioTrack.release();
		}
		if (jniMediaPlayer != 0) {
			destroy(jniMediaPlayer);
		}
		// The handle is zeroed so the native player is never destroyed twice. The released track
		// is dropped only after the native player that writes to it.
		jniMediaPlayer = 0;
		audioTrack = null;
	}

	void initJniMediaPlayer() {
		if (jniMediaPlayer != 0) {
			destroy();
		}
		jniMediaPlayer = newPlayer(this.url);
		if (jniMediaPlayer != 0) {
			// A frequency of 0 or less means no audio stream was found.
			frequency = getAudioFrequency(jniMediaPlayer);
			Logger.i(TAG, "【initJniMediaPlayer】frequency = " + frequency);

			if (frequency > 0) {
				// 如果从视频中无法解析到音频，则不需要播放音频，也就不要初始化音频输出
				initAudio();
			}
			// audioTrack is passed as it stands. It is null when no audio was found, since destroy
			// releases any earlier track.
			setOutput(jniMediaPlayer, this.holder.getSurface(), this.audioTrack);
		}
	}

	public void start() {
		if (jniMediaPlayer == 0) {
			// Without a surface or url, or when the native player cannot be created, start returns
			// silently.
			if (holder == null || url == null) {
				return;
			}
			initJniMediaPlayer();
			if (jniMediaPlayer == 0) {
				return;
			}
		}
		// The track is started before the native start call so that audio written by the native
		// side can play.
		Thread t = new Thread() {
			@Override
			public void run() {
				Logger.i(TAG, "Start Play " + url);
				if (audioTrack != null) {
					audioTrack.play();
				}
				FFMpegPlayer.start(jniMediaPlayer);

				Logger.i(TAG, "Stop Play " + url);
			}
		};
		t.start();
	}

	public void stop() {
		stop(this.jniMediaPlayer);
	}

	/**
	 * Needs an audio track, which exists only after start on a stream with audio.
	 */
	public void write(byte[] data) {
		Logger.i(TAG, "Write size=" + data.length);
		audioTrack.write(data, 0, data.length);
	}

	private static native long newPlayer(String videoName);

	private static native void destroy(long jniMediaPlayerHandle);

	private static native void start(long jniMediaPlayerHandle);

	/**
	 * Instance method, so the native side receives this object as well as the handle.
	 */
	private native void setOutput(long jniMediaPlayerHandle, Surface surface, AudioTrack audioTrack);

	private static native void stop(long jniMediaPlayerHandle);

	private static native int getAudioFrequency(long jniMediaPlayerHandle);

	static {
		// 加载第三方C库
		System.loadLibrary("ffmpeg");
		// 加载JNI C库
		System.loadLibrary("ffmpeg-jni");
	}
}
