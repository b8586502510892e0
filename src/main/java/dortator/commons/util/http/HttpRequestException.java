/*
 * IOException carrying a failed response's status, message, content type and raw body; its message
 * reads "status:message", and getContentAsString decodes the body with the charset from the
 * content type, falling back to UTF-8.
 */
package dortator.commons.util.http;

import java.io.IOException;

/**
 * 请求返回错误
 */
public class HttpRequestException extends IOException {
	private static final long serialVersionUID = 6363732988524412147L;
	/**
	 * 错误状态码
	 */
	public final int responsStatus;
	/**
	 * 错误消息
	 */
	public final String responseMessage;
	/**
	 * 返回的内容类型
	 * 
	 * @see WebContent
	 */
	public final String type;
	/**
	 * 返回的内容
	 */
	public final byte[] content;
	
	
	public HttpRequestException( int responsStatus, String responseMessage, String type, byte[] content ) {
		super( responsStatus +":"  + responseMessage );
		this.responsStatus = responsStatus;
		this.responseMessage = responseMessage;
		this.type = type;
		this.content = content;
	}
	
	
	public String getContentAsString() throws IOException {
		if(content == null )
			return null;
		String charSet = WebContent.getContentTypeCharset(type);
		return new String( content, charSet == null ? "UTF-8" : charSet );
	}
	
}
