/*
 * Static helpers that turn loose objects into booleans or numbers with defaults, encode and decode
 * hex, escape characters, join arrays, and fill prefix/suffix placeholders from a map. Each method
 * works on its arguments alone and keeps no state.
 */
package dortator.commons.util;

import java.util.Map;

public class StrUtils {


	/**
	 * 生成一个包含指定字符的字符串
	 */
	final public static String newString(char c, int cnt) {
		final StringBuffer strBuffer = new StringBuffer();
		for( ; cnt > 0; --cnt ){
			strBuffer.append(c);
		}
		return strBuffer.toString();
	}

	/**
	 * Only a Boolean or a case-insensitive "true" or "false" string is recognised; null, other
	 * strings such as "yes" and other types all give false.
	 */
	public static boolean obj2bool(Object val) {
		boolean b = false;
		if (val != null) {
			if (val instanceof Boolean) {
				b = (Boolean) val;
			} else if (val instanceof String) {
				String s = (String) val;
				if (s.equalsIgnoreCase("true"))
					b = true;
				else if (s.equalsIgnoreCase("false"))
					b = false;
			}
		}
		return b;
	}

	/**
	 * Tries an exact integer parse first and then parses as a double and truncates, so " 42 "
	 * gives 42 and "3.7" gives 3; unparseable strings, null and other types return defaultVal.
	 */
	public static int obj2int(Object v, int defaultVal) {
		int iv = defaultVal;
		if (v instanceof Number) {
			iv = ((Number) v).intValue();
		} else if (v instanceof String) {
			String s = ((String) v).trim();
			try {
				iv = Integer.parseInt(s);
			} catch (Exception e) {
				try {
					iv = Double.valueOf(s).intValue();
				} catch (Exception e2) {

				}
			}
		}
		return iv;
	}

	public static long obj2long(Object v, long defaultVal) {
		long iv = defaultVal;
		if (v instanceof Number) {
			iv = ((Number) v).longValue();
		} else if (v instanceof String) {
			String s = ((String) v).trim();
			try {
				iv = Long.parseLong(s);
			} catch (Exception e) {
				try {
					iv = Double.valueOf(s).longValue();
				} catch (Exception e2) {

				}
			}
		}
		return iv;
	}

	final public static double obj2double(Object v, double defaultVal) {
		double iv = defaultVal;
		if (v instanceof Number) {
			iv = ((Number) v).doubleValue();
		} else if (v instanceof String) {
			String s = ((String) v).trim();
			try {
				iv = Double.parseDouble(s);
			} catch (Exception e) {

			}
		}
		return iv;
	}

	/**
	 * len acts as an end index, not a count: n = len - offset bytes are converted, from offset up
	 * to len - 1. Each byte becomes two uppercase hex digits, e.g. 0x3F gives "3F", and the masks
	 * drop sign extension so a negative byte still gives two digits.
	 */
	public static String toHexString(byte b[], int offset, int len) {
		if (b == null)
			return null;
		int n = len - offset;
		final char ch[] = new char[n * 2];
		for (int i = 0; i < n; i++) {
			int b1 = (b[offset + i] >> 4) & 0x0F;
			ch[i * 2] = (char) (b1 < 10 ? b1 + '0' : b1 + 'A' - 10);
			b1 = b[offset + i] & 0x0F;
			ch[i * 2 + 1] = (char) (b1 < 10 ? b1 + '0' : b1 + 'A' - 10);
		}
		return new String(ch);
	}

	public static String toHexString(byte b[]) {
		if (b == null)
			return null;
		return toHexString(b, 0, b.length);
	}

