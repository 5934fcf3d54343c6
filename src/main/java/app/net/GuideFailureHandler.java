/*
 * A stateless handler that serves Firebase component setup, Play Core task failures, Apache HTTP
 * retry decisions and the ErrorStrategy naming used around feed requests. Failures reported
 * through onFailure are logged and sent as analytics data under the key RequestToGooglePlayFailed.
 * HTTP requests are never retried. Registrar processing returns the registrar's own component
 * list, and version extraction expects its argument to be an Android Context.
 */
package app.net;

import android.content.Context;

import androidx.appcompat.widget.s0;

import com.google.android.play.core.tasks.OnFailureListener;
import com.google.firebase.FirebaseCommonRegistrar;
import com.google.firebase.components.ComponentRegistrar;
import com.google.firebase.components.ComponentRegistrarProcessor;
import com.google.firebase.platforminfo.LibraryVersionComponent;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;
import com.cyrotia.audioguide.ui.activities.hotels.HotelInfoHotelAndCityEnterActivity;

import functions.DoubleUnaryOperators;
import functions.LongToIntFunctions;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

import log.Logger;

import org.apache.commons.lang3.function.FailableDoubleUnaryOperator;
import org.apache.commons.lang3.function.FailableLongToIntFunction;
import org.apache.http.HttpRequest;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.protocol.HttpContext;

import retry.RetryHandlers;

public final class GuideFailureHandler implements ErrorStrategy, LibraryVersionComponent.VersionExtractor, ComponentRegistrarProcessor, OnFailureListener, HttpRequestRetryHandler, FailableDoubleUnaryOperator, FailableLongToIntFunction {
	public final static GuideFailureHandler GUIDE_FAILURE_1 = new GuideFailureHandler();
	public final static GuideFailureHandler GUIDE_FAILURE_2 = new GuideFailureHandler();
	public final static GuideFailureHandler GUIDE_FAILURE_3 = new GuideFailureHandler();
	public final static GuideFailureHandler GUIDE_FAILURE_4 = new GuideFailureHandler();
	public final static GuideFailureHandler GUIDE_FAILURE_5 = new GuideFailureHandler();
	public final static GuideFailureHandler GUIDE_FAILURE_6 = new GuideFailureHandler();

	@Override
	public String fallbackOnError(String feedName, Exception exception) {
		// The returned string is the event text FeedRequestExecutor emits before rethrowing.
		return s0.a(feedName, exception);
	}

	@Override
	public FailableDoubleUnaryOperator andThen(FailableDoubleUnaryOperator failableDoubleUnaryOperator) {
		return DoubleUnaryOperators.andThen(this, failableDoubleUnaryOperator);
	}

	@Override
	public double applyAsDouble(double d) {
		// This calls DoubleUnaryOperators.apply, not the applyAsDouble helper that
		// GeometryFilterStrategy uses.
		return DoubleUnaryOperators.apply(d);
	}

	@Override
	public int applyAsInt(long value) {
		// The long is handed to the helper as is. Narrowing to int, if any, happens there.
		return LongToIntFunctions.applyAsInt(value);
	}

	@Override
	public String buildRequestUrl(String feedName, HttpRequest request) {
		// Span names use formatFullName, unlike GeometryFilterStrategy, which uses formatName.
		return RequestNames.formatFullName(feedName, request);
	}

	@Override
	public FailableDoubleUnaryOperator compose(FailableDoubleUnaryOperator failableDoubleUnaryOperator) {
		return DoubleUnaryOperators.compose(this, failableDoubleUnaryOperator);
	}

	@Override
	public String extract(Object obj) {
		// The cast throws ClassCastException if the object passed in is not a Context.
		return FirebaseCommonRegistrar.b((Context) obj);
	}

	@Override
	public void onFailure(Exception exception) {
		boolean dataReady = HotelInfoHotelAndCityEnterActivity.dataReady;

		// The log tag names the hotel entry activity, so these failures appear under that screen's
		// tag.
		Logger.error("HotelInfoHotelAndCityEnterActivity", "Exception!!!", exception);
		HashMap<String, String> hashMap = new HashMap<String, String>();
		// getMessage() may return null. HashMap accepts a null value, so the entry is still sent.
		hashMap.put("RequestToGooglePlayFailed", exception.getMessage());
		AGActionBarActivity.sendAnylogData(hashMap);
	}

	@Override
	public List processRegistrar(ComponentRegistrar componentRegistrar) {
		// Returns the registrar's list without filtering it.
		return componentRegistrar.getComponents();
	}

	/**
	 * Returning false for every exception and every execution count means the client gives up
	 * after the first failed attempt. The IOException then reaches the caller.
	 */
	@Override
	public boolean retryRequest(IOException exception, int executionCount, HttpContext context) {
		GuideFailureHandler handler = RetryHandlers.retryHandler;
		// requests are never retried
		return false;
	}

}
