/*
 * Connects the host app to an installed card-scanning app through that app's open API. The
 * synchronous actions check whether a supported package is installed. The asynchronous "recognize"
 * action stores the callback id, registers this plugin for activity results and launches the
 * scanner's OpenApiActivity. onActivityResult then returns the vCard and cropped image path, or an
 * error code, through that stored id. initApi must run before any launch so the app key is loaded
 * from configuration for the intent. camCardAsynPost adds account parameters to a URL and hands
 * the upload to the "net" plugin.
 */
package dortator.pda.camcard;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.widget.Toast;

import com.tencent.mm.opensdk.utils.Log;

import java.util.HashMap;
import java.util.Map;

import dortator.adr.app.AppInterface;
import dortator.adr.app.AppPlugin;
import dortator.adr.app.Config;
import dortator.adr.app.PluginManager;
import dortator.pda.api.NetPlugin;
import dortator.pda.util.Utils;

/**
 * Adr CamCard
 */
public class CamCardPlugin extends AppPlugin {

	static final String TAG = "CamCardApp";
	/**
	 * Static, so all instances share it; initApi fills it once, and while configuration lacks the
	 * key it stays null and every initApi call throws again.
	 */
	static String AppKey;

	/**
	 * Indexes pair with packageNames: the provider that reports the highest version selects the
	 * package at the same index, so the two arrays must keep the same order and length.
	 */
	private static final String[] providers = new String[] { "content://com.intsig.provider.asia.openapi/", "content://com.intsig.provider.lite.openapi/", "content://com.intsig.provider.litecn.openapi/", "content://com.intsig.provider.latam.openapi/", };

	private static final String[] packageNames = new String[] { "com.intsig.BizCardReader", "com.intsig.BCRLite", "com.intsig.BCRLite_cn", "com.intsig.BCRLatam" };

	/**
	 * The key for the vcf data
	 */
	public static final String EXTRA_KEY_VCF = "result_vcf";

	/**
	 * The key for the card image
	 */
	public static final String EXTRA_KEY_IMAGE = "result_trimed_image";

	/**
	 * Extras read from the scanner's result intent when recognition does not succeed.
	 */
	public static final String ERROR_CODE = "error-code", ERROR_MESSAGE = "error-message";

	private static final int REQUEST_CODE_RECOGNIZE = 1;

	/**
	 * Overwritten by each recognize call, so a newer request replaces the id an earlier pending
	 * result would report to.
	 */
	private String callbackId;

	/**
	 * Defaults to 0 and is changed only by isExistAppSupportOpenApi, which recognize calls just
	 * before it uses this index.
	 */
	private int chooseWhichPackageName;

	/**
	 * Default passed as the intent's saveCard extra when opts does not supply one.
	 */
	int saveCard = 2;

	public CamCardPlugin( String name, AppInterface apps ) {
		super( name, apps );
	}

	@Override
	protected String[] getActions() {
		return new String[] { "getDownloadLink", "isCamCardInstalled", "isExistAppSupportOpenApi", "isCamCardInstalled", "onActivityResult" };
	}

	@Override
	protected String[] getAsynActions() {
		return new String[] { "recognize", "camCardAsynPost" };
	}

	/**
	 * The log masks the key, showing only whether one was found.
	 */
	private void initApi() {
		if ( AppKey == null ) {
			AppKey = Config.getConfigValue( "content.camcard.appkey" );
			Log.i( TAG, "初始化 CamCardApp , appKey=" + ( AppKey == null ? null : "***" ) );
			if ( AppKey == null )
				throw new IllegalArgumentException( "未定义 content.camcard.appkey" );
		}
	}

	public String getDownloadLink() {
		initApi();
		return "http://static0.intsig.net/r/output/CamCard_Lite_OpenApi.apk";
	}

	public boolean isCamCardInstalled() {
		initApi();
		return isCamCardInstalled( apps.getActivity() );
	}

	public boolean recognize( String callbackId ) {
		return recognize( callbackId, null, null );
	}

	/**
	 * 是否存在合适版本的名片全能王application
	 * 
	 * @param context
	 * @return 已安装的最高 OpenApi 版本不低于 1.5 时为 true
	 */
	public boolean isExistAppSupportOpenApi( Context context ) {
		// The -1 sentinel lets any reported version win; if no provider answers, it stays -1 and
		// the check fails. With 1.3 and 1.6 reported at indexes 0 and 1, index 1 is chosen and the
		// result is true; because the comparison is strict, on a tie the earlier index is kept.
		float maxCamcardOpenApiVersion = -1;
		// maxCamcardOpenApiVersion变量用于获取已安装的名片全能王中支持的版本最高的名片全能王
		int i = 0;
		for ( String pvdname : providers ) {
			Uri uri = Uri.parse( pvdname );
			Cursor cursor = context.getContentResolver().query( uri, new String[] { "version", }, null, null, null );
			if ( cursor != null ) {
				if ( cursor.moveToFirst() ) {
					float openApiVersion = cursor.getFloat( 0 );
					if ( openApiVersion > maxCamcardOpenApiVersion ) {
						chooseWhichPackageName = i;
						maxCamcardOpenApiVersion = openApiVersion;
					}
				}
				cursor.close();
			}
			i++;
		}
		// The 1.5 threshold matches the openapilib_version that createIntent sends.
		return Float.valueOf( "1.5" ) <= maxCamcardOpenApiVersion;
	}

