/*
 * Describes one image shown in a list: its URL or media Uri, the views attached to it, selection
 * state and a lazily decoded bitmap. getBitmap decodes from the resolved file path, using
 * getImageScale to choose a power-of-two sample size relative to the view size. That sample size
 * is cached after it is first computed.
 */
package dortator.adr.image;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import dortator.adr.util.FileHelper;

public class ImageInfo {
	/**
	 * original uri string. It may be like : "file:*","/mnt/sdcard*",
	 * "content://media/external/images/media/*"
	 */
	public final String url;
	public final String filePath;
	public final Uri uri;
	public int imgRotate;
	public boolean selected;
	public ImageView imageView;
	public View selectedThumbView;
	public View itemLayout;
	public Bitmap bitmap;
	public Object extInfo;
	public long origId;

	public ImageInfo(String url, Activity activity, int viewWidth, int viewHeight) {
		this.url = url;
		this.uri = url == null ? null : Uri.parse(url);
		if (url != null && (url.indexOf("://") < 0 || url.startsWith("file:/"))) {
			this.filePath = FileHelper.getRealPath(url, activity);
		} else {
			this.filePath = null;
		}
		this.maxViewWidth = viewWidth;
		this.maxViewHeight = viewHeight;
	}

	/**
	 * Built from a Uri, the item has no file path and a zero view size, so getImageScale returns 0
	 * without decoding.
	 */
	public ImageInfo(Uri mediaUri) {
		this.uri = mediaUri;
		this.url = mediaUri == null ? null : mediaUri.toString();
		this.filePath = null;
		this.maxViewWidth = 0;
		this.maxViewHeight = 0;
	}

	final int maxViewWidth;
	final int maxViewHeight;
	private int inSampleSize;

	protected int getImageScale() {
		// A zero view width disables scaling, and a positive cached sample size is reused without
		// decoding the bounds again.
		if (this.inSampleSize > 0 || maxViewWidth == 0)
			return this.inSampleSize;
		BitmapFactory.Options option = new BitmapFactory.Options();
		// Decodes only the image dimensions, allocating no pixels.
		option.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(this.filePath, option);
		int scaleCur = 1;
		// Doubles the scale while either scaled side is at least twice the view size. Example: a
		// 4000x3000 image in a 500x500 view gives widths 4000, 2000, 1000 (each ≥1000), then 500
		// at scale 8, with height 375, so the result is 8.
		while ((option.outWidth / scaleCur) >= (maxViewWidth * 2) || (option.outHeight / scaleCur) >= (maxViewHeight * 2)) {
			scaleCur *= 2;
		}
		this.inSampleSize = scaleCur;
		return scaleCur;
	}

	public Bitmap getBitmap(boolean buf) {
		// Once a bitmap is buffered it is returned regardless of buf.
		if (this.bitmap != null)
			return this.bitmap;
		BitmapFactory.Options option = new BitmapFactory.Options();
		option.inSampleSize = getImageScale();
		Bitmap bt;
		// With buf false the decoded bitmap is returned but not kept, so every such call decodes
		// the file again.
		if (!buf) {
			bt = BitmapFactory.decodeFile(this.filePath, option);
		} else {
			bitmap = bt = BitmapFactory.decodeFile(this.filePath, option);
		}
		return bt;
	}

}
