/*
 * Wraps a content Uri and lazily opens one read-only AssetFileDescriptor for it. That descriptor
 * is shared by getSize and openInputStrean until close releases it, and finalize also calls close.
 */
package dortator.adr.util;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;

import java.io.FileInputStream;
import java.io.IOException;

public class ContentURI {
	public final Context ctx;
	public final Uri uri;
	AssetFileDescriptor fd;
	public ContentURI(Context ctx, Uri uri){
		this.ctx=ctx;
		this.uri=uri;
	}
	
	public ContentURI(Context ctx, String uri){
		this.ctx=ctx;
		this.uri=Uri.parse(uri);
	}
	
	public void close(){
		if(fd!=null){
			try{
				fd.close();
			}catch(Throwable th){
			}
			// Clearing fd lets a later getSize or openInputStrean reopen the descriptor.
			fd=null;
		}
	}

	public long getSize() throws IOException {
		if(fd==null) fd=ctx.getContentResolver().openAssetFileDescriptor(uri, "r");
		// May return AssetFileDescriptor.UNKNOWN_LENGTH when the provider cannot tell the size.
		return fd.getLength();
	}

	public FileInputStream openInputStrean() throws IOException {
		if(fd==null) fd=ctx.getContentResolver().openAssetFileDescriptor(uri, "r");
		return fd.createInputStream();
    }
	
    @Override
    protected void finalize() throws Throwable {
    	try{
    		close();
    	}catch(Throwable th){ 
    	}
    	super.finalize();
    }
    
    @Override
    public String toString() {
    	return "ContentURI[" + uri + "]";
    };
}
