/*
 * Builds a TLS socket factory and a hostname verifier that never reject. The trust manager's check
 * methods return without throwing, so any certificate chain passes the handshake. The verifier
 * returns true for any host name.
 */
package com.dravibex.iwop.net;

import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Accepts every server certificate and host name (private-cloud servers may use self-signed
 * certificates).
 */
public class SSLSocketClient {

    public static SSLSocketFactory getSSLSocketFactory() {
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            // No key managers are given, so no client certificate is offered. The trust manager
            // below replaces the platform's default trust checks.
            context.init(null, new TrustManager[]{new TrustAllManager()}, new SecureRandom());
            return context.getSocketFactory();
        } catch (Exception e) {
            // Setup errors such as a missing TLS algorithm are wrapped in an unchecked
            // RuntimeException.
            throw new RuntimeException(e);
        }
    }

    public static HostnameVerifier getHostnameVerifier() {
        return (hostname, session) -> true;
    }

    private static class TrustAllManager implements X509TrustManager {
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            // An empty array means no particular issuer is advertised to the peer.
            return new X509Certificate[0];
        }
    }
}
