/*
 * Reads typed values out of loosely typed maps, and fills maps from URL query strings or from
 * key=value lines read as UTF-8. The getters return the default when the map is null, the key is
 * absent or the value won't convert.
 */
package dortator.commons.util;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import dortator.adr.logger.Logger;
import dortator.adr.util.FileHelper;

public class CollectionUtils {

	/**
	 * Copies entries shallowly; keys already in to are overwritten, and a null to is replaced by a
	 * new HashMap.
	 */
	static public Map copyMap(Map to, Map from) {
		if (to == null) {
			to = new HashMap();
		}
		if (from != null) {
			for (Object k : from.keySet()) {
				to.put(k, from.get(k));
			}
		}
		return to;
	}

	static public Map<String, String> parseUrlParameter(String paramStr, Map<String, String> pm) {
		if (paramStr != null) {
			if (pm == null) {
				pm = new HashMap<String, String>();
			}
			String[] paramA = paramStr.split("&");
			for (int j = 0; j < paramA.length; j++) {
				int p = paramA[j].indexOf('=');
				// Pairs without '=' or with an empty name, like "flag" or "=x", are skipped. Only
				// values are URL-decoded, so "a=1&b=x%20y" gives a=1 and b="x y".
				if (p > 0) {
					try {
						String name = paramA[j].substring(0, p);
						String value = URLDecoder.decode(paramA[j].substring(p + 1), "UTF-8");
						pm.put(name, value);
					} catch (Throwable ex) {
						// A pair that fails to decode is logged and left out, while the rest still
						// parse.
						Logger.e("Utils", paramStr, ex);
					}
				}
			}
		}
		return pm;
	}

	static public String getString(Map values, String name, String def) {
		if (values != null) {
			Object value = values.get(name);
			if (value != null) {
				def = value.toString();
			}
		}
		return def;
	}

	static public int getInt(Map values, String name, int def) {
		if (values != null) {
			Object value = values.get(name);
			if (value instanceof Number) {
				def = ((Number) value).intValue();
			} else if (value instanceof String) {
				String s = ((String) value).trim();
				try {
					def = Integer.parseInt(s);
				} catch (Exception ignore) {
					try {
						// Integer text that fails, such as "3.9", is retried as a double and
						// truncated to 3.
						def = Double.valueOf(s).intValue();
					} catch (Exception ignore2) {
					}
				}
			}
		}
		return def;
	}

	static public float getFloat(Map values, String name, float def) {
		if (values != null) {
			Object value = values.get(name);
			if (value instanceof Number) {
				def = ((Number) value).floatValue();
			} else if (value instanceof String) {
				String s = ((String) value).trim();
				try {
					def = Float.parseFloat(s);
				} catch (Exception ignore) {
				}
			}
		}
		return def;
	}

	static public double getDouble(Map values, String name, float def) {
		if (values == null) {
			return def;
		}
		Object value = values.get(name);
		if (value instanceof Number) {
			return ((Number) value).doubleValue();
		}
		if (value instanceof String) {
			String s = ((String) value).trim();
			try {
				return Double.parseDouble(s);
			} catch (Exception ignore) {
			}
		}
		return def;
	}

	static public boolean getBoolean(Map values, String name, boolean def) {
		if (values != null) {
			Object value = values.get(name);
			if (value instanceof Boolean) {
				def = (Boolean) value;
			} else if (value instanceof String) {
				// Any string other than a case-insensitive "true" gives false, not the default.
				def = Boolean.parseBoolean((String) value);
			}
		}
		return def;
	}

	static public Map readProperties(File file, Map values) throws IOException {
		return readProperties(new FileInputStream(file), values);
	}

	static public Map readProperties(InputStream in, Map values) throws IOException {
		if (values == null) {
			values = new HashMap();
		}
		final BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
		try {
			for (String s; (s = reader.readLine()) != null;) {
				s = s.trim();
				// Lines are trimmed, and blank lines and lines starting with '#' are skipped. Each
				// line splits at its first '=' with both sides trimmed, and a later duplicate key
				// wins.
				if (s.length() != 0 && s.charAt(0) != '#') {
					final int p = s.indexOf('=');
					if (p > 0) {
						values.put(s.substring(0, p).trim(), s.substring(p + 1).trim());
					}
				}
			}
		} finally {
			// Closing the reader also closes the passed stream, including the one opened by the
			// File overload.
			reader.close();
		}
		return values;
	}

	static public Map readProperties(Context ctx, String url, Map values) throws IOException {
		return readProperties(FileHelper.openURL(ctx, url), values);
	}

}
