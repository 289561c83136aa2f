package ir.ralnotra.plugin;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES with the last 16-character key given to setKey; text in, Base64 text out. Each method
 * gives null when it cannot do its work (no key, null or malformed input).
 */
final class StringCipher {
	private static SecretKeySpec key = null;

	static void setKey(String newKey) {
		key = new SecretKeySpec(newKey.getBytes(StandardCharsets.UTF_8), "AES");
	}

	static String encrypt(String text) {
		try {
			return Base64.encodeToString(run(Cipher.ENCRYPT_MODE, text.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
		} catch (Exception e) {
			return null;
		}
	}

	static String decrypt(String cipherText) {
		try {
			byte[] data = Base64.decode(cipherText, Base64.NO_WRAP);
			return data.length == 0 ? null : new String(run(Cipher.DECRYPT_MODE, data), StandardCharsets.UTF_8);
		} catch (Exception e) {
			return null;
		}
	}

	private static byte[] run(int mode, byte[] input) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(mode, key);
		return cipher.doFinal(input);
	}
}
