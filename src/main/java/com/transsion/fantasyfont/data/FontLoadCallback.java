package com.transsion.fantasyfont.data;

import java.util.List;

/**
 * Answer of FontRepository.loadFonts: the fonts and a null exception, or null and the failure.
 */
public interface FontLoadCallback {
    void onFontsLoaded(List<FontFile> fontFiles, Exception exception);
}
