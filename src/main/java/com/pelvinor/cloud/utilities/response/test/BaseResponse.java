/*
 * Serves as the common base for server replies that Gson deserializes. code and errMsg come from
 * the JSON keys of the same name, the predicates compare code with fixed strings, and alert turns
 * the code into one dialog.
 */
package com.pelvinor.cloud.utilities.response.test;

import android.app.Activity;

import com.pelvinor.cloud.R;
import com.pelvinor.cloud.customview.MessageDialog;
import com.pelvinor.cloud.utilities.DialogHelper;

import com.google.gson.annotations.SerializedName;

public class BaseResponse {
    @SerializedName("code")
    String code = null;

    @SerializedName("errMsg")
    String errMsg;

    public String getErrMsg() {
        return errMsg;
    }

    boolean isNoResponse() {
        return code == null;
    }

    boolean isUserNoExist() {
        return "02041".equals(code);
    }

    public boolean isRequestSuccessful() {
        return "0".equals(code);
    }

    boolean isRequestTokenExpired() {
        return "02050".equals(code);
    }

    public void alert(Activity activity) {
        MessageDialog alert = new MessageDialog(activity, 1);

        // Checks run in order and the first match wins, so a "0" code reaches the last branch and
        // shows msg_unknown_error.
        if (isRequestTokenExpired()) {
            DialogHelper.showSessionExpired(alert, activity);
        } else if (isUserNoExist()) {
            DialogHelper.showMessageRes(alert, R.string.pswd_user_not_exist);
        } else if (isNoResponse()) {
            DialogHelper.showMessageRes(alert, R.string.msg_no_server);
        } else {
            DialogHelper.showMessageRes(alert, R.string.msg_unknown_error);
        }
    }
}
