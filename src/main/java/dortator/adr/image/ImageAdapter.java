/*
 * Base list adapter over a fixed ImageInfo array. Count and items come straight from the array,
 * and the position doubles as the item id. Building the item views is left to subclasses.
 */
package dortator.adr.image;

import android.content.Context;
import android.widget.BaseAdapter;

public abstract class ImageAdapter extends BaseAdapter {
	protected final Context mContext;
	public final ImageInfo[] imagesInfo;

	public ImageAdapter(Context c, ImageInfo[] imagesInfo) {
		mContext = c;
		this.imagesInfo = imagesInfo;
	}

	@Override
	public int getCount() {
		return this.imagesInfo.length;
	}

	@Override
	public Object getItem(int position) {
		return this.imagesInfo[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

}
