/*
 * Shared base for the app's screens. onCreate caches the context, the private "pre_calc"
 * preferences and the stored user id, which is an empty string when none is saved. setContentView
 * looks up the toolbar title and right icon after the layout is inflated.
 */
package com.belsano.jiamima.activity;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.belsano.jiamima.R;
import com.belsano.jiamima.fapplication.PrefKeys;

/**
 * 各页面的基类：每个页面的布局都包含 view_toolbar，setContentView 时绑定它的标题和右侧图标。
 */
public class BaseActivityForPrivacy extends Activity {
    protected Context mContext;
    protected SharedPreferences mPreferences;
    protected String mUserId;
    protected TextView toolbar_title;
    protected ImageView toolbar_iv_right;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        mPreferences = getSharedPreferences("pre_calc", Context.MODE_PRIVATE);
        mUserId = mPreferences.getString(PrefKeys.USER_ID, "");
    }

    /**
     * Subclasses must call setContentView before touching toolbar_title or toolbar_iv_right. Until
     * then both fields are null, and they stay null if the layout lacks those ids.
     */
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        toolbar_title = (TextView) findViewById(R.id.toolbar_title);
        toolbar_iv_right = (ImageView) findViewById(R.id.toolbar_iv_right);
    }
}
