/*
 * Handles the password change or reset reply. isChangedPswd tests for code 00002. alert shows a
 * specific dialog for five failure or notice codes and hands any other non-null code to
 * BaseResponse.alert.
 */
package com.pelvinor.cloud.utilities.response.test;

import android.app.Activity;

import com.pelvinor.cloud.R;
import com.pelvinor.cloud.customview.MessageDialog;
import com.pelvinor.cloud.utilities.DialogHelper;

import com.google.gson.annotations.SerializedName;

public class PswdResponse extends BaseResponse {
    @SerializedName("forceChangePwd")
    String forceChangePwd;

    /**
     * Each code is a constant String expression, which lets the switch below use it as a case
     * label.
     */
    private final String TAG_SUCCESS = "00002";
    private final String TAG_OLD_PW_WRONG = "02018";
    private final String TAG_PW_TOO_WEAK = "02016";
    private final String TAG_NEW_PW_SAME_AS_OLD = "02015";
    private final String TAG_SECOND_NOT_SAME_AS_FIRST = "02014";
    private final String TAG_EMAIL_SENT = "00003";

    public boolean isChangedPswd() {
        return TAG_SUCCESS.equals(code);
    }

    @Override
    public void alert(Activity activity) {
        // A null code returns with no dialog, unlike BaseResponse, which reports null with
        // msg_no_server.
        if (code == null) {
            return;
        }

        MessageDialog alert = new MessageDialog(activity, 1);
        // A String switch matches by equals, so "02016" shows pswd_too_weak. The success code
        // "00002" is not a case and goes to super.alert, where it ends at msg_unknown_error.
        switch (code) {
            case TAG_OLD_PW_WRONG:
                DialogHelper.showMessageRes(alert, R.string.pswd_old_pswd_wrong);
                break;
            case TAG_PW_TOO_WEAK:
                DialogHelper.showMessageRes(alert, R.string.pswd_too_weak);
                break;
            case TAG_NEW_PW_SAME_AS_OLD:
                DialogHelper.showMessageRes(alert, R.string.pswd_pswd_same_as_old);
                break;
            case TAG_SECOND_NOT_SAME_AS_FIRST:
                DialogHelper.showMessageRes(alert, R.string.pswd_diff);
                break;
            case TAG_EMAIL_SENT:
                DialogHelper.showMessageRes(alert, R.string.pswd_email_sent);
                break;
            // The base class handles 02050 and 02041, and any other code there shows
            // msg_unknown_error.
            default:
                super.alert(activity);
                break;
        }
    }
}
