/*
 * Holds no state, and its only constructor is private and empty.
 */
package dortator.pda.baidu;

import android.content.Context;

public class BaiduMapManager {
	private BaiduMapManager(Context context){
	}
}
