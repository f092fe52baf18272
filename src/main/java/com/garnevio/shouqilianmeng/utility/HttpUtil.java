/*
 * Two blocking HTTP helpers over HttpURLConnection, both sending POST and turning any IOException
 * into a plain failure value, so callers cannot tell a network error from a refused request.
 * queryStringForPost returns the whole response body decoded as UTF-8. submitDataByDoPost sends a
 * map as a url-encoded form and reports only the status.
 */
package com.garnevio.shouqilianmeng.utility;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * 网络请求工具
 *
 */
public class HttpUtil {

    // 以POST方式请求url，返回内容；失败时返回null
    public static String queryStringForPost(String url) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("POST");
            // Any status other than 200, including other 2xx codes, gives null without the body
            // being read.
            if (conn.getResponseCode() != 200) {
                return null;
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Reads in 4 KB chunks until read returns -1. Decoding happens only once, at the end,
            // so a multi-byte character split across two chunks stays whole.
            for (int n; (n = in.read(buffer)) != -1;) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toString("UTF-8");
        } catch (IOException e) {
            return null;
        }
    }

    // 以表单方式提交map，服务器返回200时为true
    public static Boolean submitDataByDoPost(Map<String, String> map, String url) {
        try {
            StringBuilder body = new StringBuilder();
            // Pairs are joined with & and each side is percent-encoded as UTF-8. For example, key
            // "a b" with value "x&y" becomes a+b=x%26y. A null key or value throws
            // NullPointerException, which is not caught here.
            for (Map.Entry<String, String> entry : map.entrySet()) {
                if (body.length() > 0) {
                    body.append('&');
                }
                body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            }
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("POST");
            // getOutputStream throws unless doOutput is set first. An empty map sends an empty
            // body.
            conn.setDoOutput(true);
            OutputStream out = conn.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            out.close();
            return conn.getResponseCode() == 200;
        } catch (IOException e) {
            return false;
        }
    }
}
