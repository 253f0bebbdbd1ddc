// Stand-in for the native crypto library, done with the JDK's JCE: a password-protected key store
// file under the user's directory, an EC key pair, random bytes, digest and deterministic symmetric encryption.
package org.lanremex.core;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class SoftCryptoJNI {
	private static SoftCryptoJNI instance;
	private final SecureRandom rnd = new SecureRandom();
	private File store;
	private char[] pwd;
	private KeyPair keyPair;

	public static synchronized SoftCryptoJNI getInstance() {
		if (instance == null) instance = new SoftCryptoJNI();
		return instance;
	}

	/** Opens the key store userDir/keystore with pwd, or starts a new one there; 0 ok, -1 wrong password or bad file. */
	public int gHCryptoLibInit(String userDir, String pwd) {
		store = new File(userDir, "keystore");
		this.pwd = (pwd == null ? "" : pwd).toCharArray();
		keyPair = null;
		if (!store.exists()) return 0;
		try {
			byte[] f = Files.readAllBytes(store.toPath());
			ByteBuffer in = ByteBuffer.wrap(pbe(Cipher.DECRYPT_MODE, Arrays.copyOf(f, 16), Arrays.copyOfRange(f, 16, 28))
					.doFinal(f, 28, f.length - 28));
			byte[] pub = new byte[in.getInt()];
			in.get(pub);
			byte[] priv = new byte[in.getInt()];
			in.get(priv);
			KeyFactory kf = KeyFactory.getInstance("EC");
			keyPair = new KeyPair(kf.generatePublic(new X509EncodedKeySpec(pub)), kf.generatePrivate(new PKCS8EncodedKeySpec(priv)));
			return 0;
		} catch (Exception e) {
			return -1;
		}
	}

	/** Makes an EC P-256 key pair and saves it in the opened key store; 0 ok, -1 failure. */
	public int GHGenKeyPair() {
		try {
			KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
			g.initialize(new ECGenParameterSpec("secp256r1"), rnd);
			KeyPair kp = g.generateKeyPair();
			byte[] pub = kp.getPublic().getEncoded(), priv = kp.getPrivate().getEncoded();
			byte[] salt = random(16), iv = random(12);
			byte[] plain = ByteBuffer.allocate(8 + pub.length + priv.length).putInt(pub.length).put(pub)
					.putInt(priv.length).put(priv).array();
			byte[] sealed = pbe(Cipher.ENCRYPT_MODE, salt, iv).doFinal(plain);
			store.getParentFile().mkdirs();
			Files.write(store.toPath(), ByteBuffer.allocate(28 + sealed.length).put(salt).put(iv).put(sealed).array());
			keyPair = kp;
			return 0;
		} catch (Exception e) {
			return -1;
		}
	}

	/** The public key, X.509 SubjectPublicKeyInfo DER; null when none is loaded. */
	public byte[] gHCryptoExportPubKey() {
		return keyPair == null ? null : keyPair.getPublic().getEncoded();
	}

	/** 16 random bytes, none of them 0x00. */
	public byte[] gHCryptoGenRandom() {
		byte[] r = new byte[16];
		for (int k = 0; k < r.length; k++) r[k] = (byte) (1 + rnd.nextInt(255));
		return r;
	}

	/** SHA-256. */
	public byte[] gHCryptoDigest(byte[] data) {
		try {
			return MessageDigest.getInstance("SHA-256").digest(data);
		} catch (Exception e) {
			return null;
		}
	}

	/** AES-CBC whose IV is an HMAC of the data, so equal inputs give equal outputs: IV || ciphertext. */
	public byte[] gHCryptoEncrypt(byte[] key, byte[] data) {
		try {
			byte[][] k = subKeys(key);
			byte[] iv = Arrays.copyOf(hmac(k[1], data), 16);
			byte[] c = aes(Cipher.ENCRYPT_MODE, k[0], iv).doFinal(data);
			return ByteBuffer.allocate(16 + c.length).put(iv).put(c).array();
		} catch (Exception e) {
			return null;
		}
	}

	/** The plain data, or null when the key is wrong or the data is not from gHCryptoEncrypt. */
	public byte[] gHCryptoDecrypt(byte[] key, byte[] data) {
		try {
			byte[][] k = subKeys(key);
			byte[] iv = Arrays.copyOf(data, 16);
			byte[] plain = aes(Cipher.DECRYPT_MODE, k[0], iv).doFinal(data, 16, data.length - 16);
			return MessageDigest.isEqual(iv, Arrays.copyOf(hmac(k[1], plain), 16)) ? plain : null;
		} catch (Exception e) {
			return null;
		}
	}

	private byte[] random(int n) {
		byte[] b = new byte[n];
		rnd.nextBytes(b);
		return b;
	}

	private Cipher pbe(int mode, byte[] salt, byte[] iv) throws Exception {
		byte[] k = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
				.generateSecret(new PBEKeySpec(pwd, salt, 20000, 128)).getEncoded();
		Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
		c.init(mode, new SecretKeySpec(k, "AES"), new GCMParameterSpec(128, iv));
		return c;
	}

	private static byte[][] subKeys(byte[] key) throws Exception {
		byte[] d = MessageDigest.getInstance("SHA-256").digest(key);
		return new byte[][] { Arrays.copyOf(d, 16), Arrays.copyOfRange(d, 16, 32) };
	}

	private static byte[] hmac(byte[] key, byte[] data) throws Exception {
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(key, "HmacSHA256"));
		return mac.doFinal(data);
	}

	private static Cipher aes(int mode, byte[] key, byte[] iv) throws Exception {
		Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
		c.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
		return c;
	}
}
