/*
 * Runs a queue of download records stored through LitePal, one record at a time. onCreate restores
 * the tasks OkDownload has saved, loads the queue, and calls startNextTask, which asks for storage
 * permission before startDownload handles the head record. A record whose file path already exists
 * on disk is finished by a local copy. Any other record is fetched through OkDownload, and
 * DownloadListener reports progress and finishes it through markCompleted. Each finished or failed
 * record reloads the queue and starts the next one, so currentTask and downloadTask are shared by
 * the listener, the worker threads and the pause handling in onStartCommand. Every status change
 * is written to the database and announced as a local broadcast on "com.belsano.jiamima.load",
 * with extra intent_broadcast 1 for updates and 2 for completion.
 */
package com.belsano.jiamima.fservice;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.belsano.jiamima.R;
import com.belsano.jiamima.data.FileInfo;
import com.belsano.jiamima.data.LoadInfoForDB;
import com.belsano.jiamima.fapplication.PrefKeys;
import com.belsano.jiamima.futil.Base64Utils;
import com.belsano.jiamima.futil.FileUtil;
import com.belsano.jiamima.futil.HashUtil;
import com.belsano.jiamima.futil.PermissionConstants;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.db.DownloadManager;
import com.lzy.okgo.model.Progress;
import com.lzy.okserver.OkDownload;
import com.lzy.okserver.download.DownloadTask;
import com.mylhyl.acp.Acp;
import com.mylhyl.acp.AcpListener;
import com.mylhyl.acp.AcpOptions;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.litepal.crud.DataSupport;

public class DownloadService extends Service {

