/*
 * Turns one integer-selected action into a Kotlin Function1 that MainActivity can pass around as a
 * callback. Each call null-checks its argument, does the work for its type, and returns Unit. Type
 * 0 restores a named backup. Type 1 applies an exclusion set and then runs a follow-up. Any other
 * type hands a passphrase to a new background thread.
 */
package app.shelf;

import io.github.xtratter.appshelf.MainActivity;

import java.util.Set;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

/**
 * Type picks the action, and payload is cast per type: a package name for 0, an optional
 * Function0 for 1, an Account otherwise.
 */
public final class ActivityCallback implements Function1 {
      /**
       * Fixed at construction and read on every invoke, so one instance always does the same
       * action.
       */
      public final int type;
      public final MainActivity activity;
      public final Object payload;

      public ActivityCallback(MainActivity activity, Object payload, int type) {
            this.type = type;
            this.activity = activity;
            this.payload = payload;
      }

      @Override
      public final Object invoke(Object value) {
            MainActivity mainActivity = this.activity;
            Object payload = this.payload;
            // The argument is cast by type as well: a backup name for 0, a Set for 1, and a
            // passphrase string for every other value. A mismatch throws ClassCastException here.
            switch (this.type) {
                  case 0:
                        String backupName = (String) value;
                        Intrinsics.checkNotNullParameter(backupName, "it");
                        ShelfUtilKt.restoreFromBackup(mainActivity, (String) payload, backupName);
                        return Unit.INSTANCE;
                  case 1:
                        Set exclusions = (Set) value;
                        Intrinsics.checkNotNullParameter(exclusions, "excl");
                        mainActivity.applyExclusions(exclusions);
                        Function0 action = (Function0) payload;
                        if (action != null) {
                              // The follow-up runs only after applyExclusions has returned. A null
                              // payload simply skips it.
                              action.invoke();
                        }
                        return Unit.INSTANCE;
                  default:
                        String passphrase = (String) value;
                        Intrinsics.checkNotNullParameter(passphrase, "it");
                        Account account = (Account) payload;
                        // The work is moved off the calling thread. BackgroundTask2 gets the
                        // received passphrase, the payload account and the fixed type 3.
                        new Thread(new BackgroundTask2(mainActivity, passphrase, account, 3)).start();
                        return Unit.INSTANCE;
            }
      }
}
