package dortator.pda.media;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

@SuppressLint("NewApi")
public class MediaUtils {

	/**
	 * Opens the picture in the system viewer. A bare path and a content://localfile.&lt;package&gt;/
	 * uri are handed on as file uris, as MediaPlugin.playVideo does.
	 */
	public static void viewPicture(Uri uri, Context ctx) {
		String url = uri.toString();
		String localFilePrfix = "content://localfile." + ctx.getPackageName() + "/";
		if (url.startsWith(localFilePrfix)) {
			uri = Uri.fromFile(new File(url.substring(localFilePrfix.length() - 1)));
		} else if (uri.getScheme() == null) {
			uri = Uri.fromFile(new File(url));
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(uri, "image/*");
		if (!(ctx instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		ctx.startActivity(intent);
	}

	/**
	 * Joins video files one after the other into an mp4 file. The tracks of the first file
	 * (one video, one audio) are kept; each later file's samples follow the end of the one before.
	 *
	 * @param deleteFiles if to delete the joined files afterwards
	 */
	public static void mergeVideo(File toFile, File[] files, boolean deleteFiles) throws IOException {
		MediaMuxer muxer = new MediaMuxer(toFile.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
		try {
			// "video/" or "audio/" -> muxer track
			Map<String, Integer> tracks = new HashMap<String, Integer>();
			ByteBuffer buf = ByteBuffer.allocate(1 << 20);
			MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
			long startUs = 0;
			for (int n = 0; n < files.length; n++) {
				MediaExtractor extractor = new MediaExtractor();
				try {
					extractor.setDataSource(files[n].getAbsolutePath());
					if (n == 0) {
						for (int i = 0; i < extractor.getTrackCount(); i++) {
							MediaFormat format = extractor.getTrackFormat(i);
							String kind = format.getString(MediaFormat.KEY_MIME).substring(0, 6);
							if (!tracks.containsKey(kind)) {
								if (kind.equals("video/") && format.containsKey(MediaFormat.KEY_ROTATION))
									muxer.setOrientationHint(format.getInteger(MediaFormat.KEY_ROTATION));
								tracks.put(kind, muxer.addTrack(format));
							}
						}
						muxer.start();
					}
					long endUs = startUs;
					// one track at a time
					for (int i = 0; i < extractor.getTrackCount(); i++) {
						MediaFormat format = extractor.getTrackFormat(i);
						Integer track = tracks.get(format.getString(MediaFormat.KEY_MIME).substring(0, 6));
						if (track == null)
							continue;
						if (format.containsKey(MediaFormat.KEY_DURATION))
							endUs = Math.max(endUs, startUs + format.getLong(MediaFormat.KEY_DURATION));
						extractor.selectTrack(i);
						for (;;) {
							buf.clear();
							int size = extractor.readSampleData(buf, 0);
							if (size < 0)
								break;
							// as the platform does since API 21
							buf.position(0);
							buf.limit(size);
							info.set(0, size, startUs + extractor.getSampleTime(), extractor.getSampleFlags());
							muxer.writeSampleData(track, buf, info);
							endUs = Math.max(endUs, info.presentationTimeUs + 1);
							extractor.advance();
						}
						extractor.unselectTrack(i);
					}
					startUs = endUs;
				} finally {
					extractor.release();
				}
			}
			muxer.stop();
		} finally {
			muxer.release();
		}
		if (deleteFiles) {
			for (File f : files)
				f.delete();
		}
	}
}
