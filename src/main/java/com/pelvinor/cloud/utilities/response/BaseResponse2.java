/*
 * Wraps a raw server reply. The constructor parses it with JsonParser, keeps the result in json, reads
 * "code", and clears ok on any exception. Subclasses call super first and build their own lists
 * only when isSuccess holds, reading fields through getJson and getString. showError picks a
 * dialog message from the code; subclasses override it to check their own codes first and then
 * fall back here.
 */
package com.pelvinor.cloud.utilities.response;

import android.app.Activity;

import com.pelvinor.cloud.R;
import com.pelvinor.cloud.customview.MessageDialog;
import com.pelvinor.cloud.utilities.DialogHelper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class BaseResponse2 {
    String code;
    /**
     * Starts true and is cleared only when parsing or reading a field throws. Every code check
     * tests ok first, because code stays unset when the constructor fails.
     */
    boolean ok = true;
    private JsonObject json;
    private String raw = "";

    public BaseResponse2(String content) {
        raw = content;
        try {
            json = new JsonParser().parse(content).getAsJsonObject();
            code = getString("code");
            // The errMsg value is read and discarded. If this read throws, ok is still cleared
            // even though code is already set.
            getString("errMsg");
        } catch (Exception e) {
            ok = false;
        }
    }

    private boolean isRawEmpty() {
        return raw.isEmpty();
    }

    private boolean isSessionInvalid() {
        return ok && code.equals("02050");
    }

    private boolean isUserNotFound() {
        return ok && code.equals("02041");
    }

    public String getCode() {
        return code;
    }

    JsonObject getJson() {
        return json;
    }

    public boolean isSuccess() {
        return ok && code.equals("0");
    }

    /**
     * Needs json to be set, so call it only after a successful parse. It falls back to an empty
     * string when json.has(field) is false.
     */
    String getString(String field) {
        if (json.has(field)) {
            return json.get(field).getAsString();
        }
        return "";
    }

    /**
     * Checks run in priority order: session code, then user code, then an empty raw reply, then a
     * generic message. A non-empty reply that failed to parse reaches the generic branch.
     */
    public void showError(Activity activity) {
        MessageDialog messageDialog = new MessageDialog(activity, 1);
        if (isSessionInvalid()) {
            DialogHelper.showSessionExpired(messageDialog, activity);
        } else if (isUserNotFound()) {
            DialogHelper.showMessageRes(messageDialog, R.string.pswd_user_not_exist);
        } else if (isRawEmpty()) {
            DialogHelper.showMessageRes(messageDialog, R.string.msg_no_server);
        } else {
            DialogHelper.showMessageRes(messageDialog, R.string.msg_unknown_error);
        }
    }
}
