/*
 * Extends the base start-up with analytics reporting and a notification channel. A new cached
 * thread pool runs FontApplyRecorder.record and then sets Firebase user properties for device
 * model, channel, network type and return interval. Meanwhile the notification channel is created
 * on the calling thread. Its visible name is the distribution channel from AppChannelInfo, so on
 * Android 8.0 and later that singleton may be built here, if the base class's background thread
 * has not built it yet.
 */
package com.transsion.fantasyfont.fonts.application;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.transsion.fantasyfont.fonts.util.DeviceInfo;
import com.transsion.fantasyfont.fonts.util.FontApplyRecorder;

import java.util.concurrent.Executors;

public class MagicFontApp extends FontsApplication {
	private boolean channelCreated = false;

	@Override
	public void onCreate() {
		super.onCreate();
		Executors.newCachedThreadPool().execute(new Runnable() {
			@Override
			public void run() {
				FontApplyRecorder.record(MagicFontApp.this);
				reportUserProperties();
			}
		});
		createNotificationChannel();
	}

	private void reportUserProperties() {
		FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this);
		firebaseAnalytics.setUserProperty("TRModel", DeviceInfo.getDeviceModel());
		// The channel property is the fixed "GP", not the value AppChannelInfo resolves.
		firebaseAnalytics.setUserProperty("TRChannel", "GP");
		firebaseAnalytics.setUserProperty("TRNetwork", DeviceInfo.getNetworkType(this));
		// Every branch saves the current time, so the next launch measures from this one. The
		// one-day limit is checked first, as a return within a day is within seven days too.
		if (System.currentTimeMillis() - DeviceInfo.loadSavedTime() <= 24 * 60 * 60 * 1000L) {
			DeviceInfo.saveCurrentTime();
			firebaseAnalytics.setUserProperty("TRReturn1", "one day return");
		} else if (System.currentTimeMillis() - DeviceInfo.loadSavedTime() <= 7 * 24 * 60 * 60 * 1000L) {
			DeviceInfo.saveCurrentTime();
			firebaseAnalytics.setUserProperty("TRReturn7", "seven days return");
		} else {
			DeviceInfo.saveCurrentTime();
		}
	}

	private void createNotificationChannel() {
		// NotificationChannel exists only from API 26, hence this check and the TargetApi on
		// createChannel.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			createChannel("auto_use", AppChannelInfo.getInstance(MagicFontApp.this).getChannel(), NotificationManager.IMPORTANCE_DEFAULT);
		}
	}

	@TargetApi(26)
	private void createChannel(String id, String name, int importance) {
		// The id "auto_use" is fixed, so creating it again on each start only updates the name of
		// the existing channel.
		NotificationChannel channel = new NotificationChannel(id, name, importance);
		NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		manager.createNotificationChannel(channel);
	}

}
