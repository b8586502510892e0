/*
 * Fills each gallery page from a file path on the calling thread. The picture is decoded twice:
 * first for its size only, then at the sample size that sampleOptions picks from that size.
 */
package dortator.adr.widget;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.ViewGroup;

import java.util.List;

import dortator.adr.view.TouchImageView;

/**
 * Pages of pictures given by file paths.
 */
public class FilePagerAdapter extends BasePagerAdapter {

	public FilePagerAdapter(Context context, List<String> filePaths) {
		super(context, filePaths);
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		TouchImageView view = newPage(container);
		String path = mResources.get(position);
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		// With inJustDecodeBounds set, this only fills bounds.outWidth and outHeight, and its
		// return value is not kept.
		BitmapFactory.decodeFile(path, bounds);
		view.setImageBitmap(BitmapFactory.decodeFile(path, sampleOptions(bounds)));
		return view;
	}
}
