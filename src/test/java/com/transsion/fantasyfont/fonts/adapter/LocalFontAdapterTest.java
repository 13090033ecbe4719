/*
 * Tests LocalFontAdapter against real font files copied into the download folders, driving the
 * shared LocalFonts singleton and reading back what the adapter shows. setUp wipes those folders
 * and the cached font list. It then builds an adapter whose listener appends each reported count
 * to counts and turns any error into an AssertionError. Each test copies fonts and calls load(),
 * which starts a scan and waits for a new count. It then binds every position to read the names
 * and marks shown. tearDown unregisters the adapter's listener so the next test starts from a
 * fresh adapter.
 */
package com.transsion.fantasyfont.fonts.adapter;

import static com.transsion.fantasyfont.fonts.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;

import com.transsion.fantasyfont.R;
import com.transsion.fantasyfont.data.FontFile;
import com.transsion.fantasyfont.data.FontLoadListener;
import com.transsion.fantasyfont.fonts.fontfiles.LocalFonts;
import com.transsion.fantasyfont.fonts.permission.PermissionManager;
import com.transsion.fantasyfont.fonts.storage.StoragePaths;
import com.transsion.fantasyfont.fonts.storage.StorageUtil;
import com.transsion.fantasyfont.fonts.util.FontApplyRecorder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The local fonts grid, fed by LocalFonts' scan of the download folders (or the SDK's list).
 */
@RunWith(RobolectricTestRunner.class)
public class LocalFontAdapterTest {
    /**
     * Host folder the font files are copied from, so these DejaVu files must exist on the machine
     * running the tests.
     */
    private static final String DEJAVU = "/usr/share/fonts/truetype/dejavu/";

