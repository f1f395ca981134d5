/*
 * Handles the device-list reply. It makes BaseResponse's code predicates public and repeats its
 * alert chain unchanged: token expired, then user missing, then no code, then unknown error.
 * devices maps to a nested type that declares no fields, so any keys inside it are dropped.
 */
package com.pelvinor.cloud.utilities.response.test;

import android.app.Activity;

import com.pelvinor.cloud.R;
import com.pelvinor.cloud.customview.MessageDialog;
import com.pelvinor.cloud.utilities.DialogHelper;

import com.google.gson.annotations.SerializedName;

public class DeviceListResponse extends BaseResponse {

    @Override
    public boolean isNoResponse() {
        return code == null;
    }

    @Override
    public boolean isUserNoExist() {
        return "02041".equals(code);
    }

    @Override
    public boolean isRequestSuccessful() {
        return "0".equals(code);
    }

    @Override
    public boolean isRequestTokenExpired() {
        return "02050".equals(code);
    }

    @Override
    public void alert(Activity activity) {
        MessageDialog alert = new MessageDialog(activity, 1);

        // Follows the same order as BaseResponse.alert, so a "0" code also ends at
        // msg_unknown_error.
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

    /**
     * Gives the same result as isRequestSuccessful: true only for "0", and false for null.
     */
    public boolean isValid() {
        return code != null && code.equals("0");
    }

    @SerializedName("devices")
    public DeviceListData devices;

    public class DeviceListData {
    }
}
