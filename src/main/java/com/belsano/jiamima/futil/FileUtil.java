/*
 * Stream copying and size formatting. copyFile and the package's other file helpers go through
 * copy, which closes both streams in its finally block.
 */
package com.belsano.jiamima.futil;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

public class FileUtil {
    /**
     * 例如 1536 显示为 1.5KB。
     */
    public static String formatSize(long size) {
        // Uses binary units, with one decimal place up to MB and two for GB. For example, 1023
        // gives 1023B, 1048576 gives 1.0MB and 1610612736 gives 1.50GB.
        if (size < 1024) {
            return size + "B";
        } else if (size < 1024 * 1024) {
            return String.format(Locale.US, "%.1fKB", size / 1024f);
        } else if (size < 1024 * 1024 * 1024) {
            return String.format(Locale.US, "%.1fMB", size / (1024f * 1024));
        }
        return String.format(Locale.US, "%.2fGB", size / (1024f * 1024 * 1024));
    }

    public static boolean copyFile(String src, String dst) {
        // Returns false on any IOException, including a missing source, after printing the stack
        // trace.
        try {
            copy(new FileInputStream(src), new FileOutputStream(dst));
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 复制后关闭两个流。
     */
    public static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            in.close();
            out.close();
        }
    }
}
