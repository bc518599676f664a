/*
 * Receives callbacks from the Elralio network client for login, user state, text messages, file
 * transfers and friend requests, and turns them into MessageEvent posts on the default EventBus,
 * so screens update without calling the client themselves. Chat items, whether text or a received
 * file, are built as ChatDetailBean records, put on BaseThread.DB_queue under code 1000, then
 * posted. File progress callbacks skip the bus and write straight into a chat row view kept in the
 * CopterUtil cache under a send or receive key. Several callbacks only log or do nothing.
 */
package com.app.ehang.copter.listener;

import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.ehang.copter.R;
import com.app.ehang.copter.bean.ChatDetailBean;
import com.app.ehang.copter.bean.thread.Type;
import com.app.ehang.copter.event.EventType;
import com.app.ehang.copter.event.MessageEvent;
import com.app.ehang.copter.thread.base.BaseThread;
import com.app.ehang.copter.utils.CopterUtil;
import com.app.ehang.copter.utils.DateUtil;
import com.elralio.net.ElralioListener;
import com.elralio.net.UserClass;
import com.lidroid.xutils.util.LogUtils;

import de.greenrobot.event.EventBus;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserListenerImpl implements ElralioListener.LoginListener, ElralioListener.UserStateListener,
		ElralioListener.MessageListener, ElralioListener.FileTranslateListener, ElralioListener.FriendsListener {

	@Override
	public void UserLogin(UserClass.LoginState state, String reason) {

		// The reason text travels in the event; a state not in the switch leaves whatever type the
		// constructor set, and the event is still posted.
		MessageEvent event = new MessageEvent(reason);
		switch (state) {
		case LoginOk:
			event.setEventType(EventType.USER_LOGIN_SUCCESS);
			break;
		case LoginNoUser:
			event.setEventType(EventType.USER_LOGIN_ERROR_NOUSER);
			break;
		case LoginPwdError:
			event.setEventType(EventType.USER_LOGIN_ERROR_PW);
			break;
		case LoginDropped:
			event.setEventType(EventType.USER_DROPPED);
			break;
		case LoginOtherError:
			event.setEventType(EventType.USER_LOGIN_ERROR_OTHER);
			break;
		default:
			break;
		}
		EventBus.getDefault().post(event);
	}

	@Override
	public void RefreshFriendListCompleted() {

		// Posts the client's own FriendList rather than a copy made here, so subscribers read the
		// list the client holds.
		List<UserClass.UserProperty> friendList = CopterUtil.newInstance().getElralioNet().FriendList;
		EventBus.getDefault().post(new MessageEvent(EventType.GET_USER_FRIEND_LIST, friendList));
		Log.d("获取朋友列表", friendList.size() + "");

	}

	@Override
	public void NetError() {

	}

	@Override
	public void UserOnline(int index, String NickName, String ID) {

	}

	@Override
	public void UserOffline(int index, String NickName) {

	}

	@Override
	public void TextMessage(String SendUserID, String SendTime, String Context) {
		Log.d("TextMessage", String.format("id=%s,time=%s,content=%s", SendUserID, SendTime, Context));
		try {
			// Type 1 with detail type 2 marks an incoming text item; StartRevFile uses detail type
			// 3 for a received file.
			ChatDetailBean messages = new ChatDetailBean();
			messages.setContent(Context);
			// SendTime must match year/month/day hour:minute:second with slashes; if parsing or
			// queueing throws, the catch below swallows it and no MESSAGE_RECEIVED event is
			// posted.
			messages.setDate(DateUtil.parseDate(SendTime, "yyyy/MM/dd HH:mm:ss"));
			messages.setType(1);
			messages.setDetailType(2);
			messages.setUserId(SendUserID);
			messages.setMyId(CopterUtil.newInstance().getElralioNet().getMyID());
			// The record is queued for storage before the bus post, so it is already queued by the
			// time a screen reacts.
			BaseThread.DB_queue.put(new Type(1000, messages));

			EventBus.getDefault()
					.post(new MessageEvent(EventType.MESSAGE_RECEIVED, messages));

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public void CommandArrival(String SendUserID, String Command, String ComValue) {

	}

	@Override
	public void StartSendFile(int i, UserClass.FileType FileType) {
		Log.d("StartSendFile", "i=" + i + " fileType=" + FileType);
	}

	@Override
	public void FileSendRefused(int FileIndex, String RevUserID, String SendFilename) {
		Log.d("FileSendRefused",
				" FileIndex=" + FileIndex + " RevUserID=" + RevUserID + " SendFilename=" + SendFilename);
	}

	@Override
	public void FileSendProgress(int FileIndex, float FileSendProgress, float Speed) {
		CopterUtil cp = CopterUtil.newInstance();
		String id = cp.getElralioNet().getMyID();
		// The view cached under the send-file key for our own ID is the chat row showing the
		// outgoing file; if it is absent, the progress is only logged.
		View view = (View) cp.getCache().get(cp.getSendFileChatKey(id));
		if (view != null) {
			TextView image_progress = (TextView) view.findViewById(R.id.image_progress);
			if (image_progress != null) {
				if (image_progress.getVisibility() != View.VISIBLE) {
					image_progress.setVisibility(View.VISIBLE);
				}
				// Progress is truncated to a whole percent, so 42.7 shows as "42%".
				image_progress.setText((int) FileSendProgress + "%");
			}
		}
		Log.d("FileSendProgress",
				" FileIndex=" + FileIndex + " FileSendProgress=" + FileSendProgress + " Speed=" + Speed);
	}

	@Override
	public void FileSendFinish(int i, String RevUserID, String SendFilename) {
		CopterUtil cp = CopterUtil.newInstance();
		String id = cp.getElralioNet().getMyID();
		View view = (View) cp.getCache().get(cp.getSendFileChatKey(id));
		if (view != null) {
			TextView image_progress = (TextView) view.findViewById(R.id.image_progress);
			if (image_progress != null) {
				image_progress.setText("100%");
				// The label is hidden once the transfer is done; a later progress callback for the
				// same key makes it visible again.
				image_progress.setVisibility(View.GONE);
			}
		}
		Log.d("FileSendFinish", " i=" + i + " RevUserID=" + RevUserID + " SendFilename=" + SendFilename);
	}

	@Override
	public void ReceiveFileConfim(UserClass.FileOBJ fileOBJ) {
		Log.d("ReceiveFileConfim", " fileOBJ=" + fileOBJ);
	}

	@Override
	public void StartRevFile(int i) {
		Log.d("StartRevFile", "StartRevFile i=" + i);
		CopterUtil cu = CopterUtil.newInstance();
		String myID = cu.getElralioNet().getMyID();
		// i indexes the client's RevFileList; the sender ID and file name come from that entry,
		// and the date is the current time rather than a sent time.
		String id = cu.getElralioNet().RevFileList.get(i).SendUserID;
		String fileName = cu.getElralioNet().RevFileList.get(i).Filename;
		ChatDetailBean messages = new ChatDetailBean();
		messages.setMyId(myID);
		messages.setDate(new Date());
		messages.setUserId(id);
		messages.setType(1);
		messages.setDetailType(3);
		messages.setContent(fileName);
		LogUtils.d("fileName=" + fileName);
		// A queueing failure is caught on its own, so IMAGE_REV is posted even when the record was
		// not queued.
		try {
			BaseThread.DB_queue.put(new Type(1000, messages));
		} catch (Exception e) {
			e.printStackTrace();
		}
		EventBus.getDefault().post(new MessageEvent(EventType.IMAGE_REV, messages));
	}

	@Override
	public void FileRevProgress(int FileIndex, float FileSendProgress, float Speed) {
		Log.d("FileRevProgress", " i=" + FileIndex + " FileSendProgress=" + FileSendProgress + " Speed=" + Speed);

		CopterUtil cp = CopterUtil.newInstance();
		// The receive-side row is keyed by the sender's ID, found through FileIndex in
		// RevFileList.
		String id = cp.getElralioNet().RevFileList.get(FileIndex).SendUserID;
		View view = (View) cp.getCache().get(cp.getRevFileChatKey(id));
		if (view != null) {
			TextView image_progress = (TextView) view.findViewById(R.id.image_progress);
			if (image_progress != null) {
				if (image_progress.getVisibility() != View.VISIBLE) {
					image_progress.setVisibility(View.VISIBLE);
				}
				image_progress.setText((int) FileSendProgress + "%");
			}
		}

	}

	@Override
	public void FileRevFinish(int i, String SendUserID, String RevFilename) {
		CopterUtil cp = CopterUtil.newInstance();
		// Here the sender ID comes straight from the parameter instead of from RevFileList.
		View view = (View) cp.getCache().get(cp.getRevFileChatKey(SendUserID));
		if (view != null) {
			TextView image_progress = (TextView) view.findViewById(R.id.image_progress);
			if (image_progress != null) {
				image_progress.setText("100%");
				image_progress.setVisibility(View.GONE);
			}
			ImageView image_bg = (ImageView) view.findViewById(R.id.image_bg);
			if (image_bg != null) {
				// The path is the receive directory string followed directly by the file name, so
				// that string must end with a path separator for the file to be found.
				String path = CopterUtil.newInstance().getRevFileDir() + RevFilename;
				cp.initBitmapUtils().display(image_bg, path);
			}
		}

	}

	@Override
	public void RequestAddFriend(String SendUserID, String SendUserName) {

		// Neither event carries the requester's ID or name; REQUEST_ADD_FRIEND and
		// RECEIVE_MESSAGES are posted in that order.
		EventBus.getDefault().post(new MessageEvent(EventType.REQUEST_ADD_FRIEND));
		EventBus.getDefault().post(new MessageEvent(EventType.RECEIVE_MESSAGES));
		LogUtils.d("请求添加好友");

	}

	@Override
	public void FriendDel(String ID) {
		LogUtils.d("删除 " + ID);
	}

	@Override
	public void RefuseAddFriend(String SendUserID, String SendUserNick) {
		EventBus.getDefault().post(new MessageEvent(EventType.REFUSE_ADD_FRIEND, SendUserNick));
		LogUtils.d("对方拒绝添加好友");
	}

	@Override
	public void DelFriendStatus(String id, boolean status) {
		LogUtils.d("删除好友是否成功=" + status);
		// Subscribers read the key "id" as the String ID and "status" as a boxed Boolean telling
		// whether the deletion succeeded.
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("id", id);
		map.put("status", status);
		EventBus.getDefault().post(new MessageEvent(EventType.DELETE_USER_STATUE, map));
	}

	@Override
	public void UserNotExist(String ID) {
		LogUtils.d("用户不存在");
	}

	@Override
	public void AddedFriend(String SendUserID) {
		LogUtils.d("已经是好友");
		EventBus.getDefault().post(new MessageEvent(EventType.ADDED_FRIEND_SUCCESS, SendUserID));
	}

}
