/*
 * Sets the app up at start: it stores itself as a static context, initialises xUtils, and then, on
 * a background thread, resolves the channel, configures FontDownloader, saves the channel and
 * starts two file watchers. The watchers observe the local and the cloud font directories and
 * share one listener, which kills this package's background processes when a deletion is reported.
 * getAppContext returns null until onCreate has run.
 */
package com.transsion.fantasyfont.fonts.application;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.FileObserver;

import com.transsion.fantasyfont.data.FontDownloader;
import com.transsion.fantasyfont.fonts.storage.StoragePaths;
import com.transsion.fantasyfont.fonts.util.FontPrefs;
import com.transsion.fantasyfont.fonts.watch.FileEventListener;
import com.transsion.fantasyfont.fonts.watch.FontFileWatcher;

import org.xutils.x;

public class FontsApplication extends Application {
	private static Context appContext;
	/**
	 * Created with the object but started only later, on the background thread in onCreate.
	 */
	private final FontFileWatcher fontWatcher = new FontFileWatcher(StoragePaths.fontDir,
			FileObserver.DELETE, false);
	private final FontFileWatcher downloadWatcher = new FontFileWatcher(StoragePaths.cloudFontDir,
			FileObserver.DELETE, false);
	private AppChannelInfo channelInfo = null;

	private ActivityManager activityManager;
	
	@Override
	public void onCreate() {
		super.onCreate();
		appContext = this;
		x.Ext.init(this);
		new Thread() {
			@Override
			public void run() {
				channelInfo = AppChannelInfo.getInstance(FontsApplication.this);
				FontDownloader.init(getApplicationContext(), "YOUR_APP_KEY");
				// getChannel rereads preferences on each call, so this thread makes up to three
				// lookups.
				FontDownloader.setChannel(channelInfo.getChannel());

				if (null != channelInfo.getChannel() && channelInfo.getChannel().length() > 0) {
					// The saved value is what getChannel reads first, so later launches take the
					// preference value before the manifest meta-data.
					FontPrefs.saveValue(getApplicationContext(), "CHANNEL", channelInfo.getChannel());
				}
				fontWatcher.setListener(watcherListener);
				fontWatcher.startWatching();
				downloadWatcher.setListener(watcherListener);
				downloadWatcher.startWatching();
			}
		}.start();
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
		fontWatcher.stopWatching();
		downloadWatcher.stopWatching();
	}

	private final FileEventListener watcherListener = new FileEventListener() {

		@Override
		public void onFileEvent(int event, String path) {
			// The watchers are registered for DELETE only, but DELETE_SELF is accepted here too.
			if (event == FileObserver.DELETE || event == FileObserver.DELETE_SELF) {
				killBackgroundApps();
			}
		}

	};

	private void killBackgroundApps() {
		if (activityManager == null) {
			// Fetched on first use and reused after that.
			activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		}
		// Kills background processes of this app's own package; the call needs the
		// KILL_BACKGROUND_PROCESSES permission.
		activityManager.killBackgroundProcesses(getPackageName());
	}

	public static Context getAppContext() {
		return appContext;
	}
}
