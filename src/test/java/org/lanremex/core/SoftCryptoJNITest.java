package org.lanremex.core;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

public class SoftCryptoJNITest {
	private final SoftCryptoJNI crypto = SoftCryptoJNI.getInstance();

	@Test
	public void symmetricRoundTripIsDeterministic() {
		byte[] key = crypto.gHCryptoGenRandom(), data = "13900139000".getBytes();
		byte[] c = crypto.gHCryptoEncrypt(key, data);
		assertArrayEquals(c, crypto.gHCryptoEncrypt(key, data));
		assertFalse(Arrays.equals(c, crypto.gHCryptoEncrypt(key, "13900139001".getBytes())));
		assertArrayEquals(data, crypto.gHCryptoDecrypt(key, c));
		assertArrayEquals(new byte[0], crypto.gHCryptoDecrypt(key, crypto.gHCryptoEncrypt(key, new byte[0])));
		assertNull(crypto.gHCryptoDecrypt(crypto.gHCryptoGenRandom(), c));
		assertNull(crypto.gHCryptoDecrypt(key, "garbage".getBytes()));
		assertNull(crypto.gHCryptoDecrypt(null, c));
	}

	@Test
	public void randomHasSixteenNonZeroBytes() {
		for (int k = 0; k < 200; k++) {
			byte[] r = crypto.gHCryptoGenRandom();
			assertEquals(16, r.length);
			for (byte b : r) assertNotEquals(0, b);
		}
	}

	@Test
	public void keyStoreKeepsKeyPair() throws Exception {
		File dir = Files.createTempDirectory("ks").toFile();
		assertEquals(0, crypto.gHCryptoLibInit(dir.getPath(), "pw12345"));
		assertNull(crypto.gHCryptoExportPubKey());
		assertEquals(0, crypto.GHGenKeyPair());
		byte[] pub = crypto.gHCryptoExportPubKey();
		assertNotNull(pub);
		assertEquals(0, crypto.gHCryptoLibInit(dir.getPath(), "pw12345"));
		assertArrayEquals(pub, crypto.gHCryptoExportPubKey());
		assertEquals(-1, crypto.gHCryptoLibInit(dir.getPath(), "wrong"));
		assertNull(crypto.gHCryptoExportPubKey());
		assertEquals(32, crypto.gHCryptoDigest("abc".getBytes()).length);
		new File(dir, "keystore").delete();
		dir.delete();
	}
}
