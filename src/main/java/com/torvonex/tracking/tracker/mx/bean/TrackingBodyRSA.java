/*
 * Encrypts the posted data with an RSA public key instead of AES. The key string is decoded from
 * Base64 as an X.509 public key. The raw bytes are cut into blocks that each fit one PKCS#1 v1.5
 * encryption, and the encrypted blocks are joined and Base64-encoded.
 */
package com.torvonex.tracking.tracker.mx.bean;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * A body whose data is encrypted with an RSA public key, given as Base64 X.509, block by block.
 */
public class TrackingBodyRSA extends TrackingBody {
    private static final int PADDING_BYTES = 11;

    @Override
    public void setRawData(byte[] raw, boolean debug, String password) throws GeneralSecurityException {
        RSAPublicKey key = (RSAPublicKey) KeyFactory.getInstance("RSA")
                .generatePublic(new X509EncodedKeySpec(Base64.decode(password, Base64.DEFAULT)));
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        // PKCS#1 v1.5 padding takes 11 bytes of every block, so a 1024-bit key gives (1024 + 7) /
        // 8 - 11 = 117 plain bytes per block, each encrypting to 128 bytes.
        int blockBytes = (key.getModulus().bitLength() + 7) / 8 - PADDING_BYTES;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The last block takes whatever is left, so 300 bytes become blocks of 117, 117 and 66;
        // empty input writes no blocks.
        for (int offset = 0; offset < raw.length; offset += blockBytes) {
            byte[] block = cipher.doFinal(raw, offset, Math.min(blockBytes, raw.length - offset));
            out.write(block, 0, block.length);
        }
        data = Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }
}
