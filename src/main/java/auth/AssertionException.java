/*
 * Why a login assertion could not be had: a discovery code (499 cancelled, 1001 bad reply, 1005
 * timeout, or the host's own) and the HTTP status the host reported.
 */
package auth;

public final class AssertionException extends RuntimeException {
    private final int code;
    private final int httpStatus;

    public AssertionException(int code, int httpStatus) {
        super("login assertion failed: code=" + code + " status=" + httpStatus);
        this.code = code;
        this.httpStatus = httpStatus;
    }

    public int getCode() {
        return code;
    }

    public int getHttpStatus() {
        return httpStatus;
    }
}
