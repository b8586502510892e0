/*
 * Passes byte buffers to a reader; the shared empty EOFByteBuffer marks the end of data.
 */
package dortator.commons.io;

import java.nio.ByteBuffer;

public interface ByteBufferQueue {
	
	public static final ByteBuffer EOFByteBuffer = ByteBuffer.wrap(new byte[0]);

	void putInBuffer(ByteBuffer byteBuffer);
	void putEOFByteBuffer();
	ByteBuffer takeInBuffer();
	ByteBuffer pollInBuffer();
	
	
}
