package app.shelf;

import kotlin.jvm.internal.Intrinsics;


/** Outcome of an operation: a success flag, a message and a retry flag. */
public final class SyncResult {
    public final boolean success;
    public final String message;
    public final boolean retryable;

    public SyncResult(boolean success, String message, boolean retryable) {
        // message must be non-null; an empty string passes.
        Intrinsics.checkNotNullParameter(message, "message");
        this.success = success;
        this.message = message;
        this.retryable = retryable;
    }
}
