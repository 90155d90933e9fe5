/*
 * A failed live API call: code is the HTTP status, or the API's own code when it refused a request
 * it answered.
 */
package http;

import java.io.IOException;

public final class HttpException extends IOException {
    private final int code;

    public HttpException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
