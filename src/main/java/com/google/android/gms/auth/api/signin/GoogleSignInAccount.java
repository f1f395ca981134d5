/*
 * A Google account that has signed in to the app, as stored in JSON by the sign-in store.
 */
package com.google.android.gms.auth.api.signin;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleSignInAccount {
    private final String email;

    private GoogleSignInAccount(String email) {
        this.email = email;
    }

    /** Reads an account from its JSON text; text that is not a JSON object throws. */
    public static GoogleSignInAccount fromJson(String json) throws JSONException {
        JSONObject object = new JSONObject(json);
        return new GoogleSignInAccount(object.optString("email", null));
    }

    /** The account's e-mail address, or null when it was not stored. */
    public String getEmail() {
        return email;
    }
}
