/*
 * Holds one HTTP reply as its status code and its OkHttp response body, both fixed when it is
 * built.
 */
package http;

import okhttp3.ResponseBody;

/** A server's answer to an HttpClient2 request: its status and body. */
public final class HttpResponse {
    public final int code;
    public final ResponseBody body;

    public HttpResponse(int code, ResponseBody body) {
        this.code = code;
        this.body = body;
    }
}
