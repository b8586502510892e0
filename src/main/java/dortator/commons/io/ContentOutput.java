/*
 * A closeable piece of content with metadata getters, output() to write its bytes to a stream, and
 * a byte-array form and size.
 */
package dortator.commons.io;

import android.annotation.SuppressLint;

import java.io.IOException;
import java.io.OutputStream;

@SuppressLint("NewApi")
public interface ContentOutput extends AutoCloseable {

	void initOutput();
	
	void output(OutputStream out) throws IOException;
	
	String getContentType();
	
	String getContentID();

	@Override
	void close();
	
	void appendOutputContent(Object content);
	
	long getLastModifiedDate();
	
	String getContentName();
	
	String getContentTitle();
	
	int getContentViewMode();
	
	byte[] toByteArray();
	long getContentSize();

}
