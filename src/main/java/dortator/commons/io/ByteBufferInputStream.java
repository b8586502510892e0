/*
 * Reads bytes either from one wrapped ByteBuffer or from buffers taken one at a time off a
 * ByteBufferQueue. A drained buffer is handed to onEof and dropped, and the next buffer is fetched
 * on demand.
 */
package dortator.commons.io;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public class ByteBufferInputStream extends InputStream {
	
	final ByteBufferQueue byteBufferQueue;
	protected ByteBuffer buffer;
	/**
	 * Set by close(). It only stops further fetches; a buffer already held is still read to its
	 * end.
	 */
	boolean closed;
	
	public ByteBufferInputStream(ByteBufferQueue byteBufferQueue) {
		this.byteBufferQueue = byteBufferQueue;
	}
	
	public ByteBufferInputStream(ByteBuffer buffer) {
		this.byteBufferQueue = null;
		this.buffer = buffer;
	}
	
	@Override
	public void close(){
		closed = true;
	}
	
	protected void onEof(ByteBuffer buffer){}

	@Override
	public int read() throws IOException {
		if(buffer == null){
			if(closed) return -1;
			if(byteBufferQueue == null) return -1;
			this.buffer = byteBufferQueue.takeInBuffer();
			if(this.buffer == null) return -1;
			// close() may have run while takeInBuffer() was fetching, so the flag is checked
			// again.
			if(closed) return -1;
		}
		// An empty buffer, such as a wrapped empty one or the end marker that available() polls
		// as it is, ends the stream.
		if(!this.buffer.hasRemaining()) return -1;
		int b = this.buffer.get() & 0xff;
		if(!this.buffer.hasRemaining()){
			onEof(buffer);
			this.buffer = null;
		}
		return b;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		if (b == null) throw new NullPointerException();
		else if(off < 0 || len < 0 || len > b.length - off) throw new IndexOutOfBoundsException();
		if(len == 0) return 0;
		
		// Stays -1 until a byte is copied, so a read that finds no data reports end of stream.
		int result = -1;
		while(len > 0){
			if(this.buffer == null){
				if(closed) return result;
				if(byteBufferQueue == null) return result;
				this.buffer = byteBufferQueue.takeInBuffer();
				if(this.buffer == null) return result;
				if(closed) return result;
			}
			
			// The end marker is kept as buffer, so every later bulk read also returns here.
			if(this.buffer == ByteBufferQueue.EOFByteBuffer) return result;
			int mlen = len < this.buffer.remaining() ? len : this.buffer.remaining();
			if(mlen > 0){
				if(result == -1) result = 0;
				this.buffer.get(b, off, mlen);
				len -= mlen;
				off += mlen;
				result += mlen;
			}
			
			if(!this.buffer.hasRemaining()){
				onEof(buffer);
				this.buffer = null;
			}
		}
		return result;
	}
	
	@Override
	public int available() throws IOException {
		int a = 0;
		if(buffer == null){
			if(closed) return a;
			if(byteBufferQueue == null) return a;
			// A polled buffer is kept, so the next read consumes it rather than taking another.
			buffer = byteBufferQueue.pollInBuffer();
			if(buffer == null) return a;
			if(closed) return a;
		}
		return buffer.remaining();
	}
	

}
