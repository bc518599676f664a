// Stand-in for the xUtils 2 library class of the same name, written from the app's callers.
package com.lidroid.xutils.http.client;

public class HttpRequest {

    /** The request methods the app sends. */
    public enum HttpMethod {
        GET, POST
    }
}
