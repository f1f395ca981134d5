/*
 * Parses the activation reply. On success code 02072, isSuccessful pulls the email out of the HTML
 * message and underlines it in errMsg. alert adds its own dialog for code 02043 and passes every
 * other code to BaseResponse.
 */
package com.pelvinor.cloud.utilities.response.test;

import android.app.Activity;

import com.pelvinor.cloud.R;
import com.pelvinor.cloud.customview.MessageDialog;
import com.pelvinor.cloud.utilities.DialogHelper;

public class ActivateResponse extends BaseResponse {
    private String email = "";

    public boolean isSuccessful() {
        // This method rewrites email and errMsg as a side effect, so getEmail stays "" until it
        // has run on a 02072 reply.
        if ("02072".equals(code)) {
            String messagePrefix = "<div class=\"s-text-center\">" + "Your device is activated. <br/><br/><br/> Login at <a>";
            String messageSuffix = "</a> to <br/>add playlists and events." + "<div style=\"display:none\">through \"CP Cloud APP\" or the internet</div></div>";
            if (errMsg.contains(messagePrefix)) {
                email = errMsg.replace(messagePrefix, "").replace(messageSuffix, "");
                // Wraps the extracted email in <u> tags inside the anchor, so the shown message
                // underlines it.
                errMsg = errMsg.replace("Login at <a>" + email + "</a>", "Login at <a><u>" + email + "</u></a>");
            }
            return true;
        }
        return false;
    }

    private boolean isInvalidCode() {
        return code != null && code.equals("02043");
    }

    public String getEmail() {
        return email;
    }

    @Override
    public void alert(Activity activity) {
        MessageDialog alert = new MessageDialog(activity, 1);

        // Only 02043 gets a dedicated message here, and success codes also fall through to the
        // base chain.
        if (isInvalidCode()) {
            DialogHelper.showMessageRes(alert, R.string.activate_invalid);
        } else {
            super.alert(activity);
        }
    }
}
