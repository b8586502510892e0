/*
 * Stand-in for the Weibo share SDK (not served by any registry): only the members this app calls.
 * The share goes to the Weibo app (package com.sina.weibo) as an ACTION_SEND intent: subject the
 * page title, text the post text and page url, and the page's thumbnail and image as PNG bytes
 * (extras weibo.thumb, weibo.image) beside the app key and transaction. The Weibo app answers by
 * starting the sharing activity again with the extras weibo.transaction, weibo.errCode and
 * weibo.errMsg. Without the app, checkEnvironment offers its download; declining it reaches the
 * download listener.
 */
package com.sina.weibo.sdk.api.share;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.sina.weibo.sdk.api.WeiboMultiMessage;

public class WeiboShareSDK {
	public static final String WEIBO_PACKAGE = "com.sina.weibo";

	public static IWeiboShareAPI createWeiboAPI(final Context context, final String appKey) {
		return new IWeiboShareAPI() {
			IWeiboDownloadListener downloadListener;

			public boolean isWeiboAppInstalled() {
				try {
					context.getPackageManager().getPackageInfo(WEIBO_PACKAGE, 0);
					return true;
				} catch (PackageManager.NameNotFoundException e) {
					return false;
				}
			}

			/** The app is there and takes a shared text. */
			public boolean isWeiboAppSupportAPI() {
				return isWeiboAppInstalled() && shareIntent().resolveActivity(context.getPackageManager()) != null;
			}

			/** There is no service to register the key with: it goes with each share. */
			public boolean registerApp() {
				return isWeiboAppInstalled();
			}

			public void registerWeiboDownloadListener(IWeiboDownloadListener listener) {
				downloadListener = listener;
			}

			public boolean checkEnvironment(boolean showDownloadDialog) {
				if (isWeiboAppInstalled()) {
					return true;
				}
				if (showDownloadDialog) {
					new AlertDialog.Builder(context).setMessage("未安装微博客户端，是否现在下载？")
							.setPositiveButton("下载", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									context.startActivity(new Intent(Intent.ACTION_VIEW,
											Uri.parse("market://details?id=" + WEIBO_PACKAGE)));
								}
							}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									if (downloadListener != null) {
										downloadListener.onCancel();
									}
								}
							}).show();
				}
				return false;
			}

			public boolean handleWeiboResponse(Intent intent, IWeiboHandler.Response handler) {
				if (intent == null || intent.getStringExtra("weibo.transaction") == null || handler == null) {
					return false;
				}
				BaseResponse resp = new BaseResponse();
				resp.errCode = intent.getIntExtra("weibo.errCode", 2);
				resp.errMsg = intent.getStringExtra("weibo.errMsg");
				handler.onResponse(resp);
				return true;
			}

			public boolean sendRequest(SendMultiMessageToWeiboRequest request) {
				WeiboMultiMessage m = request.multiMessage;
				Intent intent = shareIntent().putExtra("weibo.appKey", appKey)
						.putExtra("weibo.transaction", request.transaction);
				if (m.mediaObject != null) {
					intent.putExtra(Intent.EXTRA_SUBJECT, m.mediaObject.title).putExtra("weibo.thumb", m.mediaObject.thumbData);
				}
				if (m.imageObject != null) {
					intent.putExtra("weibo.image", m.imageObject.imageData);
				}
				String text = m.textObject != null && m.textObject.text != null ? m.textObject.text
						: m.mediaObject != null ? m.mediaObject.defaultText : "";
				if (m.mediaObject != null && m.mediaObject.actionUrl != null) {
					text = text + " " + m.mediaObject.actionUrl;
				}
				intent.putExtra(Intent.EXTRA_TEXT, text);
				try {
					context.startActivity(intent);
					return true;
				} catch (ActivityNotFoundException e) {
					return false;
				}
			}

			Intent shareIntent() {
				return new Intent(Intent.ACTION_SEND).setPackage(WEIBO_PACKAGE).setType("text/plain");
			}
		};
	}
}
