/*
 * Checked exception with the fixed message "wrong passphrase" and no cause.
 */
package app.shelf;

public final class WrongPassphraseException extends Exception {
      public WrongPassphraseException() {
            super("wrong passphrase");
      }
}
