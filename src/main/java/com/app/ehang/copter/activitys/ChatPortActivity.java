/*
 * Shows a one-to-one chat with the friend held under "current_chat_friend" in the CopterUtil
 * cache, and sends text and pictures to that friend. onCreate reads the friend, creates the
 * ViewManager, asks for the chat history and can send a picture passed in the intent. Outgoing
 * text and pictures are sent through CopterUtil, drawn into middleLayout and queued on
 * BaseThread.DB_queue for saving. Incoming messages, pictures, history and scroll requests arrive
 * as MessageEvents on onEventMainThread, which draws only those that belong to the current friend.
 * Both back paths clear the static ChatActivity.currentUser.
 */
package com.app.ehang.copter.activitys;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.app.ehang.copter.R;
import com.app.ehang.copter.activitys.base.BaseActivity;
import com.app.ehang.copter.bean.ChatDetailBean;
import com.app.ehang.copter.bean.thread.Type;
import com.app.ehang.copter.event.EventType;
import com.app.ehang.copter.event.MessageEvent;
import com.app.ehang.copter.thread.base.BaseThread;
import com.app.ehang.copter.utils.CopterUtil;
import com.app.ehang.copter.utils.StringUtil;
import com.app.ehang.copter.utils.ToastUtil;
import com.app.ehang.copter.utils.ViewManager;
import com.app.ehang.copter.utils.WidgetUtil;
import com.elralio.net.UserClass;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import de.greenrobot.event.EventBus;

import java.util.Date;
import java.util.List;

public class ChatPortActivity extends BaseActivity {

	@ViewInject(R.id.head_layout)
	LinearLayout headLayout;

	@ViewInject(R.id.sv_inner)
	LinearLayout sv_inner;// ScrollView的内容
	@ViewInject(R.id.middle_layout)
	LinearLayout middleLayout;
	@ViewInject(R.id.send_content)
	EditText et_send_content;// 发送消息内容
	@ViewInject(R.id.user_name)
	TextView tv_userName;
	@ViewInject(R.id.btn_send)
	Button btn_send;
	@ViewInject(R.id.btn_pick_image)
	Button btn_pick_image;
	@ViewInject(R.id.btn_back)
	Button btn_back;
	@ViewInject(R.id.chat_detail_list)
	ScrollView chat_detail_list;

