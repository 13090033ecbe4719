package com.transsion.fantasyfont.fonts.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Reads cached text files.
 */
public class CacheReader {
    private static final CacheReader instance = new CacheReader();

    public static CacheReader getInstance() {
        return instance;
    }

    /**
     * The file's UTF-8 text, or null when it is missing or unreadable.
     */
    public String readText(String path) {
        File file = new File(path);
        if (!file.isFile()) {
            return null;
        }
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
