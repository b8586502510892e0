/*
 * Exposes the Android Activity that an object is attached to.
 */
package dortator.adr.api;

import android.app.Activity;

public interface ActivityAware {
	Activity getActivity();
}
