/*
 * A RelativeLayout with one centred TextView that acts as a button and switches to a pressed
 * background colour while it is touched. Both the layout and its text use this class as their
 * touch listener, so a press on either one changes the colour. Touches are never consumed, so
 * click handling still goes ahead.
 */
package dortator.adr.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class IconButton extends RelativeLayout implements View.OnTouchListener {
	final TextView textView;
	int backgroundColor;
	int pressedBackgroundColor;

	public IconButton(Context context) {
		super(context);
		textView = new TextView(context);
		textView.setTextSize(20);
		textView.setPadding(8, 8, 8, 8);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.addRule(CENTER_IN_PARENT);
		this.addView(textView, params);
		this.setOnTouchListener(this);
		textView.setOnTouchListener(this);
		// Sets the default normal and pressed colours as ARGB values.
		this.setBackgroundColor(0xa0ffffff, 0xff19fcda);
	}

	/**
	 * Stores both colours for onTouch and shows the normal one now. Calling the one-argument
	 * setBackgroundColor alone would not change the colours used on touch.
	 */
	public void setBackgroundColor(int color, int pressedBackgroundColor) {
		this.backgroundColor = color;
		this.pressedBackgroundColor = pressedBackgroundColor;
		this.setBackgroundColor(color);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		int action = event.getAction();
		// Masking drops the pointer-index bits, so multi-touch down and up events still match
		// these constants.
		action = action & MotionEvent.ACTION_MASK;
		if (action == MotionEvent.ACTION_DOWN) {
			setBackgroundColor(pressedBackgroundColor);
			this.invalidate();
		} else if (action == MotionEvent.ACTION_UP) {
			setBackgroundColor(backgroundColor);
			this.invalidate();
		}
		// Returning false leaves the event unconsumed, so the normal press and click handling
		// still run.
		return false;
	}

	public void setText(String text) {
		textView.setText(text);
	}

	public void setCompoundDrawables(Drawable left, Drawable top, Drawable right, Drawable bottom) {
		textView.setCompoundDrawables(left, top, right, bottom);
	}
}
