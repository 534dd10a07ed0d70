/*
 * Seals a JSON string with AES under one key through STCryptor, then checks that the same key
 * opens it and another key yields null.
 */
package net.zenritra.beatplayer.common.cryptor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The AES path through the native library: what one key seals only that key opens. */
@RunWith(RobolectricTestRunner.class)
public class STCryptorTest {
  /**
   * Includes non-ASCII text, so the round trip covers multi-byte UTF-8 characters.
   */
  private static final String JSON = "{\"type\":\"siteInfo\",\"siteName\":\"강의\"}";

  @Test
  public void aesRoundTripsWithTheSameKeyOnly() {
    String sealed = STCryptor.encryptDataWithKey(JSON, STCryptor.EncryptionType.AES, "site-key");
    assertNotEquals(JSON, sealed);
    assertEquals(JSON, STCryptor.decryptDataWithKey(sealed.getBytes(), "AES", "site-key"));
    assertNull(STCryptor.decryptDataWithKey(sealed.getBytes(), "aes", "other-key"));
  }
}
