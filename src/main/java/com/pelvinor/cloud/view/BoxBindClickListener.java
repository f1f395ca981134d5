/*
 * Handles the OK button of the confirmation dialog for a tapped item of type "i". On click it runs
 * the inherited handling and starts BindDeviceTask with the joined ids and the fragment's bound
 * device's MAC and id. It then dismisses the stored dialog.
 */
package com.pelvinor.cloud.view;

import android.view.View;

import com.pelvinor.cloud.customview.MessageDialog;

class BoxBindClickListener extends MessageDialog.DismissClickListener {
    final BindDeviceFragment fragment;
    final String ids;
    final MessageDialog dialog;
    BoxBindClickListener(BindDeviceFragment fragment, MessageDialog dialog, String ids,
                         MessageDialog dialogToClose) {
        // The first dialog only becomes the enclosing instance of this inner-class listener;
        // dialogToClose is the one dismissed.
        dialog.super();
        this.fragment = fragment;
        this.ids = ids;
        this.dialog = dialogToClose;
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        BindDeviceFragment.BindDeviceTask task = new BindDeviceFragment.BindDeviceTask(fragment);
        // fragment.device is read at click time, so it reflects any refresh made by
        // DeviceDetailTask since the dialog opened.
        task.execute(ids, fragment.device.mac, fragment.device.id);
        // hide dialog
        dialog.dismiss();
    }
}
