/*
 * Runs every download on one shared background thread, so tasks run one at a time in the order
 * they were submitted. Each result is posted to its listener through a main-thread Handler. fetch
 * writes to a ".part" file and renames it only after copy succeeds. copy opens an HTTP connection
 * with 10-second timeouts and streams the body. init and setChannel store the values clientQuery
 * appends to FontRepository's list request; until they are called, both are sent empty.
 */
package com.transsion.fantasyfont.data;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.transsion.fantasyfont.fonts.util.LocaleUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads the preview files of fonts from the font service and knows which font parts a
 * language uses. Listeners are called on the main thread.
 */
public class FontDownloader {
    /**
     * Both download methods share this thread, so a single-file download queued after a batch
     * starts only when the batch ends.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private static String appKey = "";
    private static String channel = "";

    /**
     * The context is not used; only the key is kept.
     */
    public static void init(Context context, String key) {
        appKey = key;
    }

    public static void setChannel(String name) {
        channel = name;
    }

    /**
     * The app key and channel, sent with each list request.
     */
    static String clientQuery() throws IOException {
        // Each value is URL-encoded, so a key or channel containing '&' or '=' cannot break the
        // query. For example, channel "a b" is sent as "a+b".
        return "&appKey=" + URLEncoder.encode(appKey, "UTF-8") + "&channel=" + URLEncoder.encode(channel, "UTF-8");
    }

    /**
     * The font parts of a language: "zh" for Chinese, "latin" and "latin1047" for the base
     * languages, "latin1047" for the extended ones, and null for any other language, whose fonts
     * lie in a directory named after it.
     */
    public static String[] getFontParts(String language) {
        if ("zh".equals(language)) {
            return new String[]{"zh"};
        }
        // zh is checked first, so it gets only its own part even if it also appears in these
        // arrays.
        if (Arrays.asList(LocaleUtils.fontLanguages).contains(language)) {
            return new String[]{"latin", "latin1047"};
        }
        if (Arrays.asList(LocaleUtils.extendedLanguages).contains(language)) {
            return new String[]{"latin1047"};
        }
        return null;
    }

    /**
     * Downloads the font's preview file (subURL to subFile).
     */
    public static void download(final FontFile font, final FontFileProgressListener listener) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final long size = fetch(font.getSubURL(), font.getSubFile());
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Progress is reported once, after the whole file is written, with the
                            // byte count as both total and downloaded size. The tag is always 0.
                            listener.onProgress(0, size, size, 0);
                            listener.onSuccess(0);
                        }
                    });
                } catch (final IOException e) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onError(0, 0, e.toString());
                        }
                    });
                }
            }
        });
    }

    /**
     * Downloads each missing preview file of the list, one after another.
     */
    public static void download(final List<FontFile> fonts, final FontProgressListener listener) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                long start = SystemClock.elapsedRealtime();
                long transferred = 0;
                int count = 0;
                for (int i = 0; i < fonts.size(); i++) {
                    FontFile font = fonts.get(i);
                    // Entries without a subURL, or whose preview already exists, are skipped. They
                    // count neither in fileCount nor in progress events, but they still advance i.
                    if (font.getSubURL() == null || font.getSubFile().exists()) {
                        continue;
                    }
                    try {
                        transferred += fetch(font.getSubURL(), font.getSubFile());
                        count++;
                        // Progress uses the position in the whole list, skipped entries included.
                        // For example, in a list of 4 where only the third entry is fetched, the
                        // one event reports (2+1)*100/4 = 75.
                        final int progress = (i + 1) * 100 / fonts.size();
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onProgress(progress);
                            }
                        });
                    } catch (final IOException e) {
                        // A failed entry reports its list index as the error code, and the batch
                        // goes on with the next entry.
                        final int index = i;
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onError(index, 0, e.toString());
                            }
                        });
                    }
                }
                // Elapsed milliseconds since the task started, cast to int. The transferred byte
                // count is passed as both data sizes.
                final int spendTime = (int) (SystemClock.elapsedRealtime() - start);
                final long dataSize = transferred;
                final int fileCount = count;
                // onDownloaded is posted last in every case. When every entry failed or was
                // skipped, fileCount and dataSize are 0.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onDownloaded(spendTime, dataSize, dataSize, fileCount);
                    }
                });
            }
        });
    }

    /**
     * The body is decoded as UTF-8 whatever charset the server declares.
     */
    static String readText(String url) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copy(url, out);
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * Stores the file under a temporary name first, so a broken transfer leaves no file behind.
     */
    private static long fetch(String url, File target) throws IOException {
        File parent = target.getParentFile();
        // Missing parent directories are created first; a failed mkdirs ends the download with an
        // IOException.
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("cannot create " + parent);
        }
        // If copy throws, target is never created, so the batch method fetches it again on its
        // next run. FileOutputStream overwrites any .part left from an earlier attempt.
        File part = new File(target.getPath() + ".part");
        long size;
        try (OutputStream out = new FileOutputStream(part)) {
            size = copy(url, out);
        }
        // renameTo reports failure by returning false, which becomes an IOException and leaves the
        // .part file in place.
        if (!part.renameTo(target)) {
            throw new IOException("cannot rename " + part);
        }
        return size;
    }

    private static long copy(String url, OutputStream out) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        try {
            // Any status other than 200, for example 206 or 304, counts as a failure.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException(url + ": HTTP " + connection.getResponseCode());
            }
            long size = 0;
            byte[] buffer = new byte[8192];
            try (InputStream in = connection.getInputStream()) {
                // The count is the bytes actually received and written, not a declared length.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    size += n;
                }
            }
            return size;
        } finally {
            // Runs on success and failure alike, after the input stream has been closed.
            connection.disconnect();
        }
    }
}
