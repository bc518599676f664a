/*
 * Drives the login, password reset, friend, chat, unread badge, picture and profile screens end to
 * end. Each test starts AppServer and ChatServer with four accounts, of which only alice and bob
 * begin as friends, and opens real activities through Robolectric. The other party is a Peer
 * socket speaking the tab-separated chat protocol. setUp clears the static state the app keeps
 * between screens, so every test starts like a new process. tearDown destroys opened activities,
 * closes peers, stops both servers and waits until the client sees it is logged out. Replies
 * arrive on other threads while the main looper is paused, so waitFor, expect and idle keep
 * advancing it while polling, each for at most 8 seconds.
 */
package com.app.ehang.copter.activitys;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.app.ehang.copter.R;
import com.app.ehang.copter.app.App;
import com.app.ehang.copter.bean.ChatDetailBean;
import com.app.ehang.copter.bean.UserBean;
import com.app.ehang.copter.dialog.PromptDialog;
import com.app.ehang.copter.utils.CopterUtil;
import com.app.ehang.copter.utils.PreferenceUtil;
import com.elralio.net.UserClass;
import com.lidroid.xutils.db.sqlite.Selector;

import org.junit.After;
import org.junit.Before;
import de.greenrobot.event.EventBus;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import stubs.chat.ChatServer;
import stubs.server.AppServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Log in, find password, friends, chat, badges, pictures and profile, against the chat
 * server stand-in (127.0.0.1:18090) and the app server stand-in (127.0.0.1:18080). The other side
 * of each test is a raw client of the chat protocol (Peer).
 */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    /**
     * Both servers are replaced in every setUp and stopped in tearDown.
     */
    private ChatServer chat;
    private AppServer app;
    /**
     * Every controller open creates is kept so tearDown can destroy it, and every Peer is kept so
     * its socket is closed.
     */
    private final List<ActivityController<?>> opened = new ArrayList<ActivityController<?>>();
    private final List<Peer> peers = new ArrayList<Peer>();

    @Before
    public void setUp() throws Exception {
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null); // see FlightScreensTest
        // frames only as the clock moves: the find-password screen's earth turns for ever
        ShadowChoreographer.setPaused(true);
        // a fresh chat client and database, as in a new process
        for (String name : new String[] { "elralioNet", "dbUtils" }) {
            // Clears the chat client and database fields on the object CopterUtil.newInstance
            // returns, the same object net() and history() read. The next use then starts from
            // nothing.
            Field field = CopterUtil.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(CopterUtil.newInstance(), null);
        }
        // These ChatActivity statics would otherwise carry the current user, list clicks and
        // unread badges into the next test in the same JVM.
        ChatActivity.currentUser = null;
        ChatActivity.everClickList = 0;
        ChatActivity.badgeBeans.clear();
        PreferenceUtil.putInt("prefrenceGuideStep", 8);
        app = AppServer.start(AppServer.DEFAULT_PORT);
        chat = new ChatServer();
        // Each row is a nick and a chat id. The app password is "p" plus the nick and the chat
        // password is "c" plus the id; for example alice signs in with "palice" and maps to chat
        // account 10001 with "c10001".
        String[][] users = { { "alice", "10001" }, { "bob", "10002" }, { "carol", "10003" }, { "dave", "10004" } };
        for (String[] u : users) {
            app.addUser(u[0], "p" + u[0], u[1], "c" + u[1]);
            chat.addAccount(u[1], "c" + u[1], u[0]);
        }
        // Only alice and bob begin as friends. carol and dave are left for add requests.
        chat.befriend("10001", "10002");
        chat.start(ChatServer.DEFAULT_PORT);
    }

    @After
    public void tearDown() throws Exception {
        for (ActivityController<?> c : opened) {
            try {
                c.pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // already destroyed
            }
        }
        for (Peer p : peers) {
            p.socket.close();
        }
        if (chat != null) {
            chat.stop();
            app.stop();
        }
        // the client sees its connection go before the next test starts
        waitFor(() -> !net().isLogin());
        // Unpausing restores normal frame timing for whatever runs after this class.
        ShadowChoreographer.setPaused(false);
    }

    /**
     * setup runs create, start and resume, and the idle lets work those steps posted run before
     * the activity is returned.
     */
    private <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        opened.add(c);
        idle();
        return c.get();
    }

    /** Opens the screen the activity started. */
    private Activity follow(Activity from, Class<? extends Activity> expected) {
        // getNextStartedActivity removes the intent it returns, so each started screen can be
        // followed only once.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return open(expected, next);
    }

    /**
     * Advances the paused main looper by 20 ms so posted and delayed UI work runs.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /**
     * Polls until the condition holds or 8 seconds pass, idling the looper and sleeping 10 ms
     * between checks so other threads can deliver.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 8000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
            Thread.sleep(10);
        }
    }

    private static UserClass net() {
        return CopterUtil.newInstance().getElralioNet();
    }

    private static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    private static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static void waitForToast(String expected) throws Exception {
        // Compares only the latest toast. In loginErrorsAreShown the second and third cases expect
        // the same text, so without ShadowToast.reset the third wait would pass on the second
        // case's toast.
        waitFor(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Formats a string resource with its arguments, for example add_friends_success_text with
     * "carol".
     */
    private static String str(int id, Object... args) {
        return String.format(App.getInstance().getString(id), args);
    }

    /** Logs in on the login screen and returns the chat screen it opens. */
    private ChatActivity login(String name) throws Exception {
        Activity login = open(LoginActivity.class, null);
        type(login, R.id.et_username, name);
        type(login, R.id.et_password, "p" + name);
        login.findViewById(R.id.btn_login).performClick();
        // peek leaves the intent in place for follow to take.
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        ChatActivity chatScreen = (ChatActivity) follow(login, ChatActivity.class);
        assertTrue(login.isFinishing());
        return chatScreen;
    }

    private static ListView list(Activity a) {
        return (ListView) a.findViewById(R.id.lv_friend_list);
    }

    /** The friend-list row of the user, as the list shows it. */
    private static View row(Activity a, String nick) {
        // Builds each row fresh from the adapter with no recycled view and matches on the nick. A
        // null return is how tests check that a row has gone.
        ListView lv = list(a);
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            View row = lv.getAdapter().getView(i, null, lv);
            if (nick.equals(text(row, R.id.user_name))) {
                return row;
            }
        }
        return null;
    }

    private static void tap(Activity a, String nick) {
        // Position and id are always 0; only the row view passed tells which friend was tapped.
        list(a).performItemClick(row(a, nick), 0, 0);
    }

    /**
     * Presses a button on the latest AlertDialog. In these tests POSITIVE refuses a request or
     * clears a refused row, and NEGATIVE accepts a request or confirms a deletion.
     */
    private static void press(int button) {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
        idle();
    }

    /**
     * Reads the messages alice (10001) has stored with one user. orderBy with false sorts
     * ascending by id, so the oldest comes first.
     */
    private static List<ChatDetailBean> history(String userId) throws Exception {
        return CopterUtil.newInstance().getDbUtils().findAll(Selector.from(ChatDetailBean.class)
                .where("myId", "=", "10001").and("userId", "=", userId).orderBy("id", false));
    }

    /**
     * The random source is seeded with the size, so the same size always gives the same bytes. The
     * file is written to the app's cache directory.
     */
    private static File picture(String name, int size) throws Exception {
        File f = new File(App.getInstance().getCacheDir(), name);
        byte[] data = new byte[size];
        new Random(size).nextBytes(data);
        Files.write(f.toPath(), data);
        return f;
    }

    /** Picks the file in the picker the screen opened. */
    private static void pick(Activity a, int button, File file) {
        // The click starts a picker for a result. The test answers with RESULT_OK and the file's
        // Uri, as if the user had chosen it.
        a.findViewById(button).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        idle();
    }

    private Peer peer(String id) throws Exception {
        Peer p = new Peer(id);
        peers.add(p);
        return p;
    }

    /** The other side: a raw client of the chat protocol. */
    private static class Peer {
        /**
         * Field initialisers run before the constructor body, so the socket is connected and the
         * writer is ready before the reader thread starts.
         */
        final Socket socket = new Socket("127.0.0.1", ChatServer.DEFAULT_PORT);
        final Writer out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
        final LinkedBlockingQueue<String[]> lines = new LinkedBlockingQueue<String[]>();

        Peer(String id) throws Exception {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            // Each line is split on tabs with limit -1, so trailing empty fields are kept and
            // field indices stay fixed. The daemon thread ends when the socket closes.
            Thread reader = new Thread(() -> {
                try {
                    for (String line; (line = in.readLine()) != null; ) {
                        lines.add(line.split("\t", -1));
                    }
                } catch (Exception closed) {
                    // the test is over
                }
            });
            reader.setDaemon(true);
            reader.start();
            // Logs in with the "c" plus id password that setUp gave every chat account.
            send("LOGIN", id, "c" + id);
            assertEquals("LoginOk", expect("UserLogin")[1]);
        }

        /**
         * One tab-joined line per command, flushed at once so the server sees it without waiting
         * for more output.
         */
        void send(String... fields) throws Exception {
            out.write(String.join("\t", fields) + "\n");
            out.flush();
        }

        /** The next line of that event, skipping others; the app's main looper runs meanwhile. */
        String[] expect(String event) throws Exception {
            // Lines of other events taken while waiting are dropped. Waiting for one event
            // therefore loses any earlier line of a different event that is still queued.
            long end = System.currentTimeMillis() + 8000;
            while (System.currentTimeMillis() < end) {
                String[] f = lines.poll(10, TimeUnit.MILLISECONDS);
                if (f == null) {
                    idle();
                } else if (f[0].equals(event)) {
                    return f;
                }
            }
            throw new AssertionError("no " + event);
        }
    }

    @Test
    public void loginOpensChatAndKeepsTheAccountForAutoLogin() throws Exception {
        // login only returns once the login screen has started ChatActivity and finished.
        ChatActivity chatScreen = login("alice");
        assertTrue(net().isLogin());
        assertEquals("10001", net().getMyID());
        assertEquals("bob", text(row(chatScreen, "bob"), R.id.user_name));
        assertTrue(PreferenceUtil.getBoolean("AUTO_LOGIN_KEY", false));
        assertEquals("palice", PreferenceUtil.getString("USER_LOGIN_PW_KEY"));
        // The saved user's id is the chat id, a space and the nick, and its password is the chat
        // password. The preference keeps the app password.
        assertEquals("10001 alice", UserBean.getUser().getId());
        assertEquals("c10001", UserBean.getUser().getPassword());
    }

    @Test
    public void autoLoginAtStartSkipsTheLoginScreen() throws Exception {
        // Saves the account as an earlier login would have left it, then calls App's private
        // autoLogin through reflection, as startup would.
        UserBean user = new UserBean();
        user.setId("10001 alice");
        user.setPassword("c10001");
        user.save();
        PreferenceUtil.putBoolean("AUTO_LOGIN_KEY", true);
        PreferenceUtil.putString("USER_LOGIN_PW_KEY", "palice");
        Method autoLogin = App.class.getDeclaredMethod("autoLogin");
        autoLogin.setAccessible(true);
        autoLogin.invoke(App.getInstance());
        waitFor(() -> net().isLogin());
        waitFor(() -> app.lastValues("user/chatpw") != null);
        // AppServer records the values of the last user/chatpw request, which should be the nick
        // and the app password.
        assertArrayEquals(new String[] { "alice", "palice" }, app.lastValues("user/chatpw"));

        // With the session already up, the login screen goes straight to the chat screen and
        // finishes.
        Activity login = open(LoginActivity.class, null);
        follow(login, ChatActivity.class);
        assertTrue(login.isFinishing());
    }

    @Test
    public void loginErrorsAreShown() throws Exception {
        // erin's app login maps to chat account 10002 with a password that account does not have.
        // A chat-side rejection is expected to show the same toast as a wrong app password.
        app.addUser("erin", "perin", "10002", "wrong");
        Activity login = open(LoginActivity.class, null);
        String[][] cases = { { "nobody", "pnobody", str(R.string.login_user_not_exist_text) },
                { "alice", "bad", str(R.string.login_pw_error_text) },
                { "erin", "perin", str(R.string.login_pw_error_text) } };
        for (String[] c : cases) {
            ShadowToast.reset();
            type(login, R.id.et_username, c[0]);
            type(login, R.id.et_password, c[1]);
            login.findViewById(R.id.btn_login).performClick();
            waitForToast(c[2]);
        }
        // With the chat server down, login must show the generic error, stay logged out and start
        // no screen.
        chat.stop();
        ShadowToast.reset();
        type(login, R.id.et_username, "alice");
        type(login, R.id.et_password, "palice");
        login.findViewById(R.id.btn_login).performClick();
        waitForToast(str(R.string.login_other_error_text));
        assertFalse(net().isLogin());
        assertEquals(null, shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void droppedWhenTheAccountLogsInElsewhere() throws Exception {
        ChatActivity chatScreen = login("alice");
        // A Peer logging in as 10001 pushes the app's session off. The app is expected to toast,
        // finish the chat screen and open the login screen.
        peer("10001");
        waitForToast(str(R.string.login_dropped_text));
        assertFalse(net().isLogin());
        assertTrue(chatScreen.isFinishing());
        follow(chatScreen, LoginActivity.class);
    }

    @Test
    public void findPasswordWithTheSmsCode() throws Exception {
        Activity login = open(LoginActivity.class, null);
        login.findViewById(R.id.tv_find_pw).performClick();
        Activity find = follow(login, FindPasswordActivity.class);
        // The trailing space should not matter; the code is later read back under "alice".
        type(find, R.id.et_username, "alice ");
        find.findViewById(R.id.btn_authcode).performClick();
        waitForToast(str(R.string.user_validate_status_1));
        type(find, R.id.et_password, "new1");
        type(find, R.id.et_confirm_password, "new1");
        // "000" is rejected with the minus-1 status toast. The real code then comes from
        // AppServer.smsCode.
        type(find, R.id.et_authcode, "000");
        find.findViewById(R.id.btn_find_pw).performClick();
        waitForToast(str(R.string.find_pw_page_status_minus_1));

        type(find, R.id.et_authcode, app.smsCode("alice"));
        find.findViewById(R.id.btn_find_pw).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof PromptDialog);
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertEquals(str(R.string.find_pw_page_change_pw_success_title),
                ((TextView) prompt.findViewById(R.id.tv_title)).getText().toString());
        // The prompt's right button closes the reset screen, and AppServer then holds the new
        // password.
        prompt.findViewById(R.id.btn_right).performClick();
        assertTrue(find.isFinishing());
        assertEquals("new1", app.user("alice").password);
    }

    @Test
    public void friendListShowsWhoIsOnline() throws Exception {
        // bob connects before alice logs in, so her first friend list shows him online. The row's
        // tag is the UserProperty whose online flag then follows his disconnect and reconnect.
        Peer bob = peer("10002");
        ChatActivity chatScreen = login("alice");
        UserClass.UserProperty friend = (UserClass.UserProperty) row(chatScreen, "bob").getTag();
        assertTrue(friend.isUserOnline());
        bob.socket.close();
        waitFor(() -> !friend.isUserOnline());
        peer("10002");
        waitFor(friend::isUserOnline);
    }

    @Test
    public void searchAddOneAcceptsOneRefuses() throws Exception {
        Peer carol = peer("10003");
        Peer dave = peer("10004");
        ChatActivity chatScreen = login("alice");
        chatScreen.findViewById(R.id.btn_add_friend).performClick();
        Activity search = follow(chatScreen, SearchFriendActivity.class);
        type(search, R.id.et_search_name, "a");
        search.findViewById(R.id.btn_search).performClick();
        ListView results = (ListView) search.findViewById(R.id.friend_list);
        // The first result row carries two users, carol and dave, in its two slots.
        waitFor(() -> results.getAdapter().getCount() == 4);
        View found = results.getAdapter().getView(0, null, results);
        assertEquals("carol", text(found, R.id.friend1_name));
        assertEquals("dave", text(found, R.id.friend2_name));
        found.findViewById(R.id.friend1_add).performClick();
        found.findViewById(R.id.friend2_add).performClick();
        // Both adds happen before this check, so it sees the toast of the later add.
        assertEquals(str(R.string.add_friend_done), ShadowToast.getTextOfLatestToast());
        // each is asked once: a second tap, or a tap on the row drawn again, sends nothing
        ShadowToast.reset();
        // A second tap on the same view, and a tap on a freshly built copy of the row, must both
        // send nothing; no toast is shown.
        found.findViewById(R.id.friend1_add).performClick();
        results.getAdapter().getView(0, null, results).findViewById(R.id.friend2_add).performClick();
        assertEquals(0, ShadowToast.shownToastCount());

        // RequestAddFriend carries the requester's id in field 1 and the nick in field 2.
        assertEquals("alice", carol.expect("RequestAddFriend")[2]);
        carol.send("ADD", "10001");
        waitForToast(str(R.string.add_friends_success_text, "carol"));
        // Once carol accepts, her row's validate value is 0.
        assertEquals(0, ((UserClass.UserProperty) row(chatScreen, "carol").getTag()).getUserValidate());

        assertEquals("10001", dave.expect("RequestAddFriend")[1]);
        dave.send("REFUSE", "10001");
        waitForToast(str(R.string.refused_to_add_friends_text, "dave"));
        waitFor(() -> row(chatScreen, "dave") != null);
        // A refused request leaves dave's row marked with refuse_text. Tapping it and pressing
        // POSITIVE removes it.
        assertEquals(str(R.string.refuse_text), text(row(chatScreen, "dave"), R.id.tv_verification));
        tap(chatScreen, "dave");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(null, row(chatScreen, "dave"));
        // a refusal is told once: the next friend list leaves it out
        carol.send("DEL", "10001");
        waitFor(() -> row(chatScreen, "carol") == null);
        assertEquals(null, row(chatScreen, "dave"));
    }

    @Test
    public void whoRefusedMeCanAskMeLater() throws Exception {
        Peer bob = peer("10002");
        Peer alice = peer("10001");
        Peer dave = peer("10004");
        // The raw alice socket sends a request to dave, then disconnects, before the app ever logs
        // in.
        alice.send("ADD", "10004");
        dave.expect("RequestAddFriend");
        alice.socket.close();
        // bob sees alice's log-in first, then her log-out with field 4 "0". Waiting for the
        // log-out means dave's refusal and new request are sent while alice is offline.
        while (!"0".equals(bob.expect("UserStateChange")[4])) {
            // alice's log-in first, then her log-out
        }
        dave.send("REFUSE", "10001");
        dave.send("ADD", "10001");
        ChatActivity chatScreen = login("alice");
        waitFor(() -> row(chatScreen, "dave") != null);
        // bob, and dave asking: his refusal is gone
        assertEquals(2, list(chatScreen).getAdapter().getCount());
        // dave's row has validate value 1, the value for someone asking to be added.
        assertEquals(1, ((UserClass.UserProperty) row(chatScreen, "dave").getTag()).getUserValidate());
        tap(chatScreen, "dave");
        // On a pending request NEGATIVE accepts, so dave is told AddedFriend with alice's id.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("10001", dave.expect("AddedFriend")[1]);
        waitForToast(str(R.string.add_friends_success_text, "dave"));
    }

    @Test
    public void requestsAreAcceptedOrRefusedInTheList() throws Exception {
        ChatActivity chatScreen = login("alice");
        Peer carol = peer("10003");
        Peer dave = peer("10004");
        carol.send("ADD", "10001");
        dave.send("ADD", "10001");
        waitFor(() -> row(chatScreen, "carol") != null && row(chatScreen, "dave") != null);
        // A pending request shows tv_verification on the requester's row.
        assertEquals(View.VISIBLE, row(chatScreen, "dave").findViewById(R.id.tv_verification).getVisibility());

        tap(chatScreen, "dave");
        press(DialogInterface.BUTTON_POSITIVE);
        // POSITIVE refuses, and dave receives RefuseAddFriend with alice's nick in field 2.
        assertEquals("alice", dave.expect("RefuseAddFriend")[2]);
        tap(chatScreen, "carol");
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("10001", carol.expect("AddedFriend")[1]);
        waitForToast(str(R.string.add_friends_success_text, "carol"));
        waitFor(() -> row(chatScreen, "dave") == null);
    }

    @Test
    public void deleteAFriend() throws Exception {
        Peer bob = peer("10002");
        ChatActivity chatScreen = login("alice");
        View row = row(chatScreen, "bob");
        // Calls the long-click listener directly with position 0. NEGATIVE then confirms the
        // deletion.
        list(chatScreen).getOnItemLongClickListener().onItemLongClick(list(chatScreen), row, 0, 0);
        press(DialogInterface.BUTTON_NEGATIVE);
        waitForToast(str(R.string.del_friend_success_text));
        assertEquals("10001", bob.expect("FriendDel")[1]);
        // bob was alice's only friend, so the list ends empty.
        assertEquals(0, list(chatScreen).getAdapter().getCount());
    }

    @Test
    public void textBothWaysInPortraitWithHistory() throws Exception {
        Peer bob = peer("10002");
        ChatActivity chatScreen = login("alice");
        tap(chatScreen, "bob");
        // In portrait, tapping a friend opens ChatPortActivity titled with the friend's nick.
        Activity page = follow(chatScreen, ChatPortActivity.class);
        assertEquals("bob", text(page, R.id.user_name));
        type(page, R.id.send_content, "hello bob");
        page.findViewById(R.id.btn_send).performClick();
        String[] got = bob.expect("TextMessage");
        // TextMessage carries the sender id in field 1 and the text in field 3.
        assertEquals("10001", got[1]);
        assertEquals("hello bob", got[3]);
        bob.send("TEXT", "10001", "hi alice");
        LinearLayout bubbles = (LinearLayout) page.findViewById(R.id.middle_layout);
        // One bubble for alice's message and one for bob's reply. The badge stays hidden because
        // the conversation is open.
        waitFor(() -> bubbles.getChildCount() == 2);
        assertEquals("hi alice", text(bubbles.getChildAt(1), R.id.chatlist_text));
        assertEquals(View.GONE, row(chatScreen, "bob").findViewById(R.id.badge_view).getVisibility());

        // Stored asynchronously, so this waits. Alice's message has type 0, bob's reply has type 1
        // with detail type 2.
        waitFor(() -> history("10002").size() == 2);
        assertEquals("hello bob", history("10002").get(0).getContent());
        assertEquals(0, history("10002").get(0).getType());
        assertEquals(1, history("10002").get(1).getType());
        assertEquals(2, history("10002").get(1).getDetailType());
        page.findViewById(R.id.btn_back).performClick();
        // Going back clears the current user.
        assertEquals(null, ChatActivity.currentUser);

        tap(chatScreen, "bob");
        Activity again = follow(chatScreen, ChatPortActivity.class);
        // Reopening fills the page from stored history, oldest first.
        LinearLayout old = (LinearLayout) again.findViewById(R.id.middle_layout);
        waitFor(() -> old.getChildCount() == 2);
        assertEquals("hello bob", text(old.getChildAt(0), R.id.chatlist_text));
    }

    @Test
    @Config(qualifiers = "land")
    public void textBothWaysInLandscape() throws Exception {
        Peer bob = peer("10002");
        ChatActivity chatScreen = login("alice");
        tap(chatScreen, "bob");
        assertEquals("@bob", ((EditText) chatScreen.findViewById(R.id.tv_content)).getHint().toString());
        type(chatScreen, R.id.tv_content, "landscape hello");
        chatScreen.findViewById(R.id.btn_send).performClick();
        assertEquals("landscape hello", bob.expect("TextMessage")[3]);
        bob.send("TEXT", "10001", "landscape hi");
        LinearLayout bubbles = (LinearLayout) chatScreen.findViewById(R.id.middle_layout);
        // The check is at least 2, and the last bubble must be bob's reply.
        waitFor(() -> bubbles.getChildCount() >= 2);
        assertEquals("landscape hi", text(bubbles.getChildAt(bubbles.getChildCount() - 1), R.id.chatlist_text));
        waitFor(() -> history("10002").size() == 2);
        assertEquals("landscape hello", history("10002").get(0).getContent());
    }

    @Test
    public void unreadBadgesAndHomeCount() throws Exception {
        Peer bob = peer("10002");
        ChatActivity chatScreen = login("alice");
        row(chatScreen, "bob");
        bob.send("TEXT", "10001", "one");
        bob.send("TEXT", "10001", "two");
        // Two messages while bob's chat is closed show "2" on his row. Tapping the row hides the
        // badge.
        waitFor(() -> "2".equals(text(row(chatScreen, "bob"), R.id.badge_view)));
        assertEquals(View.VISIBLE, row(chatScreen, "bob").findViewById(R.id.badge_view).getVisibility());
        tap(chatScreen, "bob");
        assertEquals(View.GONE, row(chatScreen, "bob").findViewById(R.id.badge_view).getVisibility());
        follow(chatScreen, ChatPortActivity.class).findViewById(R.id.btn_back).performClick();
        // Destroys every opened screen and clears the list, so tearDown does not destroy them
        // again.
        for (ActivityController<?> c : opened) {
            c.pause().stop().destroy();
        }
        opened.clear();

        Activity home = open(HomePage2Activity.class, null);
        bob.send("TEXT", "10001", "three");
        // The home screen shows a new-message count of 1 for "three".
        waitFor(() -> home.findViewById(R.id.ll_newMessage).getVisibility() == View.VISIBLE);
        assertEquals(str(R.string.you_have_new_message_text, 1), text(home, R.id.tv_message_count));
        home.findViewById(R.id.btn_chat).performClick();
        // The chat button goes through LoginActivity, which forwards to ChatActivity because the
        // session is up. bob's badge shows the one unread message.
        Activity back = follow(follow(home, LoginActivity.class), ChatActivity.class);
        // the first chat screen's views went with it
        assertSame(back, list(back).getContext());
        assertEquals("1", text(row(back, "bob"), R.id.badge_view));
    }

    @Test
    public void picturesBothWaysWithProgress() throws Exception {
        Peer bob = peer("10002");
        ChatActivity chatScreen = login("alice");
        tap(chatScreen, "bob");
        Activity page = follow(chatScreen, ChatPortActivity.class);
        File mine = picture("mine.png", 20000);
        pick(page, R.id.btn_pick_image, mine);
        // ReceiveFileConfim carries the file name in field 3.
        String[] offer = bob.expect("ReceiveFileConfim");
        assertEquals("mine.png", offer[3]);
        ByteArrayOutputStream got = new ByteArrayOutputStream();
        String[] f;
        // Collects FileData chunks, Base64 in field 3, until all 20000 bytes have arrived, then
        // expects FileEnd. That FileEnd line ends the loop.
        while (!(f = bob.expect(got.size() < 20000 ? "FileData" : "FileEnd"))[0].equals("FileEnd")) {
            got.write(Base64.decode(f[3], Base64.NO_WRAP));
        }
        assertArrayEquals(Files.readAllBytes(mine.toPath()), got.toByteArray());
        CopterUtil cu = CopterUtil.newInstance();
        // The sending bubble is cached under a key built from alice's own id. Its progress reaches
        // "100%" and is then hidden.
        View sent = (View) cu.getCache().get(cu.getSendFileChatKey("10001"));
        waitFor(() -> "100%".equals(text(sent, R.id.image_progress)));
        assertEquals(View.GONE, sent.findViewById(R.id.image_progress).getVisibility());

        byte[] theirs = Files.readAllBytes(picture("theirs.png", 1000).toPath());
        // Fields are alice's id, index "0", the name, the size 1000 and "P". bob must wait for
        // StartSendFile before sending data.
        bob.send("FILE", "10001", "0", "theirs.png", "1000", "P");
        bob.expect("StartSendFile");
        bob.send("DATA", "10001", "0", Base64.encodeToString(theirs, 0, 500, Base64.NO_WRAP));
        String key = cu.getRevFileChatKey("10002");
        // After 500 of 1000 bytes, the receiving bubble, cached under bob's id, shows "50%".
        waitFor(() -> cu.getCache().get(key) != null && "50%".equals(text((View) cu.getCache().get(key), R.id.image_progress)));
        View rev = (View) cu.getCache().get(key);
        assertEquals(View.VISIBLE, rev.findViewById(R.id.image_progress).getVisibility());
        bob.send("DATA", "10001", "0", Base64.encodeToString(theirs, 500, 500, Base64.NO_WRAP));
        bob.send("END", "10001", "0");
        // The second half and END complete the file. The progress view is hidden and the bytes are
        // saved under getRevFileDir.
        waitFor(() -> rev.findViewById(R.id.image_progress).getVisibility() == View.GONE);
        assertArrayEquals(theirs, Files.readAllBytes(new File(cu.getRevFileDir() + "theirs.png").toPath()));
        waitFor(() -> history("10002").size() == 2);
        // The sent picture is stored as its local path. The received one is stored as its file
        // name with detail type 3.
        assertEquals(mine.getPath(), history("10002").get(0).getContent());
        assertEquals("theirs.png", history("10002").get(1).getContent());
        assertEquals(3, history("10002").get(1).getDetailType());
    }

    @Test
    public void profileIsShownUpdatedAndGetsAPortrait() throws Exception {
        // Editing AppServer's user record directly sets what the profile screen loads.
        AppServer.User alice = app.user("alice");
        alice.location = "Beijing";
        alice.last_time = "2026/12/01 10:00:00";
        ChatActivity chatScreen = login("alice");
        chatScreen.findViewById(R.id.btnProfile).performClick();
        // The profile button finishes the chat screen as it opens ProfileActivity.
        assertTrue(chatScreen.isFinishing());
        Activity profile = follow(chatScreen, ProfileActivity.class);
        waitFor(() -> "Beijing".equals(text(profile, R.id.et_location)));
        assertEquals("alice", text(profile, R.id.et_nick));
        assertEquals(str(R.string.profile_last_time_text, alice.last_time), text(profile, R.id.tv_last_time));

        type(profile, R.id.et_nick, "Alice W");
        // Choosing female stores sex 1 on the server.
        profile.findViewById(R.id.rb_female).performClick();
        profile.findViewById(R.id.btn_save).performClick();
        waitForToast(str(R.string.profile_save_success_text));
        assertEquals("Alice W", alice.nick);
        assertEquals(1, alice.sex);

        File portrait = picture("me.png", 3000);
        pick(profile, R.id.btn_portrait, portrait);
        waitForToast(str(R.string.profile_portrait_success_text));
        // AppServer keeps the last uploaded bytes, which must equal the picked file. The stored
        // icon name begins with alice's chat id and an underscore.
        assertArrayEquals(Files.readAllBytes(portrait.toPath()), app.lastUpload());
        assertTrue(alice.ico.startsWith("10001_"));
    }
}
