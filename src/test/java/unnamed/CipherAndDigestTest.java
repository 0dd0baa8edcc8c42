/*
 * Unit checks on Config's password cipher and on Md5Hash. The cipher test enciphers with a key and
 * checks that the result hides the plaintext and decrypts back under the same key. Md5Hash is
 * checked against well-known MD5 digests.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** The stored password's cipher and the login digest. */
public class CipherAndDigestTest {

    @Test
    public void storedPasswordRoundTrips() {
        // The same key string must be used both ways. The later lines also round-trip an
        // eight-character text, and an empty text under an empty key.
        String key = "-4711" + "0";
        String hidden = Config.encryptText(key, "s3cret pass");
        assertFalse(hidden.contains("s3cret"));
        assertEquals("s3cret pass", Config.decryptText(key, hidden));
        assertEquals("exactly8", Config.decryptText(key, Config.encryptText(key, "exactly8")));
        assertEquals("", Config.decryptText("", Config.encryptText("", "")));
    }

    @Test
    public void md5MatchesKnownDigests() {
        // Md5Hash.hash returns the digest as lowercase hex, checked here on the empty string, on
        // abc and on a sentence.
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", Md5Hash.hash(""));
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Md5Hash.hash("abc"));
        assertEquals("9e107d9d372bb6826bd81d3542a419d6", Md5Hash.hash("The quick brown fox jumps over the lazy dog"));
        // 56 bytes: the padding spills into a second block.
        assertEquals("49f193adce178490e34d1b3a4ec0064c", Md5Hash.hash("12345678901234567890123456789012345678901234567890123456"));
    }
}
