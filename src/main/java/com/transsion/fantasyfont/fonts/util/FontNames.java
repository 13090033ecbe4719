package com.transsion.fantasyfont.fonts.util;

import android.text.TextUtils;

import java.io.File;

/**
 * File names of fonts, and of the font in use.
 */
public class FontNames {

    /**
     * The file name of the font in use, e.g. "Roboto-Regular.ttf"; never empty.
     */
    public static String getSelectedFontName() {
        return new File(FontApplyRecorder.getInstance().getFontPath()).getName();
    }

    public static String getNameFromFile(File file) {
        return file.getName();
    }

    /**
     * A path to an existing .ttf file.
     */
    public static boolean isValidFontPath(String path) {
        return !TextUtils.isEmpty(path) && path.toLowerCase().endsWith(".ttf") && exists(path);
    }

    public static boolean exists(String path) {
        return new File(path).exists();
    }
}
