/*
 * Reports a font's download state to the font service. Each confirmDownload call starts a new
 * thread, which builds a JSON body with the font name, id, region and a download flag and POSTs it
 * through the client from HttpClientFactory. The caller gets no result, and failures are only
 * printed.
 */
package com.transsion.fantasyfont.fonts.network;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.transsion.fantasyfont.fonts.application.AppChannelInfo;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 通知后台字体已经下载。
 *
 */

public class DownloadConfirmer
{
    private final Context context;
    /**
     * Created lazily on the first getInstance call and kept for the process; later calls return it
     * unchanged and ignore the context they pass.
     */
    private static DownloadConfirmer instance;


    public static DownloadConfirmer getInstance( Context context ) {
        if( instance == null ) {
            instance = new DownloadConfirmer( context );
        }
        return instance;
    }

    private DownloadConfirmer( Context context ) {
        this.context = context;
    }

    /**
     * Returns at once. A null or empty fontName makes the thread exit without sending anything.
     */
    public void confirmDownload( final String fontName, final String fontId, final String state ) {

        new Thread() {
            @Override
            public void run() {
                if( !TextUtils.isEmpty( fontName ) ) {
                    HttpPost httppost = new HttpPost( "https://font-service.example/osFont/api/confirmDownload" );

                    // The flag inverts state: state "0" sends isDownload "1", while any other
                    // value, including null, sends "0".
                    String isDownload = "0";
                    if( "0".equals( state ) ) {
                        isDownload = "1";
                    }

                    JSONObject object = new JSONObject();
                    try {
                        object.put( "fontName", fontName );
                        object.put( "id", fontId );
                        object.put( "region", AppChannelInfo.getLanguage() );
                        object.put( "isDownload", isDownload );

                    } catch( JSONException e ) {
                        // A failed put is only printed, and the request is still sent with
                        // whatever fields were already added.
                        e.printStackTrace();
                    }
                    try {
                        httppost.addHeader( "Content-Type", "application/json" );
                        String body = object.toString();
                        Log.i( "tra_font", "JSON:  = " + body );

                        StringEntity entity = new StringEntity( body );
                        entity.setContentType( "text/json" );
                        entity.setContentEncoding(
                            new BasicHeader( "Content-Type", "application/json" ) );
                        httppost.setEntity( entity );
                        // A new client and connection manager are built for every call.
                        HttpClient client = HttpClientFactory.createHttpClient();
                        try {
                            HttpResponse response = client.execute( httppost );
                            response.getStatusLine().getStatusCode();

                        } catch( IllegalArgumentException e ) {
                            e.printStackTrace();
                        }
                    } catch( Exception e ) {
                        // Encoding and network errors are caught alike; nothing is retried or
                        // reported back.
                        e.printStackTrace();
                    }
                }
            }
        }
            .start();
    }
}
