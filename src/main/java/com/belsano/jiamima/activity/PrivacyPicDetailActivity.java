/*
 * Shows a grid of the locally stored FileInfo rows whose folderid equals the intent_folderid
 * extra, under the title from intent_title. The intent_type extra is forwarded to the adapter.
 */
package com.belsano.jiamima.activity;

import android.os.Bundle;
import android.widget.GridView;

import com.belsano.jiamima.R;
import com.belsano.jiamima.adapter.FilePicListAdapter;
import com.belsano.jiamima.data.FileInfo;

import org.litepal.crud.DataSupport;

import java.util.List;

/**
 * 文件夹里的文件。返回时文件夹列表会重新加载。
 */
public class PrivacyPicDetailActivity extends BaseActivityForPrivacy {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_pic_detail);
        toolbar_title.setText(getIntent().getStringExtra("intent_title"));

        int folderId = getIntent().getIntExtra("intent_folderid", 0);
        // The folder id is bound as a string argument. A missing extra becomes 0, so folder 0 is
        // queried.
        List<FileInfo> files = DataSupport.where("folderid = ?", folderId + "").find(FileInfo.class);
        GridView gridView = (GridView) findViewById(R.id.gv_pic);
        gridView.setAdapter(new FilePicListAdapter(mContext, files, getIntent().getIntExtra("intent_type", 0)));
        // RESULT_OK is set right away, so every way of leaving this screen reports OK to the
        // caller.
        setResult(RESULT_OK);
    }
}
