/*
 * Sync scope choices: APK files only, or everything.
 */
package app.shelf;

public enum SyncScope {
      APK_ONLY,
      ALL;

      SyncScope() {
      }
}
