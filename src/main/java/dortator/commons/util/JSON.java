/*
 * Encodes Java values as JavaScript source text and decodes JSON text back into Java maps, arrays
 * and plain values. encodeObject recurses over strings, dates, maps, arrays, collections and
 * throwables, using toJsString to quote strings and isValidID to decide which map keys stay bare.
 * The output is JavaScript rather than strict JSON: dates become new Date(...), throwables new
 * Error(...) and characters single-quoted strings. decode parses with org.json, and
 * convertJsonObject turns JSONObject into HashMap, JSONArray into Object[] and JSONObject.NULL
 * into null.
 */
package dortator.commons.util;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import dortator.adr.logger.Logger;

/**
 * js 的数据编码/解码. 将字符串的'\r','\n','\t','\\',"'",'"'转成转义字符'\','r','n','t','\\',"\'",'\"';
 * 因此和字符串赋值时\r,\n,\t是全部等价的.
 */
public class JSON {
	public static void toJsString(StringBuffer sb, String text, char delim){
		toJsString(sb,text,delim,null);
	}
	public static void toJsString(StringBuffer sb, String text, char delim,String forecEncodeChars) {
		if (text == null) {
			sb.append("null");
		} else {
			sb.append(delim);
			int n = text.length();
			for (int i = 0; i < n; i++) {
				char c = text.charAt(i);
				if (c == delim) {
					sb.append('\\');
				} else {
				switch (c) {
				case '\n':
					sb.append('\\');
					c = 'n';
					break;
				case '\r':
					sb.append('\\');
					c = 'r';
					break;
				case '\t':
					sb.append('\\');
					c = 't';
					break;
				case '\\':
					sb.append('\\');
					break;
				default:
					if(forecEncodeChars != null && forecEncodeChars.indexOf(c) >= 0){
						if(c < 0xff){
							int c1 = c >> 4,c2 = c & 0xf;
							sb.append("\\x").append(c1 >= 10 ? (char)(c1-10+'A'):(char)(c1+'0'))
								.append(c2 >= 10 ? (char)(c2-10+'A'):(char)(c2+'0'));
						}else{
							int c1 = (c >> 12) & 0xf,c2= (c >> 8) & 0xf,c3 = (c >> 4) & 0xf,c4 = c & 0xf;
							sb.append("\\u").append(c1 >= 10 ? (char)(c1-10+'A'):(char)(c1+'0'))
								.append(c2 >= 10 ? (char)(c2-10+'A'):(char)(c2+'0'))
								.append(c3 >= 10 ? (char)(c3-10+'A'):(char)(c3+'0'))
								.append(c4 >= 10 ? (char)(c4-10+'A'):(char)(c4+'0'));
						}
						continue;
					}
				}
				}
				sb.append(c);
			}
			sb.append(delim);
		}
	}

	/**
	 * True when every element from index from onward is zero, and also when from is past the end.
	 */
	private static boolean isAllZero(int[] a, int from) {
		for (; from < a.length; from++) {
			if (a[from] != 0)
				return false;
		}
		return true;
	}

