/*
 * Exercises the bridge's web dialogs by acting for their WebViewClients. The apprequests and share
 * feed dialogs are driven with fbconnect redirects. The like dialog is reached through its
 * progress dialog and fed page-finished, redirect, error and SSL callbacks. Results reach the
 * engine as nativeResponseCallback JSON or as nativeLikeDialogCallback booleans, and likeResults
 * collects the booleans so each test can check that exactly one answer was sent.
 */
package com.selvinex.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebViewClient;

import com.ideateca.core.framework.NativeApplication;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

public class DialogTest extends BridgeTest {

    private static final String LIKE_PAGE = "https://like.example/page";

    @Test
    public void dialogsReportTheirValuesOrTheirError() throws Exception {
        initWithAppId();
        service.ui("apprequests", map("message", "hi"), 20L);
        // The URL the dialog first loaded carries the app id from init, and the redirect's query
        // parameters come back as JSON values.
        assertTrue(drivePage("fbconnect://success?request=99&to=7").contains("app_id=123456"));
        JSONObject values = new JSONObject((String) await("nativeResponseCallback", 20L).data);
        assertEquals("99 7", values.get("request") + " " + values.get("to"));

        service.ui("apprequests", map(), 21L);
        drivePage("fbconnect://success?error_code=4201");
        // An error_code in the redirect is reported as code -1 inside the wrapped error JSON, not
        // as 4201.
        assertEquals(-1, new JSONObject((String) await("nativeResponseCallback", 21L).data)
                .getJSONObject("error").getInt("code"));
    }

    @Test
    public void shareDialogUsesTheSessionsToken() throws Exception {
        facebook.addUser("Ann", "TOKEN");
        logIn("TOKEN", null);
        service.showShareDialog(map("link", LIKE_PAGE), 22L);
        // The URL the feed dialog opened must name the feed and carry the logged-in session's
        // token.
        String loaded = drivePage("fbconnect://success?post_id=1_2");
        assertTrue(loaded, loaded.contains("feed") && loaded.contains("access_token=TOKEN"));
        // Only post_id comes back, as a flat JSON object with no wrapper.
        assertEquals("{\"post_id\":\"1_2\"}", await("nativeResponseCallback", 22L).data);
    }

    /** Starts the like dialog as the engine does and finds its view through the progress dialog. */
    private FacebookLikeView likeDialog(long callback) {
        service.likeDialog(LIKE_PAGE, callback);
        // The progress dialog's cancel message holds its cancel listener, whose enclosing instance
        // this$0 is the FacebookLikeView; reading both by reflection reaches the view the bridge
        // created.
        Message cancel = ReflectionHelpers.getField(ShadowDialog.getLatestDialog(), "mCancelMessage");
        return ReflectionHelpers.getField(cancel.obj, "this$0");
    }

    private List<Object> likeResults() {
        List<Object> results = new ArrayList<>();
        for (NativeApplication.Event event : NativeApplication.getInstance().events) {
            if (event.name.equals("nativeLikeDialogCallback")) {
                results.add(event.data);
            }
        }
        return results;
    }

    @Test
    public void likeDialogShowsWhenLoadedAndEndsWithTheLike() throws Exception {
        initWithAppId();
        FacebookLikeView view = likeDialog(30L);
        // Before anything is shown, the view loads the OAuth dialog with the app id and a redirect
        // to the liked page.
        assertTrue(shadowOf(view).getLastLoadedUrl().startsWith(
                "https://www.facebook.com/dialog/oauth?client_id=123456&redirect_uri=https%3A%2F%2Flike.example"));
        WebViewClient client = shadowOf(view).getWebViewClient();
        // The dialog holding the view shows only after its page finishes.
        client.onPageFinished(view, LIKE_PAGE);
        Dialog shown = ShadowDialog.getLatestDialog();
        assertTrue(shown.isShowing());
        assertSame(view, webView(shown.getWindow().getDecorView()));

        // An unlike event leaves the dialog open; only edge.create closes it and reports true.
        client.shouldOverrideUrlLoading(view, "event:edge.remove");
        assertTrue(shown.isShowing());
        client.shouldOverrideUrlLoading(view, "event:edge.create");
        assertFalse(shown.isShowing());
        assertEquals(List.of(true), likeResults());
    }

