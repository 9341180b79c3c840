package com.zenrato.printer;

import android.util.Log;

import java.util.Arrays;

/**
 * @brief Class for MSR and Cipher
 */
@SuppressWarnings("unused")
public class ZenratoCryptography {
    // Debugging
    private static final String TAG = "ZenratoCryptography";
    private static final boolean D = false;
    
    /**
     * These fields are static, so the mode set by setEncryptionMode applies to every caller in the
     * process.
     */
    private static TripleDesCipher m3DES;
    private static AesCipher mAES;
    private static int mEncryptMode = -1;
    
    //------------------------------------------------------------------------------
    /**
     * @brief Decrypts text with given key
     * @param text the text to be decrypted
     * @param key the key to decrypt 
     * @return decrypted text
     * 			<code>null</code> if error occurs
     */
    public static byte[] decrypt(byte[] text, byte[] key) {
    	// Also triggers before setEncryptionMode has been called, since the mode starts at -1.
    	if (mEncryptMode < 0 || mEncryptMode > 7) {
    		Log.e(TAG, "encryption mode is not set");
    		return null;
    	}
    	
    	// Modes 0 and 1 choose TripleDES and modes 2 to 7 choose AES; the mode number itself is
    	// passed to the cipher constructor.
    	if (mEncryptMode < 2) {
    		// A new cipher is built on every call, so a mode change takes effect on the next call.
    		m3DES = new TripleDesCipher(mEncryptMode);
    		return m3DES.decrypt(text, key);
    	}
    	else {
    		mAES = new AesCipher(mEncryptMode);
    		return mAES.decrypt(text, key);
    	}
    }

    //------------------------------------------------------------------------------
    /**
     * @brief Encrypts text with given key
     * @param text the text to be encrypted
     * @param key the key to encrypt
     * @return encrypted text
     * 			<code>null</code> if error occurs
     */
    public static byte[] encrypt(byte[] text, byte[] key) {
    	if (mEncryptMode < 0 || mEncryptMode > 7) {
    		Log.e(TAG, "encryption mode is not set");
    		return null;
    	}
    	
    	if (mEncryptMode < 2) {
    		m3DES = new TripleDesCipher(mEncryptMode);
    		return m3DES.encrypt(text, key);
    	}
    	else {
    		mAES = new AesCipher(mEncryptMode);
    		return mAES.encrypt(text, key);
    	}
    }    
 
    //------------------------------------------------------------------------------
    /**
     * @brief Gets encryption mode
     */
    public static int getEncryptionMode() {
    	return mEncryptMode;
    }
    
    //------------------------------------------------------------------------------
    /**
     * @brief Queries baseKey index
     */
    public static byte[] queryBasekeyIndex() {
    	byte[] cmd = new byte[] { 0x1B, 0x4D, 0x78 };
    	
    	return cmd;
    }
    
    //------------------------------------------------------------------------------
    /**
     * @brief Saves basekey
     * @param index index of key
     * @param key content of key
     */
    public static byte[] saveBasekey(int index, byte[] key) {
    	byte[] cmd;
    	
    	// The index has to fit in the single command byte after ESC M X.
    	if (index < 0 || index > 0xff) {
    		Log.e(TAG, "Invalid basekey index");
    		return null;
    	}
    	
    	// The command is four header bytes followed by the key bytes unchanged; key length is not
    	// checked here and a null key throws.
    	cmd = new byte[] { 0x1B, 0x4D, 0x58, (byte)(index & 0x000000ff) };
    	cmd = Arrays.copyOf(cmd, cmd.length + key.length);
    	System.arraycopy(key, 0, cmd, 4, key.length);
    	
    	return cmd;
    }
    
    //------------------------------------------------------------------------------
    /**
     * @brief Saves basekey list
     * @param nKeys the number of keys in 'keys'
     * @param keys content of keys
     */
    public static byte[] saveBasekeyList(int nKeys, byte[] keys) {
    	byte[] cmd;
    	
    	// 1 to 256 keys are accepted and sent as count - 1, so the value fits in a byte: 256 keys
    	// -> 0xFF.
    	if (nKeys < 1 || nKeys > 0x100) {
    		Log.e(TAG, "Invalid basekey count");
    		return null;    		
    	}
    	
    	cmd = new byte[] {0x1B, 0x4D, 0x59, (byte)((nKeys - 1) & 0x000000ff) };
    	cmd = Arrays.copyOf(cmd, cmd.length + keys.length);
    	System.arraycopy(keys, 0, cmd, 4, keys.length);
    	
    	return cmd;    	
    }
    
    //------------------------------------------------------------------------------
    /**
     * @brief Sets basekey index
     * @param index the index to be an used key
     */
    public static byte[] setBasekeyIndex(int index) {
    	if (index < 0 || index > 0xff) {
    		Log.e(TAG, "Invalid basekey index");
    		return null;
    	}
    	
    	return new byte[] { 0x1B, 0x4D, 0x79, (byte)(index & 0x000000ff) };
    }
    
    //------------------------------------------------------------------------------
    /**
     * @brief Sets encryption mode
     * @param mode the encryption mode
     *  <li> 0, 1 - TripleDES </li>
     *  <li> 2 to 7 - AES </li>
     */
    public static byte[] setEncryptionMode(int mode) {
    	if (mode < 0 || mode > 7) {
    		Log.e(TAG, "Invalid encryption mode");
    		return null;
    	} 
    	
    	// The mode is stored before the command is returned, so encrypt and decrypt on this side
    	// use it even if the command never reaches the printer.
    	mEncryptMode = mode;
    	
    	return new byte[] { 0x1B, 0x4D, 0x5A, (byte)(mEncryptMode & 0x000000ff) };
    }
    
    //------------------------------------------------------------------------------
    /**
     * @brief Sets 1st track mode
     */
    public static byte[] MSR_1stTrackMode() {
    	return new byte[] { 0x1B, 0x4D, 0x63 };
    }
    
    //------------------------------------------------------------------------------
    /**
     * @brief Sets 2nd track mode
     */
    public static byte[] MSR_2ndTrackMode() {
    	return new byte[] { 0x1B, 0x4D, 0x64 };
    }
    
    //------------------------------------------------------------------------------
    /**
     * @brief Sets 3rd track mode
     */
    public static byte[] MSR_3rdTrackMode() {
    	return new byte[] { 0x1B, 0x4D, 0x67 };
    }
    
    //------------------------------------------------------------------------------
    /**
     * @brief Sets JIS mode
     */
    public static byte[] MSR_JISMode() {
    	return new byte[] { 0x1B, 0x4D, 0x6A };
    }    
    
    //------------------------------------------------------------------------------
    /**
     * @brief Sets double track mode
     */
    public static byte[] MSR_doubleTrackMode() {
    	return new byte[] { 0x1B, 0x4D, 0x65 };
    }
    
    //------------------------------------------------------------------------------
    /**
     * @brief Exits
     */
    public static byte[] MSR_exit() {
    	return new byte[] { 0x04  };
    }
    
    //------------------------------------------------------------------------------
    /**
     * @brief Sets triple track mode
     */
    public static byte[] MSR_tripleTrackMode() {
    	return new byte[] { 0x1B, 0x4D, 0x66 };
    }
}
