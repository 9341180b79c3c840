package com.zenrato.printer;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Part of the printer cipher stand-ins (not the vendor's code): one javax.crypto pass, ECB or CBC
 * with a zero IV, no padding; errors give null.
 */
class Crypt {
    static byte[] run(String algorithm, boolean ecb, int block, int op, byte[] text, byte[] key) {
        try {
            SecretKeySpec spec = new SecretKeySpec(key, algorithm);
            Cipher cipher = Cipher.getInstance(algorithm + (ecb ? "/ECB/NoPadding" : "/CBC/NoPadding"));
            if (ecb) cipher.init(op, spec);
            else cipher.init(op, spec, new IvParameterSpec(new byte[block]));
            return cipher.doFinal(text);
        } catch (Exception e) {
            return null;
        }
    }
}
