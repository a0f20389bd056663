/*
 * Binds message-board posts to rows, showing each post's text and time. A post's reply appears
 * below it in the reply color the post supplies, and the reply view is removed from the layout
 * when there is no reply. Color and visibility are set on every bind because rows are recycled.
 */
package com.belsano.jiamima.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belsano.jiamima.R;
import com.belsano.jiamima.adapter.base.BaseListAdapter;
import com.belsano.jiamima.adapter.base.ViewHelper;
import com.belsano.jiamima.data.MsgBoardInfo;
import com.belsano.jiamima.futil.UiUtils;

import java.util.List;

public class MsgBoardListAdapter extends BaseListAdapter<MsgBoardInfo> {

    public MsgBoardListAdapter(Context context, List<MsgBoardInfo> list) {
        super(context, list);
    }

    @Override
    public View getItemView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.listitem_msgboard, null);
        }
        TextView tv_msgcontent = ViewHelper.findView(convertView, R.id.tv_msgcontent);
        TextView tv_replycontent = ViewHelper.findView(convertView, R.id.tv_replycontent);
        TextView tv_post_time = ViewHelper.findView(convertView, R.id.tv_post_time);
        TextView tv_clientname = ViewHelper.findView(convertView, R.id.tv_clientname);

        MsgBoardInfo msgBoardInfo = getData().get(position);
        tv_msgcontent.setText(msgBoardInfo.getContent());
        tv_post_time.setText(msgBoardInfo.getPostTime());

        // A reply without a color gets the layout's blue, so a recycled row keeps no earlier
        // post's color.
        if (!TextUtils.isEmpty(msgBoardInfo.getReplyColor())) {
            // The color string is parsed by UiUtils.parseColor; its accepted format is set there.
            tv_replycontent.setTextColor(UiUtils.parseColor(msgBoardInfo.getReplyColor()));
        } else {
            tv_replycontent.setTextColor(context.getResources().getColor(R.color.text_color_blue));
        }
        // An empty reply clears the text as well as hiding the view, so a row that is shown again
        // never shows an earlier post's reply.
        if (!TextUtils.isEmpty(msgBoardInfo.getReplyContent())) {
            tv_replycontent.setText(msgBoardInfo.getReplyContent());
            tv_replycontent.setVisibility(View.VISIBLE);
        } else {
            tv_replycontent.setText("");
            tv_replycontent.setVisibility(View.GONE);
        }


        return convertView;
    }
}
