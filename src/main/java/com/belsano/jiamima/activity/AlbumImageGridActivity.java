/*
 * Lists every image the media store reports on external storage as a grid and hands the chosen
 * one's path back to the caller. onCreate fills pictures once, putting each path in
 * FileInfo.fileNameNew. The same list backs both the adapter and the click handler, so a grid
 * position indexes straight into it. Picking an item sets RESULT_OK with the path under
 * intent_image and closes the screen.
 */
package com.belsano.jiamima.activity;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.belsano.jiamima.R;
import com.belsano.jiamima.adapter.FilePicListAdapter;
import com.belsano.jiamima.data.FileInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 从系统相册选一张图片，返回它的路径 intent_image。
 */
public class AlbumImageGridActivity extends BaseActivityForPrivacy {
    private final List<FileInfo> pictures = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_album_image_grid);
        toolbar_title.setText(R.string.album_title);

        // Only the DATA column is requested, so getString(0) below reads that path. There is no
        // selection and no sort order, so the grid follows the provider's default order; a null
        // cursor simply leaves the grid empty.
        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.DATA}, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                // 相册里的图片按本地路径显示
                FileInfo picture = new FileInfo();
                picture.setFileNameNew(cursor.getString(0));
                pictures.add(picture);
            }
            cursor.close();
        }

        GridView gridView = (GridView) findViewById(R.id.gv_album);
        gridView.setAdapter(new FilePicListAdapter(mContext, pictures, 0));
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent data = new Intent();
                data.putExtra("intent_image", pictures.get(position).getFileNameNew());
                setResult(RESULT_OK, data);
                finish();
            }
        });
    }
}
