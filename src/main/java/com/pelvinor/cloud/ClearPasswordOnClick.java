/*
 * Dialog button listener that dismisses the given dialog, then clears the login activity's
 * activation code field; its base is bound to owner, which may differ from dialog.
 */
package com.pelvinor.cloud;

import android.view.View;

import com.pelvinor.cloud.customview.MessageDialog;

class ClearPasswordOnClick extends MessageDialog.DismissClickListener {
    final ActivityLogin.ActivateTask task;
    final MessageDialog dialog;
    ClearPasswordOnClick(ActivityLogin.ActivateTask task, MessageDialog owner, MessageDialog dialog) {
        owner.super();
        this.task = task;
        this.dialog = dialog;
    }
    public void onClick(View v) {
        dialog.dismiss();
        task.activityRef.get().activationCodeField.setText("");
    }
}
