/*
 * Drives the photo screens under Robolectric against a local CameraServer on port 18081 that
 * serves 14 generated photos, reaching the thumbnail grid through the home and steps screens. Each
 * screen is opened through open(), which records its controller so tearDown can take it down
 * before the DownloadService and the server stop. Work that finishes later (server replies, the
 * screens' timers, the service's downloads) is awaited by waitFor, which keeps advancing the main
 * looper and sleeping until a condition holds or 15 seconds pass. Grid checks compare the
 * adapter's file names with the thumbnails actually drawn in the grid's children.
 */
package com.app.ehang.copter.activitys.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.app.ehang.copter.R;
import com.app.ehang.copter.activitys.HomePage2Activity;
import com.app.ehang.copter.activitys.share.activitys.DownloadActivity;
import com.app.ehang.copter.activitys.share.activitys.PreViewOnePicActivity;
import com.app.ehang.copter.activitys.share.activitys.StepsActivity;
import com.app.ehang.copter.activitys.share.activitys.ThumbnailActivity;
import com.app.ehang.copter.activitys.share.previewer.MsgPreviewer;
import com.app.ehang.copter.activitys.share.service.DMission;
import com.app.ehang.copter.activitys.share.service.DownloadService;
import com.app.ehang.copter.activitys.share.value.StaticValues;
import com.app.ehang.copter.utils.PreferenceUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import de.greenrobot.event.EventBus;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import stubs.camera.CameraServer;

