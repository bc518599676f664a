/*
 * Checks two xUtils behaviours the app's screens and chat history rely on. The first test builds
 * Screen, a two-level BaseActivity subclass with a layout made in code. It checks that
 * ViewUtils.inject fills annotated fields from both levels, leaves a field null when its id is
 * absent, binds a private item-click handler, and makes one click reach the overriding handler
 * once. The second test feeds chat records through BaseThread.DB_queue to the app's database
 * thread and reads the history list it posts back on EventBus.
 */
package com.app.ehang.copter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.app.ehang.copter.activitys.base.BaseActivity;
import com.app.ehang.copter.bean.ChatDetailBean;
import com.app.ehang.copter.bean.thread.Type;
import com.app.ehang.copter.event.EventType;
import com.app.ehang.copter.event.MessageEvent;
import com.app.ehang.copter.thread.base.BaseThread;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.lidroid.xutils.view.annotation.event.OnItemClick;

import de.greenrobot.event.EventBus;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The xUtils rules the screens and the chat history rest on: view/click injection, DbUtils queries. */
@RunWith(RobolectricTestRunner.class)
public class XUtilsRulesTest {

    @Before
    public void resetEventBus() {
        // Clearing the default instance gives this test a new bus, so subscribers registered by
        // earlier tests in the process get none of its events.
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null); // see FlightScreensTest
    }

    /** A base screen binding the back button, as screens share BaseActivity's OnClickEvent. */
    public static class BaseScreen extends BaseActivity {
        /**
         * Declared in the parent class but filled by the inject call in Screen.onCreate, which
         * shows injection also covers superclass fields.
         */
        @ViewInject(R.id.btn_back)
        Button back;
        /**
         * Counts only calls that reach this level. Screen overrides the handler, so these arrive
         * only through super.
         */
        int baseClicks;

        @Override
        @OnClick(R.id.btn_back)
        public void OnClickEvent(View v) {
            baseClicks++;
        }
    }

    /** Overrides OnClickEvent and calls super, as SettingActivity does. */
    public static class Screen extends BaseScreen {
        /**
         * The field is private, and injection still fills it.
         */
        @ViewInject(R.id.lv_friend_list)
        private ListView list;
        @ViewInject(R.id.btn_send)
        Button send; // not in this layout
        /**
         * Records clicks and item clicks in arrival order for the assertion.
         */
        final List<String> calls = new ArrayList<String>();

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The layout holds only btn_back and lv_friend_list, so btn_send has no view to bind.
            LinearLayout root = new LinearLayout(this);
            Button button = new Button(this);
            button.setId(R.id.btn_back);
            root.addView(button);
            ListView listView = new ListView(this);
            listView.setId(R.id.lv_friend_list);
            listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
                    new String[] {"a", "b", "c"}));
            root.addView(listView);
            setContentView(root);
            // Must follow setContentView; injection finds views by id in the content already set.
            ViewUtils.inject(this);
        }

        @Override
        @OnClick({R.id.btn_back})
        public void OnClickEvent(View v) {
            calls.add("click " + v.getId());
            // Delegating here is what raises baseClicks. The expected count of 1 shows the
            // annotations on both levels did not each fire a separate call.
            super.OnClickEvent(v);
        }

        /**
         * The handler is private, and the xUtils annotation still binds it. It receives the
         * position and id given to performItemClick.
         */
        @OnItemClick(R.id.lv_friend_list)
        private void itemClick(AdapterView<?> parent, View view, int position, long id) {
            calls.add("item " + position + " " + id);
        }
    }

    @Test
    public void injectionWalksTheClassChainLeavesMissingViewsNullAndBindsClicks() {
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        assertNotNull(screen.back);
        assertNotNull(screen.list);
        // An id missing from the layout leaves the field null and raises no error.
        assertNull(screen.send);

        screen.back.performClick();
        // The row view is null here, yet the listener still gets position 2 and id 2.
        screen.list.performItemClick(null, 2, 2L);

        // Expected order: the back click, with its id appended, then the item click.
        assertEquals(Arrays.asList("click " + R.id.btn_back, "item 2 2"), screen.calls);
        assertEquals(1, screen.baseClicks);
    }

    /** Collects the chat-history lists DataBaseThread posts. */
    public static class Records {
        /**
         * A blocking queue lets the test thread wait for a list posted from the database thread.
         */
        final LinkedBlockingQueue<List<?>> lists = new LinkedBlockingQueue<List<?>>();

        /**
         * de.greenrobot EventBus finds this subscriber method by its name. Only
         * GET_USER_CHAT_RECORD events are kept, and their args are the history list.
         */
        public void onEvent(MessageEvent event) {
            if (event.getEventType() == EventType.GET_USER_CHAT_RECORD) {
                lists.add((List<?>) event.getArgs());
            }
        }
    }

    /**
     * In this test, records with index 1000 are stored, and a record with index 1001 is what makes
     * the database thread post a history list. Every record has the same date, 1000 ms.
     */
    private static Type record(int index, String myId, String userId, String content) {
        ChatDetailBean bean = new ChatDetailBean();
        bean.setMyId(myId);
        bean.setUserId(userId);
        bean.setContent(content);
        bean.setDate(new Date(1000L));
        return new Type(index, bean);
    }

    @Test
    public void chatHistoryIsTheNewestFiveOfOneConversationOldestFirst() throws Exception {
        // App.onCreate has started the app's DataBaseThread, which consumes DB_queue.
        String me = "me" + System.nanoTime();
        // Seven messages, m0 to m6, go into one conversation. The newest five, oldest first, are
        // m2 to m6.
        for (int i = 0; i < 7; i++) {
            BaseThread.DB_queue.put(record(1000, me, "friend", "m" + i));
        }
        // One record has another userId and one has another myId. Neither may appear in the
        // history for me and friend.
        BaseThread.DB_queue.put(record(1000, me, "other", "to another friend"));
        BaseThread.DB_queue.put(record(1000, "someone else", "friend", "another account"));

        // Registering before the query is queued means its answer cannot be posted before the
        // listener exists.
        Records records = new Records();
        EventBus.getDefault().register(records);
        try {
            // The null content marks this record as the history request for the me/friend
            // conversation, not a message.
            BaseThread.DB_queue.put(record(1001, me, "friend", null));
            // Waits up to 10 seconds. A null result means nothing was posted in time.
            List<?> list = records.lists.poll(10, TimeUnit.SECONDS);
            assertNotNull("no history posted", list);
            List<String> contents = new ArrayList<String>();
            for (Object bean : list) {
                ChatDetailBean chat = (ChatDetailBean) bean;
                // All records share the 1000 ms date, so this only confirms every bean came from
                // the records put above.
                assertEquals(1000L, chat.getDate().getTime());
                contents.add(chat.getContent());
            }
            assertEquals(Arrays.asList("m2", "m3", "m4", "m5", "m6"), contents);
        } finally {
            EventBus.getDefault().unregister(records);
        }
    }
}
