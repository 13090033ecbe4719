/*
 * Turns the font-list JSON into FontFile objects and maps the "current" locale to the device
 * language. Each font gets a local font file in its locale's font directory and a preview file
 * under the cloud font directory. FontRepository calls getDirectory before sending the request and
 * parseFonts on the answer.
 */
package com.transsion.fantasyfont.data;

import com.transsion.fantasyfont.fonts.storage.StoragePaths;
import com.transsion.fantasyfont.fonts.storage.StorageUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Reads the font list that the service sends and that FontRepository keeps as jsonCache.txt in
 * the locale's font directory: {"code":0,"fonts":[{"id","name","fileName","version","size",
 * "recommend","URL","subURL","locale"}]}.
 */
public class FontCache {

    /**
     * The directory name of a locale: "current" is the phone's language, e.g. "en".
     */
    public String getDirectory(String locale) {
        if ("current".equals(locale)) {
            return Locale.getDefault().getLanguage();
        }
        return locale;
    }

    public ArrayList<FontFile> parseFonts(String json) throws JSONException {
        // Only the "fonts" array is read. Invalid JSON or a missing array throws JSONException, so
        // one bad answer fails the whole list.
        JSONArray items = new JSONObject(json).getJSONArray("fonts");
        ArrayList<FontFile> fonts = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            FontFile font = new FontFile();
            font.setName(item.optString("name", null));
            // fileName and locale are required: getString throws when either is absent, which ends
            // the whole parse. The other text fields fall back to null.
            font.setFileName(item.getString("fileName"));
            font.setVersion(item.optString("version", null));
            font.setSize(item.optString("size", null));
            font.setLocale(item.getString("locale"));
            font.id = item.optString("id", null);
            // A font without "recommend" counts as not recommended.
            font.recommend = item.optString("recommend", "0");
            font.URL = item.optString("URL", null);
            font.setSubURL(item.optString("subURL", null));
            font.setFile(new File(StorageUtil.getFontDirectory(font.getLocale()), font.getFileName()));
            // cloudFontDir and the locale are joined with no separator between them.
            font.setSubFile(new File(StoragePaths.cloudFontDir + font.getLocale(), font.getFileName()));
            fonts.add(font);
        }
        return fonts;
    }
}
