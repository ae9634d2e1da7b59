// Stand-in for the maker's helper library com.utility (UtilsLib): toasts, dp/px conversion, date
// formatting, the network check, hiding the keyboard and the crash handler.
package com.utility;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import java.text.SimpleDateFormat;

public class UtilsLib {

    /** The maker's crash guard. The stand-in installs none, so an error surfaces as usual. */
    public static void preventCrashError(Context context) {
    }

    public static void showToast(Context context, String message) {
        if (context == null) return;
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static int convertDPtoPixel(Context context, int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics());
    }

    public static float convertPixelsToDp(Context context, float px) {
        return px / (context.getResources().getDisplayMetrics().densityDpi / 160f);
    }

    /** Formats the time in milliseconds with the SimpleDateFormat pattern, in the default zone. */
    public static String getDateTime(long timeInMillis, String pattern) {
        return new SimpleDateFormat(pattern).format(timeInMillis);
    }

    public static boolean isNetworkConnect(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static void hideKeyboard(Context context, View view) {
        if (context == null || view == null) return;
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
