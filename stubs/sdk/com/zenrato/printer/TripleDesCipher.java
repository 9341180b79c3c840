package com.zenrato.printer;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the printer's TripleDES cipher (not the vendor's code), done by javax.crypto:
 * mode 0 is ECB, mode 1 CBC with a zero IV, no padding. Errors give null.
 */
public class TripleDesCipher {
    private final int mode;

    public TripleDesCipher(int mode) {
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
            SecretKeySpec spec = new SecretKeySpec(key, "DESede");
            Cipher cipher = Cipher.getInstance(mode == 0 ? "DESede/ECB/NoPadding" : "DESede/CBC/NoPadding");
            if (mode == 0) cipher.init(op, spec);
            else cipher.init(op, spec, new IvParameterSpec(new byte[8]));
            return cipher.doFinal(text);
        } catch (Exception e) {
            return null;
        }
    }
}
