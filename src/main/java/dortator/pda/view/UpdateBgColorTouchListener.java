package dortator.pda.view;

import android.view.MotionEvent;
import android.view.View;

/**
 * 当点击时, 改变背景颜色
 */
public class UpdateBgColorTouchListener implements View.OnTouchListener {

    final View view;

    int backgroundColor;

    int pressedBackgroundColor;

    /**
     * The same listener is set on `view` and on every non-null-array entry in `others`, but a
     * touch on any of them recolors only `view`. A null `others` is allowed.
     */
    public UpdateBgColorTouchListener(View view, View[] others, int backgroundColor, int pressedBackgroundColor) {
        this.view = view;
        view.setOnTouchListener(this);
        if (others != null) {
            for (int j = 0; j < others.length; j++) {
                others[j].setOnTouchListener(this);
            }
        }
        this.backgroundColor = backgroundColor;
        this.pressedBackgroundColor = pressedBackgroundColor;
    }

    public boolean onTouch(View v, MotionEvent event) {
        // Masking strips the pointer-index bits, so only the action type is compared.
        int act = event.getAction() & MotionEvent.ACTION_MASK;

        // The pressed color is applied only when `view` is enabled. ACTION_UP or ACTION_CANCEL (the
        // gesture was taken over, e.g. by a scrolling parent) restores the normal color whether or
        // not it is enabled.
        if (act == MotionEvent.ACTION_DOWN && view.isEnabled()) {
            this.view.setBackgroundColor(pressedBackgroundColor);
            this.view.invalidate();
        }
        else if (act == MotionEvent.ACTION_UP || act == MotionEvent.ACTION_CANCEL) {
            this.view.setBackgroundColor(backgroundColor);
            this.view.invalidate();
        }

        // if onTouch(...) return true, OnClick event will never be emited
        return false;
    }

    public void setBackgroundColor(int backgroundColor, int pressedBackgroundColor) {
        this.backgroundColor = backgroundColor;
        this.pressedBackgroundColor = pressedBackgroundColor;
    }

}
