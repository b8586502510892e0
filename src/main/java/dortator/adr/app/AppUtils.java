package dortator.adr.app;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class AppUtils {

	/**
	 * The string resource of that name, formatted with args; the name itself when there is none.
	 */
	public static String getStringResource(Context ctx, String name, Object... args) {
		int id = ctx.getResources().getIdentifier(name, "string", ctx.getPackageName());
		if (id == 0) {
			return name;
		}
		return args.length == 0 ? ctx.getString(id) : ctx.getString(id, args);
	}

	public static void startSMSActivity(Context ctx, String address, String body) {
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + (address == null ? "" : address)));
		if (body != null) {
			intent.putExtra("sms_body", body);
		}
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ctx.startActivity(intent);
	}
}
