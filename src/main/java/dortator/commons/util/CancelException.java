/*
 * Unchecked exception signalling a user cancel, with a fixed message.
 */
package dortator.commons.util;

public class CancelException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public CancelException() {
		super("User canceled");
	}
}
