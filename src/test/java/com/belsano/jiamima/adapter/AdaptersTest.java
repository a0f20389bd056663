/*
 * Robolectric tests that inflate the list adapters' rows inside a real MainTabActivity and check
 * the text, colours and visibilities that the row data should produce. setUp builds the activity
 * and a ListView that serves only as the parent for getView. Each test builds its own data objects
 * and adapter, then calls getView position by position. Some calls pass the previous row back as
 * convertView, so the tests also check that a reused view is reset. The helpers text and
 * assertLines read views by id from a returned row.
 */
package com.belsano.jiamima.adapter;

import android.app.Activity;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.belsano.jiamima.R;
import com.belsano.jiamima.activity.MainTabActivity;
import com.belsano.jiamima.data.FileInfo;
import com.belsano.jiamima.data.FolderInfo;
import com.belsano.jiamima.data.LoadInfoForDB;
import com.belsano.jiamima.data.MsgBoardInfo;
import com.belsano.jiamima.data.NoteInfo;
import com.belsano.jiamima.data.VipBuyInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

/**
 * Each adapter's rows, from the real layouts.
 */
@RunWith(RobolectricTestRunner.class)
public class AdaptersTest {
    private Activity activity;
    private ListView parent;

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume, so the adapters get a fully
        // created context whose resources match the app's.
        activity = Robolectric.buildActivity(MainTabActivity.class).setup().get();
        // Only passed as the parent to getView; no adapter is ever set on it.
        parent = new ListView(activity);
    }

    @Test
    public void transferRowsShowEachStatusAndDirection() {
        List<LoadInfoForDB> rows = new ArrayList<>();
        // Pairs of {status, loadType}, indexed the same way as the sizes array below, so the two
        // arrays must stay in step. Judging by sizes, loadType 1 shows an up arrow and loadType 2
        // a down arrow.
        int[][] statusAndType = {{1, 1}, {1, 2}, {2, 1}, {2, 2}, {3, 1}, {4, 2}, {6, 1}, {6, 2}, {7, 1}, {8, 2}};
        for (int[] each : statusAndType) {
            LoadInfoForDB row = new LoadInfoForDB();
            row.setStatus(each[0]);
            row.setLoadType(each[1]);
            row.setPicType(1);
            row.setFileName("clip.mp4");
            // With size 2048 and currentSize 512, the download row in progress (index 3) expects
            // 512B, while the upload row (index 2) expects 1.0KB. That is 2048 times progress 500
            // out of 1000, the progress of a finished transfer in the service tests.
            row.setSize(2048);
            row.setCurrentSize(512);
            row.setProgress(500);
            // Only the rows in progress (status 2, indices 2 and 3) expect this speed. Every other
            // row expects an empty tv_speed.
            row.setUploadSpeed("10.0KB/s");
            row.setFailedReason("文件夹不存在");
            // 61000 ms is 61 s, hence the "01:01" checked on the last row.
            row.setDuration(61000);
            rows.add(row);
        }
        LoadListAdapter adapter = new LoadListAdapter(activity, rows);
        // Expected tv_size per row. Statuses 1 and 3 expect a fixed label. Status 2 expects
        // current / total. Status 4 expects failedReason after the arrow. Status 6 expects only
        // the total, 2.0KB. Statuses 7 and 8 each expect their own label.
        String[] sizes = {"↑等待中", "↓等待中", "↑1.0KB /2.0KB", "↓512B /2.0KB", "↑已暂停", "↓文件夹不存在",
                "↑2.0KB", "↓2.0KB", "↑加密中", "↓解密中"};
        // Holding the last row and passing it back as convertView checks that reuse resets
        // everything. For example, tv_speed must be empty again after index 3, and fl_pause_panel
        // visible again after index 7.
        View row = null;
        for (int i = 0; i < rows.size(); i++) {
            row = adapter.getView(i, row, parent);
            assertEquals(sizes[i], text(row, R.id.tv_size));
            int color = ((TextView) row.findViewById(R.id.tv_size)).getCurrentTextColor();
            // Only the failed row (index 5) is red and only the status 7 row (index 8) is blue.
            // All others, status 8 included, are gray.
            int expected = i == 5 ? R.color.tip_red : i == 8 ? R.color.text_color_blue : R.color.text_color_gray;
            assertEquals(activity.getResources().getColor(expected), color);
            // The pause panel is hidden only on finished rows (status 6).
            assertEquals(i == 6 || i == 7 ? View.GONE : View.VISIBLE, row.findViewById(R.id.fl_pause_panel).getVisibility());
            assertEquals(i == 2 || i == 3 ? "10.0KB/s" : "", text(row, R.id.tv_speed));
            // The gap under a row is hidden only at the last position, index 9 of 10.
            assertEquals(i == rows.size() - 1 ? View.GONE : View.VISIBLE, row.findViewById(R.id.bottom_line_gap).getVisibility());
        }
        // row still holds position 9 here.
        assertEquals("01:01", text(row, R.id.tv_video_sec));
    }

    @Test
    public void fileGridShowsPicturesOrMediaAndSelection() {
        FileInfo picture = new FileInfo();
        picture.setSelect(true);
        FileInfo song = new FileInfo();
        song.setType(1);
        song.setLocalName("歌.mp3");
        song.setFileSec("03:20");
        List<FileInfo> files = Arrays.asList(picture, song);

        // With mode 0 (a picture grid), a picture cell hides the video length, and outside select
        // mode it also hides the select mark.
        FilePicListAdapter pictures = new FilePicListAdapter(activity, files, 0);
        View cell = pictures.getView(0, null, parent);
        assertEquals(View.GONE, cell.findViewById(R.id.tv_video_sec).getVisibility());
        assertEquals(View.GONE, cell.findViewById(R.id.iv_select).getVisibility());
        // In select mode the mask marks only the selected item, while iv_select shows even on the
        // unselected cell.
        pictures.setSelectMode(true);
        assertEquals(View.VISIBLE, pictures.getView(0, null, parent).findViewById(R.id.iv_pic_mask).getVisibility());
        assertEquals(View.GONE, pictures.getView(1, null, parent).findViewById(R.id.iv_pic_mask).getVisibility());
        assertEquals(View.VISIBLE, pictures.getView(1, null, parent).findViewById(R.id.iv_select).getVisibility());

        // Mode 1 is the media grid. The audio item (type 1) expects its name without the ".mp3"
        // part, plus its length.
        FilePicListAdapter media = new FilePicListAdapter(activity, files, 1);
        cell = media.getView(1, null, parent);
        assertEquals("歌", text(cell, R.id.tv_audio_name));
        assertEquals("03:20", text(cell, R.id.tv_video_sec));
        // Reusing the audio cell for the picture must hide tv_audio_name again.
        assertEquals(View.GONE, media.getView(0, cell, parent).findViewById(R.id.tv_audio_name).getVisibility());
    }

    @Test
    public void folderRowsFollowTheLineRules() {
        List<FolderInfo> folders = new ArrayList<>();
        // Folder i has count i, so position 2 shows "文件夹2" and the count "2".
        for (int i = 0; i < 3; i++) {
            FolderInfo folder = new FolderInfo();
            folder.setFolderName("文件夹" + i);
            folder.setCount(i);
            folders.add(folder);
        }
        // visibility of top line, bottom line and gap: first, middle and last of three, then a lone row
        int[][] lines = {{0, 8, 0}, {8, 8, 0}, {8, 0, 8}};
        FolderListAdapter adapter = new FolderListAdapter(activity, folders);
        // 0 is View.VISIBLE and 8 is View.GONE. Only the first row draws a top line and only the
        // last draws a bottom line; every row but the last shows the gap.
        for (int i = 0; i < 3; i++) {
            assertLines(adapter, i, lines[i]);
        }
        assertEquals("文件夹2", text(adapter.getView(2, null, parent), R.id.tv_foldername));
        assertEquals("2", text(adapter.getView(2, null, parent), R.id.tv_foldercount));
        // With one row, that row is both first and last, so it takes both lines and drops the gap.
        adapter.setData(folders.subList(0, 1));
        assertLines(adapter, 0, new int[]{0, 0, 8});
    }

    @Test
    public void messageAndNoteRows() {
        // The third and fourth arguments are the reply text and its colour; the second message has
        // neither.
        MsgBoardListAdapter messages = new MsgBoardListAdapter(activity, Arrays.asList(
                new MsgBoardInfo("能加密视频吗", "2026-12-01", "可以", "#E53935"),
                new MsgBoardInfo("谢谢", "2026-12-02", "", "")));
        View row = messages.getView(0, null, parent);
        assertEquals("能加密视频吗", text(row, R.id.tv_msgcontent));
        // A six-digit colour string comes back with full alpha, so "#E53935" must read as
        // 0xFFE53935.
        assertEquals(0xFFE53935, ((TextView) row.findViewById(R.id.tv_replycontent)).getCurrentTextColor());
        // Reusing row 0's view checks that an empty reply hides tv_replycontent and clears its old
        // text.
        row = messages.getView(1, row, parent);
        assertEquals(View.GONE, row.findViewById(R.id.tv_replycontent).getVisibility());
        assertEquals("", text(row, R.id.tv_replycontent));
        assertEquals("2026-12-02", text(row, R.id.tv_post_time));

        View note = new NoteListAdapter(activity, Arrays.asList(new NoteInfo("新版本", "2026-12-03"))).getView(0, null, parent);
        assertEquals("新版本", text(note, R.id.tv_notecontent));
        assertEquals("2026-12-03", text(note, R.id.tv_post_time));
    }

    @Test
    public void vipRowsHighlightTheSelectedPlan() {
        // The fourth argument feeds tv_vip_vision and the fifth tv_vip_summary. Each view is
        // expected to be hidden when its value is empty.
        VipBuyListAdapter adapter = new VipBuyListAdapter(activity, Arrays.asList(
                new VipBuyInfo("月度会员", "", "¥12", "", "10G"),
                new VipBuyInfo("年度会员", "八折", "¥98", "SVIP", "")));
        // Selection is set before inflating, so only position 1 gets vip_press_color for its
        // price. The other row keeps main_text_color.
        adapter.setSelectedPosition(1);
        View plain = adapter.getView(0, null, parent);
        View chosen = adapter.getView(1, null, parent);
        int pressColor = activity.getResources().getColor(R.color.vip_press_color);
        assertEquals(pressColor, ((TextView) chosen.findViewById(R.id.tv_vip_price)).getCurrentTextColor());
        assertEquals(activity.getResources().getColor(R.color.main_text_color),
                ((TextView) plain.findViewById(R.id.tv_vip_price)).getCurrentTextColor());
        assertEquals(View.GONE, plain.findViewById(R.id.tv_vip_vision).getVisibility());
        assertEquals(View.GONE, chosen.findViewById(R.id.tv_vip_summary).getVisibility());
        assertEquals("SVIP", text(chosen, R.id.tv_vip_vision));
    }

    /**
     * Inflates a fresh row (no convertView) and compares the three line views with View visibility
     * constants given as raw ints.
     */
    private void assertLines(BaseAdapter adapter, int position, int[] visibility) {
        View row = adapter.getView(position, null, parent);
        assertEquals(visibility[0], row.findViewById(R.id.top_line).getVisibility());
        assertEquals(visibility[1], row.findViewById(R.id.bottom_line).getVisibility());
        assertEquals(visibility[2], row.findViewById(R.id.bottom_line_gap).getVisibility());
    }

    /**
     * Fails with a ClassCastException if the view is not a TextView, and with a
     * NullPointerException if the row has no view with that id.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
