package com.transsion.fantasyfont.fonts.activity;

import static com.transsion.fantasyfont.fonts.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.transsion.fantasyfont.R;
import com.transsion.fantasyfont.fonts.TestSupport;
import com.transsion.fantasyfont.data.FontFile;
import com.transsion.fantasyfont.data.FontRepository;
import com.transsion.fantasyfont.fonts.download.DownloadManager;
import com.transsion.fantasyfont.fonts.download.DownloadState;
import com.transsion.fantasyfont.fonts.download.FontDownloadInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FontActivityTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // A phone with 400 MB free.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        TestSupport.network(ConnectivityManager.TYPE_WIFI);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private FontFile serviceFont(String fileName) {
        final List<FontFile> fonts = new ArrayList<>();
        FontRepository.getInstance().loadFonts(app, "current", (list, e) -> fonts.addAll(list));
        idleUntil("font list", () -> !fonts.isEmpty());
        for (FontFile font : fonts) {
            if (font.getFileName().equals(fileName)) {
                return font;
            }
        }
        throw new AssertionError(fileName + " not served");
    }

    private FontActivity open(FontFile font) {
        Intent intent = new Intent(app, FontActivity.class);
        intent.putExtra("tag", font);
        intent.putExtra("ColorId", 2);
        intent.putExtra("view_position", 0);
        intent.putExtra("local_type", 1);
        return Robolectric.buildActivity(FontActivity.class, intent).setup().get();
    }

    @Test
    public void downloadButtonDownloadsTheFontAndShowsUse() {
        FontFile font = serviceFont("DejaVuSans-Bold.ttf");
        FontActivity activity = open(font);
        activity.findViewById(R.id.download).performClick();
        idleUntil("download finished", () -> {
            FontDownloadInfo info = DownloadManager.getInstance().findByPath(font.getFile().getAbsolutePath());
            return info != null && info.getState() == DownloadState.FINISHED;
        });
        idleUntil("use shown", () -> activity.findViewById(R.id.use).getVisibility() == View.VISIBLE);
        assertTrue(font.exists());
        assertEquals(Long.parseLong(font.getSize()), font.getFile().length());
        assertEquals(app.getString(R.string.use), ((Button) activity.findViewById(R.id.use)).getText().toString());
    }
}
