/*
 * Stand-in for the Weibo share SDK (not served by any registry): only the members this app calls.
 */
package com.sina.weibo.sdk.api;

import android.graphics.Bitmap;

public class ImageObject {
	public byte[] imageData;

	public void setImageObject(Bitmap bitmap) {
		imageData = WebpageObject.toPng(bitmap);
	}
}
