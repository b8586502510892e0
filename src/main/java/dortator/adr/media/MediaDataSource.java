/*
 * Immutable description of one media source to play: either a URL with optional request headers
 * (type 0) or a frame-supplying VideoDataSource (type 1), with the other kind's fields left null.
 */
package dortator.adr.media;

import java.util.Map;

/**
 * 媒体播放数据源
 * 表示要播放的一路媒体(音频/视频)来源(统一资源定位)或视频帧数据源
 */
public class MediaDataSource {
	public int getType() {
		return type;
	}
	public String getUrl() {
		return url;
	}
	public Map<String, ?> getHeader() {
		return headers;
	}
	public MediaDataSource(String url) {
		this.type = 0;
		this.url = url;
		headers = null;
		this.videoDataSource = null;
	}
	@SuppressWarnings("unchecked")
	public MediaDataSource(String url, Map<String, ?> headers) {
		this.type = 0;
		this.url = url;
		this.headers = (Map<String, String>) headers;
		this.videoDataSource = null;
	}
	public MediaDataSource(VideoDataSource videoDataSource) {
		this.type = 1;
		this.videoDataSource = videoDataSource;
		this.url = null;
		this.headers = null;
	}
	@Override
	public String toString() {
		// Returns null for a frame source, because only the URL constructors set url.
		return url;
	}
	public final int type;
	public final String url;
	public final Map<String, String> headers;
	public final VideoDataSource videoDataSource;
}
