/*
 * Hands ByteBuffers between threads through one unbounded blocking queue: producers call
 * putInBuffer and finish with putEOFByteBuffer, while consumers block in takeInBuffer, which turns
 * the end marker into null.
 */
package dortator.commons.io.impl;

import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import dortator.commons.io.ByteBufferQueue;
import dortator.commons.util.ExceptionUtils;

public class ByteBufferQueueImpl implements ByteBufferQueue {

	public final BlockingQueue<ByteBuffer> inQueue = new LinkedBlockingQueue<ByteBuffer>();

	public ByteBuffer takeInBuffer() {
		try {
			ByteBuffer buf = inQueue.take();
			// The marker is matched by identity, so only the EOFByteBuffer instance itself ends
			// the stream.
			return buf == EOFByteBuffer ? null : buf;
		} catch (InterruptedException e) {
			throw ExceptionUtils.toRuntimeException(e);
		}
	}

	public ByteBuffer pollInBuffer() {
		return inQueue.poll();
	}

	@Override
	public void putInBuffer(ByteBuffer buf) {
		try {
			inQueue.put(buf);
		} catch (InterruptedException e) {
			throw ExceptionUtils.toRuntimeException(e);
		}
	}

	@Override
	public void putEOFByteBuffer() {
		putInBuffer(EOFByteBuffer);
	}
}