    /**
     * Rebuilt from the database by loadPendingTasks. startNextTask reads element 0 but never
     * removes it, so a record leaves the queue only when a new status is written before the next
     * reload.
     */
    private List<LoadInfoForDB> pendingTasks;
    /**
     * The record being processed. It is set by startNextTask and read by the listener callbacks,
     * the worker threads and markCompleted.
     */
    private LoadInfoForDB currentTask;
    /**
     * Null until the first network download starts, and kept after that download ends. Both pause
     * paths and onDestroy use it to detach the listener.
     */
    private DownloadTask downloadTask;
    /**
     * Holds the last pause code read from a start intent. Any code other than 1 or 2, including
     * the default 0, changes nothing.
     */
    private int pauseType;

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported, so clients control the service only through start intents.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Brings back the tasks OkDownload kept in its own database before any new request is
        // made.
        OkDownload.restore(DownloadManager.getInstance().getAll());
        loadPendingTasks();
        startNextTask();
    }

    private void loadPendingTasks() {
        pendingTasks = new ArrayList<>();
        // Records with status 2 go first. startDownload writes status 2 when it begins a record,
        // so records left mid-download come before those with status 1.
        pendingTasks.addAll(DataSupport.where(" loadtype = ? and status = ?", "2", "2").find(LoadInfoForDB.class));
        pendingTasks.addAll(DataSupport.where("loadtype = ? and status = ?", "2", "1").find(LoadInfoForDB.class));
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // 1: pause the current download and continue with the queue; 2: pause and stop the service.
        // A restart by the system brings no intent: the queue resumes from onCreate.
        pauseType = intent == null ? 0 : intent.getIntExtra("intent_load_pause", 0);
        // Writes status 3 so the paused record drops out of the queue query. The listener is
        // unregistered before remove() so the removed task stops updating currentTask.
        if (pauseType == 1) {
            if (downloadTask != null) {
                if (currentTask != null) {
                    currentTask.setStatus(3);
                    currentTask.setUploadSpeed("");
                    currentTask.update(currentTask.getId());
                }
                downloadTask.unRegister("DesListener");
                downloadTask.remove();
            }
            // The queue is reloaded 100 ms later and the next record is started. The Handler is
            // bound to the thread running onStartCommand.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadPendingTasks();
                    startNextTask();
                }
            }, 100);

        } else if (pauseType == 2) {
            if (downloadTask != null) {
                if (currentTask != null) {
                    currentTask.setStatus(3);
                    currentTask.setUploadSpeed("");
                    currentTask.update(currentTask.getId());
                }
                downloadTask.unRegister("DesListener");
                downloadTask.remove();
            }
            // Stops without starting anything else. onDestroy unregisters the listener again,
            // which is harmless after the earlier unRegister.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Only the listener is detached here, so later callbacks no longer write to currentTask.
        if (downloadTask != null) {
            downloadTask.unRegister("DesListener");
        }
    }

    private void startNextTask() {
        // An empty queue stops the service. A denied permission also stops it, and that record
        // keeps its stored status.
        if (pendingTasks.size() > 0) {
            currentTask = pendingTasks.get(0);
            Acp.getInstance(this)
                    .request(new AcpOptions.Builder()
                            .setPermissions(PermissionConstants.STORAGE_PERMISSIONS)
                            .setDeniedMessage(getResources().getString(R.string.denied_msg_storage))
                            .setRationalMessage(getResources().getString(R.string.ration_msg_storage))
                            .build()
                    , new AcpListener() {
                        @Override
                        public void onGranted() {
                            startDownload();
                        }

                        @Override
                        public void onDenied(List<String> deniedPermissions) {
                            stopSelf();
                        }
                    });
        } else {
            stopSelf();
        }
    }

    private void startDownload() {
        // Status 2 and an update broadcast go out before any copy or network work begins.
        currentTask.setStatus(2);
        currentTask.update(currentTask.getId());
        Intent intent = new Intent("com.belsano.jiamima.load");
        intent.putExtra("intent_broadcast", 1);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

        // A file that already exists at the record's path needs no network request.
        if (currentTask.getFilePath() != null && new File(currentTask.getFilePath()).exists()) {
            // For app-cache records the existing file is accepted as it is. The record is marked 6
            // and the queue moves on without a copy.
            if (currentTask.isOnlyAppCache()) {
                currentTask.setStatus(6);
                currentTask.update(currentTask.getId());
                Intent intent2 = new Intent("com.belsano.jiamima.load");
                intent2.putExtra("intent_broadcast", 2);
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent2);
                loadPendingTasks();
                startNextTask();
            } else {
                File dir = new File(PrefKeys.DOWNLOAD_DIR);
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                // For example, file ID 42 and name a.pdf give DOWNLOAD_DIR + "42_a.pdf".
                // DOWNLOAD_DIR is concatenated with no separator, so it must end with one.
                String saveName = currentTask.getFileID() + "_" + currentTask.getFileName();
                final String savePath = PrefKeys.DOWNLOAD_DIR + saveName;

                // The copy runs on a worker thread. The task's path is switched to the copy only
                // when the copy succeeds; a failed copy fails the task (status 4) at its old path.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        boolean copied = FileUtil.copyFile(currentTask.getFilePath(), savePath);
                        if (copied) {
                            currentTask.setFilePath(savePath);
                            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                                    Uri.parse("file://" + savePath)));
                        } else {
                            currentTask.setFailedReason(getResources().getString(R.string.load_down_failed));
                        }
                        currentTask.setStatus(copied ? 6 : 4);
                        currentTask.update(currentTask.getId());
                        Intent intent2 = new Intent("com.belsano.jiamima.load");
                        intent2.putExtra("intent_broadcast", copied ? 2 : 1);
                        LocalBroadcastManager.getInstance(DownloadService.this).sendBroadcast(intent2);
                        loadPendingTasks();
                        startNextTask();
                    }
                }).start();
            }
        } else {
            File targetFile;
            String saveName;
            String absolutePath;
            // App-cache downloads go under the app's files directory in the folder named by
            // LOCAL_DIR_KEY in "pre_calc", with a hashed name. An empty folder name yields a path
            // ending in "//".
            if (currentTask.isOnlyAppCache()) {
                saveName = HashUtil.hash(currentTask.getFileID() + "_" + currentTask.getFileName());

                SharedPreferences prefs = getSharedPreferences("pre_calc", Context.MODE_PRIVATE);
                String localDir = prefs.getString(PrefKeys.LOCAL_DIR_KEY, "");
                absolutePath = getFilesDir() + "/" + localDir + "/";

                targetFile = new File(absolutePath, saveName);
            } else {
                saveName = currentTask.getFileID() + "_" + currentTask.getFileName();
                absolutePath = PrefKeys.DOWNLOAD_DIR;

                targetFile = new File(absolutePath, saveName);
            }
            // The record's path serves as both the URL and the OkDownload tag, and onError looks
            // the task up by the same string. The listener tag "DesListener" must match every
            // unRegister call.
            downloadTask = OkDownload.request(currentTask.getFilePath(), OkGo.<File>get(currentTask.getFilePath()))
                    .fileName(saveName).folder(absolutePath).save().register(new DownloadListener("DesListener"));
            // If the target file already exists, the task is resumed through start(), which
            // continues a partial file; otherwise restart() starts it fresh.
            if (!targetFile.exists()) {
                downloadTask.restart();
            } else {
                downloadTask.start();
            }
        }
    }

    /**
     * This is the final step of every successful network download. It writes status 6 and the
     * file's absolute path, asks the media scanner to index the file, broadcasts completion and
     * advances the queue. It may run on a worker thread.
     */
    private void markCompleted(File targetFile) {
        currentTask.setStatus(6);
        currentTask.setFilePath(targetFile.getAbsolutePath());
        currentTask.update(currentTask.getId());

        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                Uri.parse("file://" + targetFile.getAbsolutePath())));

        Intent intent = new Intent("com.belsano.jiamima.load");
        intent.putExtra("intent_broadcast", 2);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        loadPendingTasks();
        startNextTask();
    }

    /**
     * Keeps a second copy in the private folder under the same hashed "<fileID>_<fileName>" name
     * that startDownload uses for app-cache downloads. Both paths are written to every FileInfo
     * row with that file ID, and nothing is written if the copy fails.
     */
    private void saveToLocalDir(File targetFile) {
        SharedPreferences prefs = getSharedPreferences("pre_calc", Context.MODE_PRIVATE);
        String localDir = prefs.getString(PrefKeys.LOCAL_DIR_KEY, "");

        File copyDir = new File(getFilesDir() + "/" + localDir);
        if (!copyDir.exists()) {
            copyDir.mkdirs();
        }

        String saveName = currentTask.getFileID() + "_" + currentTask.getFileName();
        String saveLocalName = copyDir.toString() + "/" + HashUtil.hash(saveName);

        if (FileUtil.copyFile(targetFile.getAbsolutePath(), saveLocalName)) {
            FileInfo data = new FileInfo();
            data.setSaveLocalName(saveLocalName);
            data.setDownloadPath(targetFile.getAbsolutePath());
            data.updateAll("fileid= ?", "" + currentTask.getFileID());
        }
    }

    private class DownloadListener extends com.lzy.okserver.download.DownloadListener {
        public DownloadListener(Object tag) {
            super(tag);
        }

        @Override
        public void onStart(Progress progress) {

        }

        @Override
        public void onProgress(Progress progress) {
            // Progress is stored in tenths of a percent. For example, a fraction of 0.4567 is
            // stored as 456.
            currentTask.setProgress((int) (progress.fraction * 1000));
            currentTask.setCurrentSize(progress.currentSize);
            currentTask.setSize(progress.totalSize);
            String speed = FileUtil.formatSize(progress.speed);
            currentTask.setUploadSpeed(speed + "/s");
            // Every progress callback writes the database and sends a broadcast.
            currentTask.update(currentTask.getId());

            Intent intent = new Intent("com.belsano.jiamima.load");
            intent.putExtra("intent_broadcast", 1);
            LocalBroadcastManager.getInstance(DownloadService.this).sendBroadcast(intent);
        }

        @Override
        public void onError(Progress progress) {
            // Removes the failed task by its URL tag, so a later request for the same URL does not
            // reuse it.
            OkDownload.getInstance().getTask(currentTask.getFilePath()).remove();
            currentTask.setStatus(4);
            currentTask.setFailedReason(getResources().getString(R.string.load_down_failed));
            currentTask.update(currentTask.getId());

            Intent intent = new Intent("com.belsano.jiamima.load");
            intent.putExtra("intent_broadcast", 1);
            LocalBroadcastManager.getInstance(DownloadService.this).sendBroadcast(intent);

            // Status 4 keeps the failed record out of the reloaded queue.
            loadPendingTasks();
            startNextTask();
        }

        @Override
        public void onRemove(Progress progress) {

        }

        @Override
        public void onFinish(final File file, Progress progress) {
            // App-cache files record their own path as saveLocalName. Other files are copied by
            // saveToLocalDir. A path containing "DD." is first marked 8 and broadcast, then passed
            // to Base64Utils.decodeFile on a worker thread.
            if (currentTask.isOnlyAppCache()) {
                if (currentTask.getFilePath().contains("DD.")) {
                    currentTask.setStatus(8);
                    currentTask.update(currentTask.getId());

                    Intent intent = new Intent("com.belsano.jiamima.load");
                    intent.putExtra("intent_broadcast", 1);
                    LocalBroadcastManager.getInstance(DownloadService.this).sendBroadcast(intent);

                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // decodeFile runs before the path is recorded and before
                            // markCompleted. markCompleted then starts the next record from this
                            // worker thread.
                            Base64Utils.decodeFile(file);

                            FileInfo data = new FileInfo();
                            data.setSaveLocalName(file.getAbsolutePath());
                            data.updateAll("fileid= ?", "" + currentTask.getFileID());

                            markCompleted(file);
                        }
                    }).start();
                } else {
                    FileInfo data = new FileInfo();
                    data.setSaveLocalName(file.getAbsolutePath());
                    data.updateAll("fileid= ?", "" + currentTask.getFileID());

                    markCompleted(file);
                }
            } else if (currentTask.getFilePath().contains("DD.")) {
                currentTask.setStatus(8);
                currentTask.update(currentTask.getId());

                Intent intent = new Intent("com.belsano.jiamima.load");
                intent.putExtra("intent_broadcast", 1);
                LocalBroadcastManager.getInstance(DownloadService.this).sendBroadcast(intent);

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Base64Utils.decodeFile(file);
                        saveToLocalDir(file);
                        markCompleted(file);
                    }
                }).start();
            } else {
                // Without "DD." the copy and completion run directly on the thread that delivered
                // the callback.
                saveToLocalDir(file);
                markCompleted(file);
            }
        }
    }

}
