/*
 * Unwraps exception chains, either to a RuntimeException that can be rethrown or to the innermost
 * cause.
 */
package dortator.commons.util;

import java.lang.reflect.InvocationTargetException;

public class ExceptionUtils {
	static public RuntimeException toRuntimeException(Throwable ex) {
		if (ex instanceof RuntimeException) {
			return (RuntimeException) ex;
		}
		if (ex.getCause() != null) {
			// The first RuntimeException found down the cause chain is returned; a checked
			// exception with no cause gets wrapped.
			return toRuntimeException(ex.getCause());
		}
		return new RuntimeException(ex);
	}

	static public Throwable getThrowable(Throwable t) {
		while (t != null) {
			if (t instanceof InvocationTargetException && ((InvocationTargetException) t).getTargetException() != null) {
				t = ((InvocationTargetException) t).getTargetException();
			} else if (t.getCause() != null) {
				t = t.getCause();
			} else {
				break;
			}
		}
		return t;
	}
}
