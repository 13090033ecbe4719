package com.transsion.fantasyfont.fonts.util;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

/**
 * Reads the font name and version from the name table of a TrueType or OpenType file.
 */
public class FontFileParser {
    private static final int NAME_FAMILY = 1;
    private static final int NAME_FULL = 4;
    private static final int NAME_VERSION = 5;

    private String fontName;
    private String version;

    /**
     * Throws IOException when the file cannot be read or is not a font.
     */
    public void parse(String path) throws IOException {
        fontName = null;
        version = null;
        try (RandomAccessFile file = new RandomAccessFile(path, "r")) {
            int sfntVersion = file.readInt();
            if (sfntVersion != 0x00010000 && sfntVersion != 0x4f54544f && sfntVersion != 0x74727565) {
                throw new IOException(path + " is not a font file");
            }
            int numTables = file.readUnsignedShort();
            file.skipBytes(6);
            long nameOffset = -1;
            for (int i = 0; i < numTables; i++) {
                int tag = file.readInt();
                file.skipBytes(4);
                long offset = file.readInt() & 0xffffffffL;
                file.skipBytes(4);
                if (tag == 0x6e616d65) {
                    nameOffset = offset;
                }
            }
            if (nameOffset < 0) {
                throw new IOException(path + " has no name table");
            }
            readNameTable(file, nameOffset);
        }
    }

    /**
     * Windows (platform 3, UTF-16BE) records are read first; Macintosh (platform 1) ones only fill
     * what is still missing. The first record of each name wins.
     */
    private void readNameTable(RandomAccessFile file, long tableOffset) throws IOException {
        file.seek(tableOffset + 2);
        int count = file.readUnsignedShort();
        long stringsOffset = tableOffset + file.readUnsignedShort();
        String family = null;
        for (int platform : new int[]{3, 1}) {
            for (int i = 0; i < count; i++) {
                file.seek(tableOffset + 6 + 12L * i);
                if (file.readUnsignedShort() != platform) {
                    continue;
                }
                file.skipBytes(4);
                int nameId = file.readUnsignedShort();
                int length = file.readUnsignedShort();
                int offset = file.readUnsignedShort();
                byte[] bytes = new byte[length];
                file.seek(stringsOffset + offset);
                file.readFully(bytes);
                String text = new String(bytes, platform == 3 ? StandardCharsets.UTF_16BE : StandardCharsets.ISO_8859_1).trim();
                if (nameId == NAME_FAMILY && family == null) {
                    family = text;
                } else if (nameId == NAME_FULL && fontName == null) {
                    fontName = text;
                } else if (nameId == NAME_VERSION && version == null) {
                    version = text.startsWith("Version ") ? text.substring(8) : text;
                }
            }
        }
        if (fontName == null) {
            fontName = family;
        }
    }

    /**
     * The full name, e.g. "DejaVu Sans Bold", else the family name; null when the file has neither.
     */
    public String getFontName() {
        return fontName;
    }

    /**
     * The version string without its "Version " prefix, e.g. "2.37"; null when the file has none.
     */
    public String getVersion() {
        return version;
    }
}
