// Stand-in for the xUtils 2 library class of the same name, written from the app's callers.
package com.lidroid.xutils.util;

import android.util.Log;

/** Debug logging on android.util.Log, tagged with the calling class's simple name. */
public class LogUtils {

    public static void d(String content) {
        String tag = new Throwable().getStackTrace()[1].getClassName();
        Log.d(tag.substring(tag.lastIndexOf('.') + 1), String.valueOf(content));
    }
}
