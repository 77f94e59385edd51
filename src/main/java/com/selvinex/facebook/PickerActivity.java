/*
 * Hosts a FriendPickerFragment built from the launching intent's extras, loads its data each time
 * the activity starts, and turns the fragment's two outcomes into an activity result. A picker
 * error finishes with RESULT_CANCELED and the JSON from FacebookUtils.fromExceptionToJSON.
 * Pressing Done collects the inner JSON object of each selected user into a data array and
 * finishes with RESULT_OK. Both paths go through finishWith, so the caller reads the JSON string
 * from the same extra either way.
 */
package com.selvinex.facebook;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.facebook.FacebookException;
import com.facebook.model.GraphUser;
import com.facebook.widget.FriendPickerFragment;
import com.facebook.widget.PickerFragment;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shows the SDK's friend picker for the active session. It answers RESULT_OK with the chosen
 * friends as {"data":[...]} in the extra "friend_picker_result", or RESULT_CANCELED, with the
 * error JSON in that extra when the picker failed.
 */
public class PickerActivity extends FragmentActivity {

    /**
     * PickerTest checks that the intent starting this activity carries this URI as its data.
     */
    public static final Uri FRIEND_PICKER = Uri.parse("picker://friend");
    static final String RESULT_EXTRA = "friend_picker_result";

    private FriendPickerFragment friendPickerFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The intent's extras become the fragment's arguments, so whatever the launcher put there
        // reaches the fragment.
        friendPickerFragment = new FriendPickerFragment(getIntent().getExtras());
        friendPickerFragment.setOnErrorListener(new PickerFragment.OnErrorListener() {
            @Override
            public void onError(PickerFragment<?> fragment, FacebookException error) {
                finishWith(RESULT_CANCELED, FacebookUtils.fromExceptionToJSON(error, true));
            }
        });
        friendPickerFragment.setOnDoneButtonClickedListener(new PickerFragment.OnDoneButtonClickedListener() {
            @Override
            public void onDoneButtonClicked(PickerFragment<?> fragment) {
                // The selection is read only when Done is pressed; with nothing chosen the array
                // stays empty and the result is {"data":[]}.
                JSONArray friends = new JSONArray();
                for (GraphUser user : friendPickerFragment.getSelection()) {
                    friends.put(user.getInnerJSONObject());
                }
                JSONObject result = new JSONObject();
                // The key is a non-null literal and the value a JSONArray, so put has nothing here
                // to reject and the catch only logs.
                try {
                    result.put("data", friends);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                finishWith(RESULT_OK, result.toString());
            }
        });
        // The fragment fills the activity's content view directly, with no layout of its own.
        getSupportFragmentManager().beginTransaction().add(android.R.id.content, friendPickerFragment).commit();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onStart runs after onCreate has added the fragment, so the fragment exists when loading
        // starts; a failed load reaches the error listener above.
        friendPickerFragment.loadData(false);
    }

    private void finishWith(int resultCode, String resultJSON) {
        // The extra is set on both paths, so the receiver can parse the JSON whatever the result
        // code.
        setResult(resultCode, new Intent().putExtra(RESULT_EXTRA, resultJSON));
        finish();
    }
}
