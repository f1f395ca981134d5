/*
 * Gson-mapped server reply holding a status code and a device list, with helpers that test the
 * code and turn a failure into a MessageDialog message. code is filled in from JSON and stays null
 * when the reply has no "code" field.
 */
package com.pelvinor.cloud.beacon;

import android.app.Activity;

import com.pelvinor.cloud.R;
import com.pelvinor.cloud.customview.MessageDialog;
import com.pelvinor.cloud.utilities.DialogHelper;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class DeviceResponse {
    public class DeviceItem {
        @SerializedName("id")
        public String deviceId;
        @SerializedName("mac")
        public String macAddress;
        @SerializedName("type")
        public String deviceType;
        @SerializedName("desc")
        public String description;
        @SerializedName("ibeaconid")
        public String ibeaconId;
        @SerializedName("asignTo")
        public List<Object> assignedTo;
    }

    public class DeviceList {
        @SerializedName("items")
        public List<DeviceItem> items;
    }

    @SerializedName("code")
    private final String code = null;
    @SerializedName("devices")
    public DeviceList devices;

    private boolean isCodeMissing() {
        return code == null;
    }

    private boolean isAuthFailed() {
        return "02050".equals(code);
    }

    private boolean isUserMissing() {
        return "02041".equals(code);
    }

    /**
     * Checks run in this order: "02050" shows the session-expired dialog, "02041" the
     * user-not-exist message, a null code the no-server message, and any other code, "0" included,
     * the unknown-error message.
     */
    public void showError(Activity activity) {
        MessageDialog messageDialog = new MessageDialog(activity, 1);
        if (isAuthFailed()) {
            DialogHelper.showSessionExpired(messageDialog, activity);
            return;
        }
        if (isUserMissing()) {
            DialogHelper.showMessageRes(messageDialog, R.string.pswd_user_not_exist);
            return;
        }
        if (isCodeMissing()) {
            DialogHelper.showMessageRes(messageDialog, R.string.msg_no_server);
            return;
        }
        DialogHelper.showMessageRes(messageDialog, R.string.msg_unknown_error);
    }

    public boolean isSuccess() {
        // isSuccess and isOkay give the same result: true only for the exact string "0", false
        // when code is null.
        return (code != null) && (code.equals("0"));
    }

    public boolean isOkay() {
        return "0".equals(code);
    }
}
