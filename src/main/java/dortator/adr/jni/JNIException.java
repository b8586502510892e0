/*
 * Unchecked exception that carries a numeric error code and builds its message from that code.
 */
package dortator.adr.jni;

public class JNIException extends RuntimeException {
	private static final long serialVersionUID = 1L;
	public final int errcode;

	public JNIException(int errcode, String msg) {
		// Code 5 with a null message gives "Error 5", and code 5 with "open" gives "open(Error
		// 5)". Code 0 keeps the message unchanged, including null.
		super(errcode == 0 ? msg : ((msg == null || msg.length() == 0) ? ("Error "
				+ errcode) : (msg + "(Error " + errcode + ")")));
		this.errcode = errcode;
	}

}
