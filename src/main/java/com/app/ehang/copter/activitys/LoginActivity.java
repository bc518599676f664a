/*
 * Logs a user in to the chat in two round trips, with every answer arriving as a MessageEvent on
 * the main thread. The login button checks the entered name, password and network, shows the
 * dialog and asks the app server for chat credentials. A credentials answer hands the returned
 * UserBean to the chat login. USER_LOGIN_SUCCESS then stores the credentials for auto login and
 * opens ChatActivity, while every error event dismisses the dialog with its message. onCreate
 * skips the form when the chat client already reports a login.
 */
package com.app.ehang.copter.activitys;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.app.ehang.copter.R;
import com.app.ehang.copter.activitys.base.BaseActivity;
import com.app.ehang.copter.bean.UserBean;
import com.app.ehang.copter.event.MessageEvent;
import com.app.ehang.copter.utils.CopterUtil;
import com.app.ehang.copter.utils.PreferenceUtil;
import com.app.ehang.copter.utils.StringUtil;
import com.app.ehang.copter.utils.ToastUtil;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

/**
 * 登录: the account's name and password get the chat id and password from the app server
 * (getLoginPW), those log in to the chat server, then the chat opens. When already logged in it
 * goes straight to the chat.
 */
public class LoginActivity extends BaseActivity {

	@ViewInject(R.id.et_username)
	EditText et_username;
	@ViewInject(R.id.et_password)
	EditText et_password;

	ProgressDialog dialog;

	String userName;
	String password;
	/** The chat id and password the app server gave for this account. */
	UserBean chatUser;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		ViewUtils.inject(this);
		// Outside touches cannot close the dialog, so it stays up until an event dismisses it;
		// whether it is showing also decides if a credentials answer is used.
		dialog = new ProgressDialog(this);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setMessage(getString(R.string.login_ing_text));
		// Runs after the view and dialog are set up, so an already logged-in user goes straight to
		// the chat and this screen finishes.
		if (CopterUtil.newInstance().getElralioNet().isLogin()) {
			openChat();
		}
	}

	@Override
	@OnClick({ R.id.btn_back, R.id.btn_login, R.id.tv_find_pw })
	public void OnClickEvent(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.tv_find_pw:
			startActivity(new Intent(getApplicationContext(), FindPasswordActivity.class));
			break;
		case R.id.btn_login:
			// Both inputs are trimmed, so text of only spaces counts as blank and is refused with
			// a toast.
			userName = et_username.getText().toString().trim();
			password = et_password.getText().toString().trim();
			if (StringUtil.isBlank(userName)) {
				ToastUtil.showLongToast(this, getString(R.string.register_page_pls_enter_username));
			} else if (StringUtil.isBlank(password)) {
				ToastUtil.showLongToast(this, getString(R.string.register_page_pls_enter_pw));
			} else if (!checkNetwork()) {
				ToastUtil.showLongToast(this, getString(R.string.net_is_not_available_text));
			} else {
				dialog.show();
				CopterUtil.newInstance().getLoginPW(userName, password);
			}
			break;
		}
	}

	@Override
	public void onEventMainThread(MessageEvent event) {
		CopterUtil cu = CopterUtil.newInstance();
		switch (event.getEventType()) {
		case GET_USER_LOGIN_PW_SUCCESS:
			// A credentials answer that arrives while no login is in progress (dialog hidden) is
			// ignored and starts no chat login.
			if (dialog.isShowing()) {
				chatUser = (UserBean) event.getArgs();
				cu.login(chatUser);
			}
			break;
		case GET_USER_LOGIN_PW_ERROR:
			cu.dimiss((String) event.getArgs(), dialog, getApplicationContext());
			break;
		case USER_LOGIN_SUCCESS:
			cu.dimiss(null, dialog, getApplicationContext());
			// Credentials are stored only when this screen fetched them; otherwise the chat just
			// opens.
			if (chatUser != null) {
				// App.autoLogin reads these back: "chatId userName" with the chat password, and the
				// account's own password.
				UserBean user = new UserBean();
				// For example, chat id 1024 and user name pilot give the id "1024 pilot".
				user.setId(chatUser.getId() + " " + userName);
				user.setPassword(chatUser.getPassword());
				user.save();
				PreferenceUtil.putBoolean("AUTO_LOGIN_KEY", true);
				PreferenceUtil.putString("USER_LOGIN_PW_KEY", password);
			}
			openChat();
			break;
		case USER_LOGIN_ERROR_NOUSER:
			cu.dimiss(getString(R.string.login_user_not_exist_text), dialog, getApplicationContext());
			break;
		case USER_LOGIN_ERROR_PW:
			cu.dimiss(getString(R.string.login_pw_error_text), dialog, getApplicationContext());
			break;
		case USER_LOGIN_ERROR_OTHER:
			cu.dimiss(getString(R.string.login_other_error_text), dialog, getApplicationContext());
			break;
		default:
			break;
		}
		super.onEventMainThread(event);
	}

	/**
	 * Finishing after starting the chat takes this screen off the back stack, so Back from the
	 * chat does not return to the login form.
	 */
	private void openChat() {
		startActivity(new Intent(getApplicationContext(), ChatActivity.class));
		finish();
	}
}
