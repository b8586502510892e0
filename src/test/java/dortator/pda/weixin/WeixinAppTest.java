/*
 * Robolectric test of WeixinApp.wechatShare. The first call, made before com.tencent.mm is
 * installed, must answer false. The test then installs that package, signed with the value the SDK
 * keeps in WXApiImplComm.WX_APP_SIGNATURE, so the SDK's check accepts it. It shares again and
 * rebuilds a SendMessageToWX.Req from the started intent's extras to check the scene, the title,
 * the page URL and a thumbnail 48 pixels wide.
 */
package dortator.pda.weixin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import dortator.pda.app.AppHarness;

/** Job 27: a web page shared to WeChat from the running app. */
@RunWith(RobolectricTestRunner.class)
public class WeixinAppTest {
	@Test
	public void wechatShareSendsThePageWithTheAppIconToWeChat() throws Exception {
		AppHarness app = new AppHarness();
		// Scene 1, with no WeChat package installed yet: the share must answer false.
		assertFalse(WeixinApp.wechatShare(app.activity, 1, "http://example.org/a.html", "A page", "Read this", null));

		// WeChat installed, signed as the SDK expects of it.
		Field sig = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
		// The field is private and static, so it is opened first and then read with get(null).
		sig.setAccessible(true);
		PackageInfo wechat = new PackageInfo();
		wechat.packageName = "com.tencent.mm";
		wechat.signatures = new Signature[] {new Signature((String) sig.get(null))};
		shadowOf(app.activity.getPackageManager()).installPackage(wechat);
		// No picture is passed, yet a thumbnail is still expected below.
		assertTrue(WeixinApp.wechatShare(app.activity, 2, "http://example.org/a.html", "A page", "Read this", null));
		Intent sent = shadowOf(app.activity).getNextStartedActivity();
		assertEquals("com.tencent.mm", sent.getComponent().getPackageName());
		// Rebuilds the request from the bundle that was put on the intent, so the fields can be
		// checked one by one.
		SendMessageToWX.Req req = new SendMessageToWX.Req(sent.getExtras());
		// The scene argument 2 given to wechatShare has to arrive as the timeline scene.
		assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
		assertEquals("A page", req.message.title);
		assertEquals("http://example.org/a.html", ((WXWebpageObject) req.message.mediaObject).webpageUrl);
		Bitmap thumb = BitmapFactory.decodeByteArray(req.message.thumbData, 0, req.message.thumbData.length);
		// The thumbnail is 48 pixels wide even though no picture was given.
		assertEquals(48, thumb.getWidth());
	}
}
