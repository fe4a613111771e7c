package app.shelf;

/** Progress of an APK backup run: done of total, and the phase being worked on. */
public interface BackupProgress {
    void onProgress(Integer done, Integer total, String phase);
}
