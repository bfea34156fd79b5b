/*
 * Encrypts text with AES in CBC mode under a key derived from a seed text, and decrypts it back;
 * both directions share one layout, a 16-byte IV followed by the ciphertext, Base64-encoded
 * without line breaks.
 */
package com.bravania;

import android.util.Base64;

import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES cipher keyed by a seed text. The output is Base64, so it can stand inside an SQL string
 * literal.
 */
public class EncryptionClass {

	private static Cipher cipher(int mode, String seed, byte[] iv) throws Exception {
		byte[] key = MessageDigest.getInstance("SHA-256").digest(seed.getBytes("UTF-8"));
		Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
		// Only the first 16 of the 32 digest bytes are used, so the key is AES-128.
		c.init(mode, new SecretKeySpec(key, 0, 16, "AES"), new IvParameterSpec(iv));
		return c;
	}

	public static String encrypt(String seed, String text) throws Exception {
		byte[] iv = new byte[16];
		// A fresh random IV per call makes equal texts encrypt differently.
		new SecureRandom().nextBytes(iv);
		byte[] data = cipher(Cipher.ENCRYPT_MODE, seed, iv).doFinal(text.getBytes("UTF-8"));
		byte[] out = new byte[16 + data.length];
		System.arraycopy(iv, 0, out, 0, 16);
		System.arraycopy(data, 0, out, 16, data.length);
		return Base64.encodeToString(out, Base64.NO_WRAP);
	}

	public static String decrypt(String seed, String text) throws Exception {
		byte[] in = Base64.decode(text, Base64.NO_WRAP);
		byte[] iv = new byte[16];
		// Input that decodes to fewer than 16 bytes makes this copy throw.
		System.arraycopy(in, 0, iv, 0, 16);
		return new String(cipher(Cipher.DECRYPT_MODE, seed, iv).doFinal(in, 16, in.length - 16), "UTF-8");
	}
}
