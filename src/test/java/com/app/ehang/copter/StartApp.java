/*
 * Launches the app under Robolectric and prints its screens to the console, rather than testing
 * it. main runs the nested Run class through JUnitCore and exits with 0 only when the run
 * succeeds. Run.start brings up AppServer, ChatServer, CameraServer and a CopterStandIn on the
 * Bluetooth link, then builds FeatureActivity, moves the tour to its last page and presses start.
 * It then builds whichever activity that press launched, waits for the copter link and prints both
 * screens. The finally block stops the four services in reverse order of starting, so a failed
 * step still shuts them down.
 */
package com.app.ehang.copter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.app.ehang.copter.activitys.FeatureActivity;
import com.app.ehang.copter.activitys.base.BaseActivity;
import com.app.ehang.copter.utils.BluetoothHelper;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import stubs.camera.CameraServer;
import stubs.chat.ChatServer;
import stubs.copter.CopterStandIn;
import stubs.server.AppServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under Robolectric (not a test): the stand-in servers on loopback and the
 * stand-in copter on the Bluetooth link, then the real App and the launcher FeatureActivity,
 * going on to the home screen, printing what each screen shows. See README.
 */
public class StartApp {

    /**
     * The same address is passed to CopterStandIn.attach and saved for auto-connect, so App
     * connects to the copter this class attached.
     */
    static final String COPTER_MAC = "00:11:22:33:44:55";

    public static void main(String[] args) {
        // Running Run through JUnitCore gives it the Robolectric runner that main alone lacks.
        // Each failure's stack trace is printed before the exit code is chosen.
        Result result = JUnitCore.runClasses(Run.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Run {

        @Test
        public void start() throws Exception {
            AppServer server = AppServer.start(AppServer.DEFAULT_PORT);
            ChatServer chat = new ChatServer();
            chat.start(ChatServer.DEFAULT_PORT);
            // CameraServer serves six generated photos from a fresh temporary directory on port
            // 18081.
            File photos = Files.createTempDirectory("camera").toFile();
            CameraServer.makePhotos(photos, 6);
            CameraServer.start(18081, photos);
            CopterStandIn copter = CopterStandIn.attach(COPTER_MAC);
            // the copter chosen earlier in the Bluetooth dialog: App's timer connects to it
            BluetoothHelper.saveNextAutoConnectBt(COPTER_MAC);
            try {
                // setup drives create, start and resume, so the views exist and are laid out
                // before show walks them.
                Activity feature = Robolectric.buildActivity(FeatureActivity.class).setup().get();
                show(feature);
                // the feature tour: its start button on the last page opens the home screen
                View start = feature.findViewById(R.id.ibStart);
                // Both lookups are checked so a layout without the tour skips straight to reading
                // the started intent. setCurrentItem(2) selects the third page, and the idle lets
                // the pager settle before the click.
                if (start != null && feature.findViewById(R.id.viewpager) != null) {
                    ((android.support.v4.view.ViewPager) feature.findViewById(R.id.viewpager)).setCurrentItem(2);
                    idle(200);
                    start.performClick();
                }
                // Robolectric records the started intent instead of launching it. The next screen
                // is therefore built by hand from the intent's component class name. With no
                // intent the run ends here, and the finally block still runs.
                Intent next = shadowOf(feature).getNextStartedActivity();
                if (next == null) {
                    return;
                }
                Activity home = Robolectric.buildActivity(
                        Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                        .setup().get();
                // Polls up to 50 × 200 ms, about 10 seconds, for the Bluetooth connection. The
                // extra 1.5 s idle lets the home screen update before it is printed.
                for (int i = 0; i < 50 && !BaseActivity.isConnectBluetooth(); i++) {
                    idle(200);
                }
                idle(1500);
                show(home);
                System.out.println("copter link: " + (BaseActivity.isConnectBluetooth() ? "connected" : "not connected")
                        + ", stand-in copter mode " + copter.mode);
            } finally {
                copter.detach();
                CameraServer.stop();
                chat.stop();
                server.stop();
            }
        }

        /**
         * The sleep gives background threads real time. The main looper, which Robolectric keeps
         * paused, is then advanced by the same span so posted and delayed UI work runs.
         */
        private static void idle(long ms) throws InterruptedException {
            Thread.sleep(ms);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        }

        /**
         * Prints the activity's visible text first, then the text of the latest dialog, but only
         * if that dialog is still showing.
         */
        private static void show(Activity activity) {
            System.out.println("== screen " + activity.getClass().getSimpleName());
            print(activity.getWindow().getDecorView(), "  ");
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                System.out.println("== dialog");
                print(dialog.getWindow().getDecorView(), "  ");
            }
        }

        /**
         * A depth-first walk in which an invisible view hides its whole subtree. Only TextViews
         * with text print, labelled by their resource entry name when the id is positive. Newlines
         * become spaces so each view stays on one line, and the indent stays the same at every
         * depth.
         */
        private static void print(View view, String indent) {
            if (view.getVisibility() != View.VISIBLE) {
                return;
            }
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                String name = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
                System.out.println(indent + view.getClass().getSimpleName() + " " + name + ": "
                        + ((TextView) view).getText().toString().replace('\n', ' '));
            }
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) {
                    print(group.getChildAt(i), indent);
                }
            }
        }
    }
}
