// Stand-in for the maker's logger: writes to android.util.Log.
package com.duy.common.debug;

import android.util.Log;

public class DebugLog {
    public static final boolean DEBUG = true;

    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void error(String tag, String message, Throwable e) {
        Log.e(tag, message, e);
    }
}
