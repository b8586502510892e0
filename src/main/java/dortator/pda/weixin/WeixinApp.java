/*
 * Shares a web page link to WeChat through the WeChat open SDK. The AppID is read lazily from the
 * app config and cached in a static field. A static flag lets registration with WeChat happen in
 * either `registerApp` or `wechatShare`, whichever runs first, and later calls skip it.
 * `wechatShare` builds a webpage message with a title, a description and a 150x150 thumbnail,
 * wraps it in a send request, and returns what the SDK reports for sending it.
 */
package dortator.pda.weixin;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;

import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;

import java.io.IOException;

import dortator.adr.app.Config;
import dortator.adr.image.ImageUtils;
import dortator.adr.logger.Logger;

public class WeixinApp {

    final static String TAG = "WeixinApp";

    private static String AppID;

    private static boolean registered;

    /**
     * String "content.weixin.appid"
     * 
     * @return
     */
    public static String getAppID() {
        // If the config has no value, `AppID` stays null and the lookup is repeated on every call.
        if (AppID == null) {

            AppID = Config.getConfigValue("content.weixin.appid");
        }
        return AppID;
    }

    public static void registerApp(Context ctx) {
        if (!registered) {
            // The API is created with a null AppID here, and the configured AppID is passed only
            // to `registerApp`.
            IWXAPI api = WXAPIFactory.createWXAPI(ctx, null);
            api.registerApp(getAppID());
            registered = true;
        }
    }

    /**
     * @param activity
     * @param type
     *            分享场景类型
     * @param url
     * @param title
     * @param description
     * @param thumbImgUri
     *            抽略图像地址
     * @return
     */
    public static boolean wechatShare(Activity activity, int type, String url, String title, String description, String thumbImgUri) {
        String appID = getAppID();
        // A missing AppID fails before any SDK object is created.
        if (appID == null)
            throw new IllegalArgumentException("未定义微信AppID");
        Logger.i(TAG, "WeixinApp.wechatShare AppID=" + appID);
        IWXAPI api = WXAPIFactory.createWXAPI(activity, appID);
        // This shares the `registered` flag with `registerApp`, so the flag set there also skips
        // this block.
        if (!registered) {
            api.registerApp(appID);
            registered = true;
        }

        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = url;
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = title;
        msg.description = description;

        // A null, empty or whitespace-only URI falls back to the app icon.
        if (thumbImgUri != null && thumbImgUri.trim().length() > 0) {
            try {
                Bitmap thumb = ImageUtils.extractThumbNail(activity, thumbImgUri, 150, 150, true);
                msg.setThumbImage(thumb); // 压缩图片
            }
            catch (IOException ex) {
                ex.printStackTrace();
                // An image load failure becomes an unchecked exception, so the caller gets an
                // exception rather than a `false` result.
                throw new RuntimeException(ex);
            }
        }
        else {
            Bitmap appIcon = ImageUtils.getAppIcon(activity.getApplicationContext(), 150, 150, false);
            msg.setThumbImage(appIcon);// 压缩图片
        }

        SendMessageToWX.Req req = new SendMessageToWX.Req();

        // The current time in milliseconds serves as the request's transaction id.
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = msg;
        // Type 1 shares to a chat, and every other value to the timeline.
        req.scene = type == 1 ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;

        return api.sendReq(req);
    }
}
