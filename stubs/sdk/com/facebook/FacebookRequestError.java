/* Stand-in for the Facebook Android SDK (com.facebook): the error a Graph request answers with.
 * Built only through Request.failNextWith. Not the vendor's code. */
package com.facebook;

/**
 * Only a category; the SDK's error also carries a code and message.
 */
public class FacebookRequestError {
    public enum Category {
        AUTHENTICATION_RETRY, AUTHENTICATION_REOPEN_SESSION, PERMISSION, SERVER, THROTTLING, OTHER, BAD_REQUEST, CLIENT
    }

    private final Category category;

    FacebookRequestError(Category category) {
        this.category = category;
    }

    public Category getCategory() {
        return category;
    }

    @Override
    public String toString() {
        return "{FacebookRequestError: category: " + category + "}";
    }
}
