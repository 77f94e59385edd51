/*
 * Drives PickerActivity end to end. showPicker logs Ann in with three friends, asks the bridge for
 * the picker, and builds the activity from the intent the main activity started with request code
 * 1. The tests click rows and Done, back out, or stop the facebook object so loading fails. They
 * then hand the picker's result to service.handleContent as onActivityResult would, and check the
 * nativeResponseCallback JSON for the callback pointer.
 */
package com.selvinex.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.facebook.android.R;
import com.facebook.model.GraphUser;
import com.ideateca.core.framework.NativeApplication;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

public class PickerTest extends BridgeTest {

    private ActivityController<PickerActivity> showPicker(long callback) throws Exception {
        String me = facebook.addUser("Ann", "TOKEN");
        for (String name : new String[] {"Bob", "Cid", "Dee"}) {
            // Each friend gets its own token, and addFriends links the new user to Ann's id.
            facebook.addFriends(me, facebook.addUser(name, "TOKEN_" + name));
        }
        logIn("TOKEN", null);
        service.showFriendPicker(callback);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // Request code 1 is the one handleContent later recognises as the picker's.
        assertEquals(1, started.requestCode);
        assertEquals(PickerActivity.FRIEND_PICKER, started.intent.getData());
        // Built from the very intent the bridge started, so its extras reach the fragment.
        return Robolectric.buildActivity(PickerActivity.class, started.intent).setup();
    }

    /** The rows of the picker's list that show friends. */
    private static List<Integer> friendRows(ListView list) {
        List<Integer> rows = new ArrayList<>();
        for (int row = 0; row < list.getAdapter().getCount(); row++) {
            // Only GraphUser items are kept, so any other rows the adapter returns are skipped.
            if (list.getAdapter().getItem(row) instanceof GraphUser) {
                rows.add(row);
            }
        }
        return rows;
    }

    @Test
    public void chosenFriendsReachTheEngineOnce() throws Exception {
        PickerActivity picker = showPicker(40L).get();
        ListView list = picker.findViewById(R.id.com_facebook_picker_list_view);
        // The friend list loads in the background, so the looper is pumped until friend rows
        // appear.
        idleUntil(() -> !friendRows(list).isEmpty());
        List<Integer> rows = friendRows(list);
        assertEquals(3, rows.size());
        // The first and third rows select two of the three friends; their names depend on list
        // order, so the check below compares sets.
        list.performItemClick(null, rows.get(0), 0);
        list.performItemClick(null, rows.get(2), 0);
        picker.findViewById(R.id.com_facebook_picker_done_button).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        Intent result = shadowOf(picker).getResultIntent();
        // The same result is handed in twice, and the event count below shows the second call
        // sends nothing more.
        service.handleContent(1, Activity.RESULT_OK, result);
        service.handleContent(1, Activity.RESULT_OK, result);
        JSONArray chosen = new JSONObject((String) await("nativeResponseCallback", 40L).data).getJSONArray("data");
        assertEquals(Set.of("Bob", "Dee"), Set.of(chosen.getJSONObject(0).get("name"), chosen.getJSONObject(1).get("name")));
        assertEquals(1, NativeApplication.getInstance().events.stream().filter(e -> e.pointer == 40L).count());
    }

    @Test
    public void backingOutOrAFailedLoadAnswersAnError() throws Exception {
        ActivityController<PickerActivity> picker = showPicker(41L);
        // Backing out finishes with RESULT_CANCELED without going through finishWith, so there is
        // no result extra, and the bridge answers with the user-cancel error JSON.
        picker.get().onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(picker.get()).getResultCode());
        service.handleContent(1, Activity.RESULT_CANCELED, shadowOf(picker.get()).getResultIntent());
        assertEquals("{\"error\":{\"code\":-1,\"message\":\"Operation canceled by the user\"}}",
                await("nativeResponseCallback", 41L).data);

        // With the facebook object stopped the friend load fails, so the picker finishes by itself
        // through its error listener, carrying the exception's JSON.
        facebook.stop();
        service.showFriendPicker(42L);
        picker = Robolectric.buildActivity(PickerActivity.class,
                shadowOf(activity).getNextStartedActivityForResult().intent).setup();
        idleUntil(picker.get()::isFinishing);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(picker.get()).getResultCode());
        service.handleContent(1, Activity.RESULT_CANCELED, shadowOf(picker.get()).getResultIntent());
        String error = new JSONObject((String) await("nativeResponseCallback", 42L).data)
                .getJSONObject("error").getString("message");
        // The message begins with a java. class name taken from the exception.
        assertTrue(error, error.startsWith("java."));
    }

    @Test
    public void otherRequestCodesGoToTheSessionAndNothingBeforeInit() {
        // Before init handleContent returns false even for the picker's code; after init an
        // unknown code 7 also gives false.
        assertFalse(service.handleContent(1, Activity.RESULT_OK, null));
        initWithAppId();
        assertFalse(service.handleContent(7, Activity.RESULT_OK, null));
    }
}
