/*
 * Stand-in for OkServer 2's download manager (com.lzy.okserver.OkDownload), which no registry here
 * serves: one task per tag.
 */
package com.lzy.okserver;

import com.lzy.okgo.model.Progress;
import com.lzy.okgo.request.GetRequest;
import com.lzy.okserver.download.DownloadTask;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Tasks live in one process-wide map keyed by tag; restore here returns nothing and copies only
 * url, file name and folder from each record, not its sizes.
 */
public class OkDownload {
    private static final OkDownload INSTANCE = new OkDownload();
    private final Map<String, DownloadTask> tasks = new ConcurrentHashMap<>();

    public static OkDownload getInstance() {
        return INSTANCE;
    }

    public static DownloadTask request(String tag, GetRequest<File> request) {
        DownloadTask task = INSTANCE.tasks.get(tag);
        if (task == null) {
            task = new DownloadTask(tag, request.url);
            INSTANCE.tasks.put(tag, task);
        }
        return task;
    }

    /**
     * Tasks for the recorded downloads, not started.
     */
    public static void restore(List<Progress> progressList) {
        for (Progress progress : progressList) {
            if (!INSTANCE.tasks.containsKey(progress.tag)) {
                request(progress.tag, new GetRequest<File>(progress.url)).fileName(progress.fileName).folder(progress.folder);
            }
        }
    }

    public DownloadTask getTask(String tag) {
        return tasks.get(tag);
    }

    public void removeTask(String tag) {
        tasks.remove(tag);
    }
}
