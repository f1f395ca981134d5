/*
 * Pairs with one MinewBeacon passed in as JSON, shows its UUID, major, minor, transmit power,
 * broadcast interval and name, and writes edited values back over a MinewBeaconConnection.
 * onResume starts the shared manager's scan; onBeaconsInRange finds the beacon by MAC and
 * connects, and the first connection fills the views. Row clicks open editor activities whose
 * results, keyed by request code, update the views. upload asks for a password, sets configuring
 * and reconnects, so the next connected state writes the view contents instead of reading them;
 * onSettingsWritten reports the outcome.
 */
package com.pelvinor.cloud;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;

import com.google.gson.Gson;

import com.pelvinor.cloud.utilities.OffsetTable;
import com.pelvinor.cloud.view.PairingProgressFragment;

import com.minew.beaconset.BluetoothState;
import com.minew.beaconset.ConnectionState;
import com.minew.beaconset.MinewBeacon;
import com.minew.beaconset.MinewBeaconConnection;
import com.minew.beaconset.MinewBeaconConnectionListener;
import com.minew.beaconset.MinewBeaconManager;
import com.minew.beaconset.MinewBeaconManagerListener;

import androidx.fragment.app.FragmentActivity;

import app.dao.DaoMaster;
import app.dao.DaoSession;

import beacon.model.BeaconConfig;

import org.greenrobot.greendao.database.Database;

import java.util.List;

/**
 * Listens to the manager for scan results and to each connection for state changes and write
 * results.
 */
public class ActivityConfigMinewBeaconDetail extends FragmentActivity implements MinewBeaconConnectionListener, MinewBeaconManagerListener {
    /**
     * Filled by ButterKnife.bind through the generated ViewBinding class, which assigns them
     * directly, so they cannot be private.
     */
    TextView uuidTv;
    TextView majorTv;
    TextView minorTv;
    TextView txPowerTv;
    TextView ixTv;
    TextView deviceNameTv;
    TextView pwTv;
    private Database database = null;
    private DaoMaster.DevOpenHelper dbBuilder = null;
    /**
     * Starts with the decoded beacon's UUID, major, minor and MAC; upload stores the entered
     * password in it.
     */
    private BeaconConfig pairingParams = null;

    /**
     * Last values returned by the editors; the views, not these fields, supply what writeSettings
     * sends.
     */
    private String uuid = null;
    private String major = null;
    private String minor = null;
    private int txPower;
    private int ixInterval;
    private String deviceName = null;
    private String pairingPassword = null;
    private String uploadPassword = null;

    private MinewBeacon beacon = null;
    private MinewBeaconManager scanner = null;
    private MinewBeaconConnection beaconConnection = null;
    private DaoSession daoSession = null;
    /**
     * configuring switches the connected-state handler from reading to writing; beaconFound stops
     * later scan results from reconnecting.
     */
    private boolean configuring = false;
    private boolean beaconFound = false;

    private PairingProgressFragment pairingFragment = null;

    @Override
    public void onBeaconsAppeared(List<MinewBeacon> beacons) {

    }

    @Override
    public void onBluetoothStateChanged(BluetoothState state) {

    }

    @Override
    public void onBeaconsDisappeared(List<MinewBeacon> beacons) {

    }

    @Override
    public void onBeaconsInRange(List<MinewBeacon> beacons) {
        if (beaconFound) {
            return;
        }
        for (int i = 0; i < beacons.size(); i++) {
            MinewBeacon tempBeacon = beacons.get(i);
            // Matches on MAC address only and swaps the JSON-decoded beacon for the live scan
            // object before connecting.
            if (tempBeacon.getMacAddress().equals(beacon.getMacAddress())) {
                // found beacon
                beaconFound = true;
                beacon = tempBeacon;
                connectBeacon(beacon);
            }
        }
    }

