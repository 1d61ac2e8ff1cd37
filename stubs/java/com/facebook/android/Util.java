// Stand-in for the old Facebook SDK (sign-in service; README), reached only by sns/Facebook, which no route opens:
// nobody is ever signed in here.
package com.facebook.android;

import org.json.JSONException;
import org.json.JSONObject;

public final class Util {
    private Util() {
    }

    /** Parses a Graph response; an "error" object in it becomes a FacebookError. */
    public static JSONObject parseJson(String response) throws JSONException, FacebookError {
        JSONObject json = new JSONObject(response);
        JSONObject error = json.optJSONObject("error");
        if (error != null) {
            throw new FacebookError(error.optString("message"), error.optInt("code"));
        }
        return json;
    }
}
