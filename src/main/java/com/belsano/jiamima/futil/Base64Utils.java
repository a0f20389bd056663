/*
 * Static Base64 helpers. encode turns bytes into a single-line Base64 array, encryptFile streams a
 * file into its Base64 form, and decodeFile reverses that in place through a temporary file.
 */
package com.belsano.jiamima.futil;

import android.util.Base64;
import android.util.Base64InputStream;
import android.util.Base64OutputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 上传的文件以 Base64 编码保存，下载后再解码。
 */
public class Base64Utils {
    public static byte[] encode(byte[] data) {
        return Base64.encode(data, Base64.NO_WRAP);
    }

    public static void encryptFile(File src, File dst) throws IOException {
        // NO_WRAP writes no line breaks. FileUtil.copy closes both streams, and closing the Base64
        // stream writes the final padding.
        FileUtil.copy(new FileInputStream(src), new Base64OutputStream(new FileOutputStream(dst), Base64.NO_WRAP));
    }

    /**
     * 就地解码，失败时原文件不变。
     */
    public static boolean decodeFile(File file) {
        // Decoded bytes go to the name plus .tmp and replace the original only through the rename,
        // so a false return also covers a failed rename.
        File temp = new File(file.getPath() + ".tmp");
        try {
            // DEFAULT decoding also accepts the unwrapped text that encryptFile writes.
            FileUtil.copy(new Base64InputStream(new FileInputStream(file), Base64.DEFAULT), new FileOutputStream(temp));
            return temp.renameTo(file);
        } catch (IOException e) {
            e.printStackTrace();
            temp.delete();
            return false;
        }
    }
}
