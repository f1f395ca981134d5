/*
 * Dialog button listener that moves the login activity from activation to sign-in: it copies the
 * activation email into the email field, shows the login tab, focuses the password field and asks
 * for the soft keyboard. The activation code is then cleared, and the base onClick runs last.
 */
package com.pelvinor.cloud;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.pelvinor.cloud.customview.MessageDialog;

class UseEmailOnClick extends MessageDialog.DismissClickListener {
    final ActivityLogin.ActivateTask task;

    UseEmailOnClick(ActivityLogin.ActivateTask task, MessageDialog dialog) {
        dialog.super();
        this.task = task;
    }

    @Override
    public void onClick(View v) {
        task.activityRef.get().emailField.setText(task.activityRef.get().activationEmailField.getText().toString());
        task.activityRef.get().showLoginTab();
        task.activityRef.get().passwordField.requestFocus();
        InputMethodManager mgr = (InputMethodManager) task.activityRef.get().getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard request is skipped when the input service is unavailable.
        if(mgr != null)
            mgr.showSoftInput(task.activityRef.get().passwordField, InputMethodManager.SHOW_IMPLICIT);
        task.activityRef.get().activationCodeField.setText("");
        super.onClick(v);
    }
}
