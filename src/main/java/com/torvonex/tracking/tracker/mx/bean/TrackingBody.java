package com.torvonex.tracking.tracker.mx.bean;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The posted body: the time it was made, whether the data is gzipped, and the data encrypted with
 * AES under the MD5 of the password, in Base64.
 */
public class TrackingBody {
    public String ts;
    public boolean gzip;
    public String data;

    public void init() {
        // MxTrackerTest decodes with a password made from ts, so ts must be set before the data is
        // encrypted.
        ts = String.valueOf(System.currentTimeMillis());
    }

    public void setGzip(boolean gzip) {
        this.gzip = gzip;
    }

    /**
     * MD5 always gives 16 bytes, so the key is AES-128 whatever the password length. A null
     * password throws.
     */
    public void setRawData(byte[] raw, boolean debug, String password) throws GeneralSecurityException {
        byte[] key = MessageDigest.getInstance("MD5").digest(password.getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
        // NO_WRAP keeps the Base64 on one line inside the JSON string.
        data = Base64.encodeToString(cipher.doFinal(raw), Base64.NO_WRAP);
    }
}
