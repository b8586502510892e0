package dortator.pda.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.ImageSwitcher;
import android.widget.ImageView;

import java.io.File;
import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import dortator.adr.activity.PictureScreensTest;
import dortator.pda.app.AppHarness;

/** Job 17: the strip of pictures over a switcher, opened by viewPicture with ViewMode 2. */
@RunWith(RobolectricTestRunner.class)
public class PictureViewActivityTest {
	/** Whether the switcher holds a picture that wide (Robolectric's switcher keeps no own index). */
	static boolean shows(ImageSwitcher switcher, int width) {
		for (int i = 0; i < switcher.getChildCount(); i++) {
			Drawable d = ((ImageView) switcher.getChildAt(i)).getDrawable();
			if (d != null && d.getIntrinsicWidth() == width) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void strip() throws Exception {
		AppHarness app = new AppHarness();
		JSONArray pics = PictureScreensTest.pictures(app.activity.getCacheDir());
		app.exec("media", "viewPicture", pics, new JSONObject().put("ViewMode", 2));
		Intent intent = shadowOf(app.activity).getNextStartedActivity();
		assertEquals(PictureViewActivity.class.getName(), intent.getComponent().getClassName());
		PictureViewActivity view = Robolectric.buildActivity(PictureViewActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// the first picture (64 wide) shows, then the second (32 wide) once chosen in the strip
		assertTrue(shows(view.mSwitcher, 64));
		Gallery strip = (Gallery) ((ViewGroup) view.mSwitcher.getParent()).getChildAt(0);
		assertEquals(2, strip.getCount());
		strip.setSelection(1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(shows(view.mSwitcher, 32));
		// a long press opens the chosen picture in the system viewer
		view.mSwitcher.performLongClick();
		Intent viewer = shadowOf(view).getNextStartedActivity();
		assertEquals("image/*", viewer.getType());
		assertEquals(Uri.fromFile(new File(pics.getString(1))), viewer.getData());
	}
}
