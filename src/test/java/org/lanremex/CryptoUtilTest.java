/*
 * Checks the CryptoUtil rules that stored data depends on. A random key sealed with a secret comes
 * back only with the same secret. Value encryption under the random held in CacheUtils is
 * repeatable, so stored values can be found by encrypting again, and it stops decrypting once that
 * random is replaced. A generated key pair is kept in a keystore under the user's directory and
 * survives reinitialising.
 */
package org.lanremex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The crypto rules the stored data rests on, through the app's CryptoUtil. */
@RunWith(RobolectricTestRunner.class)
public class CryptoUtilTest {

	@Test
	public void storedValuesRoundTripAndAreFoundAgainByEncryptingAgain() {
		// Fifty runs try different random keys, including ones whose bytes would be cut early by a
		// zero.
		for (int k = 0; k < 50; k++) {
			// the random key survives exoEncrypt with the secret and exoDecrypt, which cuts at the first zero byte
			byte[] random = CryptoUtil.getInstance().gHCryptoGenRandom();
			byte[] sealed = CryptoUtil.exoEncrypt("abcd1234".getBytes(), random);
			assertArrayEquals(random, CryptoUtil.exoDecrypt("abcd1234".getBytes(), sealed));
			// A secret differing in one character must not yield the key.
			assertFalse(Arrays.equals(random, CryptoUtil.exoDecrypt("abcd1235".getBytes(), sealed)));
		}
		CacheUtils.setRandom(CryptoUtil.getInstance().gHCryptoGenRandom());
		String number = CryptoUtil.EncryptAndBase64EncoderToString("13900139000".getBytes());
		// The same input gives the same output, so a stored number can be looked up by encrypting
		// it again.
		assertEquals(number, CryptoUtil.EncryptAndBase64EncoderToString("13900139000".getBytes()));
		assertEquals("13900139000", CryptoUtil.Base64DecoderAndDecryptToString(number.getBytes()));
		CacheUtils.setRandom(CryptoUtil.getInstance().gHCryptoGenRandom());
		// After the random is replaced, the old value decrypts to an empty string.
		assertEquals("", CryptoUtil.Base64DecoderAndDecryptToString(number.getBytes()));
	}

	@Test
	public void keyPairIsKeptInTheUsersKeyStore() throws Exception {
		String dir = Files.createTempDirectory("user").toString();
		CryptoUtil.getInstance().gHCryptoLibInit(dir, "key-pw");
		CryptoUtil.getInstance().gHGenKeyPair();
		byte[] pub = CryptoUtil.getInstance().gHCryptoExportPubKey();
		CryptoUtil.getInstance().gHCryptoLibInit(dir, "key-pw");
		// Reinitialising with the same directory and password gives back the same public key.
		assertArrayEquals(pub, CryptoUtil.getInstance().gHCryptoExportPubKey());
		new File(dir, "keystore").delete();
	}
}
