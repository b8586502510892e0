package dortator.adr.view;

import android.content.Context;
import android.view.View;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.RelativeLayout;

/**
 * A grid cell that the list view checks; selectedIcon shows while it is checked.
 */
public class CheckableRelativeLayout extends RelativeLayout implements Checkable {
	/** The cell is as high as it is wide. */
	public boolean squareByWidth;
	public ImageView selectedIcon;
	private boolean checked;

	public CheckableRelativeLayout(Context context) {
		super(context);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, squareByWidth ? widthMeasureSpec : heightMeasureSpec);
	}

	public void updateSelectedIcon(boolean checked) {
		if (selectedIcon != null) {
			selectedIcon.setVisibility(checked ? View.VISIBLE : View.GONE);
		}
	}

	@Override
	public void setChecked(boolean checked) {
		this.checked = checked;
		updateSelectedIcon(checked);
	}

	@Override
	public boolean isChecked() {
		return checked;
	}

	@Override
	public void toggle() {
		setChecked(!checked);
	}
}
