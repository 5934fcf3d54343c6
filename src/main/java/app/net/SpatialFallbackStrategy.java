/*
 * A stateless strategy that acts as an ErrorStrategy, a trusted-web-activity launch fallback, a
 * spatial rule factory and several functional interfaces, forwarding each call to a static helper.
 * Its span names carry only the feed name and a request description. They leave out the
 * destination host that ConsumerFallbackStrategy adds. There are seven shared instances, and with
 * no fields they differ only by identity.
 */
package app.net;

import android.content.Context;

import androidx.appcompat.widget.s0;

import browser.BrowserIntent;

import com.google.androidbrowserhelper.trusted.TwaLauncher;
import com.graphhopper.routing.util.spatialrules.SpatialRule;
import com.graphhopper.routing.util.spatialrules.SpatialRuleFactory;

import functions.DoubleToIntFunctions;
import functions.IntUnaryOperators;
import functions.ObjLongConsumers;
import functions.ToLongBiFunctions;

import java.util.List;

import monitor.Tracer;

import org.apache.commons.lang3.function.FailableDoubleToIntFunction;
import org.apache.commons.lang3.function.FailableIntUnaryOperator;
import org.apache.commons.lang3.function.FailableObjLongConsumer;
import org.apache.commons.lang3.function.FailableToLongBiFunction;
import org.apache.http.HttpRequest;
import org.apache.http.client.HttpClient;

public final class SpatialFallbackStrategy implements ErrorStrategy, TwaLauncher.FallbackStrategy, SpatialRuleFactory, FailableDoubleToIntFunction, FailableIntUnaryOperator, FailableObjLongConsumer, FailableToLongBiFunction {

	public final static SpatialFallbackStrategy SPATIAL_FALLBACK_1 = new SpatialFallbackStrategy();
	public final static SpatialFallbackStrategy SPATIAL_FALLBACK_2 = new SpatialFallbackStrategy();
	public final static SpatialFallbackStrategy SPATIAL_FALLBACK_3 = new SpatialFallbackStrategy();
	public final static SpatialFallbackStrategy SPATIAL_FALLBACK_4 = new SpatialFallbackStrategy();
	public final static SpatialFallbackStrategy SPATIAL_FALLBACK_5 = new SpatialFallbackStrategy();
	public final static SpatialFallbackStrategy SPATIAL_FALLBACK_6 = new SpatialFallbackStrategy();
	public final static SpatialFallbackStrategy SPATIAL_FALLBACK_7 = new SpatialFallbackStrategy();

	@Override
	public void accept(Object object, long value) {
		// The object and the long are passed through in order.
		ObjLongConsumers.accept(object, value);
	}

	@Override
	public FailableIntUnaryOperator andThen(FailableIntUnaryOperator failableIntUnaryOperator) {
		// Composition passes this instance and the next operator to the helper, which builds the
		// composed operator.
		return IntUnaryOperators.andThen(this, failableIntUnaryOperator);
	}

	@Override
	public int applyAsInt(double d) {
		// The applyAsInt overloads are chosen by argument type: a double comes here, and an int
		// goes to the unary operator below.
		return DoubleToIntFunctions.applyAsInt(d);
	}

	@Override
	public int applyAsInt(int value) {
		return IntUnaryOperators.applyAsInt(value);
	}

	@Override
	public long applyAsLong(Object object, Object object2) {
		// Both objects are passed to the helper in their given order.
		return ToLongBiFunctions.applyAsLong(object, object2);
	}

	@Override
	public String buildRequestUrl(String feedName, HttpRequest request) {
		int ignored = RequestNames.marker;
		// There are two parts, feed name and request description. With FeedRequestExecutor the
		// first is always "gtfs-realtime-feed-loader". Because no host lookup happens, a request
		// without a destination does not throw here.
		String[] parts = {feedName, RequestNames.describe(request)};
		// The qualifier is the HttpClient interface name, the same one ConsumerFallbackStrategy
		// uses.
		return Tracer.spanName(HttpClient.class.getName(), parts);
	}

	@Override
	public FailableIntUnaryOperator compose(FailableIntUnaryOperator failableIntUnaryOperator) {
		return IntUnaryOperators.compose(this, failableIntUnaryOperator);
	}

	@Override
	public SpatialRule createSpatialRule(String country, List borderRules) {
		// The country and border rules go through unchanged. The raw List gives callers no
		// compile-time check on its elements.
		return com.graphhopper.routing.util.spatialrules.a_2.a(country, borderRules);
	}

	@Override
	public String fallbackOnError(String feedName, Exception exception) {
		// The returned string is the event text FeedRequestExecutor emits before rethrowing.
		return s0.a(feedName, exception);
	}

	@Override
	public void launch(Context context, BrowserIntent customTabsIntent, String browserPackageName, Runnable r) {
		// This calls a different TwaLauncher helper from ConsumerFallbackStrategy.launch with the
		// same arguments. Swapping the strategy therefore changes the launch path.
		TwaLauncher.b(context, customTabsIntent, browserPackageName, r);
	}
	

}
