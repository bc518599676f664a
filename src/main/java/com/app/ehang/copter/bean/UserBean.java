package com.app.ehang.copter.bean;

import com.app.ehang.copter.utils.GsonUtil;
import com.app.ehang.copter.utils.PreferenceUtil;
import com.app.ehang.copter.utils.StringUtil;

/**
 * The logged-in user, kept in the preferences. The id is stored as "chatId userName": the first
 * part logs in to the chat server, the second identifies the user to the app server.
 */
public class UserBean {

	private static final String USER_KEY = "UserBean";

	private String id;
	private String password;

	/**
	 * The stored user, or null when nobody has logged in.
	 */
	public static UserBean getUser() {
		String json = PreferenceUtil.getString(USER_KEY);
		if (StringUtil.isBlank(json)) {
			return null;
		}
		return GsonUtil.getGson().fromJson(json, UserBean.class);
	}

	/**
	 * Stores this user as the logged-in one.
	 */
	public void save() {
		PreferenceUtil.putString(USER_KEY, GsonUtil.getGson().toJson(this));
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * The first part of the id: the id on its own when it has one part.
	 */
	public String getSimpleId() {
		if (id == null) {
			return null;
		}
		return id.split(" ")[0];
	}
}
