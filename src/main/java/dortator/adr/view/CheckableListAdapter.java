/*
 * Adapts an array of ListItemInfo to a list and builds each row only once, caching it on its item
 * so that later getView calls for that position return the same view. With CHOICE_MODE_NONE the
 * row is a TextView showing the item's text and optional icon. Otherwise that TextView sits on the
 * left of a RelativeLayout, with a small non-clickable radio button on the right that is stored in
 * the item's checkBox. When a cached row is shown again in single-choice mode, its button is reset
 * from the item's selected flag, so selection is changed by setting selected and refreshing the
 * list.
 */
package dortator.adr.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

@SuppressLint("NewApi")
public class CheckableListAdapter extends BaseAdapter {
	/**
	 * These are the backing items, and each one also holds its built row. A null array counts as
	 * empty in getCount.
	 */
	final ListItemInfo[] listItemInfo;
	protected final Context mContext;
	/**
	 * One of ListView's CHOICE_MODE constants; it decides whether rows get a radio button.
	 */
	final int checkMode;

	public CheckableListAdapter(Context context, ListItemInfo[] listItemInfo, int checkMode) {
		super();
		this.listItemInfo = listItemInfo;
		this.mContext = context;
		this.checkMode = checkMode;
	}

	@Override
	public int getCount() {
		return listItemInfo == null ? 0 : listItemInfo.length;
	}

	@Override
	public Object getItem(int item) {
		return listItemInfo[item];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int i, View convertView, ViewGroup parent) {
		final ListItemInfo itemInfo = listItemInfo[i];
		View myView;
		if (itemInfo.view != null) {
			// Only single-choice mode re-syncs the button with selected when a cached row is
			// reused.
			if (checkMode == ListView.CHOICE_MODE_SINGLE) {
				((RadioButton) itemInfo.checkBox).setChecked(itemInfo.selected);
			} else{
				if (checkMode == ListView.CHOICE_MODE_MULTIPLE) {
				}
				
			}
			myView = itemInfo.view;
		} else {
			TextView tv = new TextView(mContext);
			myView = tv;
			tv.setText(itemInfo.text);
			if (itemInfo.icon != null) {
				Resources res = mContext.getResources();
				String pkgName = mContext.getPackageName();
				// The icon name is prefixed with flash_ and looked up as a drawable in this app's
				// own package.
				int resId = res.getIdentifier("flash_" + itemInfo.icon, "drawable", pkgName);
				tv.setCompoundDrawablesWithIntrinsicBounds(res.getDrawable(resId), null, null, null);
				// 4 px gap between the icon and the text.
				tv.setCompoundDrawablePadding(4);
			}
			// Without a choice mode the plain TextView itself is cached as the row.
			if (checkMode == ListView.CHOICE_MODE_NONE) {
				itemInfo.view = myView;
			}else{
				RelativeLayout rl = new RelativeLayout(mContext);
				RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				rp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				rp.addRule(RelativeLayout.CENTER_VERTICAL);
				rl.addView(tv,rp);
				
				final RadioButton checkBoxView = new RadioButton(mContext);
				// Not focusable or clickable, so taps go to the list row rather than to the
				// button.
				checkBoxView.setFocusable(false);
				checkBoxView.setClickable(false);
				// Scaling to 60% changes only how the button is drawn, not the space it takes in
				// the layout.
				checkBoxView.setScaleX(0.6f);
				checkBoxView.setScaleY(0.6f);
				checkBoxView.setChecked(itemInfo.selected);
				// Kept on the item so later getView calls can update its checked state.
				itemInfo.checkBox = checkBoxView;
				rp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				rp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				rp.addRule(RelativeLayout.CENTER_VERTICAL);
				rl.addView(checkBoxView, rp);

				itemInfo.view = rl;
				// Padding is applied only to the layout row, not to the plain TextView row.
				itemInfo.view.setPadding(8, 4, 8, 4);
				myView = itemInfo.view;
			}
		}
		return myView;
	}
}
