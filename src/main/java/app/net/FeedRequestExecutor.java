/*
 * Wraps Apache HttpCore request execution in a tracing span. For each request it starts a span
 * named by the ErrorStrategy and runs the normal exchange. On an HTTP or I/O failure it emits an
 * event whose text comes from the same strategy, then rethrows the exception.
 */
package app.net;

import java.io.IOException;

import monitor.Span;
import monitor.Tracer;

import org.apache.http.HttpClientConnection;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestExecutor;

public final class FeedRequestExecutor extends HttpRequestExecutor {
	public final Tracer feedLoader;
	public final String feedName;
	public final ErrorStrategy errorStrategy;

	public FeedRequestExecutor(Tracer feedLoader, ErrorStrategy errorStrategy){
		// 3000 is HttpRequestExecutor's wait-for-continue timeout, in milliseconds.
		super(3000);
		this.feedLoader = feedLoader;
		// The feed name is fixed for every instance and is passed to both strategy calls.
		this.feedName = "gtfs-realtime-feed-loader";
		this.errorStrategy = errorStrategy;
	}

    public HttpResponse execute(HttpRequest request, HttpClientConnection connection, HttpContext context) throws HttpException, IOException {
		Span value = this.feedLoader.startSpan(errorStrategy.buildRequestUrl(feedName, request));
        Span.Scope scope = new Span.Scope(value, value.context);
        HttpResponse response;
        try {
            response = super.execute(request, connection, context);
        } catch (HttpException | IOException ex) {
            // The event is emitted before the rethrow, so the failure is recorded even when the
            // caller handles the exception.
            this.feedLoader.event(errorStrategy.fallbackOnError(feedName, ex)).emit();
            throw ex;
        } finally {
            // Closing in finally ends the scope whether the request succeeds or fails.
            scope.close();
        }

        return response;
    }

}
