package com.transsion.fantasyfont.fonts.download;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.xutils.DbManager;
import org.xutils.x;

/**
 * The download rows in the xUtils database "magicfons".
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {

    // An app update raises the database version: the rows of the older version are kept.
    @Test
    public void rowsOfAnOlderDatabaseVersionSurviveTheUpgrade() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A new process of the updated app: no manager yet, the older version's rows on disk.
        ReflectionHelpers.setStaticField(DownloadManager.class, "instance", null);
        DbManager.DaoConfig older = new DbManager.DaoConfig().setDbName("magicfons").setDbVersion(2);
        x.getDb(older).close(); // a connection that an earlier test left open
        DbManager db = x.getDb(older);
        FontDownloadInfo info = new FontDownloadInfo();
        info.setFontPath("/sdcard/Fantasyfont/download/fonts/en/Sunny.ttf");
        info.setState(DownloadState.FINISHED);
        db.save(info);
        db.close();

        FontDownloadInfo kept = DownloadManager.getInstance().findByPath(info.getFontPath());
        assertEquals(DownloadState.FINISHED, kept.getState());
    }
}
