/*
 * Runs the list request on its own single background thread. getDirectory maps the locale,
 * FontDownloader.readText fetches the list with the client query, and FontCache.parseFonts builds
 * the FontFiles. Only after that is the raw JSON written to disk. The callback gets either the
 * list or the exception, on the main thread.
 */
package com.transsion.fantasyfont.data;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.transsion.fantasyfont.fonts.storage.StorageUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Fetches the font list of a locale from the font service in the background and keeps it as
 * jsonCache.txt in the locale's font directory. Answers arrive on the main thread.
 */
public class FontRepository {
    static final String SERVICE_URL = "https://font-service.example/osFont/";

    /**
     * Created lazily by the synchronized getInstance, so one instance and one list thread serve
     * every caller.
     */
    private static FontRepository instance;

    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final FontCache cache = new FontCache();

    public static synchronized FontRepository getInstance() {
        if (instance == null) {
            instance = new FontRepository();
        }
        return instance;
    }

    private FontRepository() {
    }

    /**
     * context is not used.
     */
    public void loadFonts(Context context, final String locale, final FontLoadCallback callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                List<FontFile> fonts = null;
                Exception failure = null;
                try {
                    String directory = cache.getDirectory(locale);
                    String json = FontDownloader.readText(SERVICE_URL + "api/fontList?locale="
                            + URLEncoder.encode(directory, "UTF-8") + FontDownloader.clientQuery());
                    fonts = cache.parseFonts(json);
                    // The cache is saved only after parsing succeeded, so a malformed answer never
                    // replaces it. A failed write still turns the whole load into an error and
                    // discards the parsed list.
                    saveCache(new File(StorageUtil.getFontDirectory(directory), "jsonCache.txt"), json);
                } catch (Exception e) {
                    fonts = null;
                    failure = e;
                }
                final List<FontFile> result = fonts;
                final Exception exception = failure;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFontsLoaded(result, exception);
                    }
                });
            }
        });
    }

    /**
     * FileOutputStream replaces any earlier cache but does not create directories, so a missing
     * font directory fails the load.
     */
    private void saveCache(File file, String json) throws IOException {
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
    }
}
