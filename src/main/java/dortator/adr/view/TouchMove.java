/*
 * Lets a view be dragged by touch; the constructor makes this object the view's touch listener.
 * Touch points are turned into parent coordinates by adding the view's hit-rect origin, so
 * positions stay stable while the view moves under the finger. In moveMode 1 a drag shifts the
 * view's left and top margins by the finger's offset from where it went down. If alignFlags bit 1
 * is set, release then snaps the view to the nearer side and clamps it vertically. Other moveMode
 * values track the touch but move nothing.
 */
package dortator.adr.view;

import android.annotation.SuppressLint;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

public class TouchMove implements View.OnTouchListener {

	/**
	 * Pixel threshold per move event; a larger step counts as a drag.
	 */
	final static int CHECKMOVEDXY = 4;
	/**
	 * For ACTION_UP to be consumed, the gesture must last longer than this many ms and include a
	 * drag.
	 */
	final static int CHECKMOVETIME = 100;

	final View moveView;
	final int moveMode;
	/**
	 * Last touch point, in parent coordinates.
	 */
	float px, py;
	/**
	 * Touch point at ACTION_DOWN, in parent coordinates.
	 */
	float startVX, startVY;
	/**
	 * Left and top margins at ACTION_DOWN.
	 */
	int startX, startY;
	final Rect outRect;
	final int alignFlags;
	/**
	 * Number of move events in this gesture whose step exceeded CHECKMOVEDXY.
	 */
	int draged;
	long startTouchTime;

	public TouchMove(View moveView, int moveMode, int alignFlags) {
		super();
		this.moveView = moveView;
		moveView.setOnTouchListener(this);
		this.moveMode = moveMode;
		this.alignFlags = alignFlags;
		this.outRect = new Rect();
	}

	@Override
	@SuppressLint("ClickableViewAccessibility")
	public boolean onTouch(View view, MotionEvent motionEvent) {
		int action = motionEvent.getAction();
		action = action & MotionEvent.ACTION_MASK;

		switch (action) {
		case MotionEvent.ACTION_DOWN:
			moveView.getHitRect(outRect);
			startVX = px = motionEvent.getX() + outRect.left;
			startVY = py = motionEvent.getY() + outRect.top;
			startTouchTime = System.currentTimeMillis();
			draged = 0;
			if (moveMode == 1) {
				ViewGroup.LayoutParams lp = moveView.getLayoutParams();
				if (lp instanceof ViewGroup.MarginLayoutParams) {
					ViewGroup.MarginLayoutParams lpp = (ViewGroup.MarginLayoutParams) lp;
					startX = lpp.leftMargin;
					startY = lpp.topMargin;
				}
			}
			// Returns false on down, so the view's own press and click handling still see the
			// gesture.
			return false;
		case MotionEvent.ACTION_UP:
			onTouchEnd();
			// Consuming the up after a real drag keeps it from acting as a click. For example, two
			// large steps over 150 ms return true, while a tap returns false.
			return draged > 0 && (System.currentTimeMillis() - startTouchTime) > CHECKMOVETIME;
		case MotionEvent.ACTION_MOVE:
			moveView.getHitRect(outRect);
			float x = motionEvent.getX() + outRect.left;
			float y = motionEvent.getY() + outRect.top;
			float dx = x - px;
			float dy = y - py;
			// Each step is measured from the previous point, not from the start, so steps of 3 px
			// never count however far they add up.
			if (dx < -CHECKMOVEDXY || dx > CHECKMOVEDXY || dy < -CHECKMOVEDXY || dy > CHECKMOVEDXY)
				draged++;
			moveTo(x, y);
			px = x;
			py = y;
			// Move events are always consumed.
			return true;
		}
		return false;
	}

	public void moveTo(float x, float y) {
		if (moveMode == 1) {
			ViewGroup.LayoutParams lp = moveView.getLayoutParams();
			if (lp instanceof ViewGroup.MarginLayoutParams) {
				ViewGroup.MarginLayoutParams lpp = (ViewGroup.MarginLayoutParams) lp;
				// Adding 0.5 before the int cast rounds positive offsets to nearest: a start
				// margin of 10 and a 20.6 px move give 10 + 21 = 31.
				lpp.leftMargin = startX + (int) (x - startVX + 0.5);
				lpp.topMargin = startY + (int) (y - startVY + 0.5);
				// Changed margins take effect only after the parent lays out again.
				moveView.getParent().requestLayout();
			}
		}

	}

	protected void onTouchEnd() {
		// bit 1: snap to the nearer horizontal edge of the parent and keep inside vertically
		if ((alignFlags & 1) != 0) {
			ViewGroup.LayoutParams lp = moveView.getLayoutParams();
			if (moveMode == 1 && lp instanceof ViewGroup.MarginLayoutParams) {
				ViewGroup.MarginLayoutParams lpp = (ViewGroup.MarginLayoutParams) lp;
				// maxMove is the left margin that puts the view flush with the parent's right
				// edge; an explicit layout width is preferred over the measured width.
				final int maxMove = ((View) moveView.getParent()).getWidth() - (lpp.width > 0 ? lpp.width : moveView.getWidth());
				final int maxMoveY = ((View) moveView.getParent()).getHeight() - (lpp.height > 0 ? lpp.height : moveView.getHeight());
				// For example, with parent width 1000 and view width 200, maxMove is 800: a left
				// margin up to 400 snaps to 0, and one above it snaps to 800.
				if (lpp.leftMargin <= maxMove / 2)
					lpp.leftMargin = 0;
				else
					lpp.leftMargin = maxMove;
				// When maxMoveY is 0 or less, because the view is at least as tall as its parent,
				// only the top clamp applies.
				if (lpp.topMargin < 0)
					lpp.topMargin = 0;
				else if (maxMoveY > 0 && lpp.topMargin > maxMoveY)
					lpp.topMargin = maxMoveY;
				moveView.getParent().requestLayout();
			}
		}
	}
}
