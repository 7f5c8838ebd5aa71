/*
 * Shares text or a photo to Facebook through the Session/Request SDK, keeping all state in static
 * fields so callers set it up once with start and then use the static entry points. share and
 * shareImage run their session work in a runnable given to PostCallback.postToMainThread. They
 * reuse the active session when it is open, or open a new one for reading, then hand off to
 * postToWall or publishPhoto. Those send a request whose callback retries once after a
 * reauthentication or permission error and otherwise reports through FacebookCallback with the
 * caller's id. The activity lifecycle methods forward to a UiLifecycleHelper when start created
 * one.
 */
package com.telvinix.facebook;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.facebook.FacebookRequestError;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.telvinix.GoogleMarketAppDetails;
import com.telvinix.PostCallback;
import com.telvinix.Utils;
import com.telvinix.diag.Log;

import java.util.ArrayList;
import java.util.Arrays;

public class ShareToFacebook {
    private static final String[] READ_PERMISSIONS = new String[]{"user_photos", "photo_upload"};

    /**
     * Requested as publish permissions when a post fails with a PERMISSION error.
     */
    static final String[] PUBLISH_PERMISSIONS = new String[]{"publish_actions", "publish_stream"};

    private static String imageToPost;

    private static String messageToPost;

    /**
     * Created by start only when sIsAppInstalled is true; otherwise it stays null.
     */
    private static UiLifecycleHelper sHelper;

    static Activity sActivity;

    private static final String TAG = "facebook";

    private static final String APP_PACKAGE_NAME = "com.facebook.katana";

    public static boolean sIsAppInstalled;

    /**
     * Starts true; allowPost changes it and isFacebookAppInstalled returns it, so it decides
     * sIsAppInstalled.
     */
    private static boolean sIsAllowed = true;

    private static boolean sImagePostFlag = false;

    /**
     * Supplies postToMainThread, which every share path uses; start must set it before any share
     * call, or those calls throw a NullPointerException.
     */
    private static PostCallback sPostCallback;

    /**
     * Shared by all runnables and request callbacks; share and shareImage reassign it, and an
     * AUTHENTICATION_REOPEN_SESSION error closes and clears it before retrying.
     */
    static Session sSession = null;

    /**
     * May be null; the request callbacks check it before reporting.
     */
    static FacebookCallback sFacebookCallback = null;

    public static void start(Activity activity, String appId, PostCallback postCallback, FacebookCallback facebookCallback) {
        sActivity = activity;
        sPostCallback = postCallback;
        sFacebookCallback = facebookCallback;

        // isFacebookAppInstalled returns sIsAllowed, so allowPost must run before start for the
        // flag to affect whether the helper is built.
        sIsAppInstalled = isFacebookAppInstalled();

        if (sIsAppInstalled == true) {
            sHelper = new UiLifecycleHelper(sActivity, new Session.StatusCallback() {
                @Override
                public void call(Session session, SessionState state, Exception exception) {

                    Log.e(TAG, "UI helper callback. Session: " + session.toString());
                }
            });
        }
    }

    /**
     * Like onResume, these forwarders check sHelper for null, as start leaves it null when
     * sIsAppInstalled is false.
     */
    public static void onCreate(Bundle savedInstance) {
        if (sHelper != null) {
            sHelper.onCreate(savedInstance);
        }
    }

    public static void onResume() {
        if (sHelper != null) {
            sHelper.onResume();
        }
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (sHelper != null) {
            sHelper.onActivityResult(requestCode, resultCode, data);
        }
    }

    public static void onSaveInstanceState(Bundle outState) {
        if (sHelper != null) {
            sHelper.onSaveInstanceState(outState);
        }
    }

    public static void onPause() {
        if (sHelper != null) {
            sHelper.onPause();
        }
    }

    public static void onDestroy() {
        if (sHelper != null) {
            sHelper.onDestroy();
        }
    }

    public static void openMarketPage() {
        // Acts only when the flag is false; after launching the market-page task it re-reads the
        // flag, which yields the current sIsAllowed value.
        if (sIsAppInstalled == false) {
            new GoogleMarketAppDetails(sActivity, APP_PACKAGE_NAME).execute();
            sIsAppInstalled = isFacebookAppInstalled();
        }
    }

