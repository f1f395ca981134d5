/*
 * Edits one pairing parameter as free text. The caller passes the current value in the "data"
 * extra and a parameter code in the "code" extra. onCreate shows the value, and
 * configureInputRules picks a title, hint and input filters for that code. Tapping save runs
 * onSave, which checks the text with validateInput and hands the new value back through setResult,
 * using the parameter code as the result code; tapping back just closes the screen. Both paramCode
 * and initialData are set once in onCreate and read by every later step.
 */
package com.pelvinor.cloud;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;

public class ModifyPairingParamActivity extends Activity {
    /**
     * Assigned by the binding inside ButterKnife.bind, so these stay null until onCreate has made
     * that call.
     */
    EditText dataEt;
    TextView titleTv;

    /**
     * Value received from the caller; onSave compares the edited text against it to skip returning
     * an unchanged value.
     */
    private String initialData = null;
    /**
     * Selects title, filters and validation; -1 when the extra is missing, which matches no case,
     * so no title, hint or filters are set.
     */
    private int paramCode = -1;

    void onBack() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_data);

        Intent intent = getIntent();
        if (intent != null) {
            initialData = intent.getStringExtra("data");
            if (initialData == null)
                finish();

            paramCode = intent.getIntExtra("code", -1);
        } else
            finish();

        // Binding must come before setText because dataEt is only assigned by the binding.
        ButterKnife.bind(this);
        dataEt.setText(initialData);

        // Runs after setText, so the filters apply only to later edits and the initial value is
        // neither trimmed nor filtered.
        configureInputRules();
    }

    void onSave() {
        String val = dataEt.getText().toString();
        // The comparison ignores case, so changing "abc" to "ABC" counts as no change.
        if (val.equalsIgnoreCase(initialData))
            finish();

        if (validateInput()) {
            Intent returnIntent = new Intent();
            returnIntent.putExtra("data", val);
            // The parameter code is sent as the result code so the caller can tell which parameter
            // the returned "data" belongs to.
            setResult(paramCode, returnIntent);
            finish();
        }
    }

    /**
     * Shows the first problem as a short toast and returns false for a rejected length or number;
     * every branch checks the text dataEt holds right now.
     */
    private boolean validateInput() {
        String val = dataEt.getText().toString();

        if (val.length() == 0)
            Toast.makeText(this, "Input value cannot be empty!", Toast.LENGTH_SHORT).show();
        else {
            switch (paramCode) {
                case 0:
                    // Code 0 needs exactly 32 characters; the filters already cap input at 32
                    // letters or digits, so this only rejects shorter input.
                    if (val.length() != 32) {
                        Toast.makeText(this, "Input value incorrect length (Needs to be 32 bytes)!", Toast.LENGTH_SHORT).show();
                        return false;
                    }
                    break;
                case 1:
                    try {
                        // Example: "70000" passes the five-digit length filter, parses to 70000
                        // and fails the 0-65535 check; a parse exception is shown through its
                        // toString.
                        int value = Integer.parseInt(val);
                        if (value < 0 || value > 65535) {
                            Toast.makeText(this, "Input value is not within range (0-65535))!", Toast.LENGTH_SHORT).show();
                            return false;
                        }
                    } catch (Exception e) {
                        Toast.makeText(this, e.toString(), Toast.LENGTH_SHORT).show();
                        return false;
                    }
                    break;
                case 2:
                    try {
                        int value = Integer.parseInt(val);
                        if (value < 0 || value > 65535) {
                            Toast.makeText(this, "Input value is not within range (0-65535))!", Toast.LENGTH_SHORT).show();
                            return false;
                        }
                    } catch (Exception e) {
                        Toast.makeText(this, e.toString(), Toast.LENGTH_SHORT).show();
                        return false;
                    }
                    break;
                case 5:
                    // Code 5 only has to stay within 12 characters, since empty text is handled
                    // before the switch.
                    if (val.length() > 12) {
                        Toast.makeText(this, "Input length is not within range (1-12))!", Toast.LENGTH_SHORT).show();
                        return false;
                    }

                    break;
                case 6:
                    if (val.length() != 6) {
                        Toast.makeText(this, "Input length is not correct (Needs to be 6))!", Toast.LENGTH_SHORT).show();
                        return false;
                    }
                    break;
            }
        }

        return true;
    }

    /**
     * Sets the title, hint and a two-filter array per code. A LengthFilter caps the length, and a
     * lambda rejects the whole inserted chunk by returning an empty string if any of its
     * characters is outside the allowed set; returning null keeps the chunk as typed.
     */
    private void configureInputRules() {
        switch (paramCode) {
            case 0:
                titleTv.setText("UUID");

                InputFilter[] uuidFilters = new InputFilter[2];
                uuidFilters[0] = new InputFilter.LengthFilter(32);
                uuidFilters[1] = (source, start, end, dest, dstart, dend) -> {
                    for (int i = start; i < end; i++) {
                        if (!Character.isLetterOrDigit(source.charAt(i))) {
                            // Example: pasting "ab-12" drops all five characters, not only the
                            // hyphen.
                            return "";
                        }
                    }
                    return null;
                };

                dataEt.setFilters(uuidFilters);
                dataEt.setHint("32 Bytes");
                break;
            case 1:
                titleTv.setText("Major");

                InputFilter[] majorFilters = new InputFilter[2];
                majorFilters[0] = new InputFilter.LengthFilter(5);
                majorFilters[1] = (source, start, end, dest, dstart, dend) -> {
                    for (int i = start; i < end; i++) {
                        // Digits only, so no minus sign can be typed and validateInput never
                        // parses a negative number.
                        if (!Character.isDigit(source.charAt(i))) {
                            return "";
                        }
                    }
                    return null;
                };

                dataEt.setFilters(majorFilters);
                dataEt.setHint("1 ~ 65535");
                break;
            case 2:
                titleTv.setText("Minor");

                InputFilter[] minorFilters = new InputFilter[2];
                minorFilters[0] = new InputFilter.LengthFilter(5);
                minorFilters[1] = (source, start, end, dest, dstart, dend) -> {
                    for (int i = start; i < end; i++) {
                        if (!Character.isDigit(source.charAt(i))) {
                            return "";
                        }
                    }
                    return null;
                };

                dataEt.setFilters(minorFilters);
                dataEt.setHint("1 ~ 65535");
                break;
            case 5:
                titleTv.setText("Device Name");

                InputFilter[] nameFilters = new InputFilter[2];
                nameFilters[0] = new InputFilter.LengthFilter(12);
                nameFilters[1] = (source, start, end, dest, dstart, dend) -> {
                    for (int i = start; i < end; i++) {
                        if (!Character.isLetterOrDigit(source.charAt(i))) {
                            return "";
                        }
                    }
                    return null;
                };

                dataEt.setFilters(nameFilters);
                dataEt.setHint("1 - 12 Units of letter / digit");
                break;
            case 6:
                titleTv.setText("Password");

                InputFilter[] passwordFilters = new InputFilter[2];
                // Caps the field at six characters; validateInput then requires exactly six.
                passwordFilters[0] = new InputFilter.LengthFilter(6);
                passwordFilters[1] = (source, start, end, dest, dstart, dend) -> {
                    for (int i = start; i < end; i++) {
                        if (!Character.isLetterOrDigit(source.charAt(i))) {
                            return "";
                        }
                    }
                    return null;
                };

                dataEt.setFilters(passwordFilters);
                dataEt.setHint("6 Units of letter / digit");
                break;
        }
    }
}
