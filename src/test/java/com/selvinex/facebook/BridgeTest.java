/*
 * Base class for the bridge tests here. Before each test it clears the active SDK session and the
 * recorded engine events, grants INTERNET, starts the facebook object, sets up Bunny_WorldActivity
 * and creates an AndroidFacebookService. Helpers then act for the renderer and the engine:
 * idleUntil pumps the main looper while background threads work, await finds an engine event by
 * name and pointer, and drivePage and completeLogin feed a redirect URL to a dialog's or the login
 * page's WebViewClient. logIn chains init, login, completeLogin and await in the order a login
 * needs.
 */
package com.selvinex.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.beltemex.superbunnyworld.Bunny_WorldActivity;
import com.facebook.LoginActivity;
import com.facebook.Session;
import com.ideateca.core.framework.NativeApplication;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import standin.FacebookStandIn;

/** Starts the app and a Facebook stand-in, and does the engine's part for the bridge. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class BridgeTest {

    protected ActivityController<Bunny_WorldActivity> controller;
    protected Bunny_WorldActivity activity;
    protected AndroidFacebookService service;
    protected FacebookStandIn facebook;

    @Before
    public void startApp() throws Exception {
        // The active session and the events list are static and outlive a single test, so clearing
        // them keeps one test's login or callbacks out of the next.
        Session.setActiveSession(null);
        NativeApplication.getInstance().events.clear();
        // Granted before setup, so permission checks made while the app starts already see it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        // Started before the activity so it is ready when setup runs; stopFacebook stops it after
        // each test.
        facebook = FacebookStandIn.start();
        controller = Robolectric.buildActivity(Bunny_WorldActivity.class).setup();
        activity = controller.get();
        service = new AndroidFacebookService();
        // Pointer 42 from this init is where session state changes are reported; SessionTest
        // awaits nativeSessionStateChange for 42.
        service.init(42L);
    }

    @After
    public void stopFacebook() {
        facebook.stop();
    }

    protected void initWithAppId() {
        // The app id 123456 reappears in DialogTest as app_id and client_id in the URLs the
        // dialogs load.
        service.init(map("appId", "123456"));
    }

    protected static HashMap<String, Object> map(Object... keysAndValues) {
        HashMap<String, Object> map = new HashMap<>();
        // Arguments alternate key then value and keys must be Strings; an odd count fails with
        // ArrayIndexOutOfBoundsException on the last key, and a repeated key keeps its last value.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    /** Runs the main looper, while real background threads work, until the condition holds or 5 s pass. */
    protected static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // 500 rounds with a 10 ms sleep give the 5 s cap; on timeout the loop just returns, so
        // callers must check the condition again, as await does.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private static NativeApplication.Event received(String name, long pointer) {
        // Reads the list under its own lock because callbacks may add to it from other threads.
        synchronized (NativeApplication.getInstance().events) {
            for (NativeApplication.Event event : NativeApplication.getInstance().events) {
                // The first match wins, so if a pointer is reused for the same callback name the
                // earliest event is returned.
                if (event.name.equals(name) && event.pointer == pointer) {
                    return event;
                }
            }
        }
        return null;
    }

    /** Runs the main looper until the engine has received the named call for the pointer. */
    protected NativeApplication.Event await(String name, long pointer) throws InterruptedException {
        idleUntil(() -> received(name, pointer) != null);
        // The failure message lists every recorded event to show what did arrive.
        assertNotNull("the engine never received " + name + " for " + pointer + "; it received "
                + NativeApplication.getInstance().events, received(name, pointer));
        return received(name, pointer);
    }

    /** Plays the renderer on the latest dialog's page; returns the URL that the page loaded. */
    protected static String drivePage(String pageUrl) {
        // Searches the view tree of the dialog shown last, so this acts on whichever dialog was
        // opened most recently.
        WebView page = webView(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        // Read before the redirect is fed in, so this is the page the dialog opened rather than
        // the redirect URL.
        String loaded = shadowOf(page).getLastLoadedUrl();
        // Calling shouldOverrideUrlLoading directly plays the page redirecting to pageUrl, which
        // is how the dialog learns its outcome.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, pageUrl);
        return loaded;
    }

    /** Plays the renderer on the login page that the SDK started, then hands its result to the bridge. */
    protected void completeLogin(String pageUrl) throws InterruptedException {
        // The SDK starts LoginActivity for a result from the main activity; the recorded start
        // gives both its intent and its request code.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), started.intent.getComponent().getClassName());
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class, started.intent);
        // Set before setup so the calling package is in place when LoginActivity starts.
        shadowOf(login.get()).setCallingPackage(activity.getPackageName());
        login.setup();
        drivePage(pageUrl);
        // Its result code and intent are read only once the activity is finishing, after it has
        // set them.
        idleUntil(login.get()::isFinishing);
        // The result is handed over the way the app passes onActivityResult, and handleContent
        // must claim it by returning true.
        assertTrue(service.handleContent(started.requestCode, shadowOf(login.get()).getResultCode(),
                shadowOf(login.get()).getResultIntent()));
    }

    /** Logs in through the login page with the token, as the engine asks with callback 5. */
    protected NativeApplication.Event logIn(String token, String scope) throws InterruptedException {
        initWithAppId();
        // Pointer 5 is fixed, so if logIn ran twice in one test, await would return the first
        // answer.
        service.login(map("scope", scope), 5L);
        // The token and a 3600 s lifetime sit in the URL fragment, the shape of a successful login
        // redirect.
        completeLogin("fbconnect://success#access_token=" + token + "&expires_in=3600");
        return await("nativeSessionCallback", 5L);
    }

    protected static WebView webView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        // Depth-first search: the first WebView found in child order is returned, or null when the
        // tree has none.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = webView(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    protected static Map<String, Object> session(NativeApplication.Event event) {
        // Fails with the whole event in the message when the callback carried no session map.
        assertNotNull("no session in " + event, event.data);
        return (Map<String, Object>) event.data;
    }
}
