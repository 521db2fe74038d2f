/*
 * Static helpers that pick and open a store link. Callers test the device and the installed store
 * with isAmazonBuild and hasMarketApp, build a link with resolveMarketLink or amazonAppId, and
 * open it with openLink. An empty string marks a link that could not be built, so callers check
 * for it before opening.
 */
package com.zentedor.aghaniclassic;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

/**
 * Links to this app's page in the store that serves the device.
 */
public class StoreLinks {
    /**
     * True on an Amazon device, where the Amazon store serves the app.
     */
    public static boolean isAmazonBuild() {
        // Build.MANUFACTURER is compared ignoring case, so "AMAZON" matches too.
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /**
     * True when the Play Store app is installed.
     */
    public static boolean hasMarketApp(Context context) {
        try {
            // Throws NameNotFoundException when the package is not installed; the returned info
            // itself is not used.
            context.getPackageManager().getPackageInfo("com.android.vending", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * The market link of sublink when an installed app handles it, else "".
     */
    public static String resolveMarketLink(Context context, String sublink) {
        String link = "market://" + sublink;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        return intent.resolveActivity(context.getPackageManager()) != null ? link : "";
    }

    /**
     * "details?id=X" gives "android?p=X"; any other sublink gives "".
     */
    public static String amazonAppId(String sublink) {
        return sublink.startsWith("details?id=") ? "android?p=" + sublink.substring("details?id=".length()) : "";
    }

    /**
     * Views uri as a new task, since callers may pass the application context, or fallbackUri when
     * no activity handles uri.
     */
    public static void openLink(Context context, String uri, String fallbackUri) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException e) {
            // A fallback with no handler throws ActivityNotFoundException to the caller.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(fallbackUri)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }
}
