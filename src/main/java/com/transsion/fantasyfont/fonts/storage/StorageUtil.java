/*
 * Finds or creates the download directory for one font under Fantasyfont/download/fonts.
 * getFontDirectory tries the public external directory first, then the same sub path under
 * StoragePaths.ROOT_PATH, then a fixed emulated-storage path. It returns the first absolute path
 * that exists as a directory or could be created. Both helpers replace a plain file in the way
 * with a directory.
 */
package com.transsion.fantasyfont.fonts.storage;

import android.os.Environment;
import android.util.Log;

import java.io.File;

public class StorageUtil
{
    private static final String TAG = "StorageUtil";
    private static final String EXTERNAL_SUB_DIR_PATH_TPL = "Fantasyfont/download/fonts/%s";

    /**
     * 获取指定的下载目录
     *
     * @return 指定的文件目录
     */
    public static String getFontDirectory( String fontName ) {
        // For fontName "Comic" the sub path is "Fantasyfont/download/fonts/Comic"; a null name is
        // formatted as "null".
        String subDir = String.format( EXTERNAL_SUB_DIR_PATH_TPL, fontName );
        String result = getPublicDirectory( subDir );

        if( result == null ) {
            result = ensureDirectory( StoragePaths.ROOT_PATH + subDir );
        }

        if( result == null ) {
            // FIXME: hardcoded path
            result = ensureDirectory( "/storage/emulated/0/" + subDir );
        }

        // Null when all three attempts fail.
        return result;
    }

    /**
     * 获取指定的3方内置存储目录
     */
    private static String getPublicDirectory( String dirType ) {
        File file = Environment.getExternalStoragePublicDirectory( dirType );
        Log.v( TAG, "getDestinationInExternalPublicDir: dirType " + dirType + "file" + file );
        if( file == null ) {
            Log.v( TAG, "Failed to get external storage public directory" );
            return null;
        } else if( file.exists() ) {
            if( !file.isDirectory() ) {
                Log.v( TAG, " already exists and is not a directory" );
                // The file is deleted and recreated as a directory. If mkdirs fails, the null
                // return makes the caller try the next location.
                file.delete();

                if( !file.mkdirs() ) {
                    Log.v( TAG, " Unable to create directory:" + file.getAbsolutePath() );
                    return null;
                }
            }
        } else if( !file.mkdirs() ) {
            Log.v( TAG, " Unable to create directory:" + file.getAbsolutePath() );
            return null;
        }
        return file.getAbsolutePath();
    }

    /**
     * 确保下载目录可创建销毁
     */
    private static String ensureDirectory( String dirName ) {
        // Same steps as getPublicDirectory, but on a full path from the caller, so a missing
        // storage service cannot make it return null.
        File file = new File( dirName );
        Log.v( TAG, "getDestinationInExternal: dirType " + dirName + "file" + file );
        if( file.exists() ) {
            if( !file.isDirectory() ) {
                Log.v( TAG, " already exists and is not a directory" );
                file.delete();

                if( !file.mkdirs() ) {
                    Log.v( TAG, " Unable to create directory:" + file.getAbsolutePath() );
                    return null;
                }
            }
        } else if( !file.mkdirs() ) {
            Log.v( TAG, " Unable to create directory:" + file.getAbsolutePath() );
            return null;
        }
        return file.getAbsolutePath();
    }
}
