/*
 * Passes PCM chunks from a producer to a consumer through a ring of 256 byte-array slots. It
 * reports one fixed format: 44100 Hz, mono, 16-bit. putAudioSamples copies each chunk into the
 * slot at endPos and wakes any waiting thread. nextAudioSamples waits on the object's monitor
 * until the slot at startPos holds data, then empties that slot. When the ring is full, a put
 * drops the oldest chunk by moving startPos forward. Every index change happens under the same
 * lock.
 */
package dortator.adr.media;

import android.media.AudioFormat;

import dortator.adr.logger.Logger;

/**
 * 音频数据中转缓冲区
 * 
 * 
 */
public class AudioDataBuffer implements AudioDataSource, AudioDataTarget {

	final int audioSampleRate = 44100;

	final int outChannelConfig = AudioFormat.CHANNEL_OUT_MONO;
	final int inChannelConfig = AudioFormat.CHANNEL_IN_MONO;
	final int audioFormat = AudioFormat.ENCODING_PCM_16BIT;

	/**
	 * 缓冲区大小数位
	 */
	final int BufferSizeBits = 8;
	/**
	 * The slot count is 256, and the mask 255 wraps indexes: (255 + 1) & 255 = 0.
	 */
	final int MaxBufferSize = (1 << BufferSizeBits);
	final int MaxBufferSizeM = (MaxBufferSize - 1);
	final byte[][] buffers = new byte[MaxBufferSize][];

	/**
	 * 缓冲区有效数据开始位置
	 */
	int startPos;
	/**
	 * 缓冲区有效空闲结束位置
	 */
	int endPos;

	@Override
	public int getAudioSampleRate() {
		return audioSampleRate;
	}

	@Override
	public int getRecordingChannelConfig() {
		return inChannelConfig;
	}

	@Override
	public int getPlayingChannelConfig() {
		return outChannelConfig;
	}

	@Override
	public int getAudioFormat() {
		return audioFormat;
	}

	@Override
	public int getAudioMinBufferSize() {
		// It returns the larger of the playback and recording minimums, so one size suits both
		// directions.
		int size1 = android.media.AudioTrack.getMinBufferSize(audioSampleRate,
				outChannelConfig, audioFormat);
		int size2 = android.media.AudioRecord.getMinBufferSize(audioSampleRate,
				inChannelConfig, audioFormat);
		Logger.i("AudioDataBuffer", "audioSampleRate=" + audioSampleRate
				+ ",outChannelConfig=" + outChannelConfig + ",inChannelConfig="
				+ inChannelConfig + ",audioFormat" + audioFormat + ";size1="
				+ size1 + ",size2=" + size2);
		return size1 > size2 ? size1 : size2;
	}

	/**
	 * No notify is sent here, so a thread already waiting in nextAudioSamples keeps waiting for
	 * the next put.
	 */
	public void clear() {
		synchronized (this) {
			startPos = endPos = 0;
			for (int i = 0; i < buffers.length; i++) {
				buffers[i] = null;
			}
		}
	}

	@Override
	public void putAudioSamples(byte[] buffer, int size) {
		if (size <= 0)
			return;
		synchronized (this) {
			// 待写下的有效区与当起有效区有重叠，推移当前有效区前端
			if (startPos == endPos && buffers[startPos] != null) {
				startPos = (startPos + 1) & MaxBufferSizeM;
			}
			// 写下数据、推移待写入下区后端
			byte[] samples = new byte[size];
			// The copy lets the caller reuse its buffer. A size larger than buffer.length makes
			// System.arraycopy throw.
			System.arraycopy(buffer, 0, samples, 0, size);
			buffers[endPos] = samples;
			endPos = (endPos + 1) & MaxBufferSizeM;
			// 通知可取数据
			try {
				notifyAll();
			} catch (Throwable ex) {
			}
		}
	}

	@Override
	public byte[] nextAudioSamples() {
		synchronized (this) {
			byte[] samples;
			for (;;) {
				samples = buffers[startPos];
				if (samples != null) {
					buffers[startPos] = null;
					break;
				}
				try {
					// Blocks until a put fills this slot. An interrupt ends the wait with null,
					// the end of data, and stays set on the thread.
					wait();
				} catch (InterruptedException ex) {
					Thread.currentThread().interrupt();
					return null;
				}
			}
			// The taken slot has already been nulled, so moving forward also frees it for the
			// producer.
			startPos = (startPos + 1) & MaxBufferSizeM;
			return samples;
		}
	}
}
