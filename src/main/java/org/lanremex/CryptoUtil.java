/*
 * Wraps a native crypto bridge and standard Java primitives in one helper. Instance methods
 * forward key setup, random bytes, key export and digest to SoftCryptoJNI. Static methods chain
 * native encryption with Base64 text, compute MD5, SHA-1 and HMAC-SHA1 digests, build random
 * strings and apply a 16-byte XOR scheme. Text leaves as encrypt-then-Base64 and comes back as
 * Base64-decode-then-decrypt.
 */
package org.lanremex;

import android.util.Base64;

import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Random;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.lanremex.core.SoftCryptoJNI;

public class CryptoUtil {

	/**
	 * Appended to the sid before hashing in both XOR methods, so changing it stops earlier output
	 * from decrypting.
	 */
	private static final String FLAG = "GOHIGH";
	/**
	 * Block size of the XOR scheme, which equals the 16-byte MD5 output that supplies the key
	 * bytes.
	 */
	private static final int EXO_DATA_LENGTH = 16;

	private static CryptoUtil instance;

	/**
	 * Created on the first call and reused after that; the class has no instance state of its own.
	 */
	public static CryptoUtil getInstance() {
		if (null == instance) {
			instance = new CryptoUtil();
		}
		return instance;
	}

	public void gHCryptoLibInit(String pszPath, String pszPwd) {
		SoftCryptoJNI.getInstance().gHCryptoLibInit(pszPath, pszPwd);
	}

	public byte[] gHCryptoGenRandom() {
		return SoftCryptoJNI.getInstance().gHCryptoGenRandom();
	}

	public void gHGenKeyPair() {
		SoftCryptoJNI.getInstance().GHGenKeyPair();
	}

	public byte[] gHCryptoExportPubKey() {
		return SoftCryptoJNI.getInstance().gHCryptoExportPubKey();
	}

	public byte[] gHCryptoDigest(byte[] pbData) {
		return SoftCryptoJNI.getInstance().gHCryptoDigest(pbData);
	}

	public static String EncryptAndBase64EncoderToString(byte[] data) {
		// The key is whatever CacheUtils.getRandom() returns at call time, and the decrypting
		// method below passes that same call as its key.
		return CryptoUtil.base64EncoderToString(CryptoUtil.ghEncrypt(
				CacheUtils.getRandom(), data));
	}

	public static String Base64DecoderAndDecryptToString(byte[] data) {
		String newData = "";

		// Both a null input and a null decrypt result give the empty string rather than null.
		if (data == null) {
			return newData;
		}

		byte[] decodeData = base64Decoder(data);
		byte[] deCryptoData = ghDecrypt(CacheUtils.getRandom(), decodeData);

		if (deCryptoData == null) {
			return newData;
		} else {
			newData = new String(deCryptoData);
			return newData;
		}
	}

	public static byte[] ghEncrypt(byte[] key, byte[] data) {
		return SoftCryptoJNI.getInstance().gHCryptoEncrypt(key, data);
	}

	public static byte[] ghDecrypt(byte[] key, byte[] data) {
		return SoftCryptoJNI.getInstance().gHCryptoDecrypt(key, data);
	}

	public static String base64EncoderToString(byte[] input) {
		if (input == null) {
			return "";
		}
		String str = new String(base64Encoder(input));
		// Base64.DEFAULT wraps output every 76 characters and ends it with a newline, so the
		// breaks are stripped to leave a single line.
		str = str.replaceAll("\r|\n|\r\n|\n\r", "");
		return str;
	}

	public static String base64DecoderToString(byte[] input) {
		if (input == null) {
			return "";
		}
		return new String(base64Decoder(input));
	}

	/**
	 * to base64
	 */
	public static byte[] base64Encoder(byte[] input) {
		return Base64.encode(input, Base64.DEFAULT);
	}

	/**
	 * decode byte with base64
	 */
	public static byte[] base64Decoder(byte[] input) {
		return Base64.decode(input, Base64.DEFAULT);
	}

	public static String encryptMD5AndBase64EncoderToString(byte[] data) {
		return CryptoUtil.base64EncoderToString(CryptoUtil.encryptMD5(data));
	}

