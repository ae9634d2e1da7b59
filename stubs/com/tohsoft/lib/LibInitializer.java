// Stand-in for the maker's library com.tohsoft.lib (LibInitializer): the stand-ins in stubs/ keep no
// state to set up, so init has nothing to do.
package com.tohsoft.lib;

import android.content.Context;

public class LibInitializer {
    public static void init(Context context) {
    }
}
