/*
 * Holds two fixed tables of eight opaque ARGB colours each, parsed once from hex strings when the
 * class is first loaded and exposed as shared static arrays.
 */
package com.transsion.fantasyfont.fonts;

import android.graphics.Color;

public class ThemeColors {
    /**
     * Each string puts alpha first as #aarrggbb, and every entry here uses ff, fully opaque.
     */
    public static final int primaryColors[] = {
            Color.parseColor("#ff90438a"),
            Color.parseColor("#ffffffff"),
            Color.parseColor("#ff238feb"),
            Color.parseColor("#ffffffff"),
            Color.parseColor("#ffa46210"),
            Color.parseColor("#ffee7144"),
            Color.parseColor("#ffffffff"),
            Color.parseColor("#ffffffff")
    };
    public static final int secondaryColors[] = {
            Color.parseColor("#ffe1cfde"),
            Color.parseColor("#ff948dba"),
            Color.parseColor("#ffabcfee"),
            Color.parseColor("#ffee7144"),
            Color.parseColor("#ffe3d2bd"),
            Color.parseColor("#fffffba4"),
            Color.parseColor("#fff67ea6"),
            Color.parseColor("#ff54bdd3")
    };
}
