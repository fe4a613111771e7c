/*
 * An IOException that keeps the HTTP status code as a field, with a message of the form "HTTP
 * <code> <reason>".
 */
package app.shelf;

import kotlin.text.StringsKt;

import java.io.IOException;

public final class HttpException
extends IOException {

    public final int code;

    public HttpException(
        int code,
        String reason
    ) {
        // Trimming removes the trailing space when reason is empty, giving "HTTP 404" rather than
        // "HTTP 404 ".
        super(
            StringsKt.trim((CharSequence) (
                "HTTP "
                    + code
                    + " "
                    + reason
            )).toString()
        );
        this.code = code;
    }
}
