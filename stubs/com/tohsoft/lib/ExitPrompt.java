// Stand-in for the maker's library com.tohsoft.lib (ExitPrompt): its promotional exit prompt. This
// stand-in shows nothing, so show(...) returns false and the app's own exit dialog runs.
package com.tohsoft.lib;

import android.app.Activity;

public class ExitPrompt {
    private static boolean closed;

    /** Returns whether a prompt is showing; none ever is here. */
    public static boolean show(Activity activity, int type, String key, String appName) {
        return false;
    }

    public static boolean isClosed() {
        return closed;
    }

    public static void setClosed(boolean value) {
        closed = value;
    }
}
