package com.elralio.net;

import android.os.Handler;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * 聊天客户端. It talks to the chat server over one TCP connection, one UTF-8 line per message,
 * fields separated by tabs (a backslash, tab or newline inside a field is sent as \\, \t, \n).
 * <p>
 * Client to server: LOGIN id pw | TEXT to text | ADD id (ask, or accept a request from id) |
 * REFUSE id | DEL id | FILE to index name length kind | DATA to index base64 | END to index.
 * <p>
 * Server to client: the first field is the name of an {@link EhEvent}, the rest are its sArg,
 * for example "TextMessage from yyyy/MM/dd&nbsp;HH:mm:ss text" or "UserLogin LoginOk nick"
 * (there the second field is the LoginState). Three more lines keep the lists up to date:
 * "FriendList" followed by id, nick, online (1/0), ip, validate for each entry, and "FileData from
 * index base64" / "FileEnd from index" for a file announced by "ReceiveFileConfim from index name
 * length kind".
 * <p>
 * Every event reaches MyHandler on the thread whose looper the handler is bound to, after the lists
 * here have been updated on that same thread.
 */
public class UserClass {

	public enum LoginState {
		LoginNoUser, LoginOk, LoginPwdError, LoginOtherError, LoginDropped
	}

	public enum FileType {
		DataFile, PicFile, VideoFile
	}

	public enum RequestStatus {
		Request, Agree, Refuse
	}

	public enum EhEvent {
		UserLogin, CommandArrival, TextMessage, UserStateChange, RefreshFriendListCompleted,
		RequestAddFriend, RefuseAddFriend, UserNotExist, AddedFriend, FriendDel, DelFriendSuccess,
		DelFriendFail, FileSendProgress, FileRevProgress, FileSendFinish, FileRevFinish,
		ReceiveFileConfim, FileSendRefused, StartSendFile, StartRevFile, GetUserLocation,
		RequestUserLoction, RemoveUserLocation, NetError, GetUserTrack, GetUserNewTrack,
		GetUserNewTrackEnd, RequestGhostUnlock, RequestGhostLock, RequestGhostTakeoff,
		RequestGhostReturn, RequestGhostLand, RequestGhostHover, RequestGhostUpDown,
		RequestGhostRotation, RequestGimbalPitch, RequestGimbalRoll, RequestGhostCommand,
		RequestGhostHeartbeat, LinkShareBrowse, LinkShareControl, LinkRequestBrowse,
		LinkRequestControl
	}

	/**
	 * A friend-list entry. validate: 0 friend, 1 asks to be my friend, 2 refused my request. Equal
	 * by id.
	 */
	public static class UserProperty {
		public int userIndex;
		public String userNick;
		public String userIP;
		public boolean userOnline;
		private String userID;
		private int userValidate;

		public UserProperty(String userID) {
			this.userID = userID;
		}

		public String getUserID() {
			return userID;
		}

		public String getUserNick() {
			return userNick;
		}

		public boolean isUserOnline() {
			return userOnline;
		}

		public int getUserValidate() {
			return userValidate;
		}

		public void setUserValidate(int userValidate) {
			this.userValidate = userValidate;
		}

		@Override
		public boolean equals(Object o) {
			return o instanceof UserProperty && (userID == null ? ((UserProperty) o).userID == null
					: userID.equals(((UserProperty) o).userID));
		}

		@Override
		public int hashCode() {
			return userID == null ? 0 : userID.hashCode();
		}
	}

	/**
	 * A file being sent (SendFileList) or received (RevFileList). Lengths are byte counts;
	 * FileModDate starts with the kind: F data, P picture, V video.
	 */
	public static class FileOBJ {
		public String SendUserID;
		public String Filename;
		public String FileLength;
		public String CurrLength = "0";
		public String FileModDate;
		public long StartLength;
		public long StartTime;
		public InputStream tmpFileInputStream;
		OutputStream out;
	}

	public static class MyEventsOBJ {
		public EhEvent ehEvent;
		public LoginState userLoginState;
		public String[] sArg = new String[0];
		public Object[] oArg;
		public UserProperty tUserProperty;
	}

