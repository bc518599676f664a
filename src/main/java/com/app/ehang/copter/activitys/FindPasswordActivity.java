/*
 * Resets a forgotten password in two steps: it asks the server for a verification code for a
 * username, then posts the username, new password and code. The username can come from the
 * USER_NAME_KEY extra, in which case the username row is hidden. Otherwise it is read from its
 * field each time. Server replies are plain status strings that checkResult and
 * checkValidateResult turn into toasts. A reset reply that matches none of the known failure codes
 * opens a success dialog whose button closes the screen. The progress dialog is shown only while
 * the reset request is running.
 */
package com.app.ehang.copter.activitys;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.app.ehang.copter.R;
import com.app.ehang.copter.activitys.base.BaseActivity;
import com.app.ehang.copter.animation.AnimationUtil;
import com.app.ehang.copter.app.App;
import com.app.ehang.copter.bean.DialogMessage;
import com.app.ehang.copter.dialog.PromptDialog;
import com.app.ehang.copter.utils.CopterUtil;
import com.app.ehang.copter.utils.StringUtil;
import com.app.ehang.copter.utils.ToastUtil;
import com.app.ehang.copter.utils.http.EhHttpUtils;
import com.app.ehang.copter.utils.http.HttpCallback;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

public class FindPasswordActivity extends BaseActivity {
	
	/**
	 * Intent extra key for a username passed in by the caller. A non-blank value hides the
	 * username row and is used for both requests.
	 */
	public static final String USER_NAME_KEY="user_name_key";
	
	@ViewInject(R.id.bg_earth)
	ImageView bg_earth ;
	
	@ViewInject(R.id.btn_authcode)
	Button btn_authcode;
	
	@ViewInject(R.id.btn_back)
	Button btn_back;
	
	@ViewInject(R.id.btn_find_pw)
	Button btn_find_pw;
	
	@ViewInject(R.id.et_authcode)
	EditText et_authcode;
	
	@ViewInject(R.id.et_confirm_password)
	EditText et_confirm_password;

	@ViewInject(R.id.et_password)
	EditText et_password;
	
	@ViewInject(R.id.et_username)
	EditText et_username;
	
	@ViewInject(R.id.ll__username)
	LinearLayout ll__username;
	
	@ViewInject(R.id.scrollView)
	ScrollView scrollView;
	
	/**
	 * username, password, confirmPassword and authcode are refilled from the fields by check()
	 * just before a reset request and are passed to it as arguments.
	 */
	String username;
	String password;
	String confirmPassword;
	String authcode;
	
