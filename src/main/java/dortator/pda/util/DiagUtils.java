/*
 * Diagnostic helpers that send messages to a remote diagnostic server, turn stack traces into text
 * and write local logs. getDiagServerURL builds the target URL from the config key
 * diag.DiagServerURL, and a session value can override it. rconsoleLog posts the message as the
 * AndroidLOG entry of a parameter map through HttpUtils.stInvoke. The rconsoleLogT variants run
 * that post on a new thread so the caller is not blocked. When no URL can be found, nothing is
 * sent.
 */
package dortator.pda.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import dortator.adr.app.Config;
import dortator.adr.logger.Logger;
import dortator.commons.util.HttpUtils;
import dortator.adr.plugins.SysPlugin;

/**
 * 诊断和测试助手
 * 
 */
@Deprecated
public final class DiagUtils {

    @Deprecated
    public static final boolean test = true;

    /**
     * 获取诊断去执行后台URL
     * 
     * 优先格式: [ctxKey]|diagServerURL
     * 
     * diag.DiagServerURL应该可以为如下格式
     * [Session].SilentDiagURL|http://diag.example/htdocs/android/server/php/main.php;sid=silentDiag
     * [Session].ctxKey 指定的SessionMapKey为 ctxKey
     * 
     * 
     * @return
     */
    public static String getDiagServerURL() {
        String url = Config.getConfigValue("diag.DiagServerURL");
        String s;
        if (url != null && url.startsWith("[Session].")) {
            int p = url.indexOf('|');
            s = p < 0 ? null : url.substring(p + 1);
            String s1 = (String) SysPlugin.getSessionVal(p < 0 ? url.substring("[Session].".length()) : url.substring(
                    "[Session].".length(), p));
            if (s1 != null && !s1.startsWith("http://"))
                s1 = null;
            if (s1 != null)
                s = s1;
        } else {
            // Any other value, including null, is returned as it is.
            s = url;
        }
        return s;
    }

    /**
     * 远程后台记录日志到WEB
     * 
     * @param msg
     */
    @Deprecated
    public static void rconsoleLog(Object msg) {
        rconsoleLog(getDiagServerURL(), msg);
    }

    public static void rconsoleLog(String serverURL, Object msg) {
        if (serverURL == null)
            return;
        // Any failure while building or posting is caught and printed, so it does not reach the
        // caller of this overload.
        try {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("AndroidLOG", msg);
            HttpUtils.stInvoke(serverURL, "dortator.ui.test.Test.println", new Object[]{params});
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 在线程中记录远程日志
     * 
     * @param msg
     */
    public static void rconsoleLogT(Object msg) {
        // A null URL makes the background thread find it through getDiagServerURL when it runs,
        // not on the calling thread.
        _rconsoleLogT(null, msg);
    }
    
    public static void rconsoleLogT(String serverURL, Object msg) {
        // Unlike the one-argument form, a null URL here sends nothing and starts no thread.
        if (serverURL == null)
            return;
        _rconsoleLogT(serverURL, msg);
    }
    
    private static void _rconsoleLogT(final String serverURL, final Object msg) {
        // Each call starts its own new thread, so the HTTP post runs off the caller's thread.
        new Thread(new Runnable() {

            @Override
            public void run() {
                if (serverURL != null)
                    rconsoleLog(serverURL, msg);
                else
                    rconsoleLog(msg);
            }

        }).start();
    }

    /**
     * 检测的异常对象转为字符串
     * 
     * @param ex
     * @return
     */
    public static String traceToString(Throwable ex) {
        return traceToString(null, ex);
    }

    public static String traceToString(Object message, Throwable ex) {
        StringWriter w = new StringWriter();
        PrintWriter out = new PrintWriter(w);
        // The message line is written first, then the stack trace, and either part may be absent.
        if (message != null)
            out.println(message);
        if (ex != null)
            ex.printStackTrace(out);
        return w.toString();
    }

    /**
     * 记录运行日志
     * 
     * @param tag
     * @param msg
     */
    public static void log(String tag, String msg) {
        Logger.i(tag, msg);
    }

    /**
     * 测试
     */
    public static void test() {
        // Posts a fixed form to a fixed address, then prints the body decoded as UTF-8 and the
        // header map passed as the last argument to HttpUtils.post.
        String url = "http://192.168.10.1:5280";
        try {
            Map<String, Object> reponseHeader = new HashMap<String, Object>();
            Map<String, Object> px = new HashMap<String, Object>();
            px.put("mode_login", "");
            px.put("redirect", "http://www.baidu.com");
            px.put("accept_terms", "yes");
            byte[] body = HttpUtils.post(url, null, px, null, reponseHeader);
            System.out.println("Body=" + new String(body, "UTF-8"));
            System.out.println(reponseHeader);
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }
}