    public static void setMessageText(String text) {
        messageToPost = text;
    }

    public static void setImagePath(String path) {
        imageToPost = path;
    }

    /**
     * Uses the text from setMessageText with id 0; if setMessageText was never called, the message
     * is null.
     */
    public static void share() {
        share(messageToPost, 0);
    }

    public static void share(final String message, final int id) {
        Log.e(TAG, "Share message.");
        sPostCallback.postToMainThread(new Runnable() {
            @Override
            public void run() {
                sSession = Session.getActiveSession();
                if (sSession != null)
                    Log.e(TAG, "Open session. " + sSession.toString());

                // An OPENED or OPENED_TOKEN_UPDATED session is reused as is; any other state, or
                // no session, leads to a new one.
                if (sSession != null && (sSession.getState() == SessionState.OPENED || sSession.getState() == SessionState.OPENED_TOKEN_UPDATED)) {
                    postToWall(message, id, false);
                } else {
                    // The new session is made active before opening so that later getActiveSession
                    // calls, including a retry through share, find it.
                    sSession = new Session.Builder(sActivity).build();
                    Session.setActiveSession(sSession);

                    sSession.openForRead(new Session.OpenRequest(sActivity)
                            .setCallback(new Session.StatusCallback() {
                                @Override
                                public void call(Session session, SessionState state, Exception exception) {
                                    Log.e(TAG, "After open callback. Session: " + session.toString());
                                    if (state == SessionState.OPENED || state == SessionState.OPENED_TOKEN_UPDATED) {
                                        // The callback unregisters itself before posting, so a
                                        // later state change of this session does not post the
                                        // message again.
                                        sSession.removeCallback(this);
                                        postToWall(message, id, false);
                                    }
                                }
                            }));
                }
            }
        });
    }

    public static void shareImage(final String path, final String message, final int id) {
        // When the flag is false nothing happens and sFacebookCallback is not called.
        if (sIsAppInstalled) {
            Log.e(TAG, "Share. Set text");
            Log.w(TAG, "Path: " + path + " Message: " + message);

            Log.e(TAG, "Share image.");
            sPostCallback.postToMainThread(new Runnable() {
                @Override
                public void run() {
                    sSession = Session.getActiveSession();
                    if (sSession != null)
                        Log.e(TAG, "Open session. " + sSession.toString());

                    if (sSession != null && (sSession.getState() == SessionState.OPENED || sSession.getState() == SessionState.OPENED_TOKEN_UPDATED)) {
                        // Same session handling as share, but the open session goes to
                        // publishPhoto with the image path.
                        publishPhoto(path, message, id, false);

                    } else {
                        sSession = new Session.Builder(sActivity).build();
                        Session.setActiveSession(sSession);

                        sSession.openForRead(new Session.OpenRequest(sActivity)
                                .setCallback(new Session.StatusCallback() {
                                    @Override
                                    public void call(Session session, SessionState state, Exception exception) {
                                        Log.e(TAG, "After open callback. Session: " + session.toString());
                                        if (state == SessionState.OPENED || state == SessionState.OPENED_TOKEN_UPDATED) {
                                            sSession.removeCallback(this);
                                            publishPhoto(path, message, id, false);
                                        }
                                    }
                                }));
                    }
                }
            });
        }
    }

    /**
     * isSecondAttempt marks a retry: any error on a retry ends the flow silently, which limits
     * retries to one.
     */
    public static void postToWall(final String message, final int id, final boolean isSecondAttempt) {
        sPostCallback.postToMainThread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "Try to post on the wall");

