/*
 * Sends asynchronous requests to one server with a fixed Authorization header. sendRequest appends
 * the path to baseUrl, passes the address through HttpRequestHelper.route and enqueues the call on
 * the shared OkHttpClient. Results reach the HttpCallback on an OkHttp worker thread, either as an
 * HttpResponse of status code and body or as the IOException.
 */
package http;

import com.cyrotia.utils.hotels.HttpRequestHelper;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Requests to one server (the call's OpenVidu server) with one Authorization header; each answer
 * goes to its callback. The server's address goes through HttpRequestHelper.route.
 */
public final class HttpClient2 {
    public final OkHttpClient httpClient = new OkHttpClient();
    public final String baseUrl;
    public final String authorization;

    public HttpClient2(String baseUrl, String authorization) {
        this.baseUrl = baseUrl;
        this.authorization = authorization;
    }

    public void sendRequest(String path, String method, RequestBody body, final HttpCallback callback) {
        // OkHttp rejects a body for GET and HEAD and requires one for POST, PUT and PATCH, so the
        // body must match the method.
        Request request = new Request.Builder()
                .url(HttpRequestHelper.route(baseUrl + path))
                .header("Authorization", authorization)
                .method(method, body)
                .build();
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                callback.onResponse(new HttpResponse(response.code(), response.body()));
            }

            @Override
            public void onFailure(Call call, IOException e) {
                callback.onFailure(e);
            }
        });
    }
}
