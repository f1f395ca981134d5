/*
 * Connects ModifyPairingParamListActivity to its layout. It fills titleTv and dataLv and routes
 * list row taps to onItemClicked with the row position. Taps on the back and save views go to
 * onBack and onSave.
 */
package com.pelvinor.cloud;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class ModifyPairingParamListActivity_ViewBinding implements Unbinder {
    public ModifyPairingParamListActivity_ViewBinding(ModifyPairingParamListActivity target, View source) {
        target.titleTv = Utils.findRequiredViewAsType(source, R.id.title_tv, "field 'titleTv'", TextView.class);

        View view;
        // One lookup serves both the field and the row listener; the description string names both
        // uses in the error raised when the id is missing, and castView checks that the view is a
        // ListView.
        view = Utils.findRequiredView(source, R.id.data_lv, "field 'dataLv' and method 'onItemClicked'");
        target.dataLv = Utils.castView(view, R.id.data_lv, "field 'dataLv'", ListView.class);
        ((AdapterView<?>) view).setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View clickedView, int position, long id) {
                target.onItemClicked(position);
            }
        });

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
