/*
 * Lets the user pick a nearby Wi-Fi network, type its password and send both through
 * CloudApi.setWifiSsid after a confirmation dialog. onCreateView inflates the layout, binds views,
 * wires the listeners and hides the shared tab widget, which onDestroy shows again. Each onResume
 * shows the current connection and rescans, so ssidList and selectedSsidIndex are rebuilt there.
 * The list dialog, the confirmation dialog and SetSsidTask all read those two fields. On success
 * the task shows a toast and navigates back; on failure it shows a failure toast.
 */
package com.pelvinor.cloud.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.pelvinor.cloud.ActivityMain;
import com.pelvinor.cloud.R;
import com.pelvinor.cloud.base.BaseMainFragment;
import com.pelvinor.cloud.utilities.CloudApi;
import com.pelvinor.cloud.utilities.DialogHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ChangeSsidFragment extends BaseMainFragment
{
    private TextView currentWifiText;
    private Button ssidButton;
    private EditText passwordField;
    private ImageView setButton;
    private Button backButton = null;

    private Dialog ssidDialog;
    private String[] ssidList;
    private int selectedSsidIndex = -1;

    private AdapterView.OnItemClickListener ssidClickListener;

    /**
     * The name is shown only when Wi-Fi is enabled and the active network is both of Wi-Fi type
     * and connected; every other case, including a null active network, falls back to the
     * not-connected text.
     */
    private void showCurrentWifi()
    {
        WifiManager wifi = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        ConnectivityManager connManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connManager.getActiveNetworkInfo();

        if (wifi != null && wifi.isWifiEnabled() && networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI)
        {
            if (networkInfo.getState().equals(NetworkInfo.State.CONNECTED))
            {
                WifiInfo wifiInfo = wifi.getConnectionInfo();
                // Android reports a UTF-8 SSID wrapped in double quotes, so stripping them turns
                // "\"Home\"" into Home for display and highlighting.
                final String currentSsid = wifiInfo.getSSID().replace("\"", "");
                // The name is placed inside HTML so that it renders underlined after the localized
                // prefix.
                currentWifiText.setText(Html.fromHtml(getResources().getString(R.string.ssid_curr) + " <u>" + currentSsid + "</u>"));

                DialogHelper.highlightText(getActivity(), currentWifiText, currentSsid);
            }
            else
            {
                currentWifiText.setText(R.string.ssid_not_connected);
            }
        }
        else
        {
            currentWifiText.setText(R.string.ssid_not_connected);
        }

        // Open the system Wi-Fi settings
        currentWifiText.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ChangeSsidFragment.this.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
            }
        });
    }

    // find available SSIDs
    private String[] scanSsids()
    {
        WifiManager wifi = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        List<ScanResult> results;
        // With no WifiManager the result is an empty array, and the list dialog then offers
        // nothing to pick.
        if (wifi == null)
            results = new ArrayList<>();
        else
            results = wifi.getScanResults();
        ArrayList<String> ssids = new ArrayList<>();
        // Seen names are kept in a pipe-delimited string that starts with "|", so each lookup for
        // "|name|" matches whole names only. For example, after Home and Lab the string is
        // "|Home|Lab|", a second Home result is skipped, and MyHome still counts as new.
        StringBuilder scannedList = new StringBuilder("|");
        if (results != null)
        {
            for (ScanResult result : results)
            {
                if (!scannedList.toString().contains("|" + result.SSID + "|"))
                {
                    ssids.add(result.SSID);
                    scannedList.append(result.SSID).append("|");
                }
            }
        }
        // The array keeps the order in which each name was first seen in the scan results.
        String[] ssidsArray = new String[ssids.size()];
        int index = 0;
        for (String ssid : ssids)
        {
            ssidsArray[index] = ssid;
            index++;
        }

        return ssidsArray;
    }

    // Hide soft keyboard
    private void hideKeyboard()
    {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        // The token comes from passwordField, so the keyboard it opened is closed before the
        // confirmation dialog appears.
        imm.hideSoftInputFromWindow(passwordField.getWindowToken(), 0);
    }

    // Activate button listeners
    private void setupListeners()
    {
        backButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View button)
            {
                // Leaving this screen replaces it with a new SettingsFragment carrying
                // isLogin=true, rather than popping the back stack.
                Fragment frag = new SettingsFragment();
                Bundle args = new Bundle();
                args.putBoolean("isLogin", true);
                frag.setArguments(args);
                ChangeSsidFragment.this.mainActivity.showFragment("tab_e_identifier", frag, false);
            }
        });

        setButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View button)
            {
                hideKeyboard();
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                // The index is above -1 only after the user picked a network or onResume found the
                // earlier pick again in a new scan; otherwise only a notice asking for a name is
                // shown.
                if (selectedSsidIndex > -1)
                {
                    // The confirmation text shows the chosen SSID and the password exactly as
                    // typed.
                    builder.setMessage(getString(R.string.ssid_confirm)
                            + getString(R.string.ssid) + ": " + ssidList[selectedSsidIndex] + "\n"
                            + getString(R.string.edit_pswd) + ": "
                            + passwordField.getText().toString());
                    builder.setPositiveButton(getString(R.string.msg_yes), new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Mode "0" makes SetSsidTask send the selected SSID with the typed
                            // password instead of the Ethernet setting.
                            new SetSsidTask().execute("0");
                            dialog.dismiss();
                        }
                    });
                    builder.setNegativeButton(getString(R.string.msg_no), new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                        }
                    });
                }
                else
                {
                    builder.setMessage(getString(R.string.ssid_no_name));
                    builder.setPositiveButton(getString(R.string.msg_ok), new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                        }
                    });
                }
                builder.create().show();
            }
        });

        ssidButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View button)
            {
                // The current index is passed so the dialog can mark the selection, and the
                // returned dialog is kept so the item listener can dismiss it.
                ssidDialog = DialogHelper.showListDialog(getActivity(), ssidList, R.string.new_ssid, selectedSsidIndex,
                        ssidClickListener, null);
            }
        });

        // This listener is created after the button listener above, which still works because that
        // listener reads the field only when clicked.
        ssidClickListener = new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // A null list means no scan has run yet, so a click cannot select anything.
                if (ssidList != null)
                {
                    selectedSsidIndex = position;
                    ssidButton.setText(ssidList[position]);
                    ssidDialog.dismiss();
                }
            }
        };
    }

    @Override
    public void onDestroy()
    {
        if (mainActivity != null)
        {
            // Restores the tab widget that onCreateView hid while this screen was open.
            ActivityMain.getTabWidget().setVisibility(View.VISIBLE);
        }
        super.onDestroy();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        showCurrentWifi();
        // the rescanned list may hold the chosen network at another place, or not at all
        String selected = this.selectedSsidIndex != -1 ? ssidList[this.selectedSsidIndex] : null;
        ssidList = scanSsids();
        // The earlier choice is matched by name. For example, if Lab was at index 2 and the new
        // scan gives [Lab, Home], the index becomes 0; if Lab is gone, the index becomes -1 and
        // the button returns to its placeholder text.
        this.selectedSsidIndex = Arrays.asList(ssidList).indexOf(selected);
        ssidButton.setText(this.selectedSsidIndex != -1 ? selected : getString(R.string.new_ssid));
    }

    private void bindViews(View view)
    {
        passwordField = (EditText) view.findViewById(R.id.pswd);
        setButton = (ImageView) view.findViewById(R.id.set);
        ssidButton = (Button) view.findViewById(R.id.ssid);
        backButton = (Button) view.findViewById(R.id.back_btn);
        // The button shows a placeholder until a network is chosen.
        ssidButton.setText(R.string.new_ssid);
        currentWifiText = (TextView) view.findViewById(R.id.current_wifi);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.change_ssid, container, false);
        bindViews(view);
        setupListeners();
        if (mainActivity != null)
        {
            ActivityMain.getTabWidget().setVisibility(View.GONE);
        }
        // Resizing the activity window keeps the password field and set button above the soft
        // keyboard.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        return view;
    }

    // Sends the new network settings; "1" selects Ethernet, anything else the chosen SSID
    private class SetSsidTask extends AsyncTask<String, Integer, String>
    {
        /**
         * The password is copied on the UI thread in onPreExecute, so doInBackground never reads
         * the EditText.
         */
        private String password = "";

        @Override
        protected String doInBackground(String... params)
        {
            String mode = params[0];
            // Mode "1" sends the fixed name Ethernet with empty credentials and ignores the list
            // selection.
            if (params[0].equals("1"))
            {
                return CloudApi.setWifiSsid(getActivity(), "Ethernet", "", "", mode);
            }
            // The SSID is read from the shared list at the time the background work runs.
            return CloudApi.setWifiSsid(getActivity(), ssidList[selectedSsidIndex], password, "", mode);
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            password = passwordField != null && passwordField.getText() != null ? passwordField.getText().toString() : "";
        }

        @Override
        protected void onPostExecute(String result)
        {
            // Only a non-empty result starting with "success" counts; null or any other text leads
            // to the failure toast.
            if (result != null && !result.isEmpty() && result.startsWith("success"))
            {
                try
                {
                    DialogHelper.showToast(getActivity(), R.string.ssid_success);
                    // After a success the fragment leaves itself, through the main activity if one
                    // is set or else by popping the host activity's back stack.
                    if (mainActivity != null)
                    {
                        mainActivity.onBackPressed();
                    }
                    else if (((FragmentActivity) getActivity()).getSupportFragmentManager() != null)
                    {
                        ((FragmentActivity) getActivity()).getSupportFragmentManager().popBackStack(null, 1);
                    }
                }
                catch (Exception e)
                {
                }
                // Returning here keeps the failure toast from also appearing after a success.
                return;
            }
            DialogHelper.showToast(getActivity(), R.string.ssid_fail);
        }
    }
}
