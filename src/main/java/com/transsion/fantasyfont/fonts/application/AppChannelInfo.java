/*
 * Resolves the app's distribution channel name and reports the device language. A lazily created
 * singleton keeps the application context and the package's ApplicationInfo with meta-data, read
 * once in the constructor. getChannel takes a value saved in preferences under "CHANNEL" first,
 * then the UMENG_CHANNEL meta-data entry, then a fixed default name.
 */
package com.transsion.fantasyfont.fonts.application;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.transsion.fantasyfont.fonts.util.FontPrefs;

import java.util.Locale;

public class AppChannelInfo {
	private static AppChannelInfo instance = null;
	private Context context;
	private ApplicationInfo appInfo;
	
	/**
	 * Only the first caller's context is used; later arguments are ignored.
	 */
	public static AppChannelInfo getInstance(Context context) {
		if (instance == null) {
			synchronized (AppChannelInfo.class) {
				if (instance == null) {
					instance = new AppChannelInfo(context);
				}
			}
		}
		return instance;
	}
	
	private AppChannelInfo(Context context) {
		initContext(context);
		loadAppInfo();
	}
	
	private void initContext(Context context) {
		// Keeps the application context, so the static singleton holds no activity.
		this.context = context.getApplicationContext();
	}
	
	private void loadAppInfo() {
		try {
			appInfo = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	public static String getLanguage() {
		return Locale.getDefault().getLanguage();
	}
	
	public String getChannel() {
		String channel = FontPrefs.getString(context, "CHANNEL");

		// A saved value that is empty or contains "null" counts as missing, and the lookup falls
		// through to the manifest.
		if (channel == null || channel.length() == 0 || channel.contains("null")) // redetect channel
			channel = "";

		if (channel != null && channel.length() > 0) {
			return channel;
		}
		
		if (appInfo != null && appInfo.metaData != null) {
			channel = appInfo.metaData.getString("UMENG_CHANNEL");
			if (channel != null && channel.length() > 0 && !channel.contains("null")) {
				// The manifest value is lowercased; the saved value is returned unchanged.
				return channel.toLowerCase();
			}
		}
		
		
		return "acme";
	}
}
