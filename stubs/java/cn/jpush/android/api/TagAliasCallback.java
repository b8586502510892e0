/*
 * Stand-in for the JPush Android SDK (not served by any registry): the alias and tags result callback.
 */
package cn.jpush.android.api;

import java.util.Set;

public interface TagAliasCallback {
	void gotResult(int responseCode, String alias, Set<String> tags);
}
