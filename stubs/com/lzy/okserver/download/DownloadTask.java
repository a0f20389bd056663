/*
 * Stand-in for OkServer 2's download task (com.lzy.okserver.download.DownloadTask): a real HTTP
 * download on its own thread into folder/fileName. start() continues a partial file with a Range
 * request, restart() begins anew. Listener calls are posted to the main thread.
 */
package com.lzy.okserver.download;

import android.os.Handler;
import android.os.Looper;

import com.lzy.okgo.db.DownloadManager;
import com.lzy.okgo.model.Progress;
import com.lzy.okserver.OkDownload;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Each task downloads on a fresh thread per call and keeps no status, so two calls can run two
 * transfers of one task at once.
 */
public class DownloadTask {
    public final Progress progress = new Progress();
    private final Map<Object, DownloadListener> listeners = new ConcurrentHashMap<>();
    private volatile boolean stopped;

    public DownloadTask(String tag, String url) {
        progress.tag = tag;
        progress.url = url;
    }

    public DownloadTask fileName(String fileName) {
        progress.fileName = fileName;
        return this;
    }

    public DownloadTask folder(String folder) {
        progress.folder = folder;
        return this;
    }

    public DownloadTask save() {
        DownloadManager.getInstance().replace(progress);
        return this;
    }

    public DownloadTask register(DownloadListener listener) {
        listeners.put(listener.tag, listener);
        return this;
    }

    public void unRegister(String tag) {
        listeners.remove(tag);
    }

    /**
     * OkServer queues tasks in a pool of limited size and ignores start on a task already running;
     * this stub starts a new thread on every call.
     */
    public void start() {
        download(true);
    }

    public void restart() {
        new File(progress.folder, progress.fileName).delete();
        download(false);
    }

    /**
     * Stops the download and forgets the task; the file stays.
     */
    public void remove() {
        stopped = true;
        OkDownload.getInstance().removeTask(progress.tag);
        DownloadManager.getInstance().delete(progress.tag);
        notifyListeners(Call.REMOVE, null);
    }

    private void download(final boolean resume) {
        stopped = false;
        new Thread(new Runnable() {
            @Override
            public void run() {
                File file = new File(progress.folder, progress.fileName);
                file.getParentFile().mkdirs();
                notifyListeners(Call.START, null);
                try {
                    transfer(file, resume && file.exists() ? file.length() : 0);
                    if (!stopped) {
                        notifyListeners(Call.FINISH, file);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    if (!stopped) {
                        notifyListeners(Call.ERROR, null);
                    }
                }
            }
        }).start();
    }

    private void transfer(File file, long start) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(progress.url).openConnection();
        if (start > 0) {
            connection.setRequestProperty("Range", "bytes=" + start + "-");
        }
        InputStream in = connection.getInputStream();
        if (connection.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
            start = 0;
        }
        progress.currentSize = start;
        progress.totalSize = start + connection.getContentLengthLong();
        OutputStream out = new FileOutputStream(file, start > 0);
        try {
            byte[] buffer = new byte[8192];
            long lastTime = new Date().getTime();
            long lastSize = start;
            int count;
            while (!stopped && (count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
                progress.currentSize += count;
                long now = new Date().getTime();
                if (now - lastTime >= 300 || progress.currentSize == progress.totalSize) {
                    progress.speed = (progress.currentSize - lastSize) * 1000 / Math.max(1, now - lastTime);
                    progress.fraction = progress.totalSize > 0 ? (float) progress.currentSize / progress.totalSize : 0;
                    notifyListeners(Call.PROGRESS, null);
                    lastTime = now;
                    lastSize = progress.currentSize;
                }
            }
        } finally {
            in.close();
            out.close();
            connection.disconnect();
        }
    }

    private enum Call { START, PROGRESS, ERROR, FINISH, REMOVE }

    private void notifyListeners(final Call call, final File file) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (DownloadListener listener : new ArrayList<>(listeners.values())) {
                    if (call == Call.START) {
                        listener.onStart(progress);
                    } else if (call == Call.PROGRESS) {
                        listener.onProgress(progress);
                    } else if (call == Call.ERROR) {
                        listener.onError(progress);
                    } else if (call == Call.FINISH) {
                        listener.onFinish(file, progress);
                    } else {
                        listener.onRemove(progress);
                    }
                }
            }
        });
    }
}
