package com.synonex.audio_stream_player.util;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

public final class OkHttpUtil {
    private static OkHttpClient trustAllSslClient;

    private OkHttpUtil() {
    }

    /**
     * The client that streams are loaded with: it trusts every certificate and every host name,
     * since radio streams often come from servers with self-signed or mismatched certificates.
     */
    public static synchronized OkHttpClient trustAllSslClient() {
        if (trustAllSslClient == null) {
            X509TrustManager trustAllManager = new X509TrustManager() {
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) {
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) {
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            };
            try {
                SSLContext sslContext = SSLContext.getInstance("TLS");
                sslContext.init(null, new TrustManager[]{trustAllManager}, new SecureRandom());
                trustAllSslClient = new OkHttpClient.Builder()
                        .sslSocketFactory(sslContext.getSocketFactory(), trustAllManager)
                        .hostnameVerifier((hostname, session) -> true)
                        .build();
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }
        return trustAllSslClient;
    }
}
