package com.transsion.fantasyfont.fonts.util;

import android.content.Context;
import android.text.TextUtils;

import com.transsion.fantasyfont.fonts.application.FontsApplication;

/**
 * Keeps which font is in use: its path (or file name, for the default font) and, once the user
 * applied one, the SHA-256 of the applied file.
 */
public class FontApplyRecorder {
    private static final String KEY_FONT_PATH = "font_path";
    private static final String KEY_APPLIED = "applied_font_hash";
    private static final String DEFAULT_FONT = "Roboto-Regular.ttf";

    /**
     * Set by a new apply; the next BaseActivity rebuilds ViewPump with the font and clears it.
     */
    public static boolean fontChanged = false;
    /**
     * Set once a font has been handed to the apply screen in this process.
     */
    public static boolean applied = false;

    private static FontApplyRecorder instance;
    private final Context context;

    private FontApplyRecorder(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized FontApplyRecorder getInstance(Context context) {
        if (instance == null) {
            instance = new FontApplyRecorder(context);
        }
        return instance;
    }

    public static FontApplyRecorder getInstance() {
        return getInstance(FontsApplication.getAppContext());
    }

    /**
     * At app start: a font applied earlier is loaded by the first screen.
     */
    public static void record(Context context) {
        if (!TextUtils.isEmpty(getInstance(context).getApplied())) {
            fontChanged = true;
        }
    }

    public void record(String fontPath) {
        FontPrefs.saveValue(context, KEY_FONT_PATH, fontPath);
    }

    public void recordApply(String fontPath) {
        record(fontPath);
        FontPrefs.saveValue(context, KEY_APPLIED, FileHashUtil.sha256OfFile(fontPath));
        fontChanged = true;
    }

    /**
     * The SHA-256 of the applied font, or "" when none was applied.
     */
    public String getApplied() {
        return FontPrefs.getString(context, KEY_APPLIED);
    }

    /**
     * The font in use: an absolute path, or the default font's file name.
     */
    public String getFontPath() {
        String path = FontPrefs.getString(context, KEY_FONT_PATH);
        return TextUtils.isEmpty(path) ? DEFAULT_FONT : path;
    }
}