    private Application app;
    private File downloads;
    private LocalFontAdapter adapter;
    /**
     * Each onLoaded call appends its count here in order; load() waits by watching the size grow,
     * so one finished load leaves a one-element list such as [3].
     */
    private final List<Integer> counts = new ArrayList<>();

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        // The folders the scan reads are fixed per process, so earlier tests' files are removed.
        downloads = new File(StoragePaths.ROOT_PATH + "Fantasyfont/download/fonts");
        // Deleting the whole tree also removes part folders such as latin1047 that earlier tests
        // created.
        delete(downloads);
        // Dropping the cached list keeps the json written by the SDK-list test from feeding the
        // next scan.
        delete(new File(StorageUtil.getFontDirectory("en"), "jsonCache.txt"));
        adapter = new LocalFontAdapter(app, new FontLoadListener() {
            @Override
            public void onLoaded(int fontCount) {
                counts.add(fontCount);
            }

            @Override
            public void onError(Exception ex) {
                throw new AssertionError(ex);
            }
        });
    }

    @After
    public void tearDown() {
        adapter.unregisterListener();
    }

    @Test
    public void loadShowsTheDefaultFirstThenDownloadedFontsWithoutDuplicateFileNames() throws IOException {
        copy("DejaVuSans.ttf", "latin/Sunny.ttf");
        copy("DejaVuSans-Bold.ttf", "latin1047/Sunny.ttf");
        copy("DejaVuSerif.ttf", "latin1047/Ocean-Regular.ttf");
        copy("DejaVuSerif-Bold.ttf", "latin1047/Roboto-Regular.ttf");
        // A file that is not a font is skipped; the fonts scanned before it stay.
        Files.write(new File(downloads, "latin1047/Broken.ttf").toPath(), "not a font".getBytes(StandardCharsets.UTF_8));

        load();

        // One entry because one load finished; its 3 counts the default item plus the two names
        // below, although five files sit in the folders.
        assertEquals(List.of(3), counts);
        assertEquals(List.of(app.getString(R.string.default_font), "DejaVu Sans", "DejaVu Serif"), shownNames());
    }

    @Test
    public void selectionTakesEveryLocalFontButTheOneInUseAndRemovalDropsThem() throws IOException {
        // Kept so its path can be recorded as the font in use after the scan.
        File inUse = copy("DejaVuSans.ttf", "latin/Sunny.ttf");
        // The font in use lies in two part folders; the grid shows it once, also after removal.
        copy("DejaVuSans-Bold.ttf", "latin1047/Sunny.ttf");
        // These two are the only files the test expects to be selectable and later removed.
        Set<File> deletable = Set.of(copy("DejaVuSerif.ttf", "latin1047/Ocean.ttf"), copy("DejaVuSansMono.ttf", "latin1047/Wave.ttf"));
        load();
        // Recorded after load so the selection below treats this file as the font in use.
        FontApplyRecorder.getInstance().record(inUse.getAbsolutePath());

        adapter.setSelectMode(true);
        adapter.setSelectable(true);
        // Runs after both setters; the test expects it to select every deletable font and skip the
        // in-use one and its duplicate-named copy.
        adapter.startSelection();

        Set<File> selected = new HashSet<>();
        for (FontFile font : adapter.getSelectedFonts()) {
            selected.add(font.getFile());
        }
        // Comparing sets of files ignores the order getSelectedFonts returns them in.
        assertEquals(deletable, selected);
        // Only deletable fonts carry a (selected) mark; the font in use carries the "in use" icon.
        for (int i = 0; i < adapter.getItemCount(); i++) {
            FontItemHolder item = bind(i);
            boolean canDelete = deletable.contains(item.font.getFile());
            // The font name is the assertion message, so a failure names the wrong item.
            assertEquals(item.font.getName(), canDelete ? View.VISIBLE : View.INVISIBLE, item.selectMark.getVisibility());
            assertEquals(canDelete, item.selectMark.isSelected());
            assertEquals(item.font.getFile().equals(inUse) ? View.VISIBLE : View.INVISIBLE, item.selectIcon.getVisibility());
        }

        adapter.removeSelectedFonts();
        // After removal only the default and the in-use DejaVu Sans remain; the duplicate
        // Sunny.ttf still appears once.
        assertEquals(List.of(app.getString(R.string.default_font), "DejaVu Sans"), shownNames());

        adapter.setSelectMode(false);
        // Leaving select mode clears the selection.
        assertTrue(adapter.getSelectedFonts().isEmpty());
    }

    @Test
    public void withStoragePermissionTheSdkListReplacesTheFolderScanKeepingExistingFiles() throws IOException {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Re-initialised after the grant so the manager reads the new permission state.
        PermissionManager.getInstance().init(app);
        copy("DejaVuSans.ttf", "latin/NotListed.ttf");
        File listed = new File(StorageUtil.getFontDirectory("en"), "Listed.ttf");
        Files.copy(new File(DEJAVU + "DejaVuSerif.ttf").toPath(), listed.toPath(), StandardCopyOption.REPLACE_EXISTING);
        // Two entries: Listed.ttf exists in the en font folder, and Gone.ttf does not.
        String json = "{\"code\":0,\"fonts\":["
                + "{\"id\":\"1\",\"name\":\"Listed Serif\",\"fileName\":\"Listed.ttf\",\"locale\":\"en\"},"
                + "{\"id\":\"2\",\"name\":\"Gone\",\"fileName\":\"Gone.ttf\",\"locale\":\"en\"}]}";
        Files.write(new File(StorageUtil.getFontDirectory("en"), "jsonCache.txt").toPath(), json.getBytes(StandardCharsets.UTF_8));

        load();

        // 2 is the default plus "Listed Serif". The entry without a file is dropped, and
        // latin/NotListed.ttf is not counted because the list replaces the folder scan.
        assertEquals(List.of(2), counts);
        // The shown name comes from the json entry, not from the font file itself.
        assertEquals(List.of(app.getString(R.string.default_font), "Listed Serif"), shownNames());
    }

    @Test
    public void otherLanguagesScanTheFolderOfTheirLanguageAndCountry() throws IOException {
        copy("DejaVuSans.ttf", "latin/Sunny.ttf");
        copy("DejaVuSerif.ttf", "zh_TW/Ocean.ttf");
        copy("DejaVuSansMono.ttf", "ja/Wave.ttf");
        // The default locale is shared by the whole process, so it is saved here and restored in
        // finally.
        Locale phone = Locale.getDefault();
        try {
            Locale.setDefault(Locale.TAIWAN);
            load();
            // For Locale.TAIWAN only the zh_TW folder is read; the latin font does not appear.
            assertEquals(List.of(app.getString(R.string.default_font), "DejaVu Serif"), shownNames());
            Locale.setDefault(Locale.JAPAN);
            load();
            // Locale.JAPAN has no country part in the folder name, so the ja folder is read.
            assertEquals(List.of(app.getString(R.string.default_font), "DejaVu Sans Mono"), shownNames());
        } finally {
            Locale.setDefault(phone);
        }
    }

    @Test
    public void withoutFontFilesOnlyTheDefaultIsShown() throws IOException {
        File notes = new File(downloads, "latin/notes.txt");
        notes.getParentFile().mkdirs();
        Files.write(notes.toPath(), "not a font".getBytes(StandardCharsets.UTF_8));

        load();

        // A folder holding only a non-font file still reports 1, the default entry.
        assertEquals(List.of(1), counts);
        assertEquals(List.of(app.getString(R.string.default_font)), shownNames());
    }

    @Test
    public void refreshCancelsTheRunningScanAndANewLoadStartsAgain() throws IOException {
        copy("DejaVuSans.ttf", "latin/Sunny.ttf");
        AtomicBoolean cancelled = new AtomicBoolean();
        LocalFonts.LoadListener watcher = new LocalFonts.LoadListener() {
            @Override
            public void onFontsLoaded() {
            }

            @Override
            public void onFontsCancelled() {
                cancelled.set(true);
            }
        };
        LocalFonts.getInstance().addListener(watcher);
        try {
            // Started directly instead of through load(), since load() would wait for a count that
            // cancellation never sends.
            LocalFonts.getInstance().loadFonts();
            adapter.cancelLoading();
            // Waits for the singleton's cancel callback, because the scan runs off the test
            // thread.
            idleUntil("scan cancelled", cancelled::get);
            // A cancelled scan reports no count to the adapter.
            assertTrue(counts.isEmpty());

            load();
            // A fresh scan after cancelling completes: default plus DejaVu Sans gives 2.
            assertEquals(List.of(2), counts);
        } finally {
            // The singleton outlives this test, so the watcher must be removed.
            LocalFonts.getInstance().removeListener(watcher);
        }
    }

    private void load() {
        // Size captured before starting, so counts left by an earlier load do not end the wait
        // early.
        int before = counts.size();
        LocalFonts.getInstance().loadFonts();
        idleUntil("local fonts loaded", () -> counts.size() > before);
    }

    private FontItemHolder bind(int position) {
        // A new holder per position, with a FrameLayout parent and view type 0; the FontItemHolder
        // is read from the item view's tag.
        RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(app), 0);
        adapter.onBindViewHolder(holder, position);
        return (FontItemHolder) holder.itemView.getTag();
    }

    private List<String> shownNames() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            names.add(bind(i).nameText.getText().toString());
        }
        return names;
    }

    private File copy(String dejaVu, String target) throws IOException {
        File file = new File(downloads, target);
        file.getParentFile().mkdirs();
        // REPLACE_EXISTING lets a test copy onto a path that an earlier copy in the same test
        // already wrote.
        Files.copy(new File(DEJAVU + dejaVu).toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return file;
    }

    private static void delete(File file) {
        // listFiles returns null for a plain file or a missing path, so the recursion stops there.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        // Runs after the children are gone, since File.delete fails on a non-empty directory.
        file.delete();
    }
}
