package http;

import java.io.IOException;

/** The answer of an HttpClient2 request, on the client's own thread. */
public interface HttpCallback {
    void onResponse(HttpResponse response) throws IOException;

    void onFailure(IOException e);
}
