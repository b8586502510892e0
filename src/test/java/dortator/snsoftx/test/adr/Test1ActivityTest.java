/*
 * Robolectric test that clicks each of Test1Activity's four buttons in turn and expects both the
 * status view and the latest toast to read "onTestN...", where N is the button's index plus one.
 */
package dortator.snsoftx.test.adr;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Test1ActivityTest {
	@Test
	public void eachButtonReportsItsHandler() {
		Test1Activity a = Robolectric.setupActivity(Test1Activity.class);
		assertEquals(4, a.btns.length);
		for (int j = 0; j < 4; j++) {
			a.btns[j].performClick();
			// Runs posted main-looper work so the click's status text and toast are in place
			// before the checks.
			ShadowLooper.idleMainLooper();
			assertEquals("onTest" + (j + 1) + "...", a.mStatusView.getText().toString());
			assertEquals("onTest" + (j + 1) + "...", ShadowToast.getTextOfLatestToast());
		}
	}
}
