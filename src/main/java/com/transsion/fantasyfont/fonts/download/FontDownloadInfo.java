/*
 * Holds one font entry for both display and download tracking, mapped by the xUtils database layer
 * to the fontlist table with one annotated field per column. It carries the font's catalogue data
 * (names, description, counts, image URLs and local paths), the download target and progress, and
 * the locale of the entry. The getters and setters pass values through without any checks.
 * Equality and hashing look only at the database id, so two records with the same id count as
 * equal even when every other column differs.
 */
package com.transsion.fantasyfont.fonts.download;

import java.io.Serializable;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

/**
 * The unique index created with the table allows at most one row per pair of version_id and
 * locale, so a font version can be stored once for each locale; the database rejects a second row
 * with a pair that already exists.
 */
@Table(name = "fontlist",
        onCreated =
                "CREATE UNIQUE INDEX download_index ON fontlist(version_id,locale)")
public class FontDownloadInfo implements Serializable{
    /**
     * Primary key column; it is also the only field that equals and hashCode compare.
     */
    @Column(name = "id", isId = true)
    private long id;
    @Column(name = "version_id")
    private String version_id;
    @Column(name = "file_name")
    private String file_name;
    @Column(name = "font_id")
    private String font_id;
    /**
     * A new record starts in the WAITING state until setState changes it.
     */
    @Column(name = "state")
    private DownloadState state = DownloadState.WAITING;
    @Column(name = "font_name")
    private String font_name;
    @Column(name = "font_des")
    private String font_des;
    @Column(name = "font_url")
    private String font_url;
    @Column(name = "font_path")
    private String font_path;
    /**
     * Stored under a camelCase column name, unlike the underscore names of the other path columns
     * such as font_path.
     */
    @Column(name = "fontSavePath")
    private String fontSavePath;
    @Column(name = "progress")
    private int progress;
    @Column(name = "fileLength")
    private long fileLength;
    @Column(name = "autoResume")
    private boolean autoResume;
    @Column(name = "autoRename")
    private boolean autoRename;
    @Column(name = "font_code")
    private String font_code;
    @Column(name = "download_count")
    private long download_count;
    @Column(name = "good_count")
    private long good_count;
    @Column(name = "star_count")
    private int star_count;
    @Column(name = "comment_count")
    private long comment_count;
    @Column(name = "version_des")
    private String version_des;
    @Column(name = "cover_img_url")
    private String cover_img_url;
    @Column(name = "cover_img_path")
    private String cover_img_path;
    @Column(name = "cover_img_name")
    private String cover_img_name;
    @Column(name = "detail_img_url")
    private String detail_img_url;
    @Column(name = "detail_img_path")
    private String detail_img_path;
    @Column(name = "detail_img_name")
    private String detail_img_name;
    @Column(name = "updatelog")
    private String updatelog;
    /**
     * Locale forms the second half of the unique index, together with version_id.
     */
    @Column(name = "locale")
    private String locale;


    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    /**
     * The accessors use camelCase names while the fields and columns keep underscores, so code
     * that queries by column must use version_id, not versionId.
     */
    public String getVersionId() {
        return version_id;
    }

    public void setVersionId(String version_id) {
        this.version_id = version_id;
    }

    public String getFontId() {
        return font_id;
    }

    public void setFontId(String font_id) {
        this.font_id = font_id;
    }

    public DownloadState getState() {
        return state;
    }

    public void setState(DownloadState state) {
        this.state = state;
    }

    public String getFontDes() {
        return font_des;
    }

    public void setFontDes(String font_des) {
        this.font_des = font_des;
    }

    public String getFileName() {
        return file_name;
    }

    public void setFileName(String file_name) {
        this.file_name = file_name;
    }

    public String getFontUrl() {
        return font_url;
    }

    public void setFontUrl(String url) {
        this.font_url = url;
    }

    public String getFontSavePath() {
        return fontSavePath;
    }

    public void setFontSavePath(String fontSavePath) {
        this.fontSavePath = fontSavePath;
    }

    public String getFontName() {
        return font_name;
    }

    public void setFontName(String font_name) {
        this.font_name = font_name;
    }

    public String getFontPath() {
        return font_path;
    }

    public void setFontPath(String font_path) {
        this.font_path = font_path;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public long getFileLength() {
        return fileLength;
    }

    public void setFileLength(long fileLength) {
        this.fileLength = fileLength;
    }

    public boolean isAutoResume() {
        return autoResume;
    }

    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public boolean isAutoRename() {
        return autoRename;
    }

    public void setAutoRename(boolean autoRename) {
        this.autoRename = autoRename;
    }


    public String getFontCode() {
        return font_code;
    }

    public void setFontCode(String font_code) {
        this.font_code = font_code;
    }

    public long getDownloadCount() {
        return download_count;
    }

    public void setDownloadCount(long download_count) {
        this.download_count = download_count;
    }

    public void setGoodCount(long good_count) {
        this.good_count = good_count;
    }

    public long getGoodCount() {
        return good_count;
    }

    public void setStarCount(int star_count) {
        this.star_count = star_count;
    }

    public int getStarCount() {
        return star_count;
    }

    public void setCommentCount(long comment_count) {
        this.comment_count = comment_count;
    }

    public long getCommentCount() {
        return comment_count;
    }

    public String getVersionDes() {
        return version_des;
    }

    public void setVersionDes(String version_des) {
        this.version_des = version_des;
    }

    public String getCoverImgUrl() {
        return cover_img_url;
    }

    public void setCoverImgUrl(String cover_img_url) {
        this.cover_img_url = cover_img_url;
    }

    public String getCoverImgPath() {
        return cover_img_path;
    }

    public void setCoverImgPath(String cover_img_path) {
        this.cover_img_path = cover_img_path;
    }

    public String getCoverImgName() {
        return cover_img_name;
    }

    public void setCoverImgName(String cover_img_name) {
        this.cover_img_name = cover_img_name;
    }

    public String getDetailImgUrl() {
        return detail_img_url;
    }

    public void setDetailImgUrl(String detail_img_url) {
        this.detail_img_url = detail_img_url;
    }

    public String getDetailImgPath() {
        return detail_img_path;
    }

    public void setDetailImgPath(String detail_img_path) {
        this.detail_img_path = detail_img_path;
    }

    public String getDetailImgName() {
        return detail_img_name;
    }

    public void setDetailImgName(String detail_img_name) {
        this.detail_img_name = detail_img_name;
    }

    public void setUpdatelog(String updatelog) {
        this.updatelog = updatelog;
    }

    public String getUpdatelog() {
        return updatelog;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public String getLocale() {
        return locale;
    }

    /**
     * Compares only id: another FontDownloadInfo with the same id is equal even if every other
     * column differs, and null or another type gives false through the instanceof test.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof FontDownloadInfo)) {
            return false;
        }

        FontDownloadInfo that = (FontDownloadInfo) o;

        if (id != that.id) {
            return false;
        }

        return true;
    }

    /**
     * Folds the 64-bit id into an int by XORing its high half into its low half, consistent with
     * equals since both use only id; id 5 gives 5, while id 4294967297 (high and low halves both
     * 1) gives 1 ^ 1 = 0.
     */
    @Override
    public int hashCode() {
        return (int) (id ^ (id >>> 32));
    }
}
