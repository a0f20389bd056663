/*
 * Renders one row per transfer record, with a preview image, name, time, size or status text, and
 * a round progress control. The file kind code picks the preview source and decides whether a
 * duration is shown. The status code picks between a finished layout and an in-progress layout.
 * Within that, the transfer direction code prefixes the text with an up or down arrow. Text, color
 * and bold are reset before the status branches, because rows are recycled and only some branches
 * set those values.
 */
package com.belsano.jiamima.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.belsano.jiamima.R;
import com.belsano.jiamima.adapter.base.BaseListAdapter;
import com.belsano.jiamima.adapter.base.ViewHelper;
import com.belsano.jiamima.data.LoadInfoForDB;
import com.belsano.jiamima.futil.FileUtil;
import com.belsano.jiamima.fview.RoundProgressBar;

import java.text.SimpleDateFormat;
import java.util.List;

public class LoadListAdapter extends BaseListAdapter<LoadInfoForDB> {

    public LoadListAdapter(Context context, List<LoadInfoForDB> list) {
        super(context, list);
    }

    @Override
    public View getItemView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.listitem_load, null);
        }

        ImageView icon = ViewHelper.findView(convertView, R.id.iv_pic);
        TextView tv_name = ViewHelper.findView(convertView, R.id.tv_name);
        TextView tv_size = ViewHelper.findView(convertView, R.id.tv_size);
        TextView tv_speed = ViewHelper.findView(convertView, R.id.tv_speed);
        TextView tv_time = ViewHelper.findView(convertView, R.id.tv_time);
        TextView tv_video_sec = ViewHelper.findView(convertView, R.id.tv_video_sec);
        FrameLayout fl_pause_panel = ViewHelper.findView(convertView, R.id.fl_pause_panel);
        ImageView iv_play = ViewHelper.findView(convertView, R.id.iv_play);
        RoundProgressBar pb_progress = ViewHelper.findView(convertView, R.id.pb_progress);
        ImageView bottom_line_gap = ViewHelper.findView(convertView, R.id.bottom_line_gap);

        LoadInfoForDB loadInfoForDB = getData().get(position);

        // Kinds 0 and 1 prefer the separate preview path and fall back to the file itself; kind 2
        // always uses the bundled sound background.
        if (loadInfoForDB.getPicType() == 0 || loadInfoForDB.getPicType() == 1) {
            if (!TextUtils.isEmpty(loadInfoForDB.getVideoPicPath())) {
                Glide.with(context).load(loadInfoForDB.getVideoPicPath()).asBitmap().centerCrop().dontAnimate().placeholder(R.drawable.ico_empty).into(icon);
            } else {
                Glide.with(context).load(loadInfoForDB.getFilePath()).asBitmap().centerCrop().dontAnimate().placeholder(R.drawable.ico_empty).into(icon);
            }
        } else if (loadInfoForDB.getPicType() == 2) {
            Glide.with(context).load(R.drawable.sound_bg2).asBitmap().centerCrop().dontAnimate().placeholder(R.drawable.ico_empty).into(icon);
        }

        // Only kind 1 shows a duration; other kinds hide it so a recycled row loses the previous
        // duration text.
        if (loadInfoForDB.getPicType() == 0) {
            tv_video_sec.setVisibility(View.GONE);
        } else if (loadInfoForDB.getPicType() == 1) {
            tv_video_sec.setVisibility(View.VISIBLE);
            tv_video_sec.setText(loadInfoForDB.getDurationStr());
        } else if (loadInfoForDB.getPicType() == 2) {
            tv_video_sec.setVisibility(View.GONE);
        }

        // A new formatter is built on every bind, using the default locale and time zone.
        tv_time.setText(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(loadInfoForDB.getCreateTime()));

        tv_name.setText(loadInfoForDB.getFileName());
        // Clearing text, speed, color and bold here gives every later branch a gray, non-bold,
        // empty starting point. For example, a row reused after a failed item would otherwise stay
        // red and bold.
        tv_size.setText("");
        tv_speed.setText("");
        tv_size.setTextColor(context.getResources().getColor(R.color.text_color_gray));
        tv_size.getPaint().setFakeBoldText(false);

        //已完成
        if (loadInfoForDB.getStatus() == 6) {
            fl_pause_panel.setVisibility(View.GONE);
            tv_time.setVisibility(View.VISIBLE);

            // A direction code other than 1 or 2 leaves the size text empty.
            if (loadInfoForDB.getLoadType() == 1) {
                tv_size.setText("↑" + FileUtil.formatSize(loadInfoForDB.getSize()));
            } else if (loadInfoForDB.getLoadType() == 2) {
                tv_size.setText("↓" + FileUtil.formatSize(loadInfoForDB.getSize()));
            }

        } else {
            // INVISIBLE rather than GONE keeps the time's space in the layout while the pause
            // panel shows.
            tv_time.setVisibility(View.INVISIBLE);
            fl_pause_panel.setVisibility(View.VISIBLE);

            // Progress is counted in thousandths: a value of 1000 fills the ring.
            pb_progress.setMax(1000);
            pb_progress.setProgress(loadInfoForDB.getProgress());

            //等待中
            if (loadInfoForDB.getStatus() == 1) {
                iv_play.setImageResource(R.drawable.ico_stop);
                if (loadInfoForDB.getLoadType() == 1) {
                    tv_size.setText("↑" + context.getResources().getString(R.string.load_waitting));
                } else if (loadInfoForDB.getLoadType() == 2) {
                    tv_size.setText("↓" + context.getResources().getString(R.string.load_waitting));
                }

                //传输中
            } else if (loadInfoForDB.getStatus() == 2) {
                iv_play.setImageResource(R.drawable.ico_stop);
                if (loadInfoForDB.getLoadType() == 1) {
                    // Sent bytes are derived from the thousandths: progress 250 of a
                    // 4,000,000-byte file gives 250 × 4,000,000 / 1000 = 1,000,000 bytes.
                    // Downloads use getCurrentSize instead.
                    tv_size.setText("↑" + FileUtil.formatSize((loadInfoForDB.getProgress() * loadInfoForDB.getSize() / 1000)) + " /" + FileUtil.formatSize(loadInfoForDB.getSize()));
                    // Both directions read the same speed field; an empty speed leaves the cleared
                    // text in place.
                    if (!TextUtils.isEmpty(loadInfoForDB.getUploadSpeed())) {
                        tv_speed.setText(loadInfoForDB.getUploadSpeed());
                    }
                } else if (loadInfoForDB.getLoadType() == 2) {
                    tv_size.setText("↓" + FileUtil.formatSize(loadInfoForDB.getCurrentSize()) + " /" + FileUtil.formatSize(loadInfoForDB.getSize()));
                    if (!TextUtils.isEmpty(loadInfoForDB.getUploadSpeed())) {
                        tv_speed.setText(loadInfoForDB.getUploadSpeed());
                    }
                }

                //已暂停
            } else if (loadInfoForDB.getStatus() == 3) {
                iv_play.setImageResource(R.drawable.ico_play);
                if (loadInfoForDB.getLoadType() == 1) {
                    tv_size.setText("↑" + context.getResources().getString(R.string.load_pause));
                } else if (loadInfoForDB.getLoadType() == 2) {
                    tv_size.setText("↓" + context.getResources().getString(R.string.load_pause));
                }

                //失败
            } else if (loadInfoForDB.getStatus() == 4) {
                iv_play.setImageResource(R.drawable.ico_play);
                if (loadInfoForDB.getLoadType() == 1) {
                    tv_size.setText("↑" + loadInfoForDB.getFailedReason());
                } else if (loadInfoForDB.getLoadType() == 2) {
                    tv_size.setText("↓" + loadInfoForDB.getFailedReason());
                }
                // Failure is the only case that paints the reason red and bold.
                tv_size.setTextColor(context.getResources().getColor(R.color.tip_red));
                tv_size.getPaint().setFakeBoldText(true);

                //上传加密
            } else if (loadInfoForDB.getStatus() == 7) {
                iv_play.setImageResource(R.drawable.ico_stop);
                tv_size.setTextColor(context.getResources().getColor(R.color.text_color_blue));
                tv_size.getPaint().setFakeBoldText(true);
                // 100 × 1024 × 1024 = 104,857,600 bytes; files of at least that size get the
                // separate large-file encrypt message.
                if (loadInfoForDB.getSize() >= 100 * 1024 * 1024) {
                    tv_size.setText("↑" + context.getResources().getString(R.string.load_big_file_encrypt));

                } else {
                    tv_size.setText("↑" + context.getResources().getString(R.string.load_encrypt));
                }

                //下载解密
            } else if (loadInfoForDB.getStatus() == 8) {
                iv_play.setImageResource(R.drawable.ico_stop);
                // Status 8 always shows a down arrow, whatever the direction code.
                tv_size.setText("↓" + context.getResources().getString(R.string.load_decrypt));
            }
        }

        // The last row hides its gap line so the list ends without a trailing divider.
        if (position == getCount() - 1) {
            bottom_line_gap.setVisibility(View.GONE);
        } else {
            bottom_line_gap.setVisibility(View.VISIBLE);
        }

        return convertView;
    }
}
