package com.belsano.jiamima;

import android.app.Application;
import android.content.Context;

import com.belsano.jiamima.fapplication.PrefKeys;
import com.belsano.jiamima.futil.PermissionConstants;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests and the start share: the signed-in user and a wait for the app's background work.
 */
public class TestSupport {
    public static final String USER_ID = "10001";

    /**
     * Sign-in is not part of this app: the user id that it leaves in the preferences, and the
     * storage permission that the device grants.
     */
    public static Application signIn() {
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("pre_calc", Context.MODE_PRIVATE).edit().putString(PrefKeys.USER_ID, USER_ID).commit();
        shadowOf(app).grantPermissions(PermissionConstants.STORAGE_PERMISSIONS);
        return app;
    }

    /**
     * Runs the main looper until the condition holds; the app's HTTP and file work runs on other threads.
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500; i++) {
            ShadowLooper.idleMainLooper();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out");
    }
}
