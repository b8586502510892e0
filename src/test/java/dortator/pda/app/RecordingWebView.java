package dortator.pda.app;

import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Robolectric's WebView shadow, keeping every url loaded (the page runs no JavaScript here). */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
	public static final List<String> loaded = new ArrayList<String>();

	@Implementation
	@Override
	protected void loadUrl(String url) {
		synchronized (loaded) {
			loaded.add(url);
		}
		super.loadUrl(url);
	}
}
