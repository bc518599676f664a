/*
 * Loads, edits and saves the logged-in user's profile on the app server, with every request keyed
 * by the chat client's own id, read once in onCreate. onCreate posts GET_PROFILE and fills the
 * fields from the JSON answer. Save sends the trimmed nick, location and sex as JSON to
 * UPDATE_PROFILE. The portrait button opens the gallery, and onActivityResult uploads the picked
 * file and then shows it. Each request shows a transport failure as a toast with the callback's
 * message.
 */
package com.app.ehang.copter.activitys;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.app.ehang.copter.R;
import com.app.ehang.copter.activitys.base.BaseActivity;
import com.app.ehang.copter.bean.ProfileBean;
import com.app.ehang.copter.utils.AuthCodeUtil;
import com.app.ehang.copter.utils.CopterUtil;
import com.app.ehang.copter.utils.GsonUtil;
import com.app.ehang.copter.utils.PropertiesUtils;
import com.app.ehang.copter.utils.StringUtil;
import com.app.ehang.copter.utils.ToastUtil;
import com.app.ehang.copter.utils.http.EhHttpUtils;
import com.app.ehang.copter.utils.http.HttpCallback;
import com.google.gson.JsonParseException;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.io.File;

/**
 * 个人资料: shows the logged-in user's profile from the app server (GET_PROFILE), saves the
 * edited nick, sex and location (UPDATE_PROFILE) and uploads a new portrait (POST_PICTURE_URL),
 * shown from PORTRAIT_BASE_URL.
 */
public class ProfileActivity extends BaseActivity {

	@ViewInject(R.id.iv_portrait)
	ImageView iv_portrait;
	@ViewInject(R.id.et_nick)
	EditText et_nick;
	@ViewInject(R.id.et_location)
	EditText et_location;
	@ViewInject(R.id.rb_male)
	RadioButton rb_male;
	@ViewInject(R.id.rb_female)
	RadioButton rb_female;
	@ViewInject(R.id.tv_last_location)
	TextView tv_last_location;
	@ViewInject(R.id.tv_last_time)
	TextView tv_last_time;

	String id;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_profile);
		ViewUtils.inject(this);
		// Kept in a field because the save request and the portrait upload send the same id.
		id = CopterUtil.newInstance().getElralioNet().getMyID();
		EhHttpUtils.post(PropertiesUtils.GET_PROFILE.value(), new HttpCallback() {
			@Override
			public void onSuccess(String result) {
				try {
					// A body that does not parse into ProfileBean is only printed, and the fields
					// stay empty.
					ProfileBean profile = GsonUtil.getGson().fromJson(result, ProfileBean.class);
					if (profile != null) {
						showProfile(profile);
					}
				} catch (JsonParseException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				ToastUtil.showShortToast(getApplicationContext(), msg);
			}
		}, id);
	}

	private void showProfile(ProfileBean profile) {
		et_nick.setText(profile.nick);
		et_location.setText(profile.location);
		(profile.sex == 1 ? rb_female : rb_male).setChecked(true);
		// A blank last location or last time is formatted as an empty string, so the text never
		// shows null.
		tv_last_location.setText(String.format(getString(R.string.profile_last_location_text),
				StringUtil.isBlank(profile.last_location) ? "" : profile.last_location));
		tv_last_time.setText(String.format(getString(R.string.profile_last_time_text),
				StringUtil.isBlank(profile.last_time) ? "" : profile.last_time));
		showPortrait(profile.ico);
	}

	private void showPortrait(String ico) {
		// A blank portrait name skips loading and leaves the current image in place.
		if (!StringUtil.isBlank(ico)) {
			CopterUtil.newInstance().initBitmapUtils().display(iv_portrait,
					PropertiesUtils.PORTRAIT_BASE_URL.value() + ico);
		}
	}

	@Override
	@OnClick({ R.id.btn_back, R.id.btn_save, R.id.btn_portrait })
	public void OnClickEvent(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.btn_save:
			// Constructor order is location, sex, nick; the values are trimmed like the login
			// inputs.
			ProfileBean profile = new ProfileBean(et_location.getText().toString().trim(),
					rb_female.isChecked() ? 1 : 0, et_nick.getText().toString().trim());
			EhHttpUtils.post(PropertiesUtils.UPDATE_PROFILE.value(), new HttpCallback() {
				@Override
				public void onSuccess(String result) {
					// Only the exact answer "1" counts as saved; any other body, an empty one
					// included, shows the failure text.
					ToastUtil.showShortToast(getApplicationContext(), getString(StringUtil.equals("1", result)
							? R.string.profile_save_success_text : R.string.profile_save_failed_text));
				}

				@Override
				public void onFailure(HttpException error, String msg) {
					ToastUtil.showShortToast(getApplicationContext(), msg);
				}
			}, id, GsonUtil.getGson().toJson(profile));
			break;
		case R.id.btn_portrait:
			// Request code 1000 is the one onActivityResult checks for.
			startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), 1000);
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick, a different request code or an answer with no data does nothing.
		if (requestCode == 1000 && resultCode == Activity.RESULT_OK && data != null) {
			String path = CopterUtil.newInstance().getUriPath(data.getData());
			RequestParams params = new RequestParams();
			// The id is sent through AuthCodeUtil.authCode under the key held in the params_keys
			// string, alongside the picked file.
			params.addBodyParameter(getString(R.string.params_keys), AuthCodeUtil.authCode(id));
			params.addBodyParameter("file", new File(path));
			EhHttpUtils.post(PropertiesUtils.POST_PICTURE_URL.value(), params, new HttpCallback() {
				@Override
				public void onSuccess(String result) {
					// The answer is the portrait's new name under PORTRAIT_BASE_URL, "0" on failure.
					if (StringUtil.isBlank(result) || StringUtil.equals("0", result)) {
						ToastUtil.showShortToast(getApplicationContext(), getString(R.string.profile_portrait_failed_text));
					} else {
						ToastUtil.showShortToast(getApplicationContext(), getString(R.string.profile_portrait_success_text));
						// The new portrait is shown at once, without reloading the whole profile.
						showPortrait(result);
					}
				}

				@Override
				public void onFailure(HttpException error, String msg) {
					ToastUtil.showShortToast(getApplicationContext(), msg);
				}
			});
		}
	}
}
