/*
 * Builds one row per user in a friend list, showing the nick, an unread badge and a verification
 * state. Badge counts come from the static badge map in ChatActivity. Each badge view is also
 * stored in the CopterUtil cache under a key derived from the user ID, so code elsewhere can find
 * the on-screen badge for a given user.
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
import com.app.ehang.copter.activitys.ChatActivity;
import com.app.ehang.copter.bean.BadgeBean;
import com.app.ehang.copter.utils.CopterUtil;
import com.app.ehang.copter.widget.DraggableFlagView;
import com.elralio.net.UserClass;

import java.util.List;

public class ChatFriendListAdapter extends BaseAdapter implements DraggableFlagView.OnDraggableFlagViewListener{

    private List<UserClass.UserProperty> users;
    private Context context;

    public ChatFriendListAdapter(List<UserClass.UserProperty> users, Context context) {
        this.users = users;
        this.context = context;
    }

    @Override
    public int getCount() {
        return users.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }


    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // A new row is inflated on each call rather than reusing convertView, so every call also
        // re-registers a new badge view in the cache.
        View view = LayoutInflater.from(context).inflate(R.layout.adapter_chat_friend_lv, null);

        final UserClass.UserProperty user = users.get(position);

        // Tags the row with its user object, so code holding the view can get the user back.
        view.setTag(user);

        ImageView userIcon = (ImageView) view.findViewById(R.id.user_icon);

        ImageView arrow_right = (ImageView) view.findViewById(R.id.arrow_right);

        TextView tv_verification = (TextView) view.findViewById(R.id.tv_verification);

        TextView badge_view = (TextView) view.findViewById(R.id.badge_view);

        // The key comes from the user ID, so the cache entry points at the most recently built
        // badge for that user.
        String key = CopterUtil.newInstance().getDraggableFlagViewKey(user.getUserID());

        CopterUtil.newInstance().getCache().put(key, badge_view);

        // The badge is made visible only when the user has an entry in the badge map. Otherwise it
        // keeps whatever visibility the layout gives it.
        if (ChatActivity.badgeBeans.containsKey(user.getUserID())) {
            BadgeBean badgeBean = ChatActivity.badgeBeans.get(user.getUserID());
            badge_view.setText(badgeBean.getCount());
            badge_view.setVisibility(View.VISIBLE);
        }


        TextView user_name = (TextView) view.findViewById(R.id.user_name);

        //验证好友
        if (user.getUserValidate() == 1) {
            // Validate value 1 hides the arrow and shows the verification label with the layout's
            // own text. Value 2 shows the same label but with the refuse text. Any other value
            // leaves the arrow and label as the layout sets them.
            arrow_right.setVisibility(View.GONE);
            tv_verification.setVisibility(View.VISIBLE);

        }else if(user.getUserValidate() == 2){
            //拒绝好友
            arrow_right.setVisibility(View.GONE);
            tv_verification.setVisibility(View.VISIBLE);
            tv_verification.setText(context.getString(R.string.refuse_text));
        }

        user_name.setText(user.getUserNick());

        return view;
    }

    @Override
    public void onFlagDismiss(DraggableFlagView view) {

    }
}
