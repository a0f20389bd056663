/*
 * The bitmap is decoded once in onCreate and captured by the confirm listener. Each confirm crops
 * that same bitmap, writes a new JPEG at quality 90 under a fresh name, and finishes with
 * RESULT_OK only after the write succeeds.
 */
package com.belsano.jiamima.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.belsano.jiamima.R;
import com.belsano.jiamima.futil.BitmapDecoder;
import com.belsano.jiamima.futil.UiUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 把 intent_path 的图片裁成居中的正方形，保存到缓存目录，返回新文件的 intent_path。
 */
public class ImageFilterCropActivity extends BaseActivityForPrivacy {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_crop);
        toolbar_title.setText(R.string.crop_title);

        final Bitmap bitmap = BitmapDecoder.decodeFile(getIntent().getStringExtra("intent_path"));
        ((ImageView) findViewById(R.id.iv_crop)).setImageBitmap(bitmap);
        findViewById(R.id.tv_crop_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A null bitmap comes from a missing intent_path extra or from a file
                // BitmapFactory cannot decode. In that case confirming does nothing and no result
                // is set.
                if (bitmap == null) {
                    return;
                }
                // The shorter side sets the square, and the longer side is trimmed equally at both
                // ends. For example, 1200x800 gives size 800, an x offset of (1200-800)/2 = 200
                // and a y offset of 0.
                int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
                Bitmap square = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - size) / 2,
                        (bitmap.getHeight() - size) / 2, size, size);
                File file = new File(getCacheDir(), "crop_" + UiUtils.createUniqueId() + ".jpg");
                try {
                    FileOutputStream out = new FileOutputStream(file);
                    square.compress(Bitmap.CompressFormat.JPEG, 90, out);
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    // Returning here skips setResult and finish, so a failed write leaves the
                    // screen open and sends no path back.
                    return;
                }
                Intent data = new Intent();
                data.putExtra("intent_path", file.getAbsolutePath());
                setResult(RESULT_OK, data);
                finish();
            }
        });
    }
}
