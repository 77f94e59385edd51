package com.selvinex.facebook;

import android.os.Bundle;

import com.facebook.FacebookRequestError;
import com.facebook.Session;
import com.facebook.SessionState;
import com.ideateca.core.util.Log;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class FacebookUtils {

	public static int fromFBSessionStateToInt(SessionState state) {
		// An open session maps to 0, a session holding a loaded token maps to 1, and every other
		// state maps to 2.
		return (state.isOpened()) ? 0 : state
				.equals(SessionState.CREATED_TOKEN_LOADED) ? 1 : 2;
	}

	public static HashMap<String, Object> fromFBSessionToDictionary(
			Session session, SessionState state, String userJSON) {
		HashMap<String, Object> sessionData = new HashMap<String, Object>();
		sessionData.put("state", FacebookUtils.fromFBSessionStateToInt(state));
		String accessToken = session.getAccessToken();
		// Missing values get neutral defaults, an empty token and 0 for the expiry, so callers
		// always find both keys.
		sessionData.put("accessToken", (accessToken == null) ? "" : accessToken);
		Date expirationDate = session.getExpirationDate();
		sessionData.put("expirationDate",
				(expirationDate == null) ? 0L : expirationDate.getTime());
		if (userJSON != null)
			sessionData.put("user", userJSON);

		List<String> permissions = session.getPermissions();

		// An absent permission list becomes an empty array, so the key is always present.
		sessionData.put("permissions", (permissions == null) ? new String[0]
				: permissions.toArray());

		return sessionData;

	}

	public static String makeJSONError(int code, String message,
			boolean withErrorParameter) {
		// The message is quoted as a JSON string. The text is then parsed again, and a failed parse
		// gives null.
		String error = "{\"code\":" + code + ",\"message\":"
				+ JSONObject.quote(String.valueOf(message)) + "}";
		if (withErrorParameter)
			error = "{\"error\":" + error + "}";
		return FacebookUtils.verifyJSONString(error);
	}

	public static String fromExceptionToJSON(Exception error,
			boolean withErrorParameter) {
		// A null error gives null, not a JSON string.
		if (error == null)
			return null;
		String exceptionJSON = "{\"code\": -1, \"message\":"
				+ JSONObject.quote(String.valueOf(error.getLocalizedMessage())) + "}";
		if (withErrorParameter)
			exceptionJSON = "{\"error\":" + exceptionJSON + "}";

		return FacebookUtils.verifyJSONString(exceptionJSON);

	}

	public static String fromFacebookRequestErrorToJSON(
			FacebookRequestError error, boolean wrapped) {
		if (error == null)
			return null;
		// This string is returned as built and is never passed through verifyJSONString, so the
		// message is quoted as a JSON string.
		String errorJSON = "{\"code\":" + error.getErrorCode()
				+ ",\"subcode\":" + error.getSubErrorCode() + ",\"message\": "
				+ JSONObject.quote(String.valueOf(error.getErrorMessage())) + "}";
		if (wrapped)
			errorJSON = "{\"error\":" + errorJSON + "}";

		return errorJSON;

	}

	/**
	 * Returns the text re-serialized by JSONObject, or null when it cannot be parsed.
	 */
	public static String verifyJSONString(String str) {
		String result = null;

		try {
			JSONObject obj = new JSONObject(str);
			result = obj.toString();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return result;
	}

	/**
	 * Conversor from HashMap<String,Object> to Bundle
	 * 
	 * @param params
	 *            the hashmap with the bundle data
	 * @return the converted bundle or null if params is null
	 */
	public static Bundle fromHashmapToBundle(HashMap<String, Object> params) {
		if (params == null)
			return null;


        Bundle bundle = new Bundle();
        for (String key:params.keySet()){
            Object next = params.get(key);
            // A null value in the map would throw here.
            Class<?> clazz = next.getClass();
            // Arrays of objects or primitives are read element by element. The elements are joined
            // with commas into one string, for example {"a","b"} becomes "a,b".
            if (clazz.isArray()){
            	int length = Array.getLength(next);
                StringBuilder sb = new StringBuilder();
                for (int i=0; i<length; i++){
                    sb.append(Array.get(next, i).toString());
                    if (i<length - 1){
                    	sb.append(",");
                    }                        
                }
                bundle.putString(key,sb.toString());
            }else if (clazz==String.class){
            	bundle.putString(key, (String) next);
            }else if (clazz==Double.class){
            	bundle.putDouble(key, (Double) next);
            }else if (clazz==Float.class){
            	bundle.putFloat(key, (Float) next);
            }else if (clazz==Integer.class){
            	bundle.putInt(key, (Integer) next);
            }else if (clazz==Byte.class){
            	bundle.putByte(key, (Byte) next);
            }else if (clazz==Boolean.class){
            	bundle.putBoolean(key, (Boolean) next);
            }else if (clazz==Long.class){
            	bundle.putLong(key, (Long) next);
            }else if (clazz==Short.class){
            	bundle.putShort(key, (Short) next);
            }else if (next instanceof Serializable){
            	bundle.putSerializable(key, (Serializable) next);
            }else {
            	// Types that are not matched are logged and left out of the bundle, and the
            	// conversion carries on.
            	Log.log(Log.LogLevel.IDTK_LOG_ERROR, 
            			"Could not parse facebook parameter of type" + next.getClass().getName());
            }
        }
       
        return bundle; 
	}

	/**
	 * Conversor from Bundle to HashMap<String,Object>
	 * 
	 * @param bundle
	 *            the bundle with the data
	 * @return the converted hashmap with the bundle content
	 */
	public static HashMap<String, Object> bundleToHashmap(Bundle bundle) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		Iterator<String> it = bundle.keySet().iterator();
		while (it.hasNext()) {
			String key = it.next();
			params.put(key, bundle.get(key));
		}
		return params;
	}


	public static String fromBundleToJSON(Bundle params) {
		String result = "{";
		int len = params.size();
		int counter = 0;

		for (String key : params.keySet()) {
			Object value = params.get(key);
			// Keys and values are quoted as JSON strings, a null value as "null". The parse in
			// verifyJSONString then normalizes the result, or gives null if it fails.
			result += JSONObject.quote(key) + " : " + JSONObject.quote(String.valueOf(value))
					+ ((counter < len - 1) ? ", " : "");
			++counter;
		}
		result += "}";
		return FacebookUtils.verifyJSONString(result);
	}
}
