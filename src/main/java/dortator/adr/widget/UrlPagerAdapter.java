/*
 * Fills each gallery page from a url that FileHelper.openURL opens. The page comes back empty at
 * once, and a new thread reads the whole stream into memory. That thread decodes the bytes twice,
 * first for the size and then at the sample size from sampleOptions. It then posts the bitmap to
 * the page.
 */
package dortator.adr.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.ViewGroup;

import java.io.InputStream;
import java.util.List;

import dortator.adr.logger.Logger;
import dortator.adr.util.FileHelper;
import dortator.adr.view.TouchImageView;
import dortator.commons.io.IOStreamUtils;

/**
 * Pages of pictures given by urls (http, content...), each loaded on its own thread.
 */
public class UrlPagerAdapter extends BasePagerAdapter {

	public UrlPagerAdapter(Context context, List<String> urls) {
		super(context, urls);
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		final TouchImageView view = newPage(container);
		final String url = mResources.get(position);
		new Thread() {
			@Override
			public void run() {
				Bitmap bitmap = null;
				try {
					InputStream is = FileHelper.openURL(mContext, url);
					byte[] data;
					try {
						data = IOStreamUtils.toByteArray(is);
					} finally {
						// Closing in finally releases the stream even when the read throws.
						is.close();
					}
					BitmapFactory.Options bounds = new BitmapFactory.Options();
					bounds.inJustDecodeBounds = true;
					BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
					bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, sampleOptions(bounds));
				} catch (Throwable e) {
					// Any failure, including an out-of-memory error, is only logged, leaving
					// bitmap null, so the page is still set, to no image.
					Logger.e("UrlPagerAdapter", url, e);
				}
				final Bitmap loaded = bitmap;
				// setImageBitmap has to run on the view's UI thread, hence the post.
				view.post(new Runnable() {
					@Override
					public void run() {
						view.setImageBitmap(loaded);
					}
				});
			}
		}.start();
		return view;
	}
}