	/**
	 * Determine whether BizCardReader is installed.
	 * 
	 * @param context
	 * @return true if any of the known packages is installed
	 */
	public boolean isCamCardInstalled( Context context ) {
		PackageManager pm = context.getPackageManager();
		for ( String pn : packageNames ) {
			try {
				// Throws NameNotFoundException when the package is absent, so the first package
				// that is present ends the loop with true.
				pm.getPackageInfo( pn, PackageManager.GET_ACTIVITIES );
				return true;
			} catch ( PackageManager.NameNotFoundException e ) {
			}
		}
		return false;
	}

	/**
	 * Create the intent for Recognition
	 * 
	 * @param saveCard
	 * @return the recognition intent
	 */
	private Intent createIntent( int saveCard ) {
		Intent intent = new Intent();
		intent.putExtra( "app_id", "" );
		intent.putExtra( "app_key", AppKey ); // 这是应用商给名片全能王的key
		intent.putExtra( "user_id", "" ); // 若用户有名片全能王帐号才要填写
		intent.putExtra( "openapilib_version", "1.5" );
		intent.putExtra( "saveCard", saveCard );
		intent.putExtra( "returnCropImage", 1 ); // 是否裁剪名片：0 不裁剪 1 裁剪
		intent.putExtra( "language", "" );
		return intent;
	}

	public boolean recognize( String callbackId, String imagePath ) {
		return recognize( callbackId, imagePath, null );
	}

	/**
	 * imagePath 为绝对路径，如果为null或者""，表示打开拍照
	 * 
	 * @param callbackId
	 *            回调id
	 * @param imagePath
	 *            图片绝对路径
	 */
	public boolean recognize( String callbackId, String imagePath, Map opts ) {
		initApi();
		// A value in opts overrides the field default for this launch only.
		int saveCard = Utils.getInt( opts, "saveCard", this.saveCard );
		this.callbackId = callbackId;
		if ( !isCamCardInstalled( apps.getActivity() ) ) {
			Toast.makeText( apps.getActivity(), "名片全能王应用未安装", Toast.LENGTH_LONG ).show();
			error( callbackId, "名片全能王应用未安装" );
			return false;
		} else if ( !isExistAppSupportOpenApi( apps.getActivity() ) ) {
			String msg = "名片全能王应用不支持API调用,需要安装新版本";
			Toast.makeText( apps.getActivity(), msg, Toast.LENGTH_LONG ).show();
			error( callbackId, msg );
		} else {
			// Registered before launching so the scanner's result is routed to this plugin's
			// onActivityResult.
			apps.setActivityResultCallback( this );
			Log.i( TAG, "名片全能王应用已安装， 打开识别器..." );
			Intent intent = createIntent( saveCard );
			// The index chooses the package whose provider reported the highest version in the
			// check just above.
			intent.setClassName( packageNames[chooseWhichPackageName], "com.intsig.camcard.api.OpenApiActivity" );

			// With no path, no data is set and the scanner opens its camera instead of reading a
			// file.
			if ( imagePath != null && imagePath.length() > 0 ) {
				// Set the image full url here.
				intent.setData( Uri.parse( "file://" + imagePath ) );
			}

			apps.getActivity().startActivityForResult( intent, REQUEST_CODE_RECOGNIZE );
			return true;
		}
		return false;
	}

	@Override
	public void onActivityResult( int requestCode, int resultCode, Intent data ) {
		Log.i( TAG, "onActivityResult : requestCode=" + requestCode + ",resultCode=" + resultCode );

		if ( requestCode == REQUEST_CODE_RECOGNIZE ) {

			// This branch reads extras from data without a null check.
			if ( resultCode == Activity.RESULT_OK ) {
				String resultVcard = data.getStringExtra( EXTRA_KEY_VCF );
				String resultImagePath = data.getStringExtra( EXTRA_KEY_IMAGE );
				Map result = new HashMap();
				result.put( "vcard", resultVcard );
				result.put( "imagePath", resultImagePath );
				success( callbackId, result );
			} else {
				// 200 is used when there is no result intent or it carries no error code.
				int errorCode = data == null ? 200 : data.getIntExtra( ERROR_CODE, 200 );
				String errorMsg = data == null ? null : data.getStringExtra( ERROR_MESSAGE );
				Log.e( TAG, "错误：" + errorCode + ":" + errorMsg );
				Toast.makeText( apps.getActivity(), "Recognize 失败. + ErrorCode " + errorCode + " ErrorMsg " + errorMsg, Toast.LENGTH_LONG ).show();
				error( callbackId, errorCode, errorCode + ":" + errorMsg );
			}
		}
	}

	public Object camCardAsynPost( String callbackId, String url, Map<String, String> headers, Map params, Map<String, String> fileFields, Map opts ) {
		NetPlugin netPlugin = (NetPlugin) PluginManager.getAppPluginManager().getAppPlugin( "net" );

		// user is added only when the URL does not already contain "user" anywhere. The separator
		// depends on whether a "?" is already present.
		if ( !url.contains( "user" ) ) {
			String user = Config.getConfigValue( "content.camcard.user" );
			if ( user != null && user.trim().length() > 0 )
				url = url + ( url.contains( "?" ) ? "&" : "?" ) + "user=" + user;
		}
		String webAppKey = Config.getConfigValue( "content.camcard.webAppkey" );
		// pass is always appended. For example, "/scan" with user "u" and key "k" becomes
		// "/scan?user=u&pass=k".
		url = url + ( url.contains( "?" ) ? "&" : "?" ) + "pass=" + webAppKey;
		return netPlugin.asynPost( callbackId, url, headers, params, fileFields, opts );
	}
}
