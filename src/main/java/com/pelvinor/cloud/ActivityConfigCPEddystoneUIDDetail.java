/*
 * Shows one beacon's Eddystone UID settings, lets the user edit them and writes the edits back
 * through a BeaconConfigManager. On resume the manager is built, registered as listener and
 * started in pairing mode (1) with the beacon passed in the intent. onConfigItem then stores the
 * values read from the device and copies them into editedConfig. Edits from the dialogs change
 * only editedConfig. The upload button asks for a password and restarts the manager in
 * configuration mode (2). A shared Handler timeout is cancelled by progress callbacks, and a full
 * read count triggers a log upload and closes the screen.
 */
package com.pelvinor.cloud;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;

import com.pelvinor.cloud.customview.PairingDataDialog;
import com.pelvinor.cloud.customview.PairingListDialog;

import androidx.fragment.app.FragmentActivity;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

import config.beacon.manager.BeaconConfigManager;
import lib.beacon.sdk.ble.config.tools.ValueLookup;

import beacon.model.BeaconRecord;
import beacon.model.ConfigData;
import beacon.model.LuxBeaconConfigReport;
import beacon.model.ConfigReport;
import beacon.model.BeaconConfigReport;
import beacon.model.ModuleInfo;
import beacon.model.UidConfigReport;
import beacon.model.ScanConfig;
import beacon.model.SensorInfo;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ActivityConfigCPEddystoneUIDDetail extends FragmentActivity implements View.OnClickListener, View.OnLongClickListener, BeaconConfigManager.StateListener, BeaconConfigManager.ConfigCallback, BeaconConfigManager.ReportListener {

    /**
     * Sent with the read logs by ConfigTask; both come from intent extras and may be null if the
     * extras are missing.
     */
    private String userId = null;
    private String projectId = null;

    private View progressView = null;
    private TextView progressText = null;
    /**
     * The plain views show the values read from the device; the n_ views below show the pending
     * values held in editedConfig.
     */
    private TextView firmwareVerText = null;
    private TextView namespaceIdText = null;
    private TextView instanceIdText = null;
    private TextView txPowerText = null;
    private TextView ixText = null;
    private TextView pwHeaderText = null;

    private TextView newNamespaceIdText = null;
    private TextView newInstanceIdText = null;
    private TextView pwText = null;
    private TextView newTxPowerText = null;
    private TextView newIxText = null;

    /**
     * The beacon parsed from the "beacon_detail" extra, used only as the pairing target in
     * startScan.
     */
    private ConfigData beaconDetail = null;
    /**
     * The last record delivered by onConfigItem; updateViews reads it on every call, so no edit
     * dialog can work before a read has arrived.
     */
    private ConfigData fetchedBeacon = null;
    /**
     * Pending settings, stored in reused BeaconRecord fields: minor and power hold the new
     * namespace and instance ids, timestamp and uuid hold the originals, name holds TX power, rssi
     * holds the interval, label the new password and major the current password.
     */
    private BeaconRecord editedConfig = null;
    /** The new password as typed in its dialog; label takes it afresh on each upload. */
    private String enteredNewPassword = null;

    /**
     * Null from onPause until the next onResume, so every use checks it first.
     */
    private BeaconConfigManager configManager;

    /**
     * Built in a field initializer, so it posts to the thread that creates the activity; one
     * timeout runnable is shared by both pairing and configuration.
     */
    private final Handler handler = new Handler();
    /**
     * Fires when no progress callback removed it in time: stops and resets the manager, shows a
     * failure toast and closes the screen.
     */
    private final Runnable timeOutTask = new Runnable() {
        @Override
        public void run() {
            if (configManager != null) {
                configManager.stopConfiguration();
                configManager.reset();
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(ActivityConfigCPEddystoneUIDDetail.this, "Connection Failure, Please try again!", Toast.LENGTH_SHORT).show();
                    finish();
                }
            });
        }
    };

    /**
     * Uploads the read logs off the main thread, then finishes the activity on the main thread;
     * the WeakReference lets a destroyed activity be collected, and the task then does nothing.
     */
    private static class ConfigTask extends AsyncTask<Void, Void, Void> {
        private final WeakReference<ActivityConfigCPEddystoneUIDDetail> activityRef;

        ConfigTask(ActivityConfigCPEddystoneUIDDetail activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            ActivityConfigCPEddystoneUIDDetail activity = activityRef.get();
            // Reads configManager once: after an onPause between start and this call it is null
            // and nothing is uploaded.
            BeaconConfigManager manager = activity == null ? null : activity.configManager;
            if (manager == null) {
                return null;
            }
            manager.uploadUidLogs(activity.userId, activity.projectId);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            ActivityConfigCPEddystoneUIDDetail activity = activityRef.get();
            if (activity == null) {
                return;
            }
            activity.onConfigFinished();
        }
    }

    /**
     * Acts only while the progress overlay is up, so a run whose overlay onError already hid ends
     * without the success toast or finish.
     */
    private void onConfigFinished() {
        if (progressView.getVisibility() == View.VISIBLE) {
            progressView.setVisibility(View.GONE);
            Toast.makeText(this, "Configuration Success!", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * EasyPermissions calls this method again once request 65534 is granted, so a user who grants
     * location from the prompt continues straight into configuration.
     */
    @AfterPermissionGranted(65534)
    private void startConfig() {
        String[] perms = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
        if (EasyPermissions.hasPermissions(this, perms)) {
            if (configManager == null) {
                return;
            }
            try {
                // Stops the pairing run first so that only one session uses the manager.
                configManager.stopConfiguration();
                progressView.setVisibility(View.VISIBLE);
                progressText.setText("Configuring ...");
                List<BeaconRecord> beacons = new ArrayList<>();
                beacons.add(editedConfig);
                // Mode 2 takes the edited record in the seventh argument; the single-element list
                // holds exactly editedConfig.
                configManager.startConfiguration(2, null, null, null, null, null, beacons, null, null);
                // Ten seconds with no progress callback ends the screen through timeOutTask.
                handler.postDelayed(timeOutTask, 10000); // Timeout 10secs
            } catch (Exception e) {
            }
        } else {
            EasyPermissions.requestPermissions(this, "Location Permission required to config CP Beacons", 65534, perms);
        }
    }

    /**
     * Re-invoked by EasyPermissions after request 65535 is granted; it runs on every onResume, so
     * returning to the screen always pairs again.
     */
    @AfterPermissionGranted(65535)
    private void startScan() {
        String[] perms = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
        if (EasyPermissions.hasPermissions(this, perms)) {
            if (configManager == null) {
                return;
            }
            try {
                configManager.stopConfiguration();
                progressView.setVisibility(View.VISIBLE);
                progressText.setText("Pairing ...");
                List<ConfigData> beaconList = new ArrayList<>();
                beaconList.add(beaconDetail);
                // Mode 1 takes the ConfigData list in the sixth argument, here just the beacon
                // from the intent.
                configManager.startConfiguration(1, null, null, null, null, beaconList, null, null, null);
                // Pairing gets sixty seconds before timeOutTask closes the screen.
                handler.postDelayed(timeOutTask, 60000); // Timeout 60secs
            } catch (Exception e) {
            }
        } else {
            EasyPermissions.requestPermissions(this, "Location Permission required to scan CP Beacons", 65535, perms);
        }
    }

    /**
     * Each edit dialog writes only into editedConfig and refreshes the n_ views; nothing reaches
     * the device until the upload button runs startConfig.
     */
    @Override
    public void onClick(View v) {
        if (editedConfig == null && v.getId() != R.id.back_iv) return;
        switch (v.getId()) {
            case R.id.upload_iv:
                final PairingDataDialog userPasswordDialog = PairingDataDialog.getInstance();
                userPasswordDialog.setType(5);
                userPasswordDialog.setData("");
                userPasswordDialog.setHeader("Password");
                userPasswordDialog.setHint("");
                userPasswordDialog.setAcceptListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The entered password goes into major. If no new password of at least 6
                        // characters was set, the current one is reused: label "" or "abc" becomes
                        // the entered value, while "abcdef" is kept.
                        editedConfig.major = PairingDataDialog.getInstance().getData();
                        editedConfig.label = enteredNewPassword;
                        if (editedConfig.label == null || editedConfig.label.length() < 6) {
                            editedConfig.label = editedConfig.major;
                        }
                        startConfig();
                        PairingDataDialog.getInstance().dismiss();
                    }
                });
                userPasswordDialog.show(getSupportFragmentManager(), "Enter Pw");
                break;
            case R.id.instanceid_v:
                final PairingDataDialog newInstanceIdDialog = PairingDataDialog.getInstance();
                newInstanceIdDialog.setType(9);
                // Prefills with the pending instance id, falling back to the original read from
                // the device.
                String newInstanceId = editedConfig.power;
                if (newInstanceId == null) newInstanceId = editedConfig.uuid;
                newInstanceIdDialog.setData(newInstanceId);
                newInstanceIdDialog.setHeader("New Instance Id:");
                newInstanceIdDialog.setHint("(12 hex characters)");
                newInstanceIdDialog.setAcceptListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String data = PairingDataDialog.getInstance().getData();
                        // Exactly 12 characters are needed: "0123456789AB" is stored, while an
                        // 11-character entry only shows a toast and is not stored. The hex content
                        // itself is not checked.
                        if (data.length() != 12) {
                            Toast.makeText(ActivityConfigCPEddystoneUIDDetail.this, "Instance Id Invalid : Length is not 12", Toast.LENGTH_SHORT).show();
                        } else {
                            editedConfig.power = data;
                            PairingDataDialog.getInstance().dismiss();
                            updateViews(false);
                        }
                    }
                });
                newInstanceIdDialog.show(getSupportFragmentManager(), "InstanceId");
                break;
            case R.id.namespaceid_v:
                final PairingDataDialog newNamespaceIdDialog = PairingDataDialog.getInstance();
                newNamespaceIdDialog.setType(8);
                // Same pattern as the instance id, using minor for the pending value and timestamp
                // for the original.
                String newNamespaceId = editedConfig.minor;
                if (newNamespaceId == null) newNamespaceId = editedConfig.timestamp;
                newNamespaceIdDialog.setData(newNamespaceId);
                newNamespaceIdDialog.setHeader("New Namespace Id:");
                newNamespaceIdDialog.setHint("(20 hex characters)");
                newNamespaceIdDialog.setAcceptListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String data = PairingDataDialog.getInstance().getData();
                        // The namespace id must be exactly 20 characters; anything else is
                        // rejected with a toast and editedConfig is left unchanged.
                        if (data.length() != 20) {
                            Toast.makeText(ActivityConfigCPEddystoneUIDDetail.this, "Namespace Id Invalid : Length is not 20", Toast.LENGTH_SHORT).show();
                        } else {
                            editedConfig.minor = data;
                            PairingDataDialog.getInstance().dismiss();
                            updateViews(false);
                        }
                    }
                });
                newNamespaceIdDialog.show(getSupportFragmentManager(), "NamespaceId");
                break;
            case R.id.pw_v:
                final PairingDataDialog newPasswordDialog = PairingDataDialog.getInstance();
                newPasswordDialog.setType(2);
                String newPassword = editedConfig.label;
                // A null label opens the dialog empty. The 6-character hint is not enforced here;
                // only the upload step compares label length.
                if (newPassword == null) newPassword = "";
                newPasswordDialog.setData(newPassword);
                newPasswordDialog.setHeader("New Password:");
                newPasswordDialog.setHint("(6 characters)");
                newPasswordDialog.setAcceptListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Stored without a length check, so a short password here is later
                        // replaced by the entered current password in the upload step.
                        editedConfig.label = PairingDataDialog.getInstance().getData();
                        enteredNewPassword = editedConfig.label;
                        PairingDataDialog.getInstance().dismiss();
                        updateViews(false);
                    }
                });
                newPasswordDialog.show(getSupportFragmentManager(), "Password");
                break;
            case R.id.tx_power_v:
                final PairingListDialog newTxPowerDialog = PairingListDialog.getInstance();
                newTxPowerDialog.setType(2);
                // name holds the TX power as a decimal string (for example "-4"), which parseInt
                // turns back into the list selection.
                newTxPowerDialog.setSelection(Integer.parseInt(editedConfig.name));
                newTxPowerDialog.setAcceptListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // A selection that ValueLookup cannot match gives null, and the edit is
                        // rejected; a match stores the entry's value as a string.
                        ValueLookup.TxPower entry = ValueLookup.txPowerForValue(PairingListDialog.getInstance().getSelectedValue());
                        if (entry == null) {
                            Toast.makeText(ActivityConfigCPEddystoneUIDDetail.this, "TxPower Invalid : TxPower < 1 or TxPower > 5", Toast.LENGTH_SHORT).show();
                        } else {
                            editedConfig.name = String.valueOf(entry.getValue());
                            PairingListDialog.getInstance().dismiss();
                            updateViews(false);
                        }
                    }
                });
                newTxPowerDialog.show(getSupportFragmentManager(), "TxPower");
                break;
            case R.id.ix_v:
                final PairingListDialog newIxDialog = PairingListDialog.getInstance();
                newIxDialog.setType(1);
                // rssi holds the interval code read from the device as a decimal string, used here
                // as the initial list selection.
                newIxDialog.setSelection(Integer.parseInt(editedConfig.rssi));
                newIxDialog.setAcceptListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The same lookup-or-reject flow as TX power, using the interval table
                        // instead.
                        ValueLookup.BroadcastInterval entry = ValueLookup.intervalForValue(PairingListDialog.getInstance().getSelectedValue());
                        if (entry == null) {
                            Toast.makeText(ActivityConfigCPEddystoneUIDDetail.this, "Broadcast Ix Invalid : Broadcast Ix < 1 or Broadcast Ix > 5", Toast.LENGTH_SHORT).show();
                        } else {
                            editedConfig.rssi = String.valueOf(entry.getValue());
                            PairingListDialog.getInstance().dismiss();
                            updateViews(false);
                        }
                    }
                });
                newIxDialog.show(getSupportFragmentManager(), "Ix");
                break;
            case R.id.back_iv:
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_config_cpesuid_detail);

        Intent intent = getIntent();
        if (intent == null) {
            finish();
            return;
        }

        // Every required input is checked before any view is bound; a missing or unparsable beacon
        // closes the screen at once.
        String jsonConfig = intent.getStringExtra("beacon_detail");
        if (jsonConfig == null) {
            finish();
            return;
        }

        Gson serializer = new Gson();
        // A null result also closes the activity, so beaconDetail is non-null for the rest of the
        // lifecycle.
        beaconDetail = serializer.fromJson(jsonConfig, ConfigData.class);
        if (beaconDetail == null) {
            finish();
            return;
        }

        // These extras are optional; a missing one stays null and is passed as null to
        // uploadUidLogs.
        projectId = intent.getStringExtra("project_id");
        userId = intent.getStringExtra("user_id");

        progressView = findViewById(R.id.progress_v);
        progressText = findViewById(R.id.progress_tv);
        // Built here and initialised again in onResume; a failing init is swallowed, and any later
        // call that fails is caught the same way.
        configManager = new BeaconConfigManager(this);
        try {
            configManager.init();
        } catch (Exception e) {}

        firmwareVerText = findViewById(R.id.fm_ver_tv);
        namespaceIdText = findViewById(R.id.namespaceid_tv);
        newNamespaceIdText = findViewById(R.id.n_namespaceid_tv);
        instanceIdText = findViewById(R.id.instanceid_tv);
        newInstanceIdText = findViewById(R.id.n_instanceid_tv);
        txPowerText = findViewById(R.id.tx_power_tv);
        newTxPowerText = findViewById(R.id.n_tx_power_tv);
        ixText = findViewById(R.id.ix_tv);
        newIxText = findViewById(R.id.n_ix_tv);
        pwHeaderText = findViewById(R.id.pw_header_tv);
        pwText = findViewById(R.id.pw_tv);

        // Listens on the progress overlay too; onClick has no case for it, so a tap there is
        // consumed without effect.
        findViewById(R.id.progress_v).setOnClickListener(this);
        findViewById(R.id.namespaceid_v).setOnClickListener(this);
        findViewById(R.id.namespaceid_v).setOnLongClickListener(this);
        findViewById(R.id.instanceid_v).setOnClickListener(this);
        findViewById(R.id.instanceid_v).setOnLongClickListener(this);
        findViewById(R.id.tx_power_v).setOnClickListener(this);
        findViewById(R.id.ix_v).setOnClickListener(this);
        findViewById(R.id.pw_v).setOnClickListener(this);
        findViewById(R.id.upload_iv).setOnClickListener(this);
        findViewById(R.id.back_iv).setOnClickListener(this);
    }
    /**
     * Copies the original ids read from the device (namespaceIdText and instanceIdText), not the
     * pending edits; returning true marks the long press as handled.
     */
    @Override
    public boolean onLongClick(View v) {
        if (v.getId() == R.id.namespaceid_v) {
            ClipboardManager clipboard = (ClipboardManager) getApplicationContext().getSystemService(CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("namespaceid", namespaceIdText.getText().toString());
            clipboard.setPrimaryClip(clip);
            Toast.makeText(this, "Namespace Id Copied", Toast.LENGTH_SHORT).show();
            return true;
        }
        if (v.getId() == R.id.instanceid_v) {
            ClipboardManager clipboard = (ClipboardManager) getApplicationContext().getSystemService(CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("instanceid", instanceIdText.getText().toString());
            clipboard.setPrimaryClip(clip);
            Toast.makeText(this, "Instance Id Copied", Toast.LENGTH_SHORT).show();
            return true;
        }
        return false;
    }

    /**
     * Unregisters the callbacks and shuts down any running session, so no callback reaches a
     * paused screen; a pending timeout is not removed here.
     */
    @Override
    protected void onPause() {
        if (configManager != null) {
            configManager.clearReportListener(this);
            configManager.clearConfigCallback(this);
            configManager.clearStateListener(this);
            configManager.stopConfiguration();
            configManager.reset();
        }
        // Dropping the manager makes onResume build a fresh one.
        configManager = null;
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    /**
     * Callbacks are registered before startScan so the first results are not missed; any exception
     * in this sequence is swallowed.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (configManager == null) {
            configManager = new BeaconConfigManager(this);
        }
        try {
            configManager.init();
            configManager.setStateListener(this);
            configManager.setConfigCallback(this);
            configManager.setReportListener(this);
            startScan();
        } catch (Exception e) {}
    }

    /**
     * Any read progress cancels the pending timeout. Once fetched reaches total (for example 3 of
     * 3) the log upload starts; a total of 0 meets the condition on the first call.
     */
    @Override
    public void onReportProgress(int fetched, int total) {
        handler.removeCallbacks(timeOutTask);
        if (fetched >= total) {
            new ConfigTask(this).execute();
        }
    }

    /**
     * The pending timeout is not cancelled here, so after a real error the screen still closes
     * when the timer fires.
     */
    @Override
    public void onError(Exception e) {
        // A scan that is already running is not treated as a failure
        if (progressView.getVisibility() == View.VISIBLE && !e.toString().equalsIgnoreCase("java.lang.Exception: Fails to start scan as BLE scan with the same settings is already started by the app")) {
            progressView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onMessage(String message) {
    }

    /**
     * Configuration progress only cancels the timeout; completion comes through onReportProgress.
     */
    @Override
    public void onProgress(int current, int total) {
        handler.removeCallbacks(timeOutTask);
    }

    @Override
    public void onStarted() {
    }

    @Override
    public void onFinish() {
    }

    @Override
    public void onConfigItem(ModuleInfo module) {
    }

    @Override
    public void onConfigItem(SensorInfo sensor) {
    }

    @Override
    public void onConfigItem(ScanConfig scanConfig) {
    }

    /**
     * Each read record replaces fetchedBeacon and rebuilds editedConfig, so any edits made before
     * a later read are lost.
     */
    @Override
    public void onConfigItem(ConfigData configData) {
        progressView.setVisibility(View.GONE);
        fetchedBeacon = configData;
        updateViews(true);
    }

    /**
     * With updateAll true, editedConfig is rebuilt from fetchedBeacon; with false, only the views
     * are refreshed from the current edits. Both paths need fetchedBeacon and editedConfig to be
     * non-null.
     */
    private void updateViews(boolean updateAll) {
        if (updateAll) {
            editedConfig = new BeaconRecord();
            // Pending and original fields start equal, so before any edit the original and n_
            // views show the same values.
            editedConfig.minor = editedConfig.timestamp = fetchedBeacon.deviceId;
            editedConfig.power = editedConfig.uuid = fetchedBeacon.model;
            editedConfig.mac = fetchedBeacon.location;
            editedConfig.rssi = String.valueOf(fetchedBeacon.detail.broadcastIx);
            // Starts empty rather than null, so the header shows "New Password : " and the upload
            // step replaces the empty label with the entered password.
            editedConfig.label = "";
            editedConfig.name = String.valueOf(fetchedBeacon.detail.txPower);
        }

        firmwareVerText.setText(String.format("Firmware Ver. : %s", beaconDetail.firmware));
        namespaceIdText.setText(editedConfig.timestamp);
        newNamespaceIdText.setText(editedConfig.minor);
        instanceIdText.setText(editedConfig.uuid);
        newInstanceIdText.setText(editedConfig.power);
        // The original values are always formatted from fetchedBeacon.detail with Locale.US (for
        // example a TX power of 0 gives "0 dBm"), while the pending ones come from the strings in
        // editedConfig.
        txPowerText.setText(String.format(Locale.US, "%d dBm", fetchedBeacon.detail.txPower));
        newTxPowerText.setText(String.format("%s dBm", editedConfig.name));
        ixText.setText(String.format(Locale.US, "%d ms", fetchedBeacon.detail.broadcastIx));
        newIxText.setText(String.format("%s ms", editedConfig.rssi));
        // A null label changes the header text, but updateViews(true) sets label to "", so this
        // branch needs a null value from the password dialog.
        pwHeaderText.setText(editedConfig.label == null ? "New Password" : "New Password : ");
        pwText.setText(editedConfig.label == null ? "" : editedConfig.label);
    }

    @Override
    public void onReport(UidConfigReport report) {

    }

    @Override
    public void onReport(BeaconConfigReport log) {

    }

    @Override
    public void onReport(ConfigReport event) {

    }

    /**
     * Config results are ignored here; success is reported only through the read-progress path and
     * ConfigTask.
     */
    @Override
    public void onReport(LuxBeaconConfigReport configResult) {

    }
}
