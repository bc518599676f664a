/*
 * Feeds a list view with chat messages held in a linked list, building each row from one of two
 * layouts chosen by the message type and filling in only its text.
 */
package com.app.ehang.copter.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.ehang.copter.R;
import com.app.ehang.copter.bean.ChatDetailBean;

import java.util.LinkedList;

public class ChatAdapter extends BaseAdapter {

    private LinkedList<ChatDetailBean> chatDetailBeans;
    private Context context;

    public ChatAdapter(LinkedList<ChatDetailBean> chatDetailBeans, Context context) {
        this.chatDetailBeans = chatDetailBeans;
        this.context = context;
    }

    @Override
    public int getCount() {
        // The list is kept by reference, so the row count follows later changes to it once the
        // view is refreshed.
        return chatDetailBeans.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns null for every position, so callers cannot fetch a message bean through getItem.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }


    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        final ChatDetailBean detail = chatDetailBeans.get(position);

        View view;

        // Type 0 gets the "me" layout; any other type value falls through to the "other" layout.
        if (detail.getType() == 0) {
            // A fresh row is inflated on every call, with convertView left unused.
            view = LayoutInflater.from(context).inflate(R.layout.adapter_chat_me, null);
        } else {
            view = LayoutInflater.from(context).inflate(R.layout.adapter_chat_other, null);
        }

        ImageView chatImage = (ImageView) view.findViewById(R.id.chatlist_image);
        TextView tv_detail = (TextView) view.findViewById(R.id.chatlist_text);

        tv_detail.setText(detail.getContent());

        return view;
    }
}
