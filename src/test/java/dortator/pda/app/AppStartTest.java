package dortator.pda.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * The app's start in its host: MainActivity created, started and resumed as the launcher does.
 * Prints the url the WebView loaded and the API its page gets, then runs each call of the
 * system property "calls" (";"-separated "service.action [json args]") as the page does and
 * prints each answer and each callback the page is sent.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
	@Test
	public void start() throws Exception {
		AppHarness app = new AppHarness();
		String url = RecordingWebView.loaded.get(0);
		System.out.println("URL: " + url);
		System.out.println("API: " + app.api.getAPI());
		assertEquals("file:///android_asset/www/index.html", url);
		assertTrue(app.api.getAPI().contains("sys:{getAppName"));

		String calls = System.getProperty("calls", "").trim();
		for (String call : calls.isEmpty() ? new String[0] : calls.split(";")) {
			call = call.trim();
			int sp = call.indexOf(' ');
			String name = sp < 0 ? call : call.substring(0, sp);
			JSONArray args = new JSONArray(sp < 0 ? "[]" : call.substring(sp + 1));
			int dot = name.indexOf('.');
			Object[] a = new Object[args.length()];
			for (int i = 0; i < a.length; i++) {
				a[i] = args.get(i);
			}
			int before = AppHarness.callbacks().size();
			System.out.println(name + " => " + app.exec(name.substring(0, dot), name.substring(dot + 1), a));
			long end = System.currentTimeMillis() + Long.getLong("wait", 1000);
			while (System.currentTimeMillis() < end) {
				ShadowLooper.idleMainLooper();
				Thread.sleep(50);
			}
			for (String cb : AppHarness.callbacks().subList(before, AppHarness.callbacks().size())) {
				System.out.println("  onCallback" + cb);
			}
		}
	}
}
