package app.shelf;

/**
 * Declaration order fixes the ordinals: APK_ONLY is 0 and ALL is 1.
 */
public enum ApkFilter {
      APK_ONLY,
      ALL;

      ApkFilter() {
      }
}
