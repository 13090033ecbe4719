/*
 * Answers two connectivity questions through ConnectivityManager: whether any network is
 * connected, and whether the active one is a connected mobile network. Both checks return false
 * when the service is missing.
 */
package com.transsion.fantasyfont.fonts.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Checks if current network is available and whether it is a mobile data.
 *
 */
public class NetworkStateChecker
{
    public static boolean isNetworkConnected( Context context ) {
        ConnectivityManager connectMgr = (ConnectivityManager) context.getSystemService( Context.CONNECTIVITY_SERVICE );
        if( connectMgr == null ) {
            return false;
        }

        NetworkInfo[] info = connectMgr.getAllNetworkInfo();
        if( info == null || info.length <= 0 ) {
            return false;
        }

        // One CONNECTED entry is enough; for example, Wi-Fi connected with mobile off returns
        // true.
        for( int index = 0; index < info.length; ++index ) {
            if( info[index].getState() == NetworkInfo.State.CONNECTED ) {
                return true;
            }
        }

        return false;
    }

    public static boolean isMobileDataActive( Context context ) {
        ConnectivityManager connectMgr = (ConnectivityManager) context.getSystemService( Context.CONNECTIVITY_SERVICE );
        if( connectMgr == null ) {
            return false;
        }

        NetworkInfo activeNetInfo = connectMgr.getActiveNetworkInfo();

        // The type name is compared ignoring case, so "MOBILE" and "mobile" both match, while
        // Wi-Fi returns false.
        return activeNetInfo != null && activeNetInfo.isConnected()
            && activeNetInfo.getTypeName().equalsIgnoreCase( "MOBILE" );
    }
}
