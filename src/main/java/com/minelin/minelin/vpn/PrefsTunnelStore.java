/*
 * Persists tunnel settings for the controller. The enable flag stays in the EasyPrefs default
 * store, while the registered identity and the endpoint cache live in a private SharedPreferences
 * file opened by the constructor. Construction first copies any identity left in the default store
 * into the private file and removes it from the default store, so later loads read only the
 * private file. loadConfig treats an empty private key as "not registered". saveConfig drops the
 * cached last-good endpoint, because that endpoint belongs to the previous identity.
 */
package com.minelin.minelin.vpn;

import android.content.Context;
import android.content.SharedPreferences;

import com.pixplicity.easyprefs.library.Prefs;

/**
 * TunnelStore over EasyPrefs for the global enable flag + a private prefs
 * file for everything sensitive: the private key, device token and
 * re-register timestamp live in their own file.
 */
public class PrefsTunnelStore implements TunnelStore {

    static final String KEY_ENABLED = "vpn_enabled";
    static final boolean DEFAULT_ENABLED = false;

    private static final String WARP_PREFS_NAME = "warp_tunnel";

    static final String KEY_PRIVATE_KEY = "warp_private_key";
    static final String KEY_PEER_PUBLIC_KEY = "warp_peer_public_key";
    static final String KEY_ADDRESS_V4 = "warp_address_v4";
    static final String KEY_ENDPOINT = "warp_endpoint";
    static final String KEY_PEER_V4 = "warp_peer_v4";
    static final String KEY_ACCOUNT_ID = "warp_account_id";
    static final String KEY_TOKEN = "warp_token";
    static final String KEY_REGISTERED_AT = "warp_registered_at";
    static final String KEY_LAST_GOOD_ENDPOINT = "warp_endpoint_last_ok";

    /**
     * These are the string keys moved by the migration; KEY_REGISTERED_AT is a long and is copied
     * separately.
     */
    private static final String[] WARP_STRING_KEYS = {
            KEY_PRIVATE_KEY, KEY_PEER_PUBLIC_KEY, KEY_ADDRESS_V4, KEY_ENDPOINT,
            KEY_PEER_V4, KEY_ACCOUNT_ID, KEY_TOKEN, KEY_LAST_GOOD_ENDPOINT
    };

    private final SharedPreferences warpPrefs;

    public PrefsTunnelStore(Context context) {
        // The application context is used so that holding the prefs does not keep a caller's
        // Activity or Service context alive.
        this.warpPrefs = context.getApplicationContext()
                .getSharedPreferences(WARP_PREFS_NAME, Context.MODE_PRIVATE);
        // Runs before any load, so the first loadConfig already sees migrated values.
        migrateFromDefaultPrefsIfNeeded();
    }

    /** Moves WARP keys written through EasyPrefs into the private prefs file. */
    private void migrateFromDefaultPrefsIfNeeded() {
        // Example: the private file has no key and the default store has one, so the values are
        // migrated. If both have keys, the private file wins and the old values are left where
        // they are.
        if (!shouldMigrate(warpPrefs.getString(KEY_PRIVATE_KEY, ""),
                Prefs.getString(KEY_PRIVATE_KEY, ""))) {
            return;
        }
        SharedPreferences.Editor editor = warpPrefs.edit();
        for (String key : WARP_STRING_KEYS) {
            // Keys absent from the old store are written as empty strings, which loadConfig and
            // lastGoodEndpoint read the same as absent.
            editor.putString(key, Prefs.getString(key, ""));
        }
        editor.putLong(KEY_REGISTERED_AT, Prefs.getLong(KEY_REGISTERED_AT, 0));
        // apply() updates the in-memory prefs at once and writes to disk asynchronously, so reads
        // in this process see the copied values before the old keys are removed below.
        editor.apply();
        for (String key : WARP_STRING_KEYS) {
            Prefs.remove(key);
        }
        Prefs.remove(KEY_REGISTERED_AT);
    }

    /** Migrate only if the private store is empty and the old store has a key. */
    static boolean shouldMigrate(String newPrivateKey, String oldPrivateKey) {
        return isEmpty(newPrivateKey) && !isEmpty(oldPrivateKey);
    }

    private static boolean isEmpty(String value) {
        // Null is treated as empty too, so a null from either store cannot trigger a migration.
        return value == null || value.isEmpty();
    }

    @Override
    public boolean isEnabled() {
        return Prefs.getBoolean(KEY_ENABLED, DEFAULT_ENABLED);
    }

    @Override
    public void setEnabled(boolean enabled) {
        Prefs.putBoolean(KEY_ENABLED, enabled);
    }

    @Override
    public WarpConfig loadConfig() {
        String privateKey = warpPrefs.getString(KEY_PRIVATE_KEY, "");
        // A missing private key means no registration yet; the null return makes the controller
        // register first.
        if (privateKey.isEmpty()) return null;
        return new WarpConfig(
                privateKey,
                warpPrefs.getString(KEY_PEER_PUBLIC_KEY, ""),
                warpPrefs.getString(KEY_ADDRESS_V4, ""),
                warpPrefs.getString(KEY_ENDPOINT, ""),
                warpPrefs.getString(KEY_PEER_V4, ""),
                warpPrefs.getString(KEY_ACCOUNT_ID, ""),
                warpPrefs.getString(KEY_TOKEN, ""),
                warpPrefs.getLong(KEY_REGISTERED_AT, 0));
    }

    @Override
    public void saveConfig(WarpConfig config) {
        warpPrefs.edit()
                .putString(KEY_PRIVATE_KEY, config.privateKey)
                .putString(KEY_PEER_PUBLIC_KEY, config.peerPublicKey)
                .putString(KEY_ADDRESS_V4, config.addressV4)
                .putString(KEY_ENDPOINT, config.endpointHost)
                .putString(KEY_PEER_V4, config.peerV4)
                .putString(KEY_ACCOUNT_ID, config.accountId)
                .putString(KEY_TOKEN, config.token)
                .putLong(KEY_REGISTERED_AT, config.registeredAtMs)
                // New identity → stale endpoint cache.
                .remove(KEY_LAST_GOOD_ENDPOINT)
                .apply();
    }

    @Override
    public String lastGoodEndpoint() {
        String value = warpPrefs.getString(KEY_LAST_GOOD_ENDPOINT, "");
        // Empty is mapped to null, so callers see a single "none" value.
        return value.isEmpty() ? null : value;
    }

    @Override
    public void saveLastGoodEndpoint(String endpoint) {
        // The only writer shown is TunnelController.tryEndpoints, and it calls this after a probe
        // through the endpoint succeeded.
        warpPrefs.edit().putString(KEY_LAST_GOOD_ENDPOINT, endpoint).apply();
    }
}
