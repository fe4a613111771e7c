/*
 * Holds a major.minor.patch version plus a label, each set once. The constructor takes them in the
 * order major, minor, patch, label, which differs from the field order.
 */
package app.shelf;

public final class Version {
      public final int major;
      public final String label;
      public final int minor;
      public final int patch;

      public Version(int major, int minor, int patch, String label) {
            this.major = major;
            this.minor = minor;
            this.patch = patch;
            this.label = label;
      }
}
