/*
 * Reports device facts for the app: the model name, a coarse network label and a saved timestamp.
 * saveCurrentTime stores the timestamp in FontPrefs under "sp_currentTimeMillis", and
 * loadSavedTime reads it back.
 */
package com.transsion.fantasyfont.fonts.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.transsion.fantasyfont.fonts.application.FontsApplication;

public class DeviceInfo
{
    public static String getDeviceModel() {
        return Build.MODEL;
    }

    public static String getNetworkType( Context context ) {
        // Stays empty when there is no active network or its type is neither Wi-Fi nor mobile.
        String type = "";
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService( Context.CONNECTIVITY_SERVICE );
        NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
        if( networkInfo == null ) {
            return type;
        }
        int nType = networkInfo.getType();
        if( nType == ConnectivityManager.TYPE_WIFI ) {
            type = "WIFI";
        } else if( nType == ConnectivityManager.TYPE_MOBILE ) {
            int nSubType = networkInfo.getSubtype();
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService( Context.TELEPHONY_SERVICE );
            // Mobile subtypes map as follows. LTE while not roaming gives "4G". UMTS or HSDPA give
            // "3G", and EVDO_0 does so only when not roaming. Every other case, including roaming
            // LTE, ends as "2G".
            if( nSubType == TelephonyManager.NETWORK_TYPE_LTE
                && !telephonyManager.isNetworkRoaming() ) {
                type = "4G";
            } else if( nSubType == TelephonyManager.NETWORK_TYPE_UMTS
                || nSubType == TelephonyManager.NETWORK_TYPE_HSDPA
                || nSubType == TelephonyManager.NETWORK_TYPE_EVDO_0
                && !telephonyManager.isNetworkRoaming() ) {
                type = "3G";
            } else if( nSubType == TelephonyManager.NETWORK_TYPE_GPRS
                || nSubType == TelephonyManager.NETWORK_TYPE_EDGE
                || nSubType == TelephonyManager.NETWORK_TYPE_CDMA
                && !telephonyManager.isNetworkRoaming() ) {
                type = "2G";
            } else {
                type = "2G";
            }
        }
        return type;
    }

    public static void saveCurrentTime() {
        long currentTimeMillis = System.currentTimeMillis();
        // Overwrites the single stored value, so only the latest save is kept.
        FontPrefs.putLong( FontsApplication.getAppContext(), "sp_currentTimeMillis", currentTimeMillis );
    }

    public static long loadSavedTime() {
        // The value before any save depends on FontPrefs.getLong.
        return FontPrefs.getLong( FontsApplication.getAppContext(), "sp_currentTimeMillis");
    }
}
