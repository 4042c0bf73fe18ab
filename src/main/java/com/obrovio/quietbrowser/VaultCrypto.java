/*
 * Encrypts and decrypts vault bytes with AES-GCM bound to a fixed associated-data label. seal
 * returns the IV chosen by the cipher and the ciphertext with its tag. open needs that IV, the
 * same key and the same label, and throws if any of them or any byte differs.
 */
package com.obrovio.quietbrowser;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * AES-GCM helpers for password-vault storage.
 */

final class VaultCrypto {

    static final byte[] AAD =
            "QuietBrowser.password-vault.v1".getBytes(StandardCharsets.UTF_8);

    static byte[][] seal(SecretKey key, byte[] plain) throws Exception {
        byte[][] out = new byte[2][];
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.ENCRYPT_MODE, key);
        c.updateAAD(AAD);
        out[0] = c.getIV();
        out[1] = c.doFinal(plain);
        return out;
    }

    static byte[] open(SecretKey key, byte[] iv, byte[] data) throws Exception {
        // IVs of any length other than 12 bytes are rejected before decryption is attempted.
        if (iv.length != 12) throw new IllegalArgumentException("Invalid vault");
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, iv));
        c.updateAAD(AAD);
        return c.doFinal(data);
    }
}
