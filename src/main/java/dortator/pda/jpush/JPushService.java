/*
 * An empty subclass of JPush's JCommonService with no behaviour of its own.
 */
package dortator.pda.jpush;

import cn.jpush.android.service.JCommonService;

public class JPushService extends JCommonService {
}
