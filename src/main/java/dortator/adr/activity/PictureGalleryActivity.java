/*
 * Shows the image URIs passed as "ImageURLS" in a swipeable pager, starting at "SelectedIdx",
 * under a top bar that hides itself three seconds after being shown. Tapping an image shows the
 * bar again if it is hidden. Page changes update selectedIndex and the page indicator. The hide is
 * posted through a holder object, so onDestroy can cut the pending runnable's reference to the
 * bar.
 */
package dortator.adr.activity;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

import dortator.adr.util.FileHelper;
import dortator.adr.view.TouchImageView;
import dortator.adr.widget.BasePagerAdapter;
import dortator.adr.widget.FilePagerAdapter;
import dortator.adr.widget.GalleryViewPager;
import dortator.adr.widget.UrlPagerAdapter;

public class PictureGalleryActivity extends AbsPictureViewActivity implements ViewPager.OnPageChangeListener {
	GalleryViewPager mViewPager;
	RelativeLayout topLayout;

	private final Handler mHandler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		loadImageInfo(0, 0);

		Bundle bundle = getIntent().getExtras();
		String[] imgURIs = (String[]) bundle.get("ImageURLS");

		if (imgURIs == null) {
			imgURIs = new String[0];
		}

		String uriS = null;
		if (imgURIs.length > 0) {
			uriS = imgURIs[0];
		}

		BasePagerAdapter mAdapter;
		if (uriS == null || uriS.indexOf("file:") >= 0 || uriS.indexOf("://") < 0) {
			List<String> urlList = new ArrayList<String>();

			for (String s : imgURIs) {
				urlList.add(FileHelper.getRealPath(s, this));
			}

			mAdapter = new FilePagerAdapter(this, urlList);
		} else {

			List<String> urlList = new ArrayList<String>();

			for (String s : imgURIs) {
				urlList.add(s);
			}

			mAdapter = new UrlPagerAdapter(this, urlList);
		}
		mAdapter.setOnImageClickListener(this);

		mViewPager = new GalleryViewPager(this);
		// Keeps up to three pages on each side of the current one alive.
		mViewPager.setOffscreenPageLimit(3);
		mViewPager.setAdapter(mAdapter);
		mViewPager.setOnPageChangeListener(this);

		int selectedIdx = bundle.getInt("SelectedIdx");

		topLayout = super.createTopbar(1);

		// The index is checked against imagesInfo as filled by the superclass, not against
		// imgURIs; an out-of-range value leaves the pager on its first page.
		if (selectedIdx >= 0 && selectedIdx < imagesInfo.length) {
			selectedIndex = selectedIdx;
			mViewPager.setCurrentItem(selectedIdx);
		}

		addContentView(mViewPager, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		RelativeLayout.LayoutParams pm = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

		updatePageIndContent();

		addContentView(topLayout, pm);

		showTopLayout();
	}

	public void onPageScrollStateChanged(int state) {
	}

	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	public void onPageSelected(int idx) {
		selectedIndex = idx;
		updatePageIndContent();
	}

	public void onClick(View v) {
		if (v == backButton) {
			finish();
			System.gc();
			return;
		}

		if (v instanceof TouchImageView) {

			if (topLayout != null) {
				if (topLayout.getVisibility() != View.VISIBLE) {

					showTopLayout();
				}
			}
		}
	}

	static final class GoneViewHolder {
		GoneViewHolder(View v) {
			view = v;
		}

		View view;
	}

	GoneViewHolder goneViewHolder;

	protected void showTopLayout() {

		topLayout.setVisibility(View.VISIBLE);
		// Each call posts its own timeout with its own holder. If the bar is shown at 0 s and
		// again at 2 s, the first runnable still hides it at 3 s.
		mHandler.postDelayed(new GoneTopLayoutOnTimeout(goneViewHolder = new GoneViewHolder(topLayout)), 3000);
	}

	@SuppressWarnings("unused")
	void clearGoneViewHolder() {
		if (goneViewHolder != null) {
			goneViewHolder.view = null;
		}
		goneViewHolder = null;
	}

	@Override
	protected void onDestroy() {

		if (goneViewHolder != null) {

			try {
				// Only the most recent holder is cleared; timeouts posted earlier keep their own
				// view reference.
				goneViewHolder.view = null;
				goneViewHolder = null;
			} catch (Throwable e) {
			}
		}

		super.onDestroy();
	}

	/**
	 * A static class holds no reference to the activity; it reaches the bar only through the
	 * holder, which may be cleared before it runs.
	 */
	static private class GoneTopLayoutOnTimeout implements Runnable {
		GoneViewHolder goneViewHolder;

		GoneTopLayoutOnTimeout(GoneViewHolder holder) {
			goneViewHolder = holder;
		}

		public void run() {
			if (goneViewHolder != null) {
				if (goneViewHolder.view != null) {
					goneViewHolder.view.setVisibility(View.GONE);
					goneViewHolder.view = null;
				}
			}
			goneViewHolder = null;
		}
	}
}
