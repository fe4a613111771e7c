package app.shelf;

import kotlin.text.StringsKt;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.MotionEvent;
import android.view.View;

import io.github.xtratter.appshelf.MainActivity;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.WeakHashMap;
import java.util.zip.ZipEntry;

import app.sync.CornerAnimator;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;

/**
 * The type given at construction picks the single-argument behaviour; the two-argument touch
 * handler and a() ignore it.
 */
public final class DispatchCallback implements BackupProgress, Function1, Function2 {
      public final int type;

      public DispatchCallback(int i) {
            this.type = i;
      }

      @Override
      public void a(Integer num, Integer num2, String str) {
            // Only the null check runs; the three values are otherwise ignored.
            Intrinsics.checkNotNullParameter(str, "<unused var>");
      }

      @Override
      public Object invoke(Object obj) {
            boolean z;
            // Types 0, 2 and any unlisted value fall to the default percent-encoding branch, which
            // expects a String.
            switch (this.type) {
                  case 1:
                        String name = ((ZipEntry) obj).getName();
                        Intrinsics.checkNotNullExpressionValue(name, "getName(...)");
                        return StringsKt.endsWith(name, ".apk", false);
                  case 3:
                        ResourceRef ref = (ResourceRef) obj;
                        Intrinsics.checkNotNullParameter(ref, "it");
                        return ref.name();
                  case 4:
                        Link link = (Link) obj;
                        Intrinsics.checkNotNullParameter(link, "l");
                        String str2 = link.label;
                        // A blank label is replaced by one built from the URL.
                        if (StringsKt.isBlank(str2)) {
                              str2 = ShelfUtilKt.repoLabel(link.url);
                        }
                        // Result has the form [label](url); the "]" and ")" arguments target the
                        // characters that would close each part early.
                        return "[" + StringsKt.replace(ResponseParser.escapeMarkdown(str2), "]", "\\]", false) + "](" + StringsKt.replace(link.url, ")", "%29", false) + ")";
                  case 5:
                        Link link2 = (Link) obj;
                        Intrinsics.checkNotNullParameter(link2, "it");
                        return link2.url;
                  case 6:
                        // quote the CSV field when it contains a separator, quote or line break
                        String str3 = (String) obj;
                        Intrinsics.checkNotNullParameter(str3, "it");
                        // The scan stops at the first comma, quote, CR or LF; an empty string has
                        // none and is returned unchanged.
                        int i = 0;
                        while (true) {
                              if (i >= str3.length()) {
                                    z = false;
                                    break;
                              } else if (str3.charAt(i) == ',' || str3.charAt(i) == '\"' || str3.charAt(i) == '\n' || str3.charAt(i) == '\r') {
                                    z = true;
                                    break;
                              } else {
                                    i++;
                              }
                        }
                        if (!z) {
                              return str3;
                        }
                        return '\"' + StringsKt.replace(str3, "\"", "\"\"", false) + '\"';
                  case 7:
                        AppInfo appEntry = (AppInfo) obj;
                        WeakReference weakReference = MainActivity.instanceRef;
                        Intrinsics.checkNotNullParameter(appEntry, "it");
                        return appEntry.label;
                  case 8:
                        Link link3 = (Link) obj;
                        WeakReference weakReference2 = MainActivity.instanceRef;
                        Intrinsics.checkNotNullParameter(link3, "it");
                        return link3.url;
                  case 9:
                        String str4 = (String) obj;
                        Intrinsics.checkNotNullParameter(str4, "it");
                        return "• ".concat(str4);
                  case 10:
                        AppInfo appEntry2 = (AppInfo) obj;
                        Intrinsics.checkNotNullParameter(appEntry2, "it");
                        return appEntry2.label;
                  case 11:
                        ChangeItem it2 = (ChangeItem) obj;
                        Intrinsics.checkNotNullParameter(it2, "it");
                        // Example: label "app" going from 1.2 to 1.3 gives "app 1.2 → 1.3".
                        return it2.label + " " + it2.fromVersion + " → " + it2.toVersion;
                  default:
                        String str5 = (String) obj;
                        Intrinsics.checkNotNullParameter(str5, "it");
                        return UpdateManager.percentEncode(str5, "-._~!$&'()*+,;=:@");
            }
      }

      @Override
      public Object invoke(Object obj, Object obj2) {
            View view = (View) obj;
            MotionEvent motionEvent = (MotionEvent) obj2;
            Intrinsics.checkNotNullParameter(view, "v");
            Intrinsics.checkNotNullParameter(motionEvent, "e");
            WeakHashMap weakHashMap = CornerAnimator.animators;
            Drawable background = view.getBackground();
            // Only a GradientDrawable background has a corner radius to animate; other backgrounds
            // skip the effect.
            GradientDrawable gradientDrawable = background instanceof GradientDrawable ? (GradientDrawable) background : null;
            if (gradientDrawable != null) {
                  // Half the height gives fully rounded ends. Zero height means the view is not
                  // measured yet, so nothing animates.
                  float height = view.getHeight() / 2.0f;
                  if (!(height <= 0.0f)) {
                        // Down (0) shrinks the radius to 35% over 120 ms, and up (1) or cancel (3)
                        // restores it over 420 ms. Moves and other actions are ignored. Example: a
                        // 48 px tall view goes from radius 24 to 8.4.
                        int actionMasked = motionEvent.getActionMasked();
                        if (actionMasked != 0) {
                              if (actionMasked == 1 || actionMasked == 3) {
                                    CornerAnimator.animateCornerRadius(view, gradientDrawable, height, height, 420L, true);
                              }
                        } else {
                              CornerAnimator.animateCornerRadius(view, gradientDrawable, height, height * 0.35f, 120L, false);
                        }
                  }
            }
            return Unit.INSTANCE;
      }
}
