/*
 * Robolectric tests that run DownloadService against AppServer, an HTTP server on a fixed local
 * port started before each test and stopped after it. Each test signs in through TestSupport and
 * stores files in AppServer the way the app uploads them: Base64 text put with the picture upload
 * token. It then queues download rows (loadType 2, status 1) with matching FileInfo rows in the
 * LitePal database, starts the service and waits until a row reaches status 6. After that it
 * checks the files on disk, the paths saved in the database and the broadcasts. The pause tests
 * send a second start command carrying intent_load_pause while a 4 MB download is running.
 */
package com.belsano.jiamima.fservice;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.belsano.jiamima.R;
import com.belsano.jiamima.TestSupport;
import com.belsano.jiamima.data.FileInfo;
import com.belsano.jiamima.data.LoadInfoForDB;
import com.belsano.jiamima.fapplication.PrefKeys;
import com.belsano.jiamima.futil.Base64Utils;
import com.belsano.jiamima.futil.HashUtil;
import com.lzy.okserver.OkDownload;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.crud.DataSupport;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import appserver.AppServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static com.belsano.jiamima.TestSupport.reload;
import static com.belsano.jiamima.TestSupport.waitForStatus;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * DownloadService on the rows that the app queues, from the stand-in storage.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {
    /**
     * A new server per test. It binds the fixed AppServer.PORT, so tearDown must stop it before
     * the next setUp can bind again.
     */
    private AppServer server;
    private Application app;
    /**
     * Content of every small test file. Comparing downloads with it shows that the Base64 stored
     * by store was decoded.
     */
    private final byte[] photo = "这是一张照片".getBytes(StandardCharsets.UTF_8);

    @Before
    public void setUp() throws Exception {
        server = AppServer.start();
        // store reads the upload token from the pre_calc preferences of this application, and
        // AppServer answers 401 to tokens it did not issue. So signIn must come before any store
        // call.
        app = TestSupport.signIn();
        TestSupport.openPhotoFolders();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void downloadsAndDecodesUploadedFiles() throws Exception {
        // onlyAppCache true keeps the result in the app's files dir under a hashed name. False
        // writes it to PrefKeys.DOWNLOAD_DIR as <fileId>_<name>.
        LoadInfoForDB cached = queue(store("DD.one.jpg", photo), 7, "one.jpg", true);
        LoadInfoForDB shared = queue(store("DD.two.jpg", photo), 8, "two.jpg", false);
        // an address that the server gave serves the file decoded: it is not decoded again
        LoadInfoForDB given = queue(AppServer.fileUrl("DD.two.jpg"), 9, "three.jpg", true);

        startService();
        // Waiting on the last queued row is taken as the end of the queue. The other rows are then
        // checked without waiting.
        waitForStatus(given, 6);
        assertArrayEquals(photo, Files.readAllBytes(new File(reload(given).getFilePath()).toPath()));
        // The private copy is named HashUtil.hash of "<fileId>_<name>", here "7_one.jpg".
        File privateFile = new File(app.getFilesDir(), HashUtil.hash("7_one.jpg"));
        assertEquals(privateFile.getPath(), new File(reload(cached).getFilePath()).getPath());
        assertArrayEquals(photo, Files.readAllBytes(privateFile.toPath()));
        // saveLocalName on FileInfo 7 must point at the same private file.
        assertEquals(privateFile.getPath(), new File(fileInfo(7).getSaveLocalName()).getPath());

        File publicFile = new File(PrefKeys.DOWNLOAD_DIR, "8_two.jpg");
        assertEquals(publicFile.getPath(), reload(shared).getFilePath());
        assertArrayEquals(photo, Files.readAllBytes(publicFile.toPath()));
        // A public download sets both downloadPath and saveLocalName on FileInfo 8, and the file
        // at saveLocalName holds the decoded bytes.
        assertEquals(publicFile.getPath(), fileInfo(8).getDownloadPath());
        assertArrayEquals(photo, Files.readAllBytes(new File(fileInfo(8).getSaveLocalName()).toPath()));
        // 1000 is the progress of a finished transfer.
        assertEquals(1000, reload(shared).getProgress());
        // The public file must be announced with ACTION_MEDIA_SCANNER_SCAN_FILE for its own path.
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(intent ->
                intent.getAction().equals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
                        && intent.getData().getPath().equals(publicFile.getPath())));
    }

    @Test
    public void localFilesAreNotFetchedAgain() throws Exception {
        File local = new File(app.getFilesDir(), "local.jpg");
        Files.write(local.toPath(), photo);
        // A local path is used as it is: the cached row keeps that path, and the shared row copies
        // the file to DOWNLOAD_DIR as "10_local.jpg".
        LoadInfoForDB cached = queue(local.getPath(), 9, "local.jpg", true);
        LoadInfoForDB shared = queue(local.getPath(), 10, "local.jpg", false);

        startService();
        waitForStatus(shared, 6);
        assertEquals(local.getPath(), reload(cached).getFilePath());
        assertArrayEquals(photo, Files.readAllBytes(new File(PrefKeys.DOWNLOAD_DIR, "10_local.jpg").toPath()));
    }

    @Test
    public void failedDownloadIsMarkedAndRemoved() throws Exception {
        // Nothing is stored under DD.missing.jpg, so AppServer answers this GET with 404.
        LoadInfoForDB failed = queue(AppServer.url("DD.missing.jpg"), 11, "missing.jpg", true);
        LoadInfoForDB next = queue(store("DD.next.jpg", photo), 12, "next.jpg", true);

        startService();
        waitForStatus(next, 6);
        // The failure shows as status 4 with load_down_failed as the reason. OkDownload must then
        // hold no task for that URL.
        assertEquals(4, reload(failed).getStatus());
        assertEquals(app.getString(R.string.load_down_failed), reload(failed).getFailedReason());
        assertNull(OkDownload.getInstance().getTask(AppServer.url("DD.missing.jpg")));
    }

    @Test
    public void pauseOneStopsTheCurrentDownloadAndGoesOn() throws Exception {
        // 4 MB stored as Base64 gives a download long enough for the pause command to reach it
        // while it runs.
        LoadInfoForDB paused = queue(store("DD.big.jpg", new byte[4 * 1024 * 1024]), 13, "big.jpg", true);
        LoadInfoForDB next = queue(store("DD.small.jpg", photo), 14, "small.jpg", true);

        ServiceController<DownloadService> controller = startService();
        // Calls onStartCommand with a null intent, as Android does when it restarts a sticky
        // service. The queue must carry on regardless.
        controller.get().onStartCommand(null, 0, 2);
        // intent_load_pause 1 pauses only the current row (status 3), and the service moves on to
        // the next one.
        controller.withIntent(new Intent().putExtra("intent_load_pause", 1)).startCommand(0, 2);
        waitForStatus(next, 6);
        assertEquals(3, reload(paused).getStatus());
        // No OkDownload task may stay registered under the paused row's file path.
        assertNull(OkDownload.getInstance().getTask(reload(paused).getFilePath()));
    }

    @Test
    public void pauseTwoStopsTheService() throws Exception {
        LoadInfoForDB paused = queue(store("DD.big2.jpg", new byte[4 * 1024 * 1024]), 15, "big2.jpg", true);
        LoadInfoForDB waiting = queue(store("DD.small2.jpg", photo), 16, "small2.jpg", true);

        ServiceController<DownloadService> controller = startService();
        // intent_load_pause 2 pauses the current row and stops the service at once, so the later
        // row stays waiting (status 1).
        controller.withIntent(new Intent().putExtra("intent_load_pause", 2)).startCommand(0, 2);
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        // The sleep gives the download threads time to write the paused status before the rows are
        // read.
        Thread.sleep(500);
        TestSupport.waitFor(() -> true);
        assertEquals(3, reload(paused).getStatus());
        assertEquals(1, reload(waiting).getStatus());
    }

    private ServiceController<DownloadService> startService() {
        // Each call builds a new service and delivers start id 1; the pause commands use start id
        // 2.
        return Robolectric.buildService(DownloadService.class, new Intent()).create().startCommand(0, 1);
    }

    /**
     * Puts a file in the storage as the app uploads it, Base64-encoded with the user's token.
     */
    private String store(String key, byte[] data) throws Exception {
        // A one-element array, so the anonymous callback can hand its result back to this method.
        final ResponseInfo[] result = new ResponseInfo[1];
        String token = app.getSharedPreferences("pre_calc", Context.MODE_PRIVATE).getString(PrefKeys.UPTOKEN_PIC, "");
        // The body is Base64 text, so storage holds the encoded form, and a download from url(key)
        // has to be decoded by the service.
        new UploadManager().put(Base64Utils.encode(data), key, token, new UpCompletionHandler() {
            @Override
            public void complete(String key, ResponseInfo info, JSONObject response) {
                result[0] = info;
            }
        }, null);
        // Polls until the callback has run. A failed upload then fails the test at isOK.
        TestSupport.waitFor(() -> result[0] != null);
        assertTrue(result[0].isOK());
        // Returns the raw storage address, whose content is Base64, unlike fileUrl, which serves
        // it decoded.
        return AppServer.url(key);
    }

    /**
     * Saves a FileInfo with the same id first, because the tests later read that row's
     * saveLocalName and downloadPath through fileInfo.
     */
    private static LoadInfoForDB queue(String path, int fileId, String name, boolean onlyAppCache) {
        FileInfo info = new FileInfo();
        info.setFileID(fileId);
        info.save();
        LoadInfoForDB row = new LoadInfoForDB();
        row.setLoadType(2);
        row.setStatus(1);
        row.setFilePath(path);
        row.setFileID(fileId);
        row.setFileName(name);
        row.setOnlyAppCache(onlyAppCache);
        row.save();
        return row;
    }

    private static FileInfo fileInfo(int fileId) {
        return DataSupport.where("fileid = ?", fileId + "").findFirst(FileInfo.class);
    }
}
