// Stand-in for the xUtils 2 library class of the same name, written from the app's callers.
package com.lidroid.xutils.exception;

/** A failed request: the HTTP status code (0 when no reply came) and its message or cause. */
public class HttpException extends Exception {

    private final int exceptionCode;

    public HttpException(int exceptionCode, String msg) {
        super(msg);
        this.exceptionCode = exceptionCode;
    }

    public HttpException(Throwable cause) {
        super(cause);
        this.exceptionCode = 0;
    }

    public int getExceptionCode() {
        return exceptionCode;
    }
}
