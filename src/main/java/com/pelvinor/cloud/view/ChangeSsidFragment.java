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

import com.pelvinor.cloud.ActivityMain;
import com.pelvinor.cloud.R;
import com.pelvinor.cloud.base.BaseMainFragment;
import com.pelvinor.cloud.utilities.CloudApi;
import com.pelvinor.cloud.utilities.DialogHelper;

import java.util.ArrayList;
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

    private void showCurrentWifi()
    {
        WifiManager wifi = (WifiManager) d().getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        ConnectivityManager connManager = (ConnectivityManager) d().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = connManager.getActiveNetworkInfo();

        if (wifi != null && wifi.isWifiEnabled() && mWifi != null && mWifi.getType() == ConnectivityManager.TYPE_WIFI)
        {
            if (mWifi.getState().equals(NetworkInfo.State.CONNECTED))
            {
                WifiInfo wifiInfo = wifi.getConnectionInfo();
                final String currentSsid = wifiInfo.getSSID().replace("\"", "");
                currentWifiText.setText(Html.fromHtml(w().getString(R.string.ssid_curr) + " <u>" + currentSsid + "</u>"));

                DialogHelper.highlightText(d(), currentWifiText, currentSsid);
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
                ChangeSsidFragment.this.a(new Intent(Settings.ACTION_WIFI_SETTINGS));
            }
        });
    }

    // find available SSIDs
    private String[] scanSsids()
    {
        WifiManager wifi = (WifiManager) d().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        List<ScanResult> results;
        if (wifi == null)
            results = new ArrayList<>();
        else
            results = wifi.getScanResults();
        ArrayList<String> ssids = new ArrayList<>();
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
        InputMethodManager imm = (InputMethodManager) d().getSystemService(Activity.INPUT_METHOD_SERVICE);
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
                d.g.a.d_2 frag = new LoginFragment();
                Bundle args = new Bundle();
                args.putBoolean("isLogin", true);
                frag.m(args);
                ChangeSsidFragment.this.mainActivity.pushFragment("tab_e_identifier", frag, false);
            }
        });

        setButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View button)
            {
                hideKeyboard();
                AlertDialog.Builder builder = new AlertDialog.Builder(d());
                if (selectedSsidIndex > -1)
                {
                    builder.setMessage(a(R.string.ssid_confirm)
                            + a(R.string.ssid) + ": " + ssidList[selectedSsidIndex] + "\n"
                            + a(R.string.edit_pswd) + ": "
                            + passwordField.getText().toString());
                    builder.setPositiveButton(a(R.string.msg_yes), new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            new SetSsidTask().execute(new String[]{"0"});
                            dialog.dismiss();
                        }
                    });
                    builder.setNegativeButton(a(R.string.msg_no), new DialogInterface.OnClickListener()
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
                    builder.setMessage(a(R.string.ssid_no_name));
                    builder.setPositiveButton(a(R.string.msg_ok), new DialogInterface.OnClickListener()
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
                ssidDialog = DialogHelper.showListDialog(d(), ssidList, R.string.new_ssid, selectedSsidIndex,
                        ssidClickListener, null);
            }
        });

        ssidClickListener = new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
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
    public void M()
    {
        if (mainActivity != null)
        {
            ActivityMain.getTabWidget().setVisibility(View.VISIBLE);
        }
        super.M();
    }

    @Override
    public void R()
    {
        super.R();
        showCurrentWifi();
        ssidList = scanSsids();
        int selected = this.selectedSsidIndex;
        if (selected != -1)
        {
            ssidButton.setText(ssidList[selected]);
        }
    }

    private void bindViews(View view)
    {
        passwordField = (EditText) view.findViewById(R.id.pswd);
        setButton = (ImageView) view.findViewById(R.id.set);
        ssidButton = (Button) view.findViewById(R.id.ssid);
        backButton = (Button) view.findViewById(R.id.back_btn);
        ssidButton.setText(R.string.new_ssid);
        currentWifiText = (TextView) view.findViewById(R.id.current_wifi);
    }

    @Override
    public void c(Bundle savedInstanceState)
    {
        super.c(savedInstanceState);
    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.change_ssid, container, false);
        bindViews(view);
        setupListeners();
        if (mainActivity != null)
        {
            ActivityMain.getTabWidget().setVisibility(View.GONE);
        }
        d().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        return view;
    }

    // Sends the new network settings; "1" selects Ethernet, anything else the chosen SSID
    private class SetSsidTask extends AsyncTask<String, Integer, String>
    {
        private String password = "";

        @Override
        protected String doInBackground(String... params)
        {
            String mode = params[0];
            if (params[0].equals("1"))
            {
                return CloudApi.changeSsid(d(), "Ethernet", "", "", mode);
            }
            return CloudApi.changeSsid(d(), ssidList[selectedSsidIndex], password, "", mode);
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
            if (result != null && !result.isEmpty() && result.startsWith("success"))
            {
                try
                {
                    DialogHelper.showToast(d(), R.string.ssid_success);
                    if (mainActivity != null)
                    {
                        mainActivity.onBackPressed();
                    }
                    else if (d().f() != null)
                    {
                        d().f().a(null, 1);
                    }
                }
                catch (Exception e)
                {
                }
                return;
            }
            DialogHelper.showToast(d(), R.string.ssid_fail);
        }
    }
}
