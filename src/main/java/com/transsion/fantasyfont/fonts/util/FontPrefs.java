package com.transsion.fantasyfont.fonts.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings, kept in one SharedPreferences file.
 */
public class FontPrefs {
    private static final String PREFS_NAME = "fantasyfont";
    /**
     * Card colour indexes are stored under this prefix and the font family, e.g. "color_Lobster".
     */
    private static final String COLOR_PREFIX = "color_";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Returns "" when nothing is saved.
     */
    public static String getString(Context context, String key) {
        return prefs(context).getString(key, "");
    }

    public static void saveValue(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    public static void putBoolean(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    public static void putLong(Context context, String key, long value) {
        prefs(context).edit().putLong(key, value).apply();
    }

    /**
     * Returns 0 when nothing is saved.
     */
    public static long getLong(Context context, String key) {
        return prefs(context).getLong(key, 0);
    }

    public static void setFontIndex(Context context, String family, int index) {
        prefs(context).edit().putInt(COLOR_PREFIX + family, index).apply();
    }

    /**
     * Returns -1 when no colour is stored for the family.
     */
    public static int getFontIndex(Context context, String family) {
        return prefs(context).getInt(COLOR_PREFIX + family, -1);
    }
}
