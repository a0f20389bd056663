/*
 * Stand-in for the Acp permission library (com.mylhyl.acp), which no registry here serves. It
 * stands in for the system permission dialog as well: permissions that the device has granted pass
 * at once; for any other, the denied message is shown and onDenied gets the denied ones, on the main
 * thread.
 */
package com.mylhyl.acp;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class Acp {
    private final Context context;

    private Acp(Context context) {
        this.context = context.getApplicationContext();
    }

    public static Acp getInstance(Context context) {
        return new Acp(context);
    }

    public void request(final AcpOptions options, final AcpListener listener) {
        final List<String> denied = new ArrayList<>();
        for (String permission : options.permissions) {
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                denied.add(permission);
            }
        }
        if (denied.isEmpty()) {
            listener.onGranted();
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, options.deniedMessage, Toast.LENGTH_SHORT).show();
                listener.onDenied(denied);
            }
        });
    }
}
