/*
 * Encrypts a string with AES in CBC mode with PKCS5 padding. The key and IV are the bytes of the
 * given strings. The result is returned either as URL-encoded Base64 text or as a string with one
 * char per ciphertext byte.
 */
package com.sellalin.common.locale;

import android.util.Log;

import com.sellalin.common.codec.Base64;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class EncryptionUtils {
	private static final String TAG = "EncryptionUtils";
	
	public static String encrypt(String seed, boolean shouldUrlEncode, String privateKey, String initVector) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {

		// getBytes uses the platform default charset. The key must come out at 16, 24 or 32 bytes
		// and the IV at 16 bytes, or init throws.
		byte[] keyBytes = privateKey.getBytes();
		SecretKeySpec key = new SecretKeySpec(keyBytes, "AES");
		IvParameterSpec iv = new IvParameterSpec(initVector.getBytes());

		Cipher cipher;
		byte[] encrypted;
		try {
			cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, key, iv);
			encrypted = cipher.doFinal(seed.getBytes("UTF-8"));
		} catch (IllegalBlockSizeException e) {
			Log.e(TAG, "Illegal block size", e);
			return null;
		} catch (BadPaddingException e) {
			Log.e(TAG, "Bad padding", e);
			return null;
		}
		if (shouldUrlEncode) {
			byte[] rv = Base64.encode(encrypted);
			return URLEncoder.encode(new String(rv), "UTF-8");	
		} else {
			// Without URL encoding, the raw ciphertext bytes are turned into a String with
			// ISO-8859-1, which maps each byte to exactly one char.
			String ret = new String(encrypted, "ISO-8859-1");
			return ret;	
		}
	}
}
