/*
 * Static helpers for an Android app. Most methods simply pass their arguments on to StrUtils,
 * CollectionUtils, DateUtils, ApkUtils or ExceptionUtils. A few are implemented here: hex UUID
 * creation, recursive file listing to the debug log, manifest meta-data lookup, reading bytes from
 * file, content or http URLs, turning wildcards into a regex, MD5 hex digests and delayed runs on
 * a Handler. The only shared state is that Handler, which the first runOnTimeout call creates on
 * its own thread's Looper.
 */
package dortator.pda.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import dortator.adr.logger.Logger;
import dortator.adr.util.ApkUtils;
import dortator.adr.util.FileHelper;
import dortator.commons.io.IOStreamUtils;
import dortator.commons.security.MessageDigestUtils;
import dortator.commons.util.CollectionUtils;
import dortator.commons.util.DateUtils;
import dortator.commons.util.ExceptionUtils;
import dortator.commons.util.StrUtils;
import dortator.commons.util.http.HttpConnection;

/** 工具 */
@SuppressLint("DefaultLocale")
public class Utils {

    /**
     * Created on first use by runOnTimeout, so every later delayed run goes to the Looper of the
     * thread that made the first call.
     */
    static Handler handler;

    @SuppressLint("NewApi")
    public static final String getDeviceUIID(Context ctx) {
        // Returns the system ANDROID_ID setting; it does not generate a new id.
        return Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static boolean obj2bool(Object o) {
        return StrUtils.obj2bool(o);
    }

    public static int obj2int(Object x, int defaultValue) {
        return StrUtils.obj2int(x, defaultValue);
    }

    public static long obj2long(Object x, long defaultValue) {
        return StrUtils.obj2long(x, defaultValue);
    }

    public final static double obj2double(Object o, double defaultValue) {
        return StrUtils.obj2double(o, defaultValue);
    }

    public static String getString(Map values, String name, String defaultValue) {
        return CollectionUtils.getString(values, name, defaultValue);
    }

    public static int getInt(Map values, String name, int defaultValue) {
        return CollectionUtils.getInt(values, name, defaultValue);
    }

    public static float getFloat(Map values, String name, float defaultValue) {
        return CollectionUtils.getFloat(values, name, defaultValue);
    }

    public static boolean getBoolean(Map values, String name, boolean defaultValue) {
        return CollectionUtils.getBoolean(values, name, defaultValue);
    }

    public static void listFiles(File file) {
        // Files are logged by absolute path at debug level, and directories are walked depth
        // first. Paths that are neither a file nor a directory, such as missing ones, are skipped.
        if (file.isFile())
            Logger.d("LISTFILE", file.getAbsolutePath());
        else if (file.isDirectory()) {
            for (File f : file.listFiles())
                listFiles(f);
        }
    }

    public static Map copyMap(Map to, Map from) {
        return CollectionUtils.copyMap(to, from);
    }

    public static Map<String, String> parseUrlParameter(String s, Map<String, String> pm) {
        return CollectionUtils.parseUrlParameter(s, pm);
    }

    private static String digits(long val, int digits) {
        // Setting the bit just above the wanted digits forces a leading 1 that substring(1) then
        // removes, which keeps leading zeros and masks off higher bits. For example, val 0xA5 with
        // 4 digits gives hi 0x10000, hex "100a5", and the result "00a5".
        long hi = 1L << (digits * 4);
        return Long.toHexString(hi | (val & (hi - 1))).substring(1);
    }

    public final static String createUIID() {
        UUID uiid = UUID.randomUUID();
        long mostSigBits = uiid.getMostSignificantBits();
        long leastSigBits = uiid.getLeastSignificantBits();
        // Cuts the UUID into groups of 8, 4, 4, 4 and 12 hex digits and joins them without dashes,
        // so the result is 32 uppercase hex characters.
        return (digits(mostSigBits >> 32, 8) + digits(mostSigBits >> 16, 4) + digits(mostSigBits, 4)
                + digits(leastSigBits >> 48, 4) + digits(leastSigBits, 12)).toUpperCase();
    }

    public final static int getResIDByName(Context context, String defType, String name) {
        // Returns 0 when no resource with that name and type exists in the app's own package.
        return context.getResources().getIdentifier(name, defType, context.getPackageName());
    }

    public static final String dateToString(Date date, int hmsFormat) {
        return DateUtils.dateToString(date, hmsFormat);
    }

    public static final String dateToString(long date, int hmsFormat) {
        return DateUtils.dateToString(date, hmsFormat);
    }

    public static final String calendarToString(Calendar cal, int hmsFormat) {
        return DateUtils.calendarToString(cal, hmsFormat);
    }

    public static final String toStr2(int x) {
        // Left-pads to two digits: 7 gives "07", and 12 gives "12".
        return x < 10 ? "0" + x : "" + x;
    }

    /**
     * 构建一个重复字符的字符串 如 newString('a', 5) return "aaaaa"
     * 
     * @param c
     * @param count
     * @return
     */
    final public static String newString(char c, int count) {
        return StrUtils.newString(c, count);
    }

    /**
     * 比较两个版本号。
     * 
     * @param v1
     * @param v2
     * @return
     */
    public static int versionCmp(String v1, String v2) {
        return ApkUtils.versionCmp(v1, v2);
    }

    /**
     * 根据模板字符串，将其中以 prefix 和 suffix 括起的宏替换为 macro 中的值
     * 
     * @param text 要处理的文本
     * @param macro 变量表
     * @param prefix 宏的前缀
     * @param suffix 宏的后缀
     * @param nullValue 如果变量不存在时候的替换值
     * @param nulValueDelim 替换值如果是字符串可以指定引号
     * @return 返回替换过后的字符串
     */
    final public static String macroReplace(String text, Map macro, String prefix, String suffix, String nullValue,
            char nulValueDelim) {
        return StrUtils.macroReplace(text, macro, prefix, suffix, nullValue, nulValueDelim);
    }

    final public static String macroReplace(String text, Map macro, String prefix, String suffix) {
        // Passes null as the value for missing variables and char 0 as the delimiter.
        return StrUtils.macroReplace(text, macro, prefix, suffix, null, (char) 0);
    }

    /** 替换ID中不合法的字符 */
    public static String replaceInvalidIDChars(String s, char replace) {
        return StrUtils.replaceInvalidIDChars(s, replace);
    }

    public static Throwable getThrowable(Throwable ex) {
        return ExceptionUtils.getThrowable(ex);
    }

    /**
     * 字符串插入转义字符。如 "'"
     * 
     * @param text
     * @param forChars
     * @return
     */
    final public static String insertEscapeChar(String text, String forChars) {
        return StrUtils.insertEscapeChar(text, forChars);
    }

    /** 连接字符串 */
    final public static String strcat(String s1, String link, String s2) {
        // Joins with link only when both strings are non-null. Otherwise it returns whichever one
        // is non-null, or null if both are. For example, ("a", "-", null) gives "a".
        if (s1 != null && s2 != null)
            s2 = s1 + link + s2;
        else if (s1 != null)
            s2 = s1;
        return s2;
    }

    /**
     * 获得清单文件<application>下面<meta-data>的配置项
     * 
     * @param context
     * @param metaKey
     * @return
     */
    public static String getMetaValue(Context context, String metaKey) {
        Bundle metaData = null;
        String apiKey = null;
        // The result is null when either argument is null, when the package is not found, or when
        // the key is missing from the manifest meta-data.
        if (context == null || metaKey == null) {
            return null;
        }
        try {
            // Without the GET_META_DATA flag, the returned ApplicationInfo carries no metaData
            // bundle.
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            if (null != ai) {
                metaData = ai.metaData;
            }
            if (null != metaData) {
                apiKey = metaData.getString(metaKey);
            }
        } catch (PackageManager.NameNotFoundException e) {

        }
        return apiKey;
    }

    /**
     * 拼接字符串
     * 
     * @param list
     * @param link
     * @return
     */
    public final static String listcat(Iterable list, char link) {
        // A null list gives null and an empty list gives an empty string. Elements go through
        // StringBuilder.append, so null elements appear as "null". For example, [1, 2, 3] with ','
        // gives "1,2,3".
        if (list == null)
            return null;
        StringBuilder sb = new StringBuilder();
        int i = 0;
        for (Object v : list) {
            if (i > 0)
                sb.append(link);
            sb.append(v);
            i++;
        }
        return sb.toString();
    }
    
    public static String toHexString(byte[] a) {
        return StrUtils.toHexString(a);
    }
    

    public static byte[] loadUrlData(Activity activity, String url) throws IOException {
        InputStream is;
        if (url.startsWith("file:") || url.startsWith("content://")) {
            is = FileHelper.getInputStreamFromUriString(url, activity);
        } else {
            if (!url.startsWith("http://"))
                throw new IllegalArgumentException(url);
            HttpConnection con = new HttpConnection(url, "GET");
            is = con.getInputStream();
        }
        // The stream is closed in finally even when reading fails. Errors from close are ignored,
        // so they cannot replace the read result or its exception.
        try {
            return IOStreamUtils.toByteArray(is);
        } finally {
            try {
                is.close();
            } catch (Throwable ex) {
            }
        }
    }
    
    public static Pattern buildLikeRegExpr(String s) {
        StringBuffer sb = new StringBuffer();
        int n = s.length();
        // Characters that have meaning in a regex get a backslash so they match literally. The *
        // and ? wildcards are handled before this lookup.
        String s1 = "\\^$.+{}()[]:=-|";
        for (int i = 0; i < n; i++) {
            char c = s.charAt(i);
            // * becomes .* (any run of characters) and ? becomes .? (at most one character). For
            // example, "a*.txt" becomes a.*\.txt.
            if (c == '*')
                sb.append(".*");
            else if (c == '?')
                sb.append(".?");
            else {
                int p = s1.indexOf(c);
                if (p >= 0)
                    sb.append('\\');
                sb.append(c);
            }
        }
        // The pattern is not anchored, so Matcher.find matches it anywhere in the text, while
        // matches() needs the whole text to fit.
        return Pattern.compile(sb.toString());
    }
    
    public static String getMD5(byte[] data) {
        try {
            // The method declares no checked exceptions, so any digest failure leaves as the
            // unchecked value from ExceptionUtils.toRuntimeException.
            return toHexString(MessageDigestUtils.messageDigest(data, "MD5"));
        } catch (Throwable ex) {
            throw ExceptionUtils.toRuntimeException(ex);
        }
    }
    
    public static void runOnTimeout(Runnable run, int time) {
        // The first call's thread must have a Looper for the Handler to be created, and time is
        // the delay in milliseconds.
        if (handler == null)
            handler = new Handler();
        handler.postDelayed(run, time);
    }
}
