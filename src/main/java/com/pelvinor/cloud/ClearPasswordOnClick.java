package com.pelvinor.cloud;

import android.view.View;

import com.pelvinor.cloud.customview.MessageDialog;

class ClearPasswordOnClick extends MessageDialog.DismissClickListener {
    final ActivityLogin.ActivateTask task;
    final MessageDialog dialog;
    ClearPasswordOnClick(ActivityLogin.ActivateTask task, MessageDialog dialog, MessageDialog dialog2) {
        dialog.super();
        this.task = task;
        this.dialog = dialog2;
    }
    public void onClick(View v) {
        dialog.dismiss();
        task.activityRef.get().activationCodeField.setText("");
    }
}