	/**
	 * MD5 encrypt
	 */
	public static byte[] encryptMD5(byte[] data) {
		MessageDigest md5;
		byte[] md5Bytes = null;
		// A null input returns null; otherwise the result is a 16-byte digest. A missing algorithm
		// is only printed, and the method then also returns null.
		if (null != data) {
			try {
				md5 = MessageDigest.getInstance("MD5");
				md5.update(data);
				md5Bytes = md5.digest();
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			}
		}
		return md5Bytes;
	}

	/**
	 * SHA1 encrypt
	 */
	public static byte[] encryptSHA1(String sourceString) {
		MessageDigest sha1;
		byte[] sha1Bytes = null;
		if (null != sourceString) {
			try {
				sha1 = MessageDigest.getInstance("SHA-1");
				// getBytes uses the platform default charset, so the digest of non-ASCII text
				// depends on that charset.
				sha1.update(sourceString.getBytes());
				sha1Bytes = sha1.digest();
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			}
		}
		return sha1Bytes;
	}

	/**
	 * hmac encrypt
	 */
	public static byte[] encryptHMAC(byte[] sourceByte, byte[] secretKeyByte) {
		// SecretKeySpec throws IllegalArgumentException for a null or empty key, and this method
		// does not catch it; only the checked exceptions become a null result.
		SecretKey secretKey = new SecretKeySpec(secretKeyByte, "HmacSHA1");
		try {
			Mac mac = Mac.getInstance(secretKey.getAlgorithm());
			mac.init(secretKey);
			return mac.doFinal(sourceByte);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * generate random String
	 */
	public static String generateRandomString(int length) {
		String base = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
		Random random = new SecureRandom();
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < length; i++) {
			// Draws each character from 36 uppercase letters and digits; a length of 0 or less
			// gives an empty string.
			int number = random.nextInt(base.length());
			sb.append(base.charAt(number));
		}
		return sb.toString();
	}

	// 异或加密
	public static byte[] exoEncrypt( byte[] sid, byte[] idata) {
		byte[] pbKey = null;
		byte[] pbData = null;
		// 默认填充长度为16
		byte defaultlen = EXO_DATA_LENGTH;
		int len = defaultlen;
		// Null arguments, or data longer than 16 bytes, return null.
		if (sid == null || idata == null) {
			return null;
		}
		if(idata.length>defaultlen){
			return null;
		}
		// 信息摘要
		pbKey = encryptMD5(joinByteArrays(sid, FLAG.getBytes()));
		// 原始数据
		if (idata.length < len)
			pbData = joinByteArrays(idata, new byte[len - idata.length]);
		else {
			pbData = idata;
		}
		byte[] data = new byte[len];

		for (int i = 0; i < len; i++) {
			data[i] = (byte) (pbData[i] ^ pbKey[i]);
		}
		return data;
	}

	// 异或解密
	public static byte[] exoDecrypt( byte[] sid, byte[] idata) {
		byte[] pbKey = null;
		byte[] pbData = null;
		// 默认填充长度为16
		byte defaultlen = EXO_DATA_LENGTH;
		int len = defaultlen;
		// Only a full 16-byte block, as produced by exoEncrypt, is accepted.
		if (sid == null || idata == null || idata.length != len) {
			System.out.println("...");
			return null;
		}
		pbKey = encryptMD5(joinByteArrays(sid, FLAG.getBytes()));
		pbData = new byte[len];
		byte[] data;
		for (int i = 0; i < len; i++) {
			pbData[i] = (byte) (idata[i] ^ pbKey[i]);
			// 去除后面的零填充，如果16位都填满了就不用处理
			if (pbData[i] == 0) {
				// The first zero byte marks where padding began. For example, 5 encrypted data
				// bytes decrypt to a zero at index 5, so indexes 0 to 4 are copied out and
				// returned.
				data = new byte[i];
				System.arraycopy(pbData, 0, data, 0, i);
				pbData = data;
				break;
			}
		}
		return pbData;
	}

	public static byte[] joinByteArrays(byte[] first, byte[] second) {
		// Puts first before second; neither argument may be null.
		byte[] result = new byte[first.length + second.length];

		System.arraycopy(first, 0, result, 0, first.length);
		System.arraycopy(second, 0, result, first.length, second.length);

		return result;
	}
}
