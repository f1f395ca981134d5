/*
 * Pairs with one scanned beacon, reads its current settings, lets the user edit them and writes
 * them back through BeaconConfigManager. The beacon arrives as JSON in the launching intent.
 * onResume registers this activity as state, config and report listener and starts a pairing run,
 * and onConfigItem(ScanConfig) stores the answer and builds the editable LuxBeaconConfig. Row taps
 * open dialogs that check input and write into that shared config, and the upload button asks for
 * a password and starts a configuration run with it. Progress callbacks cancel a ten-second
 * timeout, and a completed report starts ConfigTask, which uploads logs off the main thread and
 * then closes the screen.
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
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.pelvinor.cloud.customview.PairingDataDialog;
import com.pelvinor.cloud.customview.PairingListDialog;
import com.pelvinor.cloud.utilities.DeviceUtils;

import com.google.gson.Gson;

import config.beacon.manager.BeaconConfigManager;
import lib.beacon.sdk.ble.config.tools.ValueLookup;

import beacon.model.LuxBeaconConfig;
import beacon.model.ConfigData;
import beacon.model.LuxBeaconConfigReport;
import beacon.model.ConfigReport;
import beacon.model.ModuleInfo;
import beacon.model.BeaconConfigReport;
import beacon.model.ScanConfig;
import beacon.model.SensorInfo;
import beacon.model.UidConfigReport;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Registered with the manager in all three listener roles, but only onProgress, onReportProgress,
 * onError and onConfigItem(ScanConfig) have bodies; every other callback is empty.
 */
