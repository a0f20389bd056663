/*
 * Stand-in for the Qiniu SDK's uploader (com.qiniu.android.storage.UploadManager). The real SDK
 * looks its upload hosts up at Qiniu's cloud, which can't be reached here; this one sends the bytes
 * by HTTP PUT to <upload url><key> with "Authorization: UpToken <token>", where the upload url is
 * the system property qiniu.up.host (default http://127.0.0.1:8765/up/). Data from the put
 * threshold up goes in chunks of chunkSize, each with a Content-Range header and a progress call
 * after it; a cancel stops it before the next chunk. Callbacks come on the main thread, and a
 * cancel seen there turns the result into a cancelled one.
 */
package com.qiniu.android.storage;

import android.os.Handler;
import android.os.Looper;

import com.qiniu.android.http.ResponseInfo;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Each put runs on a new thread and ends in exactly one complete call posted to the main thread.
 */
public class UploadManager {
    private final Configuration config;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public UploadManager() {
        this(new Configuration.Builder().build());
    }

    public UploadManager(Configuration config) {
        this.config = config;
    }

    public void put(byte[] data, String key, String token, UpCompletionHandler handler, UploadOptions options) {
        upload(data, null, key, token, handler, options);
    }

    public void put(String filePath, String key, String token, UpCompletionHandler handler, UploadOptions options) {
        upload(null, new File(filePath), key, token, handler, options);
    }

    private void upload(final byte[] data, final File file, final String key, final String token,
                        final UpCompletionHandler handler, final UploadOptions options) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                ResponseInfo info;
                JSONObject response = null;
                try {
                    InputStream in = data != null ? new ByteArrayInputStream(data) : new FileInputStream(file);
                    long total = data != null ? data.length : file.length();
                    // Empty input still goes out as one empty PUT; the SDK refuses zero-size data
                    // with its own error instead of sending.
                    int chunk = total < config.putThreshold ? (int) Math.max(total, 1) : config.chunkSize;
                    byte[] buffer = new byte[chunk];
                    long sent = 0;
                    String body = "";
                    try {
                        do {
                            if (cancelled(options)) {
                                break;
                            }
                            int length = readFully(in, buffer);
                            body = send(key, token, buffer, length, sent, total);
                            sent += length;
                            progress(options, key, total == 0 ? 1 : (double) sent / total);
                        } while (sent < total);
                    } finally {
                        in.close();
                    }
                    // A cancel caught in the loop gives status 200 with the cancel text, which
                    // isOK rejects; the SDK reports any cancel as status -2.
                    info = new ResponseInfo(200, sent < total ? "cancelled by user" : null);
                    response = info.isOK() ? new JSONObject(body) : null;
                } catch (IOException | JSONException e) {
                    info = new ResponseInfo(-1, e.toString());
                }
                final ResponseInfo result = info;
                final JSONObject json = response;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (result.isOK() && cancelled(options)) {
                            handler.complete(key, new ResponseInfo(-2, "cancelled by user"), null);
                        } else {
                            handler.complete(key, result, json);
                        }
                    }
                });
            }
        }).start();
    }

    private String send(String key, String token, byte[] buffer, int length, long offset, long total) throws IOException {
        String host = System.getProperty("qiniu.up.host", "http://127.0.0.1:8765/up/");
        HttpURLConnection connection = (HttpURLConnection) new URL(host + key).openConnection();
        connection.setRequestMethod("PUT");
        connection.setDoOutput(true);
        connection.setFixedLengthStreamingMode(length);
        connection.setRequestProperty("Authorization", "UpToken " + token);
        connection.setRequestProperty("Content-Range", "bytes " + offset + "-" + (offset + length - 1) + "/" + total);
        OutputStream out = connection.getOutputStream();
        out.write(buffer, 0, length);
        out.close();
        int code = connection.getResponseCode();
        InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if (in != null) {
            byte[] bytes = new byte[1024];
            int count;
            while ((count = in.read(bytes)) != -1) {
                body.write(bytes, 0, count);
            }
            in.close();
        }
        connection.disconnect();
        if (code != 200) {
            throw new IOException("upload refused: " + code + " " + body);
        }
        return body.toString("UTF-8");
    }

    private static int readFully(InputStream in, byte[] buffer) throws IOException {
        int length = 0;
        int count;
        while (length < buffer.length && (count = in.read(buffer, length, buffer.length - length)) != -1) {
            length += count;
        }
        return length;
    }

    private static boolean cancelled(UploadOptions options) {
        return options != null && options.cancellationSignal != null && options.cancellationSignal.isCancelled();
    }

    private void progress(final UploadOptions options, final String key, final double percent) {
        if (options == null || options.progressHandler == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                options.progressHandler.progress(key, percent);
            }
        });
    }
}
