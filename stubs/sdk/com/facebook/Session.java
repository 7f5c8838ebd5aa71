/* Stand-in for the Facebook Android SDK (com.facebook): the sign-in session. Facebook's app and
 * servers can't be reached, so opening needs no login screen: openForRead goes to OPENING and
 * completes on the main looper (as the real flow does once the login activity returns), moving to
 * OPENED and calling the registered status callbacks; requestNewPublishPermissions likewise adds
 * the permissions and moves to OPENED_TOKEN_UPDATED on the main looper. Not the vendor's code. */
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Session {
    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    public static class Builder {
        /**
         * The context is ignored and no app id is read from the manifest, unlike the SDK.
         */
        public Builder(Context context) {
        }

        public Session build() {
            return new Session();
        }
    }

    public static class OpenRequest {
        StatusCallback callback;

        public OpenRequest(Activity activity) {
        }

        public OpenRequest setCallback(StatusCallback callback) {
            this.callback = callback;
            return this;
        }
    }

    public static class NewPermissionsRequest {
        final List<String> permissions;

        public NewPermissionsRequest(Activity activity, List<String> permissions) {
            this.permissions = new ArrayList<String>(permissions);
        }
    }

    private static Session sActive;
    /** Status callbacks of resumed UiLifecycleHelpers; they follow the active session. */
    static final List<StatusCallback> sHelperCallbacks = new CopyOnWriteArrayList<StatusCallback>();

    private final List<StatusCallback> callbacks = new CopyOnWriteArrayList<StatusCallback>();
    private final List<String> permissions = new CopyOnWriteArrayList<String>();
    private volatile SessionState state = SessionState.CREATED;

    public static synchronized Session getActiveSession() {
        return sActive;
    }

    public static synchronized void setActiveSession(Session session) {
        for (StatusCallback cb : sHelperCallbacks) {
            if (sActive != null) sActive.removeCallback(cb);
            if (session != null) session.addCallback(cb);
        }
        sActive = session;
    }

    public SessionState getState() {
        return state;
    }

    public boolean isOpened() {
        return state == SessionState.OPENED || state == SessionState.OPENED_TOKEN_UPDATED;
    }

    public List<String> getPermissions() {
        return Collections.unmodifiableList(new ArrayList<String>(permissions));
    }

    public void addCallback(StatusCallback callback) {
        if (callback != null && !callbacks.contains(callback)) callbacks.add(callback);
    }

    public void removeCallback(StatusCallback callback) {
        callbacks.remove(callback);
    }

    public void openForRead(OpenRequest request) {
        if (state != SessionState.CREATED) {
            throw new UnsupportedOperationException("Session: open on a session that is " + state);
        }
        addCallback(request.callback);
        state = SessionState.OPENING;
        moveLater(SessionState.OPENED, null);
    }

    public void requestNewPublishPermissions(NewPermissionsRequest request) {
        if (!isOpened()) {
            throw new UnsupportedOperationException("Session: permissions asked on a session that is " + state);
        }
        // Always grants: the user can't decline here, unlike the SDK, where refused permissions
        // are left out.
        moveLater(SessionState.OPENED_TOKEN_UPDATED, request.permissions);
    }

    public void close() {
        if (state == SessionState.CLOSED) return;
        state = SessionState.CLOSED;
        final List<StatusCallback> now = new ArrayList<StatusCallback>(callbacks);
        main().post(new Runnable() {
            @Override
            public void run() {
                for (StatusCallback cb : now) cb.call(Session.this, SessionState.CLOSED, null);
            }
        });
    }

    /** On the main looper: unless closed meanwhile, grant the permissions, enter the state, call back. */
    private void moveLater(final SessionState to, final List<String> granted) {
        main().post(new Runnable() {
            @Override
            public void run() {
                if (state == SessionState.CLOSED) return;
                if (granted != null) {
                    for (String p : granted) if (!permissions.contains(p)) permissions.add(p);
                }
                state = to;
                for (StatusCallback cb : callbacks) cb.call(Session.this, to, null);
            }
        });
    }

    private static Handler main() {
        return new Handler(Looper.getMainLooper());
    }

    @Override
    public String toString() {
        return "{Session state:" + state + ", permissions:" + permissions + "}";
    }
}
