/*
 * Tests the font detail screen with fonts listed by the font service. serviceFont loads the
 * service's list through FontRepository and picks a font by file name. open builds FontActivity
 * with the extras the grid sends. tap spaces clicks past the download row's 300 ms guard. row
 * finds the DownloadManager entry by the font's file path. setUp gives every test ample storage,
 * Wi-Fi and storage permission, and single tests narrow one of these to reach a branch.
 */
package com.transsion.fantasyfont.fonts.activity;

import static com.transsion.fantasyfont.fonts.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.transsion.fantasyfont.R;
import com.sun.net.httpserver.HttpServer;
import com.transsion.fantasyfont.data.FontCache;
import com.transsion.fantasyfont.data.FontFile;
import com.transsion.fantasyfont.data.FontRepository;
import com.transsion.fantasyfont.fonts.TestSupport;
import com.transsion.fantasyfont.fonts.ThemeColors;
import com.transsion.fantasyfont.fonts.download.DownloadManager;
import com.transsion.fantasyfont.fonts.download.DownloadState;
import com.transsion.fantasyfont.fonts.download.FontDownloadInfo;
import com.transsion.fantasyfont.fonts.util.FontApplyRecorder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class FontActivityTest {
    /**
     * A file the font service appends download confirmations to; tests note its length first and
     * read only what was added after.
     */
    private static final String CONFIRMS = "target/font-service/confirms.log";
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // 100000 free blocks of 4 KB is about 400 MB, far more than any font, so only a test that
        // lowers it reaches the space check.
        freeStorage(100000);
        TestSupport.network(ConnectivityManager.TYPE_WIFI);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Free blocks of 4 KB on the phone's storage.
     */
    private static void freeStorage(int blocks) {
        // registerStats takes total, free and available blocks; free and available are set to the
        // same count.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, blocks, blocks);
    }

    private FontFile serviceFont(String fileName) {
        final List<FontFile> fonts = new ArrayList<>();
        // The callback's error argument is ignored; if the load fails, the list stays empty and
        // idleUntil times out with "font list".
        FontRepository.getInstance().loadFonts(app, "current", (list, e) -> fonts.addAll(list));
        idleUntil("font list", () -> !fonts.isEmpty());
        for (FontFile font : fonts) {
            if (font.getFileName().equals(fileName)) {
                return font;
            }
        }
        // A file name missing from the service's list fails the test here rather than handing a
        // null font on.
        throw new AssertionError(fileName + " not served");
    }

    private FontActivity open(FontFile font, String fromPackage) {
        Intent intent = new Intent(app, FontActivity.class);
        // These extras match what a tap on the grid sends: colour index 2, grid position 5, type
        // 1, and the calling package, which the apply flow targets.
        intent.putExtra("tag", font);
        intent.putExtra("ColorId", 2);
        intent.putExtra("view_position", 5);
        intent.putExtra("local_type", 1);
        intent.putExtra("frompack", fromPackage);
        return Robolectric.buildActivity(FontActivity.class, intent).setup().get();
    }

    /**
     * The download row's buttons ignore a tap that comes within 300 ms of the one before, as a
     * user's taps never do.
     */
    private static void tap(View view) throws InterruptedException {
        // The real sleep and the shadow clock advance by the same 310 ms, 10 ms past the 300 ms
        // guard, so the guard passes whichever clock it reads.
        Thread.sleep(310);
        ShadowSystemClock.advanceBy(Duration.ofMillis(310));
        view.performClick();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static FontDownloadInfo row(FontFile font) {
        // Returns null when no download row exists for the path, which tests use to check that
        // nothing was queued or that a row was removed.
        return DownloadManager.getInstance().findByPath(font.getFile().getAbsolutePath());
    }

    private void download(FontActivity activity, FontFile font) throws InterruptedException {
        tap(activity.findViewById(R.id.download));
        // Two waits are needed: the row reaching FINISHED comes first, and the switch to the use
        // button happens later on the main thread.
        idleUntil("download finished", () -> row(font) != null && row(font).getState() == DownloadState.FINISHED);
        idleUntil("use shown", () -> activity.findViewById(R.id.use).getVisibility() == View.VISIBLE);
    }

    private static void placeFile(FontFile font) throws Exception {
        // Copies the same-named font from the system font directory over the font's destination,
        // so a whole font file is present without a network download.
        Files.copy(Paths.get("/usr/share/fonts/truetype/dejavu", font.getFileName()), font.getFile().toPath(),
                StandardCopyOption.REPLACE_EXISTING);
    }

    @Test
    public void detailShowsTheFontAndItsPreview() {
        FontFile font = serviceFont("DejaVuSans-Bold.ttf");
        FontActivity activity = open(font, null);
        assertEquals("DejaVu Sans Bold", text(activity, R.id.chuanyin_font_title));
        // 708920 bytes.
        assertEquals("Size: 0.68MB", text(activity, R.id.size));
        assertEquals("Version: v2.37", text(activity, R.id.version));
        TextView preview = activity.findViewById(R.id.content);
        // ColorId 2 selects index 2 in both the text colour and the background colour arrays.
        assertEquals(ThemeColors.primaryColors[2], preview.getCurrentTextColor());
        assertEquals(ThemeColors.secondaryColors[2], ((ColorDrawable) activity.findViewById(R.id.scroll_layout).getBackground()).getColor());
        // The preview typeface is built from a separate preview file fetched in the background, so
        // the wait needs both the file and the typeface.
        idleUntil("preview typeface from the preview file", () -> font.getSubFile().exists() && preview.getTypeface() != null);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.download_layout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.use).getVisibility());

        // Spanish formats the decimal with a comma; the locale goes back to US in finally so later
        // assertions keep the dot.
        Locale.setDefault(new Locale("es"));
        try {
            assertEquals("Size: 0,68MB", text(open(font, null), R.id.size));
        } finally {
            Locale.setDefault(Locale.US);
        }
        // A stored colour id past the eight colours wraps around for the text as for the background.
        Intent wide = new Intent(app, FontActivity.class).putExtra("tag", font).putExtra("ColorId", 10);
        TextView widePreview = Robolectric.buildActivity(FontActivity.class, wide).setup().get().findViewById(R.id.content);
        assertEquals(ThemeColors.primaryColors[2], widePreview.getCurrentTextColor());
    }

    @Test
    public void withoutAFontTheScreenCloses() {
        // The intent has no "tag" extra, so there is no font to show.
        FontActivity activity = Robolectric.buildActivity(FontActivity.class, new Intent(app, FontActivity.class)).setup().get();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void offlinePreviewAsksToCheckTheNetwork() {
        FontFile font = serviceFont("DejaVuSerif.ttf");
        // With the preview file deleted, the screen has to fetch it; offline that fails, and the
        // file must still be absent afterwards.
        font.getSubFile().delete();
        TestSupport.network(-1);
        open(font, null);
        assertEquals(app.getString(R.string.check_network), toastText());
        assertFalse(font.getSubFile().exists());
    }

    private static String toastText() {
        return ((TextView) ShadowToast.getLatestToast().getView()).getText().toString();
    }

    @Test
    public void downloadButtonDownloadsTheFontTellsTheServiceAndShowsUse() throws Exception {
        FontFile font = serviceFont("DejaVuSans-Bold.ttf");
        File confirms = new File(CONFIRMS);
        // Earlier tests may have written to the same log, so its current length marks where this
        // test's confirmation starts.
        long before = confirms.length();
        FontActivity activity = open(font, null);
        download(activity, font);

        // The finished file's length must equal the byte count the service declared as the size
        // string.
        assertEquals(Long.parseLong(font.getSize()), font.getFile().length());
        // The file lands under the app's font download folder, in the en language directory.
        assertTrue(font.getFile().getPath().contains("Fantasyfont/download/fonts/en/"));
        assertEquals(100, row(font).getProgress());
        assertEquals(app.getString(R.string.use), ((Button) activity.findViewById(R.id.use)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.download_layout).getVisibility());
        assertEquals(app.getString(R.string.download_complete), toastText());
        idleUntil("confirm sent", () -> confirms.length() > before);
        // Only the bytes appended after the earlier length are read.
        String confirm = new String(Files.readAllBytes(confirms.toPath())).substring((int) before);
        // The appended JSON must carry the font's display name and isDownload "1"; the whole
        // appended text is the failure message.
        assertTrue(confirm, confirm.contains("\"fontName\":\"DejaVu Sans Bold\"") && confirm.contains("\"isDownload\":\"1\""));
    }

    /**
     * A slow font server on this machine, so that a download can be paused: it sends the file in
     * 32 KB pieces, 50 ms apart, from the offset of a Range header.
     */
    private static volatile String lastRange;

    /**
     * Binds to port 0 on loopback, so the system picks a free port, which the test reads back to
     * build the font's URL. Each request stores its Range header in the volatile lastRange, which
     * is written on the server's thread and read on the test thread.
     */
    private static HttpServer slowServer(File font) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] bytes = Files.readAllBytes(font.toPath());
            String range = exchange.getRequestHeaders().getFirst("Range");
            lastRange = range;
            // For "bytes=65536-" the offset is 65536; without a Range header it is 0, and the
            // whole file goes out with status 200.
            int from = range == null ? 0 : Integer.parseInt(range.replaceAll("bytes=(\\d+)-.*", "$1"));
            if (range != null) {
                // For offset 65536 of an N-byte file this reads "bytes 65536-(N-1)/N".
                exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (bytes.length - 1) + "/" + bytes.length);
            }
            // The declared length is the number of remaining bytes, so a 206 reply holds exactly
            // the bytes after the offset.
            exchange.sendResponseHeaders(range == null ? 200 : 206, bytes.length - from);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int i = from; i < bytes.length; i += 32768) {
                    // Math.min shortens the last piece so the write never runs past the end of the
                    // array.
                    out.write(bytes, i, Math.min(32768, bytes.length - i));
                    out.flush();
                    Thread.sleep(50);
                }
            } catch (InterruptedException | IOException e) {
                // The app cancelled the download.
            }
        });
        server.start();
        return server;
    }

    @Test
    public void pauseStopsTheDownloadAndResumeFinishesIt() throws Exception {
        File source = new File("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf");
        HttpServer server = slowServer(source);
        try {
            // A hand-written list entry points the font at the local server instead of the font
            // service; its size is the source file's length, which the finished file is compared
            // against.
            FontFile font = new FontCache().parseFonts("{\"fonts\":[{\"id\":\"7\",\"name\":\"DejaVu Sans\","
                    + "\"fileName\":\"DejaVuSans.ttf\",\"version\":\"2.37\",\"size\":\"" + source.length() + "\","
                    + "\"URL\":\"http://localhost:" + server.getAddress().getPort() + "/DejaVuSans.ttf\",\"locale\":\"en\"}]}").get(0);
            FontActivity activity = open(font, null);
            tap(activity.findViewById(R.id.download));
            // Waiting for progress above zero makes sure some bytes have arrived, so the resumed
            // request has a nonzero offset to send.
            idleUntil("started", () -> row(font) != null && row(font).getState() == DownloadState.STARTED && row(font).getProgress() > 0);
            View pause = activity.findViewById(R.id.pause);
            assertEquals(View.VISIBLE, pause.getVisibility());
            tap(pause);
            idleUntil("stopped", () -> row(font).getState() == DownloadState.STOPPED);
            // While stopped, the pause button is selected and the download button shows the
            // percentage reached.
            assertTrue(pause.isSelected());
            assertTrue(text(activity, R.id.download_button).endsWith("%"));
            // A stopped download does not count as the font existing.
            assertFalse(font.exists());

            tap(pause);
            idleUntil("finished after resume", () -> row(font).getState() == DownloadState.FINISHED);
            assertEquals(source.length(), font.getFile().length());
            // lastRange holds the header of the most recent request; "bytes=0-" would mean the
            // resume started over from the first byte.
            assertTrue("resumed from where it stopped: " + lastRange, lastRange != null && !lastRange.startsWith("bytes=0-"));
        } finally {
            // stop(0) closes the server at once, without waiting for open exchanges.
            server.stop(0);
        }
    }

    @Test
    public void aDownloadThatIsNotAWholeFontIsDeletedAndTheRowReset() throws Exception {
        FontFile font = serviceFont("DejaVuSerif.ttf");
        FontActivity activity = open(font, null);
        download(activity, font);
        // Overwrites the finished download with a short HTML body, content that is not a font.
        try (FileOutputStream out = new FileOutputStream(font.getFile())) {
            out.write("<html>not found</html>".getBytes());
        }
        // The success broadcast makes the open screen check the file. A file that is not a whole
        // font is deleted, its row removed, the download button restored and a toast shown.
        app.sendBroadcast(new Intent("com.transsion.fantasyfont.downloadsuccess"));
        idleUntil("file deleted", () -> !font.getFile().exists());
        assertNull(row(font));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.download_layout).getVisibility());
        assertEquals(app.getString(R.string.download), text(activity, R.id.download));
        assertEquals(app.getString(R.string.file_isnot_exsits), toastText());

        // A whole font file that is more than 100 bytes shorter than the list says.
        placeFile(font);
        // The declared size becomes the real length plus 101. For example, a 100000-byte file then
        // claims 100101 bytes, one byte past a 100-byte shortfall, so the check deletes it.
        font.setSize(String.valueOf(font.getFile().length() + 101));
        FontActivity shortFont = open(font, null);
        shortFont.sendBroadcast(new Intent("com.transsion.fantasyfont.downloadsuccess"));
        idleUntil("short file deleted", () -> !font.getFile().exists());

        // No declared size to check the file against.
        FontFile unsized = serviceFont("DejaVuSans.ttf");
        placeFile(unsized);
        // With no declared size the placed file is deleted as well, so a missing size fails the
        // check rather than passing it.
        unsized.setSize(null);
        open(unsized, null).sendBroadcast(new Intent("com.transsion.fantasyfont.downloadsuccess"));
        idleUntil("unsized file deleted", () -> !unsized.getFile().exists());
    }

    @Test
    public void downloadChecksStorageNetworkAndMobileData() throws Exception {
        FontFile font = serviceFont("DejaVuSans.ttf");
        FontActivity activity = open(font, null);
        View download = activity.findViewById(R.id.download);

        // 100 blocks of 4 KB is 400 KB, less than the font needs, so the tap stops at the space
        // check.
        freeStorage(100);
        tap(download);
        assertEquals(app.getString(R.string.toast_sdcard_insufficient_space), toastText());

        freeStorage(100000);
        TestSupport.network(-1);
        tap(download);
        assertEquals(app.getString(R.string.no_network_massage), toastText());
        // Idling first runs anything the offline tap posted, so the null row check also covers
        // posted work.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(row(font));

        TestSupport.network(ConnectivityManager.TYPE_MOBILE);
        tap(download);
        // On mobile data the tap only shows a confirmation dialog; no row exists until the
        // dialog's positive button is clicked.
        assertEquals(app.getString(R.string.confirm_use_mobile_data), text(ShadowDialog.getLatestDialog().getWindow().getDecorView().getRootView().findViewById(R.id.message)));
        assertNull(row(font));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_p).performClick();
        idleUntil("download finished", () -> row(font) != null && row(font).getState() == DownloadState.FINISHED);
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private void registerApplyScreen() {
        // Registers an activity with a VIEW filter for the fontprotocol scheme in the default
        // category, so the apply intent sent to the calling package resolves.
        ComponentName applyScreen = new ComponentName("com.example.fontapply", "com.example.fontapply.ApplyActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(applyScreen);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataScheme("fontprotocol");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(applyScreen, filter);
    }

    @Test
    public void useAppliesTheFontAndShowsItInUse() throws Exception {
        registerApplyScreen();
        FontFile font = serviceFont("DejaVuSans.ttf");
        placeFile(font);
        FontActivity activity = open(font, "com.example.fontapply");
        Button use = activity.findViewById(R.id.use);
        assertEquals(View.VISIBLE, use.getVisibility());
        // Use opens a confirmation dialog, and its positive button sends the apply intent.
        use.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_p).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent applied = shadowOf(activity).getNextStartedActivity();
        // The intent carries the font's absolute path as the fontPath query value and is aimed at
        // the package passed as frompack.
        assertEquals("fontprotocol://font_apply_activity?fontPath=" + font.getFile().getAbsolutePath(), applied.getDataString());
        assertEquals("com.example.fontapply", applied.getPackage());
        assertEquals(font.getFile().getAbsolutePath(), FontApplyRecorder.getInstance().getFontPath());
        assertTrue(FontApplyRecorder.fontChanged);
        assertTrue(activity.isFinishing());
        // Applying also logs an event under the FirebaseAnalytics log tag.
        assertFalse(ShadowLog.getLogsForTag("FirebaseAnalytics").isEmpty());

        // Reopening the applied font shows the in-use label on a button that is not clickable and
        // uses the used background; a font this test did not place keeps use hidden.
        FontActivity again = open(font, null);
        Button inUse = again.findViewById(R.id.use);
        assertEquals(app.getString(R.string.useing), inUse.getText().toString());
        assertFalse(inUse.isClickable());
        assertEquals(R.drawable.used_btn_bg, shadowOf(inUse.getBackground()).getCreatedFromResId());
        Button other = open(serviceFont("DejaVuSerif.ttf"), null).findViewById(R.id.use);
        assertEquals(View.GONE, other.getVisibility());
    }

    @Test
    public void withoutAnApplyScreenTheStoreListingIsOffered() throws Exception {
        FontFile font = serviceFont("DejaVuSans.ttf");
        placeFile(font);
        FontActivity activity = open(font, null);
        // With no frompack and no activity for fontprotocol, confirming use falls back to a second
        // dialog offering the launcher's store listing; confirming that opens the listing in the
        // store app's package, and the detail screen stays open.
        activity.findViewById(R.id.use).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_p).performClick();
        assertEquals(app.getString(R.string.jump_launcher_gp), text(ShadowDialog.getLatestDialog().findViewById(R.id.message)));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_p).performClick();
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals("market://details?id=com.transsion.XOSLauncher", store.getDataString());
        assertEquals("com.android.vending", store.getPackage());
        assertFalse(activity.isFinishing());
    }
}
