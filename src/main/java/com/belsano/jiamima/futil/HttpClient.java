/*
 * Builds each URL from the server_url string resource plus a path and runs each call on a new
 * thread. The body is posted back through a main-looper Handler. request sends a GET with raw
 * query parameters, and post sends the values form-encoded as a request body; both share send.
 */
package com.belsano.jiamima.futil;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.belsano.jiamima.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * 访问服务器 (res 里的 server_url)。请求在后台线程发出，结果在主线程回调，失败时为 ""。
 */
public class HttpClient {

    /**
     * GET，参数按原样拼接，需要编码的值由调用者先编码。
     */
    public static void request(Context context, String api, Map<String, String> params, HttpCallback callback) {
        StringBuilder query = new StringBuilder();
        // Keys are appended raw as well, in the map's iteration order, so {a=1, b=x y} gives
        // ?a=1&b=x y. An empty map adds nothing, and a null map throws NullPointerException.
        for (Map.Entry<String, String> entry : params.entrySet()) {
            query.append(query.length() == 0 ? "?" : "&").append(entry.getKey()).append('=').append(entry.getValue());
        }
        send(context, api + query, null, callback);
    }

    /**
     * 表单 POST，值在这里编码，null 值不发送。
     */
    public static void post(Context context, String api, Map<String, String> params, HttpCallback callback) {
        StringBuilder form = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (entry.getValue() == null) {
                continue;
            }
            if (form.length() > 0) {
                form.append('&');
            }
            // Keys are appended raw; only the values pass through UrlEncodeUtils.
            form.append(entry.getKey()).append('=').append(UrlEncodeUtils.encode(entry.getValue()));
        }
        // An empty map still sends a POST with an empty body, because form is "" rather than null.
        send(context, api, form.toString(), callback);
    }

    private static void send(Context context, String path, final String form, final HttpCallback callback) {
        // The context is used only here, on the calling thread, to read the resource before the
        // worker starts.
        final String url = context.getString(R.string.server_url) + path;
        // Binding the Handler to the main looper delivers the callback on the UI thread, even when
        // send is called from a background thread.
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                String response = "";
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    // Connecting may take up to 10 s and each read up to 30 s. A timeout raises
                    // SocketTimeoutException, an IOException, which ends in the empty response.
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(30000);
                    // A null form marks a GET, which HttpURLConnection uses by default; request
                    // always passes null here.
                    if (form != null) {
                        connection.setRequestMethod("POST");
                        connection.setDoOutput(true);
                        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                        OutputStream out = connection.getOutputStream();
                        out.write(form.getBytes(StandardCharsets.UTF_8));
                        out.close();
                    }
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    // getInputStream throws for an HTTP error status such as 404 or 500, so those
                    // responses also end empty. copy closes the connection's stream.
                    FileUtil.copy(connection.getInputStream(), body);
                    // The body is decoded as UTF-8 whatever charset the response declares.
                    response = body.toString("UTF-8");
                    connection.disconnect();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                final String result = response;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResponse(result);
                    }
                });
            }
        }).start();
    }
}
