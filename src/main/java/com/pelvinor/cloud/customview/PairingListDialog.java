/*
 * Fragment dialog that lists options from PairingDialogAdapter for the caller to pick one. type
 * sets the adapter mode and the list height, and selection is the value marked on resume. Tapping
 * a row stores that item's value as the adapter's selection. The caller's accept listener reads it
 * back through getSelectedValue. It uses the same weak last-instance pattern as PairingDataDialog.
 */
package com.pelvinor.cloud.customview;

import android.content.res.Resources;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import com.pelvinor.cloud.R;
import com.pelvinor.cloud.customview.adapter.PairingDialogAdapter;

import lib.beacon.sdk.ble.config.tools.ValueLookup;

import java.lang.ref.WeakReference;

public class PairingListDialog extends androidx.fragment.app.DialogFragment implements View.OnClickListener, AdapterView.OnItemClickListener {
    private static WeakReference<PairingListDialog> instance;
    private int type;
    /**
     * A value, not a row position; it is passed to setSelectedValue.
     */
    private int selection;
    private PairingDialogAdapter adapter;
    private ListView optionList;
    private View acceptView;
    private View.OnClickListener acceptListener;

    public PairingListDialog() {
        instance = new WeakReference<>(this);
    }

    public static PairingListDialog getInstance() {
        if (instance == null) {
            return new PairingListDialog();
        }
        PairingListDialog dialog = instance.get();
        return dialog != null ? dialog : new PairingListDialog();
    }

    @Override
    public void onResume() {
        super.onResume();
        adapter.setMode(this.type);
        // Reapplied on every resume, so a pick made before a pause reverts to this value.
        adapter.setSelectedValue(this.selection);
        if (getActivity() != null) {
            Resources r = getActivity().getResources();
            // Type 3 gets a 180 dp list and every other type 300 dp. At a display density of 2.0
            // that is 360 or 600 pixels.
            float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, type == 3 ? 180 : 300, r.getDisplayMetrics());
            optionList.getLayoutParams().height = (int) px;
        }
        acceptView.setOnClickListener(acceptListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = inflater.inflate(R.layout.dialog_custom_pairing_list, container);
        adapter = new PairingDialogAdapter(inflater.getContext());
        optionList = view.findViewById(R.id.option_lv);
        optionList.setAdapter(adapter);
        optionList.setOnItemClickListener(this);
        acceptView = view.findViewById(R.id.accept_tv);
        view.findViewById(R.id.dismiss_tv).setOnClickListener(this);
        return view;
    }

    /**
     * Before onCreateView the adapter is null, so the mode is applied later in onResume.
     */
    public PairingListDialog setType(int type) {
        this.type = type;
        if (adapter != null) {
            adapter.setMode(this.type);
        }
        return this;
    }

    public PairingListDialog setSelection(int selection) {
        this.selection = selection;
        return this;
    }

    /**
     * Needs onCreateView to have run, since the adapter is created there.
     */
    public int getSelectedValue() {
        return adapter.getSelectedValue();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.dismiss_tv) {
            dismiss();
        }

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (parent.getId() == R.id.option_lv) {
            Object item = adapter.getItem(position);
            // Only BroadcastInterval and TxPower items change the selection; a tap on any other
            // kind of item is ignored.
            if (item instanceof ValueLookup.BroadcastInterval) {
                adapter.setSelectedValue(((ValueLookup.BroadcastInterval) item).getValue());
            } else if (item instanceof ValueLookup.TxPower) {
                adapter.setSelectedValue(((ValueLookup.TxPower) item).getValue());
            }
        }
    }

    public PairingListDialog setAcceptListener(View.OnClickListener acceptListener) {
        this.acceptListener = acceptListener;
        return this;
    }
}
