/*
 * Handles the OK button of the confirmation dialog shown for a tapped item whose type is not "i".
 * On click it runs the inherited DismissClickListener handling. It then starts a BindDeviceTask
 * with the joined id list, the tapped item's MAC address and its device id, in that order.
 */
package com.pelvinor.cloud.view;

import android.view.View;

import com.pelvinor.cloud.customview.MessageDialog;

class BeaconBindClickListener extends MessageDialog.DismissClickListener {
    final BindDeviceFragment fragment;
    final String ids;
    final String macAddress;
    final String deviceId;

    BeaconBindClickListener(BindDeviceFragment fragment, MessageDialog dialog, String ids,
                            String macAddress,
                            String deviceId) {
        // DismissClickListener is an inner class of MessageDialog, so this qualified super call
        // makes the given dialog the listener's enclosing instance.
        dialog.super();
        this.fragment = fragment;
        this.ids = ids;
        this.macAddress = macAddress;
        this.deviceId = deviceId;
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // send request to bind
        BindDeviceFragment.BindDeviceTask task = new BindDeviceFragment.BindDeviceTask(fragment);
        task.execute(ids, macAddress, deviceId);
    }
}
