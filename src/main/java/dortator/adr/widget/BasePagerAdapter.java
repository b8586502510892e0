package dortator.adr.widget;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.support.v4.view.PagerAdapter;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import dortator.adr.view.TouchImageView;

/**
 * Pages of a GalleryViewPager, one TouchImageView a picture. The page shown becomes the pager's
 * mCurrentView.
 */
public class BasePagerAdapter extends PagerAdapter {
	protected final List<String> mResources;
	protected final Context mContext;
	protected View.OnClickListener onImageClickListener;

	public BasePagerAdapter(Context context, List<String> resources) {
		this.mContext = context;
		this.mResources = resources;
	}

	public void setOnImageClickListener(View.OnClickListener listener) {
		this.onImageClickListener = listener;
	}

	@Override
	public int getCount() {
		return mResources.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		super.setPrimaryItem(container, position, object);
		((GalleryViewPager) container).mCurrentView = (TouchImageView) object;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	/** A new, still empty page in the container. */
	protected TouchImageView newPage(ViewGroup container) {
		TouchImageView view = new TouchImageView(mContext);
		view.setOnClickListener(onImageClickListener);
		container.addView(view);
		return view;
	}

	/**
	 * Decode options for a picture of the bounds given: halves it until it is under twice the
	 * screen size.
	 */
	protected BitmapFactory.Options sampleOptions(BitmapFactory.Options bounds) {
		DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inSampleSize = 1;
		while (bounds.outWidth / opts.inSampleSize >= dm.widthPixels * 2 || bounds.outHeight / opts.inSampleSize >= dm.heightPixels * 2) {
			opts.inSampleSize *= 2;
		}
		return opts;
	}
}
