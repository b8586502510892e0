/*
 * Forwards alias, tags and quiet hours from script to JPushInterface, using the app context; both
 * actions are synchronous.
 */
package dortator.pda.api;

import cn.jpush.android.api.JPushInterface;

import java.util.HashSet;

import dortator.adr.app.AppInterface;

public class JPushPlugin extends dortator.adr.app.AppPlugin {

	public JPushPlugin(String serviceName, AppInterface app) {
		super(serviceName, app);
	}

	@Override
	protected String[] getActions() {
		return new String[] { "setAliasAndTags", "setSilenceTime" };
	}

	public void setAliasAndTags(String alias, Object[] tags) {
		HashSet<String> htags = null;

		// A null tags array is passed on as a null set. Each element is cast to String, so a
		// non-string element throws ClassCastException, and duplicate tags collapse in the
		// HashSet. No callback is given to the SDK.
		if (null != tags) {
			htags = new HashSet<String>();
			for (Object tag : tags) {
				htags.add((String) tag);
			}
		}
		System.out.println("setAlias:alias=" + alias);
		JPushInterface
				.setAliasAndTags(apps.getContext(), alias, htags, null);
	}

	/**
	 * 暂停接收消息，时间点跟随设备本地时间。
	 * 
	 * @param startHour
	 *            开始小时(24小时制)
	 * @param startMinute
	 *            开始分钟
	 * @param endHour
	 *            结束小时
	 * @param endMinute
	 *            结束分钟
	 */
	public void setSilenceTime(int startHour, int startMinute, int endHour,
			int endMinute) {
		JPushInterface.setSilenceTime(apps.getContext(), startHour, startMinute,
				endHour, endMinute);
	}
}
