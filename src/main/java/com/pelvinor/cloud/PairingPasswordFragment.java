/*
 * Dialog asking for a pairing password: the host sets accept and dismiss listeners, shows the
 * fragment and reads the typed text back with getPassword. The listeners are copied onto the
 * buttons in onCreateView, so they must be set before the view is created; setting them later does
 * not reach the buttons.
 */
package com.pelvinor.cloud;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.ButterKnife;

import androidx.fragment.app.DialogFragment;

public class PairingPasswordFragment extends DialogFragment {
    EditText passwordEt;
    TextView acceptTv;
    TextView dismissTv;

    private View.OnClickListener acceptListener;
    private View.OnClickListener dismissListener;

    public static PairingPasswordFragment newInstance() {
        return new PairingPasswordFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_pairing_password, container);
        ButterKnife.bind(this, v);

        acceptTv.setOnClickListener(acceptListener);
        dismissTv.setOnClickListener(dismissListener);

        return v;
    }

    public void setDismissListener(View.OnClickListener listener) {
        this.dismissListener = listener;
    }

    /**
     * Reads the field live, so it only works once onCreateView has bound passwordEt.
     */
    public String getPassword() {
        return passwordEt.getText().toString();
    }

    public void setAcceptListener(View.OnClickListener listener) {
        this.acceptListener = listener;
    }
}
