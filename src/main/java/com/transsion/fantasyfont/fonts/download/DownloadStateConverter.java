/*
 * Lets xUtils store DownloadState fields as SQLite integers. Reading maps the stored int back
 * through DownloadState.fromValue, and writing stores getValue(). DownloadManager registers it in
 * its static block.
 */
package com.transsion.fantasyfont.fonts.download;

import android.database.Cursor;

import org.xutils.db.converter.ColumnConverter;
import org.xutils.db.sqlite.ColumnDbType;

public class DownloadStateConverter implements ColumnConverter<DownloadState> {
    @Override
    public DownloadState getFieldValue(Cursor cursor, int index) {
        return DownloadState.fromValue(cursor.getInt(index));
    }
    @Override
    public Object fieldValue2DbValue(DownloadState fieldValue) {
        return fieldValue.getValue();
    }
    @Override
    public ColumnDbType getColumnDbType() {
        return ColumnDbType.INTEGER;
    }
}
