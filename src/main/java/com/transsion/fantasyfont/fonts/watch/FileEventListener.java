/*
 * Callback that receives each event and path forwarded by FontFileWatcher.
 */
package com.transsion.fantasyfont.fonts.watch;

public interface FileEventListener
{
    void onFileEvent( int event, String path );
}
