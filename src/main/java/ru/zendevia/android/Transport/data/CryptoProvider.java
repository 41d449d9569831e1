/*
 * Decodes Base64 text and decrypts it with a block cipher, returning either the plaintext string
 * or a parsed double; BusStop uses the double form for its coordinates. getProvider creates one
 * shared instance lazily, and init must run before decode or decodeDouble so that the cipher, key
 * and IV exist. Setup derives a byte key from constants and a static byte array, hashes it, and
 * uses the hash as the cipher key and the array as the IV. Blank input and Base64 failures yield
 * an empty string or 0.
 */
package ru.zendevia.android.Transport.data;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import net.iharder.Base64;

public class CryptoProvider {

	private static final String TAG = "trans";
	private byte[] m_key;
	private SecretKey m_secretKey;
	private IvParameterSpec m_ivParameterSpec;
	private Cipher m_aesCipher;
	public static String MESSAGEDIGEST_ALGORITHM = "SHA1";
	private static String CIPHER_ALGORITHM = "DES";
	private static String CIPHER_TRANSFORMATION = "DES/CBC/PKCS5Padding";

	/**
	 * Shared static array used both to derive the key and as the IV. The constructor changes its
	 * contents, so any code reading it must run after getProvider has created the instance.
	 */
	private static final byte[] m_rawSecretKey = { 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0 };
	private static CryptoProvider m_provider;

	/**
	 * Fills the first eight bytes of the shared array from the loop index; the remaining bytes
	 * keep their initial values.
	 */
	private CryptoProvider() {
		for (int i = 0; i < 8; i++) {
			m_rawSecretKey[i] = (byte) (i + 1);
		}
	}

	public static void init(Context context) {
		try {
			// Replaces every 'D' with 'A' in both names before the cipher is created. The names
			// are static, so the change holds for all later calls too.
			CIPHER_TRANSFORMATION = CIPHER_TRANSFORMATION.replace('D', 'A');
			CIPHER_ALGORITHM = CIPHER_ALGORITHM.replace('D', 'A');
			getProvider().init_java();
		} catch (UnsatisfiedLinkError x) {
			try {
				// On a link error the same setup is tried once more. If that also fails, the
				// original error is rethrown with its stack trace altered to include the second
				// failure's message.
				InitJavaProvider();
			} catch (Exception xx) {
				Utils.modifyStackTrace(x, "honey bunny" + xx.getMessage());
				throw x;
			}
		}
	}

	private static void InitJavaProvider() {
		CryptoProvider provider = getProvider();
		provider.init_java();
	}

	public static CryptoProvider getProvider() {
		if (m_provider == null) {
			m_provider = new CryptoProvider();
		}
		return m_provider;
	}

	/**
	 * Blank input gives an empty string without touching the cipher. On a link error the provider
	 * is set up again and the call retries itself.
	 */
	public String decode(String str) {
		if ((str == null) || (str.trim().length() == 0)) {
			return "";
		}
		try {
			byte[] bb = Base64.decode(str.getBytes());
			byte[] decoded = desdecrypt_java(bb, m_rawSecretKey);
			return new String(decoded);
		} catch (IOException e) {
			return "";
		} catch (UnsatisfiedLinkError e) {
			InitJavaProvider();
		}
		return decode(str);
	}

	/**
	 * Follows the same flow as decode but returns the parsed number; blank input and Base64
	 * failures give 0.
	 */
	public double decodeDouble(String str) {
		if ((str == null) || (str.trim().length() == 0)) {
			return 0;
		}
		try {
			byte[] bb = Base64.decode(str.getBytes());
			return desdecryptd_java(bb);
		} catch (IOException e) {
			return 0;
		} catch (UnsatisfiedLinkError e) {
			InitJavaProvider();
		}
		return decodeDouble(str);
	}

