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
        return code.equals("02041");
    }

    public boolean isRequestSuccessful() {
        return code.equals("0");
    }

    boolean isRequestTokenExpired() {
        return code.equals("02050");
    }

    public void alert(Activity activity) {
        MessageDialog alert = new MessageDialog(activity, 1);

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
