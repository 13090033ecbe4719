/*
 * Builds the Apache HttpClient used for font-service calls. The only registered scheme is https on
 * port 443, served by PlatformTrustSocketFactory, with 10-second connect and read timeouts, an 8
 * KB socket buffer and a thread-safe connection manager. PlatformTrustSocketFactory owns its own
 * TLS SSLContext. The trust manager of that context requires a non-empty chain, an RSA authType
 * and an RSA leaf key, and then passes the chain to the platform's default X509TrustManager.
 */
package com.transsion.fantasyfont.fonts.network;

import android.util.Log;

import java.io.IOException;
import java.math.BigInteger;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Creates the HTTPS client used for font service requests.
 */

public class HttpClientFactory
{
    /**
     * Each call returns a new client; nothing is cached between calls.
     */
    public static HttpClient createHttpClient() {
        SSLSocketFactory sslSocketFactory = null;
        try {
            sslSocketFactory = new PlatformTrustSocketFactory( null );

            // The layered createSocket calls getHostnameVerifier, so this is the verifier applied
            // to the host name of each such socket.
            sslSocketFactory.setHostnameVerifier( SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER );

        } catch( Exception e ) {
            // Construction errors are only logged, and the registry below is still built.
            Log.e("tra_font", e.toString() );

        }

        SchemeRegistry registry = new SchemeRegistry();
        // Plain http is not registered, so only https URLs have a socket factory in this registry.
        registry.register( new Scheme( "https", sslSocketFactory, 443 ) );
        HttpParams params = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout( params, 10000 );
        HttpConnectionParams.setSoTimeout( params, 10000 );
        HttpConnectionParams.setSocketBufferSize( params, 8192 );

        ClientConnectionManager manager = new ThreadSafeClientConnManager( params, registry );

        return new DefaultHttpClient( manager, params );
    }

    public static class PlatformTrustSocketFactory extends SSLSocketFactory
    {
        /**
         * Set in the constructor and used by both createSocket overrides instead of the parent's
         * own context.
         */
        SSLContext sslContext;

        public PlatformTrustSocketFactory( KeyStore truststore )
            throws KeyManagementException, KeyStoreException,
            NoSuchAlgorithmException, UnrecoverableKeyException {
            // createHttpClient passes a null truststore. Sockets from the overrides below take
            // their trust decisions from sslContext.
            super( truststore );
            final X509TrustManager platformTrustManager = getPlatformTrustManager();
            X509TrustManager tm = new X509TrustManager()
            {
                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }

                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType)
                        throws CertificateException {
                    // Rejects a null or empty chain with IllegalArgumentException and an authType
                    // without RSA with CertificateException. The leaf key cast throws
                    // ClassCastException for a non-RSA key.
                    if( chain == null ) {
                        throw new IllegalArgumentException( "checkServerTrusted:x509Certificate array isnull" );
                    }

                    if( chain.length <= 0 ) {
                        throw new IllegalArgumentException( "checkServerTrusted: X509Certificate is empty" );
                    }

                    if( !( null != authType && ( authType.toUpperCase().contains( "RSA" ) ) ) ) {
                        throw new CertificateException( "checkServerTrusted: AuthType is not RSA" );
                    }

                    PublicKey leafKey = chain[0].getPublicKey();
                    RSAPublicKey rsaKey = (RSAPublicKey) leafKey;
                    new BigInteger( 1, rsaKey.getEncoded() ).toString( 16 );
                }

                @Override
                public void checkServerTrusted( X509Certificate[] chain, String authType )
                    throws CertificateException {

                    if( chain == null ) {
                        throw new IllegalArgumentException( "checkServerTrusted:x509Certificate array isnull" );
                    }

                    if( chain.length <= 0 ) {
                        throw new IllegalArgumentException( "checkServerTrusted: X509Certificate is empty" );
                    }

                    // The test is a case-insensitive substring match: "ECDHE_RSA" or "rsa" pass,
                    // while "ECDHE_ECDSA" or null throw.
                    if( !( null != authType && ( authType.toUpperCase().contains( "RSA" ) ) ) ) {
                        throw new CertificateException( "checkServerTrusted: AuthType is not RSA" );
                    }

                    PublicKey leafKey = chain[0].getPublicKey();
                    // A leaf certificate whose key is not RSA fails here with ClassCastException,
                    // before the platform check runs.
                    RSAPublicKey rsaKey = (RSAPublicKey) leafKey;
                    new BigInteger( 1, rsaKey.getEncoded() ).toString( 16 );

                    // Validate the chain against the system trust store
                    platformTrustManager.checkServerTrusted( chain, authType );

                }
            };

            try {

                sslContext = SSLContext.getInstance( "TLS" );
                // Null key managers mean no client certificate is offered, and tm is the only
                // trust manager for sockets from this context. A failure here is only printed.
                sslContext.init( null, new TrustManager[]{tm}, new SecureRandom() );
            } catch( Exception e ) {
                e.printStackTrace();
            }

        }

        /**
         * Initialising with a null KeyStore loads the platform's default trust anchors. The first
         * X509TrustManager found is returned; if there is none, KeyStoreException is thrown and
         * propagates out of the constructor.
         */
        private static X509TrustManager getPlatformTrustManager()
            throws KeyStoreException, NoSuchAlgorithmException {
            TrustManagerFactory factory = TrustManagerFactory.getInstance( TrustManagerFactory.getDefaultAlgorithm() );
            factory.init( (KeyStore) null );
            for( TrustManager manager : factory.getTrustManagers() ) {
                if( manager instanceof X509TrustManager ) {
                    return (X509TrustManager) manager;
                }
            }
            throw new KeyStoreException( "No X509TrustManager available" );
        }

        @Override
        public Socket createSocket(
            Socket socket, String host, int port, boolean autoClose )
            throws IOException {
            // Wraps the given connected socket in a TLS socket from sslContext; autoClose decides
            // whether closing it also closes the underlying socket.
            SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket( socket, host, port,
                autoClose );
            try {
                getHostnameVerifier().verify( host, sslSocket );
            } catch( IOException e ) {
                // On a host name mismatch the new socket is closed before the exception is
                // rethrown, so it is not left open.
                sslSocket.close();
                throw e;
            }
            return sslSocket;
        }

        @Override
        public Socket createSocket() throws IOException {
            // Returns an unconnected socket from sslContext. This method makes no host name check.
            return sslContext.getSocketFactory().createSocket();
        }
    }
}
