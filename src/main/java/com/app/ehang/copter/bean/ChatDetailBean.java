/*
 * A mutable record of one chat message. It is built either by the full constructor or by the
 * no-argument constructor plus setters. The row id is never set by a constructor and stays 0 until
 * setId. getUser looks up the partner in the shared network client's friend list on every call
 * instead of caching it.
 */
package com.app.ehang.copter.bean;

import com.app.ehang.copter.utils.CopterUtil;
import com.elralio.net.UserClass;

import java.util.Date;

/**
 * One chat message, stored in the local database (DataBaseThread 1000 and 1001). type: 0 sent, 1
 * received; detailType: 2 text, 3 image.
 */
public class ChatDetailBean {

	private int id;
	private String myId;
	private String userId;
	private String content;
	private Date date;
	private int type;
	private int detailType;

	public ChatDetailBean() {
	}

	public ChatDetailBean(String myId, String userId, String content, Date date, int type, int detailType) {
		this.myId = myId;
		this.userId = userId;
		this.content = content;
		this.date = date;
		this.type = type;
		this.detailType = detailType;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getMyId() {
		return myId;
	}

	public void setMyId(String myId) {
		this.myId = myId;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getDetailType() {
		return detailType;
	}

	public void setDetailType(int detailType) {
		this.detailType = detailType;
	}

	/**
	 * The chat partner: the friend-list entry with userId, or a new entry for that id.
	 */
	public UserClass.UserProperty getUser() {
		for (UserClass.UserProperty user : CopterUtil.newInstance().getElralioNet().FriendList) {
			// Friend entries with a null id are skipped. A null userId matches no entry, because
			// equals(null) is false.
			if (user.getUserID() != null && user.getUserID().equals(userId)) {
				return user;
			}
		}
		// For an id not in the friend list, including a null userId, a UserProperty built from the
		// id is returned, so the result is never null.
		return new UserClass.UserProperty(userId);
	}

	@Override
	public String toString() {
		return "ChatDetailBean [id=" + id + ", myId=" + myId + ", userId=" + userId + ", content="
				+ content + ", date=" + date + ", type=" + type + ", detailType=" + detailType + "]";
	}
}
