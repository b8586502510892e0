package dortator.adr.media;

/**
 * 音频数据目标
 * 
 * 
 */
public interface AudioDataTarget {

	/**
	 * 取音频采样频率
	 */
	int getAudioSampleRate();

	/**
	 * 取音频录制通道
	 */
	int getRecordingChannelConfig();

	/**
	 * 取音频格式
	 */
	int getAudioFormat();

	/**
	 * 取音频最小缓冲区
	 */
	int getAudioMinBufferSize();

	/**
	 * 写 PCM 数据
	 * 
	 * @param buffer
	 *            缓冲区.
	 * @param size
	 *            PCM 采样数量.(采样字节数)
	 */
	void putAudioSamples(byte[] buffer, int size);

}
