/*
 * Checks the bridge's graph calls after logging in a user who holds publish_actions. api answers
 * GET and POST with the response JSON on nativeResponseCallback and passes POST parameters of
 * mixed types, and uploadPhoto reads a local file URL and posts it as a photo. Error bodies come
 * back as the response data of that same callback.
 */
package com.selvinex.facebook;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;
import org.junit.Test;

public class GraphTest extends BridgeTest {

    private String logIn() throws Exception {
        // addUser returns the new user's id, used below to check who the graph answers for.
        String id = facebook.addUser("Ann", "TOKEN", "publish_actions");
        logIn("TOKEN", null);
        return id;
    }

    @Test
    public void apiGetsAndPostsThroughTheGraph() throws Exception {
        String id = logIn();
        service.api("me", "GET", null, 10L);
        JSONObject me = new JSONObject((String) await("nativeResponseCallback", 10L).data);
        assertEquals(id + " Ann", me.get("id") + " " + me.get("name"));

        // Non-string parameters pass through the map-to-Bundle conversion, so the String[] reaches
        // the post joined as "a,b".
        service.api("me/feed", "POST", map("message", "hi", "count", 3, "shared", true,
                "tags", new String[] {"a", "b"}), 11L);
        String postId = new JSONObject((String) await("nativeResponseCallback", 11L).data).getString("id");
        JSONObject post = facebook.get(postId);
        assertEquals("hi 3 true a,b", post.get("message") + " " + post.get("count") + " "
                + post.get("shared") + " " + post.get("tags"));

        // A lowercase method name works as well as GET.
        service.api(postId, "get", null, 12L);
        assertEquals(id, new JSONObject((String) await("nativeResponseCallback", 12L).data)
                .getJSONObject("from").getString("id"));

        service.api("nowhere", "GET", null, 13L);
        // An unknown path answers with the graph's error body passed through unchanged as the
        // response data.
        assertEquals("{\"error\":{\"code\":803,\"subcode\":-1,\"message\": \"Unknown path components: \\/v2.2\\/nowhere\"}}",
                await("nativeResponseCallback", 13L).data);
    }

    @Test
    public void uploadedPhotoIsFetchedByItsNewId() throws Exception {
        logIn();
        File png = File.createTempFile("photo", ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // A 4 by 3 PNG is written so the uploaded photo's width can be checked as 4.
            Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        service.uploadPhoto("file://" + png.getPath(), 14L);
        JSONObject photo = new JSONObject((String) await("nativeResponseCallback", 14L).data);
        assertEquals(4, photo.getInt("width"));
        assertEquals(photo.toString(), facebook.get(photo.getString("id")).toString());

        File text = File.createTempFile("note", ".txt");
        // The new temp file is empty text, so it can't be decoded as an image and the error
        // message names its file URL.
        service.uploadPhoto("file://" + text.getPath(), 15L);
        assertEquals("Can't decode file: file://" + text.getPath(), new JSONObject((String) await("nativeResponseCallback", 15L).data)
                .getJSONObject("error").getString("message"));
    }
}
