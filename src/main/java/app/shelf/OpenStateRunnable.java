/*
 * Plays the OPEN haptic feedback when run. Both branches call the same thing, so the type value
 * does not change the outcome.
 */
package app.shelf;

import app.sync.HapticKind;
import app.sync.Haptics;

public final class OpenStateRunnable implements Runnable {
      public final int type;

      public OpenStateRunnable(int type) {
            this.type = type;
      }

      @Override
      public final void run() {
            switch (this.type) {
                  case 0:
                        Haptics.performFeedback(HapticKind.OPEN);
                        return;
                  default:
                        Haptics.performFeedback(HapticKind.OPEN);
                        return;
            }
      }
}
