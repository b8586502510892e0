/*
 * Shows a strip of thumbnails above a large view of the selected picture, and opens that picture
 * on a long press. onCreate builds the layout in code and fills the inherited imagesInfo through
 * loadImageInfo. It then hands imagesInfo to an adapter that feeds the Gallery. Each selection
 * stores its position in the inherited selectedIndex and fades the matching bitmap into the
 * ImageSwitcher. onLongClick reads the same index to open the picture's uri.
 */
package dortator.pda.activity;

import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import dortator.adr.activity.AbsPictureViewActivity;
import dortator.adr.image.ImageInfo;
import dortator.pda.media.MediaUtils;

public class PictureViewActivity extends AbsPictureViewActivity implements ViewSwitcher.ViewFactory,
			AdapterView.OnItemSelectedListener, android.view.View.OnClickListener,
			android.view.View.OnLongClickListener, android.view.View.OnTouchListener {
	private Gallery mGallery;
	ImageSwitcher mSwitcher;
	TextView indCount;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		loadImageInfo(screenWidth, screenHeight);
		RelativeLayout rl = new RelativeLayout(this);
		mGallery = new Gallery(this);
		// The id lets the switcher's BELOW rule refer to the gallery; without it the switcher
		// would cover the strip.
		mGallery.setId(1);
        mGallery.setOnItemSelectedListener(this);
		// 60 scaled pixels are converted to device pixels, so the strip keeps its size across
		// screen densities and font scales.
		int heightByPX = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 60, getResources().getDisplayMetrics());	
        android.widget.RelativeLayout.LayoutParams galleryParams = 
        		new android.widget.RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, heightByPX);
        galleryParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        galleryParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		rl.addView(mGallery, galleryParams);
        android.widget.RelativeLayout.LayoutParams switcherParams = 
        		new android.widget.RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
        switcherParams.addRule(RelativeLayout.BELOW, mGallery.getId());
        switcherParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		mSwitcher = new ImageSwitcher(this);
		rl.addView(mSwitcher,switcherParams);
		mSwitcher.setOnClickListener(this);
		mSwitcher.setOnLongClickListener(this);
		// setFactory calls makeView to build the switcher's two children, so it has to run before
		// onItemSelected uses getNextView.
		mSwitcher.setFactory(this);
	    mSwitcher.setInAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
	    mSwitcher.setOutAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));
	    
        android.view.ViewGroup.LayoutParams contentParams = 
        		new android.view.ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		addContentView(rl, contentParams);
		
		// The adapter is attached last, so mSwitcher and its children already exist when the
		// gallery reports its first selection.
		mGallery.setAdapter(new ImageAdapter(this, imagesInfo));
	}
	@Override
	public View makeView() {
		ImageView i = new ImageView(getApplicationContext());
        i.setScaleType(ImageView.ScaleType.FIT_CENTER);
        i.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        return i;
	}
	@Override
	public void onItemSelected(AdapterView parent, View view, int position,
			long id) {
		selectedIndex = position;
		if(selectedIndex >=0 && selectedIndex < imagesInfo.length){
			// The hidden child gets the new bitmap, and showNext swaps it in with the fades set in
			// onCreate.
			View v = mSwitcher.getNextView();
			if(v instanceof ImageView){
				((ImageView)v).setImageBitmap(imagesInfo[selectedIndex].getBitmap(true));
				mSwitcher.showNext();
			}
		}
	}
	@Override
	public void onNothingSelected(AdapterView<?> parent) {}
	@Override
	public void onClick(View v) {
		if(v == mGallery){
			
		}
	}
	@Override
	public boolean onLongClick(View v) {
		// Returns true only for a valid index, which consumes the long press so no click follows.
		boolean retVal = false;
		if(selectedIndex >= 0 && selectedIndex < imagesInfo.length){
			MediaUtils.viewPicture(imagesInfo[selectedIndex].uri, this);
			retVal = true;
		}
		return retVal;
	}
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return false;
	}
	class ImageAdapter extends dortator.adr.image.ImageAdapter{
		public ImageAdapter(Context c, ImageInfo[] imagesInfo) {
			super(c, imagesInfo);
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new view is built for every position and convertView is not reused; the picture
			// comes from the activity's setImageSrc.
			ImageView i = new ImageView(mContext);
			PictureViewActivity.this.setImageSrc(i, position);
			// adjustViewBounds with WRAP_CONTENT keeps each thumbnail's aspect ratio inside the
			// 60sp strip.
			i.setAdjustViewBounds(true);
			i.setScaleType(ImageView.ScaleType.FIT_CENTER);
			i.setLayoutParams(new Gallery.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));

			return i;
			}
	}
}
