package app.shelf;

import core.Outcome;
import functions.Action;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Every mode sets the flag. Modes other than 0 and 1 also clear UpdateQueue.queue after setting
 * it, dropping whatever is still queued.
 */
public final class FlagAction implements Action {
    public final int mode;
    public final AtomicBoolean flag;

    public FlagAction(AtomicBoolean atomicBoolean, int mode) {
        this.mode = mode;
        this.flag = atomicBoolean;
    }

    @Override // functions.Action
    public final Object call() {
        switch (this.mode) {
            case 0:
                this.flag.set(true);
                break;
            case 1:
                this.flag.set(true);
                break;
            default:
                this.flag.set(true);
                UpdateQueue.queue.clear();
                break;
        }
        return Outcome.DONE;
    }
}
