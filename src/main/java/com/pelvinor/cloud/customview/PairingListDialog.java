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

import java.lang.ref.WeakReference;

public class PairingListDialog extends d.g.a.c_2 implements View.OnClickListener, AdapterView.OnItemClickListener {
    private static WeakReference<PairingListDialog> instance;
    private int type;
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
    public void R() {
        super.R();
        adapter.setMode(this.type);
        adapter.setSelectedValue(this.selection);
        if (d() != null) {
            Resources r = d().getResources();
            float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, type == 3 ? 180 : 300, r.getDisplayMetrics());
            optionList.getLayoutParams().height = (int) px;
        }
        acceptView.setOnClickListener(acceptListener);
    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        g0().requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = inflater.inflate(R.layout.dialog_custom_pairing_list, container);
        adapter = new PairingDialogAdapter(inflater.getContext());
        optionList = view.findViewById(R.id.option_lv);
        ((ListView) view.findViewById(R.id.option_lv)).setAdapter(adapter);
        ((ListView) view.findViewById(R.id.option_lv)).setOnItemClickListener(this);
        acceptView = view.findViewById(R.id.accept_tv);
        view.findViewById(R.id.dismiss_tv).setOnClickListener(this);
        return view;
    }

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

    public int getSelectedValue() {
        return adapter.getSelectedValue();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.dismiss_tv) {
            f0();
        }

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (parent.getId() == R.id.option_lv) {
            Object o = adapter.getItem(position);
            if (o instanceof e.b.a.a.a.d.a.a_2) {
                adapter.setSelectedValue(((e.b.a.a.a.d.a.a_2) o).d());
            } else if (o instanceof e.b.a.a.a.d.a.b) {
                adapter.setSelectedValue(((e.b.a.a.a.d.a.b) o).d());
            }
        }
    }

    public PairingListDialog setAcceptListener(View.OnClickListener acceptListener) {
        this.acceptListener = acceptListener;
        return this;
    }
}
