/*
 * Carries the content for a custom dialog: message, title, up to three buttons each with a title
 * and click listener, two Bt flags, and whether a touch outside cancels it. The seven-argument
 * constructor fills the message, title, left and right buttons, and the cancel flag. The center
 * button and both Bt flags can be set only through setters.
 */
package com.app.ehang.copter.bean;

import android.view.View.OnClickListener;

/**
 *自定义dialog 内容,设置左右按钮顺序不要设置反了
 */
public class DialogMessage {
	private String message;
	private String title;
	/**
	 * Title of the right button; its getter and setter keep the same Tile spelling.
	 */
	private String btnRightTile;
	private String btnLeftTitle;
	private String btnCenterTitle;
	private OnClickListener btnLeftListener;
	private OnClickListener btnRightListener;
	private OnClickListener btnCenterListener;
	/**
	 * Starts false and changes only through setIsAutoConnectBt; neither constructor sets it.
	 */
	private boolean isAutoConnectBt=false;
	/**
	 * Starts false and changes only through setIsAutoSearchBt.
	 */
	private boolean isAutoSearchBt=false;
	/**
	 * Left false by the no-argument constructor unless set later.
	 */
	private boolean canceledOnTouchOutside;

	public DialogMessage() {
	}

	/**
	 * Arguments run message, title, left title, right title, left listener, right listener.
	 * Passing the right button first would put its title and action on the left.
	 */
	public DialogMessage(String message ,String title,String btnLeftTile,String btnRightTile,
						 OnClickListener btnLeftListener ,OnClickListener btnRightListener,boolean canceledOnTouchOutside) {
		this.message = message;
		this.title=title;
		this.btnLeftTitle=btnLeftTile;
		this.btnRightTile=btnRightTile;
		this.btnLeftListener=btnLeftListener;
		this.btnRightListener=btnRightListener;
		this.canceledOnTouchOutside=canceledOnTouchOutside;

	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getBtnRightTile() {
		return btnRightTile;
	}

	public void setBtnRightTile(String btnRightTile) {
		this.btnRightTile = btnRightTile;
	}

	public OnClickListener getBtnLeftListener() {
		return btnLeftListener;
	}

	public void setBtnLeftListener(OnClickListener btnLeftListener) {
		this.btnLeftListener = btnLeftListener;
	}

	public OnClickListener getBtnRightListener() {
		return btnRightListener;
	}

	public void setBtnRightListener(OnClickListener btnRightListener) {
		this.btnRightListener = btnRightListener;
	}

	public boolean isCanceledOnTouchOutside() {
		return canceledOnTouchOutside;
	}

	public void setCanceledOnTouchOutside(boolean canceledOnTouchOutside) {
		this.canceledOnTouchOutside = canceledOnTouchOutside;
	}

	public String getBtnCenterTitle() {
		return btnCenterTitle;
	}

	public void setBtnCenterTitle(String btnCenterTitle) {
		this.btnCenterTitle = btnCenterTitle;
	}

	public OnClickListener getBtnCenterListener() {
		return btnCenterListener;
	}

	public void setBtnCenterListener(OnClickListener btnCenterListener) {
		this.btnCenterListener = btnCenterListener;
	}

	public String getBtnLeftTitle() {
		return btnLeftTitle;
	}

	public void setBtnLeftTitle(String btnLeftTitle) {
		this.btnLeftTitle = btnLeftTitle;
	}

	public boolean isAutoConnectBt() {
		return isAutoConnectBt;
	}

	/**
	 * The setter name adds Is while the getter is isAutoConnectBt, so bean tools that pair
	 * accessors by name may not match them.
	 */
	public void setIsAutoConnectBt(boolean isAutoConnectBt) {
		this.isAutoConnectBt = isAutoConnectBt;
	}

	public boolean isAutoSearchBt() {
		return isAutoSearchBt;
	}

	public void setIsAutoSearchBt(boolean isAutoSearchBt) {
		this.isAutoSearchBt = isAutoSearchBt;
	}
}