	/**
	 * A position of a friend.
	 */
	public static class TUDPDataEh {
		public double Latitude;
		public double Longitude;
		public double Altitude;
	}

	public ElralioListener.LoginListener LoginListener;
	public ElralioListener.MessageListener MessageListener;
	public ElralioListener.UserStateListener UserStateListener;
	public ElralioListener.FriendsListener FriendsListener;
	public ElralioListener.FileTranslateListener FileTranslateListener;
	public ElralioListener.LocationListener LocationListener;
	public ElralioListener.GhostCommandListener GhostCommandListener;
	public ElralioListener.GhostUserLinkListener GhostUserLinkListener;

	public List<UserProperty> FriendList = new ArrayList<UserProperty>();
	public List<FileOBJ> SendFileList = new ArrayList<FileOBJ>();
	public List<FileOBJ> RevFileList = new ArrayList<FileOBJ>();

	private final String host;
	private final int port;
	private final String revFileDir;
	private Handler handler;
	private volatile Socket socket;
	private Writer out;
	private volatile boolean login = false;
	private String myID;
	private String loginID;

	private final ExecutorService writer = Executors.newSingleThreadExecutor(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "UserClass-writer");
			t.setDaemon(true);
			return t;
		}
	});

	/**
	 * @param revFileDir where received files are written, ending with a separator
	 */
	public UserClass(String host, int port, String revFileDir) {
		this.host = host;
		this.port = port;
		this.revFileDir = revFileDir;
	}

	/**
	 * The handler (MyHandler) that events are delivered to.
	 */
	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	public String getMyID() {
		return myID;
	}

	public boolean isLogin() {
		return login;
	}

	/**
	 * Connects (again) and logs in; the answer comes as a UserLogin event.
	 */
	public void Login(final String UserID, final String Password) {
		writer.execute(new Runnable() {
			@Override
			public void run() {
				close();
				try {
					Socket s = new Socket();
					s.connect(new InetSocketAddress(host, port), 5000);
					out = new OutputStreamWriter(s.getOutputStream(), "UTF-8");
					socket = s;
					loginID = UserID;
					startReader(s);
					write("LOGIN", UserID, Password);
				} catch (IOException e) {
					MyEventsOBJ event = newEvent(EhEvent.UserLogin);
					event.userLoginState = LoginState.LoginOtherError;
					post(event);
				}
			}
		});
	}

	public void SendText(String UserID, String Text) {
		send("TEXT", UserID, Text);
	}

	/**
	 * Asks UserID to be a friend, or accepts UserID's request.
	 */
	public void AddFriend(String UserID) {
		send("ADD", UserID);
	}

	public void RefuseAddFriend(String UserID) {
		send("REFUSE", UserID);
	}

	public void DelFriend(String UserID) {
		send("DEL", UserID);
	}

	/**
	 * Offers the picture to UserID; the server answers StartSendFile (then the bytes go) or
	 * FileSendRefused.
	 */
	public void SendPicture(String UserID, String FilePath) {
		File file = new File(FilePath);
		FileOBJ obj = new FileOBJ();
		obj.SendUserID = myID;
		obj.Filename = file.getName();
		obj.FileLength = String.valueOf(file.length());
		obj.FileModDate = "P";
		try {
			obj.tmpFileInputStream = new FileInputStream(file);
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		SendFileList.add(obj);
		send("FILE", UserID, String.valueOf(SendFileList.size() - 1), obj.Filename, obj.FileLength,
				obj.FileModDate);
	}

	private void send(final String... fields) {
		writer.execute(new Runnable() {
			@Override
			public void run() {
				write(fields);
			}
		});
	}

	/**
	 * Runs on the writer thread only.
	 */
	private void write(String... fields) {
		try {
			out.write(join(fields) + "\n");
			out.flush();
		} catch (Exception e) {
			post(newEvent(EhEvent.NetError));
		}
	}

	private void close() {
		Socket s = socket;
		socket = null;
		login = false;
		if (s != null) {
			try {
				s.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private void startReader(final Socket s) {
		Thread reader = new Thread("UserClass-reader") {
			@Override
			public void run() {
				Map<String, FileOBJ> incoming = new HashMap<String, FileOBJ>();
				try {
					BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
					String line;
					while ((line = in.readLine()) != null) {
						received(split(line), incoming);
					}
				} catch (IOException e) {
					// the connection is gone: see below
				}
				for (FileOBJ obj : incoming.values()) {
					try {
						obj.out.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (socket == s) {
							socket = null;
							if (login) {
								login = false;
								MyEventsOBJ event = newEvent(EhEvent.UserLogin);
								event.userLoginState = LoginState.LoginDropped;
								event.sArg = new String[] { "" };
								handler.dispatchMessage(handler.obtainMessage(0, event));
							}
						}
					}
				});
			}
		};
		reader.setDaemon(true);
		reader.start();
	}

	/**
	 * Runs on the reader thread: file bytes are written here, everything else is handed to the
	 * handler's thread.
	 */
	private void received(final String[] f, Map<String, FileOBJ> incoming) throws IOException {
		if ("ReceiveFileConfim".equals(f[0]) && f.length >= 6) {
			final FileOBJ obj = new FileOBJ();
			obj.SendUserID = f[1];
			obj.Filename = new File(f[3]).getName();
			obj.FileLength = f[4];
			obj.FileModDate = f[5];
			obj.StartTime = System.currentTimeMillis();
			new File(revFileDir).mkdirs();
			obj.out = new FileOutputStream(revFileDir + obj.Filename);
			incoming.put(f[1] + "\t" + f[2], obj);
			handler.post(new Runnable() {
				@Override
				public void run() {
					RevFileList.add(obj);
					MyEventsOBJ event = newEvent(EhEvent.ReceiveFileConfim);
					event.oArg = new Object[] { obj };
					deliver(event);
					event = newEvent(EhEvent.StartRevFile);
					event.sArg = new String[] { String.valueOf(RevFileList.indexOf(obj)), obj.FileModDate };
					deliver(event);
				}
			});
		} else if ("FileData".equals(f[0]) && f.length >= 4) {
			final FileOBJ obj = incoming.get(f[1] + "\t" + f[2]);
			if (obj != null) {
				byte[] data = Base64.decode(f[3], Base64.NO_WRAP);
				obj.out.write(data);
				obj.CurrLength = String.valueOf(Long.parseLong(obj.CurrLength) + data.length);
				handler.post(new Runnable() {
					@Override
					public void run() {
						MyEventsOBJ event = newEvent(EhEvent.FileRevProgress);
						event.sArg = new String[] { String.valueOf(RevFileList.indexOf(obj)) };
						deliver(event);
					}
				});
			}
		} else if ("FileEnd".equals(f[0]) && f.length >= 3) {
			final FileOBJ obj = incoming.remove(f[1] + "\t" + f[2]);
			if (obj != null) {
				obj.out.close();
				handler.post(new Runnable() {
					@Override
					public void run() {
						MyEventsOBJ event = newEvent(EhEvent.FileRevFinish);
						event.sArg = new String[] { String.valueOf(RevFileList.indexOf(obj)), obj.SendUserID,
								obj.Filename };
						deliver(event);
					}
				});
			}
		} else {
			handler.post(new Runnable() {
				@Override
				public void run() {
					onLine(f);
				}
			});
		}
	}

	/**
	 * Runs on the handler's thread.
	 */
	private void onLine(String[] f) {
		if ("FriendList".equals(f[0])) {
			List<UserProperty> list = new ArrayList<UserProperty>();
			for (int i = 1; i + 4 < f.length; i += 5) {
				UserProperty user = findFriend(f[i]);
				if (user == null) {
					user = new UserProperty(f[i]);
				}
				user.userNick = f[i + 1];
				user.userOnline = "1".equals(f[i + 2]);
				user.userIP = f[i + 3];
				user.userValidate = Integer.parseInt(f[i + 4]);
				user.userIndex = list.size();
				list.add(user);
			}
			FriendList.clear();
			FriendList.addAll(list);
			deliver(newEvent(EhEvent.RefreshFriendListCompleted));
			return;
		}
		EhEvent type;
		try {
			type = EhEvent.valueOf(f[0]);
		} catch (IllegalArgumentException e) {
			return;
		}
		MyEventsOBJ event = newEvent(type);
		event.sArg = Arrays.copyOfRange(f, 1, Math.max(f.length, 4));
		switch (type) {
		case UserLogin:
			event.userLoginState = LoginState.valueOf(f[1]);
			event.sArg = Arrays.copyOfRange(f, 2, Math.max(f.length, 3));
			login = event.userLoginState == LoginState.LoginOk;
			if (login) {
				myID = loginID;
			}
			break;
		case UserStateChange:
			UserProperty user = findFriend(f[1]);
			if (user == null) {
				user = new UserProperty(f[1]);
			}
			user.userNick = f[2];
			user.userIP = f[3];
			user.userOnline = "1".equals(f[4]);
			user.userIndex = FriendList.indexOf(user);
			event.tUserProperty = user;
			break;
		case StartSendFile:
			final int index = Integer.parseInt(f[1]);
			final String to = f[3];
			final FileOBJ obj = SendFileList.get(index);
			obj.StartTime = System.currentTimeMillis();
			writer.execute(new Runnable() {
				@Override
				public void run() {
					sendFile(index, to, obj);
				}
			});
			break;
		case GetUserLocation:
		case GetUserNewTrack:
			TUDPDataEh data = new TUDPDataEh();
			data.Latitude = Double.parseDouble(f[2]);
			data.Longitude = Double.parseDouble(f[3]);
			data.Altitude = Double.parseDouble(f[4]);
			event.oArg = new Object[] { "$", f[1], data };
			break;
		default:
			break;
		}
		deliver(event);
	}

	/**
	 * Runs on the writer thread: the file's bytes in chunks, a progress event after each.
	 */
	private void sendFile(final int index, final String to, final FileOBJ obj) {
		byte[] buffer = new byte[8192];
		int n;
		try {
			while ((n = obj.tmpFileInputStream.read(buffer)) > 0) {
				write("DATA", to, String.valueOf(index), Base64.encodeToString(buffer, 0, n, Base64.NO_WRAP));
				MyEventsOBJ event = newEvent(EhEvent.FileSendProgress);
				event.sArg = new String[] { String.valueOf(index) };
				post(event);
			}
			write("END", to, String.valueOf(index));
		} catch (IOException e) {
			e.printStackTrace();
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				MyEventsOBJ event = newEvent(EhEvent.FileSendFinish);
				event.sArg = new String[] { String.valueOf(index), to, obj.Filename };
				deliver(event);
				try {
					obj.tmpFileInputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		});
	}

	private UserProperty findFriend(String id) {
		int i = FriendList.indexOf(new UserProperty(id));
		return i < 0 ? null : FriendList.get(i);
	}

	private MyEventsOBJ newEvent(EhEvent type) {
		MyEventsOBJ event = new MyEventsOBJ();
		event.ehEvent = type;
		return event;
	}

	/**
	 * From any thread.
	 */
	private void post(MyEventsOBJ event) {
		handler.obtainMessage(0, event).sendToTarget();
	}

	/**
	 * On the handler's thread.
	 */
	private void deliver(MyEventsOBJ event) {
		handler.dispatchMessage(handler.obtainMessage(0, event));
	}

	public static String join(String... fields) {
		StringBuilder line = new StringBuilder();
		for (int i = 0; i < fields.length; i++) {
			if (i > 0) {
				line.append('\t');
			}
			String field = fields[i] == null ? "" : fields[i];
			line.append(field.replace("\\", "\\\\").replace("\t", "\\t").replace("\n", "\\n"));
		}
		return line.toString();
	}

	public static String[] split(String line) {
		List<String> fields = new ArrayList<String>();
		StringBuilder field = new StringBuilder();
		for (int i = 0; i < line.length(); i++) {
			char c = line.charAt(i);
			if (c == '\t') {
				fields.add(field.toString());
				field.setLength(0);
			} else if (c == '\\' && i + 1 < line.length()) {
				char n = line.charAt(++i);
				field.append(n == 't' ? '\t' : n == 'n' ? '\n' : n);
			} else {
				field.append(c);
			}
		}
		fields.add(field.toString());
		return fields.toArray(new String[0]);
	}
}