	/**
	 * Order matters here: prepareKey must fill m_key before it is hashed, and the SHA1 digest of
	 * m_key, not m_key itself, becomes the secret key. If the cipher lookup fails, only a log
	 * entry is written and m_aesCipher stays null.
	 */
	private void init_java() {
		prepareKey();
		byte[] digest = encodeDigest(m_key);
		try {
			m_aesCipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
		} catch (NoSuchAlgorithmException e) {
			Log.e(TAG, "No such algorithm " + CIPHER_ALGORITHM, e);
		} catch (NoSuchPaddingException e) {
			Log.e(TAG, "No such padding PKCS5", e);
		}
		m_secretKey = new SecretKeySpec(digest, CIPHER_ALGORITHM);
		m_ivParameterSpec = new IvParameterSpec(m_rawSecretKey);
	}

	/**
	 * Returns null when the digest algorithm is not available.
	 */
	private byte[] encodeDigest(byte[] key) {
		byte[] digest;
		try {
			MessageDigest md = MessageDigest.getInstance(MESSAGEDIGEST_ALGORITHM);
			digest = md.digest(key);
			return digest;
		} catch (NoSuchAlgorithmException e) {
			Log.e(TAG, "No such algorithm " + MESSAGEDIGEST_ALGORITHM, e);
		}
		return null;
	}

	/**
	 * Reinitialises the cipher for decryption on every call, so each input starts from the same
	 * IV. After logging, it returns null on key, parameter, block size or padding errors.
	 */
	private byte[] desdecrypt_java(byte[] bb, byte[] rawKey) {
		try {
			m_aesCipher.init(Cipher.DECRYPT_MODE, m_secretKey, m_ivParameterSpec);
		} catch (InvalidKeyException e) {
			Log.e(TAG, "Invalid key", e);
			return null;
		} catch (InvalidAlgorithmParameterException e) {
			Log.e(TAG, "Invalid algorithm " + CIPHER_ALGORITHM, e);
			return null;
		}
		try {
			return m_aesCipher.doFinal(bb);
		} catch (IllegalBlockSizeException e) {
			Log.e(TAG, "Illegal block size", e);
		} catch (BadPaddingException e) {
			Log.e(TAG, "Bad padding", e);
		}
		return null;
	}

	private double desdecryptd_java(byte[] bb) {
		if (bb == null) {
			return 0d;
		}
		byte[] decoded = desdecrypt_java(bb, m_rawSecretKey);
		// The decrypted bytes are read as text in the platform's default charset before parsing.
		String dstr = new String(decoded);
		dstr = dstr.replace(',', '.'); // 4,5 -> 4.5
		return Double.parseDouble(dstr);
	}

	/**
	 * Builds the 11-byte m_key from fixed constants and the shared array; init_java passes the
	 * result to encodeDigest.
	 */
	private void prepareKey() {
		double k1_d = 96.6174;
		double k2_d = 97.4416;
		double k3_d = 48.9795;
		double k4_d = 49.3893;
		double k5_d = 32.8794;
		double k6_d = 50.6197;
		double k7_d = 99.6021;
		double k8_d = 123.4222;
		double k9_d = 39.2368;
		double k10_d = 38.3677;
		double k11_d = 112.2601;

		// key bytes: integer part of each constant xor the raw key byte
		m_key = new byte[11];
		m_key[0] = (byte) ((byte) (short) k1_d ^ m_rawSecretKey[0]);
		m_key[1] = (byte) ((byte) (short) k2_d ^ m_rawSecretKey[1]);
		m_key[2] = (byte) ((byte) (short) k3_d ^ m_rawSecretKey[2]);
		m_key[3] = (byte) ((byte) (short) k4_d ^ m_rawSecretKey[3]);
		m_key[4] = (byte) ((byte) (short) k5_d ^ m_rawSecretKey[4]);
		m_key[5] = (byte) ((byte) (short) k6_d ^ m_rawSecretKey[5]);
		m_key[6] = (byte) ((byte) (short) k7_d ^ m_rawSecretKey[6]);
		m_key[7] = (byte) ((byte) (short) k8_d ^ m_rawSecretKey[7]);
		m_key[8] = (byte) ((byte) (short) k9_d ^ m_rawSecretKey[8]);
		m_key[9] = (byte) ((byte) (short) k10_d ^ m_rawSecretKey[9]);
		m_key[10] = (byte) ((byte) (short) k11_d ^ m_rawSecretKey[10]);
	}
}
