/*
 * Runs one of seven steps chosen by type. Three of them are chains in which one step builds
 * another BackgroundTask for the next stage. Type 1 writes a snapshot to a content URI and posts
 * type 0, which records the save on the account and reports the outcome. Type 2 looks up an APK
 * URL and hands it to type 3, which downloads and installs it or opens the releases page. Type 5
 * downloads a file and hands it to type 6, which checks the package, installs it and updates the
 * shared UpdateQueue counters. Type 4 either delivers a result or shows an error.
 */
package app.shelf;

import kotlin.io.CloseableKt;
import kotlin.jvm.internal.Ref;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.widget.TextView;
import android.widget.Toast;

import io.github.xtratter.appshelf.MainActivity;
import io.github.xtratter.appshelf.R;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import app.sync.HapticKind;
import app.sync.Haptics;
import app.sync.Palette;
import kotlin.Result;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class BackgroundTask implements Runnable {
      /**
       * Picks the branch in run. Each typed constructor sets it; only the generic constructor
       * takes it as an argument.
       */
      public final int type;
      public final MainActivity activity;
      /**
       * subject, value, extra and target hold different classes per type, so each constructor
       * fixes which casts in run will succeed.
       */
      public final Object subject;
      public final Object value;
      public final Object extra;
      public final Object target;

      /**
       * Type 1: subject is the destination URI, value the snapshot and extra the export format.
       * target receives the write error, or null on success.
       */
      public BackgroundTask(MainActivity activity, Uri subject, Snapshot value, ExportFormat extra, Function1 target) {
            this.type = 1;
            this.activity = activity;
            this.subject = subject;
            this.value = value;
            this.extra = extra;
            this.target = target;
      }

      /**
       * Type 6, built by type 5: value is the downloaded file and extra the download error or
       * null. subject is the app label and target the expected package name.
       */
      public BackgroundTask(MainActivity activity, File value, Exception extra, String subject, String target) {
            this.type = 6;
            this.activity = activity;
            this.value = value;
            this.extra = extra;
            this.subject = subject;
            this.target = target;
      }

      /**
       * In this generic form extra comes before value. Types 2 and 3 are built through
       * here.
       */
      public BackgroundTask(MainActivity mainActivity, Object extra, Object value, String subject, Object target, int type) {
            this.type = type;
            this.activity = mainActivity;
            this.extra = extra;
            this.value = value;
            this.subject = subject;
            this.target = target;
      }

      /**
       * Type 0, posted by type 1: extra is the write error or null, and the URI in subject is used
       * to name the saved file.
       */
      public BackgroundTask(Exception extra, MainActivity activity, Snapshot value, Uri subject, Function1 target) {
            this.type = 0;
            this.extra = extra;
            this.activity = activity;
            this.value = value;
            this.subject = subject;
            this.target = target;
      }

      /**
       * Type 5: extra is the download URL and value the destination file. subject and target are
       * passed through to type 6 as the label and the package.
       */
      public BackgroundTask(String extra, File value, MainActivity activity, String subject, String target) {
            this.type = 5;
            this.extra = extra;
            this.value = value;
            this.activity = activity;
            this.subject = subject;
            this.target = target;
      }

      /**
       * Type 4: extra is a flag to clear, and value is either an Exception or a result for target.
       * subject is the TextView that shows errors.
       */
      public BackgroundTask(Ref.BooleanRef extra, Object value, TextView subject, MainActivity activity, Function1 target) {
            this.type = 4;
            this.extra = extra;
            this.value = value;
            this.subject = subject;
            this.activity = activity;
            this.target = target;
      }

      @Override
      public final void run() {
            MainActivity activity = this.activity;
            // Only case 5 assigns this. It stays null when the download succeeds.
            Exception downloadError = null;
            switch (this.type) {
                  case 0:
                        Exception saveError = (Exception) this.extra;
                        // The save time and display name are stored only on success, but target is
                        // called either way with the error or null.
                        if (saveError == null) {
                              Account account = activity.getAccount();
                              Snapshot snapshot = (Snapshot) this.value;
                              account.setLastSaveAt(snapshot.created);
                              Account account2 = activity.getAccount();
                              String name = ShelfUtilKt.getDisplayName(activity, (Uri) this.subject);
                              account2.setLastSaveName(name);
                              // The account is still updated after the activity is destroyed; only
                              // the UI refresh is skipped.
                              if (!activity.isDestroyed()) {
                                    activity.refreshUi();
                              }
                        }
                        ((Function1) this.target).invoke(saveError);
                        return;
                  case 1:
                        Uri uri = (Uri) this.subject;
                        Snapshot snapshot = (Snapshot) this.value;
                        ExportFormat format = (ExportFormat) this.extra;
                        Exception writeError = null;
                        try {
                              // Mode "wt" truncates the target, so a shorter snapshot leaves no
                              // trailing bytes from an older file.
                              OutputStream stream = activity.getContentResolver().openOutputStream(uri, "wt");
                              // A null stream throws here, and the outer catch records it as the
                              // write error.
                              Intrinsics.checkNotNull(stream);
                              try {
                                    // The codec gets a function reference to
                                    // ShelfUtilKt.sourceName bound to this activity. The text is
                                    // encoded as UTF-8 before writing.
                                    byte[] bytes = SnapshotCodec.serializeSnapshot(snapshot, format, new ResourceStringFn(activity, ShelfUtilKt.class, "sourceName", "sourceName(Lio/github/xtratter/appshelf/MainActivity;Lio/github/xtratter/appshelf/Source;)Ljava/lang/String;", 1, 1)).getBytes(StandardCharsets.UTF_8);
                                    Intrinsics.checkNotNullExpressionValue(bytes, "getBytes(...)");
                                    stream.write(bytes);
                              } catch (Throwable failure) {
                                    // The nested rethrow closes the stream with the original
                                    // failure attached and then raises it again. An Exception is
                                    // posted as the error at once, while any other Throwable
                                    // leaves run without a post.
                                    try {
                                          throw failure;
                                    } catch (Throwable rethrown) {
                                          try {
                                                CloseableKt.closeFinally(stream, failure);
                                                throw rethrown;
                                          } catch (Exception e) {
                                                writeError = e;
                                                activity.handler.post(new BackgroundTask(writeError, activity, snapshot, uri, (Function1) this.target));
                                                return;
                                          }
                                    }
                              }
                              CloseableKt.closeFinally(stream, null);
                        } catch (Exception e) {
                              writeError = e;
                        }
                        // Posting through the activity handler runs type 0 on that handler's
                        // thread. writeError is null when the write and close both succeeded.
                        activity.handler.post(new BackgroundTask(writeError, activity, snapshot, uri, (Function1) this.target));
                        return;
                  case 2:
                        Context context = (Context) this.extra;
                        Link link = (Link) this.value;
                        Object result;
                        // Any Throwable from the lookup is wrapped in a Result.Failure rather than
                        // escaping the thread.
                        try {
                              UpdateManager updateManager = UpdateManager.instance;
                              Intrinsics.checkNotNull(context);
                              result = updateManager.findApkUrl(context, link.url);
                        } catch (Throwable failure) {
                              result = new Result.Failure(failure);
                        }
                        // A failure becomes null, the same value as no URL found, and case 3
                        // handles null with the fallback.
                        String apkUrl = (String) (!(result instanceof Result.Failure) ? result : null);
                        String expectedPackage = (String) this.subject;
                        String label = (String) this.target;
                        // Case 3 gets the URL as extra, the package as value, the label
                        // as subject and the link as target.
                        activity.runOnUiThread(new BackgroundTask(activity, apkUrl, expectedPackage, label, link, 3));
                        return;
                  case 3:
                        // Stops without feedback if the activity was destroyed while the lookup
                        // ran.
                        if (activity.isDestroyed()) {
                              return;
                        }
                        String foundUrl = (String) this.extra;
                        Link repoLink = (Link) this.target;
                        if (foundUrl != null) {
                              String shownLabel = (String) this.subject;
                              // An empty label is replaced by one built from the repository URL,
                              // so the installer always shows something.
                              if (shownLabel.length() == 0) {
                                    shownLabel = ShelfUtilKt.repoLabel(repoLink.url);
                              }
                              UpdateManager.instance.downloadAndInstall(activity, foundUrl, (String) this.value, shownLabel);
                              return;
                        }
                        // With no APK URL, the user is told and the releases page for the link is
                        // opened instead.
                        Toast.makeText(activity, R.string.lk_github_no_apk, Toast.LENGTH_LONG).show();
                        NoteStore.open(activity, ShelfUtilKt.releasesUrl(repoLink.url), null);
                        return;
                  // The shared flag is cleared before either outcome is handled.
                  case 4:
                        ((Ref.BooleanRef) this.extra).element = false;
                        // An Exception value is shown in the TextView in warning color with error
                        // haptics. Any other value, null included, goes to target.
                        if (this.value instanceof Exception) {
                              int color = Palette.warningColor;
                              TextView textView = (TextView) this.subject;
                              textView.setTextColor(color);
                              textView.setText(UpdateManager.instance.describeError(activity, (Exception) this.value));
                              Haptics.performFeedback(HapticKind.ERROR);
                        } else {
                              ((Function1) this.target).invoke(this.value);
                        }
                        return;
                  case 5:
                        String url = (String) this.extra;
                        File file = (File) this.value;
                        try {
                              // UpdateQueue.busy and a progress callback are passed to the
                              // download. Any Exception becomes downloadError instead of escaping
                              // the worker thread.
                              UpdateManager.downloadFile(url, file, UpdateQueue.busy, new ActionCallback(activity, 8));
                        } catch (Exception e) {
                              downloadError = e;
                        }
                        // The file and its outcome go to type 6 on the UI thread, along with the
                        // label and the expected package.
                        activity.runOnUiThread(new BackgroundTask(activity, file, downloadError, (String) this.subject, (String) this.target));
                        return;
                  default:
                        MainActivity liveActivity = ShelfUtilKt.liveActivity(activity);
                        File apkFile = (File) this.value;
                        // With no live activity the file is deleted and counted as failed, and the
                        // queue is marked finished instead of advancing, since processNext needs
                        // an activity.
                        if (liveActivity == null) {
                              apkFile.delete();
                              UpdateQueue.failed++;
                              UpdateQueue.finished = true;
                              return;
                        } else if (UpdateQueue.busy.get()) {
                              apkFile.delete();
                              UpdateQueue.processNext(liveActivity);
                              return;
                        } else {
                              Exception error = (Exception) this.extra;
                              String appLabel = (String) this.subject;
                              // A download error is shown with the app label and counted as a
                              // failure before the queue advances.
                              if (error != null) {
                                    Toast.makeText(liveActivity, liveActivity.getString(R.string.inst_failed, appLabel + ": " + UpdateManager.instance.describeError(liveActivity, error)), Toast.LENGTH_LONG).show();
                                    UpdateQueue.failed++;
                                    UpdateQueue.processNext(liveActivity);
                                    return;
                              }
                              PackageInfo packageArchiveInfo = liveActivity.getPackageManager().getPackageArchiveInfo(apkFile.getPath(), 0);
                              // Installs only when the archive's package name equals the expected
                              // one. An unreadable archive gives null and fails the comparison.
                              // Example: expected "com.example.app" with an archive for
                              // "com.other" falls through to the not-an-APK toast.
                              if (Intrinsics.areEqual(packageArchiveInfo != null ? packageArchiveInfo.packageName : null, (String) this.target)) {
                                    // A true return leaves the queue where it is here. Only a
                                    // false return counts a failure and moves on to the next item.
                                    if (!UpdateManager.instance.installWithSession(liveActivity, apkFile, true)) {
                                          UpdateQueue.failed++;
                                          UpdateQueue.processNext(liveActivity);
                                          return;
                                    }
                                    return;
                              }
                              Toast.makeText(liveActivity, liveActivity.getString(R.string.inst_failed, appLabel + ": " + liveActivity.getString(R.string.inst_not_apk)), Toast.LENGTH_LONG).show();
                              apkFile.delete();
                              UpdateQueue.failed++;
                              UpdateQueue.processNext(liveActivity);
                              return;
                        }
            }
      }
}
