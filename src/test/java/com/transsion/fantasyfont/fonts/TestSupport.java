/*
 * Helpers shared by the activity tests. network sets what the connectivity service reports.
 * idleUntil runs queued main-thread work again and again until a condition holds, so results
 * posted back from background threads reach the code under test.
 */
package com.transsion.fantasyfont.fonts;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.BooleanSupplier;

/**
 * Runs the main looper while background work (threads, the font service) answers.
 */
public class TestSupport {

    /**
     * The phone's network: ConnectivityManager.TYPE_WIFI or TYPE_MOBILE, connected; -1 for none.
     */
    public static void network(int type) {
        ShadowConnectivityManager shadow = shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE));
        // Clearing first makes each call replace the previous state entirely; with -1 the active
        // network info ends up null, which reads as offline.
        shadow.clearAllNetworks();
        shadow.setDefaultNetworkActive(type >= 0);
        NetworkInfo info = null;
        if (type >= 0) {
            info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
            // The type name is set by reflection to match the type, "WIFI" or "MOBILE", for code
            // that reads getTypeName.
            ReflectionHelpers.setField(info, "mTypeName", type == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
            shadow.setNetworkInfo(type, info);
        }
        shadow.setActiveNetworkInfo(info);
    }

    public static void idleUntil(String what, BooleanSupplier condition) {
        // The limit is 20 seconds of wall time, with the looper idled and then a 20 ms sleep
        // between checks, so a wait that never succeeds fails with its description instead of
        // hanging.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
