/*
 * Static helpers for small Android UI tasks: a dialog builder, short toasts, the soft keyboard,
 * the app's version name, screen size in pixels, an indeterminate progress dialog and its
 * dismissal, a random hex id, and colour parsing. None of them keeps state, so they can be called
 * in any order; each takes the context or view it needs as an argument.
 */
package com.belsano.jiamima.futil;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import java.util.UUID;

public class UiUtils {
    public static AlertDialog.Builder createDialogBuilder(Context context) {
        return new AlertDialog.Builder(context);
    }

    public static void showToast(Context context, int resId) {
        // The resource id is resolved through the context before delegating, so an unknown id
        // throws Resources.NotFoundException before any toast is made.
        showToast(context, context.getString(resId));
    }

    public static void showToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    public static void showKeyboard(EditText editText) {
        // Focus is requested first because the input method shows the keyboard only for the
        // focused view.
        editText.requestFocus();
        InputMethodManager manager = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    public static String getVersionName(Context context) {
        try {
            // Flags 0 asks for no extra package data; the catch returns an empty string rather
            // than null, so callers can concatenate or display it directly.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static ProgressDialog showProgress(Context context, String message, boolean cancelable) {
        // No title, and an indeterminate spinner; cancelable decides whether Back closes it. Keep
        // the returned dialog for dismissProgress.
        return ProgressDialog.show(context, null, message, true, cancelable);
    }

    public static void dismissProgress(ProgressDialog dialog) {
        // Does nothing for null or an already closed dialog, so repeated calls are harmless.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * 不重复的 id，用作上传文件的 key。
     */
    public static String createUniqueId() {
        // A 36-character random UUID loses its 4 hyphens, leaving 32 hex digits.
        return UUID.randomUUID().toString().replace("-", "");
    }

    public static int parseColor(String color) {
        // Accepts #RRGGBB, #AARRGGBB or a colour name; anything else throws
        // IllegalArgumentException.
        return Color.parseColor(color);
    }
}
