/*
 * Derives AES keys from passphrases with PBKDF2-HMAC-SHA256 and supplies a constant salt for
 * callers that want one.
 */
package app.shelf;

import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.nio.charset.StandardCharsets;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import kotlin.jvm.internal.Intrinsics;

public abstract class KeyDerivation {
      /**
       * Built from a constant string, so the same passphrase and iteration count always give the
       * same key with this salt.
       */
      public static final byte[] salt;

      static {
            byte[] bytes = "AppShelf-settings".getBytes(StandardCharsets.UTF_8);
            Intrinsics.checkNotNullExpressionValue(bytes, "getBytes(...)");
            salt = bytes;
      }

      public static SecretKeySpec deriveKey(String passphrase, byte[] saltBytes, int iterations) throws NoSuchAlgorithmException, InvalidKeySpecException {
            char[] charArray = passphrase.toCharArray();
            Intrinsics.checkNotNullExpressionValue(charArray, "toCharArray(...)");
            // 256-bit output.
            PBEKeySpec spec = new PBEKeySpec(charArray, saltBytes, iterations, 256);
            try {
                  // The 256-bit output is 32 bytes, which are wrapped as an AES key. The factory
                  // throws if the platform lacks this algorithm.
                  byte[] encoded = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
                  return new SecretKeySpec(encoded, "AES");
            } finally {
                  // Runs even when derivation throws, clearing the spec's own copy of the
                  // password.
                  spec.clearPassword();
            }
      }
}
