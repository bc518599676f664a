/*
 * Lists the event kinds posted on the event bus to tell screens about login, chat, friend, file
 * transfer, Bluetooth, map, copter setting, compass and crash happenings, each paired with an
 * integer code. The codes run from 1000 upward, except CLOSE_BLUETOOTH_CONNECTINT, which is 10271
 * and sits between 1027 and 1028. Code that picks a reaction names the constant directly, such as
 * the listener that turns network callbacks into MessageEvent posts. No shown code looks a
 * constant up by its code.
 */
package com.app.ehang.copter.event;

public enum EventType {
	USER_LOGIN_SUCCESS(1000), USER_LOGIN_ERROR_NOUSER(1001), USER_DROPPED(1002), USER_LOGIN_ERROR_PW(1003), USER_LOGIN_ERROR_OTHER(
			1004), GET_USER_LOGIN_PW_ERROR(1005), GET_USER_LOGIN_PW_SUCCESS(1006), GET_USER_FRIEND_LIST(
					1007), MESSAGE_RECEIVED(1008), FILE_SEND_PROGRESS(1009), GET_USER_CHAT_RECORD(1010), IMAGE_REV(
			1011), SCROLLVIEW_SCROLL_TO_BOTTOM(
					1012), CHANGE_IMAGE_LEFT(1013), CHANGE_IMAGE_RIGHT(1014), SET_MAP_VIEW(1015), CLOSE_PROGRESS_DIALOG(
							1016), CONNECTION_BLUETOOTH(1017), CONNECTION_BLUETOOTH_SUCCESS(
									1018), CONNECTION_BLUETOOTH_FAILED(
											1019), BLUETOOTH_DISCONNECT(1020), PAIRING(1021), STOP_PAIR(1022), PAIR_SUCCESS(
													1023), CHANGE_MAP_TYPE_SATELLITE(
															1024), CHANGE_MAP_TYPE_NORMAL(1025), WRITE_COPTER_PID(
																	1026), CLOSE_BLUETOOTH_DIALOG(1027), CLOSE_BLUETOOTH_CONNECTINT(
																			10271), CHANGE_ACTIVITY_LANDSCAPE(
																					1028), CHANGE_ACTIVITY_PORTRAIT(
																							1029), SEND_MESSAGE_TO_UI(
																									1030), READ_COPTER_SETTING(
																											1031), READ_COPTER_SETTING_SUCCESS(
																													1032), SAVE_COPTER_SETTING_SUCCESS(
																															1033), GET_PARAMETER(
																																	1034), WRITE_PARAMETER_DONE(
																																			1035), TEST_MESSAGE(
																																					1036), SET_COPTER_SETTING_DONE(
																																							1037),  GET_COMPASS_DATA(
																																									1038), GET_SENSOR_OFFSET(
																																											1039), GET_FIRMWAREVERSION_FAILED(
																																													1040), SHOW_COMPASS_DIALOG(
																																															1041), DELETE_USER_STATUE(1042),  RECEIVE_MESSAGES(1043), REQUEST_ADD_FRIEND(1044), REFUSE_ADD_FRIEND(1045), ADDED_FRIEND_SUCCESS(1046), SCROLLVIEW_SCROLL_TO_UP(1047), GET_COPTER_DATA(1048), READ_PID_DONE(1049), NONE_UPDATE(1050), GLOBAL_CRASH(1051), COMPASS_AGAIN(1052), COMPASS_FINISH(1053);
	
	/**
	 * The integer code from the constant list; it is not final, so every user of the constant
	 * shares this one mutable value.
	 */
	private int index;

	private EventType(int index) {
		this.index = index;
	}

	public int getIndex() {
		return index;
	}

	/**
	 * Changes the code on the single shared constant for the whole process, so a later getIndex
	 * anywhere returns the new number.
	 */
	public void setIndex(int index) {
		this.index = index;
	}

}
