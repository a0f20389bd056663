/*
 * Stand-in for the Qiniu SDK's upload options (com.qiniu.android.storage.UploadOptions): the
 * progress callback and the cancel flag are used; params, mime type and crc check are not.
 */
package com.qiniu.android.storage;

import java.util.Map;

public class UploadOptions {
    final UpProgressHandler progressHandler;
    final UpCancellationSignal cancellationSignal;

    public UploadOptions(Map<String, String> params, String mimeType, boolean checkCrc,
                         UpProgressHandler progressHandler, UpCancellationSignal cancellationSignal) {
        this.progressHandler = progressHandler;
        this.cancellationSignal = cancellationSignal;
    }
}
