/*
 * Bundles many small stateless helpers into one class, with an integer type choosing what
 * invoke(Object) does. The helpers cover APK entry filtering, enum and label extraction, Markdown
 * link and CSV field formatting, bullet and change-summary lines, and path-segment
 * percent-encoding. The two-argument invoke ignores type and acts as a touch handler that animates
 * a GradientDrawable's corner radius. onProgress discards every update.
 */
package app.shelf;

import kotlin.text.StringsKt;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.MotionEvent;
import android.view.View;


import java.util.zip.ZipEntry;

import app.sync.CornerAnimator;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;

public final class DispatchCallback implements BackupProgress, Function1, Function2 {
      /**
       * Read only by invoke(Object). Types 0 and 2, and any value outside 1 and 3 to 11, fall to
       * the percent-encoding default.
       */
      public final int type;

      public DispatchCallback(int type) {
            this.type = type;
      }

      @Override
      public void onProgress(Integer done, Integer total, String phase) {
            // Progress values are ignored; only phase is null-checked.
            Intrinsics.checkNotNullParameter(phase, "<unused var>");
      }

      @Override
      public Object invoke(Object arg) {
            boolean needsQuotes;
            switch (this.type) {
                  case 1:
                        String name = ((ZipEntry) arg).getName();
                        Intrinsics.checkNotNullExpressionValue(name, "getName(...)");
                        // The suffix match is case-sensitive, so "base.APK" is rejected.
                        return StringsKt.endsWith(name, ".apk", false);
                  case 3:
                        InstallSource ref = (InstallSource) arg;
                        Intrinsics.checkNotNullParameter(ref, "it");
                        return ref.name();
                  case 4:
                        Link link = (Link) arg;
                        Intrinsics.checkNotNullParameter(link, "l");
                        String label = link.label;
                        // A blank label is replaced by one built from the URL.
                        if (StringsKt.isBlank(label)) {
                              label = ShelfUtilKt.repoLabel(link.url);
                        }
                        return "[" + StringsKt.replace(SnapshotCodec.escapeMarkdown(label), "]", "\\]", false) + "](" + StringsKt.replace(link.url, ")", "%29", false) + ")";
                  case 5:
                        Link urlLink = (Link) arg;
                        Intrinsics.checkNotNullParameter(urlLink, "it");
                        return urlLink.url;
                  case 6:
                        // quote the CSV field when it contains a separator, quote or line break
                        String field = (String) arg;
                        Intrinsics.checkNotNullParameter(field, "it");
                        // The scan stops at the first comma, double quote, CR or LF. A field with
                        // none of these is returned unchanged.
                        int i = 0;
                        while (true) {
                              if (i >= field.length()) {
                                    needsQuotes = false;
                                    break;
                              } else if (field.charAt(i) == ',' || field.charAt(i) == '\"' || field.charAt(i) == '\n' || field.charAt(i) == '\r') {
                                    needsQuotes = true;
                                    break;
                              } else {
                                    i++;
                              }
                        }
                        if (!needsQuotes) {
                              return field;
                        }
                        // Inner quotes are doubled before the field is wrapped in quotes. Example:
                        // a"b,c becomes "a""b,c".
                        return '\"' + StringsKt.replace(field, "\"", "\"\"", false) + '\"';
                  case 7:
                        AppInfo appEntry = (AppInfo) arg;
                        Intrinsics.checkNotNullParameter(appEntry, "it");
                        return appEntry.label;
                  case 8:
                        Link linkItem = (Link) arg;
                        Intrinsics.checkNotNullParameter(linkItem, "it");
                        return linkItem.url;
                  case 9:
                        String line = (String) arg;
                        Intrinsics.checkNotNullParameter(line, "it");
                        // Example: "Maps" becomes "• Maps".
                        return "• ".concat(line);
                  case 10:
                        AppInfo app = (AppInfo) arg;
                        Intrinsics.checkNotNullParameter(app, "it");
                        return app.label;
                  case 11:
                        ChangeItem change = (ChangeItem) arg;
                        Intrinsics.checkNotNullParameter(change, "it");
                        // Example: label Maps going from 1.0 to 1.2 gives "Maps 1.0 → 1.2".
                        return change.label + " " + change.fromVersion + " → " + change.toVersion;
                  default:
                        String segment = (String) arg;
                        Intrinsics.checkNotNullParameter(segment, "it");
                        // The allowed set is the unreserved characters plus the RFC 3986
                        // sub-delimiters, ':' and '@'. It does not include '/'.
                        return UpdateManager.percentEncode(segment, "-._~!$&'()*+,;=:@");
            }
      }

      @Override
      public Object invoke(Object first, Object second) {
            // Both arguments are null-checked after the casts. A background that is not a
            // GradientDrawable leaves the view untouched.
            View view = (View) first;
            MotionEvent motionEvent = (MotionEvent) second;
            Intrinsics.checkNotNullParameter(view, "v");
            Intrinsics.checkNotNullParameter(motionEvent, "e");
            Drawable background = view.getBackground();
            GradientDrawable gradientDrawable = background instanceof GradientDrawable ? (GradientDrawable) background : null;
            if (gradientDrawable != null) {
                  // Half the height is the fully rounded radius. A view that has not been laid out
                  // yet, with height 0, is skipped.
                  float height = view.getHeight() / 2.0f;
                  if (!(height <= 0.0f)) {
                        // Down shrinks the radius to 35% over 120 ms, and up or cancel
                        // restores it over 420 ms. Moves and other actions are ignored. Example: a
                        // 48 px tall view goes from radius 24 to 8.4.
                        int actionMasked = motionEvent.getActionMasked();
                        if (actionMasked != MotionEvent.ACTION_DOWN) {
                              if (actionMasked == MotionEvent.ACTION_UP || actionMasked == MotionEvent.ACTION_CANCEL) {
                                    CornerAnimator.animateCornerRadius(view, gradientDrawable, height, height, 420L, true);
                              }
                        } else {
                              CornerAnimator.animateCornerRadius(view, gradientDrawable, height, height * 0.35f, 120L, false);
                        }
                  }
            }
            // Returns Unit for every event, whether or not an animation started.
            return Unit.INSTANCE;
      }
}
