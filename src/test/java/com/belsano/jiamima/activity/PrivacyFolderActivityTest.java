/*
 * Robolectric tests of the folder list screen that the main tab's photo and video tabs open, run
 * against the stub server. They cover merging local rows with the server's, keeping local rows
 * when the server is down, and adding, renaming and deleting folders. setUp starts the server,
 * signs in and builds the main tab; open() clicks a tab and builds the started screen from its
 * intent. Most checks wait on the list's folder names, because loading happens on other threads.
 */
package com.belsano.jiamima.activity;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belsano.jiamima.R;
import com.belsano.jiamima.TestSupport;
import com.belsano.jiamima.data.FolderInfo;
import com.belsano.jiamima.fapplication.PrefKeys;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.crud.DataSupport;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import appserver.AppServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The folder screens that the main tab's two tabs open, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class PrivacyFolderActivityTest {
    private AppServer server;
    private Application app;
    private SharedPreferences prefs;
    private MainTabActivity main;

    @Before
    public void setUp() throws Exception {
        server = AppServer.start();
        app = TestSupport.signIn();
        prefs = app.getSharedPreferences("pre_calc", Context.MODE_PRIVATE);
        // One main tab per test; open() clicks its tabs each time a screen is needed.
        main = Robolectric.buildActivity(MainTabActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void folderListShowsLocalRowsThenMergesServerRows() throws Exception {
        // A local photo row with folder id 4 and an old name; after the server answers, the same
        // database row must carry the server's name.
        FolderInfo stale = folder(4, "旧名字", 0);
        folder(77, "视频文件夹", 1);
        // A stored default photo folder id that the server's answer must replace with 4.
        prefs.edit().putInt("pic_folderid", 999).commit();
        // Lock mode 1 from the server must end up in the preferences.
        server.lockMode = 1;

        PrivacyFolderActivity screen = open(0);
        waitForName(screen, "默认相册");

        List<FolderInfo> local = DataSupport.where("pictype = ?", "0").find(FolderInfo.class);
        assertEquals(1, local.size());
        // The merge updates the row in place: still one photo row, with the stale row's database
        // ID.
        assertEquals(stale.getID(), local.get(0).getID());
        assertEquals("默认相册", local.get(0).getFolderName());
        // The video row with id 77 is left untouched when the photo list loads.
        assertEquals(1, DataSupport.where("folderid = ? and pictype = ?", "77", "1").find(FolderInfo.class).size());
        assertEquals(4, prefs.getInt("pic_folderid", 0));
        assertEquals("默认相册", prefs.getString("pic_foldername", ""));
        assertEquals(1, prefs.getInt(PrefKeys.LOCK_MODE, 0));
        // The first photo screen shows the first-start tip.
        assertEquals(app.getString(R.string.fist_start_tip_title), dialogText(R.id.tv_title));

        // the tip is shown once per install, and only the photo screen stores the lock mode
        int shown = ShadowDialog.getShownDialogs().size();
        server.lockMode = 0;
        PrivacyFolderActivity videoScreen = open(1);
        waitForName(videoScreen, "默认视频");
        // The video screen shows no new dialog, and lock mode stays 1 even though the server now
        // answers 0.
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
        assertEquals(1, prefs.getInt(PrefKeys.LOCK_MODE, 0));
    }

    @Test
    public void serverDownShowsLocalRowsAndConnectionError() throws Exception {
        // Stopped before the screen opens, so the request fails; the screen must still list the
        // local row and toast the connection error.
        server.stop();
        folder(4, "本地相册", 0);
        PrivacyFolderActivity screen = open(0);
        TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app.getString(R.string.connct_error), ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("本地相册"), names(screen));
    }

    @Test
    public void addFolderNeedsANameAndScrollsToTheNewRow() throws Exception {
        PrivacyFolderActivity screen = open(0);
        waitForName(screen, "默认相册");
        screen.findViewById(R.id.toolbar_iv_right).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView confirm = dialog.findViewById(R.id.tv_confirm);
        // Confirm stays disabled while the name is empty or only spaces, and is enabled once the
        // text is not blank.
        assertFalse(confirm.isEnabled());
        ((EditText) dialog.findViewById(R.id.et)).setText("   ");
        assertFalse(confirm.isEnabled());
        ((EditText) dialog.findViewById(R.id.et)).setText("旅行");
        assertTrue(confirm.isEnabled());
        confirm.performClick();
        waitForName(screen, "旅行");

        ListView list = screen.findViewById(R.id.lv_folder);
        // After adding, the new folder becomes the list's selected item.
        TestSupport.waitFor(() -> list.getSelectedItem() != null);
        assertEquals("旅行", ((FolderInfo) list.getSelectedItem()).getFolderName());
        // The database holds two photo rows: the default folder and the new one.
        assertEquals(2, DataSupport.where("pictype = ?", "0").find(FolderInfo.class).size());
    }

    @Test
    public void renameFromLongPressAndFromRowButton() throws Exception {
        PrivacyFolderActivity screen = open(0);
        waitForName(screen, "默认相册");

        ListView list = screen.findViewById(R.id.lv_folder);
        // The long press opens the folder menu; rename() then clicks its rename row.
        list.getChildAt(1).performLongClick();
        rename(screen, "默认相册", "家人");

        // The row's ll_down button opens the same menu, so rename() finds the rename row in the
        // latest popup.
        list.getChildAt(1).findViewById(R.id.ll_down).performClick();
        rename(screen, "家人", "家人 2026");
        // The database row with folder id 4 carries the new name too, not just the list.
        assertEquals("家人 2026", DataSupport.where("folderid = ?", "4").findFirst(FolderInfo.class).getFolderName());
    }

    @Test
    public void deleteRemovesTheFolderAndShowsTheServerRefusal() throws Exception {
        PrivacyFolderActivity screen = open(0);
        waitForName(screen, "默认相册");
        addFolder(screen, "临时");
        ListView list = screen.findViewById(R.id.lv_folder);
        // Position 2 is the added folder, after the header and the default row.
        int folderId = ((FolderInfo) list.getItemAtPosition(2)).getFolderID();

        list.getChildAt(2).performLongClick();
        popupRow(R.id.ll_folder_delete).performClick();
        TestSupport.waitFor(() -> !names(screen).contains("临时"));
        // The folder is removed from the database as well as from the list.
        assertEquals(null, DataSupport.where("folderid = ?", folderId + "").findFirst(FolderInfo.class));

        // the default folder's menu has no delete row; the server refuses it all the same
        list.getChildAt(1).performLongClick();
        View deleteRow = popupRow(R.id.ll_folder_delete);
        assertEquals(View.GONE, deleteRow.getVisibility());
        // The hidden row still has its listener, so clicking it in code sends the delete request
        // anyway.
        deleteRow.performClick();
        // The wait ends when the latest dialog has no tv_title view, that is, when a plain message
        // dialog is the latest one shown.
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.tv_title) == null);
        // android.R.id.message is the view where an AlertDialog shows its message text; here it
        // must hold the server's refusal.
        assertEquals("默认文件夹不能删除", dialogText(android.R.id.message));
        // The default folder is still stored after the refusal.
        assertNotNull(DataSupport.where("folderid = ?", "4").findFirst(FolderInfo.class));
    }

    /**
     * Type 0 clicks the photo tab and any other value the video tab; the screen is built from the
     * intent the click recorded.
     */
    private PrivacyFolderActivity open(int type) {
        main.findViewById(type == 0 ? R.id.tv_tab_pic : R.id.tv_tab_video).performClick();
        return Robolectric.buildActivity(PrivacyFolderActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    /**
     * Saves a local folder row directly through LitePal, before any screen loads.
     */
    private static FolderInfo folder(int folderId, String name, int type) {
        FolderInfo folder = new FolderInfo();
        folder.setFolderID(folderId);
        folder.setFolderName(name);
        folder.setPicType(type);
        folder.save();
        return folder;
    }

    /**
     * Folder names in list order, skipping header rows, because getItemAtPosition counts the
     * headers.
     */
    static List<String> names(PrivacyFolderActivity screen) {
        ListView list = screen.findViewById(R.id.lv_folder);
        List<String> names = new ArrayList<>();
        for (int i = list.getHeaderViewsCount(); i < list.getCount(); i++) {
            names.add(((FolderInfo) list.getItemAtPosition(i)).getFolderName());
        }
        return names;
    }

    static void waitForName(PrivacyFolderActivity screen, String name) throws Exception {
        TestSupport.waitFor(() -> names(screen).contains(name));
    }

    private static String dialogText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    /**
     * Looks up a row in the most recently shown popup window, which in these tests is the folder
     * menu.
     */
    private View popupRow(int id) {
        return shadowOf(app).getLatestPopupWindow().getContentView().findViewById(id);
    }

    /**
     * Adds a folder through the toolbar's right icon and the name dialog, then waits until its
     * name appears in the list.
     */
    private static void addFolder(PrivacyFolderActivity screen, String name) throws Exception {
        screen.findViewById(R.id.toolbar_iv_right).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et)).setText(name);
        dialog.findViewById(R.id.tv_confirm).performClick();
        waitForName(screen, name);
    }

    /**
     * The rename dialog must open prefilled with the old name; after confirming, the list must
     * show the new name and no longer the old one.
     */
    private void rename(PrivacyFolderActivity screen, String oldName, String newName) throws Exception {
        popupRow(R.id.ll_edit_foldername).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText edit = dialog.findViewById(R.id.et);
        assertEquals(oldName, edit.getText().toString());
        edit.setText(newName);
        dialog.findViewById(R.id.tv_confirm).performClick();
        waitForName(screen, newName);
        assertFalse(names(screen).contains(oldName));
    }
}
