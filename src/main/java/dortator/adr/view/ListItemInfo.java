/*
 * Holds one row's icon name and text, plus the row view, selection flag and button that a list
 * adapter builds and caches for it.
 */
package dortator.adr.view;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

public class ListItemInfo {
	public String icon;
	public String text;
	public View view;
	public boolean selected;
	public CompoundButton checkBox;
	public TextView textView;

	public ListItemInfo(String icon, String text) {
		super();
		this.icon = icon;
		this.text = text;
	}
}
