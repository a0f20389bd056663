/*
 * Binds each item of a file list to a grid cell, showing either an image loaded by Glide or a
 * media cell with its duration. A constructor flag picks the cell style for the whole adapter:
 * mode 0 uses the file path itself as the image, and mode 1 shows duration text plus either a
 * thumbnail or a fixed sound background. A separate select flag, switched through setSelectMode,
 * overlays a check icon and a mask on every cell at once. Each visibility is set on every pass
 * because recycled cells keep whatever state the previous item left.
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
import com.belsano.jiamima.data.FileInfo;

import java.util.List;

public class FilePicListAdapter extends BaseListAdapter<FileInfo> {
    //0: 图片, 1: 视频/音频
    private int viewMode = 0;
    private boolean selectMode;

    /**
     * The view mode is fixed for this adapter's life; there is no setter, so switching modes means
     * building a new adapter.
     */
    public FilePicListAdapter(Context context, List<FileInfo> list, int viewMode) {
        super(context, list);
        this.viewMode = viewMode;
    }

    @Override
    public View getItemView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.griditem_privacy_pic_detail, null);
        }

        ImageView iv_pic = ViewHelper.findView(convertView, R.id.iv_pic);
        ImageView iv_pic_mask = ViewHelper.findView(convertView, R.id.iv_pic_mask);
        TextView tv_audio_name = ViewHelper.findView(convertView, R.id.tv_audio_name);
        TextView tv_video_sec = ViewHelper.findView(convertView, R.id.tv_video_sec);
        ImageView iv_select = ViewHelper.findView(convertView, R.id.iv_select);

        FileInfo fileInfo = getData().get(position);

        // Mode 0 hides both text views and mode 1 always shows the duration, so a recycled cell
        // never keeps text from another mode.
        if (viewMode == 0) {
            Glide.with(context).load(fileInfo.getFileNameNew()).asBitmap().centerCrop().dontAnimate().placeholder(R.drawable.ico_empty).into(iv_pic);
            tv_video_sec.setVisibility(View.GONE);
            tv_audio_name.setVisibility(View.GONE);
        } else if (viewMode == 1) {
            // Type 0 has its own picture in getPicNew; any other type falls back to the bundled
            // sound drawable and shows a name instead.
            if (fileInfo.getType() == 0) {
                Glide.with(context).load(fileInfo.getPicNew()).asBitmap().centerCrop().dontAnimate().placeholder(R.drawable.ico_empty).into(iv_pic);
                tv_audio_name.setVisibility(View.GONE);
            } else {
                Glide.with(context).load(R.drawable.sound_bg1).asBitmap().centerCrop().dontAnimate().placeholder(R.drawable.ico_empty).into(iv_pic);
                tv_audio_name.setVisibility(View.VISIBLE);
                // replace removes every ".mp3" in the name, not just a suffix: "a.mp3.mp3" becomes
                // "a".
                tv_audio_name.setText(fileInfo.getLocalName().replace(".mp3", ""));
            }
            tv_video_sec.setVisibility(View.VISIBLE);
            tv_video_sec.setText(fileInfo.getFileSec());
        }

        // The mask appears only on selected cells while select mode is on, and leaving select mode
        // hides both icon and mask whatever isSelect holds.
        if (selectMode) {
            iv_select.setVisibility(View.VISIBLE);
            if (fileInfo.isSelect()) {
                iv_select.setImageResource(R.drawable.ico_get);
                iv_pic_mask.setVisibility(View.VISIBLE);
            } else {
                iv_select.setImageResource(R.drawable.ico_unget);
                iv_pic_mask.setVisibility(View.GONE);
            }
        } else {
            iv_select.setVisibility(View.GONE);
            iv_pic_mask.setVisibility(View.GONE);
        }

        return convertView;
    }

    /**
     * notifyDataSetChanged rebinds every visible cell, so the check icons appear or vanish
     * together.
     */
    public void setSelectMode(boolean selectMode) {
        this.selectMode = selectMode;
        this.notifyDataSetChanged();
    }
}
