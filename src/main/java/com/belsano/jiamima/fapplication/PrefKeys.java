/*
 * String constants plus one computed path. BaseActivityForPrivacy reads USER_ID from the
 * preferences with an empty-string default.
 */
package com.belsano.jiamima.fapplication;

import android.os.Environment;

/**
 * "pre_calc" 里用到的键。
 */
public class PrefKeys {
    public static final String USER_ID = "user_id";
    public static final String UPTOKEN_PIC = "uptoken_pic";
    public static final String UPTOKEN_VIDEO = "uptoken_video";
    public static final String UPTOKEN_ID = "uptoken_id";
    public static final String LOCK_MODE = "lock_mode";
    public static final String FIRST_START_TIP = "first_start_tip";
    public static final String SPACE_TYPE = "space_type";
    // 私有目录下保存下载文件的子目录名
    public static final String LOCAL_DIR_KEY = "local_dir";

    // 下载到的公共目录
    public static final String DOWNLOAD_DIR = Environment.getExternalStorageDirectory().getPath() + "/jiamima/download/";
}
