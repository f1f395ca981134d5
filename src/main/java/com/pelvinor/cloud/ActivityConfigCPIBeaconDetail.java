/*
 * Drives one beacon through pairing and reconfiguration. The beacon's details arrive as JSON in
 * the launching intent. onResume builds and starts BeaconConfigManager with this activity as every
 * listener, then scans for that beacon. The first SensorInfo result fills a BeaconConfig with
 * current and editable values. Dialogs change the editable values, and the upload action asks for
 * the current password and starts a configuration run. When report progress shows every found
 * beacon read, a background task uploads logs and the screen closes; a 10-second timeout,
 * cancelled by any progress callback, aborts either run.
 */
package com.pelvinor.cloud;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.google.gson.Gson;

import config.beacon.manager.BeaconConfigManager;
import beacon.model.BeaconConfig;
import beacon.model.ConfigData;
import beacon.model.LuxBeaconConfigReport;
import beacon.model.ModuleInfo;
import beacon.model.BeaconConfigReport;
import beacon.model.UidConfigReport;
import beacon.model.ScanConfig;
import beacon.model.SensorInfo;
import beacon.model.ConfigReport;

import com.pelvinor.cloud.customview.PairingDataDialog;
import com.pelvinor.cloud.customview.PairingListDialog;
import lib.beacon.sdk.ble.config.tools.ValueLookup;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The activity is its own click, long-click, state, config and report listener. onResume registers
 * it with the manager and onPause removes it, so callbacks only arrive between those two points.
 */
public class ActivityConfigCPIBeaconDetail extends FragmentActivity implements View.OnClickListener, View.OnLongClickListener, BeaconConfigManager.StateListener, BeaconConfigManager.ConfigCallback, BeaconConfigManager.ReportListener {

