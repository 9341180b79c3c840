package com.zenrato.printer;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the printer's AES cipher (not the vendor's code), done by javax.crypto: even modes
 * are ECB, odd modes CBC with a zero IV, no padding; the key's length picks AES-128, 192 or 256.
 * Errors give null.
 */
public class AesCipher {
    private final int mode;

    public AesCipher(int mode) {
        this.mode = mode;
    }

    public byte[] encrypt(byte[] text, byte[] key) {
        return run(Cipher.ENCRYPT_MODE, text, key);
    }

    public byte[] decrypt(byte[] text, byte[] key) {
        return run(Cipher.DECRYPT_MODE, text, key);
    }

    private byte[] run(int op, byte[] text, byte[] key) {
        try {
            SecretKeySpec spec = new SecretKeySpec(key, "AES");
            boolean ecb = mode % 2 == 0;
            Cipher cipher = Cipher.getInstance(ecb ? "AES/ECB/NoPadding" : "AES/CBC/NoPadding");
            if (ecb) cipher.init(op, spec);
            else cipher.init(op, spec, new IvParameterSpec(new byte[16]));
            return cipher.doFinal(text);
        } catch (Exception e) {
            return null;
        }
    }
}
