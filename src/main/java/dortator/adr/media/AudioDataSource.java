package dortator.adr.media;

/**
 * 音频数据挖据取者
 * 
 * 
 */
public interface AudioDataSource {
	/**
	 * 取音频采样频率
	 */
	int getAudioSampleRate();

	/**
	 * 取音播放通配
	 */
	int getPlayingChannelConfig();

	/**
	 * 取音频格式
	 */
	int getAudioFormat();

	/**
	 * 取音频最小缓冲区容量
	 */
	int getAudioMinBufferSize();

	/**
	 * 取音频数据<tt>
	 * <p>
	 * 线程将会被阻塞到可取到数据为止。
	 * An interrupt ends the wait with null.
	 */
	byte[] nextAudioSamples();

}
