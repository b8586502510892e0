/*
 * Gates this ViewPager's touch handling on the TouchImageView in mCurrentView. Each touch and
 * intercept event is measured against the touch-down point. It is passed to the pager only when
 * pagerCanScroll() is true, or when the move's direction and the view's side flags allow it.
 */
package dortator.adr.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PointF;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import dortator.adr.view.TouchImageView;

@SuppressLint("NewApi")
public class GalleryViewPager extends ViewPager {
	
	/**
	 * Touch-down point of the first pointer, set on ACTION_DOWN and read by every later move or
	 * release.
	 */
	PointF last;
	/**
	 * Must be set before the first touch event arrives, since both handlers read it
	 * unconditionally.
	 */
	public TouchImageView mCurrentView;
	
	public GalleryViewPager(Context context) {
		super(context);
	}
	
	public GalleryViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * Returns the offset from the touch-down point, not from the previous move. For example, down
	 * at x=100 then a move to x=60 gives {-40, dy}. ACTION_DOWN and any other action return null.
	 */
	private float[] handleMotionEvent(MotionEvent event){
		float[] result = null;
		float dx, dy;
		PointF curr;
		
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			last = new PointF(event.getX(0), event.getY(0));
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_MOVE:
			curr = new PointF(event.getX(0), event.getY(0));
			dx = curr.x - last.x;
			dy = curr.y - last.y;
			result = new float[]{dx, dy};
			break;
		}
		
		return result;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean result = false;
		// The release reaches the pager before the checks below, whatever they decide, and its
		// result is discarded.
		if((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) super.onTouchEvent(event);
		float[] diff = handleMotionEvent(event);
		if(mCurrentView.pagerCanScroll()) result = super.onTouchEvent(event);
		else if(diff != null && mCurrentView.onRightSide && diff[0] < 0) result = super.onTouchEvent(event);
		else if(diff != null && mCurrentView.onLeftSide && diff[0] > 0) result = super.onTouchEvent(event);
		else if(diff == null && (mCurrentView.onLeftSide || mCurrentView.onRightSide)) result = super.onTouchEvent(event);
		return result;
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		boolean result = false;
		if((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) super.onInterceptTouchEvent(event);
		float[] diff = handleMotionEvent(event);
		if(mCurrentView.pagerCanScroll()) result = super.onInterceptTouchEvent(event);
		else if(diff != null && mCurrentView.onRightSide && diff[0] < 0) result = super.onInterceptTouchEvent(event);
		else if(diff != null && mCurrentView.onLeftSide && diff[0] > 0) result = super.onInterceptTouchEvent(event);
		else if(diff == null && (mCurrentView.onLeftSide || mCurrentView.onRightSide)) result = super.onInterceptTouchEvent(event);
		return result;
	}

}
