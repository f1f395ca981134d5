/*
 * Lets the user pick one value from a list for a pairing parameter. The caller passes the current
 * value as an int "data" extra and the parameter code as "code". setupList chooses an adapter kind
 * from the code and marks the current value, and list taps update the adapter's selection. onSave
 * returns that selection, with the parameter code as the result code, only when it differs from
 * the starting value. The adapter holds the selection, so this class reads it back rather than
 * tracking it itself.
 */
package com.pelvinor.cloud;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.pelvinor.cloud.customview.adapter.PairingParamListAdapter;

public class ModifyPairingParamListActivity extends Activity {
    ListView dataLv;
    TextView titleTv;

    /**
     * -1 marks a missing extra, so the caller must not pass -1 as a real value.
     */
    private int selectedValue = -1;
    private int paramCode = -1;

    private PairingParamListAdapter adapter;

    void onBack() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_data_list);

        Intent intent = getIntent();
        if (intent != null) {
            selectedValue = intent.getIntExtra("data", -1);
            if (selectedValue == -1)
                finish();

            paramCode = intent.getIntExtra("code", -1);
        } else
            finish();

        ButterKnife.bind(this);
        setupList();
    }

    private void setupList() {
        switch (paramCode) {
            case 3:
                titleTv.setText("Transmission Power");
                adapter = new PairingParamListAdapter(this, 0);
                adapter.setSelectedValue(selectedValue);
                dataLv.setAdapter(adapter);
                break;
            case 4:
                titleTv.setText("Broadcast Interval");
                adapter = new PairingParamListAdapter(this, 1);
                adapter.setSelectedValue(selectedValue);
                dataLv.setAdapter(adapter);
                break;
        }
    }

    void onItemClicked(int position) {
        if (adapter != null) {
            // getItem maps the row position to the value stored in the adapter, so the selection
            // is kept as that value, not as a row position.
            int itemVal = adapter.getItem(position);
            adapter.setSelectedValue(itemVal);
        }
    }

    void onSave() {
        // An unchanged pick skips setResult, so the caller receives the activity's default result.
        if (adapter.getSelectedValue() != selectedValue) {
            Intent returnIntent = new Intent();
            returnIntent.putExtra("data", adapter.getSelectedValue());
            setResult(paramCode, returnIntent);
        }

        finish();
    }
}
