package com.app.ehang.copter.bean;

/**
 * A user found by the search (JSON from SEARCH_USER_URL). A list row shows two: the second one is
 * held in friendBean.
 */
public class FriendBean {

	private String id;
	private String nick;
	private String location;
	private transient FriendBean friendBean;

	public FriendBean() {
	}

	public String getId() {
		return id;
	}

	public String getNick() {
		return nick;
	}

	public String getLocation() {
		return location;
	}

	public FriendBean getFriendBean() {
		return friendBean;
	}

	public void setFriendBean(FriendBean friendBean) {
		this.friendBean = friendBean;
	}
}
