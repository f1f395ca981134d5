/*
 * Connects ModifyPairingParamActivity to its layout. It stores the title and input views in the
 * activity's fields and routes taps on the back and save views to onBack and onSave. The Utils
 * lookups fail if a required view id is absent. DebouncingOnClickListener drops repeated clicks in
 * quick succession, so a double tap on save does not run onSave twice.
 */
package com.pelvinor.cloud;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class ModifyPairingParamActivity_ViewBinding implements Unbinder {
    public ModifyPairingParamActivity_ViewBinding(ModifyPairingParamActivity target, View source) {
        target.titleTv = Utils.findRequiredViewAsType(source, R.id.title_tv, "field 'titleTv'", TextView.class);
        target.dataEt = Utils.findRequiredViewAsType(source, R.id.data_et, "field 'dataEt'", EditText.class);

        Utils.findRequiredView(source, R.id.back_iv, "method 'onBack'").setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clickedView) {
                target.onBack();
            }
        });

        Utils.findRequiredView(source, R.id.save_iv, "method 'onSave'").setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clickedView) {
                target.onSave();
            }
        });
    }
}
