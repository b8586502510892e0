/*
 * Supplies video frames to a consumer one at a time.
 */
package dortator.adr.media;

import dortator.adr.image.ImageData;

/**
 * 视频数据源
 */
public interface VideoDataSource {
	ImageData nextVideoImage();
}
