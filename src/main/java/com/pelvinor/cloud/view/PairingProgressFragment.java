/*
 * Dialog fragment that inflates the pairing-progress layout and shows a description string; the
 * string is kept in a field and copied into the text view only when the view is created.
 */
package com.pelvinor.cloud.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelvinor.cloud.R;

public class PairingProgressFragment extends androidx.fragment.app.DialogFragment {
    public static PairingProgressFragment newInstance() {
        return new PairingProgressFragment();
    }

    TextView descriptionView;
    private String description = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_pairing_progress, container);
        descriptionView = rootView.findViewById(R.id.desc_tv);
        descriptionView.setText(description);
        return rootView;
    }

    /**
     * Calling this after onCreateView has run stores the text but leaves the text already shown
     * unchanged.
     */
    public void setDescription(final String description) {
        this.description = description;
    }
}
