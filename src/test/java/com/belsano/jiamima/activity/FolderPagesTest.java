/*
 * Robolectric tests for the screens that the photo folder list leads to. They cover the cover
 * picker through album, crop and upload; opening a folder's picture grid and reloading on return;
 * the lock-mode prompt that leads to the VIP page; a server prompt that opens a web page once; and
 * the first-start tip's storage request. setUp gives every test a fresh stub server and a
 * signed-in user, and tearDown stops the server. Started activities are built by hand from the
 * intents the screen records, and their results are fed back with receiveResult or
 * callOnActivityResult.
 */
package com.belsano.jiamima.activity;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belsano.jiamima.R;
import com.belsano.jiamima.TestSupport;
import com.belsano.jiamima.data.FileInfo;
import com.belsano.jiamima.data.FolderInfo;
import com.belsano.jiamima.data.LoadInfoForDB;
import com.belsano.jiamima.fapplication.PrefKeys;
import com.belsano.jiamima.fservice.UploadService;
import com.belsano.jiamima.futil.PermissionConstants;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.URL;

import appserver.AppServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The screens that the folder screen opens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FolderPagesTest {
    /**
     * A fresh server per test, so changes to fields such as lockMode or the prompt do not carry
     * over between tests.
     */
    private AppServer server;
    private Application app;
    /**
     * The app's "pre_calc" preferences, where the screens keep the upload token, lock mode and
     * first-start flag that the tests read and set.
     */
    private SharedPreferences prefs;

    /**
     * The device's picture album: one picture.
     */
    public static class Album extends ContentProvider {
        /**
         * Path returned as the only row of every query; it must be set before the album screen
         * queries.
         */
        static String picture;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Every query, whatever its URI, selection or order, returns one row with only the
            // DATA column, so the album shows exactly this picture.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[]{picture});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Writes are not supported: insert returns null, and delete and update report zero
            // rows.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void setUp() throws Exception {
        server = AppServer.start();
        app = TestSupport.signIn();
        prefs = app.getSharedPreferences("pre_calc", Context.MODE_PRIVATE);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void coverIsPickedCroppedUploadedAndShown() throws Exception {
        // A 300x200 solid red JPEG in the app cache serves as the album picture; the last check
        // looks for red on the row.
        File picture = TestSupport.picture(new File(app.getCacheDir(), "album.jpg"), 300, 200, Color.RED);

        PrivacyFolderActivity screen = TestSupport.openPhotoFolders();
        TestSupport.waitFor(() -> !prefs.getString(PrefKeys.UPTOKEN_PIC, "").isEmpty());
        ListView list = screen.findViewById(R.id.lv_folder);

        // without the storage permission nothing is picked
        shadowOf(app).denyPermissions(PermissionConstants.STORAGE_PERMISSIONS);
        // Child 1 is the first folder row, after the header; the long press opens the folder menu
        // popup.
        list.getChildAt(1).performLongClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.ll_folder_pic).performClick();
        // A toast is the only sign of the refusal; after it, no picker start may have been
        // recorded.
        TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertNull(shadowOf(screen).getNextStartedActivityForResult());

        shadowOf(app).grantPermissions(PermissionConstants.STORAGE_PERMISSIONS);
        list.getChildAt(1).performLongClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.ll_folder_pic).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        // The screen must start the album pick with request code 103; the crop below uses 107.
        assertEquals(103, pick.requestCode);
        Album.picture = picture.getPath();
        // Registered under the "media" authority that MediaStore URIs use, so the album screen's
        // query reaches Album.
        Robolectric.setupContentProvider(Album.class, "media");
        AlbumImageGridActivity albumScreen = Robolectric.buildActivity(AlbumImageGridActivity.class, pick.intent).setup().get();
        // Clicking the first cell makes the album screen set its result, which receiveResult then
        // hands to the folder screen as if the album had returned.
        shadowOf((GridView) albumScreen.findViewById(R.id.gv_album)).performItemClick(0);
        shadowOf(screen).receiveResult(pick.intent, shadowOf(albumScreen).getResultCode(), shadowOf(albumScreen).getResultIntent());

        ShadowActivity.IntentForResult crop = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(107, crop.requestCode);
        // The picked file's path reaches the crop screen in the intent_path extra.
        assertEquals(picture.getPath(), crop.intent.getStringExtra("intent_path"));
        ImageFilterCropActivity cropScreen = Robolectric.buildActivity(ImageFilterCropActivity.class, crop.intent).setup().get();
        // Confirming the crop returns the cropped file's path in the same extra.
        cropScreen.findViewById(R.id.tv_crop_confirm).performClick();
        Intent cropped = shadowOf(cropScreen).getResultIntent();
        shadowOf(screen).receiveResult(crop.intent, shadowOf(cropScreen).getResultCode(), cropped);

        // The row's new cover URL is filled in only after the upload succeeds; the cover is then
        // downloaded from that URL.
        TestSupport.waitFor(() -> !((FolderInfo) list.getItemAtPosition(1)).getPicNew().isEmpty());
        Bitmap cover = BitmapFactory.decodeStream(new URL(((FolderInfo) list.getItemAtPosition(1)).getPicNew()).openStream());
        // The uploaded cover is square, 200 px a side, the shorter side of the 300x200 source.
        assertEquals(200, cover.getWidth());
        assertEquals(200, cover.getHeight());
        // The cropped file is expected to be gone once the upload is done.
        assertFalse(new File(cropped.getStringExtra("intent_path")).exists());
        // Finally the row's image must be a bitmap that is red at its centre.
        TestSupport.waitFor(() -> shows(list.getChildAt(1), R.id.iv_folder, Color.RED));
    }

    @Test
    public void openFolderListsItsFilesAndReloadsOnReturn() throws Exception {
        // A saved file in folder 5; the grid for the opened folder must not count it.
        FileInfo video = new FileInfo();
        video.setFolderID(5);
        video.save();
        PrivacyFolderActivity screen = TestSupport.openPhotoFolders();
        // A blue picture of type 0 queued for upload into folder 4, the folder the first row opens
        // in these tests.
        LoadInfoForDB photo = TestSupport.queue(0, TestSupport.picture(new File(app.getCacheDir(), "blue.jpg"), 300, 200, Color.BLUE), 4);
        // The upload service is created and given one start command by hand; the test then polls
        // the database row until its status is 6.
        Robolectric.buildService(UploadService.class, new Intent()).create().startCommand(0, 1);
        TestSupport.waitForStatus(photo, 6);
        ListView list = screen.findViewById(R.id.lv_folder);
        // Position 1 is the first folder after the header; the click opens the folder's picture
        // page for a result.
        list.performItemClick(list.getChildAt(1), 1, 0);

        ShadowActivity.IntentForResult detail = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(101, detail.requestCode);
        PrivacyPicDetailActivity detailScreen = Robolectric.buildActivity(PrivacyPicDetailActivity.class, detail.intent).setup().get();
        assertEquals("默认相册", ((TextView) detailScreen.findViewById(R.id.toolbar_title)).getText().toString());
        GridView grid = detailScreen.findViewById(R.id.gv_pic);
        // Exactly one cell: the uploaded photo, not the file from folder 5.
        assertEquals(1, grid.getAdapter().getCount());
        // the uploaded photo shows, in a cell 100dp (at mdpi, 100 px) high
        TestSupport.waitFor(() -> shows(grid.getChildAt(0), R.id.iv_pic, Color.BLUE));
        assertEquals(100, grid.getChildAt(0).getHeight());

        // The server's answer changes before the return, so lock mode 1 can reach the preferences
        // only if the result makes the screen reload from the server.
        server.lockMode = 1;
        // receiveResult with the detail intent delivers onActivityResult for request code 101,
        // with a null data intent.
        shadowOf(screen).receiveResult(detail.intent, shadowOf(detailScreen).getResultCode(), null);
        TestSupport.waitFor(() -> prefs.getInt(PrefKeys.LOCK_MODE, 0) == 1);
    }

    @Test
    public void lockModeShowsThePromptWhichOpensTheVipPage() throws Exception {
        // Marks the first-start tip as handled, so the latest dialog is the lock-mode prompt.
        prefs.edit().putBoolean(PrefKeys.FIRST_START_TIP, false).commit();
        server.lockMode = 1;
        PrivacyFolderActivity screen = TestSupport.openPhotoFolders();
        ListView list = screen.findViewById(R.id.lv_folder);

        // With lock mode 1, clicking a folder shows a prompt instead of opening the folder.
        list.performItemClick(list.getChildAt(1), 1, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.iv_close).performClick();
        // The close icon dismisses the prompt; a second click shows it again, and its confirm
        // button opens the VIP page.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        list.performItemClick(list.getChildAt(1), 1, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_confirm1).performClick();

        Intent vip = shadowOf(screen).getNextStartedActivity();
        assertEquals(VIPCenterFragmentActivty.class.getName(), vip.getComponent().getClassName());
        // Only one start is recorded: the folder clicks themselves opened nothing.
        assertNull(shadowOf(screen).getNextStartedActivity());
        VIPCenterFragmentActivty vipScreen = Robolectric.buildActivity(VIPCenterFragmentActivty.class, vip).setup().get();
        ListView plans = vipScreen.findViewById(R.id.lv_vip);
        // The VIP page lists two plans; clicking the second one must turn its title to the pressed
        // colour.
        assertEquals(2, plans.getCount());
        plans.performItemClick(plans.getChildAt(1), 1, 1);
        TestSupport.waitFor(() -> ((TextView) plans.getChildAt(1).findViewById(R.id.tv_vip_title)).getCurrentTextColor()
                == app.getResources().getColor(R.color.vip_press_color));
    }

    @Test
    public void serverPromptWithUrlOpensTheWebPageOnce() throws Exception {
        prefs.edit().putBoolean(PrefKeys.FIRST_START_TIP, false).commit();
        // A prompt text with a URL; confirming the dialog must open the web screen with that URL.
        server.promptText = "会员活动";
        server.promptUrl = AppServer.url("act.html");
        PrivacyFolderActivity screen = TestSupport.openPhotoFolders();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_confirm1).performClick();

        Intent web = shadowOf(screen).getNextStartedActivity();
        // The URL travels in the intent_url extra, and the web screen loads it unchanged.
        assertEquals(AppServer.url("act.html"), web.getStringExtra("intent_url"));
        Activity webScreen = Robolectric.buildActivity(WebViewActivity.class, web).setup().get();
        assertEquals(AppServer.url("act.html"), shadowOf((WebView) webScreen.findViewById(R.id.webview)).getLastLoadedUrl());

        // once per screen: a reload shows no prompt
        int shown = ShadowDialog.getShownDialogs().size();
        server.lockMode = 1;
        // Request code 101 with RESULT_OK triggers a reload. Waiting for lock mode 1 proves the
        // reload finished before the dialogs are counted again.
        shadowOf(screen).callOnActivityResult(101, Activity.RESULT_OK, null);
        TestSupport.waitFor(() -> prefs.getInt(PrefKeys.LOCK_MODE, 0) == 1);
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void firstStartTipConfirmAsksMainTabForStorage() throws Exception {
        // With storage denied, the tip's confirm makes the main tab ask for storage, and the test
        // expects the denial toast.
        shadowOf(app).denyPermissions(PermissionConstants.STORAGE_PERMISSIONS);
        TestSupport.openPhotoFolders();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_confirm1).performClick();
        TestSupport.waitFor(() -> app.getString(R.string.denied_msg_storage).equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Whether the picture that a row shows is, at its centre, near the colour: not the placeholder.
     */
    private static boolean shows(View row, int id, int color) {
        // Anything that is not a BitmapDrawable, including null when nothing is set, counts as not
        // showing the colour.
        Drawable drawable = ((ImageView) row.findViewById(id)).getDrawable();
        if (!(drawable instanceof BitmapDrawable)) {
            return false;
        }
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        // Only the centre pixel is sampled, so a thin border or margin does not affect the result.
        int pixel = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        // The sum of per-channel differences must stay under 60, which tolerates JPEG and scaling
        // drift: 240,10,5 against red 255,0,0 gives 15+10+5=30, a match.
        return Math.abs(Color.red(pixel) - Color.red(color)) + Math.abs(Color.green(pixel) - Color.green(color))
                + Math.abs(Color.blue(pixel) - Color.blue(color)) < 60;
    }
}
