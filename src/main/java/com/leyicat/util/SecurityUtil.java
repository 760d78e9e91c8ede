package com.leyicat.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class SecurityUtil {

	/**
	 * text is the Base64 of an AES/ECB/PKCS5Padding ciphertext whose 128-bit key is the MD5 of key's
	 * UTF-8 bytes; returns the UTF-8 plain text. A text that does not decrypt throws.
	 */
	public static String AESDecrypt(String text, String key) {
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(md5(key), "AES"));
			return new String(cipher.doFinal(Base64.getDecoder().decode(text)), StandardCharsets.UTF_8);
		} catch (Exception e) {
			throw new IllegalArgumentException("AES解密失败:" + e.getMessage(), e);
		}
	}

	/**
	 * The 32 lowercase hex digits of the MD5 of text's UTF-8 bytes.
	 */
	public static String getMd5(String text) {
		StringBuilder hex = new StringBuilder();
		for (byte b : md5(text)) {
			hex.append(String.format("%02x", b & 0xff));
		}
		return hex.toString();
	}

	private static byte[] md5(String text) {
		try {
			return MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