    /**
     * Set to null in onPause and rebuilt in onResume, which is why every user of it checks for
     * null first, including the background upload task.
     */
    private BeaconConfigManager beaconManager = null;
    /**
     * Both ids come straight from intent extras and are only passed on to uploadBeaconLogs; either
     * may be null if the caller left the extra out.
     */
    private String userId = null;
    private String projectId = null;
    private View progressView = null;
    private TextView progressText = null;
    private TextView firmwareVersionText = null;
    private TextView uuidText = null;
    private TextView majorText = null;
    private TextView minorText = null;
    private TextView txPowerText = null;
    private TextView ixText = null;
    private TextView passwordHeaderText = null;
    private TextView newUuidText = null;
    private TextView newMajorText = null;
    private TextView newMinorText = null;
    private TextView passwordText = null;
    private TextView newTxPowerText = null;
    private TextView newIxText = null;
    /**
     * Parsed from the "beacon_detail" extra; it is the single scan target and supplies the
     * firmware label shown in refreshViews.
     */
    private SensorInfo beaconDetail = null;
    /**
     * Filled by the scan callback; refreshViews reads its detail on every redraw, so redraws are
     * only reached once a scan result exists.
     */
    private SensorInfo scannedBeacon = null;
    /**
     * Stays null until the first scan result, and onClick ignores every control except back while
     * it is null, so no dialog can edit a missing config.
     */
    private BeaconConfig beaconConfig = null;
    /**
     * Keeps the password typed in the password dialog, because the upload step overwrites
     * beaconConfig.newPassword and needs to restore it.
     */
    private String enteredNewPassword = null;
    /**
     * Created without a Looper argument, so it posts to the looper of the thread that constructs
     * the activity.
     */
    private final Handler timeoutHandler = new Handler();
    /**
     * Posted 10 s after each scan or configuration start and removed by onProgress or
     * onReportProgress. If neither fires in time, it stops and resets the manager, shows a failure
     * toast and closes the screen.
     */
    private final Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (beaconManager != null) {
                beaconManager.stopConfiguration();
                beaconManager.reset();
            }
            // The toast and finish go through runOnUiThread so they land on the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(ActivityConfigCPIBeaconDetail.this, "Connection Failure, Please try again!", Toast.LENGTH_SHORT).show();
                    finish();
                }
            });
        }
    };

    /**
     * Called from ConfigUploadTask.onPostExecute. The visibility check makes a repeat call a
     * no-op, because the first call hides the overlay before finishing.
     */
    private void onConfigSuccess() {
        if (progressView.getVisibility() == View.VISIBLE) {
            progressView.setVisibility(View.GONE);
            Toast.makeText(this, "Configuration Success!", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * Request code 65534 matches the requestPermissions call below, so EasyPermissions calls this
     * method again once both location permissions are granted.
     */
    @AfterPermissionGranted(65534)
    private void startConfig() {
        String[] perms = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
        if (EasyPermissions.hasPermissions(this, perms)) {
            if (beaconManager != null) {
                try {
                    // Stops the pairing scan or any earlier run before the configuration run
                    // starts.
                    beaconManager.stopConfiguration();
                    progressView.setVisibility(View.VISIBLE);
                    progressText.setText("Configuring ...");
                    // The single edited config is wrapped in a list. Mode 2 with the list in the
                    // third slot is the configuration path; the scan uses mode 1 with the second
                    // slot.
                    List<BeaconConfig> configBeacons = new ArrayList<>();
                    configBeacons.add(beaconConfig);
                    beaconManager.startConfiguration(2, null, configBeacons, null, null, null, null, null, null);
                    // Arms the 10-second abort; the first progress callback from the manager
                    // cancels it.
                    timeoutHandler.postDelayed(timeoutRunnable, 10000L);
                } catch (Exception ignored) {
                }
            }
        } else {
            EasyPermissions.requestPermissions(this, "Location Permission required to config CP Beacons",
                    65534, perms);
        }
    }

    /**
     * Request code 65535 pairs with the requestPermissions call in this method, distinct from the
     * configuration code, so a grant resumes the right action.
     */
    @AfterPermissionGranted(65535)
    private void startScan() {
        String[] perms = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
        if (EasyPermissions.hasPermissions(this, perms)) {
            if (beaconManager != null) {
                try {
                    beaconManager.stopConfiguration();
                    progressView.setVisibility(View.VISIBLE);
                    progressText.setText("Pairing ...");
                    // The scan is narrowed to the one beacon passed in by the intent.
                    List<SensorInfo> scanBeacons = new ArrayList<>();
                    scanBeacons.add(beaconDetail);
                    beaconManager.startConfiguration(1, scanBeacons, null, null, null, null, null, null, null);
                    timeoutHandler.postDelayed(timeoutRunnable, 10000L);
                } catch (Exception ignored) {
                }
            }
        } else {
            EasyPermissions.requestPermissions(this, "Location Permission required to scan CP Beacons",
                    65535, perms);
        }
    }

    @Override
    public void onClick(View view) {
        // Until a scan result has built beaconConfig, only the back button responds.
        if (beaconConfig == null && view.getId() != R.id.back_iv) {
            return;
        }
        switch (view.getId()) {
            case R.id.uuid_v: {
                PairingDataDialog dialog = PairingDataDialog.getInstance();
                dialog.setType(0);
                // Prefills the pending UUID if one was entered, otherwise the current one. Dashes
                // are stripped in both cases to match the 32-character input rule.
                dialog.setData(beaconConfig.newUuid==null? beaconConfig.uuid.replaceAll("-","") : beaconConfig.newUuid.replaceAll("-",""));
                dialog.setHeader("New UUID:");
                dialog.setHint("Please Ignored \"-\" (32 hex characters)");
                dialog.setAcceptListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String uuid = PairingDataDialog.getInstance().getData();
                        // Only the length is checked here: a dashless UUID must be exactly 32
                        // characters before it is stored.
                        if (uuid.length() != 32) {
                            Toast.makeText(ActivityConfigCPIBeaconDetail.this, "UUID Invalid : Length is not 32", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // Stored without dashes, the same form that refreshViews uses when it
                        // seeds newUuid.
                        beaconConfig.newUuid = uuid;
                        PairingDataDialog.getInstance().dismiss();
                        refreshViews(false);
                    }
                });
                dialog.show(getSupportFragmentManager(), "UUID");
            }
            break;
            case R.id.major_v: {
                PairingDataDialog dialog = PairingDataDialog.getInstance();
                dialog.setType(1);
                dialog.setData(beaconConfig.newMajor==null? beaconConfig.major : beaconConfig.newMajor);
                dialog.setHeader("New Major:");
                dialog.setHint("(5 characters, max: 65535, min: 0)");
                dialog.setAcceptListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String major = PairingDataDialog.getInstance().getData();
                        try {
                            // Non-numeric input throws NumberFormatException; the catch below
                            // turns it into a toast, so the dialog stays open.
                            int data = Integer.parseInt(major);
                            if (data < 0 || data > 65535) {
                                Toast.makeText(ActivityConfigCPIBeaconDetail.this, "Major Invalid : Major < 0 or Major > 65535", Toast.LENGTH_SHORT).show();
                                return;
                            }
                            // The raw text is stored and then left-padded with zeros to five
                            // characters. For example "42" becomes "00042", while "65535" is
                            // already five characters and is kept as is.
                            beaconConfig.newMajor = PairingDataDialog.getInstance().getData();
                            while (beaconConfig.newMajor.length() < 5) {
                                beaconConfig.newMajor = String.format("0%s", beaconConfig.newMajor);
                            }
                            PairingDataDialog.getInstance().dismiss();
                            refreshViews(false);
                        } catch (Exception e) {
                            Toast.makeText(ActivityConfigCPIBeaconDetail.this, "Major Invalid : " + e.toString(), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                dialog.show(getSupportFragmentManager(), "Major");
            }
            break;
            case R.id.minor_v: {
                PairingDataDialog dialog = PairingDataDialog.getInstance();
                dialog.setType(1);
                dialog.setData(beaconConfig.newMinor==null?beaconConfig.minor:beaconConfig.newMinor);
                dialog.setHeader("New Minor:");
                dialog.setHint("(5 characters, max: 65535, min: 0)");
                // Same rules as major: range 0 to 65535, then zero-padding to five characters.
                dialog.setAcceptListener(clickedView -> {
                    String minor = PairingDataDialog.getInstance().getData();
                    try {
                        int data = Integer.parseInt(minor);
                        if (data < 0 || data > 65535) {
                            Toast.makeText(ActivityConfigCPIBeaconDetail.this, "Minor Invalid : Minor < 0 or Minor > 65535", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        beaconConfig.newMinor = PairingDataDialog.getInstance().getData();
                        while (beaconConfig.newMinor.length() < 5) {
                            beaconConfig.newMinor = String.format("0%s", beaconConfig.newMinor);
                        }
                        PairingDataDialog.getInstance().dismiss();
                        refreshViews(false);
                    } catch (Exception e) {
                        Toast.makeText(ActivityConfigCPIBeaconDetail.this, "Minor Invalid : " + e.toString(), Toast.LENGTH_SHORT).show();
                    }
                });
                dialog.show(getSupportFragmentManager(), "Major");
            }
            break;
            case R.id.tx_power_v: {
                PairingListDialog dialog = PairingListDialog.getInstance();
                dialog.setType(2);
                // The list opens on the pending tx power value, which refreshViews seeds from the
                // scanned beacon, so it is numeric on first open.
                dialog.setSelection(Integer.parseInt(beaconConfig.newTxPower));
                dialog.setAcceptListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The selected list value is mapped through ValueLookup; a null entry
                        // means the selection is not a known tx power level and nothing is stored.
                        ValueLookup.TxPower entry = ValueLookup.txPowerForValue(PairingListDialog.getInstance().getSelectedValue());
                        if (entry == null) {
                            Toast.makeText(ActivityConfigCPIBeaconDetail.this, "TxPower Invalid : TxPower < 1 or TxPower > 5", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // Stores the entry's own value as a string; refreshViews then shows it
                        // with a dBm suffix.
                        beaconConfig.newTxPower = String.valueOf(entry.getValue());
                        PairingListDialog.getInstance().dismiss();
                        refreshViews(false);
                    }
                });
                dialog.show(getSupportFragmentManager(), "TxPower");
            }
            break;
            case R.id.ix_v: {
                PairingListDialog dialog = PairingListDialog.getInstance();
                dialog.setType(1);
                // The list opens on the pending interval, seeded from the scanned broadcast
                // interval.
                dialog.setSelection(Integer.parseInt(beaconConfig.newInterval));
                dialog.setAcceptListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // As with tx power, an unknown selected value is rejected before the
                        // pending interval changes.
                        ValueLookup.BroadcastInterval entry = ValueLookup.intervalForValue(PairingListDialog.getInstance().getSelectedValue());
                        if (entry == null) {
                            Toast.makeText(ActivityConfigCPIBeaconDetail.this, "Broadcast Ix Invalid : Broadcast Ix < 1 or Broadcast Ix > 5", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        beaconConfig.newInterval = String.valueOf(entry.getValue());
                        PairingListDialog.getInstance().dismiss();
                        refreshViews(false);
                    }
                });
                dialog.show(getSupportFragmentManager(), "Ix");
            }
            break;
            case R.id.pw_v: {
                PairingDataDialog dialog = PairingDataDialog.getInstance();
                dialog.setType(2);
                // Shows the pending new password, or an empty field when none has been set.
                dialog.setData(beaconConfig.newPassword==null?"": beaconConfig.newPassword);
                dialog.setHeader("New Password:");
                dialog.setHint("(6 characters)");
                dialog.setAcceptListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // No length check happens here; a value shorter than six characters is
                        // accepted now and replaced at upload time.
                        beaconConfig.newPassword = PairingDataDialog.getInstance().getData();
                        enteredNewPassword = beaconConfig.newPassword;
                        PairingDataDialog.getInstance().dismiss();
                        refreshViews(false);
                    }
                });
                dialog.show(getSupportFragmentManager(), "Password");
            }
            break;
            case R.id.upload_iv: {
                PairingDataDialog dialog = PairingDataDialog.getInstance();
                // This dialog asks for the beacon's current password, which authorises the
                // configuration run.
                dialog.setType(5);
                dialog.setData("");
                dialog.setHeader("Password");
                dialog.setHint("");
                dialog.setAcceptListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The typed value becomes the current password sent with the
                        // configuration.
                        beaconConfig.password = PairingDataDialog.getInstance().getData();
                        // The new password is restored from enteredNewPassword because
                        // beaconConfig.newPassword may hold the seed value. If it is null or
                        // shorter than six characters, it is set to the current password, so a
                        // typed "abc" leaves the password unchanged.
                        beaconConfig.newPassword = enteredNewPassword;
                        if (beaconConfig.newPassword == null || beaconConfig.newPassword.length() < 6) {
                            beaconConfig.newPassword = beaconConfig.password;
                        }
                        // Configuration starts before the dialog is dismissed; startConfig shows
                        // the progress overlay itself.
                        startConfig();
                        PairingDataDialog.getInstance().dismiss();
                    }
                });
                dialog.show(getSupportFragmentManager(), "Enter Pw");
            }
            break;
            case R.id.back_iv:
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_config_cpibeacon_detail);
        Intent intent = getIntent();
        if (intent == null) {
            finish();
            return;
        }
        // A missing extra, missing intent or unparseable beacon closes the screen at once, so
        // later code can rely on beaconDetail being set.
        String data = intent.getStringExtra("beacon_detail");
        if (data == null) {
            finish();
            return;
        }
        beaconDetail = new Gson().fromJson(data, SensorInfo.class);
        if (beaconDetail == null) {
            finish();
            return;
        }
        projectId = intent.getStringExtra("project_id");
        userId = intent.getStringExtra("user_id");

        progressView = findViewById(R.id.progress_v);
        progressText = findViewById(R.id.progress_tv);
        // Built and initialised here, and onResume initialises the same instance again. Init
        // failures are swallowed, so a manager that failed to start simply produces no callbacks
        // and the timeout closes the screen.
        beaconManager = new BeaconConfigManager(this);
        try {
            beaconManager.init();
        } catch (Exception e) {
        }
        firmwareVersionText = findViewById(R.id.fm_ver_tv);
        uuidText = findViewById(R.id.uuid_tv);
        newUuidText = findViewById(R.id.n_uuid_tv);
        majorText = findViewById(R.id.major_tv);
        newMajorText = findViewById(R.id.n_major_tv);
        minorText = findViewById(R.id.minor_tv);
        newMinorText = findViewById(R.id.n_minor_tv);
        txPowerText = findViewById(R.id.tx_power_tv);
        newTxPowerText = findViewById(R.id.n_tx_power_tv);
        ixText = findViewById(R.id.ix_tv);
        newIxText = findViewById(R.id.n_ix_tv);
        passwordHeaderText = findViewById(R.id.pw_header_tv);
        passwordText = findViewById(R.id.pw_tv);

        // Registering the listener makes the progress overlay clickable, so it takes taps itself;
        // onClick has no case for it, so those taps do nothing.
        findViewById(R.id.progress_v).setOnClickListener(this);
        findViewById(R.id.uuid_v).setOnClickListener(this);
        // Long-pressing the UUID row copies the value instead of opening the editor.
        findViewById(R.id.uuid_v).setOnLongClickListener(this);
        findViewById(R.id.major_v).setOnClickListener(this);
        findViewById(R.id.minor_v).setOnClickListener(this);
        findViewById(R.id.tx_power_v).setOnClickListener(this);
        findViewById(R.id.ix_v).setOnClickListener(this);
        findViewById(R.id.pw_v).setOnClickListener(this);
        findViewById(R.id.upload_iv).setOnClickListener(this);
        findViewById(R.id.back_iv).setOnClickListener(this);
    }

    @Override
    public boolean onLongClick(View view) {
        switch (view.getId()) {
            case R.id.uuid_v: {
                ClipboardManager clipboard = (ClipboardManager) getApplicationContext().getSystemService(Context.CLIPBOARD_SERVICE);
                // Copies the current UUID as displayed, with dashes removed.
                ClipData clip = ClipData.newPlainText("uuid", uuidText.getText().toString().replaceAll("-",""));
                clipboard.setPrimaryClip(clip);
                Toast.makeText(this, "UUID Copied", Toast.LENGTH_SHORT).show();
                return true;
            }
            default:
                return false;
        }
    }

    @Override
    protected void onPause() {
        // Listeners are cleared before stopping so no callback reaches the activity during
        // teardown. The manager is then dropped, so onResume builds a fresh one and a running
        // upload task finds null and skips the upload.
        if (beaconManager != null) {
            beaconManager.clearReportListener(this);
            beaconManager.clearConfigCallback(this);
            beaconManager.clearStateListener(this);
            beaconManager.stopConfiguration();
            beaconManager.reset();
        }
        beaconManager = null;
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarding to EasyPermissions is what triggers the @AfterPermissionGranted methods after
        // a grant.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only needed after onPause has dropped the manager; the first resume reuses the one from
        // onCreate.
        if (beaconManager == null) {
            beaconManager = new BeaconConfigManager(this);
        }
        try {
            beaconManager.init();
            beaconManager.setStateListener(this);
            beaconManager.setConfigCallback(this);
            beaconManager.setReportListener(this);
            // A fresh pairing scan starts on every resume, after the listeners are attached, so
            // the first result is not missed.
            startScan();
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onStarted() {
    }

    @Override
    public void onMessage(String msg) {
    }

    @Override
    public void onConfigItem(ConfigData configData) {
    }

    @Override
    public void onError(Exception exception) {
        // Errors are shown only while a run is in progress. The exact "scan already started"
        // message is ignored so the overlay stays up and the current scan keeps going.
        if (progressView.getVisibility() == View.VISIBLE) {
            if (!exception.toString().equalsIgnoreCase("java.lang.Exception: Fails to start scan as BLE scan with the same settings is already started by the app")) {
                progressView.setVisibility(View.GONE);
                Toast.makeText(this, "Service Exception : " + exception.toString(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onFinish() {
    }

    @Override
    public void onReportProgress(int readCount, int foundCount) {
        // Any report progress proves the device answered, so the timeout is cancelled.
        timeoutHandler.removeCallbacks(timeoutRunnable);
        // The upload starts once reads catch up with found beacons; with one target, readCount 1
        // and foundCount 1 trigger it.
        if (readCount >= foundCount) {
            new ConfigUploadTask(this).execute();
        }
    }

    @Override
    public void onReport(BeaconConfigReport item) {

    }

    @Override
    public void onReport(UidConfigReport item) {

    }

    @Override
    public void onReport(ConfigReport item) {

    }

    @Override
    public void onConfigItem(ScanConfig configData) {

    }

    @Override
    public void onConfigItem(ModuleInfo moduleInfo) {

    }

    @Override
    public void onConfigItem(SensorInfo sensorInfo) {
        // A scan result hides the overlay and rebuilds the config from it.
        progressView.setVisibility(View.GONE);
        scannedBeacon = sensorInfo;
        refreshViews(true);
    }

    @Override
    public void onReport(LuxBeaconConfigReport result) {

    }

    @Override
    public void onProgress(int current, int total) {
        // Plain progress callbacks also cancel the timeout, covering runs that never send report
        // progress.
        timeoutHandler.removeCallbacks(timeoutRunnable);
    }

    /**
     * With populate true, beaconConfig is rebuilt from scannedBeacon, discarding any pending
     * edits. With false, the current config is only redrawn; the edit dialogs use this mode.
     */
    private void refreshViews(boolean populate) {
        if (populate) {
            beaconConfig = new BeaconConfig();
            beaconConfig.uuid = scannedBeacon.serial;
            // Major and minor are taken from the scanned batch and year fields and zero-padded to
            // five characters, so a batch of 7 shows as "00007".
            beaconConfig.major = String.valueOf(scannedBeacon.batch);
            beaconConfig.mac = scannedBeacon.vendor;
            while (beaconConfig.major.length() < 5) {
                beaconConfig.major = String.format("0%s", beaconConfig.major);
            }
            beaconConfig.minor = String.valueOf(scannedBeacon.year);
            while (beaconConfig.minor.length() < 5) {
                beaconConfig.minor = String.format("0%s", beaconConfig.minor);
            }
            // Pending values start equal to the scanned ones. Major and minor are not padded here,
            // so a batch of 7 shows as "7" on the new side until it is edited.
            beaconConfig.newUuid = scannedBeacon.serial.replaceAll("-","");
            beaconConfig.newMajor = String.valueOf(scannedBeacon.batch);
            beaconConfig.newMinor = String.valueOf(scannedBeacon.year);
            beaconConfig.newInterval = String.valueOf(scannedBeacon.detail.broadcastIx);
            // The pending password starts as an empty string rather than null, so the header takes
            // the form with a colon.
            beaconConfig.newPassword = "";
            beaconConfig.newTxPower = String.valueOf(scannedBeacon.detail.txPower);
        }
        firmwareVersionText.setText(String.format("Firmware Ver. : %s", beaconDetail.model));
        uuidText.setText(beaconConfig.uuid);
        newUuidText.setText(beaconConfig.newUuid);
        majorText.setText(beaconConfig.major);
        newMajorText.setText(beaconConfig.newMajor);
        minorText.setText(beaconConfig.minor);
        newMinorText.setText(beaconConfig.newMinor);
        // Current tx power and interval are always read from the scan result; the new side shows
        // the pending strings with units added.
        txPowerText.setText(String.format(Locale.US, "%d dBm", scannedBeacon.detail.txPower));
        newTxPowerText.setText(String.format("%s dBm", beaconConfig.newTxPower));
        ixText.setText(String.format(Locale.US, "%d ms", scannedBeacon.detail.broadcastIx));
        newIxText.setText(String.format("%s ms", beaconConfig.newInterval));
        // The header and text fall back to their bare forms only when newPassword is null.
        passwordHeaderText.setText(beaconConfig.newPassword==null?"New Password":"New Password : ");
        passwordText.setText(beaconConfig.newPassword==null?"":beaconConfig.newPassword);
    }

    // region Background Tasks
    private static class ConfigUploadTask extends AsyncTask<Void, Void, Void> {

        /**
         * A weak reference lets the activity be collected while the task is queued; both task
         * methods check for a cleared reference.
         */
        private final WeakReference<ActivityConfigCPIBeaconDetail> activityRef;

        ConfigUploadTask(ActivityConfigCPIBeaconDetail activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            ActivityConfigCPIBeaconDetail activity = this.activityRef.get();
            if (activity == null) {
                return;
            }
            activity.onConfigSuccess();
        }

        @Override
        protected Void doInBackground(Void... params) {
            ActivityConfigCPIBeaconDetail activity = this.activityRef.get();
            // The manager is null after onPause, in which case the upload is skipped but
            // onPostExecute still runs.
            BeaconConfigManager manager = activity == null ? null : activity.beaconManager;
            if (manager == null) {
                return null;
            }
            // Log upload runs off the UI thread, using the user and project ids taken from the
            // launching intent.
            manager.uploadBeaconLogs(activity.userId, activity.projectId);
            return null;
        }
    }
    // endregion
}
