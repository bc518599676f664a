/*
 * Checks, under Robolectric, four shared pieces the app rests on: App startup filling the property
 * constants and unpacking the HTML pages, the failed-upload list in CopterData, channel parsing in
 * Command.setchannel, and StringUtil's conversions. Each test calls static entry points directly,
 * so what it touches is process-wide state. The failed-upload counts only hold when that list
 * starts empty.
 */
package com.app.ehang.copter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.app.ehang.copter.app.App;
import com.app.ehang.copter.bean.CopterData;
import com.app.ehang.copter.event.Command;
import com.app.ehang.copter.utils.PropertiesUtils;
import com.app.ehang.copter.utils.StringUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The start of the process and the rules the shared classes carry.
 */
@RunWith(RobolectricTestRunner.class)
public class FoundationTest {

    @Test
    public void appStartLoadsPropertiesAndUnzipsThePages() throws Exception {
        // Robolectric creates the application before the test body runs, so getInstance is
        // expected to return an App whose startup has already happened.
        App app = App.getInstance();
        assertNotNull(app);
        // "KEY;suffix" is built from the constant loaded above it
        assertEquals(PropertiesUtils.APPSERVICE_BASE_URL.value() + "version/check",
                PropertiesUtils.VERSION_UPDATE_PATH.value());
        assertEquals("/standard.html", PropertiesUtils.STANDARD_HTML.value());
        // STANDARD_HTML already begins with a slash, so it is appended to the html directory with
        // no separator of its own.
        File page = new File(app.getHtmlPath() + PropertiesUtils.STANDARD_HTML.value());
        // The pages may still be unpacking, so this polls up to 100 times at 50 ms, about 5
        // seconds, before the final check.
        for (int i = 0; i < 100 && !page.exists(); i++) {
            Thread.sleep(50);
        }
        assertTrue(page.exists());
    }

    @Test
    public void failedUploadsAreKeptOnceAndRemovedByValue() {
        // The second identical write is a duplicate and is not kept, so the two distinct records
        // give a size of 2. Removal matches on all three values, and the first value of the record
        // left (5) comes back through getFly_distance.
        CopterData.writeUpdateFailedData(100, 60, 20);
        CopterData.writeUpdateFailedData(100, 60, 20);
        CopterData.writeUpdateFailedData(5, 6, 7);
        assertEquals(2, CopterData.getUpdateFailedData().size());
        CopterData.removeUpdateFailedData(100, 60, 20);
        assertEquals(1, CopterData.getUpdateFailedData().size());
        assertEquals(5, CopterData.getUpdateFailedData().get(0).getFly_distance());
    }

    @Test
    public void setChannelCutsFractionsFallsBackTo1500AndSkipsOtherKeys() {
        // "1600.9" is cut to 1600, not rounded. "abc" cannot be parsed, so ch2 falls back to 1500.
        // "lat" is not a channel key, so only two channels are stored.
        Map<String, String> map = new HashMap<String, String>();
        map.put("ch1", "1600.9");
        map.put("ch2", "abc");
        map.put("lat", "22.5");
        Command.setchannel.setChannel(map);
        assertEquals(2, Command.setchannel.getChannels().size());
        assertEquals(1600, Command.Channel.ch1.getValue());
        assertEquals(1500, Command.Channel.ch2.getValue());
    }

    @Test
    public void stringConversions() {
        // 1500 m becomes "1.50" km with two decimals. 150 s is 2.5 minutes, and the expected "2"
        // shows the half minute is dropped.
        assertEquals("1.50", StringUtil.meterToKM("1500"));
        assertEquals("2", StringUtil.secondToMinute("150"));
        // 1536 is 1.5 × 1024, so it gives "1.5KB". Sizes below 1024, such as 512, stay in bytes.
        assertEquals("1.5KB", StringUtil.formatFileSize(1536));
        assertEquals("512B", StringUtil.formatFileSize(512));
        // "bad" has no '=', so it is left out and only ch1 and ch2 remain.
        Map<String, String> query = StringUtil.URLRequest("ch1=1600&ch2=1400&bad");
        assertEquals("1400", query.get("ch2"));
        assertEquals(2, query.size());
        // Two nulls count as equal, and a string of only spaces counts as blank.
        assertTrue(StringUtil.equals(null, null));
        assertTrue(StringUtil.isBlank("  "));
    }
}