    @Test
    public void cancelOrLoadErrorsEndTheLikeDialogOnceWithFalse() throws Exception {
        likeDialog(31L);
        // Cancelling the progress dialog answers false once idling has delivered the posted cancel
        // message.
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(false), likeResults());

        NativeApplication.getInstance().events.clear();
        FacebookLikeView view = likeDialog(32L);
        WebViewClient client = shadowOf(view).getWebViewClient();
        // The second load error sends nothing more, so the list still holds a single false.
        client.onReceivedError(view, WebViewClient.ERROR_CONNECT, "down", LIKE_PAGE);
        client.onReceivedError(view, WebViewClient.ERROR_CONNECT, "down", LIKE_PAGE);
        assertEquals(List.of(false), likeResults());

        NativeApplication.getInstance().events.clear();
        view = likeDialog(33L);
        boolean[] cancelled = {false};
        // The SSL error is cancelled rather than proceeded with, and ends the dialog with false.
        shadowOf(view).getWebViewClient().onReceivedSslError(view, new SslErrorHandler() {
            @Override
            public void cancel() {
                cancelled[0] = true;
            }
        }, null);
        assertTrue(cancelled[0]);
        assertEquals(List.of(false), likeResults());
    }

    /**
     * A WebView draws and sizes nothing here: the test sizes it and adds, as its content, a page
     * whose first rows each start with a run of the like button's blue.
     */
    private static void render(FacebookLikeView view, int rows, int runLength) {
        // The 100 by 8 page is painted at even y values 0, 2, 4 and 6, so four rows fill its
        // height with white rows between them.
        Bitmap page = Bitmap.createBitmap(100, 8, Bitmap.Config.ARGB_8888);
        page.eraseColor(Color.WHITE);
        for (int y = 0; y < rows; y++) {
            for (int x = 0; x < runLength; x++) {
                page.setPixel(x, y * 2, Color.rgb(45, 64, 119));
            }
        }
        // Setting the private mRight and mBottom makes the view report 100 by 8 without a layout
        // pass, since its left and top stay 0.
        ReflectionHelpers.setField(View.class, view, "mRight", 100);
        ReflectionHelpers.setField(View.class, view, "mBottom", 8);
        View content = new View(view.getContext());
        content.setBackground(new BitmapDrawable(view.getResources(), page));
        view.addView(content);
        content.layout(0, 0, 100, 8);
    }

    @Test
    public void renderedButtonCountsAsLikedOnlyWithFourRunsLongerThanForty() throws Exception {
        FacebookLikeView view = likeDialog(34L);
        WebViewClient client = shadowOf(view).getWebViewClient();
        client.onPageFinished(view, LIKE_PAGE);
        Dialog shown = ShadowDialog.getLatestDialog();

        // Four runs of exactly 40 pixels are not longer than forty, so this render is not counted
        // as liked.
        render(view, 4, 40);
        client.shouldOverrideUrlLoading(view, "event:xfbml.render");
        // Runs of 60 are long enough, but three rows are too few, so the dialog stays open with no
        // answer.
        render(view, 3, 60);
        client.shouldOverrideUrlLoading(view, "event:xfbml.render");
        assertTrue(shown.isShowing());
        assertEquals(List.of(), likeResults());

        // Four runs of 41 meet both limits, closing the dialog with true.
        render(view, 4, 41);
        client.shouldOverrideUrlLoading(view, "event:xfbml.render");
        assertFalse(shown.isShowing());
        assertEquals(List.of(true), likeResults());
    }
}