/**
 * The ball-camera photo screens against the camera stand-in: browse, preview, download, delete.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotosTest {

    /**
     * Gives each test a fresh folder for the camera's photos, removed when the test ends.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    private File cameraFolder;
    /**
     * Created by hand so its binder can be registered for bindService; tests read its mission
     * list, and tearDown destroys it because no binding owns it.
     */
    private DownloadService service;
    /**
     * Each controller opened by open(), in opening order, so tearDown can pause, stop and destroy
     * every screen a test left open.
     */
    private final List<ActivityController<?>> opened = new ArrayList<ActivityController<?>>();

    @Before
    public void setUp() throws Exception {
        // With the default instance cleared, the next EventBus lookup builds a fresh bus, so
        // subscribers registered by an earlier test's screens cannot receive this test's events.
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null); // see FlightScreensTest
        app = RuntimeEnvironment.getApplication();
        cameraFolder = tmp.newFolder("camera");
        // Fourteen photos give three pages of six: 1 to 6, 7 to 12 and 13 to 14, which the paging
        // test walks through both ways.
        CameraServer.makePhotos(cameraFolder, 14);
        CameraServer.start(18081, cameraFolder);
        // These folders lie outside the TemporaryFolder and survive between tests, so they are
        // emptied here, or a file downloaded earlier would satisfy the download test's wait at
        // once.
        deleteAll(new File(StaticValues.sElralioTempDirPath));
        deleteAll(new File(StaticValues.sElralioRealPhotoDirPath));
        // bindService under Robolectric hands out a registered binder instead of creating the service
        service = Robolectric.buildService(DownloadService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DownloadService.class),
                service.onBind(null));
        PreferenceUtil.putInt("prefrenceGuideStep", 7);
    }

    @After
    public void tearDown() {
        for (ActivityController<?> controller : opened) {
            controller.pause().stop().destroy();
        }
        // The server is stopped last, after the screens that might still be reading from it are
        // gone.
        service.onDestroy();
        CameraServer.stop();
    }

    @Test
    public void browseShowsPagesOfSixThumbnails() throws Exception {
        ThumbnailActivity thumbs = openThumbnails();
        // The first page is drawn only after the connection succeeded, and that success was
        // announced with a toast.
        assertShown(thumbs, 1, 6);
        assertTrue(ShadowToast.showedToast(app.getString(R.string.toast_ballcamera_connect_succ)));

        click(thumbs, R.id.btNextpage);
        // The page-number toast is filled in through the string's format argument, here page 2.
        assertEquals(String.format(app.getString(R.string.toast_curr_page_num), 2), ShadowToast.getTextOfLatestToast());
        assertShown(thumbs, 7, 12);
        // a thumbnail made for the first page, handled late, stays off this one
        MsgPreviewer first = (MsgPreviewer) thumbs.myAdapter.getItem(0);
        Bitmap shown = first.getBg();
        // Hands item 0 a 1x1 bitmap under the first page's path for IMG_0001; as the grid now
        // shows IMG_0007 to IMG_0012, its background must stay the bitmap already shown.
        thumbs.updateItemBg(0, StaticValues.sElralioTempDirPath + "IMG_0001.JPG", Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        assertSame(shown, first.getBg());
        click(thumbs, R.id.btNextpage);
        assertShown(thumbs, 13, 14);
        click(thumbs, R.id.btNextpage);
        // On page 3 of 3 a further next only toasts, and the last page stays on screen.
        assertEquals(app.getString(R.string.toast_already_last_page), ShadowToast.getTextOfLatestToast());
        assertShown(thumbs, 13, 14);

        click(thumbs, R.id.btLastpage);
        assertShown(thumbs, 7, 12);
        click(thumbs, R.id.btLastpage);
        assertShown(thumbs, 1, 6);
        click(thumbs, R.id.btLastpage);
        // Going back stops at page 1 with its own toast, just as going forward stopped at page 3.
        assertEquals(app.getString(R.string.toast_already_first_page), ShadowToast.getTextOfLatestToast());
        assertShown(thumbs, 1, 6);

        // The videos button only reports that the function is not open.
        click(thumbs, R.id.btVideos);
        assertEquals(app.getString(R.string.toast_not_open_function), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tappingAThumbnailPreviewsThatPhoto() throws Exception {
        ThumbnailActivity thumbs = openThumbnails();
        assertShown(thumbs, 1, 6);
        // Position 2 on the first page holds IMG_0003.JPG, which the intent's extras confirm.
        tapThumbnail(thumbs, 2);

        Intent intent = shadowOf(thumbs).getNextStartedActivity();
        // Previews started from the grid are typed "temp", unlike the "real" type used by the
        // download list below.
        assertEquals("temp", intent.getStringExtra("type"));
        assertEquals("IMG_0003.JPG", intent.getStringExtra("photoPath"));
        PreViewOnePicActivity preview = open(PreViewOnePicActivity.class, intent);
        // photo n is 40+n pixels wide
        assertEquals(43, bitmapOf(((ImageView) preview.findViewById(R.id.ivPreviewPic)).getDrawable()).getWidth());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void chosenPhotosDownloadIntoThePhotoFolderAndListWithProgress() throws Exception {
        ThumbnailActivity thumbs = openThumbnails();
        assertShown(thumbs, 1, 6);
        // After btMore, taps choose photos instead of previewing them, so the next two taps pick
        // IMG_0001 and IMG_0002.
        click(thumbs, R.id.btMore);
        tapThumbnail(thumbs, 0);
        tapThumbnail(thumbs, 1);
        click(thumbs, R.id.btDownloadMe);
        assertEquals(app.getString(R.string.toast_downloading), ShadowToast.getTextOfLatestToast());

        final File one = new File(StaticValues.sElralioRealPhotoDirPath, "IMG_0001.JPG");
        final File two = new File(StaticValues.sElralioRealPhotoDirPath, "IMG_0002.JPG");
        // The downloads run in the service, so the test polls the photo folder until both files
        // exist.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return one.exists() && two.exists();
            }
        });
        // A whole download has exactly the byte length of the camera's file.
        assertEquals(new File(cameraFolder, "IMG_0002.JPG").length(), two.length());
        // No partial file with the temporary suffix is left beside a finished photo.
        assertFalse(new File(StaticValues.sElralioRealPhotoDirPath, "IMG_0001.JPG.ElralioTempFile").exists());
        // the end of the downloads is broadcast to the screens: nothing is left downloading
        List<DMission> missions = null;
        // Each detail broadcast overwrites missions, so the list checked is the last one sent.
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if (StaticValues.ELRALIO_DOWNLOADINGDETAIL_ACTION.equals(sent.getAction())) {
                missions = (List<DMission>) sent.getSerializableExtra("DownloadingMissionsDetail");
            }
        }
        assertEquals(2, missions.size());
        assertEquals(1.0, missions.get(0).getmCurrProcess(), 0);
        assertEquals(1.0, missions.get(1).getmCurrProcess(), 0);
        // The downloading counter on the grid screen falls back to zero once both missions reach
        // full progress.
        assertEquals("0", text(thumbs, R.id.icDownloadingNum));

        // the same photo again is not a second mission
        tapThumbnail(thumbs, 0);
        click(thumbs, R.id.btDownloadMe);
        // Choosing IMG_0001 again and downloading leaves the service's mission count at two.
        assertEquals(2, service.getMissionsDetails().size());

        // a finished file that is no picture (cut short, say) is listed without a thumbnail; it
        // decodes to nothing, as on a device
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        // The finished IMG_0001 is overwritten with three bytes so that it no longer decodes.
        Files.write(one.toPath(), new byte[]{1, 2, 3});
        click(thumbs, R.id.btDownloadingMissionList);
        final DownloadActivity list = open(DownloadActivity.class, shadowOf(thumbs).getNextStartedActivity());
        final ViewGroup rows = (ViewGroup) list.findViewById(R.id.m_downloading_mission_list);
        // The list fills in after the screen opens, so the test waits for both rows.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return rows.getChildCount() == 2;
            }
        });
        // the newest mission comes first
        View row = rows.getChildAt(0);
        assertEquals("IMG_0002.JPG", text(row, R.id.m_downloading_filename));
        // A finished mission shows the completion text instead of a size and a full progress bar.
        assertEquals(app.getString(R.string.toast_photo_download_complete), text(row, R.id.m_downloading_size_process));
        assertEquals(100, ((ProgressBar) row.findViewById(R.id.pbDownloading)).getProgress());
        // Row 1 is IMG_0001, the older mission, whose broken file leaves its preview button
        // without a bitmap.
        assertNull(bitmapOf(((ImageButton) rows.getChildAt(1).findViewById(R.id.btDownloadingFilepreview)).getDrawable()));

        row.findViewById(R.id.btDownloadingFilepreview).performClick();
        Intent intent = shadowOf(list).getNextStartedActivity();
        // Previews started from the download list are typed "real", pointing at the photo folder.
        assertEquals("real", intent.getStringExtra("type"));
        PreViewOnePicActivity preview = open(PreViewOnePicActivity.class, intent);
        // A width of 42 is photo 2 by the 40+n rule, the file in row 0.
        assertEquals(42, bitmapOf(((ImageView) preview.findViewById(R.id.ivPreviewPic)).getDrawable()).getWidth());
    }

    @Test
    public void chosenPhotosAreDeletedOnTheCameraAndTheGridReloads() throws Exception {
        ThumbnailActivity thumbs = openThumbnails();
        assertShown(thumbs, 1, 6);
        click(thumbs, R.id.btMore);
        // Deleting with nothing chosen only toasts and sends nothing to the camera.
        click(thumbs, R.id.btDelete);
        assertEquals(app.getString(R.string.toast_no_items_be_choosed), ShadowToast.getTextOfLatestToast());

        tapThumbnail(thumbs, 0);
        // Positions 0 and 2 are IMG_0001 and IMG_0003.
        tapThumbnail(thumbs, 2);
        click(thumbs, R.id.btDelete);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Fourteen photos less the two chosen leaves twelve on the camera.
                return CameraServer.photoNames().size() == 12;
            }
        });
        assertFalse(CameraServer.photoNames().contains("IMG_0001.JPG"));
        assertFalse(CameraServer.photoNames().contains("IMG_0003.JPG"));
        // The reloaded first page skips both deleted names, so it ends at IMG_0008.
        assertShown(thumbs, Arrays.asList("IMG_0002.JPG", "IMG_0004.JPG", "IMG_0005.JPG", "IMG_0006.JPG",
                "IMG_0007.JPG", "IMG_0008.JPG"));
        assertTrue(ShadowToast.showedToast(app.getString(R.string.toast_reflushing_photo)));
    }

    @Test
    public void unreachableCameraReportsFailureAndKeepsPagingOff() throws Exception {
        // The server is down before the grid opens, so the first read fails.
        CameraServer.stop();
        final ThumbnailActivity thumbs = openThumbnails();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowToast.showedToast(app.getString(R.string.toast_ballcamera_connect_failed));
            }
        });
        // After a failed read the next-page button only answers that the camera is being read, and
        // no page change is made.
        click(thumbs, R.id.btNextpage);
        assertEquals(app.getString(R.string.toast_reading_ballcamera), ShadowToast.getTextOfLatestToast());
    }

    // --------------------------------------------------------------------------------------------

    /** Home's camera button, then the steps screen's next button. */
    private ThumbnailActivity openThumbnails() {
        // With a null intent open() skips the component check and Robolectric supplies a default
        // intent.
        HomePage2Activity home = open(HomePage2Activity.class, null);
        home.findViewById(R.id.btn_camara).performClick();
        StepsActivity steps = open(StepsActivity.class, shadowOf(home).getNextStartedActivity());
        // The steps screen names the camera's Wi-Fi SSID before letting the user go on.
        assertTrue(text(steps, R.id.tvStepWifi).contains(StaticValues.sBallCameraWifiSSID));
        steps.findViewById(R.id.btStepsNext).performClick();
        return open(ThumbnailActivity.class, shadowOf(steps).getNextStartedActivity());
    }

    /**
     * Opens an activity from the intent the previous screen started, after checking that the
     * intent names this activity's class.
     */
    private <T extends Activity> T open(Class<T> type, Intent intent) {
        if (intent != null) {
            assertEquals(type.getName(), intent.getComponent().getClassName());
        }
        // setup() takes the activity through create, start and resume until it is visible, so its
        // views can be found and clicked at once.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        opened.add(controller);
        return controller.get();
    }

    /**
     * Expands a range of photo numbers into names: first 7 and last 12 give IMG_0007.JPG to
     * IMG_0012.JPG, zero-padded to four digits.
     */
    private void assertShown(ThumbnailActivity thumbs, int first, int last) throws Exception {
        List<String> names = new ArrayList<String>();
        for (int n = first; n <= last; n++) names.add(String.format("IMG_%04d.JPG", n));
        assertShown(thumbs, names);
    }

    /** Waits until the grid holds these photos, each with its thumbnail drawn. */
    private void assertShown(final ThumbnailActivity thumbs, final List<String> names) throws Exception {
        final ViewGroup grid = (ViewGroup) thumbs.findViewById(R.id.mPreviewGridview);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // A grid with any other child count fails the check at once; names are then
                // matched in adapter order.
                if (grid.getChildCount() != names.size()) return false;
                for (int i = 0; i < names.size(); i++) {
                    MsgPreviewer item = (MsgPreviewer) thumbs.myAdapter.getItem(i);
                    ImageButton button = (ImageButton) grid.getChildAt(i).findViewById(R.id.btFilepreview);
                    // A thumbnail counts as drawn only when its button holds a BitmapDrawable with
                    // a bitmap, so the placeholder shown before loading keeps the wait going.
                    if (!item.getmFileName().equals(names.get(i)) || bitmapOf(button.getDrawable()) == null) return false;
                }
                return true;
            }
        });
    }

    private void tapThumbnail(ThumbnailActivity thumbs, int position) {
        ViewGroup grid = (ViewGroup) thumbs.findViewById(R.id.mPreviewGridview);
        grid.getChildAt(position).findViewById(R.id.btFilepreview).performClick();
        // Idling lets the click's posted work and short timers run before the caller checks the
        // result.
        idle();
    }

    private void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    private static void idle() {
        // idleFor moves the looper's clock ahead by 100 ms and runs every task due in that time,
        // so delayed posts advance as well as immediate ones.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static Bitmap bitmapOf(Drawable drawable) {
        // A null or non-bitmap drawable gives null, which callers read as no thumbnail.
        return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
    }

    /** Runs the main looper (HTTP replies, the screens' timers) until the condition holds, 15 s at most. */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            // The deadline is checked only after a failed look at the condition, so a condition
            // that already holds passes even late.
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
            // The real sleep gives the server and the download threads time to progress between
            // looper steps.
            Thread.sleep(50);
        }
    }

    /**
     * Deletes depth-first, because File.delete fails on a directory that still has entries;
     * listFiles gives null for a plain file or a missing path, so both end at the single delete.
     */
    private static void deleteAll(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) deleteAll(child);
        }
        file.delete();
    }
}
