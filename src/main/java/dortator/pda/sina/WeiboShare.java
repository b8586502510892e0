/*
 * Shares a web page to the Sina Weibo client through the Weibo SDK and reports the outcome with
 * toasts. The constructor loads the app key, creates the SDK API object bound to the given
 * activity, picks up any result carried by the activity's starting intent, and registers the app.
 * share then builds a message with a web page, an image and text, and sends it. The Weibo client
 * answers asynchronously, so the hosting activity must pass its new intents to onNewIntent; the
 * SDK then calls onResponse, which turns the result code into a toast.
 */
package dortator.pda.sina;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.Toast;

import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.BaseResponse;
import com.sina.weibo.sdk.api.share.IWeiboDownloadListener;
import com.sina.weibo.sdk.api.share.IWeiboHandler;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.sina.weibo.sdk.utils.Utility;

import java.io.IOException;

import dortator.adr.app.Config;
import dortator.adr.image.ImageUtils;
import dortator.adr.logger.Logger;

public class WeiboShare implements IWeiboHandler.Response {

    static	final	String	TAG	=	"WeiboShare";
    /**
     * Shared by every instance and read from Config only while it is still null, so later
     * instances reuse the first key loaded.
     */
    static	String	APP_KEY;

    /**
     * 微博分享接口实例
     */
    final IWeiboShareAPI mWeiboShareAPI;
    /**
     * Serves as the SDK context, the source of the starting intent, and the context for every
     * toast.
     */
    final Activity activity;


    public WeiboShare(final Activity activity) {
        this.activity	=	activity;

        // The configuration value is a precondition: without it construction fails with
        // IllegalArgumentException before any SDK object exists.
        if(APP_KEY	==	null)	{
            APP_KEY	=	Config.getConfigValue("content.sina.appkey");
            if(APP_KEY	==	null)	{
                throw	new	IllegalArgumentException("未定义参数  sina.appkey");
            }
        }
        Logger.i(TAG,"初始化微博分享：APP_KEY="+APP_KEY);
        // 创建微博分享接口实例
        mWeiboShareAPI = WeiboShareSDK.createWeiboAPI(activity, APP_KEY);

        // 获取微博客户端是否安装
        boolean isInstalledWeibo = mWeiboShareAPI.isWeiboAppInstalled();

        // The download listener is registered only when the client is missing, and it reacts only
        // to cancellation by showing a short toast.
        if (!isInstalledWeibo) {
            mWeiboShareAPI.registerWeiboDownloadListener(new IWeiboDownloadListener() {
                @Override
                public void onCancel() {
                    Toast.makeText(activity, "取消下载", Toast.LENGTH_SHORT).show();
                }
            });
        }


        // 当 Activity 被重新初始化时（该 Activity 处于后台时，可能会由于内存不足被杀掉了），
        // 需要调用 {@link IWeiboShareAPI#handleWeiboResponse} 来接收微博客户端返回的数据。
        // 执行成功，返回 true，并调用 {@link IWeiboHandler.Response#onResponse}；
        // 失败返回 false，不调用上述回调
        mWeiboShareAPI.handleWeiboResponse(activity.getIntent(), this);

        // A successful registration is logged and shown as a long toast; a failure is only logged.
        if (mWeiboShareAPI.registerApp()) {
            Logger.i(TAG, "应用注册成功");
            Toast.makeText(activity, "应用注册成功", Toast.LENGTH_LONG).show();
        }
        else {
            Logger.e(TAG, "应用注册失败");
        }

    }


    // 请参考 API 文档中的说明来实现 IWeiboHandler.Response 接口
    @Override
    public void onResponse(BaseResponse baseResp) {
        // Code 0 shows the success toast, 1 the cancel toast and 2 the failure toast with errMsg
        // appended; any other code shows nothing.
        switch (baseResp.errCode) {
            case	0:
                Toast.makeText(activity, "分享成功", Toast.LENGTH_LONG).show();
                break;
            case	1:
                Toast.makeText(activity, "取消分享", Toast.LENGTH_LONG).show();
                break;
            case	2:
                Toast.makeText(activity, "分享失败: " + baseResp.errMsg, Toast.LENGTH_LONG).show();
                break;
        }
    }

