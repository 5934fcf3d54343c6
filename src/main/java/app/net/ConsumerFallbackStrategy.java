/*
 * A stateless strategy object that serves several callback interfaces at once, and each of its
 * methods forwards to a static helper. As an ErrorStrategy it supplies two things to
 * FeedRequestExecutor: the span name started before a request is sent, and the event text emitted
 * when that request fails. Its span name is built from three parts: the feed name, the request's
 * destination host and a request description. The launch callback and the functional-interface
 * methods keep no state and pass their arguments straight through.
 */
package app.net;

import android.content.Context;

import androidx.appcompat.widget.s0;

import browser.BrowserIntent;

import com.google.androidbrowserhelper.trusted.TwaLauncher;

import functions.Consumers;
import functions.DoubleToLongFunctions;
import functions.IntConsumers;
import functions.IntUnaryOperators;
import functions.ToLongFunctions;

import monitor.Tracer;

import org.apache.commons.lang3.function.FailableConsumer;
import org.apache.commons.lang3.function.FailableDoubleToLongFunction;
import org.apache.commons.lang3.function.FailableIntConsumer;
import org.apache.commons.lang3.function.FailableIntUnaryOperator;
import org.apache.commons.lang3.function.FailableToLongFunction;
import org.apache.http.HttpRequest;
import org.apache.http.client.HttpClient;

public final class ConsumerFallbackStrategy implements ErrorStrategy, TwaLauncher.FallbackStrategy, FailableConsumer, FailableDoubleToLongFunction, FailableIntConsumer, FailableIntUnaryOperator, FailableToLongFunction {

	/**
	 * The class has no fields, so these six instances behave identically and differ only by
	 * identity.
	 */
	public final static ConsumerFallbackStrategy CONSUMER_FALLBACK_1 = new ConsumerFallbackStrategy();
	public final static ConsumerFallbackStrategy CONSUMER_FALLBACK_2 = new ConsumerFallbackStrategy();
	public final static ConsumerFallbackStrategy CONSUMER_FALLBACK_3 = new ConsumerFallbackStrategy();
	public final static ConsumerFallbackStrategy CONSUMER_FALLBACK_4 = new ConsumerFallbackStrategy();
	public final static ConsumerFallbackStrategy CONSUMER_FALLBACK_5 = new ConsumerFallbackStrategy();
	public final static ConsumerFallbackStrategy CONSUMER_FALLBACK_6 = new ConsumerFallbackStrategy();

	@Override
	public void accept(int value) {
		IntConsumers.accept(value);
	}

	@Override
	public void accept(Object value) {
		Consumers.accept(value);
	}

	@Override
	public FailableConsumer andThen(FailableConsumer after) {
		// Each andThen overload hands this instance and the next step to the helper that matches
		// its interface, which builds the composed function.
		return Consumers.andThen(this, after);
	}

	@Override
	public FailableIntConsumer andThen(FailableIntConsumer after) {
		return IntConsumers.andThen(this, after);
	}

	@Override
	public FailableIntUnaryOperator andThen(FailableIntUnaryOperator failableIntUnaryOperator) {
		return IntUnaryOperators.andThen(this, failableIntUnaryOperator);
	}

	@Override
	public int applyAsInt(int value) {
		return IntUnaryOperators.apply(value);
	}

	@Override
	public long applyAsLong(double value) {
		return DoubleToLongFunctions.applyAsLong(value);
	}

	@Override
	public long applyAsLong(Object value) {
		return ToLongFunctions.applyAsLong(value);
	}

	@Override
	public String buildRequestUrl(String feedName, HttpRequest request) {
		int ignored = RequestNames.marker;
		// The parts go in this order: feed name, destination host, request description. With
		// FeedRequestExecutor the first part is always "gtfs-realtime-feed-loader". A null
		// destination would throw NullPointerException on getHost().
		String[] parts = {feedName, RequestNames.destination(request).getHost(), RequestNames.describe(request)};
		// The qualifier is the name of the HttpClient interface,
		// "org.apache.http.client.HttpClient", and not the feed name.
		return Tracer.spanName(HttpClient.class.getName(), parts);
	}

	@Override
	public FailableIntUnaryOperator compose(FailableIntUnaryOperator failableIntUnaryOperator) {
		return IntUnaryOperators.compose(this, failableIntUnaryOperator);
	}

	@Override
	public String fallbackOnError(String feedName, Exception exception) {
		// The returned string becomes the event FeedRequestExecutor emits on failure. That caller
		// rethrows the exception afterwards, so this method only shapes the report and does not
		// recover.
		return s0.a(feedName, exception);
	}

	@Override
	public void launch(Context context, BrowserIntent customTabsIntent, String browserPackageName, Runnable r) {
		// All four arguments, including the callback r, are forwarded unchanged.
		TwaLauncher.e(context, customTabsIntent, browserPackageName, r);
	}

}
