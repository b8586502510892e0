package dortator.pda.media;

import android.media.AudioRecord;
import android.media.MediaRecorder;

import dortator.adr.logger.Logger;
import dortator.adr.media.AudioDataTarget;

/**
 * Reads raw microphone samples on its own thread and passes each chunk to the data target. start()
 * must run first, because run() assumes audioRecord is already set.
 */
public class AudioDataRecorder implements Runnable {
	private AudioRecord audioRecord;

	// 音频源：音频输入-麦克风
	private final static int audioSource = MediaRecorder.AudioSource.MIC;

	final AudioDataTarget dataTarget;

	public AudioDataRecorder(AudioDataTarget dataTarget) {
		this.dataTarget = dataTarget;
	}

	// 初始化录音器函数
	private void initAudioRecord() {
		// A recorder that is still recording is stopped before it is replaced. Its thread then ends
		// and releases it.
		if (audioRecord != null && audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
			audioRecord.stop();
		}
		audioRecord = new AudioRecord(audioSource, dataTarget.getAudioSampleRate(), dataTarget.getRecordingChannelConfig(),
				dataTarget.getAudioFormat(), dataTarget.getAudioMinBufferSize());
	}

	public void run() {
		// Each thread keeps the recorder it was started with, so a later start() does not hand it
		// the new one.
		AudioRecord audioRecord = this.audioRecord;
		int bufferSize = dataTarget.getAudioMinBufferSize();// 缓冲区字节大小
		byte[] soundFrame = new byte[bufferSize];
		try {
			Logger.i("AudioDataRecorder", "开始录制音频");
			// 开始录制，同时读取音频数据
			while (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
				int readsize = audioRecord.read(soundFrame, 0, bufferSize);
				// Results of zero or less (no data or an error code) are not forwarded.
				if (readsize > 0) {
					dataTarget.putAudioSamples(soundFrame, readsize);
				}
			}

			Logger.i("AudioDataRecorder", "结束录制音频");

		} finally {
			try {
				audioRecord.stop();
			} catch (Throwable ex) {
				// ignore
			}
			audioRecord.release();
		}
	}

	public void start() {
		initAudioRecord();
		// Recording starts before the thread does, so the loop's first check sees
		// RECORDSTATE_RECORDING instead of exiting at once.
		audioRecord.startRecording();
		Thread t = new Thread(this);
		t.setPriority(Thread.MIN_PRIORITY);
		t.start();
	}

	public boolean isInRecording() {
		return (audioRecord != null && audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING);
	}

	public void stop() {
		if (audioRecord != null && audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
			audioRecord.stop();
		}
	}

}
