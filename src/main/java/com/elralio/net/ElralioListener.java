/*
 * Groups the callback interfaces through which a screen hears from UserClass, whose public fields
 * hold one instance of each. Most methods share a name with an EhEvent value. Their arguments are
 * plain strings, indexes into UserClass's lists, and its enums.
 */
package com.elralio.net;

import com.elralio.net.UserClass.FileOBJ;
import com.elralio.net.UserClass.FileType;
import com.elralio.net.UserClass.LoginState;
import com.elralio.net.UserClass.RequestStatus;
import com.elralio.net.UserClass.TUDPDataEh;

//----界面层监听器：UserClass 的每个字段一个，由 MyHandler 在主线程上调用----//
public class ElralioListener {

	public interface LoginListener {
		/**
		 * UserClass raises UserLogin with LoginOtherError when the socket cannot open, with the
		 * LoginState named in the server's line otherwise, and with LoginDropped when a logged-in
		 * connection ends.
		 */
		void UserLogin(LoginState state, String reason);

		/**
		 * UserClass raises this event only after FriendList has been replaced by the entries of a
		 * FriendList line.
		 */
		void RefreshFriendListCompleted();

		/**
		 * UserClass posts NetError when writing a line to the socket throws.
		 */
		void NetError();
	}

	public interface UserStateListener {
		/**
		 * UserClass reports both states through one UserStateChange event; there the entry's
		 * userIndex is its FriendList position, or -1 for an id not in the list.
		 */
		void UserOnline(int index, String NickName, String ID);

		void UserOffline(int index, String NickName);
	}

	public interface MessageListener {
		void TextMessage(String SendUserID, String SendTime, String Context);

		void CommandArrival(String SendUserID, String Command, String ComValue);
	}

	public interface FileTranslateListener {
		/**
		 * UserClass's StartSendFile event parses its first field as a SendFileList index and
		 * starts streaming that file on the writer thread.
		 */
		void StartSendFile(int i, FileType FileType);

		void FileSendRefused(int FileIndex, String RevUserID, String SendFilename);

		void FileSendProgress(int FileIndex, float FileSendProgress, float Speed);

		void FileSendFinish(int i, String RevUserID, String SendFilename);

		/**
		 * In the ReceiveFileConfim event the FileOBJ is the RevFileList entry just added, whose
		 * bytes are written under revFileDir as FileData lines arrive.
		 */
		void ReceiveFileConfim(FileOBJ fileOBJ);

		void StartRevFile(int i);

		/**
		 * For the receive-side events, the index is the file's position in RevFileList, looked up
		 * with indexOf when the event is delivered.
		 */
		void FileRevProgress(int FileIndex, float FileSendProgress, float Speed);

		void FileRevFinish(int i, String SendUserID, String RevFilename);
	}

	public interface FriendsListener {
		void RequestAddFriend(String SendUserID, String SendUserName);

		void RefuseAddFriend(String SendUserID, String SendUserNick);

		void UserNotExist(String ID);

		void AddedFriend(String SendUserID);

		void FriendDel(String ID);

		/**
		 * UserClass has separate DelFriendSuccess and DelFriendFail events; this one method
		 * carries the outcome as a flag.
		 */
		void DelFriendStatus(String id, boolean status);
	}

	public interface LocationListener {
		/**
		 * The GetUserLocation and GetUserNewTrack events carry latitude, longitude and altitude,
		 * parsed from the line's third to fifth fields into a TUDPDataEh.
		 */
		void GetUserLocation(String FriendID, TUDPDataEh data);

		void RequestUserLoction();

		void RemoveUserLocation(String FriendID);

		void GetUserTrack(String FriendID);

		void GetUserNewTrack(String FriendID, TUDPDataEh data);

		void GetUserNewTrackEnd(String FriendID);
	}

	public interface GhostCommandListener {
		void RequestGhostUnlock(String FriendID, RequestStatus status);

		void RequestGhostLock(String FriendID, RequestStatus status);

		void RequestGhostTakeoff(String FriendID, RequestStatus status);

		void RequestGhostReturn(String FriendID, RequestStatus status);

		void RequestGhostLand(String FriendID, RequestStatus status);

		void RequestGhostHover(String FriendID, RequestStatus status);

		void RequestGhostUpDown(String FriendID, int value);

		void RequestGhostRotation(String FriendID, int value);

		void RequestGimbalPitch(String FriendID, int value);

		void RequestGimbalRoll(String FriendID, int value);

		void RequestGhostCommand(String FriendID, double lat, double lng);

		void RequestGhostHeartbeat(String FriendID);
	}

	public interface GhostUserLinkListener {
		void LinkShareBrowse(String FriendID, RequestStatus status);

		void LinkShareControl(String FriendID, RequestStatus status);

		void LinkRequestBrowse(String FriendID, RequestStatus status);

		void LinkRequestControl(String FriendID, RequestStatus status);
	}
}
