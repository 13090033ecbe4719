/*
 * Finds the installed TrueType fonts for the current locale. A background AsyncTask scans the
 * system font folders for that language, then either reads a cached JSON font list or scans the
 * download folders, and collects the results in scannedFonts. On the main thread, onPostExecute
 * copies them into fonts and notifies the registered LoadListeners; onCancelled notifies them
 * instead when a load is cancelled. The loading flag and loadTask mean only one load starts at a
 * time, and the stored language lets fonts be cleared when the locale changes. The task also
 * records an applied font when none is recorded yet.
 */
package com.transsion.fantasyfont.fonts.fontfiles;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.transsion.fantasyfont.data.FontCache;
import com.transsion.fantasyfont.data.FontDownloader;
import com.transsion.fantasyfont.data.FontFile;
import com.transsion.fantasyfont.fonts.permission.PermissionManager;
import com.transsion.fantasyfont.fonts.storage.StoragePaths;
import com.transsion.fantasyfont.fonts.storage.StorageUtil;
import com.transsion.fantasyfont.fonts.util.CacheReader;
import com.transsion.fantasyfont.fonts.util.FileHashUtil;
import com.transsion.fantasyfont.fonts.util.FontApplyRecorder;
import com.transsion.fantasyfont.fonts.util.FontFileParser;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

public class LocalFonts {
    private static LocalFonts instance;
    /**
     * True from loadFonts until the task finishes or cancelLoading runs; while it is set, further
     * loadFonts calls start nothing.
     */
    private boolean loading = false;
    /**
     * Language of the last scan. A different current language clears fonts, so that fonts for
     * another locale are not shown.
     */
    private String language = null;
    private final ArrayList<LoadListener> listeners = new ArrayList<>();
    private LoadTask loadTask;
    /**
     * The list that callers see. It is replaced as a whole in onPostExecute, so a load in progress
     * never exposes a partly filled list.
     */
    private final ArrayList<FontFile> fonts = new ArrayList<>();
    /**
     * Working list filled on the background thread and copied into fonts only when a load
     * completes.
     */
    private final ArrayList<FontFile> scannedFonts = new ArrayList<>();

    private LocalFonts() {
    }

    public static LocalFonts getInstance() {
        if(instance == null) {
            instance = new LocalFonts();
        }
        return instance;
    }

    public void addListener(LoadListener listener) {
        if(listener != null) {
            listeners.add(listener);
        }
    }

    /**
     * Returns null, not an empty list, while no fonts are loaded, so callers must check for null.
     */
    public ArrayList<FontFile> getFonts() {
        if(fonts.size() > 0) {
            return fonts;
        }
        return null;
    }

    public void removeListener(LoadListener listener) {
        if(listener != null) {
            listeners.remove(listener);
        }
    }

    /**
     * Clears the shown fonts at once when the language has changed, even if a scan is already
     * running and no new one starts.
     */
    public void loadFonts() {
        String language = Locale.getDefault().getLanguage();
        if(this.language == null || !this.language.equals(language)) {
            fonts.clear();
        }
        if(loading == false) {
            loading = true;
            loadTask = new LoadTask();
            // Loads run one after another, so a cancelled scan ends before the next one fills
            // scannedFonts.
            loadTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        }
    }

    /**
     * Cancels with interruption and clears the flag and task, so the next loadFonts call can start
     * a new scan straight away.
     */
    public void cancelLoading(){

        if(loadTask != null){
            loadTask.cancel(true);
            loading=false;
            loadTask=null;
        }
    }

    class LoadTask extends AsyncTask<String, String, String> {

        /**
         * Set when no applied font hash is recorded at the start of the scan. This triggers the
         * hashing pass at the end.
         */
        boolean needSaveFontToSP = false;

