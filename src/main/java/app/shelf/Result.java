package app.shelf;

import runtime.Checks;

/** Outcome of an operation: a success flag, a message and a retry flag. */
public final class Result {
    public final boolean success;
    public final String message;
    public final boolean retryable;

    public Result(boolean success, String message, boolean retryable) {
        // message must be non-null; an empty string passes.
        Checks.checkParameter(message, "message");
        this.success = success;
        this.message = message;
        this.retryable = retryable;
    }
}
