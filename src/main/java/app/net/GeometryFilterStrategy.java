/*
 * A stateless strategy that serves as an ErrorStrategy, as a vector-tile geometry filter and as
 * several functional interfaces, forwarding each call to a static helper. Unlike the other
 * strategies here, it builds no parts array for span names. Instead it delegates the whole name to
 * RequestNames.formatName. There are six shared instances, and with no fields they differ only by
 * identity.
 */
package app.net;

import androidx.appcompat.widget.s0;

import com.graphhopper.resources.MVTResource;
import com.wdtinc.mapbox_vector_tile.adapt.jts.IGeometryFilter;

import functions.BiConsumers;
import functions.DoubleConsumers;
import functions.DoubleUnaryOperators;
import functions.IntFunctions;
import functions.LongToDoubleFunctions;

import org.apache.commons.lang3.function.FailableBiConsumer;
import org.apache.commons.lang3.function.FailableDoubleConsumer;
import org.apache.commons.lang3.function.FailableDoubleUnaryOperator;
import org.apache.commons.lang3.function.FailableIntFunction;
import org.apache.commons.lang3.function.FailableLongToDoubleFunction;
import org.apache.http.HttpRequest;
import org.locationtech.jts.geom.Geometry;

public final class GeometryFilterStrategy implements ErrorStrategy, IGeometryFilter, FailableBiConsumer, FailableDoubleConsumer, FailableDoubleUnaryOperator, FailableIntFunction, FailableLongToDoubleFunction {
	public final static GeometryFilterStrategy GEOMETRY_FILTER_1 = new GeometryFilterStrategy();
	public final static GeometryFilterStrategy GEOMETRY_FILTER_2 = new GeometryFilterStrategy();
	public final static GeometryFilterStrategy GEOMETRY_FILTER_3 = new GeometryFilterStrategy();
	public final static GeometryFilterStrategy GEOMETRY_FILTER_4 = new GeometryFilterStrategy();
	public final static GeometryFilterStrategy GEOMETRY_FILTER_5 = new GeometryFilterStrategy();
	public final static GeometryFilterStrategy GEOMETRY_FILTER_6 = new GeometryFilterStrategy();

	@Override
	public String fallbackOnError(String feedName, Exception exception) {
		// The returned string is the event text FeedRequestExecutor emits before it rethrows.
		return s0.a(feedName, exception);
	}

	@Override
	public void accept(double value) {
		DoubleConsumers.accept(value);
	}

	@Override
	public void accept(Object first, Object second) {
		// The two arguments are passed through in order, first then second.
		BiConsumers.accept(first, second);
	}

	@Override
	public boolean accept(Geometry geom) {
		// The helper's boolean is returned unchanged, and under IGeometryFilter true keeps the
		// geometry. No filtering logic lives in this class.
		return MVTResource.a(geom);
	}

	@Override
	public FailableBiConsumer andThen(FailableBiConsumer after) {
		// The andThen overloads differ only by interface type. The compiler picks one from the
		// declared type of the argument.
		return BiConsumers.andThen(this, after);
	}

	@Override
	public FailableDoubleConsumer andThen(FailableDoubleConsumer after) {
		return DoubleConsumers.andThen(this, after);
	}

	@Override
	public FailableDoubleUnaryOperator andThen(FailableDoubleUnaryOperator failableDoubleUnaryOperator) {
		return DoubleUnaryOperators.andThen(this, failableDoubleUnaryOperator);
	}

	@Override
	public Object apply(int value) {
		// Returns whatever the helper builds for the int. Callers get an untyped Object because
		// the interface is used raw.
		return IntFunctions.apply(value);
	}

	@Override
	public double applyAsDouble(double d) {
		// This overload takes a double and is the unary operator.
		return DoubleUnaryOperators.applyAsDouble(d);
	}

	@Override
	public double applyAsDouble(long value) {
		// Overload resolution sends long arguments here rather than to the double version above.
		return LongToDoubleFunctions.applyAsDouble(value);
	}

	@Override
	public String buildRequestUrl(String feedName, HttpRequest request) {
		// Both the feed name and the request go into formatName. The exact layout is decided
		// there, not here.
		return RequestNames.formatName(feedName, request);
	}

	@Override
	public FailableDoubleUnaryOperator compose(FailableDoubleUnaryOperator failableDoubleUnaryOperator) {
		// compose passes this instance and the other operator to the helper, the mirror of andThen
		// above.
		return DoubleUnaryOperators.compose(this, failableDoubleUnaryOperator);
	}

}
