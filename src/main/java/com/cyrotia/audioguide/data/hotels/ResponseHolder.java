/*
 * Pairs a parsed answer with an error code. The one-argument constructor leaves responseCode null,
 * which is how a success reads, and neither field changes after construction.
 */
package com.cyrotia.audioguide.data.hotels;

/** A server answer: the parsed response, or the error code (null when the request succeeded). */
public class ResponseHolder<T> {

    private T response;
    private String responseCode;

    public ResponseHolder(T response) {
        this.response = response;
    }

    public ResponseHolder(T response, String responseCode) {
        this.response = response;
        this.responseCode = responseCode;
    }

    public T getResponse() {
        return response;
    }

    public String getResponseCode() {
        return responseCode;
    }
}
