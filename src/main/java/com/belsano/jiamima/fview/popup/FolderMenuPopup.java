/*
 * Popup menu with three rows that all report to the one listener the caller passes in, so the
 * caller tells the rows apart by view id. It spans the screen width, wraps its height, and is
 * focusable.
 */
package com.belsano.jiamima.fview.popup;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.belsano.jiamima.R;

/**
 * 文件夹菜单：设置封面、修改名称、删除；默认文件夹不能删除。
 */
public class FolderMenuPopup extends PopupWindow {

    public FolderMenuPopup(Activity context, int isDefault, View.OnClickListener listener) {
        // The final true makes the popup focusable, so it takes key events such as Back.
        super(LayoutInflater.from(context).inflate(R.layout.popup_folder_menu, null),
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        View view = getContentView();
        view.findViewById(R.id.ll_folder_pic).setOnClickListener(listener);
        view.findViewById(R.id.ll_edit_foldername).setOnClickListener(listener);
        View deleteRow = view.findViewById(R.id.ll_folder_delete);
        deleteRow.setOnClickListener(listener);
        // Only the value 1 hides the row. The hidden row keeps its listener, so a click performed
        // on it in code still reaches the caller.
        if (isDefault == 1) {
            deleteRow.setVisibility(View.GONE);
        }
        setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(R.color.white)));
    }
}
