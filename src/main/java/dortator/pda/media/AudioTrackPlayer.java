/*
 * Plays PCM frames pulled from an AudioDataSource through an AudioTrack on the voice-call stream,
 * on a minimum-priority thread. start builds a track from the source's rate, channel, format and
 * buffer size, starts it, turns on in-call speaker output and launches run. run writes frames
 * until the track leaves PLAYING or the source returns null, then stops and releases the track.
 * stop only stops the track; release is left to the running thread.
 */
package dortator.pda.media;

import android.content.Context;
import android.media.AudioManager;
import android.media.AudioTrack;

import dortator.adr.logger.Logger;
import dortator.adr.media.AudioDataSource;

/**
 * audioTrack播放
 */
public class AudioTrackPlayer implements Runnable {
	private AudioTrack audioTrack;

	final AudioDataSource audioSource;
	final Context ctx;

	public AudioTrackPlayer(Context ctx, AudioDataSource audioSource) {
		this.ctx = ctx;
		this.audioSource = audioSource;
	}

	// 初始化播放器函数
	private void initAudioTrack() {
		// A previous track that has not stopped is stopped before it is replaced. Errors from
		// stopping are ignored. Its thread then ends and releases it.
		if (audioTrack != null && (audioTrack.getPlayState() != AudioTrack.PLAYSTATE_STOPPED)) {
			try {
				audioTrack.stop();
			} catch (Throwable ex) {
				// ignore
			}
		}

		int minBufferSize = audioSource.getAudioMinBufferSize();
		int sampleRateInHz = audioSource.getAudioSampleRate();

		// MODE_STREAM lets run feed frames with write as they arrive instead of loading one static
		// buffer.
		int streamType = AudioManager.STREAM_VOICE_CALL;
		int mode = AudioTrack.MODE_STREAM;
		audioTrack = new AudioTrack(streamType, sampleRateInHz, audioSource.getPlayingChannelConfig(), audioSource.getAudioFormat(), minBufferSize,
				mode);
	}

	/**
	 * Volume is raised to the stream maximum only when the speakerphone was off. Errors are
	 * printed and ignored.
	 */
	void openSpeaker() {
		try {
			AudioManager audioManager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
			audioManager.setMode(AudioManager.MODE_IN_CALL);
			if (!audioManager.isSpeakerphoneOn()) {

				audioManager.setSpeakerphoneOn(true);

				audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL),
						0);

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void run() {
		// Each thread keeps the track it was started with, so a later start() does not hand it the
		// new one.
		AudioTrack audioTrack = this.audioTrack;
		try {
			Logger.i("AudioTrackPlayer", "开始播放数据....");
			// 播放接收的音频
			while (audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
				// A null frame ends playback; an empty one is skipped.
				byte[] soundFrame = audioSource.nextAudioSamples();
				if (soundFrame == null) {
					break;
				}
				if (soundFrame.length > 0) {
					Logger.i("AudioTrackPlayer...", "播放数据 size = " + soundFrame.length);
					audioTrack.write(soundFrame, 0, soundFrame.length);
				}
			}

			Logger.i("AudioTrackPlayer", "结束播放数据");

		} finally {
			try {
				audioTrack.stop();
			} catch (Throwable ex) {
				// ignore
			}
			audioTrack.release();
		}
	}

	public void start() {
		initAudioTrack();
		audioTrack.play();

		openSpeaker();

		Thread t = new Thread(this);
		t.setPriority(Thread.MIN_PRIORITY);
		t.start();
	}

	public boolean isInPlaying() {
		return (audioTrack != null && audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING);
	}

	/**
	 * The thread notices the stop after its current read or write returns.
	 */
	public void stop() {
		if (audioTrack != null && audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
			audioTrack.stop();
		}
	}

}