	final public static String insertEscapeChar(String s, String escapeChars) {
		if (s == null || escapeChars == null)
			return s;
		final StringBuffer sb = new StringBuffer();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (escapeChars.indexOf(c) >= 0) {
				sb.append('\\');
			}
			sb.append(c);
		}
		return sb.toString();
	}

	/**
	 * A one-element array gives that element's text, or null for a null element. With more
	 * elements a null element appears as the text "null", and an empty array gives an empty
	 * string.
	 */
	public static final String objcat(Object[] a, char splitter) {
		String buf = null;
		if (a == null) {

		} else if (a.length == 1) {
			buf = a[0] == null ? null : a[0].toString();
		} else {
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < a.length; i++) {
				if (i > 0)
					sb.append(splitter);
				sb.append(a[i]);
			}
			buf = sb.toString();
		}
		return buf;
	}

	/**
	 * When either side is null the other is returned unchanged, so join(null, "/", "b") is "b" and
	 * two nulls give null.
	 */
	final public static String join(String s1, String link, String s2) {
		if (s1 == null || s2 == null) {
			if (s1 != null) {
				return s1;
			}
		} else {
			return s1 + link + s2;
		}
		return s2;
	}

	@SuppressWarnings("rawtypes")
	public final static String macroReplace(String format, Map map,
			String prefix, String suffix, String defaultval,
			char defaultValSplit) {
		if (format != null) {
			int p = 0, s = 0;
			// prefix, suffix and map must be non-null whenever format is non-null; a prefix with
			// no later suffix stops the scan and leaves the rest untouched.
			int lprefix = prefix.length();
			int lsuffix = suffix.length();
			while (true) {
				p = format.indexOf(prefix, s);
				if (p < 0)
					break;
				s = format.indexOf(suffix, p + lprefix);
				if (s < 0)
					break;
				String nm = format.substring(p + lprefix, s);
				String nulValue = defaultval;
				if (defaultValSplit != 0) {
					int p2 = nm.indexOf(defaultValSplit);
					if (p2 >= 0) {
						nulValue = nm.substring(p2 + 1);
						nm = nm.substring(0, p2);
					}
				}
				Object v = map.get(nm);
				if (v == null) {
					v = nulValue;
				}
				if (v != null) {
					format = format.substring(0, p) + v
							+ format.substring(s + lsuffix);
					// Example with prefix "${", suffix "}" and split ':': in "Hi ${name:guest}!"
					// the key is "name" and the default "guest", and a map without "name" gives
					// "Hi guest!". The scan resumes just after the inserted text, so inserted
					// values are never rescanned for placeholders.
					s = p + (v.toString()).length();
				} else {
					s += lsuffix;
				}
			}
		}
		return format;
	}

	@SuppressWarnings("rawtypes")
	public final static String macroReplace(String format, Map map,
			String prefix, String suffix) {
		return macroReplace(format, map, prefix, suffix, null, (char) 0);
	}

	public final static String join(Object[] a, char splitter) {
		return objcat(a, splitter);
	}

	final public static String join(int a[], char splitter) {
		if (a == null) {
			return null;
		} else if (a.length == 1) {
			return Integer.toString(a[0]);
		}
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < a.length; i++) {
			if (i > 0)
				sb.append(splitter);
			sb.append(a[i]);
		}
		return sb.toString();
	}

	/**
	 * Each character not allowed in a Java identifier becomes r, so "my-id.1" with '_' gives
	 * "my_id_1"; the char array is only copied at the first bad character, otherwise the same
	 * string comes back.
	 */
	public static String replaceInvalidIDChars(String id, char r) {
		if (id == null)
			return null;
		char rids[] = null;
		for (int i = 0; i < id.length(); i++) {
			if (!Character.isJavaIdentifierPart(id.charAt(i))) {
				if (rids == null)
					rids = id.toCharArray();
				rids[i] = r;
			}
		}
		if (rids != null) {
			id = new String(rids);
		}
		return id;
	}

	/**
	 * Expects an even-length string with two hex digits per byte; "3F0a" gives the bytes 0x3F and
	 * 0x0A.
	 */
	public static byte[] hexStringToByteArray(String s) {
		int len = s.length();
		byte[] data = new byte[len / 2];
		for (int i = 0; i < len; i += 2) {
			data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4) + Character
					.digit(s.charAt(i + 1), 16));
		}
		return data;
	}

}
