/*
 * Receives camera frames and tries to decode a barcode from a centered square of each one,
 * reporting decoded text to the activity. Each frame starts its own low-priority thread. An atomic
 * counter lets only one decode run at a time, and frames that arrive meanwhile are dropped. Frames
 * are read as planar YUV with the luminance plane first.
 */
package dortator.adr.barcode.scan;

import android.graphics.Rect;

import java.util.concurrent.atomic.AtomicInteger;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import dortator.adr.image.ImageData;
import dortator.adr.media.VideoDataTarget;

public class ZXingBarcodeRecognizeVodeoDataTarget implements VideoDataTarget {
	public static String TAG = "ZXingBarcodeRecognize";
	final BarcodeCaptureActivity activity;
	final long startTime = System.currentTimeMillis();
	/**
	 * 0 when idle and 1 while a decode runs. It is taken by compareAndSet and released in finally,
	 * including on the early returns.
	 */
	private final AtomicInteger lockCount = new AtomicInteger();
	private final MultiFormatReader multiFormatReader;

	ZXingBarcodeRecognizeVodeoDataTarget(final BarcodeCaptureActivity activity) {
		this.activity = activity;
		multiFormatReader = new MultiFormatReader();
	}

	@Override
	public void putVideoImage(final ImageData data) {
		Thread th = new Thread() {
			@Override
			public void run() {
				recorgnize(data);
			}
		};
		th.setPriority(Thread.MIN_PRIORITY);
		th.start();
	}

	private void recorgnize(ImageData data) {
		if (!lockCount.compareAndSet(0, 1))
			return;
		try {
			PlanarYUVLuminanceSource source = buildLuminanceSource(data);
			if (source == null)
				return;
			Result rawResult = null;
			BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
			try {
				// A ReaderException only means this frame held no readable code. The reader is
				// reset either way before the next frame.
				rawResult = multiFormatReader.decodeWithState(bitmap);
			} catch (ReaderException re) {
				// continue
			} finally {
				multiFormatReader.reset();
			}
			if (rawResult == null)
				return;
			// onScanResult moves the work to the UI thread itself.
			activity.onScanResult(rawResult.getText());
		} catch (Throwable e) {
			e.printStackTrace();
		} finally {
			lockCount.decrementAndGet();
		}
	}

	/**
	 * For a 640x480 frame the side is 360, so the rect runs from (140, 60) to (500, 420).
	 */
	Rect getFramingRectInPreview(ImageData imgData) {
		int width = imgData.getWidth();
		int height = imgData.getHeight();
		int size = Math.min(width, height);
		size = ScanUtils.findPreviewBarSize(size);
		int x = (width - size) / 2;
		int y = (height - size) / 2;
		return new Rect(x, y,x + size,y + size);
	}

	public PlanarYUVLuminanceSource buildLuminanceSource(ImageData imgData) {
		// There is no source, and so no decode, until the activity has created its viewfinder.
		if (activity.viewfinderView != null) {
			byte[] data = imgData.getImageData();
			int width = imgData.getWidth();
			int height = imgData.getHeight();
			Rect rect = getFramingRectInPreview(imgData);
			if (rect != null) {
				activity.viewfinderView.getFramingRectInPreview();
				// Crops the luminance to the centered square; false means no horizontal flip.
				return new PlanarYUVLuminanceSource(data, width, height, rect.left, rect.top, rect.width(), rect.height(), false);
			}
		}
		return null;
	}
}
