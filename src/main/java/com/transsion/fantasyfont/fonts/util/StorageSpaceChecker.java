/*
 * Answers storage questions about external storage through one lazily created, double-checked
 * instance. It tells whether a given byte count fits in the free space and whether less than 10 MB
 * is free.
 */
package com.transsion.fantasyfont.fonts.util;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;

public class StorageSpaceChecker
{
    private static StorageSpaceChecker instance;

    public static StorageSpaceChecker getInstance() {
        if( instance == null ) {
            synchronized( StorageSpaceChecker.class ) {
                if( instance == null ) {
                    instance = new StorageSpaceChecker();
                }
            }
        }
        return instance;
    }

    private StorageSpaceChecker() {
    }

    private long getAvailableBytes() {
        File filePath = Environment.getExternalStorageDirectory();
        // A missing external storage directory counts as zero bytes free, so isLowStorage then
        // returns true.
        if( !filePath.exists() || !filePath.isDirectory() ) {
            return 0;
        }
        StatFs statFs = new StatFs( filePath.getPath() );

        long blockSize = statFs.getBlockSize();
        long availableBlocks = statFs.getAvailableBlocks();
        return availableBlocks * blockSize;
    }

    // Returns true when the given size (in bytes) does not fit into the free space, or when no size is given
    public boolean isSpaceInsufficient( String fontSize ) {
        if( fontSize == null ) {
            return true;
        }
        float size = Float.parseFloat( fontSize );
        // Both sides are compared in whole KB; for example, "2048000" becomes 2000 KB. A
        // non-numeric size throws NumberFormatException.
        long total = (long) ( size / 1024 );

        long available = this.getAvailableBytes() / 1024;
        if( total <= available ) {
            return false;
        }
        return true;
    }

    public boolean isLowStorage() {
        // Integer division truncates, so 10.9 MB free counts as 10 and is not low, while 9.9 MB
        // counts as 9 and is low.
        long availableMb = this.getAvailableBytes() / 1024 / 1024;
        if( availableMb >= 10 ) {
            return false;
        }
        return true;
    }
}
