package com.zenrato.printer;

import javax.crypto.Cipher;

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
        return Crypt.run("AES", mode % 2 == 0, 16, Cipher.ENCRYPT_MODE, text, key);
    }

    public byte[] decrypt(byte[] text, byte[] key) {
        return Crypt.run("AES", mode % 2 == 0, 16, Cipher.DECRYPT_MODE, text, key);
    }
}
