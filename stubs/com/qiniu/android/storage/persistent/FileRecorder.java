/*
 * Stand-in for the Qiniu SDK's resume record folder (com.qiniu.android.storage.persistent.FileRecorder).
 * This stand-in keeps no resume records: it only makes the folder.
 */
package com.qiniu.android.storage.persistent;

import java.io.File;

public class FileRecorder {
    public FileRecorder(String directory) {
        // A folder that cannot be made passes silently here; the Qiniu SDK's FileRecorder throws
        // IOException.
        new File(directory).mkdirs();
    }
}
