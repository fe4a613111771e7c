/*
 * Holds one HTTP response: the status code, the reason phrase, a header map and the raw body
 * bytes, each stored by reference as passed.
 */
package app.shelf;

import kotlin.jvm.internal.Intrinsics;

import java.util.HashMap;

public final class HttpResponse {

    public final int code;

    public final String reason;

    public final HashMap headers;

    public final byte[] body;

    public HttpResponse(
        int code,
        String reason,
        HashMap headers,
        byte[] body
    ) {
        // Only reason is checked for null; headers and body may be null.
        Intrinsics.checkNotNullParameter(reason, "reason");
        this.code = code;
        this.reason = reason;
        this.headers = headers;
        this.body = body;
    }
}
