package dortator.adr.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewConfiguration;
import android.widget.ImageView;

/**
 * An ImageView whose picture fits the view and is zoomed with two fingers and moved with one.
 * GalleryViewPager reads pagerCanScroll() (not zoomed) and onLeftSide/onRightSide (the zoomed
 * picture shows its left/right edge, so a drag that way may turn the page). A tap performs a
 * click.
 */
public class TouchImageView extends ImageView {
	static final float MAX_ZOOM = 4f;

	public boolean onLeftSide;
	public boolean onRightSide;

	private final Matrix matrix = new Matrix();
	// zoom relative to the fitted picture, 1 to MAX_ZOOM
	private float zoom = 1f;
	private final PointF last = new PointF();
	private boolean moved;
	private final int touchSlop;
	private final ScaleGestureDetector scaleDetector;

	public TouchImageView(Context context) {
		this(context, null);
	}

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				return true;
			}
		});
	}

	public boolean pagerCanScroll() {
		return zoom <= 1f;
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		// null while ImageView's own constructor sets a drawable
		if (matrix != null) {
			fit();
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fit();
	}

	/** Centres the whole picture in the view, unzoomed. */
	void fit() {
		Drawable d = getDrawable();
		int w = getWidth(), h = getHeight();
		zoom = 1f;
		if (d == null || w == 0 || h == 0 || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
			return;
		}
		float dw = d.getIntrinsicWidth(), dh = d.getIntrinsicHeight();
		float s = Math.min(w / dw, h / dh);
		matrix.setScale(s, s);
		matrix.postTranslate((w - dw * s) / 2, (h - dh * s) / 2);
		update();
	}

	void zoomBy(float factor, float focusX, float focusY) {
		float z = Math.max(1f, Math.min(MAX_ZOOM, zoom * factor));
		matrix.postScale(z / zoom, z / zoom, focusX, focusY);
		zoom = z;
		update();
	}

	/**
	 * Keeps the picture over the view (centred along a side where it is smaller) and works out
	 * which edges show.
	 */
	void update() {
		Drawable d = getDrawable();
		if (d == null) {
			return;
		}
		RectF r = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		matrix.mapRect(r);
		float dx = shift(r.left, r.right, getWidth());
		float dy = shift(r.top, r.bottom, getHeight());
		matrix.postTranslate(dx, dy);
		onLeftSide = r.left + dx >= -1;
		onRightSide = r.right + dx <= getWidth() + 1;
		setImageMatrix(matrix);
	}

	private static float shift(float start, float end, int size) {
		if (end - start <= size) {
			return (size - (end - start)) / 2 - start;
		}
		return start > 0 ? -start : end < size ? size - end : 0;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		scaleDetector.onTouchEvent(event);
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			last.set(event.getX(), event.getY());
			moved = false;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			moved = true;
			break;
		case MotionEvent.ACTION_POINTER_UP:
			// go on from the finger that stays
			int i = event.getActionIndex() == 0 ? 1 : 0;
			last.set(event.getX(i), event.getY(i));
			break;
		case MotionEvent.ACTION_MOVE:
			float dx = event.getX() - last.x, dy = event.getY() - last.y;
			if (!moved && Math.abs(dx) < touchSlop && Math.abs(dy) < touchSlop) {
				break;
			}
			moved = true;
			if (!scaleDetector.isInProgress() && zoom > 1f) {
				matrix.postTranslate(dx, dy);
				update();
			}
			last.set(event.getX(), event.getY());
			break;
		case MotionEvent.ACTION_UP:
			if (!moved) {
				performClick();
			}
			break;
		}
		return true;
	}
}
