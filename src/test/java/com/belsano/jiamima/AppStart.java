/*
 * Robolectric run of the app's opening path against an in-process stub server. It signs in, builds
 * the main tab, follows the photo tab's click into the folder screen, waits for the server's
 * folders, prints each one, and saves a PNG of both screens. The server is stopped in finally, so
 * a failed wait does not leave it running.
 */
package com.belsano.jiamima;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import com.belsano.jiamima.activity.MainTabActivity;
import com.belsano.jiamima.activity.PrivacyFolderActivity;
import com.belsano.jiamima.data.FolderInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import appserver.AppServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start (mvn test -Dtest=AppStart): the stub server, the main tab, its photo tab, the
 * folder list that the server gives; a screenshot of each screen under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        AppServer server = AppServer.start();
        try {
            TestSupport.signIn();
            MainTabActivity main = Robolectric.buildActivity(MainTabActivity.class).setup().get();
            screenshot(main, "target/screen_main_tab.png");

            main.findViewById(R.id.tv_tab_pic).performClick();
            // The click only records the start intent; the test builds the started activity itself
            // from that intent.
            Intent intent = shadowOf(main).getNextStartedActivity();
            PrivacyFolderActivity folders = Robolectric.buildActivity(PrivacyFolderActivity.class, intent).setup().get();
            final ListView list = (ListView) folders.findViewById(R.id.lv_folder);
            // The adapter count includes header views, so the loop below starts after them.
            // waitFor idles the main looper so background results get posted, and fails after 500
            // rounds.
            TestSupport.waitFor(() -> list.getAdapter().getCount() > 1);
            for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++) {
                FolderInfo folder = (FolderInfo) list.getAdapter().getItem(i);
                System.out.println("folder " + folder.getFolderID() + ": " + folder.getFolderName() + " (" + folder.getCount() + ")");
            }
            screenshot(folders, "target/screen_folder_list.png");
        } finally {
            server.stop();
        }
    }

    /**
     * Lays out the window's decor view at a fixed 480x800 px with EXACTLY specs, so every
     * screenshot has the same size. It then draws the view into an ARGB_8888 bitmap and writes it
     * as PNG; PNG ignores the quality value.
     */
    private static void screenshot(Activity activity, String path) throws Exception {
        View decor = activity.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        // measure only computes sizes; layout must also run before draw, or the children have no
        // positions.
        decor.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The path is relative to the working directory; if target does not exist,
        // FileOutputStream throws FileNotFoundException.
        FileOutputStream out = new FileOutputStream(path);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("screenshot " + path);
    }
}
