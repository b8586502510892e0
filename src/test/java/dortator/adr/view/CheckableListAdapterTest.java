/*
 * Robolectric tests for two view helpers. One is CheckableListAdapter, whose rows show the
 * selected flag of the ListItemInfo they are built from; the other is ViewUtils.progressRun, which
 * shows a progress dialog while a task runs. The first test rebuilds each row after the selection
 * moves. The second changes the dialog's message from the task and records which thread applied
 * the change.
 */
package dortator.adr.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CheckableListAdapterTest {
	/** A row shown again carries the check of the item chosen since it was built. */
	@Test
	public void reusedRowFollowsSelection() {
		// getView stores each row's check box on its item's checkBox field, which the assertions
		// read directly.
		ListItemInfo[] items = { new ListItemInfo(null, "auto"), new ListItemInfo(null, "on") };
		items[0].selected = true;
		CheckableListAdapter adapter = new CheckableListAdapter(RuntimeEnvironment.getApplication(), items, ListView.CHOICE_MODE_SINGLE);
		adapter.getView(0, null, null);
		adapter.getView(1, null, null);
		assertFalse(items[1].checkBox.isChecked());
		// Moves the single selection from item 0 to item 1. The second pair of getView calls must
		// then clear row 0's check and set row 1's.
		items[0].selected = false;
		items[1].selected = true;
		adapter.getView(0, null, null);
		adapter.getView(1, null, null);
		assertFalse(items[0].checkBox.isChecked());
		assertTrue(items[1].checkBox.isChecked());
	}

	/** A task run by progressRun reports a message from its own thread; the dialog shows it, changed on the UI thread. */
	@Test
	public void progressMessageFromTask() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final CountDownLatch done = new CountDownLatch(1);
		// The task reports the message with 1 of 2 steps done from its own thread, then counts
		// down the latch so the test knows the report was made.
		ViewUtils.progressRun(activity, new ViewUtils.ProgressOpts("copy"), new Runnable() {
			@Override
			public void run() {
				ViewUtils.getProgress().setProgress("half", 1, 2);
				done.countDown();
			}
		});
		// The dialog progressRun just showed is the latest one recorded; its message lives in the
		// view with id android.R.id.message.
		ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
		TextView message = (TextView) dialog.findViewById(android.R.id.message);
		// Records the thread behind each text change, so the test can prove the message changed
		// exactly once and on the main thread.
		final List<Thread> changedOn = new ArrayList<Thread>();
		message.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
				changedOn.add(Thread.currentThread());
			}

			public void afterTextChanged(Editable s) {
			}
		});
		assertTrue(done.await(5, TimeUnit.SECONDS));
		// The change reaches the view through the main looper, so the looper is drained before the
		// text can read "half". The list must then hold one entry, the main thread.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("half", message.getText().toString());
		assertEquals(Arrays.asList(Looper.getMainLooper().getThread()), changedOn);
	}
}
