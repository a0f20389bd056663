/*
 * Runs a queue of upload rows kept with LitePal, one row at a time at the head of the queue. Each
 * pass reloads the rows with load type 1 and status 2 or 1, asks for storage permission and checks
 * the account's space. It then gives the row a storage key and encrypts the source into a per-user
 * folder if no encrypted copy exists, and puts it with the Qiniu UploadManager, with an image or
 * video thumbnail alongside. After a successful put it reports the keys to the server, records the
 * result and moves to the next row. Status and progress are written to the row and announced by
 * local broadcasts; pause intents mark the row 3 and raise a shared cancelled flag that the put's
 * cancel check reads.
 */
package com.belsano.jiamima.fservice;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.belsano.jiamima.R;
import com.belsano.jiamima.activity.PrivacyFolderActivity;
import com.belsano.jiamima.data.FileInfo;
import com.belsano.jiamima.data.LoadInfoForDB;
import com.belsano.jiamima.data.UserInfo;
import com.belsano.jiamima.fapplication.MyApplication;
import com.belsano.jiamima.fapplication.PrefKeys;
import com.belsano.jiamima.futil.Base64Utils;
import com.belsano.jiamima.futil.BitmapDecoder;
import com.belsano.jiamima.futil.FileUtil;
import com.belsano.jiamima.futil.HashUtil;
import com.belsano.jiamima.futil.HttpCallback;
import com.belsano.jiamima.futil.HttpClient;
import com.belsano.jiamima.futil.PermissionConstants;
import com.belsano.jiamima.futil.TokenUtil;
import com.belsano.jiamima.futil.UiUtils;
import com.mylhyl.acp.Acp;
import com.mylhyl.acp.AcpListener;
import com.mylhyl.acp.AcpOptions;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.Configuration;
import com.qiniu.android.storage.KeyGenerator;
import com.qiniu.android.storage.UpCancellationSignal;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UpProgressHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;
import com.qiniu.android.storage.persistent.FileRecorder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.litepal.crud.DataSupport;

/**
 * A started service only: the queue advances from its own callbacks, and it stops itself when the
 * queue is empty, permission is denied, space runs out, or a stop intent arrives.
 */
public class UploadService extends Service
{

    /**
     * Set in onCreate and cleared in onDestroy, so it is non-null only while the service is alive.
     */
    private static UploadService sInstance;
    /**
     * Built once in onCreate; the main file puts and the thumbnail puts all go through it.
     */
    private UploadManager uploadManager;

    /**
     * Per-user folder under the app's files directory: it holds encrypted copies named by storage
     * key and, after success, plain copies named by a hash of the file name.
     */
    private File         cacheDir;
    /**
     * Rebuilt from the database by loadPendingTasks, never trimmed in place; its head is the row
     * to work on.
     */
    private List<LoadInfoForDB> pendingLoads;
    /**
     * The row being worked on; pause intents, upload callbacks and the server report all act on
     * it.
     */
    private LoadInfoForDB       currentLoad;
    /**
     * Last "intent_load_pause" value: 1 pauses the row and goes on with the queue, 2 pauses and
     * stops the service, any other value does nothing.
     */
    private int          pauseAction;

    /**
     * Set by uploadVideoThumb and read only when a video is reported; null when no video frame
     * could be taken.
     */
    private String thumbKey;
    /**
     * Key returned by a successful main put, read by reportUploadResult.
     */
    private String uploadedKey;
    /**
     * Raised by pause, space failure and stop; cleared by startUpload before each put; read by the
     * put's cancel check and failure handler.
     */
    private boolean cancelled;
    private String  upTokenPic;
    private String  upTokenVideo;
    /**
     * Time of the last progress callback, used to measure the gap between callbacks for the speed
     * figure.
     */
    private long    lastProgressTime;
    /**
     * Taken from the row and sent to the server as "uptokenid".
     */
    private String  upTokenId;
    private SharedPreferences prefs;
    /**
     * Read once in onCreate; it names the cache folder and is sent and signed in each report.
     */
    private String            userId;

