package app.shelf;

import kotlin.io.ByteStreamsKt;
import kotlin.io.CloseableKt;

import android.net.Uri;

import io.github.xtratter.appshelf.MainActivity;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;

/**
 * Type selects the job: 0 exports settings, 1 reads the file as text, 2 exports notes, and any
 * other value reads a snapshot. Each job posts its result through the activity handler.
 */
public final class FileIoRunnable implements Runnable {
      public final MainActivity activity;
      public final Uri uri;
      public final int type;

      public FileIoRunnable(MainActivity mainActivity, Uri uri, int i) {
            this.type = i;
            this.activity = mainActivity;
            this.uri = uri;
      }

      @Override
      public final void run() {
            switch (this.type) {
                  case 0:
                        Exception exc = null;
                        try {
                              // "wt" truncates existing content. A null stream fails the check and
                              // is reported as the error.
                              OutputStream openOutputStream = activity.getContentResolver().openOutputStream(uri, "wt");
                              Intrinsics.checkNotNull(openOutputStream);
                              try {
                                    byte[] bytes = ShelfUtilKt.buildSettingsJson(activity, activity.exportOptions).getBytes(StandardCharsets.UTF_8);
                                    Intrinsics.checkNotNullExpressionValue(bytes, "getBytes(...)");
                                    openOutputStream.write(bytes);
                              } catch (Throwable th) {
                                    try {
                                          throw th;
                                    } catch (Throwable th2) {
                                          try {
                                                CloseableKt.closeFinally(openOutputStream, th);
                                                throw th2;
                                          } catch (Exception e) {
                                                exc = e;
                                                // Result kind 1 marks the settings export; the notes
                                                // export below uses 0.
                                                activity.handler.post(new SaveResultRunnable(activity, exc, uri, 1));
                                                return;
                                          }
                                    }
                              }
                              CloseableKt.closeFinally(openOutputStream, null);
                        } catch (Exception e2) {
                              exc = e2;
                        }
                        // A null exception means the write succeeded.
                        activity.handler.post(new SaveResultRunnable(activity, exc, uri, 1));
                        return;
                  case 1:
                        String str2 = "";
                        try {
                              InputStream openInputStream = activity.getContentResolver().openInputStream(uri);
                              Intrinsics.checkNotNull(openInputStream);
                              try {
                                    str2 = new String(ByteStreamsKt.readBytes(openInputStream), StandardCharsets.UTF_8);
                              } catch (Throwable th3) {
                                    try {
                                          throw th3;
                                    } catch (Throwable th4) {
                                          try {
                                                CloseableKt.closeFinally(openInputStream, th3);
                                                throw th4;
                                          } catch (Exception unused) {
                                                // On failure the posted text is still empty, so an
                                                // unreadable file and an empty one arrive the same
                                                // way.
                                                activity.handler.post(new DispatchTask(activity, str2, 1));
                                                return;
                                          }
                                    }
                              }
                              CloseableKt.closeFinally(openInputStream, null);
                        } catch (Exception unused2) {
                              str2 = "";
                        }
                        activity.handler.post(new DispatchTask(activity, str2, 1));
                        return;
                  case 2:
                        Exception exc2 = null;
                        try {
                              OutputStream openOutputStream2 = activity.getContentResolver().openOutputStream(uri, "wt");
                              Intrinsics.checkNotNull(openOutputStream2);
                              try {
                                    byte[] bytes2 = NoteStore.instance.exportNotes(activity).getBytes(StandardCharsets.UTF_8);
                                    Intrinsics.checkNotNullExpressionValue(bytes2, "getBytes(...)");
                                    openOutputStream2.write(bytes2);
                              } catch (Throwable th5) {
                                    try {
                                          throw th5;
                                    } catch (Throwable th6) {
                                          try {
                                                CloseableKt.closeFinally(openOutputStream2, th5);
                                                throw th6;
                                          } catch (Exception e3) {
                                                exc2 = e3;
                                                activity.handler.post(new SaveResultRunnable(activity, exc2, uri, 0));
                                                return;
                                          }
                                    }
                              }
                              CloseableKt.closeFinally(openOutputStream2, null);
                        } catch (Exception e4) {
                              exc2 = e4;
                        }
                        activity.handler.post(new SaveResultRunnable(activity, exc2, uri, 0));
                        return;
                  default:
                        Snapshot snapshot = null;
                        String str = "";
                        try {
                              InputStream openInputStream2 = activity.getContentResolver().openInputStream(uri);
                              Intrinsics.checkNotNull(openInputStream2);
                              try {
                                    // Bytes are decoded as UTF-8; malformed sequences are replaced
                                    // rather than rejected.
                                    str = new String(ByteStreamsKt.readBytes(openInputStream2), StandardCharsets.UTF_8);
                              } catch (Throwable th7) {
                                    try {
                                          throw th7;
                                    } catch (Throwable th8) {
                                          try {
                                                CloseableKt.closeFinally(openInputStream2, th7);
                                                throw th8;
                                          } catch (Exception unused3) {
                                                activity.handler.post(new DispatchTask(snapshot, activity, 0));
                                                return;
                                          }
                                    }
                              }
                              CloseableKt.closeFinally(openInputStream2, null);
                              // Parsing runs only after the stream is closed. Any read or parse
                              // failure leaves snapshot null, and null is what gets posted.
                              snapshot = ResponseParser.parseSnapshot(str);
                        } catch (Exception unused4) {
                        }
                        activity.handler.post(new DispatchTask(snapshot, activity, 0));
                        return;
            }
      }
}
