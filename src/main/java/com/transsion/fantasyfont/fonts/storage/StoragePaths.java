/*
 * Holds the external storage root, ending in a separator, and the two app folders built under it
 * once at class load.
 */
package com.transsion.fantasyfont.fonts.storage;

import android.os.Environment;

import java.io.File;

public class StoragePaths
{
    public static final String ROOT_PATH = android.os.Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator;
    public static final String fontDir;
    public static final String cloudFontDir;

    static {
        fontDir = ROOT_PATH + "Fantasyfont/";
        cloudFontDir = ROOT_PATH + "CloudFont/";
    }
}
