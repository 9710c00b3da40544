/*
 * Checks HTTPS hostnames by handing every check to the platform's default hostname verifier.
 */
package com.minelin.minelin.exoplayer;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

/**
 * Hostname verifier that delegates to the platform's default hostname verification.
 */
public class UnsafeHostnameVerifier implements HostnameVerifier {
    /**
     * Captured once when the class loads, so a default verifier installed later is not used.
     */
    private static final HostnameVerifier PLATFORM_VERIFIER =
            HttpsURLConnection.getDefaultHostnameVerifier();

    @Override
    public boolean verify(String hostname, SSLSession session) {
        return PLATFORM_VERIFIER.verify(hostname, session);
    }
}
