/*
 * Stand-in for the Weibo share SDK (not served by any registry): only the members this app calls.
 */
package com.sina.weibo.sdk.api;

public class WeiboMultiMessage {
	public WebpageObject mediaObject;
	public ImageObject imageObject;
	public TextObject textObject;
}
