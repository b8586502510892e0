/*
 * Device helpers that read the Android ID and copy text to, or read text from, the system
 * clipboard.
 */
package dortator.adr.util;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.provider.Settings;

import dortator.adr.view.ViewUtils;

public class BasUtils {   
    /**  
     * 获取设备的唯一标识  
     *   
     * @param ctx Context of application or activity  
     * @return  
     */    
    @SuppressLint("NewApi")
	public final static String getDeviceUIID(Context ctx){    
    	return Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);    
    }
	public static void copyToClipboard(String text, Context context, boolean showMsg){
		// text must be non-null because equals is called on it; an empty string copies nothing and
		// shows no toast.
		if(!text.equals("")){
			ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
			ClipData clip = ClipData.newPlainText("MIFARE classic tool data",text);
			clipboard.setPrimaryClip(clip);
			if(showMsg) ViewUtils.showToast(context, "复制到剪贴板");
		}
	}
	
	/**
	 * Returns the first clip item coerced to text, so URIs or intents come back in text form; null
	 * when there is no clip or it has no items.
	 */
	public static CharSequence getClipboard(Context context){
		ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		ClipData clipData = clipboard.getPrimaryClip();
		if(clipData!=null && clipData.getItemCount()>0){
			ClipData.Item item=clipData.getItemAt(0);
			return item.coerceToText(context);
		}else{
			return null;
		}
	}
}
