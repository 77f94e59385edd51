/*
 * Connects a native engine to the Facebook Android SDK. Native code calls the public methods with
 * long callback pointers, and asynchronous results return as JSON strings or session maps through
 * the native methods, always posted via NativeApplication.processEvent. init(long) runs first to
 * capture the native object and activity, then init(HashMap) sets the application ID; without that
 * ID most entry points answer with a "Service not initialized" error. SDK work mostly runs on the
 * UI thread via runOnUiThread, all of it sharing the one active Session that getSession rebuilds
 * when absent or closed. The profile JSON fetched when a session opens is cached and attached to
 * later session reports.
 */
package com.selvinex.facebook;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.facebook.SharedPreferencesTokenCachingStrategy;
import com.facebook.model.GraphUser;
import com.facebook.widget.WebDialog;
import com.ideateca.core.framework.NativeApplication;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class AndroidFacebookService {

    public static final Uri ATTRIBUTION_ID_CONTENT_URI = Uri.parse("content://com.facebook.katana.provider.AttributionIdProvider");
    public static final String ATTRIBUTION_ID_COLUMN_NAME = "aid";
    /**
     * Request code that showFriendPicker passes to startActivityForResult; handleContent uses it
     * to separate picker results from results meant for the Facebook session.
     */
    private static final int FRIENDS_PICKER_REQUEST_CODE = 1;

    /**
     * Raw JSON of the user profile, set when an opened session's /me request completes and cleared
     * when a session reports a non-open state without an exception; login, getFacebookSession and
     * permission replies include it.
     */
    private String userJSON;

    private Activity activity;
    /**
     * Set by init(HashMap); while null, isInitialized is false and the guarded entry points reply
     * with an error instead of touching the session.
     */
    String applicationID = null;
    /**
     * Pointer of the pending friend-picker request; zero means nothing is waiting, and it is reset
     * to zero after the result is delivered. A second showFriendPicker call overwrites it.
     */
    private long friendPickerCallbackPtr = 0;
    /**
     * Native object passed to every nativeSessionStateChange report, unlike the per-request
     * callback pointers.
     */
    private long nativeThisPtr = 0;


    /**
     * Stores the native object and takes the current activity, which session builders, dialogs and
     * runOnUiThread calls later use.
     */
    public void init(long thisPtr) {
        nativeThisPtr = thisPtr;
        activity = NativeApplication.getInstance().getActivity();
    }

    /**
     * Clearing applicationID makes the guarded calls report "not initialized" until init(HashMap)
     * runs again.
     */
    public void end() {
        activity = null;
        applicationID = null;
    }

    private boolean isInitialized() {
        return applicationID != null;
    }

    /**
     * Status listener registered by the latest init or login open request; it is removed before a
     * new open request so an older listener does not also report on the shared session.
     */
    private Session.StatusCallback statusCallback = null;

    /**
     * A closed session cannot be reopened, so a new one is built with tokens cached in
     * SharedPreferences; synchronized so two threads cannot each build and install their own
     * session.
     */
    synchronized private Session getSession() {

        Session session = Session.getActiveSession();
        if (session == null || session.isClosed()) {
            session = new Session.Builder(activity).setApplicationId(applicationID).setTokenCachingStrategy(new SharedPreferencesTokenCachingStrategy(activity)).build();
            Session.setActiveSession(session);
        }

        return session;
    }

    /**
     * Guard for calls whose callback expects a response string; on failure the error is queued to
     * that callback and the caller must stop.
     */
    private boolean checkInitialized(final long callbackPtr) {

        if (!isInitialized()) {
            NativeApplication.getInstance().processEvent(new Runnable() {
                @Override
                public void run() {
                    nativeResponseCallback(callbackPtr, FacebookUtils.makeJSONError(0, "Service not initialized", true));
                }
            });
            return false;
        }
        return true;
    }

    /**
     * Same guard for calls answered through nativeSessionCallback, which gets a null session map
     * along with the error.
     */
    private boolean checkInitializedForNativeSessionCallback(final long callbackPtr) {
        if (!isInitialized()) {
            NativeApplication.getInstance().processEvent(new Runnable() {
                @Override
                public void run() {
                    nativeSessionCallback(callbackPtr, null, FacebookUtils.makeJSONError(0, "Service not initialized", false));
                }
            });
            return false;
        }
        return true;
    }

    /**
     * Routes an activity result. Picker results are turned into JSON for the waiting picker
     * callback and always return true; other request codes go to the session so SDK login and
     * permission screens can finish. Returns false before init.
     */
    public boolean handleContent(int requestCode, int resultCode, Intent data) {

        if (!isInitialized()) return false;

        if (requestCode == FRIENDS_PICKER_REQUEST_CODE) {
            String responseJSON = null;

            // OK without a "friend_picker_result" string sends an empty data list; canceled
            // without one sends an error with code -1. Any other result code leaves responseJSON
            // null, and null is what reaches the callback.
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    Bundle extras = data.getExtras();
                    responseJSON = extras.getString("friend_picker_result");
                }

                if (responseJSON == null) {
                    responseJSON = FacebookUtils.verifyJSONString("{\"data\":[]}");
                }
            } else if (resultCode == Activity.RESULT_CANCELED) {
                if (data != null) {
                    Bundle extras = data.getExtras();
                    responseJSON = extras.getString("friend_picker_result");
                }
                if (responseJSON == null) {
                    responseJSON = FacebookUtils.verifyJSONString("{ error : { code : -1, message: \"Operation canceled by the user\"} }");
                }
            }
            // The pointer is cleared inside the runnable, after the callback, so each picker
            // request is answered once.
            if (friendPickerCallbackPtr > 0) {
                final String resJSON = responseJSON;
                NativeApplication.getInstance().processEvent(new Runnable() {
                    @Override
                    public void run() {
                        nativeResponseCallback(friendPickerCallbackPtr, resJSON);
                        friendPickerCallbackPtr = 0;
                    }
                });

            }
            return true;
        } else {

            // Session.onActivityResult decides whether the result belonged to it and supplies the
            // return value.
            Session session = getSession();
            return session.onActivityResult(activity, requestCode, resultCode, data);
        }
    }


    /**
     * Requires a map holding "appId". The active session is reused only if it has the same
     * application ID; otherwise a new one is installed. A cached token (CREATED_TOKEN_LOADED)
     * triggers a silent open; an already open session is reported at once; other states report
     * nothing.
     */
    public void init(HashMap<String, Object> data) {
        if (data == null) {
            throw new IllegalArgumentException("The given data is not a hashmap.");
        }

        applicationID = (String)data.get("appId");
        if (applicationID == null) {
            throw new IllegalArgumentException("No applicationID was provided in the request initialization.");
        }

        Session session = Session.getActiveSession();
        if (session == null || !applicationID.equals(session.getApplicationId())) {
            session = new Session.Builder(activity).setApplicationId(applicationID).setTokenCachingStrategy(new SharedPreferencesTokenCachingStrategy(activity)).build();
            Session.setActiveSession(session);
        }

        if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
            if (statusCallback != null) session.removeCallback(statusCallback);
            Session.OpenRequest request = new Session.OpenRequest(activity);
            request.setLoginBehavior(SessionLoginBehavior.SSO_WITH_FALLBACK);

            statusCallback = new Session.StatusCallback() {
                @Override
                public void call(Session session, SessionState state, Exception exception) {
                    // OPENING is intermediate, so only the final outcome is forwarded; callback 0
                    // because no login request is waiting here.
                    if (!state.equals(SessionState.OPENING)) {
                        processSessionStateChange(session, state, exception, 0);
                    }
                }
            };

            request.setCallback(statusCallback );
            session.openForRead(request);


        } else if (session.isOpened()) {
            SessionState state = session.getState();
            processSessionStateChange(session, state, null, 0);
        }
    }

    /**
     * Sends a session change to nativeSessionStateChange and, when callback is non-zero, to that
     * login callback. With an exception, the error goes out with a map lacking user data; an
     * opened state first fetches the /me profile so the map carries user JSON; any other state
     * clears userJSON.
     */
    private void processSessionStateChange(final Session session,final SessionState state, Exception exception, final long callback) {
        if (exception != null) {
            final String errorJSON = FacebookUtils.fromExceptionToJSON(exception, false);
            final HashMap<String, Object> sessionDic = FacebookUtils.fromFBSessionToDictionary(session, state, null);
            NativeApplication.getInstance().processEvent(new Runnable() {
                @Override
                public void run() {
                    nativeSessionStateChange(nativeThisPtr, sessionDic, errorJSON);
                    if (callback != 0) { //This was a login request
                        nativeSessionCallback(callback, sessionDic, errorJSON);
                    }

                }
            });
        } else if (state.isOpened()) {
            // Fetch the user profile before reporting the opened session.
            Request.executeMeRequestAsync(session, new Request.GraphUserCallback() {
                @Override
                public void onCompleted(GraphUser user, Response response) {
                    // A failed profile request is reported as an error next to the still-opened
                    // session map rather than as a failed login.
                    FacebookRequestError error = response.getError();
                    final String errorJSON = error != null ? FacebookUtils.fromFacebookRequestErrorToJSON(error, false) : null;
                    userJSON = user != null ? user.getInnerJSONObject().toString() : null;
                    final HashMap<String, Object> sessionDic = FacebookUtils.fromFBSessionToDictionary(session, state, userJSON);

                    NativeApplication.getInstance().processEvent(new Runnable() {
                        @Override
                        public void run() {
                            nativeSessionStateChange(nativeThisPtr, sessionDic, errorJSON);
                            if (callback != 0) { //This was a login request
                                nativeSessionCallback(callback, sessionDic, errorJSON);
                            }
                        }
                    });

                }
            });

        } else {
            // Covers states such as closed or login failed without an exception.
            final HashMap<String,Object> sessionDic = FacebookUtils.fromFBSessionToDictionary(session, state, null);
            userJSON = null;

            NativeApplication.getInstance().processEvent(new Runnable() {
                @Override
                public void run() {
                    nativeSessionStateChange(nativeThisPtr, sessionDic, null);
                    if (callback != 0) { //This was a login request
                        // A login that ends in a non-open state without an exception gets neither
                        // session data nor an error.
                        nativeSessionCallback(callback, null, null);
                    }

                }
            });
        }
    }


    /**
     * An open session is answered at once with the cached profile. Otherwise an open request is
     * built with permissions from the comma-separated "scope" option; split does not trim, so
     * "email, user_likes" yields "email" and " user_likes" with a leading space.
     */
    public void login(final HashMap<String, Object> opts, final long callbackPtr) {

        if (!checkInitializedForNativeSessionCallback(callbackPtr)) return;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                Session session = getSession();
                if (session.isOpened()) {
                    NativeApplication.getInstance().processEvent(new Runnable() {
                        @Override
                        public void run() {
                            final HashMap<String, Object> sessionDic = FacebookUtils.fromFBSessionToDictionary(session, session.getState(), userJSON);
                            nativeSessionCallback(callbackPtr, sessionDic, null);
                        }
                    });

                } else {
                    if (statusCallback != null) session.removeCallback(statusCallback );
                    Session.OpenRequest request = new Session.OpenRequest(activity);

                    String requestedPermissionsString = (String)opts.get("scope");
                    if (requestedPermissionsString != null) {
                        List<String> requestedPermissions = Arrays.asList(requestedPermissionsString.split(","));
                        request.setPermissions(requestedPermissions);
                    }

                    request.setLoginBehavior(SessionLoginBehavior.SSO_WITH_FALLBACK);

                    // Mutable holder so the listener can zero the pointer after the first final
                    // state; later state changes then go only to nativeSessionStateChange, not to
                    // a login callback already answered.
                    final class CallbackHolder {
                        long callbackPtr;
                    }

                    final CallbackHolder holder = new CallbackHolder();
                    holder.callbackPtr = callbackPtr;

                    statusCallback = new Session.StatusCallback() {
                        @Override
                        public void call(Session session, SessionState state, Exception exception) {
                            if (!state.equals(SessionState.OPENING)) {
                                processSessionStateChange(session, state, exception, holder.callbackPtr);
                                holder.callbackPtr = 0;
                            }

                        }
                    };
                    request.setCallback(statusCallback);
                    session.openForRead(request);
                }
            }

        });
    }

    /**
     * Closes the session and clears its cached token when it is open, then replies in every case.
     */
    public void logout(final long callbackPtr) {

        if (!checkInitializedForNativeSessionCallback(callbackPtr)) return;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                Session session = getSession();
                if (session != null && session.isOpened()) {
                    session.closeAndClearTokenInformation();
                }

                NativeApplication.getInstance().processEvent(new Runnable() {
                    @Override
                    public void run() {
                        // The map is built with CLOSED explicitly, so the reply states closed even
                        // when the session was never open.
                        HashMap<String,Object> sessionDic = FacebookUtils.fromFBSessionToDictionary(session, SessionState.CLOSED, null);
                        nativeSessionCallback(callbackPtr, sessionDic, null);
                    }
                });
            }
        });
    }

    /**
     * "publish" in any case asks for publish permissions; any other value asks for read
     * permissions. Permissions are comma-separated and untrimmed, as in login. An unopened session
     * gets a "User is not logged in" error with its current state.
     */
    public void requestAdditionalPermissions(final String permissionsType, final String permissions, final long callbackPtr) {

        if (!checkInitializedForNativeSessionCallback(callbackPtr)) return;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                final Session session = getSession();
                if (!session.isOpened()) {
                    NativeApplication.getInstance().processEvent(new Runnable() {
                        @Override
                        public void run() {
                            HashMap<String,Object> sessionDic = FacebookUtils.fromFBSessionToDictionary(session, session.getState(), null);
                            nativeSessionCallback(callbackPtr, sessionDic, FacebookUtils.makeJSONError(0, "User is not logged in", false));
                        }
                    });
                } else {

                    List<String> requestedPermissions = Arrays.asList(permissions.split(","));

                    Session.NewPermissionsRequest request = new Session.NewPermissionsRequest(activity, requestedPermissions);

                    request.setLoginBehavior(SessionLoginBehavior.SSO_WITH_FALLBACK);

                    request.setCallback(new Session.StatusCallback() {
                        @Override
                        public void call(Session session, final SessionState state, Exception exception) {
                            final String errorJSON = exception != null ? FacebookUtils.fromExceptionToJSON(exception, false) : null;

                            NativeApplication.getInstance().processEvent(new Runnable() {
                                @Override
                                public void run() {
                                    // Uses the outer session from getSession, not the listener's
                                    // parameter, together with the state the listener received.
                                    HashMap<String, Object> sessionDic = FacebookUtils.fromFBSessionToDictionary(session, state, userJSON);
                                    nativeSessionCallback(callbackPtr, sessionDic, errorJSON);
                                }
                            });

                        }
                    });

                    if (permissionsType.equalsIgnoreCase("publish")) {
                        session.requestNewPublishPermissions(request);
                    } else {
                        session.requestNewReadPermissions(request);
                    }
                }

            }

        }
        );
    }


    /**
     * Synchronous snapshot for native code, null before init; getSession may build a fresh session
     * if the active one is closed.
     */
    public HashMap getFacebookSession() {
        if (!isInitialized()) return null;
        Session session = getSession();
        return FacebookUtils.fromFBSessionToDictionary(session, session.getState(), userJSON);
    }

    /**
     * Runs a Graph API request on the path openGraph. "get" in any case selects GET and every
     * other value, "delete" included, selects POST. The callback gets the error JSON, else the
     * returned object's JSON, else "{}".
     */
    public void api(final String openGraph, final String httpMethod, final HashMap<String, Object> params, final long callbackDataPtr) {
        if (!checkInitialized(callbackDataPtr)) return;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                Bundle bparams = FacebookUtils.fromHashmapToBundle(params);

                HttpMethod method = httpMethod.equalsIgnoreCase("get") ? HttpMethod.GET : HttpMethod.POST;

                Request request = new Request(getSession(), openGraph, bparams , method,
                        new Request.Callback() {
                            @Override
                            public void onCompleted(Response response) {
                                String resp = "{}";
                                if (response.getError() != null) {
                                   resp = FacebookUtils.fromFacebookRequestErrorToJSON(response.getError(), true);
                                } else if (response.getGraphObject() != null) {
                                    resp = response.getGraphObject().getInnerJSONObject().toString();
                                }

                                final String responseJSON = resp;
                                NativeApplication.getInstance().processEvent(new Runnable() {
                                   @Override
                                   public void run() {
                                       nativeResponseCallback(callbackDataPtr, responseJSON);
                                   }
                                });

                            }
                        }
                );

                request.executeAsync();

            }
        });


    }


    /**
     * Opens the named web dialog with the session when it is open, or with only the application
     * ID, so dialogs also work while logged out. The reply is the error JSON, else the returned
     * values as JSON, else "{}".
     */
    public void ui(final String methodName, final HashMap<String, Object> params, final long callbackPtr) {
        if (!checkInitialized(callbackPtr)) return;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Session session = getSession();

                Bundle parameters = FacebookUtils.fromHashmapToBundle(params);
                WebDialog dialog = null;
                if (session.isOpened()) {
                    dialog = (new WebDialog.Builder(activity, session, methodName, parameters)).build();
                } else {
                    dialog = (new WebDialog.Builder(activity, applicationID, methodName, parameters)).build();
                }

                dialog.setOnCompleteListener(new WebDialog.OnCompleteListener() {
                    @Override
                    public void onComplete(Bundle values, FacebookException error) {
                        String resp = "{}";
                       if (error != null) {
                           resp = FacebookUtils.fromExceptionToJSON(error, true);
                       }
                        else if (values != null) {
                           resp = FacebookUtils.fromBundleToJSON(values);
                       }
                        final String responseJSON = resp;
                        NativeApplication.getInstance().processEvent(new Runnable() {
                            @Override
                            public void run() {
                                nativeResponseCallback(callbackPtr, responseJSON);
                            }
                        });
                    }
                });
                dialog.show();
            }
        });


    }

    /**
     * The share dialog is the "feed" web dialog with the caller's parameters.
     */
    public void showShareDialog(HashMap<String, Object> params, final long callbackPtr) {
        ui("feed", params, callbackPtr);
    }



    public void uploadPhoto(final String filename,final long callbackPtr) {
        if (!checkInitialized(callbackPtr)) return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Session session = getSession();
                String path = filename.replace("file://", "");
                Bitmap image = BitmapFactory.decodeFile(path);
                if (image == null) {
                    NativeApplication.getInstance().processEvent(new Runnable() {
                        @Override
                        public void run() {
                            nativeResponseCallback(callbackPtr, FacebookUtils.makeJSONError(0, "Can't decode file: " + filename, true));
                        }
                    });

                } else {
                    Request request = Request.newUploadPhotoRequest(session, image, new Request.Callback() {
                        @Override
                        public void onCompleted(Response response) {
                            if (response.getError() != null) {
                                final String responseJSON = FacebookUtils.fromFacebookRequestErrorToJSON(response.getError(), true);
                                NativeApplication.getInstance().processEvent(new Runnable() {
                                    @Override
                                    public void run() {
                                        nativeResponseCallback(callbackPtr, responseJSON);
                                    }
                                });

                            } else {
                                // After a successful upload, the new photo's ID is fetched with a
                                // GET through api, which answers the same callback with the photo
                                // object.
                                api(response.getGraphObject().getProperty("id").toString(), "GET", null, callbackPtr );
                            }
                        }
                    });

                    request.executeAsync();
                }
            }
        });

    }

    /**
     * Runs on the calling thread rather than runOnUiThread; the result arrives later through
     * handleContent under FRIENDS_PICKER_REQUEST_CODE.
     */
    public void showFriendPicker(long callbackPtr) {
        if (!checkInitialized(callbackPtr)) return;

        Session session = getSession();
        friendPickerCallbackPtr = callbackPtr;

        Session.setActiveSession(session);
        Intent intent = new Intent();
        intent.setData(PickerActivity.FRIEND_PICKER);
        intent.setClass(activity, PickerActivity.class);

        activity.startActivityForResult(intent, FRIENDS_PICKER_REQUEST_CODE);

    }

    /**
     * Has no initialization guard and takes the activity from NativeApplication instead of the
     * field; applicationID is passed as it stands, null before init.
     */
    public void likeDialog(final String urlWithLikeButton, final long callbackPtr) {
        Activity activity = NativeApplication.getInstance().getActivity();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FacebookLikeView likeView = new FacebookLikeView(activity);
                likeView.show(urlWithLikeButton, applicationID, new FacebookLikeView.Listener() {
                    @Override
                    public void facebookLikeResult(final boolean liked) {
                        NativeApplication.getInstance().processEvent(new Runnable() {
                            @Override
                            public void run() {
                                nativeLikeDialogCallback(callbackPtr, liked);
                            }
                        });
                    }
                });
            }
        });
    }


    /**
     * Entry points into the native engine; each call site in this class runs inside a processEvent
     * runnable.
     */
    private native void nativeSessionStateChange(long thisPtr, HashMap<?,?> sessionData, String errorJSON);
    private native void nativeResponseCallback(long callbackPtr, String response);
    private native void nativeSessionCallback(long callbackPtr, HashMap<?,?> sessionData, String errorJSON);
    private native void nativeLikeDialogCallback(long callbackPtr, boolean liked);


}
