package dortator.pda.media;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

public class MediaUtils {

	/**
	 * Opens the picture in the system viewer. A bare path and a content://localfile.&lt;package&gt;/
	 * uri are handed on as file uris, as MediaPlugin.playVideo does.
	 */
	public static void viewPicture(Uri uri, Context ctx) {
		String url = uri.toString();
		String localFilePrfix = "content://localfile." + ctx.getPackageName() + "/";
		if (url.startsWith(localFilePrfix)) {
			uri = Uri.fromFile(new File(url.substring(localFilePrfix.length() - 1)));
		} else if (uri.getScheme() == null) {
			uri = Uri.fromFile(new File(url));
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(uri, "image/*");
		if (!(ctx instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		ctx.startActivity(intent);
	}
}
