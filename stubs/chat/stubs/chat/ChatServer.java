// Stand-in for the chat server that the app's chat client (com.elralio.net.UserClass) talks to:
// a real TCP server on loopback with its own accounts, friendships and sessions, relaying between
// the connected clients. Written from the client's callers.
package stubs.chat;

import com.elralio.net.UserClass;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The chat server on 127.0.0.1:18090 (CHAT_HOST / CHAT_PORT). One UTF-8 line per message, fields
 * separated by tabs (backslash, tab and newline inside a field written \\, \t, \n).
 * <pre>
 * client                              server
 * LOGIN id pw                         UserLogin LoginOk nick | LoginNoUser | LoginPwdError, then
 *                                     FriendList (id nick online ip validate)..., the text kept
 *                                     while offline, and UserStateChange id nick ip 1 to friends;
 *                                     a second login with the same id sends the first session
 *                                     UserLogin LoginDropped and closes it
 * TEXT to text                        to: TextMessage from yyyy/MM/dd HH:mm:ss text (kept until
 *                                     login when to is offline)
 * ADD id                              a request (id: RequestAddFriend me nick; it clears a refusal
 *                                     either way between the two), or, when id asked me, an accept
 *                                     (both: AddedFriend other); UserNotExist id
 * REFUSE id                           id: RefuseAddFriend me nick
 * DEL id                              me: DelFriendSuccess id | DelFriendFail id; id: FriendDel me
 * FILE to index name length kind      to (an online friend): ReceiveFileConfim me index name
 *                                     length kind, me: StartSendFile index kind to; else me:
 *                                     FileSendRefused index to name
 * DATA to index base64 / END to index to: FileData me index base64 / FileEnd me index
 * </pre>
 * validate in FriendList: 0 friend, 1 asks to be my friend, 2 refused my request (only in the
 * first list I get after the refusal). Every change of friendship sends a fresh FriendList to both
 * sides that are online; logging out (closing) sends UserStateChange id nick ip 0 to online friends.
 * <p>
 * Use: new ChatServer(), addAccount / befriend, start(port), stop(); main(args) starts it alone.
 */
public class ChatServer {

	public static final int DEFAULT_PORT = 18090;

	private static class Account {
		String id;
		String pw;
		String nick;
		Set<String> friends = new LinkedHashSet<String>();
		Set<String> requests = new LinkedHashSet<String>();
		Set<String> refused = new LinkedHashSet<String>();
		List<String[]> waiting = new ArrayList<String[]>();
	}

	private final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
	private final Map<String, Session> online = new HashMap<String, Session>();
	private final List<Session> sessions = new ArrayList<Session>();
	private ServerSocket serverSocket;

	public synchronized void addAccount(String id, String pw, String nick) {
		Account a = new Account();
		a.id = id;
		a.pw = pw;
		a.nick = nick;
		accounts.put(id, a);
	}

	public synchronized void befriend(String id1, String id2) {
		accounts.get(id1).friends.add(id2);
		accounts.get(id2).friends.add(id1);
	}

	public void start(int port) throws IOException {
		serverSocket = new ServerSocket();
		serverSocket.setReuseAddress(true);
		serverSocket.bind(new InetSocketAddress("127.0.0.1", port));
		Thread acceptor = new Thread("ChatServer") {
			@Override
			public void run() {
				try {
					while (true) {
						Session s = new Session(serverSocket.accept());
						synchronized (ChatServer.this) {
							sessions.add(s);
						}
						s.start();
					}
				} catch (IOException e) {
					// closed by stop()
				}
			}
		};
		acceptor.setDaemon(true);
		acceptor.start();
	}

