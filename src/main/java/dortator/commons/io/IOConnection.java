/*
 * A closeable connection that exposes an input stream, an output stream and whether it is closed.
 */
package dortator.commons.io;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface IOConnection extends Closeable {

	InputStream getInputStream() throws IOException;
	
	OutputStream getOutputStream() throws IOException;

	boolean isClosed();
	
}
