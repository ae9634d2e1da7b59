package com.live.weather.forecast.bestweatherwidget.forecast.channel.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Parcelable;

import com.utility.SharedPreference;

import java.util.ArrayList;
import java.util.List;

public class AppLinks {

    public static void saveMoreAppsInfo(Context context, String moreAppsInfo) {
        SharedPreference.setString(context, "MORE_APPS_INFO", moreAppsInfo);
    }

    public static void openAppPage(Context context) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        // NEW_TASK lets a non-activity context start the store activity.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            i.setData(Uri.parse("market://details?id=com.live.weather.forecast.bestweatherwidget"));
            context.startActivity(i);
        } catch (ActivityNotFoundException e) {
            try {
                i.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.live.weather.forecast.bestweatherwidget"));
                context.startActivity(i);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * The store page of the full version (no ads), in the market app or else the browser.
     */
    public static void openFullVersion(Context context) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            i.setData(Uri.parse("market://details?id=com.live.weather.forecast.bestweatherwidget.pro"));
            context.startActivity(i);
        } catch (ActivityNotFoundException e) {
            try {
                i.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.live.weather.forecast.bestweatherwidget.pro"));
                context.startActivity(i);
            } catch (Exception ignored) {
            }
        }
    }

    public static void openMoreApps(Context context) {
        // An empty stored value falls back to a fixed developer listing path.
        String moreAppsInfo = SharedPreference.getString(context, "MORE_APPS_INFO", "");
        if (moreAppsInfo.isEmpty()) {
            moreAppsInfo = "developer?id=Sample+Dev+House";
        }

        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            i.setData(Uri.parse("market://" + moreAppsInfo));
            context.startActivity(i);
        } catch (ActivityNotFoundException e) {

            try {
                i.setData(Uri.parse("https://play.google.com/store/apps/" + moreAppsInfo));
                context.startActivity(i);
            } catch (Exception ignored) {
            }
        }
    }

    public static void openDeveloperPage(Context context) {

        // Opens the developer listing as a web address, so it goes to whatever handles https
        // links.
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            i.setData(Uri.parse("https://play.google.com/store/apps/developer?id=Acme+Forecast+Labs"));
            context.startActivity(i);
        } catch (ActivityNotFoundException e) {
            try {
                i.setData(Uri.parse("https://play.google.com/store/apps/developer?id=Acme+Forecast+Labs"));
                context.startActivity(i);
            } catch (Exception ignored) {
            }
        }
    }

    public static void shareApp(Context context) {
        // A null context does nothing.
        if (context != null) {
            List<Intent> targetShareIntents = new ArrayList<>();
            // Each keyword is matched as a substring of installed package or activity names,
            // giving at most one intent per keyword.
            String[] keywords = new String[]{"facebook", "twitter", "plus", "line", "zalo", "gmail"};

            for(String item:keywords) {
                Intent shareIntent = buildShareIntent(context,item);
                if (shareIntent != null) {
                    targetShareIntents.add(shareIntent);
                }
            }
            if (!targetShareIntents.isEmpty()) {
                try {
                    // The first targeted intent becomes the chooser's main intent, and the rest go
                    // in EXTRA_INITIAL_INTENTS. E.g. with only facebook and gmail matched,
                    // facebook is the base and gmail is the single initial intent.
                    Intent chooserIntent = Intent.createChooser(targetShareIntents.remove(0), "Share app");
                    chooserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
                            targetShareIntents.toArray(new Parcelable[targetShareIntents.size()]));
                    context.startActivity(chooserIntent);
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Returns an ACTION_SEND pinned to the first resolved activity whose package or class name
     * contains keyword, or null when none matches or nothing resolves.
     */
    private static Intent buildShareIntent(Context context, String keyword) {
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        Intent targetedShareIntent = null;
        if (keyword.equals("gmail")) {
            sendIntent.setType("*/*");
        } else
            sendIntent.setType("text/plain");
        List<ResolveInfo> resInfos = context.getPackageManager().queryIntentActivities(sendIntent, 0);
        if (!resInfos.isEmpty()) {
            for (ResolveInfo info : resInfos) {
                // Lowercase substring match, so a short keyword such as "line" or "plus" matches
                // any package name containing it.
                if (info.activityInfo.packageName.toLowerCase().contains(keyword)
                        || info.activityInfo.name.toLowerCase().contains(keyword)) {
                    // The query intent itself is filled in and returned; each call makes a fresh
                    // one, so keywords do not share an intent.
                    targetedShareIntent = sendIntent;
                    targetedShareIntent.putExtra(Intent.EXTRA_SUBJECT, "Android Weather app");
                    targetedShareIntent.putExtra(Intent.EXTRA_TEXT,
                            "http://play.google.com/store/apps/details?id=com.live.weather.forecast.bestweatherwidget");
                    targetedShareIntent.setPackage(info.activityInfo.packageName);
                    break;
                }
            }
            return targetedShareIntent;
        }
        return null;
    }
}
