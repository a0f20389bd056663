/*
 * Entry screen with two tabs that both open PrivacyFolderActivity, passing intent_type 0 for the
 * picture tab and 1 for the video tab. The activity publishes itself through the static sInstance.
 * onCreate sets that reference, and onDestroy clears it only if it still points at this instance,
 * so destroying an older instance does not wipe out a newer one. onFirstStartTipConfirmed is
 * public so outside code holding the instance can trigger the storage permission request.
 */
package com.belsano.jiamima.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.belsano.jiamima.R;
import com.belsano.jiamima.futil.PermissionConstants;
import com.mylhyl.acp.Acp;
import com.mylhyl.acp.AcpListener;
import com.mylhyl.acp.AcpOptions;

import java.util.List;

/**
 * 启动页：相册和视频两个标签，分别打开对应类型的文件夹页面。
 */
public class MainTabActivity extends Activity {
    /**
     * Null before the first onCreate and after the current instance is destroyed, so callers of
     * getInstance must check for null.
     */
    private static MainTabActivity sInstance;

    public static MainTabActivity getInstance() {
        return sInstance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sInstance = this;
        setContentView(R.layout.activity_main_tab);
        findViewById(R.id.tv_tab_pic).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openFolders(0);
            }
        });
        findViewById(R.id.tv_tab_video).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openFolders(1);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (sInstance == this) {
            sInstance = null;
        }
    }

    private void openFolders(int type) {
        Intent intent = new Intent(this, PrivacyFolderActivity.class);
        intent.putExtra("intent_type", type);
        startActivity(intent);
    }

    /**
     * 首次使用提示确认后申请存储权限。
     */
    public void onFirstStartTipConfirmed() {
        // Requests the storage permission set through the Acp library, supplying one message for
        // the rationale and one for denial. Both listener callbacks are empty, so nothing here
        // reacts to the outcome.
        Acp.getInstance(this).request(new AcpOptions.Builder()
                .setPermissions(PermissionConstants.STORAGE_PERMISSIONS)
                .setDeniedMessage(getString(R.string.denied_msg_storage))
                .setRationalMessage(getString(R.string.ration_msg_storage))
                .build(), new AcpListener() {
            @Override
            public void onGranted() {

            }

            @Override
            public void onDenied(List<String> list) {

            }
        });
    }
}
