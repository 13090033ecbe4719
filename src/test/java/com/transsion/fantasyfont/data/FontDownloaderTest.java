/*
 * Checks how FontDownloader.getFontParts maps a language code to the font part names it fetches:
 * Chinese gets one part of its own, English a base part plus an extended one, Russian only the
 * extended one, and a language without parts gets null.
 */
package com.transsion.fantasyfont.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// Robolectric: the class holds a main-thread Handler.
@RunWith(RobolectricTestRunner.class)
public class FontDownloaderTest {

    @Test
    public void fontPartsOfChineseBaseExtendedAndOtherLanguages() {
        assertArrayEquals(new String[]{"zh"}, FontDownloader.getFontParts("zh"));
        assertArrayEquals(new String[]{"latin", "latin1047"}, FontDownloader.getFontParts("en"));
        assertArrayEquals(new String[]{"latin1047"}, FontDownloader.getFontParts("ru"));
        assertNull(FontDownloader.getFontParts("my"));
    }
}
