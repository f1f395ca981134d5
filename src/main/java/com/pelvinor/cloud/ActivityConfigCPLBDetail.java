/*
 * Pairs with one CP beacon passed in as JSON, shows its current HWID, lotkey and transmit power
 * beside editable new values, and writes the edited record back through BeaconConfigManager.
 * onResume registers this activity as the manager's listeners and starts a scan; the ModuleInfo
 * callback builds pendingConfig, which the onClick dialogs then edit. Upload asks for the current
 * password and starts a configuration run, and report progress reaching its total uploads logs and
 * closes the screen. A 60-second timer guards scan and configuration until a progress callback
 * cancels it. onPause discards the manager, so each resume pairs again.
 */
package com.pelvinor.cloud;

import android.Manifest;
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

import config.beacon.manager.BeaconConfigManager;

import androidx.fragment.app.FragmentActivity;

import lib.beacon.sdk.ble.config.tools.ValueLookup;

import beacon.model.ConfigData;
import beacon.model.ConfigRecord;
import beacon.model.LuxBeaconConfigReport;
import beacon.model.ModuleInfo;
import beacon.model.UidConfigReport;
import beacon.model.BeaconConfigReport;
import beacon.model.ConfigReport;
import beacon.model.ScanConfig;
import beacon.model.SensorInfo;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements the three manager callback interfaces itself; only the ModuleInfo item, error,
 * progress and report-progress callbacks do anything, the rest are empty.
 */
