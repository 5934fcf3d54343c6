/*
 * Immutable pair fixed in the constructor. The body map is kept as the same reference that was
 * passed in, so whoever holds that map can still change it.
 */
package com.cyrotia.audioguide.data.hotels;

import java.util.Map;

/** A server answer as its HTTP status and its JSON object body. */
public class ResponseData {

    private int code;
    private Map<String, Object> body;

    public ResponseData(int code, Map<String, Object> body) {
        this.code = code;
        this.body = body;
    }

    public int getCode() {
        return code;
    }

    public Map<String, Object> getBody() {
        return body;
    }
}
