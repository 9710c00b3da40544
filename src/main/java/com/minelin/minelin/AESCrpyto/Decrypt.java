package com.minelin.minelin.AESCrpyto;

import android.util.Base64;

import org.json.JSONTokener;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Opens the "enc" field of the server's {"code","xapp","enc"} envelope: base64 of a 16-byte IV
 * followed by AES-256-CBC (PKCS#5 padding) ciphertext of UTF-8 JSON text.
 */
public class Decrypt {
    /** Shared with the server, which seals its replies with the same key. */
    private static final byte[] KEY = "minelin-local-envelope-key-0001!".getBytes(StandardCharsets.UTF_8);

    /**
     * Accepts enc as a plain string or in its JSON form with the surrounding quotes (Gson's
     * JsonElement.toString()). Throws IllegalArgumentException when enc does not open.
     */
    public static String ldecrypt(String enc) {
        try {
            String text = enc.trim();
            if (text.startsWith("\"")) text = (String) new JSONTokener(text).nextValue();
            byte[] sealed = Base64.decode(text, Base64.DEFAULT);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"),
                    new IvParameterSpec(Arrays.copyOfRange(sealed, 0, 16)));
            return new String(cipher.doFinal(sealed, 16, sealed.length - 16), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new IllegalArgumentException("enc does not decrypt: " + e.getMessage(), e);
        }
    }
}
