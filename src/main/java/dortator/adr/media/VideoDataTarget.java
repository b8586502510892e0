/*
 * Accepts video frames pushed by a producer one at a time.
 */
package dortator.adr.media;

import dortator.adr.image.ImageData;

/**
 * 视频数据目标
 */
public interface VideoDataTarget {
	void putVideoImage(ImageData imageData);
}