public class ActivityConfigLuxBeaconDetail extends FragmentActivity
        implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener,
        View.OnLongClickListener,
        BeaconConfigManager.StateListener,
        BeaconConfigManager.ConfigCallback,
        BeaconConfigManager.ReportListener {

    /**
     * Both come from intent extras and are used only as arguments to the log upload in ConfigTask.
     */
    private String userId = null;
    private String projectId = null;


    /**
     * Overlay shown while a pairing or configuration run is active; finishIfConfigured and onError
     * check its visibility to decide whether a run is still in progress.
     */
    private View progressView = null;
    private TextView progressText = null;

    /**
     * Values the beacon currently holds; the matching n_ views below show what will be written.
     */
    private TextView uuidText = null;
    private TextView majorText = null;
    private TextView minorText = null;
    private TextView txPowerText = null;
    private TextView ixText = null;
    private TextView pwHeaderText = null;

    /**
     * Pending values taken from config, redrawn by refreshViews after each accepted dialog.
     */
    private TextView newUuidText = null;
    private TextView newMajorText = null;
    private TextView newMinorText = null;
    private TextView pwText = null;
    private TextView newTxPowerText = null;
    private TextView newIxText = null;

    /**
     * Mirror the "1"/"0" string flags in config; their listener is attached in refreshViews, not
     * in onCreate.
     */
    private CheckBox selectiveChannelCheck = null;
    private CheckBox channel37Check = null;
    private CheckBox channel38Check = null;
    private CheckBox channel39Check = null;
    private CheckBox userBCheck = null;

    private TextView userBSavingIxText = null;
    private TextView userBSavingTxText = null;
    private TextView userBTtlasText = null;

    private TextView newUserBSavingIxText = null;
    private TextView newUserBSavingTxText = null;
    private TextView newUserBTtlasText = null;

    /**
     * Created in onCreate and again in onResume after onPause has set it to null; timeoutTask,
     * startScan, startConfig and ConfigTask check it for null for that reason.
     */
    private BeaconConfigManager configManager = null;
    /**
     * Beacon parsed from the "beacon_detail" extra; startScan hands it to the pairing run as the
     * target.
     */
    private ScanConfig scannedBeacon = null;
    /**
     * Settings reported back in onConfigItem; refreshViews reads the beacon's current tx power and
     * interval from it on every call, so it must be set before any refresh.
     */
    private ScanConfig fetchedBeacon = null;
    /**
     * Editable working copy built from fetchedBeacon; it stays null until the first fetch, which
     * is why onClick ignores every row except back until then.
     */
    private LuxBeaconConfig config = null;
    /**
     * New password from the pw_v dialog, kept apart so each upload attempt starts from the value
     * the user chose, even after an earlier attempt replaced config.password with the typed
     * current password.
     */
    private String enteredNewPassword = null;

    // Runs the manager's post-configuration step in the background, then closes the screen.
    private static class ConfigTask extends AsyncTask<Void, Void, Void> {
        /**
         * A weak reference, so a pending task does not keep a closed activity reachable; once it
         * is cleared, both the upload and the finish step do nothing.
         */
        private final WeakReference<ActivityConfigLuxBeaconDetail> detailRef;

        ConfigTask(ActivityConfigLuxBeaconDetail detail) {
            detailRef = new WeakReference<>(detail);
        }

        /**
         * Runs on the main thread after the upload returns, so finishIfConfigured may touch views.
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            ActivityConfigLuxBeaconDetail detail = detailRef.get();
            if (detail == null) return;
            detail.finishIfConfigured();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            ActivityConfigLuxBeaconDetail detail = detailRef.get();
            // configManager is read on the worker thread and is null once onPause has run; the
            // upload is then skipped, but onPostExecute still calls finishIfConfigured.
            BeaconConfigManager manager = detail == null ? null : detail.configManager;
            if (manager == null) return null;
            manager.uploadLuxBeaconLogs(detail.userId, detail.projectId);
            return null;
        }
    }

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the activity,
     * which is the main thread, so timeoutTask runs there.
     */
    private final Handler handler = new Handler();
    /**
     * Posted for 10 seconds by startScan and startConfig and removed by the first progress
     * callback; if it fires, the run is stopped, the manager reset and the screen closed with a
     * failure toast.
     */
    private final Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            if (configManager != null) {
                configManager.stopConfiguration();
                configManager.reset();
            }

            runOnUiThread(() -> {
                Toast.makeText(ActivityConfigLuxBeaconDetail.this, "Connection Failure, Please try again!", Toast.LENGTH_SHORT).show();
                finish();
            });
        }
    };

    /**
     * Through onRequestPermissionsResult, EasyPermissions calls this method again once request
     * 65534 is granted, so configuration continues after the user allows location.
     */
    @AfterPermissionGranted(65534)
    private void startConfig() {
        String[] permissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
        if (EasyPermissions.hasPermissions(this, permissions)) {
            if (configManager != null) {
                try {
                    // Stops the pairing run, if any, before the write run starts on the same
                    // manager.
                    configManager.stopConfiguration();

                    progressView.setVisibility(View.VISIBLE);
                    progressText.setText("Configuring ...");

                    // Only the LuxBeaconConfig slot is filled. The first argument is 2 here and 1
                    // in startScan, and each mode passes its list in a different argument
                    // position.
                    List<LuxBeaconConfig> configs = new ArrayList<>();
                    configs.add(config);

                    configManager.startConfiguration(
                            2,
                            null, null,
                            null, null, null,
                            null, null, configs
                    );
                    // Ten-second window for the first progress callback; onProgress or
                    // onReportProgress cancels it.
                    handler.postDelayed(timeoutTask, 10000L);
                } catch (Exception ignored) {}
            }
        } else {
            // The request code matches the annotation so that the grant is routed back to this
            // method.
            EasyPermissions.requestPermissions(this, "Location Permission required to config CP Beacons", 65534, permissions);
        }
    }


    /**
     * Called from onResume on every resume; it sends scannedBeacon as the only ScanConfig entry
     * and expects the result in onConfigItem(ScanConfig).
     */
    @SuppressWarnings("unused")
    @AfterPermissionGranted(65535)
    private void startScan() {
        String[] permissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
        if (EasyPermissions.hasPermissions(this, permissions)) {
            if (configManager != null) {
                try {
                    configManager.stopConfiguration();

                    progressView.setVisibility(View.VISIBLE);
                    progressText.setText("Pairing ...");

                    List<ScanConfig> beacons = new ArrayList<>();
                    beacons.add(scannedBeacon);

                    // Mode 1, with the ScanConfig list in the second-to-last argument and every
                    // other slot null.
                    configManager.startConfiguration(
                            1,
                            null, null,
                            null, null, null,
                            null, beacons, null
                    );
                    handler.postDelayed(timeoutTask, 10000L);
                } catch (Exception ignored) {}
            }
        } else {
            EasyPermissions.requestPermissions(this, "Location Permission required to scan CP Beacons", 65535, permissions);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Each checkbox writes "1" or "0" into its config field. After refreshViews has attached
        // the listener, its setChecked calls also land here and write back the value config
        // already holds.
        switch (buttonView.getId()) {
            case R.id.selective_channel_cb: {
                if (config != null) {
                    config.selectiveChannel = isChecked ? "1" : "0";
                    // The three channel rows are enabled only while selective channel is checked.
                    DeviceUtils.setChildrenEnabled(findViewById(R.id.selective_channel_37_enable_v), isChecked);
                    DeviceUtils.setChildrenEnabled(findViewById(R.id.selective_channel_38_enable_v), isChecked);
                    DeviceUtils.setChildrenEnabled(findViewById(R.id.selective_channel_39_enable_v), isChecked);
                }
            }
            break;
            case R.id.selective_channel_37_cb: {
                if (config != null) {
                    config.channel37 = isChecked ? "1" : "0";
                }
            }
            break;
            case R.id.selective_channel_38_cb: {
                if (config != null) {
                    config.channel38 = isChecked ? "1" : "0";
                }
            }
            break;
            case R.id.selective_channel_39_cb: {
                if (config != null) config.channel39 = isChecked ? "1" : "0";
            }
            break;
            case R.id.user_b_cb: {
                if (config != null) {
                    config.userB = isChecked ? "1" : "0";
                    // Likewise, the three userB rows follow the userB checkbox.
                    DeviceUtils.setChildrenEnabled(findViewById(R.id.user_b_saving_ix_v), isChecked);
                    DeviceUtils.setChildrenEnabled(findViewById(R.id.user_b_saving_tx_v), isChecked);
                    DeviceUtils.setChildrenEnabled(findViewById(R.id.user_b_ttlas_v), isChecked);
                }
            }
            break;
        }
    }

    @Override
    public void onClick(View v) {
        // Until the first fetch builds config, every click except back returns here, because all
        // other cases dereference config.
        if (config == null && v.getId() != R.id.back_iv) return;
        switch(v.getId()) {
            // Registering the overlay as a click target makes it absorb taps while it is visible;
            // nothing else happens.
            case R.id.progress_v: {
                return;
            }
            case R.id.uuid_v: {
                PairingDataDialog dialog = PairingDataDialog.getInstance();
                dialog.setType(0);
                // The dialog is seeded with the pending UUID if set, otherwise the current one,
                // with dashes stripped; a 36-character UUID string becomes 32 characters.
                dialog.setData(config.newUuid == null ? config.uuid.replaceAll("-", "") : config.newUuid.replaceAll("-", ""));
                dialog.setHeader("New UUID:");
                dialog.setHint("Please Ignored \"-\" (32 hex characters)");
                dialog.setAcceptListener(clickedView -> {
                    String uuid = PairingDataDialog.getInstance().getData();
                    // Acceptance here depends on length alone; the value is stored without dashes
                    // and shown in newUuidText by refreshViews.
                    if (uuid.length() != 32) {
                        Toast.makeText(this, "UUID Invalid : Length is not 32", Toast.LENGTH_SHORT).show();
                    } else {
                        config.newUuid = uuid;
                        PairingDataDialog.getInstance().dismiss();
                        refreshViews(false);
                    }
                });
                dialog.show(getSupportFragmentManager(), "UUID");
            }
            return;
            case R.id.major_v: {
                PairingDataDialog dialog = PairingDataDialog.getInstance();
                dialog.setType(1);
                dialog.setData(config.newMajor == null ? config.major : config.newMajor);
                dialog.setHeader("New Major:");
                dialog.setHint("(5 characters, max: 65535, min: 0)");
                dialog.setAcceptListener(clickedView -> {
                    String inputMajor = PairingDataDialog.getInstance().getData();
                    try {
                        // Example: "42" parses to 42, passes the 0 to 65535 range and is stored as
                        // "00042". "70000" fails the range check, and "4x" throws and is reported
                        // by the catch.
                        int major = Integer.parseInt(inputMajor);
                        if (major < 0 || major > 65535) {
                            Toast.makeText(this, "Major Invalid : Major < 0 or Major > 65535", Toast.LENGTH_SHORT).show();
                        } else {
                            config.newMajor = PairingDataDialog.getInstance().getData();
                            while (config.newMajor.length() < 5) {
                                config.newMajor = String.format("0%s", config.newMajor);
                            }
                            PairingDataDialog.getInstance().dismiss();
                            refreshViews(false);
                        }
                    } catch (Exception e) {
                        Toast.makeText(this, "Major Invalid : " + e.toString(), Toast.LENGTH_SHORT).show();
                    }
                });
                dialog.show(getSupportFragmentManager(), "Major");
            }
            return;
            case R.id.minor_v: {
                PairingDataDialog dialog = PairingDataDialog.getInstance();
                dialog.setType(1);
                dialog.setData(config.newMinor == null ? config.minor : config.newMinor);
                dialog.setHeader("New Minor:");
                dialog.setHint("(5 characters, max: 65535, min: 0)");
                dialog.setAcceptListener(clickedView -> {
                    String inputMinor = PairingDataDialog.getInstance().getData();
                    try {
                        // Same parse, range and zero-padding rules as for major.
                        int minor = Integer.parseInt(inputMinor);
                        if (minor < 0 || minor > 65535) {
                            Toast.makeText(this, "Minor Invalid : Minor < 0 or Minor > 65535", Toast.LENGTH_SHORT).show();
                        } else {
                            config.newMinor = PairingDataDialog.getInstance().getData();
                            while (config.newMinor.length() < 5) {
                                config.newMinor = String.format("0%s", config.newMinor);
                            }
                            PairingDataDialog.getInstance().dismiss();
                            refreshViews(false);
                        }
                    } catch (Exception e) {
                        Toast.makeText(this, "Minor Invalid : " + e.toString(), Toast.LENGTH_SHORT).show();
                    }
                });
                dialog.show(getSupportFragmentManager(), "Major");
            }
            return;
            case R.id.user_b_saving_ix_v: {
                PairingListDialog dialog = PairingListDialog.getInstance();
                dialog.setType(1);
                // The stored decimal string is parsed to preselect the list entry; fetched values
                // come from String.valueOf and therefore parse.
                dialog.setSelection(Integer.parseInt(config.userBSavingIx));
                dialog.setAcceptListener(clickedView -> {
                    // A null lookup rejects the selection and leaves config unchanged; otherwise
                    // the lookup's own value, not the raw selection, is stored.
                    ValueLookup.BroadcastInterval interval = ValueLookup.intervalForValue(PairingListDialog.getInstance().getSelectedValue());
                    if (interval == null) {
                        Toast.makeText(this, "Saving Ix Invalid : Saving Ix < 1 or Saving Ix > 5", Toast.LENGTH_SHORT).show();
                    } else {
                        config.userBSavingIx = String.valueOf(interval.getValue());
                        PairingListDialog.getInstance().dismiss();
                        refreshViews(false);
                    }
                });
                dialog.show(getSupportFragmentManager(), "UserBIx");
            }
            return;
            case R.id.user_b_saving_tx_v: {
                PairingListDialog dialog = PairingListDialog.getInstance();
                dialog.setType(2);
                // Same pattern as the interval rows, with list type 2 and the TxPower lookup.
                dialog.setSelection(Integer.parseInt(config.userBSavingTx));
                dialog.setAcceptListener(clickedView -> {
                    ValueLookup.TxPower txPower = ValueLookup.txPowerForValue(PairingListDialog.getInstance().getSelectedValue());
                    if (txPower == null) {
                        Toast.makeText(this, "Saving TxPower Invalid : Saving TxPower < 1 or Saving TxPower > 5", Toast.LENGTH_SHORT).show();
                    } else {
                        config.userBSavingTx = String.valueOf(txPower.getValue());
                        PairingListDialog.getInstance().dismiss();
                        refreshViews(false);
                    }
                });
                dialog.show(getSupportFragmentManager(), "UserBTxPower");
            }
            return;
            case R.id.user_b_ttlas_v: {
                PairingListDialog dialog = PairingListDialog.getInstance();
                dialog.setType(1);
                // Uses list type 1 and the interval lookup, as the saving Ix and Ix rows do.
                dialog.setSelection(Integer.parseInt(config.userBTtlas));
                dialog.setAcceptListener(clickedView -> {
                    ValueLookup.BroadcastInterval interval = ValueLookup.intervalForValue(PairingListDialog.getInstance().getSelectedValue());
                    if (interval == null) {
                        Toast.makeText(this, "TTLAS Invalid : TTLAS < 1 or TTLAS > 5", Toast.LENGTH_SHORT).show();
                    } else {
                        config.userBTtlas = String.valueOf(interval.getValue());
                        PairingListDialog.getInstance().dismiss();
                        refreshViews(false);
                    }
                });
                dialog.show(getSupportFragmentManager(), "UserBTTLAS");
            }
            return;
            case R.id.ix_v: {
                PairingListDialog dialog = PairingListDialog.getInstance();
                dialog.setType(1);
                dialog.setSelection(Integer.parseInt(config.ix));
                dialog.setAcceptListener(clickedView -> {
                    ValueLookup.BroadcastInterval interval = ValueLookup.intervalForValue(PairingListDialog.getInstance().getSelectedValue());
                    if (interval == null) {
                        Toast.makeText(this, "Broadcast Ix Invalid : Broadcast Ix < 1 or Broadcast Ix > 5", Toast.LENGTH_SHORT).show();
                    } else {
                        config.ix = String.valueOf(interval.getValue());
                        PairingListDialog.getInstance().dismiss();
                        refreshViews(false);
                    }
                });
                dialog.show(getSupportFragmentManager(), "Ix");
            }
            return;
            case R.id.tx_power_v: {
                PairingListDialog dialog = PairingListDialog.getInstance();
                dialog.setType(2);
                // The current tx power string preselects the list, and the accepted entry goes
                // through the TxPower lookup.
                dialog.setSelection(Integer.parseInt(config.txPower));
                dialog.setAcceptListener(clickedView -> {
                    ValueLookup.TxPower txPower = ValueLookup.txPowerForValue(PairingListDialog.getInstance().getSelectedValue());
                    if (txPower == null) {
                        Toast.makeText(this, "TxPower Invalid : TxPower < 1 or TxPower > 5", Toast.LENGTH_SHORT).show();
                    } else {
                        config.txPower = String.valueOf(txPower.getValue());
                        PairingListDialog.getInstance().dismiss();
                        refreshViews(false);
                    }
                });
                dialog.show(getSupportFragmentManager(), "TxPower");
            }
            return;
            case R.id.pw_v: {
                PairingDataDialog dialog = PairingDataDialog.getInstance();
                dialog.setType(2);
                // Seeded with the pending password, or empty when there is none.
                dialog.setData(config.password == null ? "" : config.password);
                dialog.setHeader("New Password:");
                dialog.setHint("(6 characters)");
                dialog.setAcceptListener(clickedView -> {
                    // Stored in both config and enteredNewPassword so a later upload can restore
                    // it.
                    config.password = PairingDataDialog.getInstance().getData();
                    enteredNewPassword = config.password;
                    PairingDataDialog.getInstance().dismiss();
                    refreshViews(false);
                });
                dialog.show(getSupportFragmentManager(), "Password");
            }
            return;
            case R.id.upload_iv: {
                PairingDataDialog dialog = PairingDataDialog.getInstance();
                dialog.setType(5);
                dialog.setData("");
                dialog.setHeader("Password");
                dialog.setHint("");
                dialog.setAcceptListener(clickedView -> {
                    // The typed value becomes inputPassword and is also the fallback new password.
                    // Example: with nothing set through pw_v, enteredNewPassword is null and
                    // config.password becomes the typed value; a pending "abc" is shorter than 6
                    // and is replaced the same way, while "abc123" is kept.
                    config.inputPassword = PairingDataDialog.getInstance().getData();
                    config.password = enteredNewPassword;
                    if (config.password == null || config.password.length() < 6) {
                        config.password = config.inputPassword;
                    }
                    // The write run starts before the dialog is dismissed; without location
                    // permission, startConfig requests it instead and resumes through the
                    // annotation.
                    startConfig();
                    PairingDataDialog.getInstance().dismiss();
                });
                dialog.show(getSupportFragmentManager(), "Enter Pw");
            }
            return;
            case R.id.back_iv: {
                finish();
            }
            return;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_config_luxbeacon_detail);

        Intent intent = getIntent();
        // The screen cannot work without a beacon, so a missing intent, a missing extra or JSON
        // that parses to null ends it at once.
        if (intent == null) {
            finish();
            return;
        }

        String json = intent.getStringExtra("beacon_detail");
        if (json == null) {
            finish();
            return;
        }

        Gson serializer = new Gson();
        scannedBeacon = serializer.fromJson(json, ScanConfig.class);
        if (scannedBeacon == null) {
            finish();
            return;
        }

        // Either may be null if the launcher omitted it; they are only passed on to the log
        // upload.
        projectId = intent.getStringExtra("project_id");
        userId = intent.getStringExtra("user_id");

        progressView = findViewById(R.id.progress_v);
        progressText = findViewById(R.id.progress_tv);

        // Built here so the first onResume finds it non-null; init errors are swallowed, and init
        // runs again in onResume.
        configManager = new BeaconConfigManager(this);

        try {
            configManager.init();
        } catch (Exception ignored) {}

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
        pwHeaderText = findViewById(R.id.pw_header_tv);
        pwText = findViewById(R.id.pw_tv);
        selectiveChannelCheck = findViewById(R.id.selective_channel_cb);
        channel37Check = findViewById(R.id.selective_channel_37_cb);
        channel38Check = findViewById(R.id.selective_channel_38_cb);
        channel39Check = findViewById(R.id.selective_channel_39_cb);
        userBCheck = findViewById(R.id.user_b_cb);
        userBSavingIxText = findViewById(R.id.user_b_saving_ix_tv);
        newUserBSavingIxText = findViewById(R.id.n_user_b_saving_ix_tv);
        userBSavingTxText = findViewById(R.id.user_b_saving_tx_tv);
        newUserBSavingTxText = findViewById(R.id.n_user_b_saving_tx_tv);
        userBTtlasText = findViewById(R.id.user_b_ttlas_tv);
        newUserBTtlasText = findViewById(R.id.n_user_b_ttlas_tv);

        findViewById(R.id.progress_v).setOnClickListener(this);

        // The UUID row handles both a tap, which edits, and a long press, which copies.
        findViewById(R.id.uuid_v).setOnClickListener(this);
        findViewById(R.id.uuid_v).setOnLongClickListener(this);

        findViewById(R.id.major_v).setOnClickListener(this);
        findViewById(R.id.minor_v).setOnClickListener(this);
        findViewById(R.id.tx_power_v).setOnClickListener(this);
        findViewById(R.id.ix_v).setOnClickListener(this);
        findViewById(R.id.pw_v).setOnClickListener(this);

        findViewById(R.id.user_b_saving_ix_v).setOnClickListener(this);
        findViewById(R.id.user_b_saving_tx_v).setOnClickListener(this);
        findViewById(R.id.user_b_ttlas_v).setOnClickListener(this);

        findViewById(R.id.upload_iv).setOnClickListener(this);
        findViewById(R.id.back_iv).setOnClickListener(this);
    }

    /**
     * Returns true for the UUID row so the long press is consumed and no click follows.
     */
    @SuppressWarnings("SameReturnValue")
    @Override
    public boolean onLongClick(View v) {
        switch (v.getId()) {
            case R.id.uuid_v: {
                ClipboardManager clipboard = (ClipboardManager) getApplicationContext().
                        getSystemService(Context.CLIPBOARD_SERVICE);
                // Copies the displayed current UUID without dashes, the same 32-character form the
                // edit dialog uses.
                String uuid = uuidText.getText().toString().replaceAll("-", "");
                ClipData clip = ClipData.newPlainText("uuid", uuid);
                clipboard.setPrimaryClip(clip);
                Toast.makeText(this, "UUID Copied", Toast.LENGTH_SHORT).show();
            }
            return true;

            default:
                return false;
        }
    }

    @Override
    protected void onPause() {
        // Listeners are cleared, the run is stopped and the manager reset; the field is then
        // nulled so onResume creates a new manager.
        if (configManager != null) {
            configManager.clearReportListener(this);
            configManager.clearConfigCallback(this);
            configManager.clearStateListener(this);
            configManager.stopConfiguration();
            configManager.reset();
        }

        configManager = null;
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards results so EasyPermissions can call the @AfterPermissionGranted method whose
        // code matches.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onPause leaves configManager null, so every resume after the first builds a new manager.
        if (configManager == null) {
            configManager = new BeaconConfigManager(this);
        }

        try {
            configManager.init();
            configManager.setStateListener(this);
            configManager.setConfigCallback(this);
            configManager.setReportListener(this);
            // A pairing run starts on every resume, so returning to the screen reads the beacon
            // again and rebuilds config.
            startScan();
        } catch (Exception ignored) {}
    }

    /**
     * With updateConfig true, discards edits and rebuilds config from fetchedBeacon; with false,
     * it only redraws from the existing config. Both paths read fetchedBeacon for the current tx
     * power and interval.
     */
    private void refreshViews(boolean updateConfig) {
        if (updateConfig) {
            config = new LuxBeaconConfig();
            config.uuid = fetchedBeacon.name;
            config.major = String.valueOf(fetchedBeacon.duration);
            config.label = fetchedBeacon.label;
            while (config.major.length() < 5) config.major = String.format("0%s", config.major);
            config.minor = String.valueOf(fetchedBeacon.interval);
            while (config.minor.length() < 5) config.minor = String.format("0%s", config.minor);
            // Pending values start equal to the current ones; newUuid drops the dashes, and
            // newMajor and newMinor stay unpadded until edited.
            config.newUuid = fetchedBeacon.name.replaceAll("-", "");
            config.newMajor = String.valueOf(fetchedBeacon.duration);
            config.newMinor = String.valueOf(fetchedBeacon.interval);
            config.ix = String.valueOf(fetchedBeacon.window.interval);
            // An empty password rather than null, so the header reads "New Password : " and the
            // field shows nothing.
            config.password = "";
            config.txPower = String.valueOf(fetchedBeacon.window.txPower);
            config.selectiveChannel = fetchedBeacon.toggles.channelEnabled ? "1" : "0";
            // The channel flags map C to 37, B to 38 and A to 39.
            config.channel37 = fetchedBeacon.toggles.channelFlagC ? "1" : "0";
            config.channel38 = fetchedBeacon.toggles.channelFlagB ? "1" : "0";
            config.channel39 = fetchedBeacon.toggles.channelFlagA ? "1" : "0";
            config.userB = fetchedBeacon.options.userBEnabled ? "1" : "0";
            config.userBSavingIx = String.valueOf(fetchedBeacon.options.userBInterval);
            config.userBSavingTx = String.valueOf(fetchedBeacon.options.userBTxPower);
            config.userBTtlas = String.valueOf(fetchedBeacon.options.userBTtlas);
            // The current userB texts are set only when rebuilding; the new ones set here are
            // written again from config at the end of the method.
            userBSavingIxText.setText(String.format(Locale.US, "%d ms", fetchedBeacon.options.userBInterval));
            userBSavingTxText.setText(String.format(Locale.US, "%d dBm", fetchedBeacon.options.userBTxPower));
            userBTtlasText.setText(String.format(Locale.US, "%d ms", fetchedBeacon.options.userBTtlas));
            newUserBSavingIxText.setText(String.format(Locale.US, "%d ms", fetchedBeacon.options.userBInterval));
            newUserBSavingTxText.setText(String.format(Locale.US, "%d dBm", fetchedBeacon.options.userBTxPower));
            newUserBTtlasText.setText(String.format(Locale.US, "%d ms", fetchedBeacon.options.userBTtlas));
        }

        Gson serializer = new Gson();
        String newConfig = "new Config = " + serializer.toJson(config);
        uuidText.setText(config.uuid);
        newUuidText.setText(config.newUuid);
        majorText.setText(config.major);
        newMajorText.setText(config.newMajor);
        minorText.setText(config.minor);
        newMinorText.setText(config.newMinor);
        // The current tx power and interval come from fetchedBeacon as numbers, while the new ones
        // are config strings.
        txPowerText.setText(String.format(Locale.US, "%d dBm", fetchedBeacon.window.txPower));
        newTxPowerText.setText(String.format("%s dBm", config.txPower));
        ixText.setText(String.format(Locale.US, "%d ms", fetchedBeacon.window.interval));
        newIxText.setText(String.format("%s ms", config.ix));

        pwHeaderText.setText(config.password == null ? "New Password" : "New Password : ");
        pwText.setText(config.password == null ? "" : config.password);
        // setChecked runs before setOnCheckedChangeListener, so the first refresh fires no
        // callback; later refreshes call back only on a change and write the value config already
        // has.
        selectiveChannelCheck.setChecked(config.selectiveChannel.equals("1"));
        selectiveChannelCheck.setOnCheckedChangeListener(this);
        channel37Check.setChecked(config.channel37.equals("1"));
        channel37Check.setOnCheckedChangeListener(this);
        channel38Check.setChecked(config.channel38.equals("1"));
        channel38Check.setOnCheckedChangeListener(this);
        channel39Check.setChecked(config.channel39.equals("1"));
        channel39Check.setOnCheckedChangeListener(this);
        userBCheck.setChecked(config.userB.equals("1"));
        userBCheck.setOnCheckedChangeListener(this);
        newUserBSavingIxText.setText(String.format(Locale.US, "%s ms", config.userBSavingIx));
        newUserBSavingTxText.setText(String.format(Locale.US, "%s dBm", config.userBSavingTx));
        newUserBTtlasText.setText(String.format(Locale.US, "%s ms", config.userBTtlas));
    }

    private void finishIfConfigured() {
        // Acts only while the overlay is visible; after onError has hidden it, a late report
        // closes nothing.
        if (progressView.getVisibility() == View.VISIBLE) {
            progressView.setVisibility(View.GONE);
            Toast.makeText(this, "Configuration Success!", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    public void onProgress(int current, int max) {
        // Any progress from the manager counts as a live connection and cancels the failure
        // timeout.
        handler.removeCallbacks(timeoutTask);
    }

    @Override
    public void onReportProgress(int current, int max) {
        handler.removeCallbacks(timeoutTask);
        // Example: current 3 of max 3 starts ConfigTask, while 2 of 3 only cancels the timeout.
        if (current >= max) new ConfigTask(ActivityConfigLuxBeaconDetail.this).execute();
    }

    @Override
    public void onStarted() {}

    @Override
    public void onFinish() {}

    @Override
    public void onError(Exception e) {
        // Errors matter only while a run shows the overlay. The scan-already-started error,
        // matched case-insensitively against the whole exception text, is ignored, so the run
        // continues with its timeout still armed; any other error hides the overlay and shows the
        // message.
        if (progressView.getVisibility() == View.VISIBLE) {
            if (!e.toString().equalsIgnoreCase("java.lang.Exception: Fails to start scan as BLE scan with the same settings is already started by the app")) {
                progressView.setVisibility(View.GONE);
                Toast.makeText(this, "Service Exception : " + e.toString(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onMessage(String message) {}

    /**
     * Config items and reports other than ScanConfig are not used by this screen.
     */
    @Override
    public void onConfigItem(ModuleInfo moduleInfo) {}

    @Override
    public void onConfigItem(ConfigData configData) {}

    @Override
    public void onConfigItem(ScanConfig scanConfig) {
        // The answer to the pairing run hides the overlay and rebuilds config from the reported
        // settings, discarding any pending edits.
        progressView.setVisibility(View.GONE);
        fetchedBeacon = scanConfig;
        refreshViews(true);
    }

    @Override
    public void onConfigItem(SensorInfo sensorInfo) {}

    @Override
    public void onReport(UidConfigReport record) {}

    @Override
    public void onReport(LuxBeaconConfigReport result) {}

    @Override
    public void onReport(BeaconConfigReport record) {}

    @Override
    public void onReport(ConfigReport record) {}
}
