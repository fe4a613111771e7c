/*
 * When invoked, sets a shared AtomicBoolean to true so that code holding the same flag can see the
 * request. Modes 0 and 1 only set the flag.
 */
package app.shelf;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;


import java.util.concurrent.atomic.AtomicBoolean;

public final class FlagAction implements Function0 {
    public final int mode;
    public final AtomicBoolean flag;

    public FlagAction(AtomicBoolean flag, int mode) {
        this.mode = mode;
        this.flag = flag;
    }

    @Override
    public final Object invoke() {
        switch (this.mode) {
            case 0:
                this.flag.set(true);
                break;
            case 1:
                this.flag.set(true);
                break;
            // Any other mode also clears UpdateQueue.queue after raising the flag.
            default:
                this.flag.set(true);
                UpdateQueue.queue.clear();
                break;
        }
        return Unit.INSTANCE;
    }
}