	/**
	 * Set only in onCreate and read by every send and receive path, so those paths rely on
	 * onCreate having finished the activity when it is null.
	 */
	UserClass.UserProperty friend;
	/**
	 * Created by initView even when no friend is found, so every drawing call here can rely on it
	 * being set.
	 */
	ViewManager manager = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat_page);
		ViewUtils.inject(this);
		friend = (UserClass.UserProperty) CopterUtil.newInstance().getCache()
				.get("current_chat_friend");
		// Runs before the null check because initView itself guards against a missing friend and
		// always builds the manager.
		initView();
		if (friend == null) {
			ToastUtil.showLongToast(this,
					getString(R.string.pls_select_contact_then_send_pic_text));
			// With no friend there is nobody to send to, so the screen closes before any request
			// or send is made.
			finish();
		} else {
			// 请求获取到的用户聊天记录
			CopterUtil.newInstance().getChatRecord(friend.getUserID());
			// An optional "picturePath" extra lets another screen open this chat and send a
			// picture at once. A blank or absent path sends nothing.
			Bundle bundle = getIntent().getExtras();
			if (bundle != null) {
				String picturePath = getIntent().getExtras().getString(
						"picturePath");
				if (!StringUtil.isBlank(picturePath)) {
					// 发送文件
					sendImage(picturePath);
				}
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Only a landscape configuration closes the screen; other changes keep it open.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			finish();
		}
	}

	private void initView() {
		if (friend != null) {
			tv_userName.setText(friend.getUserNick());
		}
		initAdapter();
	}

	private void initAdapter() {
		manager = new ViewManager(this);
	}

	/**
	 * 返回/发送信息/选择照片事件监听
	 * 
	 * @param v
	 */
	@Override
	@OnClick({ R.id.btn_back, R.id.btn_send, R.id.btn_pick_image })
	public void OnClickEvent(View v) {
		switch (v.getId()) {
		// 返回
		case R.id.btn_back:
			finish();
			// Both this button and onBackPressed clear the static ChatActivity.currentUser, so
			// leaving by either route leaves no chat partner recorded there.
			ChatActivity.currentUser = null;
			break;
		// 选择图片
		case R.id.btn_pick_image:
			pickImage();
			break;

		case R.id.btn_send:
			sendMessage();
			break;
		}
	}

	@Override
	public void onBackPressed() {
		ChatActivity.currentUser = null;
		super.onBackPressed();
	}

	private void pickImage() {
		Intent i = new Intent(Intent.ACTION_PICK,
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		// Request code 1000 is the value that onActivityResult checks before it sends the chosen
		// picture.
		startActivityForResult(i, 1000);
	}

	@Override
	protected void onActivityResult(final int requestCode,
			final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The else branch covers every other outcome, including a cancelled pick, missing data or
		// any other request code, and each one shows the "send cancelled" toast.
		if (requestCode == 1000 && resultCode == RESULT_OK && null != data) {
			Uri selectedImage = data.getData();
			String picturePath = CopterUtil.newInstance().getUriPath(
					selectedImage);
			sendImage(picturePath);
		} else {
			ToastUtil.showLongToast(this,
					getString(R.string.send_image_cancle_text));
		}
	}

	private void sendImage(String picturePath) {
		// Sending needs the friend to be online and the layout to exist. Otherwise nothing is
		// sent, drawn or saved, and only the offline toast is shown.
		if (friend.isUserOnline() && middleLayout != null) {
			// 发送文件
			CopterUtil.newInstance()
					.getElralioNet()
					.SendPicture(friend.getUserID(), picturePath);
			// The bubble is drawn before the record is queued, so a failed queue put still leaves
			// the picture on screen.
			manager.createFileChat(
					middleLayout,
					CopterUtil.newInstance().getSendFileChatKey(
							CopterUtil.newInstance().getElralioNet().getMyID()),
					true, picturePath, this, false);
			// 保存信息
			ChatDetailBean chatDetailBean = new ChatDetailBean();
			chatDetailBean.setContent(picturePath);
			chatDetailBean.setDetailType(3);/** 消息内容:0-聊天文本消息;1-语音消息;2-心跳;3-图片消息 */
			chatDetailBean.setType(0);// 消息方向:0-发送消息;1-接收消息
			chatDetailBean.setMyId(CopterUtil.newInstance().getElralioNet()
					.getMyID());
			chatDetailBean.setUserId(friend.getUserID());
			chatDetailBean.setDate(new Date());
			try {
				// A failure to queue the record is only printed. The scroll event below is still
				// posted.
				BaseThread.DB_queue.put(new Type(1000, chatDetailBean));
			} catch (Exception e) {
				e.printStackTrace();
			}
			// 滑动底部
			EventBus.getDefault().post(
					new MessageEvent(EventType.SCROLLVIEW_SCROLL_TO_BOTTOM));
		} else {
			ToastUtil.showLongToast(this,
					getString(R.string.send_image_user_offline_text));
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onEventMainThread(MessageEvent event) {
		switch (event.getEventType()) {
		// Text messages from other users arrive here too, and compareUser keeps them off this
		// screen.
		case MESSAGE_RECEIVED:
			ChatDetailBean chatDetailBean = (ChatDetailBean) event.getArgs();
			// 是否是对当前用户的发送
			if (CopterUtil.newInstance().compareUser(
					chatDetailBean.getUser(), friend)) {
				manager.createChat(chatDetailBean, middleLayout, this, false);
			}
			break;
		case IMAGE_REV:
			chatDetailBean = (ChatDetailBean) event.getArgs();
			// 是否是对当前用户的发送
			if (CopterUtil.newInstance().compareUser(
					chatDetailBean.getUser(), friend)) {
				// The displayed path is the receive directory with the message content appended
				// directly, and no separator is added between them.
				String key = CopterUtil.newInstance().getRevFileChatKey(
						chatDetailBean.getUserId());
				String imageUri = CopterUtil.newInstance().getRevFileDir()
						+ chatDetailBean.getContent();
				// 显示图片消息
				manager.createFileChat(middleLayout, key, false, imageUri,
						this, false);
				// 滚动到底部
				WidgetUtil.scrollToBottom(chat_detail_list, sv_inner);
			}
			break;

		case GET_USER_CHAT_RECORD:
			List<ChatDetailBean> chatRecords = (List<ChatDetailBean>) event
					.getArgs();
			// A null or empty history draws nothing. Otherwise each record is appended in list
			// order after anything already on screen.
			if (chatRecords != null && chatRecords.size() > 0) {
				for (ChatDetailBean bean : chatRecords) {
					manager.createChat(bean, middleLayout, this, false);
				}
			}
			break;
		case SCROLLVIEW_SCROLL_TO_BOTTOM:
			LogUtils.d("SCROLLVIEW_SCROLL_TO_BOTTOM");
			WidgetUtil.scrollToBottom(chat_detail_list, sv_inner);
			break;
		default:
			break;
		}
		// The base class gets every event after the local handling, including events ignored here.
		super.onEventMainThread(event);
	}

	/**
	 * 发送信息
	 */
	private void sendMessage() {
		String content = et_send_content.getText().toString();
		// TextUtils.isEmpty rejects only null or zero-length text. A whitespace-only message is
		// sent, and the content is not trimmed.
		if (TextUtils.isEmpty(content)) {
			ToastUtil.showLongToast(this,
					getString(R.string.content_can_not_be_null_text));
		} else {
			boolean flag = CopterUtil.newInstance().sendMessage(content, friend);
			// Saving, drawing and clearing the field happen only when CopterUtil reports the send
			// as successful. On failure the typed text stays for another try.
			if (flag) {
				// 保存信息
				String myId = CopterUtil.newInstance().getElralioNet().getMyID();
				ChatDetailBean chatDetailBean = new ChatDetailBean(myId,
						friend.getUserID(), content, new Date(), 0, 2);
				try {
					BaseThread.DB_queue
							.put(new Type(1000, chatDetailBean));
				} catch (Exception e) {
					e.printStackTrace();
				}
				// 显示发送的消息
				manager.createMyChat(content, middleLayout);
				et_send_content.setText(getString(R.string.empty_text));
				// 滑动底部
				EventBus.getDefault().post(
						new MessageEvent(EventType.SCROLLVIEW_SCROLL_TO_BOTTOM));
			} else {
				ToastUtil.showLongToast(this,
						getString(R.string.send_content_failed_text));
			}
		}
	}

}