	public void stop() {
		try {
			serverSocket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		synchronized (this) {
			for (Session s : sessions) {
				s.close();
			}
		}
	}

	/** Standalone: java stubs.chat.ChatServer [port]; accounts 10001 "pilot" and 10002 "buddy" (pw 123456), friends. */
	public static void main(String[] args) throws IOException {
		ChatServer server = new ChatServer();
		server.addAccount("10001", "123456", "pilot");
		server.addAccount("10002", "123456", "buddy");
		server.befriend("10001", "10002");
		int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
		server.start(port);
		System.out.println("chat server on 127.0.0.1:" + port);
	}

	private class Session extends Thread {
		final Socket socket;
		Writer out;
		String id;

		Session(Socket socket) throws IOException {
			super("ChatServer-session");
			setDaemon(true);
			this.socket = socket;
			out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
		}

		@Override
		public void run() {
			try {
				BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
				String line;
				while ((line = in.readLine()) != null) {
					synchronized (ChatServer.this) {
						handle(this, UserClass.split(line));
					}
				}
			} catch (IOException e) {
				// the client is gone
			} finally {
				synchronized (ChatServer.this) {
					logout(this);
					sessions.remove(this);
				}
				close();
			}
		}

		synchronized void send(String... fields) {
			try {
				out.write(UserClass.join(fields) + "\n");
				out.flush();
			} catch (IOException e) {
				close();
			}
		}

		void close() {
			try {
				socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private void handle(Session s, String[] f) {
		if ("LOGIN".equals(f[0])) {
			login(s, f[1], f[2]);
			return;
		}
		Account me = s.id == null ? null : accounts.get(s.id);
		Account other = f.length > 1 ? accounts.get(f[1]) : null;
		if (me == null) {
			return;
		}
		switch (f[0]) {
		case "TEXT":
			String[] text = { "TextMessage", me.id, new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date()), f[2] };
			if (online.containsKey(f[1])) {
				online.get(f[1]).send(text);
			} else if (other != null) {
				other.waiting.add(text);
			}
			break;
		case "ADD":
			if (other == null || other == me) {
				s.send("UserNotExist", f[1]);
			} else if (me.friends.contains(other.id)) {
				s.send("AddedFriend", other.id);
			} else if (me.requests.remove(other.id)) {
				me.friends.add(other.id);
				other.friends.add(me.id);
				me.refused.remove(other.id);
				other.refused.remove(me.id);
				other.requests.remove(me.id);
				sendList(me);
				sendList(other);
				send(me.id, "AddedFriend", other.id);
				send(other.id, "AddedFriend", me.id);
			} else {
				me.refused.remove(other.id);
				other.refused.remove(me.id);
				other.requests.add(me.id);
				sendList(other);
				send(other.id, "RequestAddFriend", me.id, me.nick);
			}
			break;
		case "REFUSE":
			if (other != null && me.requests.remove(other.id)) {
				other.refused.add(me.id);
				sendList(me);
				sendList(other);
				send(other.id, "RefuseAddFriend", me.id, me.nick);
			}
			break;
		case "DEL":
			boolean had = me.friends.remove(f[1]) | me.requests.remove(f[1]) | me.refused.remove(f[1]);
			if (had && other != null) {
				other.friends.remove(me.id);
				other.requests.remove(me.id);
				other.refused.remove(me.id);
				sendList(me);
				sendList(other);
				s.send("DelFriendSuccess", f[1]);
				send(other.id, "FriendDel", me.id);
			} else {
				s.send("DelFriendFail", f[1]);
			}
			break;
		case "FILE":
			if (online.containsKey(f[1]) && me.friends.contains(f[1])) {
				online.get(f[1]).send("ReceiveFileConfim", me.id, f[2], f[3], f[4], f[5]);
				s.send("StartSendFile", f[2], f[5], f[1]);
			} else {
				s.send("FileSendRefused", f[2], f[1], f[3]);
			}
			break;
		case "DATA":
			send(f[1], "FileData", me.id, f[2], f[3]);
			break;
		case "END":
			send(f[1], "FileEnd", me.id, f[2]);
			break;
		default:
			break;
		}
	}

	private void login(Session s, String id, String pw) {
		Account a = accounts.get(id);
		if (a == null) {
			s.send("UserLogin", "LoginNoUser");
		} else if (!a.pw.equals(pw)) {
			s.send("UserLogin", "LoginPwdError");
		} else {
			logout(s);
			Session old = online.put(id, s);
			if (old != null && old != s) {
				old.id = null;
				old.send("UserLogin", "LoginDropped");
				old.close();
			}
			s.id = id;
			s.send("UserLogin", "LoginOk", a.nick);
			sendList(a);
			for (String[] text : a.waiting) {
				s.send(text);
			}
			a.waiting.clear();
			if (old == null) {
				sendState(a, "1");
			}
		}
	}

	private void logout(Session s) {
		if (s.id != null && online.get(s.id) == s) {
			online.remove(s.id);
			sendState(accounts.get(s.id), "0");
		}
		s.id = null;
	}

	private void sendState(Account a, String state) {
		for (String friend : a.friends) {
			send(friend, "UserStateChange", a.id, a.nick, ip(a.id), state);
		}
	}

	private void sendList(Account a) {
		List<String> fields = new ArrayList<String>();
		fields.add("FriendList");
		addEntries(fields, a.friends, "0");
		addEntries(fields, a.requests, "1");
		addEntries(fields, a.refused, "2");
		if (online.containsKey(a.id)) {
			a.refused.clear(); // a refusal is told once
		}
		send(a.id, fields.toArray(new String[0]));
	}

	private void addEntries(List<String> fields, Set<String> ids, String validate) {
		for (String id : ids) {
			fields.add(id);
			fields.add(accounts.get(id).nick);
			fields.add(online.containsKey(id) ? "1" : "0");
			fields.add(ip(id));
			fields.add(validate);
		}
	}

	private String ip(String id) {
		Session s = online.get(id);
		return s == null ? "" : s.socket.getInetAddress().getHostAddress();
	}

	/** To the user's session, if online. */
	private void send(String id, String... fields) {
		Session s = online.get(id);
		if (s != null) {
			s.send(fields);
		}
	}
}
