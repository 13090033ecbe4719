/*
 * Checks NetworkStateChecker under three connection types set through TestSupport.network. Wi-Fi
 * counts as connected but not as mobile data, mobile counts as both, and type -1 counts as
 * neither.
 */
package com.transsion.fantasyfont.fonts.network;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.net.ConnectivityManager;

import com.transsion.fantasyfont.fonts.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NetworkStateCheckerTest {

    @Test
    public void connectedOnWifiOrMobileAndMobileDataOnlyOnMobile() {
        Application app = RuntimeEnvironment.getApplication();

        TestSupport.network(ConnectivityManager.TYPE_WIFI);
        assertTrue(NetworkStateChecker.isNetworkConnected(app));
        assertFalse(NetworkStateChecker.isMobileDataActive(app));

        TestSupport.network(ConnectivityManager.TYPE_MOBILE);
        assertTrue(NetworkStateChecker.isNetworkConnected(app));
        assertTrue(NetworkStateChecker.isMobileDataActive(app));

        // -1 matches no ConnectivityManager type constant, so both checks are expected to report
        // false.
        TestSupport.network(-1);
        assertFalse(NetworkStateChecker.isNetworkConnected(app));
        assertFalse(NetworkStateChecker.isMobileDataActive(app));
    }
}