    @Override
    public void onConnectionStateChanged(MinewBeaconConnection connection, ConnectionState state) {
        // Only the connected state acts; all other states are ignored.
        if (state != ConnectionState.BeaconStatus_Connected)
            return;
        if (configuring) {
            // Sends what the views show: text for UUID, major, minor and name, and the raw int
            // tags for transmit power and interval; the last argument falls back to the upload
            // password when the password editor returned nothing.
            connection.writeSettings(uploadPassword, uuidTv.getText().toString(), majorTv.getText().toString(), minorTv.getText().toString(),
                    (int) txPowerTv.getTag(), (int) ixTv.getTag(), deviceNameTv.getText().toString(),
                    pairingPassword == null ? uploadPassword : pairingPassword);
            return;
        }
        uuidTv.setText(beacon.getUuid());
        majorTv.setText(beacon.getMajor());
        minorTv.setText(beacon.getMinor());
        // The tag keeps the raw value for writeSettings and the list editors, while the text shows
        // its OffsetTable lookup; e.g. an interval of 5 displays as 500ms.
        txPowerTv.setTag(beacon.getTxPower());
        txPowerTv.setText(OffsetTable.offsets.get(beacon.getTxPower()) + " dBm");
        ixTv.setTag(beacon.getBroadcastInterval());
        ixTv.setText(beacon.getBroadcastInterval() * 100 + "ms");
        deviceNameTv.setText(beacon.getName());
        // Reading is done, so the pairing progress closes.
        pairingFragment.dismiss();
    }

    @Override
    public void onSettingsWritten(MinewBeaconConnection connection, boolean written) {
        // Cleared on success and failure alike, so after a failure the next connection reads again
        // unless upload is run once more.
        configuring = false;
        pairingFragment.dismiss();
        Toast.makeText(this, written ? "Configuration Success!" : "Configuration Failure, Please check the password!", Toast.LENGTH_SHORT).show();
        if (written)
            finish();
    }

    private void connectBeacon(MinewBeacon beacon) {
        try {
            // The same fragment serves pairing and configuring; the isAdded check avoids showing
            // it twice when upload reconnects.
            pairingFragment.setDescription(configuring ? "Configurating..." : "Pairing...");
            if (!pairingFragment.isAdded()) {
                pairingFragment.show(getSupportFragmentManager(), "PairingFragment");
            }
            if (beaconConnection != null) {
                // A live earlier connection is closed first so only one connection reports to this
                // activity.
                if (beaconConnection.state != ConnectionState.BeaconStatus_Disconnect) {
                    beaconConnection.disconnect();
                }
            }

            beaconConnection = new MinewBeaconConnection(ActivityConfigMinewBeaconDetail.this, beacon);
            beaconConnection.setConnectionListener(ActivityConfigMinewBeaconDetail.this);
            beaconConnection.connect();
        } catch (Exception ex) {
            // Any failure while connecting ends the activity.
            finish();
        }
    }

    void modifyDeviceName() {
        Intent intent = new Intent(this, ModifyPairingParamActivity.class);
        intent.putExtra("data", deviceNameTv.getText().toString());
        intent.putExtra("code", 5);
        // The request code equals the code extra and selects the case in onActivityResult.
        startActivityForResult(intent, 5);
    }

    void modifyIx() {
        // Tags are set only once the beacon has been read, so this editor opens only after the
        // first connection.
        if (ixTv.getTag() == null)
            return;
        Intent intent = new Intent(this, ModifyPairingParamListActivity.class);
        intent.putExtra("data", (int) ixTv.getTag());
        intent.putExtra("code", 4);
        startActivityForResult(intent, 4);
    }

    void modifyMajor() {
        Intent intent = new Intent(this, ModifyPairingParamActivity.class);
        intent.putExtra("data", majorTv.getText().toString());
        intent.putExtra("code", 1);
        startActivityForResult(intent, 1);
    }

    void modifyMinor() {
        Intent intent = new Intent(this, ModifyPairingParamActivity.class);
        intent.putExtra("data", minorTv.getText().toString());
        intent.putExtra("code", 2);
        startActivityForResult(intent, 2);
    }

    void modifyPw() {
        Intent intent = new Intent(this, ModifyPairingParamActivity.class);
        intent.putExtra("data", "");
        intent.putExtra("code", 6);
        startActivityForResult(intent, 6);
    }

