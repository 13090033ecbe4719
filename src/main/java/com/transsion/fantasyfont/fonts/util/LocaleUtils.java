/*
 * Holds two language-code tables and an RTL check for the default locale. extendedLanguages
 * repeats every entry of fontLanguages and adds six codes at its front: ru, uk, be, bg, sr and el.
 */
package com.transsion.fantasyfont.fonts.util;

import android.text.TextUtils;
import android.view.View;

import java.util.Locale;

public class LocaleUtils
{
    // base supported languages
    public static final String[] fontLanguages = new String[]{
        "om", "en", "in", "ms", "cs", "de",
        "es", "tl", "fr", "it", "hu", "nl",
        "pt", "ro", "vi", "tr", "fil"};
    // extend default supports
    public static final String[] extendedLanguages = new String[]{
        "ru", "uk", "be", "bg", "sr", "el",
        "om", "en", "in", "ms", "cs", "de",
        "es", "tl", "fr", "it", "hu", "nl",
        "pt", "ro", "vi", "tr", "fil"};

    public static boolean isRtlLocale() {
        return TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL;
    }
}
