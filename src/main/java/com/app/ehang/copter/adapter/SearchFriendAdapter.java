/*
 * Shows friend search results with up to two people per row. Each row shows the bean's own user
 * and, when present, the user from its nested getFriendBean(). Each person gets an add button. A
 * button shows the done state when that ID is already in the network friend list or in the static
 * sendList of requests sent. Clicking an untagged button runs addFriend, which sends the request
 * and records the ID, so rebuilt rows keep the done state.
 */
package com.app.ehang.copter.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.ehang.copter.R;
import com.app.ehang.copter.app.App;
import com.app.ehang.copter.bean.FriendBean;
import com.app.ehang.copter.utils.CopterUtil;
import com.app.ehang.copter.utils.ToastUtil;
import com.elralio.net.UserClass;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SearchFriendAdapter extends BaseAdapter {

    private List<FriendBean> friendBeans;
    private Activity context;
    /**
     * Static, so every adapter instance shares it. It is emptied in the constructor, so a sent
     * request is remembered only until the next adapter is created.
     */
    static Set<String> sendList = new HashSet<String>();

    int index = -1;

    CopterUtil cu = CopterUtil.newInstance();

    public SearchFriendAdapter(List<FriendBean> friendBeans, Activity context) {
        this.friendBeans = friendBeans;
        this.context = context;
        // Creating a new adapter resets the sent state for all instances, including any still on
        // screen.
        sendList.clear();
    }

    @Override
    public int getCount() {
        return friendBeans.size();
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
        final FriendBean friendBean = friendBeans.get(position);

        // 对第一个布局文件填充数据和赋予事件
        View view = LayoutInflater.from(context).inflate(R.layout.adapter_search_friend_lv, null);

        LinearLayout ll_friend1 = (LinearLayout) view.findViewById(R.id.ll_friend1);

        ImageView friend1Icon = (ImageView) view.findViewById(R.id.friend1_icon);

        TextView friend1_name = (TextView) view.findViewById(R.id.friend1_name);

        TextView friend1_location = (TextView) view.findViewById(R.id.friend1_location);

        Button friend1_add = (Button) view.findViewById(R.id.friend1_add);

        // Existing friends and users already asked get the done image and a non-null tag. The
        // click listener treats a tagged button as having nothing to do.
        if(cu.getElralioNet().FriendList.contains(new UserClass.UserProperty(friendBean.getId())) || sendList.contains(friendBean.getId())){
            friend1_add.setBackgroundResource(R.mipmap.add_friend_done);
            friend1_add.setTag("0");
        }

        friend1_name.setText(friendBean.getNick());
        friend1_location.setText(friendBean.getLocation());
        friend1_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The tag is set either here on first render or by addFriend after a send, so a
                // second click on the same button sends nothing.
                if (v.getTag() == null) {
                    addFriend(friendBean, v);
                }
            }
        });

        // The second person shown in this row. When it is null, only the first block is filled.
        final FriendBean friendBean2 = friendBean.getFriendBean();

        // The first block is shown only for a non-null, non-empty ID. Otherwise it keeps the
        // layout's default visibility.
        if (friendBean.getId() != null && !"".equals(friendBean.getId())) {
            ll_friend1.setVisibility(View.VISIBLE);
        }

        if (friendBean2 != null) {

            LinearLayout ll_friend2 = (LinearLayout) view.findViewById(R.id.ll_friend2);

            ImageView friend2Icon = (ImageView) view.findViewById(R.id.friend2_icon);

            TextView friend2_name = (TextView) view.findViewById(R.id.friend2_name);

            TextView friend2_location = (TextView) view.findViewById(R.id.friend2_location);

            final Button friend2_add = (Button) view.findViewById(R.id.friend2_add);

            if(cu.getElralioNet().FriendList.contains(new UserClass.UserProperty(friendBean2.getId())) || sendList.contains(friendBean2.getId())){
                friend2_add.setBackgroundResource(R.mipmap.add_friend_done);
                friend2_add.setTag("0");
            }


                friend2_name.setText(friendBean2.getNick());
                friend2_location.setText(friendBean2.getLocation());
                friend2_add.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (v.getTag() == null) {
                            addFriend(friendBean2, v);

                        }
                    }
                });



            // The same ID rule as the first block decides whether the second block becomes
            // visible.
            if (friendBean2.getId() != null && !"".equals(friendBean2.getId())) {
                ll_friend2.setVisibility(View.VISIBLE);
            }
        }

        return view;
    }

    /**
     * Does nothing when the bean is null, when there is no network object, or when the user is not
     * logged in. Otherwise it marks the button done and tags it, sends the request, records the ID
     * in sendList and shows a toast.
     */
    private void addFriend(final FriendBean friendBean, View v) {
        if (friendBean != null) {

            if (cu.getElralioNet() != null && cu.getElralioNet().isLogin()) {

                v.setBackgroundResource(R.mipmap.add_friend_done);
                v.setTag("0");

                // The ID is added to sendList after the request is sent, so later redraws show
                // done even before the friend list includes this user.
                cu.getElralioNet().AddFriend(friendBean.getId());

                sendList.add(friendBean.getId());

                ToastUtil.showLongToast(context, App.getInstance().getString(R.string.add_friend_done));
            }
        }
    }
}
