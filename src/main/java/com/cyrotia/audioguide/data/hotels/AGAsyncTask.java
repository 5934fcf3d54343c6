/*
 * Subclasses supply only doInBackground, which turns an array of P into one R.
 */
package com.cyrotia.audioguide.data.hotels;

/** A request that a screen runs off the main thread; its result comes back to the screen's onPostExecute. */
public abstract class AGAsyncTask<P, Pr, R> {

    public abstract R doInBackground(P[] params);
}
