/*
 * Stand-in for the Baidu map SDK (not served by any registry): only the members this app calls.
 * Only bound searches are run, so it never carries a result.
 */
package com.baidu.mapapi.search.poi;

import com.baidu.mapapi.search.core.SearchResult;

public class PoiDetailSearchResult extends SearchResult {
}
