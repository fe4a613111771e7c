/*
 * Performs one content-URI read or write on the calling thread and posts the result back through
 * the activity handler. Type 0 writes settings JSON, type 2 writes exported notes, type 1 reads
 * raw text, and any other type reads and parses a snapshot. Writes report their exception, or
 * null, through SaveResultRunnable. Reads report their text or parsed snapshot through
 * DispatchTask, so a read failure arrives as an empty string or a null snapshot rather than an
 * error.
 */
package app.shelf;

import kotlin.io.ByteStreamsKt;
import kotlin.io.CloseableKt;

import android.net.Uri;

import io.github.xtratter.appshelf.MainActivity;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import kotlin.jvm.internal.Intrinsics;

public final class FileIoRunnable implements Runnable {
      public final MainActivity activity;
      public final Uri uri;
      /**
       * Picks the branch in run: 0 and 2 write, and 1 and every other value read.
       */
      public final int type;

      public FileIoRunnable(MainActivity activity, Uri uri, int type) {
            this.type = type;
            this.activity = activity;
            this.uri = uri;
      }

      @Override
      public final void run() {
            switch (this.type) {
                  case 0:
                        Exception settingsError = null;
                        try {
                              // Mode "wt" truncates the target, so leftover bytes from a longer
                              // earlier file do not remain.
                              OutputStream out = activity.getContentResolver().openOutputStream(uri, "wt");
                              Intrinsics.checkNotNull(out);
                              try {
                                    // activity.exportPassphrase is read when the task runs, not
                                    // when it was created. The JSON is encoded as UTF-8.
                                    byte[] bytes = ShelfUtilKt.buildSettingsJson(activity, activity.exportPassphrase).getBytes(StandardCharsets.UTF_8);
                                    Intrinsics.checkNotNullExpressionValue(bytes, "getBytes(...)");
                                    out.write(bytes);
                              } catch (Throwable failure) {
                                    // The stream is closed with the original failure attached,
                                    // then the failure is raised again. An Exception is posted as
                                    // the error straight away; any other Throwable leaves without
                                    // a post.
                                    try {
                                          throw failure;
                                    } catch (Throwable rethrown) {
                                          try {
                                                CloseableKt.closeFinally(out, failure);
                                                throw rethrown;
                                          } catch (Exception e) {
                                                settingsError = e;
                                                activity.handler.post(new SaveResultRunnable(activity, settingsError, uri, 1));
                                                return;
                                          }
                                    }
                              }
                              CloseableKt.closeFinally(out, null);
                        } catch (Exception e) {
                              settingsError = e;
                        }
                        // settingsError is null only when the open, write and close all succeeded.
                        // SaveResultRunnable type 1 reports settings, while notes use type 0.
                        activity.handler.post(new SaveResultRunnable(activity, settingsError, uri, 1));
                        return;
                  case 1:
                        // Starts empty so that a failed open still posts a string.
                        String text = "";
                        try {
                              InputStream input = activity.getContentResolver().openInputStream(uri);
                              Intrinsics.checkNotNull(input);
                              try {
                                    text = new String(ByteStreamsKt.readBytes(input), StandardCharsets.UTF_8);
                              } catch (Throwable failure) {
                                    try {
                                          throw failure;
                                    } catch (Throwable rethrown) {
                                          try {
                                                CloseableKt.closeFinally(input, failure);
                                                throw rethrown;
                                          } catch (Exception ignored) {
                                                // The assignment never completed when the read
                                                // fails, so this still posts the empty string.
                                                activity.handler.post(new DispatchTask(activity, text, 1));
                                                return;
                                          }
                                    }
                              }
                              CloseableKt.closeFinally(input, null);
                        } catch (Exception ignored) {
                              // Any Exception, a null stream included, resets the text to empty
                              // before the post.
                              text = "";
                        }
                        activity.handler.post(new DispatchTask(activity, text, 1));
                        return;
                  case 2:
                        Exception notesError = null;
                        try {
                              OutputStream out = activity.getContentResolver().openOutputStream(uri, "wt");
                              Intrinsics.checkNotNull(out);
                              try {
                                    // The notes export is built, encoded as UTF-8 and written the
                                    // same way as the settings.
                                    byte[] bytes = NoteStore.instance.exportNotes(activity).getBytes(StandardCharsets.UTF_8);
                                    Intrinsics.checkNotNullExpressionValue(bytes, "getBytes(...)");
                                    out.write(bytes);
                              } catch (Throwable failure) {
                                    try {
                                          throw failure;
                                    } catch (Throwable rethrown) {
                                          try {
                                                CloseableKt.closeFinally(out, failure);
                                                throw rethrown;
                                          } catch (Exception e) {
                                                notesError = e;
                                                activity.handler.post(new SaveResultRunnable(activity, notesError, uri, 0));
                                                return;
                                          }
                                    }
                              }
                              CloseableKt.closeFinally(out, null);
                        } catch (Exception e) {
                              notesError = e;
                        }
                        activity.handler.post(new SaveResultRunnable(activity, notesError, uri, 0));
                        return;
                  default:
                        // Stays null unless reading and parsing both succeed.
                        Snapshot snapshot = null;
                        String json = "";
                        try {
                              InputStream input = activity.getContentResolver().openInputStream(uri);
                              Intrinsics.checkNotNull(input);
                              try {
                                    json = new String(ByteStreamsKt.readBytes(input), StandardCharsets.UTF_8);
                              } catch (Throwable failure) {
                                    try {
                                          throw failure;
                                    } catch (Throwable rethrown) {
                                          try {
                                                CloseableKt.closeFinally(input, failure);
                                                throw rethrown;
                                          } catch (Exception ignored) {
                                                activity.handler.post(new DispatchTask(snapshot, activity, 0));
                                                return;
                                          }
                                    }
                              }
                              CloseableKt.closeFinally(input, null);
                              // Parsing runs only after the stream is closed. A parse exception is
                              // swallowed by the catch below and leaves snapshot null.
                              snapshot = SnapshotCodec.parseSnapshot(json);
                        } catch (Exception ignored) {
                        }
                        activity.handler.post(new DispatchTask(snapshot, activity, 0));
                        return;
            }
      }
}