	/**
	 * Created once in onCreate, so it exists before any reset request can call show() on it.
	 */
	ProgressDialog dialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_find_pw);
		ViewUtils.inject(this);
		initView();
		
		initProgressDialog();
		
		String IntentName = getIntent().getStringExtra(USER_NAME_KEY);
		if(!StringUtil.isBlank(IntentName)){
			// Hiding the row with GONE is what makes both sendValidateCode and check() keep the
			// username taken from the intent.
			ll__username.setVisibility(View.GONE);
			username = IntentName;
		}
	}
	
	private void initView() {
		scrollView.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning true consumes every touch, so the scroll view's own touch handling
				// never runs and it cannot be dragged by finger.
				return true;
			}
		});
		// 转地球
		bg_earth.startAnimation(AnimationUtil.rotation(
				getResources().getInteger(R.integer.earth_rotation_time),
				Integer.MAX_VALUE));
	}

	@OnClick({ R.id.btn_back, R.id.btn_authcode, R.id.btn_find_pw })
	public void ClickEvent(View v) {
		switch (v.getId()) {
		// 返回
		case R.id.btn_back:
			finish();
			break;
		case R.id.btn_authcode:
			sendValidateCode();
			break;
		case R.id.btn_find_pw:
			findPw();
			break;

		default:
			break;
		}
	}
	
	private void findPw(){
		if(check()){
			String url = getString(R.string.find_pw_url_post);
			EhHttpUtils.post(url, new HttpCallback() {
				@Override
				public void onSuccess(String result) {
					checkResult(result);
					// Called after checkResult, so the result toast or success dialog is shown
					// first and then the dialog is handed to CopterUtil.dimiss.
					CopterUtil.newInstance().dimiss(null,
							dialog,
							getApplicationContext());
				}
				@Override
				public void onFailure(HttpException exception, String message) {
					CopterUtil.newInstance().dimiss(message,
							dialog,
							getApplicationContext());
				}
				@Override
				public void onStart() {
					// onStart shows the progress dialog, and both onSuccess and onFailure pass it
					// to CopterUtil.dimiss.
					dialog.show();
				}
			}, username, password, authcode);
		}
	}
	
	/**
	 * 找回密码结果验证
	 * @param result
	 */
	private void checkResult(String result){
		// Only the strings "0" and "-1" to "-6" are treated as failures. Any other reply, such as
		// "1" or unexpected text, opens the success dialog.
		if(StringUtil.equals("0", result)){
			ToastUtil.showLongToast(getApplicationContext(), getString(R.string.find_pw_page_status_0));
		}else if(StringUtil.equals("-1", result)){
			ToastUtil.showLongToast(getApplicationContext(), getString(R.string.find_pw_page_status_minus_1));
		}else if(StringUtil.equals("-2", result)){
			ToastUtil.showLongToast(getApplicationContext(), getString(R.string.find_pw_page_status_minus_2));
		}else if(StringUtil.equals("-3", result)){
			ToastUtil.showLongToast(getApplicationContext(), getString(R.string.find_pw_page_status_minus_3));
		}else if(StringUtil.equals("-4", result)){
			ToastUtil.showLongToast(getApplicationContext(), getString(R.string.find_pw_page_status_minus_4));
		}else if(StringUtil.equals("-5", result)){
			ToastUtil.showLongToast(getApplicationContext(), getString(R.string.find_pw_page_status_minus_5));
		}else if(StringUtil.equals("-6", result)){
			ToastUtil.showLongToast(getApplicationContext(), getString(R.string.status_minus_6));
		}else{
			changePasswordSuccess();
		}
	}
	
	/**
	 * 发送验证码
	 */
	private void sendValidateCode() {
		String url = getString(R.string.user_validate_url_post);
		// The row is read here unless GONE, but in check() only when VISIBLE.
		if(ll__username.getVisibility()!= View.GONE){
			username = et_username.getText().toString().trim();
		}
		// A blank username stops the request before any network check.
		if (StringUtil.isBlank(username)) {
			ToastUtil.showLongToast(getApplicationContext(),
					getString(R.string.register_page_pls_enter_username));
		} else if (!checkNetwork()) {
			ToastUtil.showLongToast(App.getInstance(),
					R.string.net_is_not_available_text);
		} else {
			// No progress dialog is shown for this request, which is why onFailure passes null as
			// the dialog.
			EhHttpUtils.post(url, new HttpCallback() {
				@Override
				public void onSuccess(String result) {
					checkValidateResult(result);
				}

				@Override
				public void onFailure(HttpException exception, String message) {
					CopterUtil.newInstance().dimiss(message, null, getApplicationContext());
				}
			}, username, "2", "1");
		}
	}
	
	/**
	 * 验证码发送结果验证
	 * @param code
	 */
	private void checkValidateResult(String code) {
		// Four codes have their own messages. Any other code, for example "-3", is inserted into
		// the user_validate_status_minus_3 text with String.format.
		if (StringUtil.equals("1", code)) {
			ToastUtil.showLongToast(getApplicationContext(),
					getString(R.string.user_validate_status_1));
		} else if (StringUtil.equals("0", code)) {
			ToastUtil.showLongToast(getApplicationContext(),getString(R.string.userDonnotExits));
		} else if (StringUtil.equals("-1", code)) {
			ToastUtil.showLongToast(getApplicationContext(),
					getString(R.string.user_validate_status_minus_1));
		} else if (StringUtil.equals("-2", code)) {
			ToastUtil.showLongToast(getApplicationContext(),
					getString(R.string.user_validate_status_minus_2));
		} else {
			ToastUtil.showLongToast(getApplicationContext(),
					String.format(
							getString(R.string.user_validate_status_minus_3),
							code));
		}
	}
	
	
	/**
	 * 修改密码成功
	 */
	private void changePasswordSuccess(){
		// If building or showing the dialog throws, the error is only logged and the user stays on
		// this screen with no confirmation.
		try {
			DialogMessage message= new DialogMessage();
			message.setTitle(getString(R.string.find_pw_page_change_pw_success_title));
			message.setMessage(getString(R.string.find_pw_page_change_pw_success_msg));
			message.setBtnRightTile(getString(R.string.go_to_login_page_text));
			message.setBtnRightListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Closing is the dialog button's only action, which returns the user to
					// whatever screen opened this one.
					finish();
				}
			});
			PromptDialog promptDialog = new PromptDialog(this,message);
			promptDialog.show();
		} catch (Exception e) {
			LogUtils.d(e.getMessage());
		}
	}
	
	/**
	 * 数据验证
	 */
	private boolean check() {
		boolean flag = false;
		if(ll__username.getVisibility()==View.VISIBLE){
			username = et_username.getText().toString().trim();
		}
		// All values are trimmed before they are checked, so " abc" and "abc" count as matching
		// passwords.
		password = et_password.getText().toString().trim();
		confirmPassword = et_confirm_password.getText().toString().trim();
		authcode = et_authcode.getText().toString().trim();
		// Checks run in order and stop at the first failure with a single toast. The network is
		// checked last, so input errors are reported even when offline.
		if (StringUtil.isBlank(username)) {
			ToastUtil.showLongToast(getApplicationContext(),
					getString(R.string.register_page_pls_enter_username));
		} else if (StringUtil.isBlank(password)) {
			ToastUtil.showLongToast(getApplicationContext(),
					getString(R.string.register_page_pls_enter_pw));
		} else if (StringUtil.isBlank(confirmPassword)) {
			ToastUtil.showLongToast(getApplicationContext(),
					getString(R.string.register_page_pls_enter_confirm_pw));
		} else if (!StringUtil.equals(password, confirmPassword)) {
			ToastUtil.showLongToast(getApplicationContext(),
					getString(R.string.register_page_pw_not_confirm));
		} else if (StringUtil.isBlank(authcode)) {
			ToastUtil.showLongToast(getApplicationContext(),
					getString(R.string.register_page_pls_enter_authcode));
		} else if (!checkNetwork()) {
			ToastUtil.showLongToast(App.getInstance(),
					R.string.net_is_not_available_text);
		} else {
			flag = true;
		}
		// True only when every field is filled, both passwords match and the network is available.
		return flag;
	}
	
	
	private void initProgressDialog(){
		dialog = new ProgressDialog(this);  
		// Touches outside the dialog do not close it, so it stays up until CopterUtil.dimiss is
		// called on it.
		dialog.setCanceledOnTouchOutside(false);  
		dialog.setMessage(getString(R.string.modifying));
	}
}