	/**
	 * Null or empty is invalid; otherwise Java identifier rules decide, so a1 and $x pass while 1a
	 * and a-b fail.
	 */
	public static boolean isValidID(String id) {
		int len = id==null ? 0: id.length();
		if (len == 0 || !Character.isJavaIdentifierStart(id.charAt(0)))
			return false;
		for (int i = 1; i < len; i++) {
			if (!Character.isJavaIdentifierPart(id.charAt(i)))
				return false;
		}
		return true;
	}
	/**
	 * @param sb			out字符
	 * @param v				将java对象编码成js对象.
	 *                      输出[],array或list为array输出.其他对象为{}输出.null输出null-不输出undefined.
	 * 
	 * @see	#encode(Object)
	 */
	public static void encodeObject(StringBuffer sb, Object v){
		encodeObject(sb, v,false);
	}
	/**
	 * @param sb			out字符
	 * @param v				将java对象编码成js对象.
	 * 						输出[],array或list为array输出.其他对象为{}输出.null输出null-不输出undefined.
	 * @param forceQuoteName	对象的键名总是加引号输出
	 * @see	#encode(Object)
	 */
	public static void encodeObject(StringBuffer sb,Object v,boolean forceQuoteName){
		// Strings are double-quoted with < and > forced to \x escapes. Dates become new Date(...)
		// from the getDateElements values, with the second value reduced by one. The first three
		// values are always written, and later ones are dropped once all the rest are zero, so
		// [10,3,5,7,0,0] gives new Date(10,2,5,7).
		if(v instanceof String){
			toJsString(sb,(String)v,'"',"<>");
		} else if(v instanceof Date){
			sb.append("new Date(");
			int[] a = DateUtils.getDateElements((Date)v);
			 for(int i=0;i<a.length;i++){
				 if(i<3 || !isAllZero(a, i)){
					 if(i>0)sb.append(',');
					 sb.append(i == 1 ? a[i]-1 : a[i]);
				 }
			 }
			 sb.append(')');
		}else{
			// A String or Date returned by toJson skips the quoting and date branches above and
			// reaches the final append.
			if(v instanceof JsonStreamable)v = ((JsonStreamable)v).toJson();
			if(v instanceof Map){
				Map mapValue = (Map)v;
				sb.append('{');
				int i = 0;
				for(Object k:mapValue.keySet()){
					if(i > 0)sb.append(',');
					// Other keys are quoted and escaped like string values.
					if(!forceQuoteName && isValidID(k.toString()))
						sb.append(k).append(':');
					else{
						toJsString(sb,k.toString(),'"',"<>");
						sb.append(':');
					}
					encodeObject(sb, mapValue.get(k),forceQuoteName);
					i++;
				}
				sb.append('}');
			}else if(v != null && v.getClass().isArray()){
				sb.append('[');
				int n = Array.getLength(v);
				for(int i = 0;i<n;i++){
					if(i>0)sb.append(',');
					encodeObject(sb,Array.get(v, i),forceQuoteName);
				}
				sb.append(']');
			}else if(v instanceof Character){
				toJsString(sb,v.toString(),'\'');
			}else if(v instanceof Collection){
				sb.append('[');
				boolean first = true;
				for(Object e : (Collection)v){
					if(!first)sb.append(',');encodeObject(sb,e,forceQuoteName);
					first = false;
				}
				sb.append(']');
			}else if(v instanceof Throwable){
				String s = ((Throwable)v).getMessage();
				if(s == null)s = v.toString();
				sb.append("new Error(");
				toJsString(sb,s,'"');
				sb.append(')');
			}else{
				// Numbers, booleans, null and any other object are appended in their string form
				// without quotes, so null gives null.
				sb.append(v);
			}
		}
	}
	/**
	 * encodeObject(new StringBuffer(), v).toString()
	 * @param v				将java对象编码成js对象.
	 * 						输出[],array或list为array输出.其他对象为{}输出.null输出null-不输出undefined.
	 */
	public static String encode(Object v){
		StringBuffer sb=new StringBuffer();
		encodeObject(sb,v);
		return sb.toString();
	}
	
	/**
	 * Converts depth-first, so nested objects and arrays are converted at every level. Strings,
	 * numbers and booleans are returned as org.json produced them.
	 */
	static Object convertJsonObject(Object v) throws JSONException{
		if(v instanceof JSONObject){
			JSONObject jsonObject = (JSONObject)v;
			Map map = new HashMap();v=map;
			Iterator i = jsonObject.keys();
			while(i.hasNext()){
				String k = (String)i.next();
				map.put(k, convertJsonObject(jsonObject.get(k)));
			}
		}else if(v instanceof JSONArray){
			JSONArray jsonA = (JSONArray)v;
			int n = jsonA.length();
			Object[] a = new Object[n];
			for(int i=0;i<a.length;i++){
				a[i] = convertJsonObject(jsonA.get(i));
			}
			v = a;
		}else if(v == JSONObject.NULL){
			v=null;
		}
		return v;
	}

	/**
	 * json对象解码为java对象.
	 */
	public static Object decode(String json){
		// Null, empty or whitespace-only input gives null. A parse error is logged with the text
		// and rethrown as a RuntimeException. nextValue reads a single value, so any text after it
		// is ignored.
		if(json != null){
			String s = json.trim();
			if(s.length() != 0){
				try {
					return convertJsonObject(new JSONTokener(s).nextValue());
				} catch (JSONException e) {
					Logger.e(JSON.class.getSimpleName(), s,e);
					throw new RuntimeException(e);
				}
			}
		}
		return null;
	}
}
