/*
 * Lists the two storage permissions that tests grant or deny together.
 */
package com.belsano.jiamima.futil;

import android.Manifest;

public class PermissionConstants {
    public static final String[] STORAGE_PERMISSIONS = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
}
