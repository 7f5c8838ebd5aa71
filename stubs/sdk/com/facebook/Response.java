/* Stand-in for the Facebook Android SDK (com.facebook): the answer to a Graph request.
 * Not the vendor's code. */
package com.facebook;

/**
 * Carries no Graph object, unlike the SDK's Response.
 */
public class Response {
    private final Request request;
    private final FacebookRequestError error;

    Response(Request request, FacebookRequestError error) {
        this.request = request;
        this.error = error;
    }

    public FacebookRequestError getError() {
        return error;
    }

    public Request getRequest() {
        return request;
    }

    @Override
    public String toString() {
        return "{Response: request: " + request + ", error: " + error + "}";
    }
}
