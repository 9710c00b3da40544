package com.minelin.minelin.network;

import com.pixplicity.easyprefs.library.Prefs;

/** Stores the token pair in Prefs. */
public class PrefsTokenStore implements TokenStore {
    @Override
    public String accessToken() {
        // Returns "" and never null when no token is stored.
        return Prefs.getString("token", "");
    }

    @Override
    public String refreshToken() {
        return Prefs.getString("refresh_token", "");
    }

    @Override
    public void save(String accessToken, String refreshToken) {
        // The access token is always overwritten, even with an empty value.
        Prefs.putString("token", accessToken);
        // A null or empty refresh token keeps the stored one.
        if (refreshToken != null && !refreshToken.isEmpty()) {
            Prefs.putString("refresh_token", refreshToken);
        }
    }

    @Override
    public void clear() {
        Prefs.remove("token");
        Prefs.remove("refresh_token");
    }
}
