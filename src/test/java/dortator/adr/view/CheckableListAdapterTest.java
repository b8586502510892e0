package dortator.adr.view;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CheckableListAdapterTest {
	/** A row shown again carries the check of the item chosen since it was built. */
	@Test
	public void reusedRowFollowsSelection() {
		ListItemInfo[] items = { new ListItemInfo(null, "auto"), new ListItemInfo(null, "on") };
		items[0].selected = true;
		CheckableListAdapter adapter = new CheckableListAdapter(RuntimeEnvironment.getApplication(), items, ListView.CHOICE_MODE_SINGLE);
		adapter.getView(0, null, null);
		adapter.getView(1, null, null);
		assertFalse(items[1].checkBox.isChecked());
		items[0].selected = false;
		items[1].selected = true;
		adapter.getView(0, null, null);
		adapter.getView(1, null, null);
		assertFalse(items[0].checkBox.isChecked());
		assertTrue(items[1].checkBox.isChecked());
	}
}
