/*
 * Fragment dialog for entering one text value. The caller configures it with chained setters for
 * header, hint, data, type and accept listener, then shows it. onCreateView binds the views.
 * onResume copies the stored fields into them and installs a per-type character filter and length
 * limit. A static weak reference holds the most recently constructed instance, which getInstance
 * reuses while it is alive.
 */
package com.pelvinor.cloud.customview;

import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.pelvinor.cloud.R;

import java.lang.ref.WeakReference;

public class PairingDataDialog extends androidx.fragment.app.DialogFragment implements View.OnClickListener {
    /**
     * Weak, so this static field alone does not keep a dismissed fragment in memory. Every
     * constructor call overwrites it.
     */
    private static WeakReference<PairingDataDialog> instance;
    private String header;
    private String hint;
    private String data;
    /**
     * -1 means no character restriction and a 99-character limit.
     */
    private int type = -1;

    private TextView headerView;
    private EditText dataInput;
    private View acceptView;
    private View.OnClickListener acceptListener;

    public PairingDataDialog() {
        instance = new WeakReference<>(this);
    }

    /**
     * Returns the last constructed instance while it is alive. Setters called on it then overwrite
     * the previous caller's configuration.
     */
    public static PairingDataDialog getInstance() {
        if (instance == null) {
            return new PairingDataDialog();
        }
        PairingDataDialog dialog = instance.get();
        return dialog != null ? dialog : new PairingDataDialog();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs after onCreateView, so the views exist. The stored data is written back on every
        // resume, replacing whatever was typed before a pause.
        headerView.setText(header);
        dataInput.setHint(hint);
        dataInput.setText(data);
        InputFilter[] filters = new InputFilter[2];
        // Keeps the inserted text only up to its first disallowed character and drops the rest.
        // Returning null accepts the insertion as is. For type 1, pasting "12a34" inserts "12".
        filters[0] = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                switch (type) {
                    case 3:
                    case 4:
                    case 1:
                        for (int i = start; i < end; i++) {
                            if (!Character.isDigit(source.charAt(i))) {
                                return source.subSequence(start, i);
                            }
                        }
                        break;
                    // Character.isLetterOrDigit also accepts non-ASCII letters and digits.
                    case 2:
                        for (int i = start; i < end; i++) {
                            if (!Character.isLetterOrDigit(source.charAt(i))) {
                                return source.subSequence(start, i);
                            }
                        }
                        break;
                    case 0:
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                        // Hexadecimal characters only
                        for (int i = start; i < end; i++) {
                            if (!Character.isDigit(source.charAt(i))) {
                                if (!(((source.charAt(i) == 'a') || (source.charAt(i) == 'A') ||
                                        (source.charAt(i) == 'b') || (source.charAt(i) == 'B') ||
                                        (source.charAt(i) == 'c') || (source.charAt(i) == 'C') ||
                                        (source.charAt(i) == 'd') || (source.charAt(i) == 'D') ||
                                        (source.charAt(i) == 'e') || (source.charAt(i) == 'E') ||
                                        (source.charAt(i) == 'f') || (source.charAt(i) == 'F')))) {
                                    return source.subSequence(start, i);
                                }
                            }
                        }
                        break;
                    // Type 5 and any other type get no character restriction.
                    default:
                        break;
                }
                return null;
            }
        };
        // The length filter truncates insertions beyond the limit. For example, with type 1 and
        // "1234" already entered, typing "56" keeps only "5".
        switch (type) {
            case 0:
                filters[1] = new InputFilter.LengthFilter(32);
                break;
            case 1:
                filters[1] = new InputFilter.LengthFilter(5);
                break;
            case 2:
                filters[1] = new InputFilter.LengthFilter(6);
                break;
            case 3:
            case 4:
                filters[1] = new InputFilter.LengthFilter(1);
                break;
            case 6:
                filters[1] = new InputFilter.LengthFilter(10);
                break;
            case 7:
                filters[1] = new InputFilter.LengthFilter(16);
                break;
            case 8:
                filters[1] = new InputFilter.LengthFilter(20);
                break;
            case 9:
                filters[1] = new InputFilter.LengthFilter(12);
                break;
            default:
                filters[1] = new InputFilter.LengthFilter(99);
        }
        dataInput.setFilters(filters);
        // Type 5 replaces the visible-password text variation with a masked password field.
        dataInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        if (type == 5) {
            dataInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }
        // Attached here rather than in onCreateView, so a listener set before showing is picked
        // up; a null listener clears any click handler.
        acceptView.setOnClickListener(acceptListener);
    }

    public PairingDataDialog setData(String data) {
        this.data = data;
        return this;
    }

    public PairingDataDialog setHeader(String header) {
        this.header = header;
        return this;
    }

    public PairingDataDialog setHint(String hint) {
        this.hint = hint;
        return this;
    }

    /**
     * Valid only after onCreateView has run; it returns the current text, not the data passed to
     * setData.
     */
    public String getData() {
        return dataInput.getText().toString();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.dismiss_tv) {
            dismiss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = inflater.inflate(R.layout.dialog_custom_pairing_data, container);
        headerView = view.findViewById(R.id.header_tv);
        dataInput = view.findViewById(R.id.data_et);
        acceptView = view.findViewById(R.id.accept_tv);
        view.findViewById(R.id.dismiss_tv).setOnClickListener(this);
        return view;
    }

    public PairingDataDialog setType(int type) {
        this.type = type;
        return this;
    }

    public PairingDataDialog setAcceptListener(View.OnClickListener acceptListener) {
        this.acceptListener = acceptListener;
        return this;
    }
}
