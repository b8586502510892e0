/*
 * Holds one HTTP response's status, Content-Type value and body bytes, and decodes the body as
 * text. getContentAsString takes its charset from a leading UTF-8 byte order mark first, then from
 * the charset parameter that getContentTypeCharset parses from the type, and otherwise uses UTF-8.
 */
package dortator.commons.util.http;

import java.io.IOException;

public class WebContent {
	public final int responsStatus;
	public final String type;
	public final byte [] content;
	public WebContent(int responsStatus, String type, byte [] content){
		this.responsStatus = responsStatus;
		this.type = type;
		this.content = content;
	}
	public WebContent(String type, byte [] content){
		this.responsStatus = 0;
		this.type = type;
		this.content = content;
	}
	public void setValue(byte[] bs) {
		throw new UnsupportedOperationException();
	}
	public byte[] getValue() {
		return content;
	}
	public String getValueType() {
		return type;
	}
	public boolean isContentType(String contentType){
		boolean retVal = false;
		String ct = type;
		if(ct != null){
			// Parameters after the first ';' are dropped, so "text/html; charset=UTF-8" matches
			// "TEXT/HTML"; the rest is compared without trimming.
			int p = ct.indexOf(';');
			if(p > 0){
				ct = ct.substring(0,p);
			}
			retVal = ct.equalsIgnoreCase(contentType);
		}
		return retVal;
	}
	public int getContentLength() {
		return content == null ? 0 : content.length;
	}
	public String getContentAsString() throws IOException {
		String retVal;
		if(content == null){
			retVal = null;
		}else{
			int p1 = 0;
			int p2 = p1 + content.length;
			String charsetName;
			// The three mark bytes are skipped and override any charset named in the header.
			if(content.length >= 3 && (content[0] & 0xff) == 0xef && (content[1] & 0xff) == 0xbb && (content[2] & 0xff) == 0xbf){
				p1 += 3;
				charsetName = "UTF-8";	//UTF-8 BOM
			}else{
				charsetName = getContentTypeCharset(type);
			}
			if(charsetName == null){
				charsetName = "UTF-8";
			}
			// An unknown charset name makes this throw UnsupportedEncodingException, an
			// IOException.
			retVal = new String(content, p1, p2 - p1, charsetName);
		}
		return retVal;
	}
	public static String getContentTypeCharset(String contentType){
		String retVal;
		if(contentType == null){
			retVal = null;
		}else{
			// The first charset parameter wins. For text/html; charset="gb2312" the value becomes
			// GB2312, loses its quotes and maps to GBK. For charset=utf-8, gbk the GB entry is
			// preferred, giving GBK.
			String a[] = contentType.split(";");
			if(a.length > 1){
				String s;
				for(int i=1;i<a.length;i++){
					s = a[i].trim();
					int p = s.indexOf('=');
					if(p >= 0){
						String key = s.substring(0, p).trim();
						if(key.equalsIgnoreCase("charset")){
							retVal = s.substring(p+1).trim();
							retVal = retVal.toUpperCase();
							if(retVal.length() > 2 && retVal.charAt(0) == '"' && retVal.charAt(retVal.length() - 1) == '"'){
								retVal = retVal.substring(1, retVal.length() - 1).trim();
							}
							if(retVal.indexOf(',') >= 0){
								String a2[] = retVal.split(",");
								retVal = a2[0];
								for(int j=0;j<a2.length;j++){
									a2[j] = a2[j].trim();
									if(a2[j].startsWith("GB")){
										retVal = a2[j];
										break;
									}
								}
							}
							// Cuts at the first char that is neither an identifier part nor '-'.
							// For example, charset=utf-8" with a single trailing quote becomes
							// UTF-8.
							for(int j=0;j<retVal.length();j++){
								char c = retVal.charAt(j);
								if(!(Character.isJavaIdentifierPart(c) || c == '-')){
									retVal = retVal.substring(0, j);
									break;
								}
							}
							if(retVal.startsWith("GB2312")){
								retVal = "GBK";
							}
							return retVal;
						}
					}
				}
				retVal = null;
			}else{
				retVal = null;
			}
		}
		return retVal;
	}
}
