package app.shelf;

import io.github.xtratter.appshelf.MainActivity;

import java.lang.ref.WeakReference;
import java.util.Set;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

/**
 * Type picks the action, and payload is cast per type: a backup string for 0, an optional
 * Function0 for 1, an Account otherwise.
 */
public final class ActivityCallback implements Function1 {
      public final int type;
      public final MainActivity activity;
      public final Object payload;

      public ActivityCallback(MainActivity mainActivity, Object obj, int i) {
            this.type = i;
            this.activity = mainActivity;
            this.payload = obj;
      }

      @Override
      public final Object invoke(Object obj) {
            MainActivity mainActivity = this.activity;
            Object obj2 = this.payload;
            switch (this.type) {
                  case 0:
                        String str = (String) obj;
                        Intrinsics.checkNotNullParameter(str, "it");
                        ShelfUtilKt.restoreFromBackup(mainActivity, (String) obj2, str);
                        return Unit.INSTANCE;
                  case 1:
                        Set set = (Set) obj;
                        WeakReference weakReference = MainActivity.instanceRef;
                        Intrinsics.checkNotNullParameter(set, "excl");
                        // Exclusions are applied before the follow-up action runs; a null payload
                        // skips the action.
                        mainActivity.applyExclusions(set);
                        Function0 action = (Function0) obj2;
                        if (action != null) {
                              action.invoke();
                        }
                        return Unit.INSTANCE;
                  default:
                        String str2 = (String) obj;
                        Intrinsics.checkNotNullParameter(str2, "it");
                        Account account = (Account) obj2;
                        // The work runs on a new thread, so invoke returns before the account task
                        // finishes.
                        new Thread(new BackgroundTask2(mainActivity, str2, account, 3)).start();
                        return Unit.INSTANCE;
            }
      }
}
