/*
 * Connects the layout of ActivityConfigMinewBeaconDetail to its fields and methods: the
 * constructor looks up each required view by id, assigns the TextView fields and sets debounced
 * click listeners that call the matching target method.
 */
package com.pelvinor.cloud;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class ActivityConfigMinewBeaconDetail_ViewBinding implements Unbinder{

    /**
     * Runs when ButterKnife.bind is called on the activity; each lookup fails with the quoted
     * description if its id is absent, so every id here must exist in the activity's layout.
     */
    public ActivityConfigMinewBeaconDetail_ViewBinding(final ActivityConfigMinewBeaconDetail target, View source) {
        target.uuidTv = Utils.findRequiredViewAsType(source, R.id.uuid_tv, "field 'uuidTv'", TextView.class);
        target.majorTv = Utils.findRequiredViewAsType(source, R.id.major_tv, "field 'majorTv'", TextView.class);
        target.minorTv = Utils.findRequiredViewAsType(source, R.id.minor_tv, "field 'minorTv'", TextView.class);
        target.txPowerTv = Utils.findRequiredViewAsType(source, R.id.tx_power_tv, "field 'txPowerTv'", TextView.class);
        target.ixTv = Utils.findRequiredViewAsType(source, R.id.ix_tv, "field 'ixTv'", TextView.class);
        target.deviceNameTv = Utils.findRequiredViewAsType(source, R.id.device_name_tv, "field 'deviceNameTv'", TextView.class);
        // pw_tv is both a field and a click target, so it is found once as a plain View, cast for
        // the field and then given the listener.
        View child = Utils.findRequiredView(source, R.id.pw_tv, "field 'pwTv' and method 'modifyPw'");
        target.pwTv = Utils.castView(child, R.id.pw_tv, "field 'pwTv'", TextView.class);
        // The debouncing listener drops a tap that arrives before the previous one has been
        // handled, so a double tap opens one editor.
        child.setOnClickListener(new DebouncingOnClickListener() {
            @Override public void doClick(View clickedView) {
                target.modifyPw();
            }
        });
        // The remaining views are click targets only; the row containers, not the TextViews inside
        // them, open the editors.
        child = Utils.findRequiredView(source, R.id.back_iv, "method 'onBack'");
        child.setOnClickListener(new DebouncingOnClickListener() {
            @Override public void doClick(View clickedView) {
                target.onBack();
            }
        });
        child = Utils.findRequiredView(source, R.id.upload_iv, "method 'upload'");
        child.setOnClickListener(new DebouncingOnClickListener() {
            @Override public void doClick(View clickedView) {
                target.upload();
            }
        });
        child = Utils.findRequiredView(source, R.id.major_ll, "method 'modifyMajor'");
        child.setOnClickListener(new DebouncingOnClickListener() {
            @Override public void doClick(View clickedView) {
                target.modifyMajor();
            }
        });
        child = Utils.findRequiredView(source, R.id.minor_ll, "method 'modifyMinor'");
        child.setOnClickListener(new DebouncingOnClickListener() {
            @Override public void doClick(View clickedView) {
                target.modifyMinor();
            }
        });
        child = Utils.findRequiredView(source, R.id.tx_power_ll, "method 'modifyTxPower'");
        child.setOnClickListener(new DebouncingOnClickListener() {
            @Override public void doClick(View clickedView) {
                target.modifyTxPower();
            }
        });
        child = Utils.findRequiredView(source, R.id.ix_ll, "method 'modifyIx'");
        child.setOnClickListener(new DebouncingOnClickListener() {
            @Override public void doClick(View clickedView) {
                target.modifyIx();
            }
        });
        child = Utils.findRequiredView(source, R.id.device_name_ll, "method 'modifyDeviceName'");
        child.setOnClickListener(new DebouncingOnClickListener() {
            @Override public void doClick(View clickedView) {
                target.modifyDeviceName();
            }
        });
    }

}
