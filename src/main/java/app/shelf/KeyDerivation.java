package app.shelf;

import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.nio.charset.StandardCharsets;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import kotlin.jvm.internal.Intrinsics;

/**
 * Derives AES keys from a passphrase with PBKDF2-HMAC-SHA256.
 */
public abstract class KeyDerivation {
      public static final byte[] salt;

      static {
            // The salt is a fixed UTF-8 constant, so when it is passed in, equal passphrases and
            // iteration counts give equal keys.
            byte[] bytes = "AppShelf-settings".getBytes(StandardCharsets.UTF_8);
            Intrinsics.checkNotNullExpressionValue(bytes, "getBytes(...)");
            salt = bytes;
      }

      public static SecretKeySpec deriveKey(String str, byte[] bArr, int i) throws NoSuchAlgorithmException, InvalidKeySpecException {
            char[] charArray = str.toCharArray();
            Intrinsics.checkNotNullExpressionValue(charArray, "toCharArray(...)");
            // 256-bit output; i is the iteration count.
            PBEKeySpec pBEKeySpec = new PBEKeySpec(charArray, bArr, i, 256);
            try {
                  byte[] encoded = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(pBEKeySpec).getEncoded();
                  return new SecretKeySpec(encoded, "AES");
            } finally {
                  // Clears the spec's password copy even when derivation throws.
                  pBEKeySpec.clearPassword();
            }
      }
}
