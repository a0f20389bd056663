/*
 * Binds note entries to list rows, showing each note's title and its post time, and reuses the
 * recycled row view when one is passed in.
 */
package com.belsano.jiamima.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belsano.jiamima.R;
import com.belsano.jiamima.adapter.base.BaseListAdapter;
import com.belsano.jiamima.adapter.base.ViewHelper;
import com.belsano.jiamima.data.NoteInfo;

import java.util.List;

public class NoteListAdapter extends BaseListAdapter<NoteInfo> {

    public NoteListAdapter(Context context, List<NoteInfo> list) {
        super(context, list);
    }

    @Override
    public View getItemView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.listitem_note, null);
        }
        TextView tv_notecontent = ViewHelper.findView(convertView, R.id.tv_notecontent);
        TextView tv_post_time = ViewHelper.findView(convertView, R.id.tv_post_time);
        TextView tv_clientname = ViewHelper.findView(convertView, R.id.tv_clientname);

        // Both fields are set on every bind, so a reused row always shows the current note.
        NoteInfo noteInfo = getData().get(position);
        tv_notecontent.setText(noteInfo.getTitle());
        tv_post_time.setText(noteInfo.getPostTime());
        return convertView;
    }
}
