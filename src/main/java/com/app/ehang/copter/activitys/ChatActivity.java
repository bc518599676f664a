/*
 * Runs the chat screen: a friend list at the side and, in landscape only, a central conversation
 * area built through a ViewManager, while portrait hands the conversation to ChatPortActivity
 * through the cache key current_chat_friend. The root view for each orientation, the selected
 * friend, the unread badge map and a flag recording a friend tap are static, so they outlive
 * re-creation on rotation. User actions call CopterUtil and its network object, and results return
 * as MessageEvents handled on the main thread, which update the list, badges and conversation.
 * Sent text and pictures are also queued on BaseThread.DB_queue.
 */
package com.app.ehang.copter.activitys;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.app.ehang.copter.R;
import com.app.ehang.copter.activitys.base.BaseActivity;
import com.app.ehang.copter.adapter.ChatFriendListAdapter;
import com.app.ehang.copter.bean.BadgeBean;
import com.app.ehang.copter.bean.ChatDetailBean;
import com.app.ehang.copter.bean.thread.Type;
import com.app.ehang.copter.event.MessageEvent;
import com.app.ehang.copter.thread.base.BaseThread;
import com.app.ehang.copter.utils.CopterUtil;
import com.app.ehang.copter.utils.PreferenceUtil;
import com.app.ehang.copter.utils.StringUtil;
import com.app.ehang.copter.utils.ToastUtil;
import com.app.ehang.copter.utils.ViewManager;
import com.elralio.net.UserClass;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.lidroid.xutils.view.annotation.event.OnItemClick;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChatActivity extends BaseActivity implements AdapterView.OnItemLongClickListener{
	/**
	 * Both roots are static, so they are reused after each rotation instead of being inflated
	 * again. They are dropped when the screen is destroyed for any other reason.
	 */
	private static RelativeLayout landView = null;// 横屏
	private static RelativeLayout portView = null;// 竖屏

	/**
	 * Set to 1 once any friend row is tapped and never reset here; when onCreate runs in portrait
	 * with a selected friend, this flag decides whether to jump straight into ChatPortActivity.
	 */
	public static int everClickList = 0;//是否从好友列表跳转过聊天界面

	/**
	 * Unread counts keyed by user ID, with the badge text stored as a string; a friend's entry is
	 * removed when their chat is opened.
	 */
	public static Map<String, BadgeBean> badgeBeans = new HashMap<String, BadgeBean>();

	/**
	 * The friend whose conversation is open; static so a rotation keeps the same chat, and null
	 * until a friend not in validate state 1 or 2 is tapped.
	 */
	public static UserClass.UserProperty currentUser = null;

	@ViewInject(R.id.btn_pick_image)
	Button btn_pick_image;

	@ViewInject(R.id.chat_layout)
	LinearLayout chat_layout;
	@ViewInject(R.id.rlGuide6)
	private RelativeLayout rlGuide6;

	@ViewInject(R.id.sv_chatLayout)
	ScrollView sv_chatLayout;

	@ViewInject(R.id.head_layout)
	LinearLayout headLayout;
	@ViewInject(R.id.middle_layout)
	LinearLayout middleLayout;
	@ViewInject(R.id.btn_recent_contact)
	TextView btn_recent_contact;
	@ViewInject(R.id.btn_contact)
	TextView btn_contact;
	@ViewInject(R.id.btn_add_friend)
	TextView btn_add_friend;

	@ViewInject(R.id.lv_friend_list)
	ListView lv_friend_list;
	
	@ViewInject(R.id.tv_content)
	EditText tv_content;

	@ViewInject(R.id.btn_back)
	Button btn_back;
	@ViewInject(R.id.btn_send)
	Button btn_send;

    ChatFriendListAdapter friendListAdapter;

	/**
	 * Holds the same user objects as the network friend list, refilled on creation and on each
	 * friend-list event; the adapter reads from this list.
	 */
	List<UserClass.UserProperty> friends = new ArrayList<UserClass.UserProperty>();

	/**
	 * Created only in landscape by initChatDetail; the calls that build the conversation area go
	 * through it.
	 */
	ViewManager manager = null;
	CopterUtil cu = CopterUtil.newInstance();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 判断是横屏还是竖屏,使用不同的布局 不销毁mView但是 避免重复创建
		if (isLand()) {
			// 横屏
			if (landView == null) {
				landView = (RelativeLayout) LayoutInflater.from(ChatActivity.this)
						.inflate(R.layout.activity_chat,null);
			} else { // 如果创建那么移除所有的孩子 然后在创建 避免重新new 出来
				((ViewGroup) landView.getParent()).removeAllViews();
			}
			// A view can have only one parent, so the cached root is first detached from the old
			// window's content frame and then set as this activity's content.
			setContentView(landView);
		} else {
			// 竖屏
			if (portView == null) {
				portView = (RelativeLayout) LayoutInflater.from(ChatActivity.this)
						.inflate( R.layout.activity_chat,null);
			} else { // 如果创建那么移除所有的孩子 然后在创建 避免重新new 出来
				((ViewGroup) portView.getParent()).removeAllViews();
			}
			setContentView(portView);
		}
		System.gc();

		// Injection must follow setContentView so the annotated fields and click handlers bind to
		// the children of the root now in use.
		ViewUtils.inject(this);
		
		initListView();

		// 如果开始是竖屏那么就不给ChatDetail布局初始化 只把要显示的数据传过去
		if (isLand()) {
			// Only the landscape layout gets a conversation manager; in portrait manager stays
			// null and ChatPortActivity shows the conversation.
			initChatDetail();
		}else if(currentUser != null){
			// 否则我们转换成竖屏的时候还要把当前聊天的用户继续传入竖屏聊天
			CopterUtil.newInstance().getCache().put("current_chat_friend", currentUser);
			// After a rotation to portrait with a chat open, the friend is put in the cache, and
			// if a friend was ever tapped the portrait chat screen opens at once.
			if(everClickList==1){
				startActivity(new Intent(getApplicationContext(), ChatPortActivity.class));
			}
		}
		// 如果初始化就是横屏 也会获取currentUser 此时要 不能从0 开始滚动 而要去服务器找下记录
		if (isLand() && currentUser != null) {
			// Reloads history from the server for the open chat; the records arrive later as a
			// GET_USER_CHAT_RECORD event, which redraws the center.
			cu.getChatRecord(currentUser.getUserID());
			tv_content.setHint("@"+ currentUser.getUserNick());
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Guide step 7 in preferences shows this overlay; tapping it or its skip button stores
		// step 8, so it does not show again.
		if (PreferenceUtil.getInt("prefrenceGuideStep") == 7 && rlGuide6!=null) {
			rlGuide6.setVisibility(View.VISIBLE);
		}
	}

    /**
	 * 设置左侧朋友列表
	 */
	private void initListView() {
		// Refilled from the network's current friend list so the adapter starts from the latest
		// state.
		friends.clear();
		// 从Internet 获取好友数据
		friends.addAll(CopterUtil.newInstance().getElralioNet().FriendList);

		friendListAdapter = new ChatFriendListAdapter(friends,this);
		lv_friend_list.setAdapter(friendListAdapter);
		
		// This activity handles long presses itself, and they offer to delete the friend.
		lv_friend_list.setOnItemLongClickListener(this);

		friendListAdapter.notifyDataSetChanged();
	}

	/**
	 * 只在横屏设置中央的聊天界面
	 */
	private void initChatDetail() {
		// 中央的聊天界面 的管理器
		manager = new ViewManager(this);
	}

	@OnClick({R.id.btn_back, R.id.btn_recent_contact, R.id.btn_add_friend,R.id.btnProfile,
		R.id.btn_send,R.id.ivGuide6,R.id.btn_contact, R.id.btn_pick_image,R.id.ibSkip6 })
	public void OnClickEvent(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		// With no break, tapping the guide image hides it, stores step 8 and then runs the profile
		// case, which opens ProfileActivity and finishes this screen; the skip button only hides
		// the guide and stores the step.
		case R.id.ivGuide6:
			rlGuide6.setVisibility(View.GONE);
			PreferenceUtil.putInt("prefrenceGuideStep",8);
			
		case R.id.btnProfile:
			startActivity(new Intent(getApplicationContext(),ProfileActivity.class));
			finish();
			break;
		case R.id.ibSkip6:
			rlGuide6.setVisibility(View.GONE);
			PreferenceUtil.putInt("prefrenceGuideStep",8);
			break;
		case R.id.btn_recent_contact:
			// The tapped tab gets the first background and the other tab the pressed variant.
			change_btn_bg(btn_recent_contact, btn_contact);
			break;
		case R.id.btn_contact:
			change_btn_bg(btn_contact, btn_recent_contact);
			break;
		case R.id.btn_add_friend:
			Intent i = new Intent(getApplicationContext(),
					SearchFriendActivity.class);
			startActivity(i);
			break;
		case R.id.btn_send:
			sendMessage();
			break;
		case R.id.btn_pick_image:
			pickImage();
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 1000 is the one pickImage uses; any other code, a cancelled pick or missing
		// data all show the cancelled toast.
		if (requestCode == 1000 && resultCode == Activity.RESULT_OK && data != null) {
			Uri selectedImage = data.getData();
			String picturePath = CopterUtil.newInstance().getUriPath(selectedImage);// 图片的路径
			
			// 横屏会调到这里,而竖屏则在ChatPortActivity中处理
			if(middleLayout==null){
				// A null middleLayout means the layout in use has no conversation area, so the
				// picture path and friend are handed to ChatPortActivity to send from there.
				Intent intent = new Intent(getApplicationContext(),ChatPortActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("picturePath", picturePath);
				intent.putExtras(bundle);
				CopterUtil.newInstance().getCache().put("current_chat_friend", currentUser);
				startActivity(intent);
			}else if (currentUser != null) {
				// Pictures go out only while the friend is online; otherwise a toast says the
				// friend is offline.
				if (currentUser.isUserOnline()) {
					CopterUtil.newInstance().getElralioNet()
					.SendPicture(currentUser.getUserID(), picturePath);

					// 把我发文件的界面view 添加到当前的中央布局里
					manager.createFileChat(middleLayout, CopterUtil.newInstance().getSendFileChatKey(CopterUtil.newInstance().getElralioNet().getMyID()), true, picturePath,ChatActivity.this, isLand());
					// The sent picture is also recorded as a ChatDetailBean and put on the
					// database queue; a failure there is only logged, after the picture has
					// already gone out.
					ChatDetailBean chatDetailBean = new ChatDetailBean();
					chatDetailBean.setContent(picturePath);
					chatDetailBean.setDetailType(3);
					chatDetailBean.setType(0);
					chatDetailBean.setMyId(CopterUtil.newInstance().getElralioNet().getMyID());
					chatDetailBean.setUserId(currentUser.getUserID());
					chatDetailBean.setDate(new Date());
					try {
						BaseThread.DB_queue.put(new Type(
								1000,
								chatDetailBean));
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					ToastUtil.showLongToast(this,getString(R.string.send_image_user_offline_text));
				}
			} else {
				ToastUtil.showLongToast(this,getString(R.string.pls_select_contact_then_send_pic_text));
			}
		} else {
			ToastUtil.showLongToast(this,getString(R.string.send_image_cancle_text));
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 当前我选择了哪个图片给别人发过去
	 */
	private void pickImage() {
		// Checked before the gallery opens so the result handler has a friend to send to; the code
		// 1000 ties the gallery result back to onActivityResult.
		if (currentUser == null) {
			ToastUtil.showLongToast(ChatActivity.this,getString(R.string.pls_select_contact_then_send_pic_text));
		} else {
			Intent i = new Intent(Intent.ACTION_PICK,MediaStore.Images.Media.EXTERNAL_CONTENT_URI);// 图片文件夹
			startActivityForResult(i, 1000);
		}
	}

	/**
	 * 发送信息
	 */
	private void sendMessage() {
		String content = tv_content.getText().toString();
		// Empty text is rejected with a toast; otherwise CopterUtil.sendMessage reports success,
		// and only then is the bubble added to the center, the input cleared and the message
		// queued for storage.
		if (TextUtils.isEmpty(content)) {
			ToastUtil.showLongToast(ChatActivity.this,getString(R.string.content_can_not_be_null_text));
		} else {
			boolean flag = CopterUtil.newInstance().sendMessage(content,currentUser);
			if (flag) {
				manager.createMyChat(content, middleLayout);
				tv_content.setText(getString(R.string.empty_text));
				BaseThread.DB_queue.offer(new Type(1000, new ChatDetailBean(cu.getElralioNet().getMyID(), currentUser.getUserID(), content, new Date(), 0, 2)));
			} else {
				ToastUtil.showLongToast(ChatActivity.this,getString(R.string.send_content_failed_text));
			}
		}
	}

	private void change_btn_bg(TextView btn, TextView btn2) {
		// Portrait and landscape use different background images, and a button whose injected view
		// is null is skipped.
		if (!isLand()) {
			if (btn != null) {
				btn.setBackgroundResource(R.mipmap.port_chat_btn);
			}

			if (btn2 != null) {
				btn2.setBackgroundResource(R.mipmap.port_chat_btn_press);
			}
		} else {
			if (btn != null) {
				btn.setBackgroundResource(R.mipmap.chat_btn);
			}

			if (btn2 != null) {
				btn2.setBackgroundResource(R.mipmap.chat_btn_press);
			}
		}
	}

	@Override
	public void onEventMainThread(MessageEvent event) {
		switch (event.getEventType()) {
		// Refilling the list picks up online status changes from the network friend list.
		case GET_USER_FRIEND_LIST:
			// 更新好友列表中的好友是否上线的状态 即可
			friends.clear();
			friends.addAll(CopterUtil.newInstance().getElralioNet().FriendList);
			friendListAdapter.notifyDataSetChanged();
			break;
		case MESSAGE_RECEIVED:
			// 接收到的文本信息
			ChatDetailBean chatDetailBean = (ChatDetailBean) event.getArgs();
			// A message from anyone but the open chat only raises that friend's badge, found in
			// the cache under their draggable flag key.
			if (!CopterUtil.newInstance().compareUser(chatDetailBean.getUser(),currentUser)) {
				// 不是当前正在讲话的人说的那么这句话会出现在左侧
				TextView badge_view = (TextView) CopterUtil.newInstance().getCache().get(CopterUtil.newInstance().getDraggableFlagViewKey(chatDetailBean.getUserId()));
				if (badge_view != null) {
					// itemClick leaves a hidden badge reading 1, so showing it counts the first
					// message; a visible badge is incremented, for example 3 becomes 4.
					if(badge_view.getVisibility() ==View.VISIBLE){
						String index = badge_view.getText().toString();
						badge_view.setText(""+ (Integer.parseInt(index) + 1));
					}else{
						badge_view.setVisibility(View.VISIBLE);
						
					}
					// Keeps the sender and the current badge text under the sender's ID.
					badgeBeans.put(chatDetailBean.getUserId(),new BadgeBean(chatDetailBean.getUser(),badge_view.getText().toString()));
				}
			} else {
				// 是当前正在讲话的人说的那么这句话会出现在中间
				if (isLand()) {
					// In portrait nothing is drawn here, because the center exists only in
					// landscape.
					manager.createChat(chatDetailBean, middleLayout, this,
							isLand());
				}
			}
			break;
		case DELETE_USER_STATUE:
			@SuppressWarnings("unchecked")
			Map<String, Object> status = (Map<String, Object>) event.getArgs();
			// The args must be a map with exactly two entries, read as id and status; any other
			// shape is ignored with no toast.
			if (status != null && status.size() == 2) {
				String s = (String) status.get("id");
				Boolean bStatus = (Boolean) status.get("status");
				// A missing or false status counts as failure.
				if (bStatus != null && bStatus == true) {
					s=getString(R.string.del_friend_success_text);
					ToastUtil.showLongToast(getApplicationContext(), s);
				} else {
					s=getString(R.string.del_friend_failed_text);
					ToastUtil.showLongToast(getApplicationContext(), s);
				}
				friendListAdapter.notifyDataSetChanged();
			}
			break;
		case REQUEST_ADD_FRIEND:
			friendListAdapter.notifyDataSetChanged();
			break;
		case REFUSE_ADD_FRIEND:
			String nick = (String) event.getArgs();
			LogUtils.d(nick + " 拒绝添加好友");
			friendListAdapter.notifyDataSetChanged();
			ToastUtil.showLongToast(getApplicationContext(),String.format(getString(R.string.refused_to_add_friends_text),nick));
			break;
		case USER_DROPPED:
			ToastUtil.showLongToast(getApplicationContext(), getString(R.string.login_dropped_text));
			startActivity(new Intent(getApplicationContext(), LoginActivity.class));
			finish();
			break;
		case ADDED_FRIEND_SUCCESS:
		    // The accepted friend's ID is passed on so the matching user is marked and named in a
		    // toast.
		    String id = (String) event.getArgs();
		    refreshFriend(id);
		    friendListAdapter.notifyDataSetChanged();
			break;
		case SCROLLVIEW_SCROLL_TO_BOTTOM:
			if (sv_chatLayout != null) {
				// Posting runs the scroll after pending layout, so the scroll range already
				// includes newly added bubbles.
				sv_chatLayout.post(new Runnable() {
					public void run() {
						sv_chatLayout.fullScroll(ScrollView.FOCUS_DOWN);
					}
				});
			}
			break;
		case GET_USER_CHAT_RECORD:// 获取服务器上对应用户的历史纪录 并显示到中央界面
			// In landscape the center is cleared and rebuilt in list order; a null or empty list
			// leaves it empty.
			if (isLand()) {
				// 先清除上次已经有的记录
				manager.removeAllView(middleLayout);
				// 新收到的记录
				@SuppressWarnings("unchecked")
				List<ChatDetailBean> chatRecords = (List<ChatDetailBean>) event.getArgs();
				if (chatRecords != null && chatRecords.size() > 0) {
					for (ChatDetailBean bean : chatRecords) {
						manager.createChat(bean, middleLayout, this, isLand());
					}
				}
			}
			break;
		case IMAGE_REV:
			ChatDetailBean chatDetailBean2 = (ChatDetailBean) event.getArgs();
			if (CopterUtil.newInstance().compareUser(chatDetailBean2.getUser(), currentUser)) {
				String key = CopterUtil.newInstance().getRevFileChatKey(chatDetailBean2.getUserId());
				// The shown path joins the receive directory with the file name carried in the
				// content field.
				String imageUri = CopterUtil.newInstance().getRevFileDir()+ chatDetailBean2.getContent();
				if (isLand()) manager.createFileChat(middleLayout, key, false, imageUri,this, isLand());
			} else {
				// 不是当前正在讲话的人发的图片 在左侧的红点上计数
				TextView badge_view = (TextView) CopterUtil.newInstance().getCache().get(CopterUtil.newInstance().getDraggableFlagViewKey(chatDetailBean2.getUserId()));
				// Counts the badge the same way as a text message from another friend.
				if (badge_view != null) {
					if(badge_view.getVisibility() ==View.VISIBLE){
						String index = badge_view.getText().toString();
						badge_view.setText(""+ (Integer.parseInt(index) + 1));
					}else{
						badge_view.setVisibility(View.VISIBLE);
						
					}
				}
			}
			break;
		}
		
		// The base class also receives every event after this handler, including types not handled
		// here.
		super.onEventMainThread(event);
	}

	private void refreshFriend(String id) {
		// Changes the shared user object in place, so the adapter's list, which holds the same
		// objects, shows validate state 0 after the notify; only the first matching ID is changed,
		// and an unknown ID changes nothing.
		for (UserClass.UserProperty user : cu.getElralioNet().FriendList) {
			if (StringUtil.equals(user.getUserID(), id)) {
				user.setUserValidate(0);
				ToastUtil.showLongToast(getApplicationContext(), String.format(getString(R.string.add_friends_success_text), user.getUserNick()));
				break;
			}
		}

		friendListAdapter.notifyDataSetChanged();
	}

	@OnItemClick(R.id.lv_friend_list)
	public void itemClick(AdapterView<?> parent, View view, int position,
			long id) {

		// The row's tag is read as the friend that the row shows.
		final UserClass.UserProperty user = (UserClass.UserProperty) view
				.getTag();
		// For validate state 1: the button labelled no refuses on the network, sets state 2 and
		// re-adds the user at the end of the network list; the yes button sends AddFriend, whose
		// success returns as ADDED_FRIEND_SUCCESS.
		AlertDialog dialog = new AlertDialog.Builder(this)
				.setTitle(getString(R.string.A_New_Friend_text))
				.setMessage(String.format(getString(R.string.wants_to_be_friends_with_you_text), user.getUserNick()))
				.setPositiveButton(getString(R.string.say_no_text), new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						cu.getElralioNet().RefuseAddFriend(user.getUserID());
						user.setUserValidate(2);
						if (cu.getElralioNet().FriendList.contains(user)) {
							cu.getElralioNet().FriendList.remove(new UserClass.UserProperty(user.getUserID()));
							cu.getElralioNet().FriendList.add(user);
						}
						friendListAdapter.notifyDataSetChanged();
					}
				})
				.setNegativeButton(getString(R.string.say_yes_text), new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						cu.getElralioNet().AddFriend(user.getUserID());
					}
				}).create();
		
		// For state 2, confirming removes the user from both the network list and the local list.
		AlertDialog RefuseDialog = new AlertDialog.Builder(this)
				.setTitle(getString(R.string.A_New_Friend_text))
				.setMessage(getString(R.string.Your_friend_invitation_has_been_turned_down_text))
				.setPositiveButton(getString(R.string.dialog_confirm), new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (cu.getElralioNet().FriendList.contains(user)) {
							cu.getElralioNet().FriendList.remove(user);
						}
						friends.remove(user);
						friendListAdapter.notifyDataSetChanged();
					}
				}).create();

		TextView badge_view = (TextView) CopterUtil
				.newInstance()
				.getCache()
				.get(CopterUtil.newInstance().getDraggableFlagViewKey(
						user.getUserID()));

		// Set before any branch, so even a tap that only opens a dialog makes a later portrait
		// re-creation jump into ChatPortActivity when a chat is open.
		everClickList = 1;

		if (isLand()) {
			if (user.getUserValidate() == 1) {
				dialog.show();
			} else if (user.getUserValidate() == 2) {
				RefuseDialog.show();
			} else {
				// Any other state opens the chat in the center: it is cleared, the input hint and
				// tag name the friend, and the history arrives as GET_USER_CHAT_RECORD.
				manager.removeAllView(middleLayout);
				tv_content.setHint("@"+ user.getUserNick());
				tv_content.setTag(user);
				currentUser = user;
				CopterUtil.newInstance().getChatRecord(user.getUserID());

				// Resetting the text to 1 and hiding the badge lets the next unread message show
				// as 1.
				badge_view.setText("1");
				badge_view.setVisibility(View.GONE);
				badgeBeans.remove(currentUser.getUserID());
				}
		} else {
			if (user.getUserValidate() == 1) {
				dialog.show();
			} else if (user.getUserValidate() == 2) {
				RefuseDialog.show();
			} else {
				badge_view.setText("1");
				badge_view.setVisibility(View.GONE);
				badgeBeans.remove(user.getUserID());
				currentUser = user;

				// The selected friend is put in the cache under current_chat_friend before
				// ChatPortActivity starts.
				CopterUtil.newInstance().getCache()
						.put("current_chat_friend", user);
				startActivity(new Intent(getApplicationContext(),
						ChatPortActivity.class));
			}
		}
	}

	private boolean isLand() {
		// Read on each call, so it reflects the configuration of the current instance.
		return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		final UserClass.UserProperty user = (UserClass.UserProperty) view.getTag();
		if (user != null) {
			// The positive button is the cancel action and does nothing; delete calls DelFriend
			// only when logged in, and the outcome returns as DELETE_USER_STATUE.
			new AlertDialog.Builder(this)
					.setTitle(getString(R.string.dialog_Prompt))
					.setMessage(String.format(getString(R.string.Do_you_really_wants_to_delete_text),user.getUserNick()))
					.setPositiveButton(getString(R.string.dialog_cancel),new android.content.DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					})
					.setNegativeButton(getString(R.string.say_delete_text),new android.content.DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (cu.getElralioNet() != null&& cu.getElralioNet().isLogin()) {
								cu.getElralioNet().DelFriend(user.getUserID());
							}
						}
					}).show();
		}
		// Returning true consumes the long press so the item click does not also fire, even for a
		// row without a user tag.
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// isChangingConfigurations is true during a rotation, which is the only case where the
		// roots are kept for the next instance.
		if (!isChangingConfigurations()) {
			landView = null;
			portView = null;
		}
	}
}
