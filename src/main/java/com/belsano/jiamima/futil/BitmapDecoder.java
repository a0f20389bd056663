/*
 * Null-tolerant bitmap helpers: decodeFile returns null for a null path, and scale returns null
 * for a null bitmap.
 */
package com.belsano.jiamima.futil;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class BitmapDecoder {
    public static Bitmap decodeFile(String path) {
        if (path == null) {
            return null;
        }
        return BitmapFactory.decodeFile(path);
    }

    /**
     * 按宽度等比缩放。
     */
    public static Bitmap scale(Bitmap bitmap, int width) {
        if (bitmap == null) {
            return null;
        }
        // Integer math keeps the aspect ratio, with a floor of 1. For example, 1000x600 scaled to
        // width 500 gives height 300, while 3000x2 scaled to width 100 gives 0, which is raised to
        // 1.
        int height = Math.max(1, bitmap.getHeight() * width / bitmap.getWidth());
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }
}