                // With no session, nothing is sent and no callback fires.
                if (sSession != null) {
                    Log.d(TAG, "Session: " + sSession.toString());
                    Request req = Request.newStatusUpdateRequest(sSession, message, new Request.Callback() {
                        @Override
                        public void onCompleted(Response response) {
                            Log.d(TAG, "Response: " + response.toString());
                            FacebookRequestError error = response.getError();


                            if (error != null) {
                                // On a retry, errors are dropped without calling
                                // sFacebookCallback.
                                if (isSecondAttempt == true)
                                    return;
                                // The session needs reauthentication, so it is closed and cleared
                                // and share opens a new one; share calls postToWall with
                                // isSecondAttempt false, so this path does not count as the single
                                // retry.
                                if (error.getCategory() == FacebookRequestError.Category.AUTHENTICATION_REOPEN_SESSION) {
                                    sSession.close();
                                    sSession = null;
                                    share(message, id);
                                    return;
                                } else if (error.getCategory() == FacebookRequestError.Category.PERMISSION) {


                                    Log.d(TAG, "Try to get new permissons");
                                    Session.NewPermissionsRequest newPermissionsRequest
                                            = new Session.NewPermissionsRequest(sActivity,
                                            new ArrayList<String>(Arrays.asList(PUBLISH_PERMISSIONS)));

                                    // The added callback fires on the session's next state change,
                                    // removes itself, and posts again with isSecondAttempt true.
                                    sSession.addCallback(new Session.StatusCallback() {
                                        @Override
                                        public void call(Session session, SessionState state, Exception exception) {
                                            Log.d(TAG, "Request callback: " + session.toString());
                                            sSession.removeCallback(this);
                                            postToWall(message, id, true);
                                        }
                                    });
                                    sSession.requestNewPublishPermissions(newPermissionsRequest);
                                    return;
                                }
                            }

                            // Reached on success and on error categories other than the two
                            // handled above.
                            if (sFacebookCallback != null) {
                                sFacebookCallback.onMessageShared(id);
                            }
                        }
                    });


                    // executeAndWait runs the request and blocks the current thread until it
                    // completes.
                    req.executeAndWait();
                }
            }
        });
    }

    static void publishPhoto(final String path, final String message, final int id, final boolean isSecondAttempt) {

        // The bitmap is decoded on the calling thread, before the runnable is posted.
        final Bitmap image = Utils.getImageBitmap(path, sActivity.getApplicationContext());

        // If the image cannot be loaded, this falls back to a text-only share of the same message
        // and id.
        if (image == null) {
            share(message, id);
        } else {
            sPostCallback.postToMainThread(new Runnable() {
                public void run() {
                    Request request = Request.newUploadPhotoRequest(sSession, image, new Request.Callback() {
                        @Override
                        public void onCompleted(Response response) {
                            Log.d(TAG, "Response: " + response.toString());
                            FacebookRequestError error = response.getError();
                            if (error != null) {
                                if (isSecondAttempt == true)
                                    return;
                                if (error.getCategory() == FacebookRequestError.Category.AUTHENTICATION_REOPEN_SESSION) {
                                    sSession.close();
                                    sSession = null;
                                    share(message, id);
                                    return;
                                } else if (error.getCategory() == FacebookRequestError.Category.PERMISSION) {


                                    Log.d(TAG, "Try to get new permissons");
                                    Session.NewPermissionsRequest newPermissionsRequest
                                            = new Session.NewPermissionsRequest(sActivity,
                                            new ArrayList<String>(Arrays.asList(PUBLISH_PERMISSIONS)));

                                    sSession.addCallback(new Session.StatusCallback() {
                                        @Override
                                        public void call(Session session, SessionState state, Exception exception) {
                                            Log.d(TAG, "Request callback: " + session.toString());
                                            sSession.removeCallback(this);
                                            // After the permission request, the retry posts the
                                            // text through postToWall, not the photo.
                                            postToWall(message, id, true);
                                        }
                                    });
                                    sSession.requestNewPublishPermissions(newPermissionsRequest);
                                    return;
                                }
                            }
                            if (sFacebookCallback != null) {
                                sFacebookCallback.onMessageShared(id);
                            }
                        }
                    });

                    // The caption goes into the request's parameter bundle under "message" before
                    // the request runs.
                    Bundle params = request.getParameters();
                    params.putString("message", message);

                    request.executeAndWait();
                }
            });
        }
    }

    /**
     * Sets the flag that isFacebookAppInstalled reports; call it before start for it to affect the
     * helper setup.
     */
    public static void allowPost(boolean isAllowed) {
        sIsAllowed = isAllowed;
    }

    /**
     * Returns sIsAllowed as set by allowPost, which is true by default.
     */
    public static boolean isFacebookAppInstalled() {
        return sIsAllowed;
    }
}