        @Override
        protected String doInBackground(String... params) {
            String appliedHash = FontApplyRecorder.getInstance().getApplied();
            needSaveFontToSP = (appliedHash == null || appliedHash.isEmpty());
            scannedFonts.clear();
            String language = Locale.getDefault().getLanguage();
            String area = Locale.getDefault().getCountry();
            // The check from loadFonts is repeated here, because the locale may have changed
            // between scheduling and running the task.
            if (LocalFonts.this.language == null || !LocalFonts.this.language.equals(language)) {
                fonts.clear();
            }
            LocalFonts.this.language = language;
            // When FontDownloader gives no parts for the language, a single folder per root is
            // chosen. Otherwise there is one folder per part, and each part maps to a subfolder at
            // the same index in both arrays.
            String[] fontParts = FontDownloader.getFontParts(language);

            String[] systemDirs;
            String[] storageDirs;
            if (fontParts == null) {
                // Only Burmese splits by country. Language "my" with area "ZG" scans
                // ".../fonts/my_ZG" and "/system/fonts/free/my_ZG"; any other area uses plain
                // "my".
                if (language.equals("my")) {
                    if (area.equals("ZG")) {
                        storageDirs = new String[]{
                                StoragePaths.ROOT_PATH + "Fantasyfont/download/fonts/" + language + "_" + area
                        };
                        systemDirs = new String[]{
                                "/system/fonts/free/" + language + "_" + area
                        };
                    } else {
                        storageDirs = new String[]{
                                StoragePaths.ROOT_PATH + "Fantasyfont/download/fonts/" + language
                        };
                        systemDirs = new String[]{
                                "/system/fonts/free/" + language
                        };
                    }
                } else {
                    storageDirs = new String[]{
                            StoragePaths.ROOT_PATH + "Fantasyfont/download/fonts/"
                                    + language
                    };
                    systemDirs = new String[]{
                            "/system/fonts/free/" + language
                    };
                }
            } else {
                storageDirs = new String[fontParts.length];
                systemDirs = new String[fontParts.length];
                for (int i = 0; i < fontParts.length; i++) {
                    String fontPart = fontParts[i];
                    switch (fontPart) {
                        case "zh":
                            // Locale.CHINA's country is "CN". Language "zh" with area "CN" uses
                            // the "zh" folder, and with area "TW" it uses "zh_TW".
                            if (Locale.CHINA.getCountry().equals(area)) {
                                storageDirs[i] = StoragePaths.ROOT_PATH + "Fantasyfont/download/fonts/" + language;
                                systemDirs[i] = "/system/fonts/free/" + language;
                            } else {
                                storageDirs[i] = StoragePaths.ROOT_PATH + "Fantasyfont/download/fonts/" + language
                                        + "_" + area;
                                systemDirs[i] = "/system/fonts/free/" + language + "_" + area;
                            }
                            break;
                        case "latin":
                            storageDirs[i] = StoragePaths.ROOT_PATH + "Fantasyfont/download/fonts/" + "latin";
                            systemDirs[i] = "/system/fonts/free/" + "latin";
                            break;
                        case "latin1047":
                            storageDirs[i] = StoragePaths.ROOT_PATH + "Fantasyfont/download/fonts/" + "latin1047";
                            systemDirs[i] = "/system/fonts/free/" + "latin1047";
                            break;
                        // Any other part falls back to the plain language folder, so two unknown
                        // parts point at the same folder and scan it twice.
                        default:
                            storageDirs[i] = StoragePaths.ROOT_PATH + "Fantasyfont/download/fonts/" + language;
                            systemDirs[i] = "/system/fonts/free/" + language;
                            break;
                    }
                }
            }
            // System folders are always scanned; the cache or download folders below only add to
            // them.
            for (String path : systemDirs) {
                scanDirectory(new File(path));
            }
            String itemsStr = null;
            // The JSON cache on external storage is read only when read permission is granted.
            // Without it, itemsStr stays null and the download folders are scanned directly.
            if (PermissionManager.getInstance()
                    .isGranted(android.Manifest.permission.READ_EXTERNAL_STORAGE)) {
                FontCache cache = new FontCache();
                String cachePath = StorageUtil.getFontDirectory(
                        cache.getDirectory("current")) + File.separator + "jsonCache.txt";
                itemsStr = CacheReader.getInstance().readText(cachePath);
            }
            if (itemsStr != null) {
                try {
                    ArrayList<FontFile> files = new FontCache().parseFonts(itemsStr);
                    for (FontFile file : files) {
                        // Cache entries whose files no longer exist are dropped, so a stale cache
                        // does not list deleted fonts.
                        if (file.exists()) {
                            scannedFonts.add(file);
                        }
                    }
                } catch (Exception e) {
                    // If the cache cannot be parsed, storage directories are scanned instead.
                    // Parsing fails before any cache entry is added, so none is listed twice.
                    scanSdcardFonts(storageDirs);
                    e.printStackTrace();
                }
            } else {
                scanSdcardFonts(storageDirs);
            }

            // The recorded value is read again here. When it is still empty, a default font name
            // is recorded, so later reads find one.
            String fontHash = FontApplyRecorder.getInstance().getApplied();
            if (TextUtils.isEmpty(fontHash)) {
                FontApplyRecorder.getInstance().record("Roboto-Regular.ttf");
            }
            if (needSaveFontToSP) {

                try {

                    // Each existing scanned font is hashed with SHA-256, and the file's absolute
                    // path is recorded when its hash equals fontHash. Any exception ends the whole
                    // pass, leaving later fonts unhashed.
                    for (int i = 0; i < scannedFonts.size(); i++) {
                        FontFile currentFont = scannedFonts.get(i);
                        if (currentFont == null || !currentFont.exists()) {
                            continue;
                        }
                        currentFont.setFontHash(
                                FileHashUtil.sha256OfFile(currentFont.getFile().getAbsolutePath()));
                        if (currentFont.getFontHash().equals(fontHash)) {
                            FontApplyRecorder.getInstance()
                                    .record(currentFont.getFile().getAbsolutePath());
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return null;
        }

        /**
         * Runs scanDirectory on every given folder. It is used both when no cache exists and when
         * the cache fails to parse.
         */
        private void scanSdcardFonts(String[] fontPaths) {
            for (String path : fontPaths) {
                scanDirectory(new File(path));
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            loading = false;
            fonts.clear();
            if(scannedFonts.size() > 0) {
                fonts.addAll(scannedFonts);
            }
            for(int i = 0; i < listeners.size(); i++) {
                LoadListener listener = listeners.get(i);
                if(listener != null) {
                    listener.onFontsLoaded();
                }
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // A newer load may be running already; the flag is reset only when none was started.
            if (loadTask == null) {
                loading = false;
            }
            for(int i = 0; i < listeners.size(); i++) {
                LoadListener listener = listeners.get(i);
                if(listener != null) {
                    listener.onFontsCancelled();
                }
            }
        }
    }

    /**
     * Walks the folder recursively and adds each .ttf file with its parsed name, version, size,
     * locale and SHA-256 hash. listFiles returns null on an I/O error, which ends the scan of that
     * folder.
     */
    private void scanDirectory(File directory) {
        if (directory.isDirectory()) {
            File[] files = directory.listFiles();
            if (files == null) {
                return;
            }
            for (File file : files) {
                if (file.isDirectory()) {
                    scanDirectory(file);
                } else {
                    FontFileParser parser = new FontFileParser();
                    try {
                        if (file.getName().endsWith(".ttf")) {
                            parser.parse(file.getAbsolutePath());
                            FontFile font = new FontFile();
                            String name = parser.getFontName();
                            if (name != null) {
                                // Two names reported by the parser are replaced by shorter display
                                // names before they are stored.
                                if (name.equals("行云小萌妹")) {
                                    name = "萌妹体";
                                }
                                if (name.equals("行云仿宋")) {
                                    name = "仿宋体";
                                }
                            }
                            font.setName(name);
                            font.setFileName(file.getName());
                            font.setVersion(parser.getVersion());
                            font.setSize(String.valueOf(file.length()));
                            font.setLocale(Locale.getDefault().getLanguage());
                            font.setFile(file);
                            // A font whose hashing throws ArrayIndexOutOfBoundsException is left
                            // out of the list. It is not added without a hash.
                            try {
                                font.setFontHash(
                                        FileHashUtil.sha256OfFile(font.getFile().getAbsolutePath()));
                                scannedFonts.add(font);
                            } catch (ArrayIndexOutOfBoundsException ex) {
                                ex.printStackTrace();
                            }
                        }
                    } catch (IOException e) {
                        // A file that cannot be parsed is skipped; the fonts scanned so far stay.
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Implemented by screens waiting for a load. Exactly one of the two methods is called per
     * finished or cancelled load.
     */
    public interface LoadListener {
        void onFontsLoaded();
        void onFontsCancelled();
    }
}
