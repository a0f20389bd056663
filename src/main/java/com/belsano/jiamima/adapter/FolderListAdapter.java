/*
 * Binds folder entries to list rows, showing each folder's picture through Glide, its name and its
 * item count. The decorative lines above and below each row depend on where the row sits in the
 * list, so the list draws as one framed block: a top line on the first row, a full bottom line on
 * the last, and a gap line between rows.
 */
package com.belsano.jiamima.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.belsano.jiamima.R;
import com.belsano.jiamima.adapter.base.BaseListAdapter;
import com.belsano.jiamima.adapter.base.ViewHelper;
import com.belsano.jiamima.data.FolderInfo;

import java.util.List;

public class FolderListAdapter extends BaseListAdapter<FolderInfo> {
    private int selectedPosition = -1;

    public FolderListAdapter(Context context, List<FolderInfo> list) {
        super(context, list);
    }

    @Override
    public View getItemView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.listitem_privacy_folder, null);
        }

        ImageView iv_folder = ViewHelper.findView(convertView, R.id.iv_folder);
        TextView tv_foldername = ViewHelper.findView(convertView, R.id.tv_foldername);
        TextView tv_foldercount = ViewHelper.findView(convertView, R.id.tv_foldercount);
        ImageView iv_top_line = ViewHelper.findView(convertView, R.id.top_line);
        ImageView iv_bottom_line = ViewHelper.findView(convertView, R.id.bottom_line);
        ImageView bottom_line_gap = ViewHelper.findView(convertView, R.id.bottom_line_gap);

        FolderInfo folderInfo = getData().get(position);

        // The default folder icon doubles as Glide's placeholder, so it shows while the picture
        // loads.
        Glide.with(context).load(folderInfo.getPicNew()).asBitmap().centerCrop().dontAnimate().placeholder(R.drawable.ico_default_folder).into(iv_folder);
        tv_foldername.setText(folderInfo.getFolderName());
        // Appending "" turns the numeric count into text; passing the int directly would make
        // setText treat it as a string resource id.
        tv_foldercount.setText(folderInfo.getCount() + "");

        // Example with three rows: row 0 gets top line and gap, row 1 only the gap, row 2 only the
        // full bottom line. A single row gets both full lines and no gap.
        if (position == 0 && getCount() == 1) {
            iv_top_line.setVisibility(View.VISIBLE);
            iv_bottom_line.setVisibility(View.VISIBLE);
            bottom_line_gap.setVisibility(View.GONE);
        } else if (position == 0 && getCount() > 1) {
            iv_top_line.setVisibility(View.VISIBLE);
            iv_bottom_line.setVisibility(View.GONE);
            bottom_line_gap.setVisibility(View.VISIBLE);
        } else {
            iv_top_line.setVisibility(View.GONE);
            if (position == getCount() - 1) {
                iv_bottom_line.setVisibility(View.VISIBLE);
                bottom_line_gap.setVisibility(View.GONE);
            } else {
                iv_bottom_line.setVisibility(View.GONE);
                bottom_line_gap.setVisibility(View.VISIBLE);
            }
        }

        return convertView;
    }
}
