/*
 * Callback for reporting step progress and polling whether work was cancelled.
 */
package dortator.adr.util;

public interface Progress {
	public void setProgress(String desc, int current, int totol);
	public boolean isCanceled();
}
