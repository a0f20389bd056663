/*
 * Robolectric tests that run UploadService against AppServer on a local port. Native graphics mode
 * lets TestSupport.picture write a real image. Each test signs in and queues rows with
 * TestSupport.queue, whose arguments are type (0 picture, 1 video, 2 audio), file and folder id.
 * It then starts the service and waits for a row to reach status 6. Finally it checks what
 * AppServer stored, the FileInfo and UserInfo rows written from its replies, the local copies, and
 * the broadcasts caught by a local receiver. Folder ids 4 and 5 are AppServer's first user's
 * default picture and video folders, because ids 1 to 3 go to that user's tokens.
 */
package com.belsano.jiamima.fservice;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Base64;

import com.belsano.jiamima.R;
import com.belsano.jiamima.TestSupport;
import com.belsano.jiamima.data.FileInfo;
import com.belsano.jiamima.data.LoadInfoForDB;
import com.belsano.jiamima.data.UserInfo;
import com.belsano.jiamima.fapplication.PrefKeys;
import com.belsano.jiamima.futil.HashUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.crud.DataSupport;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import appserver.AppServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static com.belsano.jiamima.TestSupport.queue;
import static com.belsano.jiamima.TestSupport.reload;
import static com.belsano.jiamima.TestSupport.waitForStatus;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * UploadService on the rows that the app queues.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UploadServiceTest {
    private AppServer server;
    private Application app;
    /**
     * The pre_calc preferences that the service reads. Tests set is_del_pic here and read
     * SPACE_TYPE back.
     */
    private SharedPreferences prefs;
    /**
     * The intent_broadcast value of each load broadcast, in arrival order, or 0 when the extra is
     * missing.
     */
    private final List<Integer> broadcasts = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = AppServer.start();
        app = TestSupport.signIn();
        prefs = app.getSharedPreferences("pre_calc", Context.MODE_PRIVATE);
        TestSupport.openPhotoFolders();
        // Registered after signIn, so it only catches broadcasts sent while the service runs.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getIntExtra("intent_broadcast", 0));
            }
        }, new IntentFilter("com.belsano.jiamima.load"));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void uploadsAPhoto() throws Exception {
        // With is_del_pic set, the original picture is expected to be gone after upload.
        prefs.edit().putBoolean("is_del_pic", true).commit();
        // A real 640x480 image, so that a thumbnail can be made and stored under the DD.320 key.
        File photo = TestSupport.picture(new File(app.getExternalCacheDir(), "beach.jpg"), 640, 480, Color.BLACK);
        byte[] original = Files.readAllBytes(photo.toPath());
        LoadInfoForDB row = queue(0, photo, 4);

        startService();
        waitForStatus(row, 6);
        row = reload(row);
        // The storage key the row was uploaded to. It contains "DD.", which the thumbnail key
        // replaces with "DD.320".
        String key = row.getQiuNiuKey();
        assertEquals(1000, row.getProgress());
        // Storage holds Base64 text, so decoding it must give back the original file.
        assertArrayEquals(original, Base64.decode(server.stored(key), Base64.DEFAULT));
        // The thumbnail is awaited on its own, since it may be stored only after the row reaches
        // status 6.
        TestSupport.waitFor(() -> server.stored(key.replace("DD.", "DD.320")) != null);

        // The kept copy lives in filesDir/<USER_ID>, named HashUtil.hash of the original name. No
        // file named after the storage key may remain there.
        File userDir = new File(app.getFilesDir(), TestSupport.USER_ID);
        File copy = new File(userDir, HashUtil.hash("beach.jpg"));
        assertEquals(copy.getPath(), row.getFilePath());
        assertArrayEquals(original, Files.readAllBytes(copy.toPath()));
        assertFalse(new File(userDir, key).exists());
        assertFalse(photo.exists());

        FileInfo info = DataSupport.findFirst(FileInfo.class);
        // These match AppServer's DDAXMAddPic reply: FileName is fileUrl of the key, and Pic is
        // fileUrl of its DD.320 form.
        assertEquals(AppServer.fileUrl(key), info.getFileNameNew());
        assertEquals(AppServer.fileUrl(key.replace("DD.", "DD.320")), info.getPicNew());
        assertEquals(4, info.getFolderID());
        assertEquals(copy.getPath(), info.getSaveLocalName());
        // AppServer subtracts the picsize it was sent, so available becomes quota minus the length
        // in KB with integer division. For example, a 50000-byte file leaves quota minus 48.
        assertEquals(server.quota - original.length / 1024, DataSupport.findFirst(UserInfo.class).getAvailable());
        assertTrue(broadcasts.contains(2));
    }

    @Test
    public void uploadsVideoAndAudioOneAfterTheOther() throws Exception {
        // A 3 MB video then a 2 KB audio, both in folder 5. The test waits only on the audio, then
        // requires the video to be finished as well.
        LoadInfoForDB video = queue(1, file("clip.mp4", 3 * 1024 * 1024), 5);
        LoadInfoForDB audio = queue(2, file("song.mp3", 2048), 5);

        startService();
        waitForStatus(audio, 6);
        assertEquals(6, reload(video).getStatus());
        List<FileInfo> files = DataSupport.where("folderid = ?", "5").find(FileInfo.class);
        assertEquals(2, files.size());
        // The first row found is taken as the video, whose FileName is fileUrl of its key.
        assertEquals(AppServer.fileUrl(reload(video).getQiuNiuKey()), files.get(0).getFileNameNew());
        // AppServer's DDAXMAddAudio reply carries an empty Pic.
        assertEquals("", files.get(1).getPicNew());
        // A decoded length of 3 MB shows that the whole video arrived, even if it was sent in
        // Content-Range chunks.
        assertEquals(3 * 1024 * 1024, Base64.decode(server.stored(reload(video).getQiuNiuKey()), Base64.DEFAULT).length);
    }

    @Test
    public void shortSpaceFailsEveryWaitingUpload() throws Exception {
        // One KB left. a.jpg needs 4 KB, while b.jpg at 10 bytes would fit, yet both must fail
        // with space_not_enough. The asserts follow startService without waiting, so the check is
        // expected while the service is created.
        UserInfo user = DataSupport.findFirst(UserInfo.class);
        user.setAvailable(1);
        user.update(user.getID());
        LoadInfoForDB first = queue(0, file("a.jpg", 4096), 4);
        LoadInfoForDB second = queue(0, file("b.jpg", 10), 4);

        ServiceController<UploadService> controller = startService();
        for (LoadInfoForDB row : Arrays.asList(first, second)) {
            assertEquals(4, reload(row).getStatus());
            assertEquals(app.getString(R.string.space_not_enough), reload(row).getFailedReason());
        }
        // SPACE_TYPE is expected to become 1 when space runs out.
        assertEquals(1, prefs.getInt(PrefKeys.SPACE_TYPE, 0));
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    }

    @Test
    public void failuresMarkTheRowAndTheQueueGoesOn() throws Exception {
        // Rows that fail in different ways: a file that does not exist, folder 999 unknown to
        // AppServer, and a token AppServer never issued. A good row must still finish after them.
        LoadInfoForDB missing = queue(2, new File(app.getCacheDir(), "gone.mp3"), 5);
        LoadInfoForDB refused = queue(2, file("refused.mp3", 100), 999);
        LoadInfoForDB badToken = queue(2, file("token.mp3", 100), 5);
        // Replaces the token this audio row uploads with. AppServer answers 401 to any token it
        // did not issue.
        badToken.setUpTokenVideo("not-a-token");
        badToken.update(badToken.getId());
        LoadInfoForDB good = queue(2, file("good.mp3", 100), 5);

        startService();
        waitForStatus(good, 6);
        assertEquals(app.getString(R.string.local_file_no_exist), reload(missing).getFailedReason());
        // The reason is AppServer's des for an unknown folder id, passed through unchanged.
        assertEquals("文件夹不存在", reload(refused).getFailedReason());
        assertEquals(4, reload(badToken).getStatus());
        // The storage's 401 status must appear in the reason.
        assertTrue(reload(badToken).getFailedReason().contains("401"));
        assertEquals(1, DataSupport.where("folderid = ?", "5").find(FileInfo.class).size());
    }

    @Test
    public void pauseOneStopsTheCurrentUploadAndGoesOn() throws Exception {
        LoadInfoForDB paused = encryptedQueue("first.mp3");
        LoadInfoForDB next = queue(2, file("second.mp3", 100), 5);

        ServiceController<UploadService> controller = startService();
        // Pause 1 arrives while first.mp3's encrypted copy is uploading. The row goes to status 3,
        // the next row still uploads, and only that row gets a FileInfo.
        controller.withIntent(new Intent().putExtra("intent_load_pause", 1)).startCommand(0, 2);
        waitForStatus(next, 6);
        assertEquals(3, reload(paused).getStatus());
        assertEquals(1, DataSupport.where("folderid = ?", "5").find(FileInfo.class).size());
    }

    @Test
    public void pauseTwoWhileEncryptingStopsTheService() throws Exception {
        // 3 MB, so encryption is still running when pause 2 arrives.
        LoadInfoForDB paused = queue(2, file("first.mp3", 3 * 1024 * 1024), 5);
        LoadInfoForDB waiting = queue(2, file("second.mp3", 100), 5);

        ServiceController<UploadService> controller = startService();
        // Pause 2 stops the service. The paused row becomes 3, the waiting one stays 1, and no
        // FileInfo row is written.
        controller.withIntent(new Intent().putExtra("intent_load_pause", 2)).startCommand(0, 2);
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        Thread.sleep(500);
        TestSupport.waitFor(() -> true);
        assertEquals(3, reload(paused).getStatus());
        assertEquals(1, reload(waiting).getStatus());
        assertEquals(null, DataSupport.findFirst(FileInfo.class));
    }

    private ServiceController<UploadService> startService() {
        return Robolectric.buildService(UploadService.class, new Intent()).create().startCommand(0, 1);
    }

    /**
     * Every byte is name.length(), e.g. 5 for "a.jpg", written to the external cache dir like the
     * picture.
     */
    private File file(String name, int size) throws IOException {
        File file = new File(app.getExternalCacheDir(), name);
        byte[] data = new byte[size];
        Arrays.fill(data, (byte) name.length());
        Files.write(file.toPath(), data);
        return file;
    }

    /**
     * A row whose encrypted copy is ready, so its upload starts while the service is created.
     */
    private LoadInfoForDB encryptedQueue(String name) throws IOException {
        // The .enc file is 3 MB while the source is 100 bytes, so this row's upload outlasts a
        // pause sent right after start.
        LoadInfoForDB row = queue(2, file(name, 100), 5);
        row.setFileEncryptPath(file(name + ".enc", 3 * 1024 * 1024).getPath());
        row.update(row.getId());
        return row;
    }
}
