/*
 * Builds the TLS parts of the API client from platform defaults: an X509TrustManager from the
 * default TrustManagerFactory over the system store, a TLS socket factory that uses it, and the
 * default hostname verifier. Any setup failure becomes an IllegalStateException.
 */
package com.android.jsbcmasterapp.utils.retrofit.config;

import android.content.Context;

import java.security.KeyStore;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/** The TLS settings of the API client: the platform's trust store and host check. */
public class SSLSocketClient {

    public static X509TrustManager getTrustManager() {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the system's installed CA certificates.
            factory.init((KeyStore) null);
            for (TrustManager manager : factory.getTrustManagers()) {
                // The first X509 manager the factory returns is the one used.
                if (manager instanceof X509TrustManager) return (X509TrustManager) manager;
            }
            throw new IllegalStateException("no X509TrustManager");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static SSLSocketFactory getSSLSocketFactory(Context context) {
        try {
            SSLContext ssl = SSLContext.getInstance("TLS");
            // Null key managers mean no client certificate is sent; a null SecureRandom takes the
            // default source.
            ssl.init(null, new TrustManager[]{getTrustManager()}, null);
            return ssl.getSocketFactory();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static HostnameVerifier getHostnameVerifier() {
        // The platform verifier checks that the server's certificate matches the host name.
        return HttpsURLConnection.getDefaultHostnameVerifier();
    }
}
