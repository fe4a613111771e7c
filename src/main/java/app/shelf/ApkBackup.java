package app.shelf;

/** Where APK backups go; null when no destination is set up. */
public abstract class ApkBackup {
    public static SourceType find(Account account) {
        return ApkBackupStore.findDestination(account);
    }
}
