package com.app.ehang.copter.bean;

import com.elralio.net.UserClass;

/**
 * A friend's unread-message badge: the friend and the count as shown.
 */
public class BadgeBean {

	private UserClass.UserProperty user;
	private String count;

	public BadgeBean(UserClass.UserProperty user, String count) {
		this.user = user;
		this.count = count;
	}

	public UserClass.UserProperty getUser() {
		return user;
	}

	public String getCount() {
		return count;
	}

	public void setCount(String count) {
		this.count = count;
	}
}
