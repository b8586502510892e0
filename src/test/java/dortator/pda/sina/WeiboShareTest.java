package dortator.pda.sina;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import dortator.adr.image.ImageUtils;
import dortator.pda.app.AppHarness;

/** Job 27: a web page shared to the Weibo app from the running app. */
@RunWith(RobolectricTestRunner.class)
public class WeiboShareTest {
	@Test
	public void shareSendsThePageWithItsThumbnailToTheWeiboApp() throws Exception {
		AppHarness app = new AppHarness();
		// Registering this activity with an ACTION_SEND, DEFAULT, text/plain filter lets a send to
		// com.sina.weibo resolve; without it share takes the path of the second test.
		ComponentName composer = new ComponentName("com.sina.weibo", "com.sina.weibo.ComposerDispatchActivity");
		ShadowPackageManager pm = shadowOf(app.activity.getPackageManager());
		pm.addActivityIfNotPresent(composer);
		IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataType("text/plain");
		pm.addIntentFilterForActivity(composer, filter);

		File picture = new File(app.activity.getCacheDir(), "page.png");
		FileOutputStream out = new FileOutputStream(picture);
		// A blank 300×300 picture, twice the thumbnail size on each side, so the thumbnail has to
		// be shrunk.
		Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		// a picture that already fits keeps its bitmap alive (here the crop hands back its source)
		assertFalse(ImageUtils.extractThumbNail(app.activity, "file://" + picture.getPath(), 150, 150, true).isRecycled());
		assertTrue(new WeiboShare(app.activity).share("http://example.org/a.html", "A page", "Read this",
				"file://" + picture.getPath()));
		// Pops the intent that share started from the shadow activity.
		Intent sent = shadowOf(app.activity).getNextStartedActivity();
		assertEquals("com.sina.weibo", sent.getPackage());
		// The text is the description, one space, then the page URL.
		assertEquals("Read this http://example.org/a.html", sent.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals("A page", sent.getStringExtra(Intent.EXTRA_SUBJECT));
		byte[] thumb = sent.getByteArrayExtra("weibo.thumb");
		// The thumbnail travels as encoded bytes, so it is decoded here: a 300×300 source must
		// come back as 150×150.
		Bitmap b = BitmapFactory.decodeByteArray(thumb, 0, thumb.length);
		assertEquals(150, b.getWidth());
		assertEquals(150, b.getHeight());
	}

	@Test
	public void withoutTheWeiboAppShareAnswersFalseAndOffersTheDownload() throws Exception {
		AppHarness app = new AppHarness();
		// A fresh harness has no Weibo activity registered, so share answers false; no picture is
		// given.
		assertFalse(new WeiboShare(app.activity).share("http://example.org/a.html", "A page", "Read this", null));
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		offer.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// Lets queued main-thread work run, so the toast from the button click exists before it is
		// read.
		AppHarness.idle();
		assertEquals("取消下载", ShadowToast.getTextOfLatestToast());
	}
}
