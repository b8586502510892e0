/*
 * Stand-in for the Baidu map SDK (not served by any registry): only the members this app calls.
 * The app never starts a suggestion search; it only releases one.
 */
package com.baidu.mapapi.search.sug;

public class SuggestionSearch {
	public void destroy() {
	}
}
