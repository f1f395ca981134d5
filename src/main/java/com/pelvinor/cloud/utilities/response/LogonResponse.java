/*
 * Logon reply that adds its own error codes and a force-change-password flag to BaseResponse2.
 * showError checks the incorrect, invalid and inactive codes first. It defers to the base class
 * for everything else, including session and empty-reply cases.
 */
package com.pelvinor.cloud.utilities.response;

import android.app.Activity;

import com.pelvinor.cloud.R;
import com.pelvinor.cloud.customview.MessageDialog;
import com.pelvinor.cloud.utilities.DialogHelper;

public class LogonResponse extends BaseResponse2 {
    private String forceChangePwd;

    public LogonResponse(String content) {
        super(content);
        if (isSuccess()) {
            // Assigned only on success; otherwise it stays null.
            forceChangePwd = getString("forceChangePwd");
        }
    }

    private boolean isInactive() {
        return ok && code.equals("02019");
    }

    private boolean isIncorrect() {
        return ok && code.equals("02001");
    }

    private boolean isInvalid() {
        return ok && code.equals("02002");
    }

    @Override
    public void showError(Activity activity) {
        MessageDialog messageDialog = new MessageDialog(activity, 1);
        if (isIncorrect()) {
            DialogHelper.showMessageRes(messageDialog, R.string.logon_incorrect);
        } else if (isInvalid()) {
            DialogHelper.showMessageRes(messageDialog, R.string.logon_invalid);
        } else if (isInactive()) {
            DialogHelper.showMessageRes(messageDialog, R.string.logon_inactive);
        } else {
            super.showError(activity);
        }
    }

    public String getProjectId() {
        // Tests ok rather than isSuccess, so a parsed reply with any code still returns the field
        // through getString.
        if (ok) {
            return getString("projectId");
        }
        return null;
    }

    /**
     * Call this only after a successful reply, because forceChangePwd is assigned only then. It is
     * true only for the string "1".
     */
    public boolean isForceChangePwd() {
        return forceChangePwd.equals("1");
    }
}
