/*
 * Searches users by a typed name and shows the results two to a row in a list. A search tap trims
 * the text, shows the progress dialog and hides the keyboard. It then posts the name with the
 * current user's ID from CopterUtil. The callback parses the JSON reply with Gson into
 * friendBeans, the same list object the adapter was built on, and then notifies the adapter. A new
 * search starts only while the dialog is not showing, so a second tap during a running request
 * does nothing.
 */
package com.app.ehang.copter.activitys;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.app.ehang.copter.R;
import com.app.ehang.copter.activitys.base.BaseActivity;
import com.app.ehang.copter.adapter.SearchFriendAdapter;
import com.app.ehang.copter.bean.FriendBean;
import com.app.ehang.copter.utils.CopterUtil;
import com.app.ehang.copter.utils.GsonUtil;
import com.app.ehang.copter.utils.PropertiesUtils;
import com.app.ehang.copter.utils.StringUtil;
import com.app.ehang.copter.utils.ToastUtil;
import com.app.ehang.copter.utils.WidgetUtil;
import com.app.ehang.copter.utils.http.EhHttpUtils;
import com.app.ehang.copter.utils.http.HttpCallback;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.util.ArrayList;
import java.util.List;

public class SearchFriendActivity extends BaseActivity {

    @ViewInject(R.id.btn_close)
    Button btn_close;
    @ViewInject(R.id.btn_search)
    Button btn_search;

    @ViewInject(R.id.friend_list)
    ListView friend_list;

    @ViewInject(R.id.et_search_name)
    EditText et_search_name;

    /**
     * Backing list shared with the adapter. It is only changed in place through clear and add, so
     * the adapter keeps seeing the same object. Each entry is one list row.
     */
    List<FriendBean> friendBeans = new ArrayList<>();

    SearchFriendAdapter searchFriendAdapter;

    ProgressDialog searchingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_friend);
        ViewUtils.inject(this);
        // initListView must follow ViewUtils.inject, because friend_list stays null until
        // injection fills it.
        initListView();
    }

    private void initListView() {
        searchFriendAdapter = new SearchFriendAdapter(friendBeans, this);
        friend_list.setAdapter(searchFriendAdapter);
        initSearchingDialog();
    }


    @OnClick({R.id.btn_close, R.id.btn_search})
    public void clickEvent(View view) {
        switch (view.getId()) {
            case R.id.btn_close:
                finish();
                break;
            case R.id.btn_search:
                String content = et_search_name.getText().toString().trim();
                // An empty query is never posted. The not-found-content message and the dialog go
                // to dimiss instead.
                if (!StringUtil.isTrimEmpty(content)) {
                    // The isShowing check is the guard against overlapping requests. Without it,
                    // every tap would post another search.
                    if (searchingDialog != null && !searchingDialog.isShowing()) {
                        searchingDialog.show();
                        WidgetUtil.hideSoftInput(et_search_name);
                        searchFriend(content);
                    }
                } else {
                    CopterUtil.newInstance().dimiss(getString(R.string.search_friend_content_empty), searchingDialog, getApplicationContext());
                }
                break;
        }
    }

    /**
     * Builds the dialog only on the first call. Later calls keep the existing instance.
     */
    private void initSearchingDialog() {
        if (searchingDialog == null) {
            searchingDialog = new ProgressDialog(this);
            searchingDialog.setMessage(getString(R.string.search_friend_ing_btn));
        }
    }

    private void searchFriend(String content) {
        // Clearing before the request empties the list on screen while the search runs.
        friendBeans.clear();
        searchFriendAdapter.notifyDataSetChanged();
        // The search text and the ID from getElralioNet().getMyID() follow the callback as request
        // arguments. The request goes to SEARCH_USER_URL.
        EhHttpUtils.post(PropertiesUtils.SEARCH_USER_URL.value(), new HttpCallback() {
            @Override
            public void onSuccess(String result) {
                CopterUtil.newInstance().dimiss("", searchingDialog, getApplicationContext());
                try {
                    // Cleared again so the rows built below replace, rather than follow, whatever
                    // the list holds when the reply arrives.
                    friendBeans.clear();
                    List<FriendBean> friendBeanList = GsonUtil.getGson().fromJson(result, new TypeToken<List<FriendBean>>() {
                    }.getType());
                    if (friendBeanList.size() == 0) {
                        ToastUtil.showLongToast(getApplicationContext(), getString(R.string.not_found_friend_text));
                    }
                    // two friends per list row
                    for (int i = 0; i < friendBeanList.size(); i++) {
                        // Even indexes start a row, and the next result is attached through
                        // setFriendBean. For example, five results give rows (0,1), (2,3) and (4)
                        // alone: at i = 4, count is 4, so count > i fails.
                        if (i % 2 == 0) {
                            FriendBean f = friendBeanList.get(i);
                            int count = friendBeanList.size() - 1;
                            if (count > i) {
                                f.setFriendBean(friendBeanList.get(i + 1));
                            }
                            friendBeans.add(f);
                        }
                    }
                    // pad the list with empty rows up to four
                    if (friendBeans.size() < 4) {
                        // With those three rows, missing is 1 and one blank FriendBean is
                        // appended. Eight or more results need no padding.
                        int missing = 4 - friendBeans.size();
                        for (int i = 0; i < missing; i++) {
                            friendBeans.add(new FriendBean());
                        }
                    }
                    LogUtils.d("result=" + result);
                    searchFriendAdapter.notifyDataSetChanged();
                    // Scrolls back to the first row so a new result set is shown from the top.
                    friend_list.setSelection(0);
                } catch (JsonSyntaxException e) {
                    e.printStackTrace();
                    ToastUtil.showLongToast(getApplicationContext(), getString(R.string.search_friend_failed_text));
                }
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                // The failure message from the HTTP layer is passed to dimiss along with the
                // dialog.
                CopterUtil.newInstance().dimiss(msg, searchingDialog, getApplicationContext());
            }

            @Override
            public void onStart() {
                super.onStart();
            }

            @Override
            public void onCancelled() {
                super.onCancelled();
            }

            @Override
            public void onLoading(long total, long current, boolean isUploading) {
                super.onLoading(total, current, isUploading);
            }
        }, content, CopterUtil.newInstance().getElralioNet().getMyID());

    }

}
