/*
 * Base ContentOutput that keeps content metadata in plain fields and writes no content itself.
 * toByteArray() and writeObject() both drive output(). writeObject() frames it as a metadata
 * header followed by a length-prefixed GZIP body.
 */
package dortator.commons.io;

import android.annotation.SuppressLint;

import java.io.ByteArrayOutputStream;
import java.io.DataOutput;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

@SuppressLint("NewApi")
public class AbsContentOutput implements ContentOutput{

	
	protected String contentType;
	protected String contentId;
	protected int contentViewMode;
	protected String contentName;
	protected String contentTitle;
	long lastModifiedDate;
	
	public AbsContentOutput() {}

	@Override
	public void output(OutputStream os) throws IOException{}

	@Override
	public void initOutput() {}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	@Override
	public String getContentType() {
		return contentType;
	}

	public void setContentId(String contentId) {
		this.contentId = contentId;
	}

	@Override
	public String getContentID() {
		return contentId;
	}

	@Override
	public void close() {}

	@Override
	public void appendOutputContent(Object obj) {
		throw new UnsupportedOperationException();
	}

	public void setLastModifiedDate(long time){
		lastModifiedDate = time;
	}

	@Override
	public long getLastModifiedDate(){
		return lastModifiedDate;
	}

	public void setContentName(String contentName){
		this.contentName = contentName;
	}

	@Override
	public String getContentName(){
		return contentName;
	}
	
	public void setContentTitle(String contentTitle){
		this.contentTitle = contentTitle;
	}

	@Override
	public String getContentTitle(){
		return contentTitle;
	}

	public void setContentViewMode(int mode) {
		contentViewMode = mode;
	}

	@Override
	public int getContentViewMode() {
		return contentViewMode;
	}

	/**
	 * Buffers whatever output() writes in memory; an IOException is rethrown unchecked, so callers
	 * see a RuntimeException.
	 */
	@Override
	public byte[] toByteArray() {
		try {
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			output(bout);
			return bout.toByteArray();
		}catch(IOException ex){
			throw new RuntimeException(ex);
		}
	}
	
	@Override
	public long getContentSize() {
		// Returns -1 here, meaning no size is known.
		return -1;
	}

	/**
	 * Bit flags that tell writeObject and its readers which optional header fields follow the
	 * mask.
	 */
	static final int MASK_NAME = 0x2;
	static final int MASK_TYPE = 0x1;
	static final int MASK_TITLE = 0x4;
	static final int MASK_VIEW_MODE = 0x8;
	
	/**
	 * The header is the mask int, then each present field in the order type, name, title, view
	 * mode. For example, type and title set, name null and mode 0 give mask 0x1|0x4 = 5. The id
	 * and last-modified date are not written.
	 */
	public static void writeObject(ContentOutput obj,DataOutput out) throws IOException{
		String type = obj.getContentType();
		String name = obj.getContentName();
		String title = obj.getContentTitle();
		int viewMode = obj.getContentViewMode();
		int mask = 0;
		if(type != null) mask |= MASK_TYPE;
		if(name != null) mask |= MASK_NAME;
		if(title != null) mask |= MASK_TITLE;
		if(viewMode > 0) mask |= MASK_VIEW_MODE;
		out.writeInt(mask);
		if((mask & MASK_TYPE) != 0) out.writeUTF(type);
		if((mask & MASK_NAME) != 0) out.writeUTF(name);
		if((mask & MASK_TITLE) != 0) out.writeUTF(title);
		if((mask & MASK_VIEW_MODE) != 0) out.writeInt(viewMode);
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		GZIPOutputStream gout = new GZIPOutputStream(bout);
		try {
			obj.output(gout);
		}finally{
			// Closing finishes the GZIP stream, so bout.size() below counts the complete
			// compressed body.
			gout.close();
		}
		out.writeInt(bout.size());
		// The cast requires out to be an OutputStream as well, such as a DataOutputStream.
		bout.writeTo((OutputStream)out);
	}
}
