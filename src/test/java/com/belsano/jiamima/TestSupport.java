package com.belsano.jiamima;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.widget.ListView;

import com.belsano.jiamima.activity.MainTabActivity;
import com.belsano.jiamima.activity.PrivacyFolderActivity;
import com.belsano.jiamima.data.LoadInfoForDB;
import com.belsano.jiamima.data.UserInfo;

import com.belsano.jiamima.fapplication.PrefKeys;
import com.belsano.jiamima.futil.PermissionConstants;

import org.litepal.crud.DataSupport;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests and the start share: the signed-in user and a wait for the app's background work.
 */
public class TestSupport {
    /**
     * A string, the form in which the preferences hold it.
     */
    public static final String USER_ID = "10001";

    /**
     * Sign-in is not part of this app: the user id that it leaves in the preferences, the user's
     * space that it saves (the stand-in server's quota for a new user, in KB), and the storage
     * permission that the device grants.
     */
    public static Application signIn() {
        Application app = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the id is stored before any activity reads it.
        app.getSharedPreferences("pre_calc", Context.MODE_PRIVATE).edit().putString(PrefKeys.USER_ID, USER_ID).commit();
        UserInfo user = new UserInfo();
        // 1024 * 1024 KB is 1,048,576 KB, which is 1 GB.
        user.setAvailable(1024 * 1024);
        user.save();
        shadowOf(app).grantPermissions(PermissionConstants.STORAGE_PERMISSIONS);
        return app;
    }

    /**
     * A JPEG picture of one colour.
     */
    public static File picture(File file, int width, int height, int color) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // A single colour lets the tests judge a picture by its centre pixel alone.
        bitmap.eraseColor(color);
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        return file;
    }

    /**
     * A file queued for upload, as the app queues it.
     */
    public static LoadInfoForDB queue(int picType, File file, int folderId) {
        LoadInfoForDB row = new LoadInfoForDB();
        row.setLoadType(1);
        row.setStatus(1);
        row.setPicType(picType);
        row.setFileName(file.getName());
        row.setFilePath(file.getPath());
        // Taken when queued. A file that does not exist gives 0.
        row.setSize(file.length());
        row.setFolderID(folderId);
        row.setDuration(61000);
        row.setCreateTime(System.currentTimeMillis());
        // Saved to the database so the upload service, once started, finds the row.
        row.save();
        return row;
    }

    /**
     * Opens the photo folders from the main tab, as the app starts, and waits for the folder
     * list and the upload tokens that the screen stores.
     */
    public static PrivacyFolderActivity openPhotoFolders() throws Exception {
        MainTabActivity main = Robolectric.buildActivity(MainTabActivity.class).setup().get();
        main.findViewById(R.id.tv_tab_pic).performClick();
        // Robolectric keeps each start in two lists: both are taken
        shadowOf(main).getNextStartedActivityForResult();
        final PrivacyFolderActivity screen = Robolectric.buildActivity(PrivacyFolderActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        final SharedPreferences prefs = screen.getSharedPreferences("pre_calc", Context.MODE_PRIVATE);
        final ListView list = (ListView) screen.findViewById(R.id.lv_folder);
        // Waits for the header plus at least one folder, and for the picture upload token that
        // later uploads need.
        waitFor(() -> list.getCount() > 1 && !prefs.getString(PrefKeys.UPTOKEN_PIC, "").isEmpty());
        return screen;
    }

    /**
     * Runs the main looper, its clock going on, until the condition holds; the app's HTTP and file work runs on other threads.
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // Up to 500 rounds, each advancing the looper clock 20 ms and sleeping 20 ms. That is
        // about 10 s of wall time before failing.
        for (int i = 0; i < 500; i++) {
            // Advancing the clock lets delayed main-thread posts run, not only the ones already
            // due.
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            if (condition.call()) {
                return;
            }
            // The real sleep gives the background threads time to finish their work.
            Thread.sleep(20);
        }
        fail("timed out");
    }

    public static LoadInfoForDB reload(LoadInfoForDB row) {
        // Re-read from the database on each call, with the id passed as a string. Returns null if
        // the row is gone.
        return DataSupport.where("id = ?", row.getId() + "").findFirst(LoadInfoForDB.class);
    }

    public static void waitForStatus(LoadInfoForDB row, int status) throws Exception {
        waitFor(() -> reload(row).getStatus() == status);
    }
}