    /**
     * @see {@link Activity#onNewIntent}
     */
    public void onNewIntent(Intent intent) {
        // 从当前应用唤起微博并进行分享后，返回到当前应用时，需要在此处调用该函数
        // 来接收微博客户端返回的数据；执行成功，返回 true，并调用
        // {@link IWeiboHandler.Response#onResponse}；失败返回 false，不调用上述回调
        mWeiboShareAPI.handleWeiboResponse(intent, this);
    }

    /**
     * Returning true only means the request was handed to sendRequest, and the real outcome
     * arrives later through onResponse. Returns false when checkEnvironment(true) fails or the
     * client lacks API support, and sends nothing in either case. A thumbnail that cannot be read
     * surfaces as a RuntimeException wrapping the IOException.
     */
    public boolean share(String url,String title,String description,String thumbImgUri) {
        boolean bRtn	=	true;

        if(mWeiboShareAPI.checkEnvironment(true))	{
            if(! mWeiboShareAPI.isWeiboAppSupportAPI()){
                Logger.e(TAG,"微博客户端不支持 SDK 分享或微博客户端未安装或微博客户端是非官方版本");
                Toast.makeText(activity, "微博客户端不支持 SDK 分享或微博客户端未安装或微博客户端是非官方版本", Toast.LENGTH_SHORT).show();
                bRtn=false;
            }else	{
                // 创建多媒体（网页）消息对象
                WebpageObject mediaObject = new WebpageObject();
                // A fresh GUID gives each shared page object its own identity.
                mediaObject.identify = Utility.generateGUID();
                mediaObject.title = title;
                mediaObject.description = description;
                ImageObject imageObject;

                // 设置缩略图
                if(thumbImgUri	==	null	||	thumbImgUri.trim().length()	<=	0)	{
                    // A null, empty or whitespace-only URI falls back to the app icon scaled to
                    // 150x150.
                    Bitmap bmp	=	ImageUtils.getAppIcon(activity.getApplicationContext(), 150,150, true);
                    mediaObject.setThumbImage(bmp);
                    imageObject	=	new ImageObject();
                    imageObject.setImageObject(bmp);
                }else	{
                    try {
                        // The one bitmap feeds both the page thumbnail and the attached image
                        // object.
                        Bitmap bmp	=	ImageUtils.extractThumbNail(activity, thumbImgUri, 150,150, true);
                        mediaObject.setThumbImage(bmp);
                        imageObject	=	new ImageObject();
                        imageObject.setImageObject(bmp);
                    } catch (IOException e) {
                        e.printStackTrace();
                        // Rethrowing unchecked stops share before any request is built or sent.
                        throw new RuntimeException(e);
                    }
                }
                mediaObject.actionUrl = url;
                // A fixed default text is sent with every web page object.
                mediaObject.defaultText = "Webpage 默认文案";

                // 4. 初始化从第三方到微博的消息请求
                SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
                // 用transaction唯一标识一个请求
                request.transaction	= String.valueOf(System.currentTimeMillis());

                // 多媒体消息
                WeiboMultiMessage weiboMessage	=	new	WeiboMultiMessage();
                weiboMessage.mediaObject	=	mediaObject;
                weiboMessage.imageObject	=	imageObject;

                // 文字
                TextObject	textObject	=	new	TextObject();
                // The description is used twice: as the page description and as the post text.
                textObject.text	=	description;
                weiboMessage.textObject	=	textObject;

                request.multiMessage = weiboMessage;

                // 5. 发送请求消息到微博，唤起微博分享界面
                Logger.i(TAG,"发送分享请求...");
                // This opens the Weibo share screen; the method still returns true even if the
                // user later cancels.
                mWeiboShareAPI.sendRequest(request);
            }
        }else	{
            bRtn =	false;
        }
        return	bRtn;
    }
}
