package com.zenrato.printer;

import javax.crypto.Cipher;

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
        return Crypt.run("DESede", mode == 0, 8, Cipher.ENCRYPT_MODE, text, key);
    }

    public byte[] decrypt(byte[] text, byte[] key) {
        return Crypt.run("DESede", mode == 0, 8, Cipher.DECRYPT_MODE, text, key);
    }
}
