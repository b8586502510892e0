/*
 * Posts a system notification with an optional title, text and tap action, where tapping
 * relaunches the app's launch activity with the URL as an extra. Every call gets a fresh
 * notification ID, so earlier notifications stay on screen instead of being replaced. The next ID
 * is saved in config preferences, so numbering carries on after the process restarts.
 */
package dortator.pda.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import dortator.adr.app.Config;

public class AppNotification {
	/**
	 * -1 means the counter has not yet been loaded from preferences in this process.
	 */
	private static int notificationNB = -1;
	public static void showNotification( Context ctx, String url, String title, String message ) {
		if ( notificationNB < 0 ) {
			notificationNB = Config.getIntConfigPreference( ctx, "Notification.LastIDX" );
			// A negative stored value falls back to 0.
			if ( notificationNB < 0 ) {
				notificationNB = 0;
			}
		}

		Notification.Builder builder = new Notification.Builder( ctx );
	    builder.setSmallIcon( ctx.getResources().getIdentifier("notify", "drawable", ctx.getPackageName()) );

	    builder.setAutoCancel( true );
	    builder.setDefaults(Notification.DEFAULT_SOUND);
	    builder.setWhen(System.currentTimeMillis());

	    if ( title != null ) {
	    	builder.setContentTitle( title );
	    }
	    if ( message != null ) {
	    	builder.setContentText( message );
	    }

	    if ( url != null ) {
	    	Intent intent = ctx.getPackageManager().getLaunchIntentForPackage( ctx.getPackageName() );

	    	intent.putExtra("URL", url);
	    	intent.putExtra("StartMode", 1 );

	        intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP );

	    	// The notification ID doubles as the request code, so each notification gets its own
	    	// PendingIntent with its own URL extra rather than reusing an earlier one.
	    	PendingIntent contentIntent = PendingIntent.getActivity( ctx, notificationNB, intent, 0);
	    	builder.setContentIntent( contentIntent );
	    }

	    NotificationManager mNM = (NotificationManager)ctx.getSystemService( Context.NOTIFICATION_SERVICE );
	    // Post-increment posts with the current ID and then advances it, e.g. ID 5 is posted and 6
	    // is saved.
	    mNM.notify( notificationNB ++, builder.getNotification() );
	    try {
	    	// A failed save is ignored; the in-memory counter has still advanced.
	    	Config.setConfigPreference( ctx, "Notification.LastIDX", notificationNB );
	    } catch( Throwable tr ) {}
	}


}
