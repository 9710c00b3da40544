/*
 * Lazily builds one DNS-over-HTTPS resolver shared by every caller. Double-checked locking on the
 * class makes concurrent first callers construct it only once. Only the bootstrap client passed on
 * the first successful call is kept, and later arguments are ignored. The endpoint comes from the
 * "minelin.doh.url" system property, and the bootstrap hosts are literal IPs, so reaching the
 * resolver never needs a DNS lookup.
 */
package com.minelin.minelin.network;

import android.util.Log;

import java.net.InetAddress;
import java.net.UnknownHostException;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.dnsoverhttps.DnsOverHttps;

public class CloudflareDns {
    private static DnsOverHttps dnsOverHttps;
    
    public static DnsOverHttps getInstance(OkHttpClient bootstrapClient) {
        if (dnsOverHttps == null) {
            synchronized (CloudflareDns.class) {
                // Re-checked under the lock so a thread that waited here reuses the instance built
                // by the thread ahead of it.
                if (dnsOverHttps == null) {
                    try {
                        // Use the provided bootstrap client for DNS-over-HTTPS
                        dnsOverHttps = new DnsOverHttps.Builder()
                                .client(bootstrapClient)
                                .url(HttpUrl.get(System.getProperty("minelin.doh.url", "https://1.1.1.1/dns-query")))
                                .bootstrapDnsHosts(
                                        InetAddress.getByName("1.1.1.1"),
                                        InetAddress.getByName("1.0.0.1")
                                )
                                .build();
                        
                        Log.d("CloudflareDns", "DNS-over-HTTPS initialized with Cloudflare 1.1.1.1");
                    } catch (UnknownHostException e) {
                        Log.e("CloudflareDns", "Failed to initialize DNS-over-HTTPS", e);
                        // The field is assigned only after build succeeds, so it stays null and
                        // the next call tries again.
                        throw new RuntimeException("Failed to initialize DNS-over-HTTPS", e);
                    }
                }
            }
        }
        return dnsOverHttps;
    }
}
