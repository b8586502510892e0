/*
 * Holds raw image bytes together with their format code, dimensions and orientation, and
 * toYuvImage wraps the bytes in an Android YuvImage.
 */
package dortator.adr.image;

import android.annotation.SuppressLint;
import android.graphics.YuvImage;

@SuppressLint("NewApi")
public class ImageData {
	private byte[] imageData;
	private int format;
	private int width;
	private int height;
	private int orientation;

	public ImageData(byte[] imageData, int format, int width, int height, int orientation) {
		this.imageData = imageData;
		this.format = format;
		this.width = width;
		this.height = height;
		this.orientation = orientation;
	}

	public byte[] getImageData() {
		return imageData;
	}

	public int getImageFormat() {
		return format;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	/**
	 * Get the orientation.
	 * 
	 * @return int
	 */
	public int getOrientation() {
		return orientation;
	}

	/**
	 * @return YuvImage
	 */
	public YuvImage toYuvImage() {
		// Null strides let YuvImage derive row strides from width and format. YuvImage accepts
		// only NV21 and YUY2 and throws IllegalArgumentException for other formats. Orientation is
		// not applied here.
		return new YuvImage(imageData, format, width, height, null);
	}

}