    void modifyTxPower() {
        if (txPowerTv.getTag() == null)
            return;
        Intent intent = new Intent(this, ModifyPairingParamListActivity.class);
        intent.putExtra("data", (int) txPowerTv.getTag());
        intent.putExtra("code", 3);
        startActivityForResult(intent, 3);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result without data, such as an editor closed without returning a value, changes
        // nothing.
        if (data == null) {
            return;
        }

        switch (requestCode) {
            case 0:
                uuid = data.getStringExtra("data");
                if (uuid != null) {
                    uuidTv.setText(uuid);
                }
                break;

            case 1:
                major = data.getStringExtra("data");
                if (major != null) {
                    majorTv.setText(major);
                }
                break;

            case 2:
                minor = data.getStringExtra("data");
                if (minor != null) {
                    minorTv.setText(minor);
                }
                break;

            case 3:
                // -1 marks a missing int extra; a real value updates tag and text together, as
                // onConnectionStateChanged does.
                txPower = data.getIntExtra("data", -1);
                if (txPower != -1) {
                    txPowerTv.setTag(txPower);
                    txPowerTv.setText(OffsetTable.offsets.get(txPower) + " dBm");
                }
                break;

            case 4:
                ixInterval = data.getIntExtra("data", -1);
                if (ixInterval != -1) {
                    ixTv.setText(ixInterval * 100 + "ms");
                    ixTv.setTag(ixInterval);
                }
                break;

            case 5:
                deviceName = data.getStringExtra("data");
                if (deviceName != null) {
                    deviceNameTv.setText(deviceName);
                }

                break;

            case 6:
                pairingPassword = data.getStringExtra("data");
                if (pairingPassword != null) {
                    pwTv.setText(pairingPassword);
                }
                break;

            default:
                break;
        }
    }

    void onBack(){
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pairing_uw);
        Intent intent = getIntent();
        if (intent != null) {
            String beaconJson = intent.getStringExtra("beacon_detail");
            if (beaconJson != null) {
                beacon = new Gson().fromJson(beaconJson, MinewBeacon.class);
                pairingParams = new BeaconConfig();
                pairingParams.uuid = beacon.getUuid();
                pairingParams.major = beacon.getMajor();
                pairingParams.minor = beacon.getMinor();
                pairingParams.mac = beacon.getMacAddress();
            } else {
                finish();
            }
        } else {
            finish();
        }
        // Opens or creates the cpconfigdb database and builds a session from it.
        dbBuilder = new DaoMaster.DevOpenHelper(ActivityConfigMinewBeaconDetail.this, "cpconfigdb");
        database = dbBuilder.getWritableDb();//获取数据库对象
        DaoMaster daoMaster = new DaoMaster(database);//获取dao master
        daoSession = daoMaster.newSession();//获取dao session
        daoSession.getBeaconConfigReportDao();
        // Binds the fields and click handlers through ActivityConfigMinewBeaconDetail_ViewBinding;
        // it must follow setContentView so the views exist, and precede any use of the TextViews.
        ButterKnife.bind(this);
        pairingFragment = PairingProgressFragment.newInstance();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Closes the connection and stops scanning; dropping the manager reference makes onResume
        // fetch it again and re-register this listener.
        if (beaconConnection != null) {
            beaconConnection.disconnect();
        }

        if (scanner != null) {
            scanner.setManagerListener(null);
            scanner.stopScan();
            scanner.stopService();
        }

        scanner = null;

        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (scanner == null) {
            scanner = MinewBeaconManager.getInstance(this);
        }
        scanner.setManagerListener(this);
        scanner.startService();
        scanner.startScan();
    }

    void upload() {
        // Both tags exist only after the beacon has been read, so upload does nothing before the
        // first connection.
        if (txPowerTv.getTag() == null || ixTv.getTag() == null)
            return;
        final PairingPasswordFragment passwordFragment = PairingPasswordFragment.newInstance();
        // Accepting stores the password, switches to write mode and reconnects;
        // onConnectionStateChanged then sends the settings.
        passwordFragment.setAcceptListener(view -> {
            uploadPassword = passwordFragment.getPassword();
            pairingParams.password = uploadPassword;
            configuring = true;
            connectBeacon(beacon);
            passwordFragment.dismiss();
        });

        passwordFragment.setDismissListener(view -> passwordFragment.dismiss());
        passwordFragment.show(getSupportFragmentManager(), "PairingPasswordFragment");
    }
}
