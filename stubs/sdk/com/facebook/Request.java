/* Stand-in for the Facebook Android SDK (com.facebook): Graph requests (status post, photo
 * upload). Facebook's servers can't be reached, so executing a request records it (kind, its
 * parameters: "message" = text or caption, "picture" = bitmap) and answers through the caller's
 * callback on the executing thread: success, unless a test asked the next request to fail.
 * Not the vendor's code. */
package com.facebook;

import android.graphics.Bitmap;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class Request {
    public interface Callback {
        void onCompleted(Response response);
    }

    public static final String STATUS = "status";
    public static final String PHOTO = "photo";

    private static final List<Request> sExecuted = new ArrayList<Request>();
    private static FacebookRequestError.Category sFailNext;

    private final Session session;
    private final String kind;
    private final Bundle parameters = new Bundle();
    private final Callback callback;

    private Request(Session session, String kind, Callback callback) {
        this.session = session;
        this.kind = kind;
        this.callback = callback;
    }

    public static Request newStatusUpdateRequest(Session session, String message, Callback callback) {
        Request r = new Request(session, STATUS, callback);
        r.parameters.putString("message", message);
        return r;
    }

    public static Request newUploadPhotoRequest(Session session, Bitmap image, Callback callback) {
        Request r = new Request(session, PHOTO, callback);
        r.parameters.putParcelable("picture", image);
        return r;
    }

    public Bundle getParameters() {
        return parameters;
    }

    public Session getSession() {
        return session;
    }

    /** "status" or "photo". */
    public String getKind() {
        return kind;
    }

    public String getMessage() {
        return parameters.getString("message");
    }

    public boolean hasBitmap() {
        return parameters.getParcelable("picture") != null;
    }

    /**
     * The session is not checked: a closed or null one still succeeds, where the Graph API refuses
     * a post without a valid access token.
     */
    public Response executeAndWait() {
        FacebookRequestError error;
        synchronized (Request.class) {
            sExecuted.add(this);
            error = sFailNext == null ? null : new FacebookRequestError(sFailNext);
            sFailNext = null;
        }
        Response response = new Response(this, error);
        if (callback != null) {
            callback.onCompleted(response);
        }
        return response;
    }

    @Override
    public String toString() {
        return "{Request: " + kind + ", message: " + getMessage() + ", picture: " + hasBitmap() + "}";
    }

    /** Test hook: the next executed request answers with an error of this category (null: none). */
    public static synchronized void failNextWith(FacebookRequestError.Category category) {
        sFailNext = category;
    }

    /** Test hook: requests executed so far, oldest first (a copy). */
    public static synchronized List<Request> getExecuted() {
        return new ArrayList<Request>(sExecuted);
    }

    /** Test hook: forget executed requests and any pending failure. */
    public static synchronized void reset() {
        sExecuted.clear();
        sFailNext = null;
    }
}