public class ActivityConfigCPLBDetail extends FragmentActivity implements View.OnClickListener,
        BeaconConfigManager.StateListener, BeaconConfigManager.ConfigCallback, BeaconConfigManager.ReportListener {
    /**
     * Created in onCreate, recreated in onResume when null and set to null in onPause; the timeout
     * task and the upload task check it for null because they can run after a pause.
     */
    private BeaconConfigManager scanner;
    /**
     * Both ids come from the launching intent and are only passed to uploadLbLogs after a
     * successful configuration; either may be null.
     */
    private String userId = null;
    private String projectId = null;
    private View progressView = null;
    private TextView progressText = null;

    /**
     * Current values, filled from the scanned beacon.
     */
    private TextView firmwareVerTv = null;
    private TextView hwidTv = null;
    private TextView lotkeyTv = null;
    private TextView txPowerTv = null;
    private TextView pwHeaderTv = null;

    /**
     * New values, filled from pendingConfig as the dialogs edit it.
     */
    private TextView newHwidTv = null;
    private TextView newLotkeyTv = null;
    private TextView pwTv = null;
    private TextView newTxPowerTv = null;

    /**
     * beaconDetail is decoded from the intent and is what the scan looks for; scannedBeacon is the
     * live result from onConfigItem and supplies the current values shown.
     */
    private ModuleInfo beaconDetail = null;
    private ModuleInfo scannedBeacon = null;

    /**
     * Carries current and new values in reused ConfigRecord fields: userId and projectId keep the
     * scanned HWID and lotkey, uuid and label the new ones, major the transmit power, minor the
     * new password and name the current password. Null until the first scan result, which is what
     * gates onClick.
     */
    private ConfigRecord pendingConfig = null;
    /**
     * Kept apart from pendingConfig.minor because the upload dialog restores minor from it after
     * writing the current password.
     */
    private String enteredNewPassword = null;

    private final static int SCAN_PERM = 65535;
    private final static int CFG_PERM = SCAN_PERM - 1;

    /**
     * Created with the activity on the main thread, so timeoutTask also runs there.
     */
    private final Handler handler = new Handler();
    /**
     * Posted by startScan and startConfig with a 60000 ms delay and removed by onProgress or
     * onReportProgress; if no progress arrives within 60 s it stops and resets the manager, shows
     * a failure toast and closes the activity.
     */
    private final Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            if (scanner != null) {
                scanner.stopConfiguration();
                scanner.reset();
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(ActivityConfigCPLBDetail.this, "Connection Failure, Please try again!",
                            Toast.LENGTH_SHORT).show();
                    finish();
                }
            });
        }
    };

    /**
     * The visibility check makes this act once: the first call hides the progress view, so the
     * later call from ConfigUploadTask does nothing. It also skips the toast if onError already
     * hid the view.
     */
    private void finishWithSuccess() {
        if (progressView.getVisibility() == View.VISIBLE) {
            progressView.setVisibility(View.GONE);
            Toast.makeText(ActivityConfigCPLBDetail.this, "Configuration Success!", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * Runs uploadLbLogs off the main thread and holds the activity weakly so a closed activity can
     * be collected; if the activity or its manager is gone, nothing is uploaded.
     */
    private static class ConfigUploadTask extends AsyncTask<Void, Void, Void> {
        private final WeakReference<ActivityConfigCPLBDetail> activityRef;

        ConfigUploadTask(ActivityConfigCPLBDetail activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected Void doInBackground(Void... params) {
            ActivityConfigCPLBDetail activity = activityRef.get();
            // scanner is cleared in onPause, which follows the finish() in finishWithSuccess, so a
            // task that starts after that uploads nothing.
            BeaconConfigManager manager = activity == null ? null : activity.scanner;
            if (manager == null) {
                return null;
            }
            manager.uploadLbLogs(activity.userId, activity.projectId);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            ActivityConfigCPLBDetail activity = activityRef.get();
            if (activity == null) {
                return;
            }
            // Normally a no-op, since onReportProgress already called finishWithSuccess; it acts
            // only if the progress view is still visible.
            activity.finishWithSuccess();
        }
    }

    /**
     * EasyPermissions reruns this method once both location permissions are granted for CFG_PERM.
     */
    @AfterPermissionGranted(CFG_PERM)
    private void startConfig() {
        String[] perm = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
        if (EasyPermissions.hasPermissions(this, perm)) {
            if (scanner == null) {
                return;
            }
            try {
                scanner.stopConfiguration();
                progressView.setVisibility(View.VISIBLE);
                progressText.setText("Configuring ...");
                List<ConfigRecord> list = new ArrayList<>();
                // Exactly one record is sent, so pendingConfig must be non-null; the guard at the
                // top of onClick ensures that for the upload dialog.
                list.add(pendingConfig);
                // First argument 2 with the record list in the fifth argument; startScan passes 1
                // and a ModuleInfo list in the fourth instead.
                scanner.startConfiguration(2, null, null, null, list, null, null,
                        null, null);
                // Posted only after startConfiguration returns, so an exception above leaves no
                // timer armed.
                handler.postDelayed(timeoutTask, 60000);
            } catch (Exception ignored) {
            }
        } else {
            // Without both permissions, asks for them; the grant comes back through
            // onRequestPermissionsResult and reruns startConfig.
            EasyPermissions.requestPermissions(this, "Location Permission required to config CP Beacons", CFG_PERM, perm);
        }
    }

    /**
     * Rerun by EasyPermissions after the SCAN_PERM grant; onResume calls it on every resume.
     */
    @AfterPermissionGranted(SCAN_PERM)
    private void startScan() {
        String[] perm = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
        if (EasyPermissions.hasPermissions(this, perm)) {
            if (scanner == null) {
                return;
            }
            try {
                scanner.stopConfiguration();
                progressView.setVisibility(View.VISIBLE);
                progressText.setText("Pairing ...");
                List<ModuleInfo> list = new ArrayList<>();
                // Scans for the beacon from the intent; a match arrives in
                // onConfigItem(ModuleInfo).
                list.add(beaconDetail);
                scanner.startConfiguration(1, null, null, list, null, null,
                        null, null, null);
                handler.postDelayed(timeoutTask, 60000);
            } catch (Exception ignored) {
            }
        } else {
            EasyPermissions.requestPermissions(this, "Location Permission required to scan CP Beacons", SCAN_PERM, perm);
        }
    }

    @Override
    public void onClick(View v) {
        // Until a scan result creates pendingConfig only the back button works.
        if (pendingConfig == null && v.getId() != R.id.back_iv) {
            return;
        }
        switch (v.getId()) {
            case R.id.back_iv:
                finish();
                break;

            case R.id.hwid_v: {
                // The dialogs are shared instances, so each case resets type, data, header, hint
                // and accept listener before showing.
                PairingDataDialog dialog = PairingDataDialog.getInstance();
                dialog.setType(6);
                // Prefills the new HWID, falling back to the scanned one when uuid is null.
                dialog.setData(pendingConfig.uuid != null ? pendingConfig.uuid : pendingConfig.userId);
                dialog.setHeader("New HWID:");
                dialog.setHint("10 hex characters");
                dialog.setAcceptListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String newHwid = PairingDataDialog.getInstance().getData();
                        // The entry must be exactly 10 characters; a 9-character entry shows a
                        // toast and leaves the dialog open.
                        if (newHwid.length() != 10) {
                            Toast.makeText(ActivityConfigCPLBDetail.this, "HWID Invalid : Length is not 10",
                                    Toast.LENGTH_SHORT).show();
                            return;
                        }
                        pendingConfig.uuid = newHwid;
                        PairingDataDialog.getInstance().dismiss();
                        // false keeps the edited record and only redraws the fields.
                        refreshFields(false);
                    }
                });
                dialog.show(getSupportFragmentManager(), "HWID");
                break;
            }

            case R.id.lotkey_v: {
                PairingDataDialog dialog = PairingDataDialog.getInstance();
                dialog.setType(7);
                dialog.setData(pendingConfig.label != null ? pendingConfig.label : pendingConfig.projectId);
                dialog.setHeader("New Lotkey:");
                dialog.setHint("16 hex characters");
                dialog.setAcceptListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String newLotkey = PairingDataDialog.getInstance().getData();
                        // Same rule as the HWID, with 16 characters.
                        if (newLotkey.length() != 16) {
                            Toast.makeText(ActivityConfigCPLBDetail.this, "Lotkey Invalid : Length is not 16",
                                    Toast.LENGTH_SHORT).show();
                            return;
                        }
                        pendingConfig.label = PairingDataDialog.getInstance().getData();
                        PairingDataDialog.getInstance().dismiss();
                        refreshFields(false);
                    }
                });
                dialog.show(getSupportFragmentManager(), "Lotkey");
                break;
            }

            case R.id.tx_power_v: {
                PairingListDialog dialog = PairingListDialog.getInstance();
                dialog.setType(3);
                // major holds the transmit power as text, written by refreshFields or by a
                // ValueLookup entry, and is parsed back to preselect the list.
                dialog.setSelection(Integer.parseInt(pendingConfig.major));
                dialog.setAcceptListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A null lookup means the selected value has no TxPower entry; the record
                        // keeps its old value and the dialog stays open.
                        ValueLookup.TxPower txEntry = ValueLookup.txPowerForValue(PairingListDialog.getInstance().getSelectedValue());
                        if (txEntry == null) {
                            Toast.makeText(ActivityConfigCPLBDetail.this, "TxPower Invalid : TxPower < 1 or TxPower > 5",
                                    Toast.LENGTH_SHORT).show();
                            return;
                        }
                        pendingConfig.major = String.valueOf(txEntry.getValue());
                        PairingListDialog.getInstance().dismiss();
                        refreshFields(false);
                    }
                });
                dialog.show(getSupportFragmentManager(), "TxPower");
                break;
            }

            case R.id.pw_v: {
                PairingDataDialog dialog = PairingDataDialog.getInstance();
                dialog.setType(2);
                // minor starts as the empty string, so the first open shows a blank field.
                dialog.setData(pendingConfig.minor != null ? pendingConfig.minor : "");
                dialog.setHeader("New Password:");
                dialog.setHint("(6 characters)");
                dialog.setAcceptListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        pendingConfig.minor = PairingDataDialog.getInstance().getData();
                        // Remembered separately because the upload dialog overwrites minor.
                        enteredNewPassword = pendingConfig.minor;
                        PairingDataDialog.getInstance().dismiss();
                        refreshFields(false);
                    }
                });
                dialog.show(getSupportFragmentManager(), "Password");
                break;
            }

            case R.id.upload_iv: {
                PairingDataDialog dialog = PairingDataDialog.getInstance();
                dialog.setType(5);
                dialog.setData("");
                dialog.setHeader("Password");
                dialog.setHint("");
                dialog.setAcceptListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The upload dialog collects the beacon's current password into name.
                        pendingConfig.name = PairingDataDialog.getInstance().getData();
                        pendingConfig.minor = enteredNewPassword;
                        // A new password that is missing or shorter than 6 characters is replaced
                        // by the current one; e.g. after entering "abc" as new password, the
                        // current password is sent as minor.
                        if (pendingConfig.minor == null || pendingConfig.minor.length() < 6) {
                            pendingConfig.minor = pendingConfig.name;
                        }
                        // startConfig may request location permission and return instead;
                        // pendingConfig stays ready for the rerun after the grant.
                        startConfig();
                        PairingDataDialog.getInstance().dismiss();
                    }
                });
                dialog.show(getSupportFragmentManager(), "Enter Pw");
                break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_config_lb_detail);
        Intent intent = getIntent();
        // A missing intent, a missing extra or JSON that decodes to null closes the activity
        // before any view or manager is set up.
        if (intent == null) {
            finish();
            return;
        }
        String beaconDetailJson = intent.getStringExtra("beacon_detail");
        if (beaconDetailJson == null) {
            finish();
            return;
        }
        beaconDetail = new Gson().fromJson(beaconDetailJson, ModuleInfo.class);
        if (beaconDetail == null) {
            finish();
            return;
        }
        projectId = intent.getStringExtra("project_id");
        userId = intent.getStringExtra("user_id");
        progressView = findViewById(R.id.progress_v);
        progressText = findViewById(R.id.progress_tv);
        // An init failure is ignored here; onResume calls init again.
        scanner = new BeaconConfigManager(this);
        try {
            scanner.init();
        } catch (Exception ex) {

        }
        firmwareVerTv = findViewById(R.id.fm_ver_tv);
        hwidTv = findViewById(R.id.hwid_tv);
        newHwidTv = findViewById(R.id.n_hwid_tv);
        lotkeyTv = findViewById(R.id.lotkey_tv);
        newLotkeyTv = findViewById(R.id.n_lotkey_tv);
        txPowerTv = findViewById(R.id.tx_power_tv);
        newTxPowerTv = findViewById(R.id.n_tx_power_tv);
        pwHeaderTv = findViewById(R.id.pw_header_tv);
        pwTv = findViewById(R.id.pw_tv);
        // The listener makes progress_v clickable, but onClick has no case for its id, so its taps
        // do nothing.
        findViewById(R.id.progress_v).setOnClickListener(this);
        findViewById(R.id.hwid_v).setOnClickListener(this);
        findViewById(R.id.lotkey_v).setOnClickListener(this);
        findViewById(R.id.tx_power_v).setOnClickListener(this);
        findViewById(R.id.pw_v).setOnClickListener(this);
        findViewById(R.id.upload_iv).setOnClickListener(this);
        findViewById(R.id.back_iv).setOnClickListener(this);
    }

    @Override
    protected void onPause() {
        // Unregisters this activity, stops any run and resets the manager, then drops it; onResume
        // builds a new one and scans again.
        if (scanner != null) {
            scanner.clearReportListener(this);
            scanner.clearConfigCallback(this);
            scanner.clearStateListener(this);
            scanner.stopConfiguration();
            scanner.reset();
        }
        scanner = null;
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards results to EasyPermissions, which calls the @AfterPermissionGranted method
        // matching requestCode once all requested permissions are granted.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Non-null only on the first resume after onCreate; later resumes follow onPause and build
        // a new manager.
        if (scanner == null) {
            scanner = new BeaconConfigManager(this);
        }
        try {
            scanner.init();
            scanner.setStateListener(this);
            scanner.setConfigCallback(this);
            scanner.setReportListener(this);
            // A fresh scan result calls refreshFields(true), so edits made before a pause are
            // replaced once the beacon is found again.
            startScan();
        } catch (Exception ex) {

        }
    }

    @Override
    public void onStarted() {

    }

    @Override
    public void onFinish() {

    }

    @Override
    public void onError(Exception error) {
        // Hiding the progress view here also makes finishWithSuccess skip its toast and finish.
        if (progressView.getVisibility() == View.VISIBLE) {
            // a scan that is already running is not treated as a failure
            if (!error.toString().equalsIgnoreCase("java.lang.Exception: Fails to start scan as BLE scan with the " +
                    "same settings is already started by the app")) {
                progressView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onProgress(int progress, int total) {
        // Any progress cancels the timeout for the rest of this run; only the next startScan or
        // startConfig arms it again.
        handler.removeCallbacks(timeoutTask);
    }

    @Override
    public void onMessage(String message) {

    }

    @Override
    public void onConfigItem(ModuleInfo info) {
        // The scan match: hides the progress view and rebuilds pendingConfig from this result.
        progressView.setVisibility(View.GONE);
        scannedBeacon = info;
        refreshFields(true);
    }

    @Override
    public void onConfigItem(ScanConfig info) {

    }

    @Override
    public void onConfigItem(SensorInfo info) {

    }

    @Override
    public void onConfigItem(ConfigData info) {

    }

    /**
     * init true rebuilds pendingConfig from scannedBeacon, false only redraws; either way
     * scannedBeacon must be set, since the current transmit power line reads it.
     */
    private void refreshFields(boolean init) {
        if (init) {
            pendingConfig = new ConfigRecord();
            // Current and new columns start equal, so both rows match until a dialog edits a new
            // value.
            pendingConfig.userId = scannedBeacon.name;
            pendingConfig.projectId = scannedBeacon.detail.lotKey;
            pendingConfig.mac = scannedBeacon.status;
            pendingConfig.uuid = scannedBeacon.name;
            pendingConfig.label = scannedBeacon.detail.lotKey;
            // Empty rather than null, so the password header below shows its colon form.
            pendingConfig.minor = "";
            pendingConfig.major = String.valueOf(scannedBeacon.detail.txPower);
        }
        firmwareVerTv.setText("Firmware Ver. : " + beaconDetail.version);
        hwidTv.setText(pendingConfig.userId);
        newHwidTv.setText(pendingConfig.uuid);
        lotkeyTv.setText(pendingConfig.projectId);
        newLotkeyTv.setText(pendingConfig.label);
        txPowerTv.setText(String.valueOf(scannedBeacon.detail.txPower) + " dBm");
        newTxPowerTv.setText(pendingConfig.major + " dBm");
        pwHeaderTv.setText(pendingConfig.minor == null ? "New Password" : "New Password : ");
        pwTv.setText(pendingConfig.minor != null ? pendingConfig.minor : "");
    }

    @Override
    public void onReport(UidConfigReport item) {

    }

    @Override
    public void onReport(BeaconConfigReport item) {

    }

    @Override
    public void onReport(ConfigReport item) {

    }

    @Override
    public void onReport(LuxBeaconConfigReport item) {

    }

    /**
     * Cancels the timeout on each report; when progress reaches total, e.g. 3 of 3, it starts the
     * log upload and closes the screen at once without waiting for the upload.
     */
    @Override
    public void onReportProgress(int progress, int total) {
        handler.removeCallbacks(timeoutTask);
        if (progress >= total) {
            new ConfigUploadTask(this).execute();
            finishWithSuccess();
        }
    }
}
