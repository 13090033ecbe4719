package com.transsion.fantasyfont.data;

import java.io.File;
import java.io.Serializable;

/**
 * One font of the service's list. The font file lies in the locale's download directory and the
 * preview file, used to draw the font's name, beside the SDK's other files.
 */
public class FontFile implements Serializable {
    private String name;
    private String fileName;
    private String version;
    /**
     * Bytes, as decimal text.
     */
    private String size;
    private String locale;
    // Set by FontCache when it reads the list.
    String id;
    /**
     * "1" for a recommended font, else "0".
     */
    String recommend;
    String URL;
    private String subURL;
    private File file;
    private File subFile;
    private String fontHash;

    public boolean exists() {
        return file != null && file.exists();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public String getLocale() {
        return locale;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public String getId() {
        return id;
    }

    public String getRecommend() {
        return recommend;
    }

    public String getURL() {
        return URL;
    }

    public String getSubURL() {
        return subURL;
    }

    public void setSubURL(String subURL) {
        this.subURL = subURL;
    }

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public File getSubFile() {
        return subFile;
    }

    public void setSubFile(File subFile) {
        this.subFile = subFile;
    }

    public String getFontHash() {
        return fontHash;
    }

    public void setFontHash(String fontHash) {
        this.fontHash = fontHash;
    }

    @Override
    public String toString() {
        return name + " (" + fileName + ")";
    }
}
