package app.shelf;

import java.io.IOException;

public final class HttpException
extends IOException {

    public final int code;

    public HttpException(
        int code,
        String reason
    ) {
        // The message is built from "HTTP", the code and the reason. code also stays available as
        // a field.
        super(
            q.e_2.E(
                "HTTP "
                    + code
                    + " "
                    + reason
            ).toString()
        );
        this.code = code;
    }
}
