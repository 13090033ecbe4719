/*
 * Watches one file or folder with FileObserver and passes each event to the listener set through
 * setListener. If external write permission is granted at construction, the watched path is
 * created first. For a file, that means the file and its parent folders; for a folder, it means
 * the folder and a marker file at its path plus ".observer".
 */
package com.transsion.fantasyfont.fonts.watch;

import android.Manifest;
import android.os.FileObserver;

import com.transsion.fantasyfont.fonts.permission.PermissionManager;
import com.transsion.fantasyfont.fonts.util.FontLog;
import com.transsion.fantasyfont.fonts.util.FontNames;

import java.io.File;
import java.io.IOException;

public class FontFileWatcher extends FileObserver
{
    private FileEventListener listener;
    private String path;
    /**
     * Decides whether ensurePathExists creates a file or a folder at path.
     */
    private boolean isFile;

    public FontFileWatcher( String path, int mask, boolean isFile ) {
        super( path, mask );
        this.path = path;
        this.isFile = isFile;
        if( PermissionManager.getInstance().isGranted( Manifest.permission.WRITE_EXTERNAL_STORAGE ) ) {
            // 可写时才返回true
            ensurePathExists();
        }
    }

    private void ensurePathExists() {
        File file = new File( path );
        if( !file.exists() ) {
            try {
                if( isFile ) {
                    // Requires path to contain a slash; the parent is everything before the last
                    // slash.
                    String parentDir = path.substring( 0, path.lastIndexOf( "/" ) );
                    if( !FontNames.exists( parentDir ) ) {
                        new File( parentDir ).mkdirs();
                    }
                    file.createNewFile();
                } else {
                    file.mkdirs();
                    if( !FontNames.exists( path + ".observer" ) ) {
                        new File( path + ".observer" ).createNewFile();
                    }
                }
            } catch( IOException e ) {
                // Creation errors are only printed, and the watcher is still constructed.
                e.printStackTrace();
            }
        }
    }

    public void setListener( FileEventListener listener ) {
        this.listener = listener;
    }

    @Override
    public void onEvent( int event, String path ) {
        FontLog.logWarning( "mFileObserver onEvent:" + event + " path: " + path );
        // Events that arrive before setListener is called are dropped.
        if( listener != null ) {
            listener.onFileEvent( event, path );
        }
    }
}
