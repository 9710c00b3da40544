/*
 * Immutable holder with one public final String for each value of an IP lookup. The values run
 * from address and network through location and country data to currency, languages, ASN and
 * organisation. The single constructor fixes all 27 values, and callers read them directly as
 * fields, with no getters and no checks.
 */
package com.minelin.minelin.network;

/** ISP and location data of this device's public address, as {@link ISPInfoFetcher} reads it. */
public class ISPInfo {
    public final String ip;
    public final String network;
    public final String version;
    public final String city;
    public final String region;
    public final String regionCode;
    public final String country;
    public final String countryName;
    public final String countryCode;
    public final String countryCodeIso3;
    public final String countryCapital;
    public final String countryTld;
    public final String continentCode;
    /**
     * Kept as text rather than a boolean, so callers compare its string form.
     */
    public final String inEu;
    public final String postal;
    /**
     * Latitude and longitude stay as strings, and callers must parse them before using them as
     * coordinates.
     */
    public final String latitude;
    public final String longitude;
    public final String timezone;
    public final String utcOffset;
    public final String countryCallingCode;
    public final String currency;
    public final String currencyName;
    public final String languages;
    public final String countryArea;
    /**
     * Area and population are numeric quantities, but like every other field they are held as
     * text.
     */
    public final String countryPopulation;
    public final String asn;
    public final String org;

    /**
     * Every parameter is a positional String, so the compiler cannot catch two swapped arguments.
     * Callers must pass the values in exactly the order of the field list.
     */
    public ISPInfo(
            String ip, String network, String version, String city, String region,
            String regionCode, String country, String countryName, String countryCode, String countryCodeIso3,
            String countryCapital, String countryTld, String continentCode, String inEu, String postal,
            String latitude, String longitude, String timezone, String utcOffset, String countryCallingCode,
            String currency, String currencyName, String languages, String countryArea, String countryPopulation,
            String asn, String org) {
        this.ip = ip;
        this.network = network;
        this.version = version;
        this.city = city;
        this.region = region;
        this.regionCode = regionCode;
        this.country = country;
        this.countryName = countryName;
        this.countryCode = countryCode;
        this.countryCodeIso3 = countryCodeIso3;
        this.countryCapital = countryCapital;
        this.countryTld = countryTld;
        this.continentCode = continentCode;
        this.inEu = inEu;
        this.postal = postal;
        this.latitude = latitude;
        this.longitude = longitude;
        this.timezone = timezone;
        this.utcOffset = utcOffset;
        this.countryCallingCode = countryCallingCode;
        this.currency = currency;
        this.currencyName = currencyName;
        this.languages = languages;
        this.countryArea = countryArea;
        this.countryPopulation = countryPopulation;
        this.asn = asn;
        this.org = org;
    }
}
