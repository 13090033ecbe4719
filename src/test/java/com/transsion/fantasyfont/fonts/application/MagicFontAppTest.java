/*
 * Checks what MagicFontApp does on start, reading the results from preferences, the notification
 * manager, the shadow ActivityManager and Robolectric's log. Lazy application loading delays
 * creating the app until getApplication is called, so the first test can prepare the watched font
 * folders beforehand. Start-up work happens off the test thread, so each check waits with
 * idleUntil. returnsAfter reruns onCreate with a back-dated saved start time and reports whether a
 * TRReturn7 property was logged.
 */
package com.transsion.fantasyfont.fonts.application;

import static com.transsion.fantasyfont.fonts.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.Context;

import com.transsion.fantasyfont.fonts.storage.StoragePaths;
import com.transsion.fantasyfont.fonts.util.FontPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class MagicFontAppTest {

    @Test
    public void startSavesChannelCreatesNotificationChannelAndWatchesFontFolders() throws Exception {
        // The watched folders exist from an earlier use of the app, as on a phone.
        File watched = new File(StoragePaths.cloudFontDir, "watched.ttf");
        watched.getParentFile().mkdirs();
        new File(StoragePaths.fontDir).mkdirs();
        watched.createNewFile();
        // The app is created here, after the folders and file exist.
        final Context app = RuntimeEnvironment.getApplication();
        assertEquals(MagicFontApp.class, app.getClass());

        idleUntil("channel saved", () -> "googleplay".equals(FontPrefs.getString(app, "CHANNEL")));
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("auto_use"));

        ActivityManager activityManager = app.getSystemService(ActivityManager.class);
        // Before anything is deleted, no background package should be killed.
        Thread.sleep(500);
        assertNull(shadowOf(activityManager).getBackgroundPackage());
        // Removing a file in a watched folder makes the app kill its own package's background
        // processes.
        watched.delete();
        idleUntil("background processes killed",
                () -> app.getPackageName().equals(shadowOf(activityManager).getBackgroundPackage()));
    }

    @Test
    public void laterStartReportsOneOrSevenDayReturn() throws Exception {
        final MagicFontApp app = (MagicFontApp) RuntimeEnvironment.getApplication();
        idleUntil("start time saved", () -> FontPrefs.getLong(app, "sp_currentTimeMillis") != 0);

        // Eight days back logs no TRReturn7.
        assertFalse(returnsAfter(app, TimeUnit.DAYS.toMillis(8)));
        // The limit is in milliseconds: three days back is a seven-day return.
        assertTrue(returnsAfter(app, TimeUnit.DAYS.toMillis(3)));
        // Within a day it is a one-day return.
        assertFalse(returnsAfter(app, TimeUnit.HOURS.toMillis(1)));
        // The log was cleared at the last returnsAfter call, so this TRReturn1 line comes from the
        // one-hour start.
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").stream()
                .anyMatch(item -> item.msg.startsWith("setUserProperty TRReturn1=")));
    }

    /**
     * Starts the app again with its last start the given time back; true when TRReturn7 is sent.
     */
    private static boolean returnsAfter(final MagicFontApp app, long millisBack) throws Exception {
        final long last = System.currentTimeMillis() - millisBack;
        FontPrefs.putLong(app, "sp_currentTimeMillis", last);
        // Cleared so only this start's log lines are checked.
        ShadowLog.clear();
        app.onCreate();
        // A changed saved time shows the rerun start has written its own time.
        idleUntil("start time saved again", () -> FontPrefs.getLong(app, "sp_currentTimeMillis") != last);
        // Extra wait so the start's remaining work can log before the log is read.
        Thread.sleep(300);
        return ShadowLog.getLogsForTag("FirebaseAnalytics").stream()
                .anyMatch(item -> item.msg.startsWith("setUserProperty TRReturn7="));
    }
}
