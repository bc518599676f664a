/*
 * Runs on the thread that owns this Handler and turns each posted Message, whose obj must be a
 * MyEventsOBJ, into a call on one of the listener fields of the UserClass given at construction.
 * The event kind in ehEvent picks the listener and method. String arguments arrive in sArg and
 * object arguments in oArg. Each callback is skipped when its listener field is null, so such
 * events are dropped, not queued. For file progress events it first reads the shared send or
 * receive file list to work out percentage and speed.
 */
package com.elralio.net;

import android.os.Handler;
import android.os.Message;

import com.elralio.net.UserClass.FileOBJ;
import com.elralio.net.UserClass.FileType;
import com.elralio.net.UserClass.LoginState;
import com.elralio.net.UserClass.MyEventsOBJ;
import com.elralio.net.UserClass.RequestStatus;
import com.elralio.net.UserClass.TUDPDataEh;

import java.io.IOException;

//----用于将网络层事件分发给界面层监听器----//
public class MyHandler extends Handler {

	/**
	 * The network object whose listener fields and file lists are read on every message, so a
	 * listener set or replaced later takes effect from the next message on.
	 */
	UserClass mynet;

	public MyHandler(UserClass data) {
		mynet = data;
	}

	@Override
	public void handleMessage(Message msg) {//手机客户端监听消息事件
		MyEventsOBJ tmpEvent;
		// The cast expects every sender to put a MyEventsOBJ in obj; any other type throws
		// ClassCastException, and a null obj makes the switch below throw NullPointerException.
		tmpEvent = (MyEventsOBJ) msg.obj;
		// Event kinds not listed in this switch fall through it with no callback.
		switch (tmpEvent.ehEvent) {
		case UserLogin:
			// Only LoginOk passes a value (sArg[0]); the other listed login states pass an empty
			// string, and an unlisted state produces no callback.
			switch (tmpEvent.userLoginState) {
			case LoginNoUser:
				if(mynet.LoginListener != null)
				mynet.LoginListener.UserLogin(LoginState.LoginNoUser, "");
				break;
			case LoginOk:
				if(mynet.LoginListener != null)
				mynet.LoginListener.UserLogin(LoginState.LoginOk, tmpEvent.sArg[0]);
				break;
			case LoginPwdError:
				if(mynet.LoginListener != null)
				mynet.LoginListener.UserLogin(LoginState.LoginPwdError, "");
				break;
			case LoginOtherError:
				if(mynet.LoginListener != null)
				mynet.LoginListener.UserLogin(LoginState.LoginOtherError, "");
				break;
			case LoginDropped:
				if(mynet.LoginListener != null)
				mynet.LoginListener.UserLogin(LoginState.LoginDropped, "");
				break;
			}
			break;
		case CommandArrival:
			if(mynet.MessageListener != null)
			mynet.MessageListener.CommandArrival(tmpEvent.sArg[0],tmpEvent.sArg[1], tmpEvent.sArg[2]);
			break;
		case TextMessage:
			if(mynet.MessageListener != null)
			mynet.MessageListener.TextMessage(tmpEvent.sArg[0], tmpEvent.sArg[1], tmpEvent.sArg[2]);
			break;
		case UserStateChange:
			// userOnline chooses between the two callbacks, and only the online one receives the
			// IP.
			if (tmpEvent.tUserProperty.userOnline) {
				if(mynet.UserStateListener != null)
				mynet.UserStateListener.UserOnline(tmpEvent.tUserProperty.userIndex, tmpEvent.tUserProperty.userNick, tmpEvent.tUserProperty.userIP);
			} else {
				if(mynet.UserStateListener != null)
				mynet.UserStateListener.UserOffline(tmpEvent.tUserProperty.userIndex, tmpEvent.tUserProperty.userNick);
			}
		break;
		case RefreshFriendListCompleted:
			// Completion of the friend-list refresh goes to the login listener, not to the friends
			// listener.
			if(mynet.LoginListener != null)
			mynet.LoginListener.RefreshFriendListCompleted();
			break;
		case RequestAddFriend:
			if(mynet.FriendsListener != null)
			mynet.FriendsListener.RequestAddFriend(tmpEvent.sArg[0], tmpEvent.sArg[1]);// 用户ID，用户昵称
			break;
		case RefuseAddFriend:
			if(mynet.FriendsListener != null)
			mynet.FriendsListener.RefuseAddFriend(tmpEvent.sArg[0], tmpEvent.sArg[1]);//参数-（用户ID，用户昵称）
			break;
		case UserNotExist:
			if(mynet.FriendsListener != null)
			mynet.FriendsListener.UserNotExist(tmpEvent.sArg[0]);//参数-被查询的用户ID
			break;
		case AddedFriend:
			if(mynet.FriendsListener != null)
			mynet.FriendsListener.AddedFriend(tmpEvent.sArg[0]);//参数-被恢复为好友的FriendIndex
			break;
		case FriendDel:
			if(mynet.FriendsListener != null)
			mynet.FriendsListener.FriendDel(tmpEvent.sArg[0]);//参数-被删除的FriendIndex
			break;
		case DelFriendSuccess:
			if(mynet.FriendsListener != null)
			mynet.FriendsListener.DelFriendStatus(tmpEvent.sArg[0], true);//参数-（删除的FriendID，删除状态）
			break;
		case DelFriendFail:
			if(mynet.FriendsListener != null)
			mynet.FriendsListener.DelFriendStatus(tmpEvent.sArg[0], false);//参数-（删除的FriendID，删除状态）
			break;
		case FileSendProgress:
			int tmpFileIndex = 0;
			FileOBJ tmpFileobj;
			float SendPer = 0F;
			float SendSpeed = 0F;
			// sArg[0] holds the file index as text; it is parsed here outside the try and parsed
			// again for the callback, so a non-numeric value throws NumberFormatException out of
			// this method.
			tmpFileIndex = Integer.parseInt(tmpEvent.sArg[0]);
				tmpFileobj = mynet.SendFileList.get(tmpFileIndex);
				try {
					// Percentage is the bytes already read over the total length. Example:
					// FileLength "1000" with available() 250 gives (1000-250)/1000*100 = 75.0, and
					// the float cast before dividing keeps the fraction.
					SendPer = (float) (Long.parseLong(tmpFileobj.FileLength)
							- tmpFileobj.tmpFileInputStream.available())
							/ Long.parseLong(tmpFileobj.FileLength) * 100F;
					
					// Long division, so the speed is whole bytes per millisecond with the fraction
					// dropped before it is stored as a float. If no time has passed, it counts as 1 ms.
					SendSpeed = (Long.parseLong(tmpFileobj.FileLength) - tmpFileobj.tmpFileInputStream
						              .available()-tmpFileobj.StartLength)
					              / Math.max(1, System.currentTimeMillis()-tmpFileobj.StartTime);
						
				} catch (NumberFormatException e) {
					// After a parse or stream error, the values still at 0 are reported below, so
					// the listener gets 0% and speed 0 instead of no callback.
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			if(mynet.FileTranslateListener != null)
			mynet.FileTranslateListener.FileSendProgress(Integer.parseInt(tmpEvent.sArg[0]), SendPer, SendSpeed);
			break;
		case FileRevProgress:
			float RevicePer;
			float ReviceSpeed;
			RevicePer = 0F;
			ReviceSpeed = 0F;
			// Unlike the send path, an empty receive list skips the whole event, callback
			// included.
			if (mynet.RevFileList.size() > 0) {
				tmpFileIndex = Integer.parseInt(tmpEvent.sArg[0]);
					tmpFileobj = mynet.RevFileList.get(tmpFileIndex);
					
					try {
						// Percentage is CurrLength over FileLength as doubles; for example
						// CurrLength "512" and FileLength "2048" give 25.0.
						RevicePer = (float) ((Double.parseDouble(tmpFileobj.CurrLength) / Double.parseDouble(tmpFileobj.FileLength)) * 100);
						// Speed is the bytes received since StartTime per millisecond, truncated
						// to a whole number by the int cast; 5000 bytes over 2000 ms gives 2.
						ReviceSpeed = (int) (Double.parseDouble(tmpFileobj.CurrLength) / (System.currentTimeMillis()-tmpFileobj.StartTime));
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}

				if(mynet.FileTranslateListener != null)
				mynet.FileTranslateListener.FileRevProgress(Integer.parseInt(tmpEvent.sArg[0]), RevicePer,ReviceSpeed);
			}
			break;

		case FileSendFinish:
			if(mynet.FileTranslateListener != null)
			mynet.FileTranslateListener.FileSendFinish(Integer.parseInt(tmpEvent.sArg[0]),tmpEvent.sArg[1], tmpEvent.sArg[2]);
			break;
		case FileRevFinish:
			if(mynet.FileTranslateListener != null)
			mynet.FileTranslateListener.FileRevFinish(Integer.parseInt(tmpEvent.sArg[0]), tmpEvent.sArg[1], tmpEvent.sArg[2]);
			break;

		case ReceiveFileConfim:
			FileType tmpFileType = null;
			// The first character of FileModDate maps 'F' to data, 'P' to picture and 'V' to
			// video, and any other character leaves the type null; an empty FileModDate throws
			// StringIndexOutOfBoundsException before the listener is called.
			switch (((FileOBJ)tmpEvent.oArg[0]).FileModDate.charAt(0)) {
				case 'F':
					tmpFileType = FileType.DataFile;
					break;
				case 'P':
					tmpFileType = FileType.PicFile;		
					break;
				case 'V':
					tmpFileType = FileType.VideoFile;
					break;
			}
			if(mynet.FileTranslateListener != null)
				mynet.FileTranslateListener.ReceiveFileConfim((FileOBJ)tmpEvent.oArg[0]);
			break;
		case FileSendRefused:
			if(mynet.FileTranslateListener != null)
			mynet.FileTranslateListener.FileSendRefused(Integer.parseInt(tmpEvent.sArg[0]), tmpEvent.sArg[1], tmpEvent.sArg[2]);
			break;
		case StartSendFile:
			FileType tmpFileType1 = null;
			// Same first-character mapping, applied to sArg[1]; the result, null for anything
			// other than F, P or V, is passed to StartSendFile with the parsed index.
			switch (tmpEvent.sArg[1].charAt(0)) {
				case 'F':
					tmpFileType1 = FileType.DataFile;
					break;
				case 'P':
					tmpFileType1 = FileType.PicFile;		
					break;
				case 'V':
					tmpFileType1 = FileType.VideoFile;
					break;
			}
			if(mynet.FileTranslateListener != null)
				mynet.FileTranslateListener.StartSendFile(Integer.parseInt(tmpEvent.sArg[0]), tmpFileType1);
			break;
		case StartRevFile:
			FileType tmpFileType2 = null;
			switch (tmpEvent.sArg[1].charAt(0)) {
				case 'F':
					tmpFileType2 = FileType.DataFile;
					break;
				case 'P':
					tmpFileType2 = FileType.PicFile;		
					break;
				case 'V':
					tmpFileType2 = FileType.VideoFile;
					break;
			}
			if(mynet.FileTranslateListener != null)
				mynet.FileTranslateListener.StartRevFile(Integer.parseInt(tmpEvent.sArg[0]));
			break;
		case GetUserLocation:
			 // oArg[0] acts as a marker: only when its text is "$" are oArg[1] (the friend ID, as
			 // text) and oArg[2] (a TUDPDataEh) passed on, and any other value drops the event. A
			 // null oArg[0] throws NullPointerException from toString.
			 if (("$".equals(tmpEvent.oArg[0].toString()))) {
			 String FriendID = tmpEvent.oArg[1].toString();
				if(mynet.LocationListener != null)
			     mynet.LocationListener.GetUserLocation(FriendID, (TUDPDataEh)tmpEvent.oArg[2]);
			 }
			break;
		case RequestUserLoction:
			if(mynet.LocationListener != null)
			mynet.LocationListener.RequestUserLoction();
			break;
		case RemoveUserLocation:
			if(mynet.LocationListener != null)
			mynet.LocationListener.RemoveUserLocation(tmpEvent.sArg[0]);
			break;
		case NetError:
			if(mynet.LoginListener != null)
			mynet.LoginListener.NetError();
			break;
		case GetUserTrack:
			if(mynet.LocationListener != null)
			mynet.LocationListener.GetUserTrack(tmpEvent.sArg[0]);
			break;
		case GetUserNewTrack:
			// Same "$" marker check and argument layout as GetUserLocation.
			if(("$".equals(tmpEvent.oArg[0].toString()))){
				String FriendID = tmpEvent.oArg[1].toString();
				if(mynet.LocationListener != null)
				mynet.LocationListener.GetUserNewTrack(FriendID, (TUDPDataEh)tmpEvent.oArg[2]);
			}
			break;
		case GetUserNewTrackEnd:
			String FriendID = tmpEvent.sArg[0].toString();
			if(mynet.LocationListener != null)
				mynet.LocationListener.GetUserNewTrackEnd(FriendID);
			break;
		case RequestGhostUnlock:
			if(mynet.GhostCommandListener != null) {
				try {
					// sArg[1] must exactly match a RequestStatus constant name; otherwise valueOf
					// throws IllegalArgumentException, which the catch below only prints, so the
					// event is dropped. The same catch also absorbs any exception thrown by the
					// listener itself.
					mynet.GhostCommandListener.RequestGhostUnlock(tmpEvent.sArg[0],
							RequestStatus.valueOf(tmpEvent.sArg[1]));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			break;
		case RequestGhostLock:
			if(mynet.GhostCommandListener != null) {
				try {
					// Same RequestStatus parsing and catch as the unlock request; only the
					// callback differs.
					mynet.GhostCommandListener.RequestGhostLock(tmpEvent.sArg[0],
							RequestStatus.valueOf(tmpEvent.sArg[1]));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			break;
		case RequestGhostTakeoff:
			if(mynet.GhostCommandListener != null) {
				try {
					mynet.GhostCommandListener.RequestGhostTakeoff(tmpEvent.sArg[0],
							RequestStatus.valueOf(tmpEvent.sArg[1]));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			break;
		case RequestGhostReturn:
			if(mynet.GhostCommandListener != null) {
				try {
					mynet.GhostCommandListener.RequestGhostReturn(tmpEvent.sArg[0],
							RequestStatus.valueOf(tmpEvent.sArg[1]));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			break;
		case RequestGhostLand:
			if(mynet.GhostCommandListener != null) {
				try {
					mynet.GhostCommandListener.RequestGhostLand(tmpEvent.sArg[0],
							RequestStatus.valueOf(tmpEvent.sArg[1]));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			break;
		case RequestGhostHover:
			if(mynet.GhostCommandListener != null) {
				try {
					mynet.GhostCommandListener.RequestGhostHover(tmpEvent.sArg[0],
							RequestStatus.valueOf(tmpEvent.sArg[1]));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			break;
		case RequestGhostUpDown:
			if(mynet.GhostCommandListener != null) {
				try {
					// sArg[1] is parsed as a decimal int; NumberFormatException is caught apart
					// from other exceptions, but both branches only print the stack trace.
					mynet.GhostCommandListener.RequestGhostUpDown(tmpEvent.sArg[0],
							Integer.parseInt(tmpEvent.sArg[1]));
				} catch (NumberFormatException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			break;
		case RequestGhostRotation:
			if(mynet.GhostCommandListener != null) {
				try {
					mynet.GhostCommandListener.RequestGhostRotation(tmpEvent.sArg[0],
							Integer.parseInt(tmpEvent.sArg[1]));
				} catch (NumberFormatException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			break;
		case RequestGimbalPitch:
			if(mynet.GhostCommandListener != null) {
				try {
					// Same int parsing as the up-down and rotation requests, applied to the gimbal
					// pitch value.
					mynet.GhostCommandListener.RequestGimbalPitch(tmpEvent.sArg[0],
							Integer.parseInt(tmpEvent.sArg[1]));
				} catch (NumberFormatException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			break;
		case RequestGimbalRoll:
			if(mynet.GhostCommandListener != null) {
				try {
					mynet.GhostCommandListener.RequestGimbalRoll(tmpEvent.sArg[0],
							Integer.parseInt(tmpEvent.sArg[1]));
				} catch (NumberFormatException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			break;
		case RequestGhostCommand:
			if(mynet.GhostCommandListener != null) {
				try {
					// Both sArg[1] and sArg[2] are parsed as doubles, and a failure in either one
					// skips the callback entirely.
					mynet.GhostCommandListener.RequestGhostCommand(tmpEvent.sArg[0],
							Double.parseDouble(tmpEvent.sArg[1]),
							Double.parseDouble(tmpEvent.sArg[2]));
				} catch (NumberFormatException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			break;
		case RequestGhostHeartbeat:
			if(mynet.GhostCommandListener != null) {
				try {
					// The heartbeat carries only the ID in sArg[0]; the catch is there only for
					// exceptions thrown by the listener.
					mynet.GhostCommandListener.RequestGhostHeartbeat(tmpEvent.sArg[0]);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			break;
		case LinkShareBrowse:
			if(mynet.GhostUserLinkListener != null) {
				try {
					// Link events use the same RequestStatus parsing as the Ghost requests but go
					// to the user link listener.
					mynet.GhostUserLinkListener.LinkShareBrowse(tmpEvent.sArg[0],
							RequestStatus.valueOf(tmpEvent.sArg[1]));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			break;
		case LinkShareControl:
			if(mynet.GhostUserLinkListener != null) {
				try {
					mynet.GhostUserLinkListener.LinkShareControl(tmpEvent.sArg[0],
							RequestStatus.valueOf(tmpEvent.sArg[1]));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			break;
		case LinkRequestBrowse:
			if(mynet.GhostUserLinkListener != null) {
				try {
					mynet.GhostUserLinkListener.LinkRequestBrowse(tmpEvent.sArg[0],
							RequestStatus.valueOf(tmpEvent.sArg[1]));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			break;
		case LinkRequestControl:
			if(mynet.GhostUserLinkListener != null) {
				try {
					mynet.GhostUserLinkListener.LinkRequestControl(tmpEvent.sArg[0],
							RequestStatus.valueOf(tmpEvent.sArg[1]));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			break;
		}
	}

}
