/*
 * Calls Market60519.runIntent under different device conditions and checks which view intent it
 * starts, or which toast it shows. The conditions are the static Build.MANUFACTURER value, whether
 * the store package is installed, and which URIs have a registered handler.
 * shadowOf(app).checkActivities(true) makes starting an unresolvable activity throw, so the
 * fallback paths can be reached; without it, any started intent is simply recorded. Each test
 * reads the result from the next started activity or from the latest toast.
 */
package com.zentedor.aghaniclassic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** One test per branch of {@link Market60519#runIntent(Context)}. */
@RunWith(RobolectricTestRunner.class)
public class Market60519Test {
    /**
     * The package id that every expected link ends with.
     */
    private static final String ID = "com.zentedor.aghaniclassic";
    private final Application app = RuntimeEnvironment.getApplication();
    private final String manufacturer = Build.MANUFACTURER;

    @After
    public void restoreManufacturer() {
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", manufacturer);
    }

    /**
     * Registers a handler for the VIEW intent of exactly this URI, so that it resolves once
     * activity checking is on.
     */
    private void resolve(String uri) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "handler";
        info.activityInfo.name = "handler.Viewer";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)), info);
    }

    private void assertStarted(String uri) {
        Intent started = shadowOf(app).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(uri, started.getDataString());
        // Masking out the NEW_TASK bit lets other flags be set without failing the check.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    private void installPlayStore() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.android.vending";
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    @Test
    public void amazonOpensAmazonAppThenFallsBackToWebpage() {
        // The first call has activity checking off, so the app-scheme link starts; with checking
        // on, and only the web link registered, the second call must fall back to the web link.
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "Amazon");
        new Market60519().runIntent(app);
        assertStarted("amzn://apps/android?p=" + ID);
        shadowOf(app).checkActivities(true);
        resolve("http://www.amazon.com/gp/mas/dl/android?p=" + ID);
        new Market60519().runIntent(app);
        assertStarted("http://www.amazon.com/gp/mas/dl/android?p=" + ID);
    }

    @Test
    public void amazonWithoutAppIdShowsToast() {
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "Amazon");
        Resources base = app.getResources();
        // Only the Market60519_sublink string is overridden; every other id still reads the app's
        // own resources.
        Resources resources = new Resources(app.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public String getString(int id) {
                return id == R.string.Market60519_sublink ? "developer?id=someone" : super.getString(id);
            }
        };
        // The wrapper returns itself as the application context, so the overridden resources are
        // seen even through getApplicationContext.
        new Market60519().runIntent(new ContextWrapper(app) {
            @Override
            public Context getApplicationContext() {
                return this;
            }

            @Override
            public Resources getResources() {
                return resources;
            }
        });
        // With that sublink and this manufacturer, runIntent shows the unable-to-open toast and
        // starts no activity.
        assertEquals(app.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void playStoreOpensMarketLinkWhenResolvable() {
        // The store package is installed, but the market link has no handler yet: the first call
        // starts nothing and shows no toast.
        installPlayStore();
        new Market60519().runIntent(app);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertNull(ShadowToast.getTextOfLatestToast());
        resolve("market://details?id=" + ID);
        new Market60519().runIntent(app);
        assertStarted("market://details?id=" + ID);
    }

    @Test
    public void withoutPlayStoreFallsBackToWebpage() {
        // Without the store package, and with checking on, the store web link is the one that
        // resolves and starts.
        shadowOf(app).checkActivities(true);
        resolve("http://play.google.com/store/apps/details?id=" + ID);
        new Market60519().runIntent(app);
        assertStarted("http://play.google.com/store/apps/details?id=" + ID);
    }
}
