// Stand-in for the xUtils 2 library class of the same name, written from the app's callers.
package com.lidroid.xutils.http;

/** A successful reply: the body text for send, the written file for download. */
public class ResponseInfo<T> {

    public final T result;

    ResponseInfo(T result) {
        this.result = result;
    }
}
