/*
 * Requests the device's public IP and location record through HttpClientUtil.get, parses the JSON
 * into an ISPInfo and reports through ISPInfoCallback. Every failure ends in one onFailure call
 * whose prefix names the stage: "http_error" for a non-2xx or transport failure, "parse_error" for
 * a bad body, and "exception" for a throw while enqueuing. Both callbacks arrive on the main
 * thread, because HttpClientUtil posts its results through mainHandler. The context argument is
 * not read.
 */
package com.minelin.minelin.network;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

/**
 * Fetches ISP and location data from ipapi.co.
 */
public class ISPInfoFetcher {
    private static final String TAG = "ISPInfoFetcher";
    private static final String LOOKUP_URL = "https://ipapi.co/json/";

    public interface ISPInfoCallback {
        void onSuccess(ISPInfo ispInfo);
        void onFailure(String error);
    }

    /**
     * Fetch ISP information from ipapi.co
     * @param context Android context (unused)
     * @param callback Callback for ISP info result
     */
    public static void fetch(Context context, ISPInfoCallback callback) {
        // This try covers only building and enqueuing the request, because the response is handled
        // later inside the callbacks.
        try {
            HttpClientUtil.get(LOOKUP_URL, new HttpClientUtil.HttpCallback() {
                @Override
                public void onSuccess(String response) {
                    try {
                        // A body that is not a JSON object, such as an empty string, throws here
                        // and is reported as parse_error.
                        JSONObject json = new JSONObject(response);

                        // Parse all supported fields from the ipapi.co response.
                        String ip = json.optString("ip", "");
                        // Absent keys become empty strings.
                        String network = json.optString("network", "");
                        String version = json.optString("version", "");
                        String city = json.optString("city", "");
                        String region = json.optString("region", "");
                        String regionCode = json.optString("region_code", "");
                        String country = json.optString("country", "");
                        String countryName = json.optString("country_name", "");
                        String countryCode = json.optString("country_code", "");
                        String countryCodeIso3 = json.optString("country_code_iso3", "");
                        String countryCapital = json.optString("country_capital", "");
                        String countryTld = json.optString("country_tld", "");
                        String continentCode = json.optString("continent_code", "");
                        // A missing key yields "false".
                        String inEu = String.valueOf(json.optBoolean("in_eu", false));
                        String postal = json.optString("postal", "");
                        // Numeric values are converted to strings; otherwise the raw string is used.
                        String latitude = json.has("latitude") ? String.valueOf(json.optDouble("latitude")) : json.optString("latitude", "");
                        String longitude = json.has("longitude") ? String.valueOf(json.optDouble("longitude")) : json.optString("longitude", "");
                        String timezone = json.optString("timezone", "");
                        String utcOffset = json.optString("utc_offset", "");
                        String countryCallingCode = json.optString("country_calling_code", "");
                        String currency = json.optString("currency", "");
                        String currencyName = json.optString("currency_name", "");
                        String languages = json.optString("languages", "");
                        // Formatting as a double adds a fraction, so 9629091 becomes "9629091.0".
                        String countryArea = json.has("country_area") ? String.valueOf(json.optDouble("country_area")) : json.optString("country_area", "");
                        // Read as a long, so a non-numeric value becomes "0".
                        String countryPopulation = json.has("country_population") ? String.valueOf(json.optLong("country_population")) : json.optString("country_population", "");
                        // The asn field reads json "asn" falling back to "as".
                        String asn = json.optString("asn", json.optString("as", ""));
                        String org = json.optString("org", "");

                        ISPInfo ispInfo = new ISPInfo(
                            ip, network, version, city, region, regionCode, country,
                            countryName, countryCode, countryCodeIso3, countryCapital,
                            countryTld, continentCode, inEu, postal, latitude, longitude,
                            timezone, utcOffset, countryCallingCode, currency,
                            currencyName, languages, countryArea, countryPopulation,
                            asn, org
                        );

                        // This call sits inside the try, so an exception thrown by the caller's
                        // onSuccess is also caught and reported as parse_error.
                        callback.onSuccess(ispInfo);

                    } catch (Exception e) {
                        Log.w(TAG, "Failed to parse ISP response: " + e.getMessage());
                        callback.onFailure("parse_error: " + e.getMessage());
                    }
                }

                @Override
                public void onFailure(int code, String error) {
                    Log.w(TAG, "ISP fetch failed: " + code + " " + error);
                    // A code of 0 comes from HttpClientUtil's transport-failure path, and error
                    // then holds the exception message.
                    callback.onFailure("http_error: " + code + " " + error);
                }
            });
        } catch (Exception e) {
            Log.w(TAG, "ISP fetch exception: " + e.getMessage());
            callback.onFailure("exception: " + e.getMessage());
        }
    }
}