    @Override
    public void onCreate()
    {
        super.onCreate();
        sInstance = this;
        prefs = getSharedPreferences("pre_calc", Context.MODE_PRIVATE);
        userId = prefs.getString(PrefKeys.USER_ID, "");
        cacheDir = new File(this.getFilesDir() + "/" + userId + "/");
        if(!cacheDir.exists()){
            cacheDir.mkdirs();
        }
        // The upload manager must exist before startNextTask, since the first row can reach a put
        // in this same call.
        initUploadManager();
        loadPendingTasks();
        startNextTask();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        sInstance = null;
    }

    private void loadPendingTasks()
    {
        pendingLoads = new ArrayList<>();
        // Status 2 rows come first, so a row left mid-upload by an earlier run resumes before
        // waiting (status 1) rows; rows at 3, 4, 6 or 7 never enter the queue.
        pendingLoads.addAll(DataSupport.where("loadtype = ? and status = ?", "1", "2").find(LoadInfoForDB.class));
        pendingLoads.addAll(DataSupport.where("loadtype = ? and status = ?", "1", "1").find(LoadInfoForDB.class));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent == null)
        {
            // A null intent, as on a sticky restart, carries no pause action; the queue begun in
            // onCreate simply goes on.
            return super.onStartCommand(intent, flags, startId);
        }
        pauseAction = intent.getIntExtra("intent_load_pause", 0);
        if (pauseAction == 1)
        {
            // The pause is written as status 3 without a broadcast; the per-row checks in the put
            // and encryption code read this status on the same object.
            if (currentLoad != null)
            {
                currentLoad.setStatus(3);
                currentLoad.setUploadSpeed("");
                currentLoad.update(currentLoad.getId());
            }
            cancelled = true;
            // After 100 ms the queue is rebuilt; the paused row is now 3 and drops out, so the
            // next waiting row becomes the head.
            new Handler().postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    loadPendingTasks();
                    startNextTask();
                }
            }, 100);
        } else if (pauseAction == 2)
        {
            if (currentLoad != null)
            {
                currentLoad.setStatus(3);
                currentLoad.setUploadSpeed("");
                currentLoad.update(currentLoad.getId());
            }
            cancelled = true;
            // Same marking as a pause, but the service ends instead of moving on.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void startNextTask()
    {
        // The head is not removed here; a row leaves the queue only when its status leaves 1 and 2
        // and the list is reloaded.
        if (pendingLoads.size() > 0)
        {
            currentLoad = pendingLoads.get(0);
            // prepareUpload runs only once storage permission is granted; a denial stops the
            // service with the row still queued.
            Acp.getInstance(this).request(new AcpOptions.Builder().setPermissions(PermissionConstants.STORAGE_PERMISSIONS).setDeniedMessage(getResources().getString(R.string.denied_msg_storage)).setRationalMessage(getResources().getString(R.string.ration_msg_storage)).build(), new AcpListener()
            {
                @Override
                public void onGranted()
                {
                    prepareUpload();
                }

                @Override
                public void onDenied(List<String> deniedPermissions)
                {
                    stopSelf();
                }
            });
        } else
        {
            stopSelf();
        }
    }

    private void prepareUpload()
    {
        //check space
        UserInfo userInfo = DataSupport.findFirst(UserInfo.class);
        // With no UserInfo row the space is 0, so any file of nonzero size fails the check below.
        long   available  = (userInfo == null) ? 0 : userInfo.getAvailable();

        // Space is scaled by 1024 before comparing with the size: for example 500 gives 512000, so
        // a row of size 600000 fails and one of 512000 passes.
        if (available * 1024 < currentLoad.getSize())
        {
            LoadInfoForDB failed = new LoadInfoForDB();
            failed.setStatus(4);
            failed.setFailedReason(getResources().getString(R.string.space_not_enough));
            // The blank row carries only status 4 and the reason, and these are written to every
            // queued upload row, not just the current one.
            failed.updateAll("loadtype = ? and (status = ? or status = ?)", "1", "2", "1");
            cancelled = true;

            this.stopSelf();
            Intent intent = new Intent("com.belsano.jiamima.load");
            intent.putExtra("intent_broadcast", 1);
            intent.putExtra("intent_space_type", 1);
            // SPACE_TYPE 1 records the shortfall; later successful starts write 0 back.
            prefs.edit().putInt(PrefKeys.SPACE_TYPE, 1).commit();
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            return;

        }
        //准备上传的key和Token
        if (TextUtils.isEmpty(currentLoad.getQiuNiuKey()))
        {
            // The extension keeps its dot: "clip.mp4" gives ".mp4" and a key "DD.<id>.mp4", while
            // a name with no dot gives a bare "DD.<id>".
            String ext       = "";
            int    extIndex = currentLoad.getFileName().lastIndexOf(".");
            if (extIndex >= 0)
            {
                ext = currentLoad.getFileName().substring(extIndex);
            }
            String key = "DD." + UiUtils.createUniqueId() + ext;
            // The key is saved so a later pass reuses it, which keeps the encrypted file name and
            // the resume record's key the same.
            currentLoad.setQiuNiuKey(key);
            // 更新原来的数据
            currentLoad.update(currentLoad.getId());
        }
        // A token stored on the row wins; the one in preferences is used only when the row has
        // none. The video token follows the same rule.
        if (!TextUtils.isEmpty(currentLoad.getUpTokenPic()))
        {
            upTokenPic = currentLoad.getUpTokenPic();
        } else
        {
            upTokenPic = prefs.getString(PrefKeys.UPTOKEN_PIC, "");
        }
        if (!TextUtils.isEmpty(currentLoad.getUpTokenVideo()))
        {
            upTokenVideo = currentLoad.getUpTokenVideo();
        } else
        {
            upTokenVideo = prefs.getString(PrefKeys.UPTOKEN_VIDEO, "");
        }
        upTokenId = currentLoad.getUpTokenID();

        // A picType other than 0, 1 or 2 keeps the picture token and sends no thumbnail.
        String upToken = upTokenPic;
        if (currentLoad.getPicType() == 0)
        {
            upToken = upTokenPic;
            // Thumbnail puts are started before the main file and are not waited for; they run
            // beside it.
            uploadImageThumb();
        }
        else if (currentLoad.getPicType() == 1)
        {
            upToken = upTokenVideo;
            uploadVideoThumb();
        }
        else if (currentLoad.getPicType() == 2)
        {
            // Audio is sent with the video token and has no thumbnail.
            upToken = upTokenVideo;
        }
        //如果加密文件不存在，则由原文件创建加密文件进行上传。 如果是已加密好的文件，直接上传
        final String encryptPath = cacheDir.getAbsolutePath() + "/" + currentLoad.getQiuNiuKey();
        // The path stored on the row is checked first; if that file is there it is uploaded as is,
        // with no new encryption.
        if (!new File(currentLoad.getFileEncryptPath()).exists())
        {
            if (!new File(currentLoad.getFilePath()).exists())
            {
                //文件不存在
                currentLoad.setStatus(4);
                currentLoad.setFailedReason(getResources().getString(R.string.local_file_no_exist));
                currentLoad.update(currentLoad.getId());
                Intent intent = new Intent("com.belsano.jiamima.load");
                intent.putExtra("intent_broadcast", 1);
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                // The row is now 4, so the reload drops it and the next row starts.
                loadPendingTasks();
                startNextTask();

            } else
            {
                // While encrypting the row sits at 7, and the space flag is reset to 0 because the
                // space check has passed.
                currentLoad.setStatus(7);//正在加密
                currentLoad.update(currentLoad.getId());
                Intent intent = new Intent("com.belsano.jiamima.load");
                intent.putExtra("intent_broadcast", 1);
                intent.putExtra("intent_space_type", 0);
                prefs.edit().putInt(PrefKeys.SPACE_TYPE, 0).commit();
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                // The token is copied into a final local so the worker thread can use it. The row is
                // kept too: a pause while it is encrypted marks it 3, and its upload or failure is
                // then left.
                final String token = upToken;
                final LoadInfoForDB load = currentLoad;
                new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            // Encryption runs off the main thread; on success the put is started
                            // from this worker thread.
                            Base64Utils.encryptFile(new File(load.getFilePath()), new File(encryptPath));
                            // The path is set on the row object only; startUpload's update writes
                            // it with status 2.
                            load.setFileEncryptPath(encryptPath);
                            if (load.getStatus() != 3)
                            {
                                startUpload(token);
                            }
                        } catch (Exception e)
                        {
                            // Like a failed upload, a paused row keeps status 3 and the queue,
                            // already moved on by the pause, is left alone.
                            if (load.getStatus() == 3)
                            {
                                return;
                            }
                            currentLoad.setStatus(4);
                            currentLoad.setFailedReason(getResources().getString(R.string.load_encrypt_failed));
                            currentLoad.update(currentLoad.getId());
                            Intent intent1 = new Intent("com.belsano.jiamima.load");
                            intent1.putExtra("intent_broadcast", 1);
                            LocalBroadcastManager.getInstance(UploadService.this).sendBroadcast(intent1);
                            loadPendingTasks();
                            startNextTask();
                        }
                    }
                }).start();
            }
        } else
        {
            // An existing encrypted copy is put at once, on the calling thread.
            startUpload(upToken);
        }
    }

    private void startUpload(final String upToken)
    {
        // Seeds the gap for the first progress callback.
        lastProgressTime = new Date().getTime();
        // Status 2 is saved before the put, so if the process dies the next onCreate puts this row
        // at the head.
        currentLoad.setStatus(2);
        currentLoad.update(currentLoad.getId());
        Intent intent1 = new Intent("com.belsano.jiamima.load");
        intent1.putExtra("intent_broadcast", 1);
        intent1.putExtra("intent_space_type", 0);
        prefs.edit().putInt(PrefKeys.SPACE_TYPE, 0).commit();
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent1);

        // The flag is cleared before each put, so a pause of an earlier task cannot cancel this
        // new one. Each upload also checks its own row: a pause marks it 3, so an upload still
        // running when the next one starts stops at its next check and leaves the new row alone.
        cancelled = false;
        final LoadInfoForDB load = currentLoad;
        // The put is asynchronous; with the recorder set up in initUploadManager, a chunked put of
        // the same key and file can resume from its record.
        uploadManager.put(currentLoad.getFileEncryptPath(), currentLoad.getQiuNiuKey(), upToken, new UpCompletionHandler()
        {
            @Override
            public void complete(String key, ResponseInfo info, JSONObject res)
            {
                Log.i("qiniu", key + ",\r\n " + info + ",\r\n " + res);
                if (info.isOK())
                {
                    uploadedKey = key;
                    // The queue moves on only after the server answers the report.
                    reportUploadResult();
                } else
                {
                    // A put that failed because it was cancelled or paused leaves the row as it
                    // is.
                    if (cancelled || load.getStatus() == 3)
                    {
                        return;
                    }
                    currentLoad.setStatus(4);
                    // The reason is Qiniu's error text for the failed put.
                    currentLoad.setFailedReason(info.error);
                    currentLoad.update(currentLoad.getId());
                    Intent intent = new Intent("com.belsano.jiamima.load");
                    intent.putExtra("intent_broadcast", 1);
                    LocalBroadcastManager.getInstance(UploadService.this).sendBroadcast(intent);
                    loadPendingTasks();
                    startNextTask();
                }
            }

        }, new UploadOptions(null, null, false, new UpProgressHandler()
        {
            @Override
            public void progress(String key, double percent)
            {
                Log.i("qiniu", key + ": " + percent);
                if (load.getStatus() == 3)
                {
                    return;
                }
                // Progress is kept in thousandths: a percent of 0.4567 is stored as 456.
                int progress = (int) (percent * 1000);
                // The gap is measured from the last callback, not from the last speed update,
                // because the time is reset on every callback.
                long time = new Date().getTime() - lastProgressTime;
                lastProgressTime = new Date().getTime();
                // Speed is redone only when at least 200 ms have passed and progress grew;
                // otherwise the last speed is kept.
                if (time >= 200)
                {
                    if (progress > currentLoad.getProgress())
                    {
                        // Size times the progress gain in thousandths over milliseconds gives
                        // bytes per second: size 10000000, progress 100 to 150 over 500 ms gives
                        // 1000000 per second.
                        String speed = FileUtil.formatSize(currentLoad.getSize() * (progress - currentLoad.getProgress()) / time) + "/s";
                        currentLoad.setUploadSpeed(speed);
                    }
                }
                // Progress is saved and broadcast on every callback, even when the speed is not
                // updated.
                currentLoad.setProgress(progress);
                currentLoad.update(currentLoad.getId());

                Intent intent = new Intent("com.belsano.jiamima.load");
                intent.putExtra("intent_broadcast", 1);
                LocalBroadcastManager.getInstance(UploadService.this).sendBroadcast(intent);
            }
        }, new UpCancellationSignal()
        {
            @Override
            public boolean isCancelled()
            {
                // The put stops at its next check once the shared flag is raised or this row has
                // been paused.
                return cancelled || load.getStatus() == 3;
            }
        }));
    }

    private void uploadImageThumb()
    {
        // A thumbnail sent by an earlier run is not sent again.
        if(currentLoad.isThumb_Success()){
            return;
        }
        // The thumbnail key inserts "320" after the prefix: "DD.abc.jpg" becomes "DD.320abc.jpg".
        final String thumbKeyPic = currentLoad.getQiuNiuKey().replace("DD.", "DD.320");
        final LoadInfoForDB load = currentLoad;

        // BitmapDecoder decodes the source and scales it with 320; if no bitmap results the row
        // gets no thumbnail this run.
        final Bitmap bitmap = BitmapDecoder.scale(BitmapDecoder.decodeFile(currentLoad.getFilePath()), 320);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        if(bitmap == null){
            return;
        }
        // The bitmap is stored as JPEG at quality 60, and the encoded bytes are put under the
        // thumbnail key with the picture token.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 60, stream);
        uploadManager.put(Base64Utils.encode(stream.toByteArray()), thumbKeyPic, upTokenPic, new UpCompletionHandler()
        {
            @Override
            public void complete(String key, ResponseInfo info, JSONObject res)
            {
                if(info.isOK()){
                    // The flag is set on the row object the callback captured; it reaches the
                    // database with that row's next update.
                    load.setThumb_Success(true);
                    // The bitmap is recycled only after a successful put.
                    bitmap.recycle();
                }
            }

        }, null);
    }

    private void uploadVideoThumb()
    {
        final int    dot      = currentLoad.getQiuNiuKey().lastIndexOf(".");
        String videoThumbKey = currentLoad.getQiuNiuKey();
        // The generated key always starts with "DD.", whose dot is at index 2. Only an extension
        // after it is replaced, and a key without one gets ".jpg" added. For example, "DD.x.mp4"
        // and "DD.x" both become "DD.x.jpg".
        if(dot > 2){
            videoThumbKey = videoThumbKey.substring(0, dot);
        }
        videoThumbKey = videoThumbKey + ".jpg";
        // The report names this video's thumbnail whether it was sent by an earlier run or is
        // sent now, even if the video is done first; with no thumbnail it names none.
        thumbKey = videoThumbKey;
        if(currentLoad.isThumb_Success()){
            return;
        }
        final LoadInfoForDB load = currentLoad;
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // Takes a frame from the source video with kind 1, the platform's mini thumbnail kind.
        Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(currentLoad.getFilePath(), 1);
        if(bitmap == null){
            thumbKey = null;
            return;
        }
        bitmap.compress(Bitmap.CompressFormat.JPEG, 60, stream);

        // The video thumbnail uses the video token; like the image thumbnail, its result only sets
        // the row's flag.
        uploadManager.put(Base64Utils.encode(stream.toByteArray()), videoThumbKey, upTokenVideo, new UpCompletionHandler()
        {
            @Override
            public void complete(String key, ResponseInfo info, JSONObject res)
            {
                Log.i("qiniu", key + ",\r\n " + info + ",\r\n " + res);
                if(info.isOK()) {
                    load.setThumb_Success(true);
                }
            }

        }, null);
    }

    private void initUploadManager()
    {
        // The recorder keeps the state of chunked uploads on disk so an interrupted put can
        // resume.
        FileRecorder recorder = null;
        try
        {
            // Made in the default temporary-file directory, whose parent path is what the recorder
            // needs.
            File cacheTempFile = File.createTempFile("load_cache", ".tmp");
            String cacheTempPath = cacheTempFile.getParent();
            // The temp file is made only to find the temp folder.
            cacheTempFile.delete();
            if (!new File(cacheTempPath).exists())
            {
                new File(cacheTempPath).mkdirs();
            }
            recorder = new FileRecorder(cacheTempPath);
        } catch (Exception e)
        {
            e.printStackTrace();
            // On any failure the recorder stays null and is handed to the configuration as such.
            recorder = null;
        }
        KeyGenerator kg = new KeyGenerator()
        {
            public String gen(String key, File file)
            {
                // A record is named by key and reversed path: key "DD.a.jpg" and file "/x/y" give
                // "DD.a.jpg_._y/x/", so only the same key and file share a record.
                return key + "_._" + new StringBuffer(file.getAbsolutePath()).reverse();
            }
        };

        // Both limits are 2 MiB, 2097152 bytes: files above the threshold go in chunks of that
        // size, so a 5 MiB file is sent as 2, 2 and 1 MiB.
        Configuration config = new Configuration.Builder()
                        //分片上传时，每片的大小
                        .recorder(recorder, kg).chunkSize(2 * 1024 * 1024)
                        //启用分片上传阀值
                        .putThreshhold(2 * 1024 * 1024)
                        .build();
        uploadManager = new UploadManager(config);
    }

    private void reportUploadResult()
    {
        // The millisecond time is sent as the timestamp and signed with the user id into the
        // token.
        long   time = new Date().getTime();
        Map<String, String>     data = new HashMap<>();
        data.put("timestamp", time + "");
        data.put("userid", userId);
        data.put("key1", currentLoad.getFileName());
        data.put("folderid", "" + currentLoad.getFolderID());
        data.put("uptokenid", upTokenId);
        String token = TokenUtil.sign(time + "", userId);
        data.put("token", token);
        // For a picType other than 0, 1 or 2 the api name stays empty.
        String api = "";
        if (currentLoad.getPicType() == 0)
        {
            data.put("key", uploadedKey);
            // Sizes are sent in whole KB, truncated: 1500 bytes is sent as 1.
            data.put("picsize", "" + currentLoad.getSize() / 1024);
            api = "DDAXMAddPic.ashx";
        } else if (currentLoad.getPicType() == 1)
        {
            // For video, "key" carries the thumbnail key, which may be null, and "key2" the
            // video's own key.
            data.put("key", thumbKey);
            data.put("key2", uploadedKey);
            data.put("videosize", "" + currentLoad.getSize() / 1024);
            int playTime = currentLoad.getDuration() / 1000;
            // Seconds are truncated and at least 1: 2500 ms sends 2, and 800 ms (0 s) sends 1.
            data.put("videosec", "" + (playTime == 0 ? 1 : playTime));
            api = "DDAXMAddVideo.ashx";
        } else if (currentLoad.getPicType() == 2)
        {
            data.put("key3", uploadedKey);
            data.put("audiosize", "" + currentLoad.getSize() / 1024);
            int playTime = currentLoad.getDuration() / 1000;
            data.put("audiosec", "" + (playTime == 0 ? 1 : playTime));
            api = "DDAXMAddAudio.ashx";
        }
        HttpClient.post(this, api, data, new HttpCallback()
        {
            @Override
            public void onResponse(String response)
            {
                // Stays -999 only when the response is not JSON; that case takes the failure
                // branch below.
                int    code        = -999;
                String desc        = "";
                long   available   = 0;
                String availableToken = "";
                int    fileId      = 0;
                int    folderId    = 0;
                String fileName    = "";
                String picAddress  = "";
                try
                {
                    JSONObject object = new JSONObject(response);
                    // A JSON answer with no "code" counts as 1, which is success.
                    code = object.optInt("code", 1);
                    desc = object.optString("des");
                    JSONObject resultObj = object.optJSONObject("result");
                    // With no result object the file id, folder id, names and space stay zero or
                    // empty.
                    if (resultObj == null)
                    {
                        fileId = 0;
                    } else
                    {
                        available = resultObj.optLong("Available");
                        availableToken = resultObj.optString("AvailableToken");
                        fileId = resultObj.optInt("FileID");
                        folderId = resultObj.optInt("FolderID");
                        fileName = resultObj.optString("FileName");
                        picAddress = resultObj.optString("Pic");
                    }
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
                try
                {
                    if (code > 0)
                    {

                        if (currentLoad.getPicType() == 0)
                        {
                            // Static flags that tell the folder screen to reload its picture or
                            // video lists.
                            PrivacyFolderActivity.refreshPicFolders = true;
                        }else if (currentLoad.getPicType() == 1 || currentLoad.getPicType() == 2)
                        {
                            PrivacyFolderActivity.refreshVideoFolders = true;
                        }

                        // The encrypted copy is no longer needed once the server has the file.
                        if (new File(currentLoad.getFileEncryptPath()).exists()){
                            new File(currentLoad.getFileEncryptPath()).delete();
                        }

                        // A plain copy is kept in the cache folder under a hash of the file name;
                        // its path becomes the local name saved below.
                        final String encryptPath = cacheDir.toString() + "/" + HashUtil.hash(currentLoad.getFileName());

                        // The source is deleted only if this copy succeeded and either the
                        // "is_del_pic" setting or the row asks for it.
                        if(FileUtil.copyFile(currentLoad.getFilePath(), encryptPath)){
                            //复制成功
                            boolean delSrcFilePath = false;
                            if(prefs.getBoolean("is_del_pic", false)){
                                //移除源文件
                                delSrcFilePath = true;
                            }else if(currentLoad.isMustDelLocalPath()){
                                //移除源文件
                                delSrcFilePath = true;
                            }
                            if(delSrcFilePath){
                                if (new File(currentLoad.getFilePath()).delete())
                                {
                                    // This broadcast is global, not local: it asks the media
                                    // scanner to rescan the deleted path so the media index drops
                                    // it.
                                    UploadService.this.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                                            Uri.parse("file://" + currentLoad.getFilePath())));
                                }
                            }

                        }
                        // The row's file path becomes the copy's path whether or not the copy
                        // succeeded.
                        currentLoad.setFilePath(encryptPath);
                        //更新本地空间
                        if(TokenUtil.sign(userId, available + "").equals(availableToken)){
                            UserInfo userInfo = DataSupport.findFirst(UserInfo.class);
                            userInfo.setAvailable(available);
                            userInfo.update(userInfo.getID());
                        }
                        // Status 6 marks the row done, so the next reload drops it.
                        currentLoad.setStatus(6);
                        currentLoad.update(currentLoad.getId());
                        // Records the uploaded file with the server's id, names and folder, the
                        // size in KB and the local copy's path.
                        FileInfo fileInfo = new FileInfo();
                        fileInfo.setFileID(fileId);
                        fileInfo.setFileNameNew(fileName);
                        fileInfo.setPicNew(picAddress);
                        fileInfo.setFolderID(folderId);
                        fileInfo.setFileSize(currentLoad.getSize() / 1024);
                        fileInfo.setLocalName(currentLoad.getFileName());
                        fileInfo.setSaveLocalName(currentLoad.getFilePath());

                        fileInfo.save();
                        //图片文件预加载到Glide
                        String preLoadGlide = "";
                        if (currentLoad.getPicType() == 0)
                        {
                            preLoadGlide = fileInfo.getFileNameNew();
                        }else if (currentLoad.getPicType() == 1)
                        {
                            preLoadGlide = fileInfo.getPicNew();
                        }else if (currentLoad.getPicType() == 2)
                        {
                            // do nothing audio
                            preLoadGlide = "";
                        }
                        // The target ignores the bitmap, so the load only fills Glide's cache: the
                        // image's new name for pictures, the thumbnail address for video, and an
                        // empty string for audio.
                        Glide.with(MyApplication.getInstance()).load(preLoadGlide).asBitmap().into(new SimpleTarget<Bitmap>() {
                            @Override
                            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {

                            }
                        });

                        Intent intent = new Intent("com.belsano.jiamima.load");
                        // Broadcast value 2 marks a finished upload, where 1 marks any other
                        // change.
                        intent.putExtra("intent_broadcast", 2);
                        LocalBroadcastManager.getInstance(UploadService.this).sendBroadcast(intent);
                        loadPendingTasks();
                        startNextTask();

                    } else
                    {
                        //更改为上传失败
                        currentLoad.setStatus(4);
                        if (!TextUtils.isEmpty(desc))
                            currentLoad.setFailedReason(desc);
                        else
                            currentLoad.setFailedReason(getResources().getString(R.string.load_upload_failed2));
                        currentLoad.update(currentLoad.getId());
                        Intent intent = new Intent("com.belsano.jiamima.load");
                        intent.putExtra("intent_broadcast", 1);
                        LocalBroadcastManager.getInstance(UploadService.this).sendBroadcast(intent);
                        loadPendingTasks();
                        startNextTask();
                        if (code == -999)
                        {
                            return;
                        }
                    }
                } catch (Exception e)
                {
                    // Any exception in the success or failure handling is only logged.
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Binding is not offered; clients talk to the service only through start intents.
        return null;
    }
}
