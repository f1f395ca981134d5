/*
 * Runs as a scheduled job that scans for BLE beacons and then acts according to the mode read from
 * the job extras. Mode 0 only reports advertisements, mode 1 connects to listed devices and reads
 * their settings, and mode 2 connects and writes the target values that differ. The scan callbacks
 * try up to four beacon parsers on each advertisement, and a match against a pending entry opens
 * one GATT connection at a time, guarded by the connecting flag. The GATT callback picks a device
 * family from the discovered services, reads that family's characteristics in a fixed chain, and
 * then, in mode 2, walks the static UUID lists one write per callback. Results, progress and
 * errors all leave as local broadcasts, and the job is finished from the disconnect handler.
 */
package com.pelvinor.sdk.cpbeacon.config.service;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.PersistableBundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import beacon.model.BeaconConfig;
import beacon.model.BeaconRecord;
import beacon.model.ConfigData;
import beacon.model.LuxBeaconConfig;
import beacon.model.ConfigRecord;
import beacon.model.LuxBeaconConfigReport;
import beacon.model.CpBeaconParser;
import beacon.model.EddystoneUidParser;
import beacon.model.LbBeaconParser;
import beacon.model.LuxBeaconParser;
import beacon.model.ModuleInfo;
import beacon.model.UidConfigReport;
import beacon.model.BeaconConfigReport;
import beacon.model.ConfigReport;
import beacon.model.ScanConfig;
import beacon.model.SensorInfo;
import lib.beacon.sdk.ble.config.tools.ValueLookup;
import lib.beacon.sdk.ble.config.tools.ValueLookup.BroadcastInterval;
import lib.beacon.sdk.ble.config.tools.ValueLookup.TxPower;
import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

/**
 * As a JobService, onStartJob returns at once with true and the work goes on through scan and GATT
 * callbacks. jobFinished is called later from handleDisconnect, or straight from onStartJob when
 * scanning cannot start. All session state lives in instance fields shared by those callbacks,
 * except the static UUID lists.
 */
public class CyPhyConfigJobService extends JobService {

    // GATT services of the configurable beacons (a LuxBeacon has all three LUX_SERVICE*)
    public static final UUID SENSOR_SERVICE = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    public static final UUID LB_SERVICE = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    public static final UUID EDDYSTONE_SERVICE = UUID.fromString("0000fff3-0000-1000-8000-00805f9b34fb");
    /**
     * A LuxBeacon session starts only when LUX_SERVICE, LUX_SERVICE2 and LUX_SERVICE3 are all
     * present. Their characteristics are merged into one map before the read chain starts, so
     * reads and writes never need to know which of the three services holds a UUID.
     */
    public static final UUID LUX_SERVICE = UUID.fromString("0000fff4-0000-1000-8000-00805f9b34fb");
    public static final UUID LUX_SERVICE2 = UUID.fromString("0000fff5-0000-1000-8000-00805f9b34fb");
    public static final UUID LUX_SERVICE3 = UUID.fromString("0000fff6-0000-1000-8000-00805f9b34fb");

    /**
     * Stored on every onStartJob so that the asynchronous callbacks can hand the same parameters
     * to jobFinished when the run ends.
     */
    private JobParameters jobParams;
    /**
     * Created only when a BluetoothLeScanner is available. setScanning(false) must pass this same
     * instance to stopScan to stop the scan it started.
     */
    private ScanCallback scanCallback;

    /**
     * Gson is used in both directions. Job extras arrive as JSON strings and are parsed into the
     * model classes, and every read result, scan result and report leaves as a JSON string extra
     * on a broadcast.
     */
    private final Gson serializer = new Gson();

    /**
     * CpBeacon advertisements with hwVersion 5 are stored here by address instead of being handled
     * as sensors. The LbBeacon parser runs only for addresses found here, and the stored entry's
     * model becomes the module's version. Nothing removes entries, so they last for the life of
     * this service instance.
     */
    private final HashMap<String, SensorInfo> sensorsByAddress = new HashMap<>();

    /**
     * Each device family has four collections: the targets to write (this set), the devices to
     * read (next field), a map from target to its write report, and a set of finished reads. A
     * write target counts as done once it is a key in its report map, and a read entry once it is
     * in its done set.
     */
    private final HashSet<BeaconConfig> beacons = new HashSet<>();
    private final HashSet<SensorInfo> sensorReads = new HashSet<>();
    /**
     * Keys are the target objects picked in the scan callbacks, so lookups depend on the model
     * class's equals and hashCode. handleDisconnect adds an entry only when a mode 2 session ends
     * with succeeded still true.
     */
    private final HashMap<BeaconConfig, BeaconConfigReport> beaconReports = new HashMap<>();
    /**
     * Filled only in mode 1, and only after the last characteristic of the read chain was read.
     * The scan callbacks skip read entries already in this set, so a finished device is not
     * connected again.
     */
    private final HashSet<SensorInfo> sensorsDone = new HashSet<>();

    /**
     * Same four-part pattern for the LbBeacon family: ConfigRecord targets, ModuleInfo reads,
     * ConfigReport results and finished ModuleInfo reads.
     */
    private final HashSet<ConfigRecord> configRecords = new HashSet<>();
    private final HashSet<ModuleInfo> moduleReads = new HashSet<>();
    private final HashMap<ConfigRecord, ConfigReport> configRecordReports = new HashMap<>();
    private final HashSet<ModuleInfo> modulesDone = new HashSet<>();

    /**
     * Eddystone family: BeaconRecord targets, ConfigData reads, UidConfigReport results and
     * finished ConfigData reads.
     */
    private final HashSet<BeaconRecord> beaconRecords = new HashSet<>();
    private final HashSet<ConfigData> configDataReads = new HashSet<>();
    /**
     * The key is the BeaconRecord chosen at scan time. handleDisconnect enters the branch that
     * fills this map by testing the read object configData, not the target.
     */
    private final HashMap<BeaconRecord, UidConfigReport> beaconRecordReports = new HashMap<>();
    private final HashSet<ConfigData> configDatasDone = new HashSet<>();

    /**
     * LuxBeacon family: LuxBeaconConfig targets, ScanConfig reads, LuxBeaconConfigReport results
     * and finished ScanConfig reads.
     */
    private final HashSet<LuxBeaconConfig> luxBeaconConfigs = new HashSet<>();
    private final HashSet<ScanConfig> scanConfigReads = new HashSet<>();
    private final HashMap<LuxBeaconConfig, LuxBeaconConfigReport> luxBeaconConfigReports = new HashMap<>();
    private final HashSet<ScanConfig> scanConfigsDone = new HashSet<>();

    /**
     * Static and filled once in the static block below. The order of each main list is the write
     * order that writeNext walks, and the step number chosen for a UUID equals its position in its
     * list.
     */
    private static final LinkedList<String> sensorRetryUuids = new LinkedList<>();
    /**
     * The retry lists hold the same UUIDs in the same order as the main lists. When writeNext is
     * handed retry.get(ix), indexOf finds ix again and the next position is ix + 1, so a step is
     * skipped without writing anything.
     */
    private static final LinkedList<String> sensorUuids = new LinkedList<>();

    /**
     * Module family lists; writeNext looks up positions in moduleUuids and skips steps by handing
     * over entries from moduleRetryUuids.
     */
    private static final LinkedList<String> moduleRetryUuids = new LinkedList<>();
    private static final LinkedList<String> moduleUuids = new LinkedList<>();

    /**
     * Eddystone config family lists, used the same way as the sensor and module pairs.
     */
    private static final LinkedList<String> configRetryUuids = new LinkedList<>();
    private static final LinkedList<String> configUuids = new LinkedList<>();

    /**
     * LuxBeacon family lists. They are the longest pair, and the only family whose missing
     * characteristics end the session instead of being skipped.
     */
    private static final LinkedList<String> scanRetryUuids = new LinkedList<>();
    private static final LinkedList<String> scanUuids = new LinkedList<>();

    /**
     * Read from the job extras with 0 as the default. Only mode 0 forwards raw advertisements to
     * listeners, and only modes 1 and 2 connect; handleDisconnect uses the value to decide on
     * reports, done sets and finishing the job.
     */
    private int mode = 0; // 0=scan, 1=read, 2=config
    /**
     * Set to true right after each connectGatt call, and cleared in handleDisconnect when the job
     * goes on. While it is true every scan callback returns at once, which keeps GATT sessions one
     * at a time and stops the shared session fields from being overwritten.
     */
    private boolean connecting = false;

    /**
     * Set by setScanning(true). setScanning(false) nulls it only when the legacy scan was used,
     * and onScanFailed uses it to switch Bluetooth off and on again.
     */
    private BluetoothAdapter adapter = null;
    /**
     * Non-null only while the newer LE scanner API is in use. setScanning(false) tests it to
     * decide which stop call applies.
     */
    private BluetoothLeScanner scanner = null;

    /**
     * Each family uses a pair of fields: the object built from GATT reads (module, sensor,
     * configData, scanConfig) and the job target chosen at scan time (configRecord, beacon,
     * beaconRecord, luxBeaconConfig). The read object is created in onServicesDiscovered, and
     * handleDisconnect resets all eight to null after each session.
     */
    private ModuleInfo module = null;
    private ConfigRecord configRecord = null;

    /**
     * writeNext and the read chains tell the family apart by which read object is non-null. A
     * session should therefore leave only one of sensor, module, configData and scanConfig set.
     */
    private SensorInfo sensor = null;
    private BeaconConfig beacon = null;

    private ConfigData configData = null;
    private BeaconRecord beaconRecord = null;

    private ScanConfig scanConfig = null;
    private LuxBeaconConfig luxBeaconConfig = null;

    static {
        // Each main list and its retry list are filled with the same entries in the same order.
        // writeNext looks up the position of a UUID taken from one list and then indexes the
        // other, so the two must be changed together.
        sensorRetryUuids.add("0000379e-0000-1000-8000-00805f9b34fb");
        sensorRetryUuids.add("00003799-0000-1000-8000-00805f9b34fb");
        sensorRetryUuids.add("0000379a-0000-1000-8000-00805f9b34fb");
        sensorRetryUuids.add("0000379b-0000-1000-8000-00805f9b34fb");
        sensorRetryUuids.add("0000379d-0000-1000-8000-00805f9b34fb");
        sensorRetryUuids.add("0000379c-0000-1000-8000-00805f9b34fb");
        sensorRetryUuids.add("0000379f-0000-1000-8000-00805f9b34fb");

        // Seven sensor entries. The first is written with the target's password before any
        // setting, and the last carries the new password, after which the session disconnects.
        sensorUuids.add("0000379e-0000-1000-8000-00805f9b34fb");
        sensorUuids.add("00003799-0000-1000-8000-00805f9b34fb");
        sensorUuids.add("0000379a-0000-1000-8000-00805f9b34fb");
        sensorUuids.add("0000379b-0000-1000-8000-00805f9b34fb");
        sensorUuids.add("0000379d-0000-1000-8000-00805f9b34fb");
        sensorUuids.add("0000379c-0000-1000-8000-00805f9b34fb");
        sensorUuids.add("0000379f-0000-1000-8000-00805f9b34fb");

        // Retry copy of the module list, in the same order as moduleUuids.
        moduleRetryUuids.add("0000389c-0000-1000-8000-00805f9b34fb");
        moduleRetryUuids.add("00003899-0000-1000-8000-00805f9b34fb");
        moduleRetryUuids.add("0000389a-0000-1000-8000-00805f9b34fb");
        moduleRetryUuids.add("0000389b-0000-1000-8000-00805f9b34fb");
        moduleRetryUuids.add("0000389d-0000-1000-8000-00805f9b34fb");

        // Five module entries. Position 0 is written with the target's name field to authenticate,
        // and position 4 writes the new password and ends the session.
        moduleUuids.add("0000389c-0000-1000-8000-00805f9b34fb");
        moduleUuids.add("00003899-0000-1000-8000-00805f9b34fb");
        moduleUuids.add("0000389a-0000-1000-8000-00805f9b34fb");
        moduleUuids.add("0000389b-0000-1000-8000-00805f9b34fb");
        moduleUuids.add("0000389d-0000-1000-8000-00805f9b34fb");

        // Retry copy of the config list, in the same order as configUuids.
        configRetryUuids.add("0000983c-0000-1000-8000-00805f9b34fb");
        configRetryUuids.add("00009838-0000-1000-8000-00805f9b34fb");
        configRetryUuids.add("00009839-0000-1000-8000-00805f9b34fb");
        configRetryUuids.add("0000983a-0000-1000-8000-00805f9b34fb");
        configRetryUuids.add("0000983b-0000-1000-8000-00805f9b34fb");
        configRetryUuids.add("0000983d-0000-1000-8000-00805f9b34fb");

        // Six config entries. After the last one (position 5) is written, writeNext computes
        // position 6, which equals the size, and disconnects.
        configUuids.add("0000983c-0000-1000-8000-00805f9b34fb");
        configUuids.add("00009838-0000-1000-8000-00805f9b34fb");
        configUuids.add("00009839-0000-1000-8000-00805f9b34fb");
        configUuids.add("0000983a-0000-1000-8000-00805f9b34fb");
        configUuids.add("0000983b-0000-1000-8000-00805f9b34fb");
        configUuids.add("0000983d-0000-1000-8000-00805f9b34fb");

        // Retry copy of the LuxBeacon list; it must match scanUuids position for position.
        scanRetryUuids.add("0000311c-0000-1000-8000-00805f9b34fb");
        scanRetryUuids.add("00003117-0000-1000-8000-00805f9b34fb");
        scanRetryUuids.add("00003118-0000-1000-8000-00805f9b34fb");
        scanRetryUuids.add("00003119-0000-1000-8000-00805f9b34fb");
        scanRetryUuids.add("0000311b-0000-1000-8000-00805f9b34fb");
        scanRetryUuids.add("0000311a-0000-1000-8000-00805f9b34fb");
        scanRetryUuids.add("0000311d-0000-1000-8000-00805f9b34fb");
        scanRetryUuids.add("00003127-0000-1000-8000-00805f9b34fb");
        scanRetryUuids.add("00003128-0000-1000-8000-00805f9b34fb");
        scanRetryUuids.add("00003137-0000-1000-8000-00805f9b34fb");
        scanRetryUuids.add("00003138-0000-1000-8000-00805f9b34fb");
        scanRetryUuids.add("00003139-0000-1000-8000-00805f9b34fb");
        scanRetryUuids.add("0000313a-0000-1000-8000-00805f9b34fb");

        // Thirteen LuxBeacon entries. 311c comes first because step 0 writes the input password,
        // and 313a is last, so its write or skip reaches position 13 and ends the session.
        scanUuids.add("0000311c-0000-1000-8000-00805f9b34fb");
        scanUuids.add("00003117-0000-1000-8000-00805f9b34fb");
        scanUuids.add("00003118-0000-1000-8000-00805f9b34fb");
        scanUuids.add("00003119-0000-1000-8000-00805f9b34fb");
        scanUuids.add("0000311b-0000-1000-8000-00805f9b34fb");
        scanUuids.add("0000311a-0000-1000-8000-00805f9b34fb");
        scanUuids.add("0000311d-0000-1000-8000-00805f9b34fb");
        scanUuids.add("00003127-0000-1000-8000-00805f9b34fb");
        scanUuids.add("00003128-0000-1000-8000-00805f9b34fb");
        scanUuids.add("00003137-0000-1000-8000-00805f9b34fb");
        scanUuids.add("00003138-0000-1000-8000-00805f9b34fb");
        scanUuids.add("00003139-0000-1000-8000-00805f9b34fb");
        scanUuids.add("0000313a-0000-1000-8000-00805f9b34fb");
    }

    /**
     * A single callback instance serves every connection in this job, so its three fields carry
     * over from one device to the next. STATE_CONNECTED resets them before any new read or write.
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

        // Set to true on connect. It is cleared by a failed discovery, a failed write outside
        // status 7, a sensor authentication failure under status 7, an exception in an
        // authentication step or an unknown step. handleDisconnect records a report only while it
        // is true, and in mode 2 a false value ends the whole job.
        private boolean succeeded = false;
        // Set to true only when a read chain reaches its last characteristic and no writing
        // follows. In mode 1 handleDisconnect marks the device done only when it is true, so a
        // session cut short leaves the device pending for a later advertisement.
        private boolean completed = false;
        // Maps UUID strings to the characteristics of the discovered service or services. It is
        // cleared on each connect and filled in onServicesDiscovered, and every read request and
        // write target is looked up here, so a UUID the device lacks yields null.
        private final HashMap<String, BluetoothGattCharacteristic> characteristics = new HashMap<>();

        // Only forwards to the base class.
        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            super.onReliableWriteCompleted(gatt, status);
        }

        // Each completed write drives the next. The UUID is mapped to a flat index, a progress
        // message is broadcast, and writeNext is called with the same UUID so it picks the
        // following list entry. The sensor and module password steps disconnect here instead,
        // because they are last in their lists.
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);

            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Stays -1 when the UUID is none of the write characteristics, in which case the
                // second switch has no matching case and no further write or disconnect is issued
                // from this callback.
                int index = -1;
                String uuid = characteristic.getUuid().toString();
                // Indexes 0 to 6 cover the sensor UUIDs, 7 to 11 the module UUIDs, 12 to 17 the
                // config UUIDs and 18 to 30 the LuxBeacon UUIDs. Within a family this index order
                // need not follow the write list order; the index only selects a message.
                switch (uuid) {
                    case "0000379e-0000-1000-8000-00805f9b34fb": {
                        index = 0;
                        break;
                    }
                    case "00003799-0000-1000-8000-00805f9b34fb": {
                        index = 1;
                        break;
                    }
                    case "0000379a-0000-1000-8000-00805f9b34fb": {
                        index = 2;
                        break;
                    }
                    case "0000379b-0000-1000-8000-00805f9b34fb": {
                        index = 3;
                        break;
                    }
                    // 379c is the TxPower characteristic and 379d the broadcast interval, as in
                    // the read chain. In sensorUuids, 379d comes before 379c, so the interval is
                    // written first.
                    case "0000379c-0000-1000-8000-00805f9b34fb": {
                        index = 4;
                        break;
                    }
                    case "0000379d-0000-1000-8000-00805f9b34fb": {
                        index = 5;
                        break;
                    }
                    case "0000379f-0000-1000-8000-00805f9b34fb": {
                        index = 6;
                        break;
                    }
                    case "0000389c-0000-1000-8000-00805f9b34fb": {
                        index = 7;
                        break;
                    }
                    case "00003899-0000-1000-8000-00805f9b34fb": {
                        index = 8;
                        break;
                    }
                    case "0000389a-0000-1000-8000-00805f9b34fb": {
                        index = 9;
                        break;
                    }
                    case "0000389b-0000-1000-8000-00805f9b34fb": {
                        index = 10;
                        break;
                    }
                    case "0000389d-0000-1000-8000-00805f9b34fb": {
                        index = 11;
                        break;
                    }
                    case "0000983c-0000-1000-8000-00805f9b34fb": {
                        index = 12;
                        break;
                    }
                    case "00009838-0000-1000-8000-00805f9b34fb": {
                        index = 13;
                        break;
                    }
                    case "00009839-0000-1000-8000-00805f9b34fb": {
                        index = 14;
                        break;
                    }
                    case "0000983a-0000-1000-8000-00805f9b34fb": {
                        index = 15;
                        break;
                    }
                    case "0000983b-0000-1000-8000-00805f9b34fb": {
                        index = 16;
                        break;
                    }
                    case "0000983d-0000-1000-8000-00805f9b34fb": {
                        index = 17;
                        break;
                    }
                    case "0000311c-0000-1000-8000-00805f9b34fb": {
                        index = 18;
                        break;
                    }
                    case "00003117-0000-1000-8000-00805f9b34fb": {
                        index = 19;
                        break;
                    }
                    case "00003118-0000-1000-8000-00805f9b34fb": {
                        index = 20;
                        break;
                    }
                    case "00003119-0000-1000-8000-00805f9b34fb": {
                        index = 21;
                        break;
                    }
                    // As with the sensor pair, 311a is transmission power and 311b broadcast
                    // interval, while scanUuids lists 311b before 311a.
                    case "0000311a-0000-1000-8000-00805f9b34fb": {
                        index = 22;
                        break;
                    }
                    case "0000311b-0000-1000-8000-00805f9b34fb": {
                        index = 23;
                        break;
                    }
                    case "0000311d-0000-1000-8000-00805f9b34fb": {
                        index = 24;
                        break;
                    }
                    case "00003127-0000-1000-8000-00805f9b34fb": {
                        index = 25;
                        break;
                    }
                    case "00003128-0000-1000-8000-00805f9b34fb": {
                        index = 26;
                        break;
                    }
                    case "00003137-0000-1000-8000-00805f9b34fb": {
                        index = 27;
                        break;
                    }
                    case "00003138-0000-1000-8000-00805f9b34fb": {
                        index = 28;
                        break;
                    }
                    case "00003139-0000-1000-8000-00805f9b34fb": {
                        index = 29;
                        break;
                    }
                    case "0000313a-0000-1000-8000-00805f9b34fb": {
                        index = 30;
                        break;
                    }
                }
                // Apart from the password steps of the sensor and module families, the cases
                // differ only in the message. writeNext works out the next characteristic from the
                // UUID alone, so a new step needs an entry in both lists and a case in each switch
                // here.
                switch (index) {
                    // Authentication steps succeed like any other write and simply advance to
                    // position 1 of their list.
                    case 0: {
                        sendProgressMessage("Authentication Success");
                        writeNext(gatt, characteristic.getUuid().toString());
                        break;
                    }
                    case 1: {
                        sendProgressMessage("Modify UUID Success");
                        writeNext(gatt, characteristic.getUuid().toString());
                        break;
                    }
                    case 2: {
                        sendProgressMessage("Modify Major Success");
                        writeNext(gatt, characteristic.getUuid().toString());
                        break;
                    }
                    case 3: {
                        sendProgressMessage("Modify Minor Success");
                        writeNext(gatt, characteristic.getUuid().toString());
                        break;
                    }
                    case 4: {
                        sendProgressMessage("Modify TxPower Success");
                        writeNext(gatt, characteristic.getUuid().toString());
                        break;
                    }
                    case 5: {
                        sendProgressMessage("Modify BroadcastIx Success");
                        writeNext(gatt, characteristic.getUuid().toString());
                        break;
                    }
                    // The password is the last sensor step, so the session ends here. The
                    // disconnect callback then records the report, since succeeded is still true.
                    case 6: {
                        sendProgressMessage("Modify Password Success");
                        gatt.disconnect();
                        break;
                    }
                    case 7: {
                        sendProgressMessage("Authentication Success");
                        writeNext(gatt, characteristic.getUuid().toString());
                        break;
                    }
                    case 8: {
                        sendProgressMessage("Modify HWID Success");
                        writeNext(gatt, characteristic.getUuid().toString());
                        break;
                    }
                    case 9: {
                        sendProgressMessage("Modify LotKey Success");
                        writeNext(gatt, characteristic.getUuid().toString());
                        break;
                    }
                    case 10: {
                        sendProgressMessage("Modify TxPower Success");
                        writeNext(gatt, characteristic.getUuid().toString());
                        break;
                    }
                    // Same as the sensor password: the last module step ends the session directly,
                    // and handleDisconnect records the ConfigReport.
                    case 11: {
                        sendProgressMessage("Modify Password Success");
                        gatt.disconnect();
                        break;
                    }
                    case 12: {
                        sendProgressMessage("Authentication Success");
                        writeNext(gatt, characteristic.getUuid().toString());
                        break;
                    }
                    case 13: {
                        sendProgressMessage("Modify Namespace Id Success");
                        writeNext(gatt, characteristic.getUuid().toString());
                        break;
                    }
                    case 14: {
                        sendProgressMessage("Modify Instance Id Success");
                        writeNext(gatt, characteristic.getUuid().toString());
                        break;
                    }
                    case 15: {
                        sendProgressMessage("Modify TxPower Success");
                        writeNext(gatt, characteristic.getUuid().toString());
                        break;
                    }
                    case 16: {
                        sendProgressMessage("Modify BroadcastIx Success");
                        writeNext(gatt, characteristic.getUuid().toString());
                        break;
                    }
                    // Unlike the sensor and module families, the config password step calls
                    // writeNext. writeNext computes position 6 of 6 and disconnects, which has the
                    // same effect.
                    case 17: {
                        sendProgressMessage("Modify Password Success");
                        writeNext(gatt, characteristic.getUuid().toString());
                        break;
                    }
                    case 18: {
                        sendProgressMessage("Authentication Success");
                        writeNext(gatt, characteristic.getUuid().toString());
                        break;
                    }
                    case 19: {
                        sendProgressMessage("Modify UUID Success");
                        writeNext(gatt, characteristic.getUuid().toString());
                        break;
                    }
                    case 20: {
                        sendProgressMessage("Modify Major Success");
                        writeNext(gatt, characteristic.getUuid().toString());
                        break;
                    }
                    case 21: {
                        sendProgressMessage("Modify Minor Success");
                        writeNext(gatt, characteristic.getUuid().toString());
                        break;
                    }
                    case 22: {
                        sendProgressMessage("Modify Transmission Power Success");
                        writeNext(gatt, characteristic.getUuid().toString());
                        break;
                    }
                    case 23: {
                        sendProgressMessage("Modify Broadcast Interval Success");
                        writeNext(gatt, characteristic.getUuid().toString());
                        break;
                    }
                    // The LuxBeacon password sits at position 6 of 13, so after it succeeds
                    // writing continues with the channel and UserB settings.
                    case 24: {
                        sendProgressMessage("Modify Password Success");
                        writeNext(gatt, characteristic.getUuid().toString());
                        break;
                    }
                    case 25: {
                        sendProgressMessage("Enable/Disable Channel Selection Success");
                        writeNext(gatt, characteristic.getUuid().toString());
                        break;
                    }
                    case 26: {
                        sendProgressMessage("Modify Channel Success");
                        writeNext(gatt, characteristic.getUuid().toString());
                        break;
                    }
                    case 27: {
                        sendProgressMessage("Enable/Disable UserB Protocol Success");
                        writeNext(gatt, characteristic.getUuid().toString());
                        break;
                    }
                    case 28: {
                        sendProgressMessage("Modify UserB Saving Transmission Power Success");
                        writeNext(gatt, characteristic.getUuid().toString());
                        break;
                    }
                    case 29: {
                        sendProgressMessage("Modify UserB Broadcast Interval Success");
                        writeNext(gatt, characteristic.getUuid().toString());
                        break;
                    }
                    // Last LuxBeacon entry; writeNext computes position 13, equal to the list
                    // size, and disconnects.
                    case 30: {
                        sendProgressMessage("Modify UserB TTLAS Success");
                        writeNext(gatt, characteristic.getUuid().toString());
                        break;
                    }
                }
            } else {
                // Failed writes are split by status. For status 7 every listed UUID except the
                // sensor authentication characteristic is handled as a success; any other status
                // first clears succeeded and then reports which setting failed.
                switch (status) {
                    case 7: {
                        // Within status 7, succeeded is cleared only for 379e. Every other listed
                        // UUID leaves it alone, so the device can still receive its report when
                        // the session ends.
                        switch (characteristic.getUuid().toString()) {
                            // A failed sensor authentication disconnects instead of advancing, so
                            // no later sensor setting is attempted in this session.
                            case "0000379e-0000-1000-8000-00805f9b34fb": {
                                sendError("Configuration Error : Invalid Password");
                                succeeded = false;
                                gatt.disconnect();
                                break;
                            }
                            case "00003799-0000-1000-8000-00805f9b34fb": {
                                sendProgressMessage("Modify UUID Success");
                                writeNext(gatt, characteristic.getUuid().toString());
                                break;
                            }
                            case "00003117-0000-1000-8000-00805f9b34fb": {
                                sendProgressMessage("Modify UUID Success");
                                writeNext(gatt, characteristic.getUuid().toString());
                                break;
                            }
                            case "0000379a-0000-1000-8000-00805f9b34fb": {
                                sendProgressMessage("Modify Major Success");
                                writeNext(gatt, characteristic.getUuid().toString());
                                break;
                            }
                            case "00003118-0000-1000-8000-00805f9b34fb": {
                                sendProgressMessage("Modify Major Success");
                                writeNext(gatt, characteristic.getUuid().toString());
                                break;
                            }
                            case "0000379b-0000-1000-8000-00805f9b34fb": {
                                sendProgressMessage("Modify Minor Success");
                                writeNext(gatt, characteristic.getUuid().toString());
                                break;
                            }
                            case "00003119-0000-1000-8000-00805f9b34fb": {
                                sendProgressMessage("Modify Minor Success");
                                writeNext(gatt, characteristic.getUuid().toString());
                                break;
                            }
                            case "0000379c-0000-1000-8000-00805f9b34fb": {
                                sendProgressMessage("Modify TxPower Success");
                                writeNext(gatt, characteristic.getUuid().toString());
                                break;
                            }
                            case "0000983a-0000-1000-8000-00805f9b34fb": {
                                sendProgressMessage("Modify TxPower Success");
                                writeNext(gatt, characteristic.getUuid().toString());
                                break;
                            }
                            case "0000389b-0000-1000-8000-00805f9b34fb": {
                                sendProgressMessage("Modify TxPower Success");
                                writeNext(gatt, characteristic.getUuid().toString());
                                break;
                            }
                            case "0000379d-0000-1000-8000-00805f9b34fb": {
                                sendProgressMessage("Modify BroadcastIx Success");
                                writeNext(gatt, characteristic.getUuid().toString());
                                break;
                            }
                            case "0000983b-0000-1000-8000-00805f9b34fb": {
                                sendProgressMessage("Modify BroadcastIx Success");
                                writeNext(gatt, characteristic.getUuid().toString());
                                break;
                            }
                            // As in the success path, the sensor and module password entries
                            // disconnect because nothing follows them in their lists.
                            case "0000379f-0000-1000-8000-00805f9b34fb": {
                                sendProgressMessage("Modify Password Success");
                                gatt.disconnect();
                                break;
                            }
                            case "0000389d-0000-1000-8000-00805f9b34fb": {
                                sendProgressMessage("Modify Password Success");
                                gatt.disconnect();
                                break;
                            }
                            // The config and LuxBeacon password entries advance with writeNext.
                            // For config this reaches the end of the list; for LuxBeacon it moves
                            // on to the channel settings.
                            case "0000983d-0000-1000-8000-00805f9b34fb": {
                                sendProgressMessage("Modify Password Success");
                                writeNext(gatt, characteristic.getUuid().toString());
                                break;
                            }
                            case "0000311d-0000-1000-8000-00805f9b34fb": {
                                sendProgressMessage("Modify Password Success");
                                writeNext(gatt, characteristic.getUuid().toString());
                                break;
                            }
                            case "0000389c-0000-1000-8000-00805f9b34fb": {
                                sendProgressMessage("Authentication Success");
                                writeNext(gatt, characteristic.getUuid().toString());
                                break;
                            }
                            case "0000983c-0000-1000-8000-00805f9b34fb": {
                                sendProgressMessage("Authentication Success");
                                writeNext(gatt, characteristic.getUuid().toString());
                                break;
                            }
                            case "0000311c-0000-1000-8000-00805f9b34fb": {
                                sendProgressMessage("Authentication Success");
                                writeNext(gatt, characteristic.getUuid().toString());
                                break;
                            }
                            case "00003899-0000-1000-8000-00805f9b34fb": {
                                sendProgressMessage("Modify HWID Success");
                                writeNext(gatt, characteristic.getUuid().toString());
                                break;
                            }
                            case "00009838-0000-1000-8000-00805f9b34fb": {
                                sendProgressMessage("Modify Namespace Id Success");
                                writeNext(gatt, characteristic.getUuid().toString());
                                break;
                            }
                            case "0000389a-0000-1000-8000-00805f9b34fb": {
                                sendProgressMessage("Modify LotKey Success");
                                writeNext(gatt, characteristic.getUuid().toString());
                                break;
                            }
                            case "00009839-0000-1000-8000-00805f9b34fb": {
                                sendProgressMessage("Modify Instance Id Success");
                                writeNext(gatt, characteristic.getUuid().toString());
                                break;
                            }
                            case "0000311a-0000-1000-8000-00805f9b34fb": {
                                sendProgressMessage("Modify Transmission Power Success");
                                writeNext(gatt, characteristic.getUuid().toString());
                                break;
                            }
                            case "0000311b-0000-1000-8000-00805f9b34fb": {
                                sendProgressMessage("Modify Broadcast Interval Success");
                                writeNext(gatt, characteristic.getUuid().toString());
                                break;
                            }
                            case "00003127-0000-1000-8000-00805f9b34fb": {
                                sendProgressMessage("Enable/Disable Channel Selection Success");
                                writeNext(gatt, characteristic.getUuid().toString());
                                break;
                            }
                            case "00003128-0000-1000-8000-00805f9b34fb": {
                                sendProgressMessage("Modify Channel Success");
                                writeNext(gatt, characteristic.getUuid().toString());
                                break;
                            }
                            case "00003137-0000-1000-8000-00805f9b34fb": {
                                sendProgressMessage("Enable/Disable UserB Protocol Success");
                                writeNext(gatt, characteristic.getUuid().toString());
                                break;
                            }
                            case "00003138-0000-1000-8000-00805f9b34fb": {
                                sendProgressMessage("Modify UserB Saving Transmission Power Success");
                                writeNext(gatt, characteristic.getUuid().toString());
                                break;
                            }
                            case "00003139-0000-1000-8000-00805f9b34fb": {
                                sendProgressMessage("Modify UserB Broadcast Interval Success");
                                writeNext(gatt, characteristic.getUuid().toString());
                                break;
                            }
                            case "0000313a-0000-1000-8000-00805f9b34fb": {
                                sendProgressMessage("Modify UserB TTLAS Success");
                                writeNext(gatt, characteristic.getUuid().toString());
                                break;
                            }
                        }
                        break;
                    }
                    // succeeded is cleared before the per-UUID handling, so however this session
                    // goes on, its disconnect records no report and, in mode 2, ends the job.
                    default: {
                        succeeded = false;
                        switch (characteristic.getUuid().toString()) {
                            case "0000379e-0000-1000-8000-00805f9b34fb": {
                                sendError("Configuration Error : Invalid Password");
                                gatt.disconnect();
                                break;
                            }
                            // A rejected value is reported together with the status code, and
                            // writing goes on with the next step. One bad setting therefore does
                            // not stop the remaining writes, though the session as a whole counts
                            // as failed.
                            case "00003799-0000-1000-8000-00805f9b34fb": {
                                sendError("Configuration Error : Invalid UUID, Error code : " + status);
                                writeNext(gatt, characteristic.getUuid().toString());
                                break;
                            }
                            case "00003117-0000-1000-8000-00805f9b34fb": {
                                sendError("Configuration Error : Invalid UUID, Error code : " + status);
                                writeNext(gatt, characteristic.getUuid().toString());
                                break;
                            }
                            case "0000379a-0000-1000-8000-00805f9b34fb": {
                                sendError("Configuration Error : Invalid Major, Error code : " + status);
                                writeNext(gatt, characteristic.getUuid().toString());
                                break;
                            }
                            case "00003118-0000-1000-8000-00805f9b34fb": {
                                sendError("Configuration Error : Invalid Major, Error code : " + status);
                                writeNext(gatt, characteristic.getUuid().toString());
                                break;
                            }
                            case "0000379b-0000-1000-8000-00805f9b34fb": {
                                sendError("Configuration Error : Invalid Minor, Error code : " + status);
                                writeNext(gatt, characteristic.getUuid().toString());
                                break;
                            }
                            case "00003119-0000-1000-8000-00805f9b34fb": {
                                sendError("Configuration Error : Invalid Minor, Error code : " + status);
                                writeNext(gatt, characteristic.getUuid().toString());
                                break;
                            }
                            case "0000379c-0000-1000-8000-00805f9b34fb": {
                                sendError("Configuration Error : Invalid TxPower, Error code : " + status);
                                writeNext(gatt, characteristic.getUuid().toString());
                                break;
                            }
                            case "0000983a-0000-1000-8000-00805f9b34fb": {
                                sendError("Configuration Error : Invalid TxPower, Error code : " + status);
                                writeNext(gatt, characteristic.getUuid().toString());
                                break;
                            }
                            case "0000389b-0000-1000-8000-00805f9b34fb": {
                                sendError("Configuration Error : Invalid TxPower, Error code : " + status);
                                writeNext(gatt, characteristic.getUuid().toString());
                                break;
                            }
                            case "0000379d-0000-1000-8000-00805f9b34fb": {
                                sendError("Configuration Error : Invalid BroadcastIx, Error code : " + status);
                                writeNext(gatt, characteristic.getUuid().toString());
                                break;
                            }
                            case "0000983b-0000-1000-8000-00805f9b34fb": {
                                sendError("Configuration Error : Invalid BroadcastIx, Error code : " + status);
                                writeNext(gatt, characteristic.getUuid().toString());
                                break;
                            }
                            // A failed password write on a sensor or module disconnects, since
                            // that step is last for those families.
                            case "0000379f-0000-1000-8000-00805f9b34fb": {
                                sendError("Configuration Error : Invalid Password, Error code : " + status);
                                gatt.disconnect();
                                break;
                            }
                            case "0000389d-0000-1000-8000-00805f9b34fb": {
                                sendError("Configuration Error : Invalid Password, Error code : " + status);
                                gatt.disconnect();
                                break;
                            }
                            case "0000983d-0000-1000-8000-00805f9b34fb": {
                                sendError("Configuration Error : Invalid Password, Error code : " + status);
                                writeNext(gatt, characteristic.getUuid().toString());
                                break;
                            }
                            case "0000311d-0000-1000-8000-00805f9b34fb": {
                                sendError("Configuration Error : Invalid Password, Error code : " + status);
                                writeNext(gatt, characteristic.getUuid().toString());
                                break;
                            }
                            // A failed module authentication disconnects. The config and LuxBeacon
                            // authentication failures below send the same message but continue
                            // with writeNext.
                            case "0000389c-0000-1000-8000-00805f9b34fb": {
                                sendError("Configuration Error : Invalid Password");
                                gatt.disconnect();
                                break;
                            }
                            case "0000983c-0000-1000-8000-00805f9b34fb": {
                                sendError("Configuration Error : Invalid Password");
                                writeNext(gatt, characteristic.getUuid().toString());
                                break;
                            }
                            case "0000311c-0000-1000-8000-00805f9b34fb": {
                                sendError("Configuration Error : Invalid Password");
                                writeNext(gatt, characteristic.getUuid().toString());
                                break;
                            }
                            case "00003899-0000-1000-8000-00805f9b34fb": {
                                sendError("Configuration Error : Invalid HWID, Error code : " + status);
                                writeNext(gatt, characteristic.getUuid().toString());
                                break;
                            }
                            case "00009838-0000-1000-8000-00805f9b34fb": {
                                sendError("Configuration Error : Invalid Namespace Id, Error code : " + status);
                                writeNext(gatt, characteristic.getUuid().toString());
                                break;
                            }
                            case "0000389a-0000-1000-8000-00805f9b34fb": {
                                sendError("Configuration Error : Invalid Lotkey, Error code : " + status);
                                writeNext(gatt, characteristic.getUuid().toString());
                                break;
                            }
                            case "00009839-0000-1000-8000-00805f9b34fb": {
                                sendError("Configuration Error : Invalid Instance Id, Error code : " + status);
                                writeNext(gatt, characteristic.getUuid().toString());
                                break;
                            }
                            case "0000311a-0000-1000-8000-00805f9b34fb": {
                                sendError("Configuration Error : Invalid Transmission Power, Error code : " + status);
                                writeNext(gatt, characteristic.getUuid().toString());
                                break;
                            }
                            case "0000311b-0000-1000-8000-00805f9b34fb": {
                                sendError("Configuration Error : Invalid Broadcast Interval, Error code : " + status);
                                writeNext(gatt, characteristic.getUuid().toString());
                                break;
                            }
                            case "00003127-0000-1000-8000-00805f9b34fb": {
                                sendError("Configuration Error : Invalid Channel Selection Enable/Disable, Error code : " + status);
                                writeNext(gatt, characteristic.getUuid().toString());
                                break;
                            }
                            case "00003128-0000-1000-8000-00805f9b34fb": {
                                sendError("Configuration Error : Invalid Channel, Error code : " + status);
                                writeNext(gatt, characteristic.getUuid().toString());
                                break;
                            }
                            case "00003137-0000-1000-8000-00805f9b34fb": {
                                sendError("Configuration Error : Invalid UserB Enable/Disable, Error code : " + status);
                                writeNext(gatt, characteristic.getUuid().toString());
                                break;
                            }
                            case "00003138-0000-1000-8000-00805f9b34fb": {
                                sendError("Configuration Error : Invalid UserB Saving Transmission Power, Error code : " + status);
                                writeNext(gatt, characteristic.getUuid().toString());
                                break;
                            }
                            case "00003139-0000-1000-8000-00805f9b34fb": {
                                sendError("Configuration Error : Invalid UserB Saving Broadcast Interval, Error code : " + status);
                                writeNext(gatt, characteristic.getUuid().toString());
                                break;
                            }
                            case "0000313a-0000-1000-8000-00805f9b34fb": {
                                sendError("Configuration Error : Invalid Saving TTLAS, Error code : " + status);
                                writeNext(gatt, characteristic.getUuid().toString());
                                break;
                            }
                            // For an unlisted UUID the only effect is the cleared succeeded flag;
                            // nothing is written and no disconnect is requested.
                            default: {
                                break;
                            }
                        }
                        break;
                    }
                }
            }

        }

        // Reads form chains. Each case parses the value into the current read object and requests
        // the next characteristic by UUID, so the case order here is the order in which a device
        // is read. The last case of each chain broadcasts the object as JSON and then either
        // disconnects or starts writing. The status argument is not checked before a value is
        // parsed.
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);

            byte[] chValue;
            String uuid = characteristic.getUuid().toString(), value;
            switch (uuid) {
                // Sensor chain: 3798, 3799, 379a, 379b, 379c, 379d, 379f. The read object named
                // sensor is created in onServicesDiscovered before the first read. 3798 is read
                // into detail.key but has no write step.
                case "00003798-0000-1000-8000-00805f9b34fb": {
                    sensor.detail.key = CpBeaconParser.toHex(characteristic.getValue());
                    gatt.readCharacteristic(characteristics.get("00003799-0000-1000-8000-00805f9b34fb"));
                    break;
                }
                case "00003799-0000-1000-8000-00805f9b34fb": {
                    value = CpBeaconParser.toHex(characteristic.getValue());
                    // Groups 32 hex digits as 8-4-4-4-12, that is digits 1-8, 9-12, 13-16, 17-20
                    // and 21-32, so the read serial has the same layout as a UUID string. The
                    // value needs at least 20 hex digits or substring throws.
                    value = value.substring(0, 8) + "-" + value.substring(8, 12) + "-" + value.substring(12, 16) + "-" + value.substring(16, 20) + "-" + value.substring(20);
                    sensor.serial = value;
                    gatt.readCharacteristic(characteristics.get("0000379a-0000-1000-8000-00805f9b34fb"));
                    break;
                }
                case "0000379a-0000-1000-8000-00805f9b34fb": {
                    chValue = characteristic.getValue();
                    // Two bytes combined big-endian: 0x01 and 0x2C give (1 << 8) + 44 = 300. The &
                    // 0xFF masks stop a byte such as 0xFF from sign-extending to -1, so the result
                    // ranges from 0 to 65535.
                    sensor.batch = ((chValue[0] & 0xFF) << 8) + (chValue[1] & 0xFF);
                    gatt.readCharacteristic(characteristics.get("0000379b-0000-1000-8000-00805f9b34fb"));
                    break;
                }
                case "0000379b-0000-1000-8000-00805f9b34fb": {
                    chValue = characteristic.getValue();
                    // Same two-byte decoding as batch; year is what the minor write step later
                    // compares with.
                    sensor.year = ((chValue[0] & 0xFF) << 8) + (chValue[1] & 0xFF);
                    gatt.readCharacteristic(characteristics.get("0000379c-0000-1000-8000-00805f9b34fb"));
                    break;
                }
                case "0000379c-0000-1000-8000-00805f9b34fb": {
                    chValue = characteristic.getValue();
                    // The one-byte code is looked up in ValueLookup and the table's value is
                    // stored. When there is no entry for the code, -999 is stored instead, and the
                    // write step later compares that number with the requested value.
                    TxPower entry = ValueLookup.txPowerForCode(chValue[0] & 0xFF);
                    if (entry != null) {
                        sensor.detail.txPower = entry.getValue();
                    } else {
                        sensor.detail.txPower = -999;
                    }
                    gatt.readCharacteristic(characteristics.get("0000379d-0000-1000-8000-00805f9b34fb"));
                    break;
                }
                case "0000379d-0000-1000-8000-00805f9b34fb": {
                    chValue = characteristic.getValue();
                    // Same lookup pattern for the broadcast interval, with -999 when the code has
                    // no entry.
                    BroadcastInterval entry = ValueLookup.intervalForCode(chValue[0] & 0xFF);
                    if (entry != null) {
                        sensor.detail.broadcastIx = entry.getValue();
                    } else {
                        sensor.detail.broadcastIx = -999;
                    }
                    gatt.readCharacteristic(characteristics.get("0000379f-0000-1000-8000-00805f9b34fb"));
                    break;
                }
                // Rebuilds text from the raw bytes: toHex, then each pair of digits parsed as one
                // char, so the bytes 0x61 0x62 read as "ab". This is the last sensor read, so the
                // full SensorInfo goes out as JSON under the plain read action extra.
                case "0000379f-0000-1000-8000-00805f9b34fb": {
                    value = CpBeaconParser.toHex(characteristic.getValue());
                    StringBuilder output = new StringBuilder();
                    for (int i = 0; i < value.length(); i += 2) {
                        String str = value.substring(i, i + 2);
                        output.append((char) Integer.parseInt(str, 16));
                    }
                    sensor.detail.password = output.toString();
                    Intent intent = new Intent();
                    intent.setPackage(getApplication().getPackageName());
                    intent.setAction("com.pelvinor.sdk.cpbeacon.config.service.read");
                    intent.putExtra("com.pelvinor.sdk.cpbeacon.config.service.read.action", serializer.toJson(sensor));
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                    // In modes 0 and 1, and in mode 2 when every target value already matches,
                    // nothing is written. Otherwise writeNext with null starts at list position 0,
                    // the authentication step. A device that already matches still gets its
                    // report, because succeeded is still true when it disconnects.
                    if (mode < 2 || matchesConfig() == 1) {
                        completed = true;
                        gatt.disconnect();
                    } else {
                        writeNext(gatt, null);
                    }
                    break;
                }
                // Module chain: 3898, 3899, 389a, 389b, 389d. 3898 is read only, and name and
                // lotKey are kept as hex strings that the write steps compare with hex targets.
                case "00003898-0000-1000-8000-00805f9b34fb": {
                    module.detail.key = LbBeaconParser.toHex(characteristic.getValue());
                    gatt.readCharacteristic(characteristics.get("00003899-0000-1000-8000-00805f9b34fb"));
                    break;
                }
                case "00003899-0000-1000-8000-00805f9b34fb": {
                    module.name = LbBeaconParser.toHex(characteristic.getValue());
                    gatt.readCharacteristic(characteristics.get("0000389a-0000-1000-8000-00805f9b34fb"));
                    break;
                }
                case "0000389a-0000-1000-8000-00805f9b34fb": {
                    module.detail.lotKey = LbBeaconParser.toHex(characteristic.getValue());
                    gatt.readCharacteristic(characteristics.get("0000389b-0000-1000-8000-00805f9b34fb"));
                    break;
                }
                // Only TxPower is a table lookup in the module chain; the module family has no
                // broadcast interval read or write.
                case "0000389b-0000-1000-8000-00805f9b34fb": {
                    chValue = characteristic.getValue();
                    TxPower entry = ValueLookup.txPowerForCode(chValue[0] & 0xFF);
                    if (entry != null) {
                        module.detail.txPower = entry.getValue();
                    } else {
                        module.detail.txPower = -999;
                    }
                    gatt.readCharacteristic(characteristics.get("0000389d-0000-1000-8000-00805f9b34fb"));
                    break;
                }
                // Last module read: the password is rebuilt from its bytes as text, and the
                // ModuleInfo goes out under the action2 extra of the same read action.
                case "0000389d-0000-1000-8000-00805f9b34fb": {
                    value = CpBeaconParser.toHex(characteristic.getValue());
                    StringBuilder output = new StringBuilder();
                    for (int i = 0; i < value.length(); i += 2) {
                        String str = value.substring(i, i + 2);
                        output.append((char) Integer.parseInt(str, 16));
                    }
                    module.detail.password = output.toString();
                    Intent intent = new Intent();
                    intent.setPackage(getApplication().getPackageName());
                    intent.setAction("com.pelvinor.sdk.cpbeacon.config.service.read");
                    intent.putExtra("com.pelvinor.sdk.cpbeacon.config.service.read.action2", serializer.toJson(module));
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                    if (mode < 2 || matchesConfig() == 1) {
                        completed = true;
                        gatt.disconnect();
                    } else {
                        writeNext(gatt, null);
                    }
                    break;
                }
                // Config chain: 9837, 9838, 9839, 983a, 983b, 983d, with 9837 read only. deviceId
                // and model are stored as hex strings, and the write steps compare them as
                // strings, ignoring case.
                case "00009837-0000-1000-8000-00805f9b34fb": {
                    configData.detail.key = EddystoneUidParser.toHex(characteristic.getValue());
                    gatt.readCharacteristic(characteristics.get("00009838-0000-1000-8000-00805f9b34fb"));
                    break;
                }
                case "00009838-0000-1000-8000-00805f9b34fb": {
                    configData.deviceId = EddystoneUidParser.toHex(characteristic.getValue());
                    gatt.readCharacteristic(characteristics.get("00009839-0000-1000-8000-00805f9b34fb"));
                    break;
                }
                case "00009839-0000-1000-8000-00805f9b34fb": {
                    configData.model = EddystoneUidParser.toHex(characteristic.getValue());
                    gatt.readCharacteristic(characteristics.get("0000983a-0000-1000-8000-00805f9b34fb"));
                    break;
                }
                case "0000983a-0000-1000-8000-00805f9b34fb": {
                    chValue = characteristic.getValue();
                    TxPower entry = ValueLookup.txPowerForCode(chValue[0] & 0xFF);
                    if (entry != null) {
                        configData.detail.txPower = entry.getValue();
                    } else {
                        configData.detail.txPower = -999;
                    }
                    gatt.readCharacteristic(characteristics.get("0000983b-0000-1000-8000-00805f9b34fb"));
                    break;
                }
                case "0000983b-0000-1000-8000-00805f9b34fb": {
                    chValue = characteristic.getValue();
                    BroadcastInterval entry = ValueLookup.intervalForCode(chValue[0] & 0xFF);
                    if (entry != null) {
                        configData.detail.broadcastIx = entry.getValue();
                    } else {
                        configData.detail.broadcastIx = -999;
                    }
                    gatt.readCharacteristic(characteristics.get("0000983d-0000-1000-8000-00805f9b34fb"));
                    break;
                }
                // Last config read, sent under the action3 extra; after it the same
                // finish-or-write decision applies as for the other families.
                case "0000983d-0000-1000-8000-00805f9b34fb": {
                    value = EddystoneUidParser.toHex(characteristic.getValue());
                    StringBuilder output = new StringBuilder();
                    for (int i = 0; i < value.length(); i += 2) {
                        String str = value.substring(i, i + 2);
                        output.append((char) Integer.parseInt(str, 16));
                    }
                    configData.detail.password = output.toString();
                    Intent intent = new Intent();
                    intent.setPackage(getApplication().getPackageName());
                    intent.setAction("com.pelvinor.sdk.cpbeacon.config.service.read");
                    intent.putExtra("com.pelvinor.sdk.cpbeacon.config.service.read.action3", serializer.toJson(configData));
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                    if (mode < 2 || matchesConfig() == 1) {
                        completed = true;
                        gatt.disconnect();
                    } else {
                        writeNext(gatt, null);
                    }
                    break;
                }
                // The LuxBeacon chain starts at 3117, because 311c is only ever written, and then
                // walks 3118, 3119, 311a, 311b, 311d, 3127, 3128, 3137, 3138, 3139 and 313a. The
                // UUID is formatted the same way as the sensor serial.
                case "00003117-0000-1000-8000-00805f9b34fb": {
                    value = CpBeaconParser.toHex(characteristic.getValue());
                    value = value.substring(0, 8) + "-" + value.substring(8, 12) + "-" + value.substring(12, 16) + "-" + value.substring(16, 20) + "-" + value.substring(20);
                    scanConfig.name = value;
                    gatt.readCharacteristic(characteristics.get("00003118-0000-1000-8000-00805f9b34fb"));
                    break;
                }
                case "00003118-0000-1000-8000-00805f9b34fb": {
                    chValue = characteristic.getValue();
                    // duration and interval are read as two-byte big-endian values, for example
                    // 0x00 0x64 gives 100; the write steps compare them with the target's major
                    // and minor.
                    scanConfig.duration = ((chValue[0] & 0xFF) << 8) + (chValue[1] & 0xFF);
                    gatt.readCharacteristic(characteristics.get("00003119-0000-1000-8000-00805f9b34fb"));
                    break;
                }
                case "00003119-0000-1000-8000-00805f9b34fb": {
                    chValue = characteristic.getValue();
                    scanConfig.interval = ((chValue[0] & 0xFF) << 8) + (chValue[1] & 0xFF);
                    gatt.readCharacteristic(characteristics.get("0000311a-0000-1000-8000-00805f9b34fb"));
                    break;
                }
                case "0000311a-0000-1000-8000-00805f9b34fb": {
                    chValue = characteristic.getValue();
                    TxPower entry = ValueLookup.txPowerForCode(chValue[0] & 0xFF);
                    if (entry != null) {
                        scanConfig.window.txPower = entry.getValue();
                    } else {
                        scanConfig.window.txPower = -999;
                    }
                    gatt.readCharacteristic(characteristics.get("0000311b-0000-1000-8000-00805f9b34fb"));
                    break;
                }
                case "0000311b-0000-1000-8000-00805f9b34fb": {
                    chValue = characteristic.getValue();
                    BroadcastInterval entry = ValueLookup.intervalForCode(chValue[0] & 0xFF);
                    if (entry != null) {
                        scanConfig.window.interval = entry.getValue();
                    } else {
                        scanConfig.window.interval = -999;
                    }
                    gatt.readCharacteristic(characteristics.get("0000311d-0000-1000-8000-00805f9b34fb"));
                    break;
                }
                // The password is not the last LuxBeacon read, so after rebuilding it as text the
                // chain goes on to the channel settings.
                case "0000311d-0000-1000-8000-00805f9b34fb": {
                    value = CpBeaconParser.toHex(characteristic.getValue());
                    StringBuilder output = new StringBuilder();
                    for (int i = 0; i < value.length(); i += 2) {
                        String str = value.substring(i, i + 2);
                        output.append((char) Integer.parseInt(str, 16));
                    }
                    scanConfig.window.password = output.toString();
                    gatt.readCharacteristic(characteristics.get("00003127-0000-1000-8000-00805f9b34fb"));
                    break;
                }
                // Only a first byte of exactly 1 counts as enabled; 0, 2 or any other value reads
                // as false.
                case "00003127-0000-1000-8000-00805f9b34fb": {
                    chValue = characteristic.getValue();
                    scanConfig.toggles.channelEnabled = (chValue[0] & 0xFF) == 1;
                    gatt.readCharacteristic(characteristics.get("00003128-0000-1000-8000-00805f9b34fb"));
                    break;
                }
                // Decodes the low three bits by subtraction. 6 gives flagA (6 >= 4, leaving 2),
                // then flagB (2 >= 2, leaving 0), and flagC false; 5 gives flagA, no flagB, and
                // flagC. The encoding in writeNext's step 8 uses the same weights 4, 2 and 1.
                case "00003128-0000-1000-8000-00805f9b34fb": {
                    chValue = characteristic.getValue();
                    byte channelBits = chValue[0];
                    scanConfig.toggles.channelFlagA = (channelBits & 0xFF) >= 4;
                    if (scanConfig.toggles.channelFlagA) {
                        channelBits -= 4;
                    }
                    scanConfig.toggles.channelFlagB = (channelBits & 0xFF) >= 2;
                    if (scanConfig.toggles.channelFlagB) {
                        channelBits -= 2;
                    }
                    scanConfig.toggles.channelFlagC = (channelBits & 0xFF) == 1;
                    gatt.readCharacteristic(characteristics.get("00003137-0000-1000-8000-00805f9b34fb"));
                    break;
                }
                case "00003137-0000-1000-8000-00805f9b34fb": {
                    chValue = characteristic.getValue();
                    // Same one-means-on rule as channelEnabled.
                    scanConfig.options.userBEnabled = (chValue[0] & 0xFF) == 1;
                    gatt.readCharacteristic(characteristics.get("00003138-0000-1000-8000-00805f9b34fb"));
                    break;
                }
                case "00003138-0000-1000-8000-00805f9b34fb": {
                    chValue = characteristic.getValue();
                    TxPower entry = ValueLookup.txPowerForCode(chValue[0] & 0xFF);
                    if (entry != null) {
                        scanConfig.options.userBTxPower = entry.getValue();
                    } else {
                        scanConfig.options.userBTxPower = -999;
                    }
                    gatt.readCharacteristic(characteristics.get("00003139-0000-1000-8000-00805f9b34fb"));
                    break;
                }
                // Unlike the other lookups, an interval code with no table entry stores 1000 here
                // rather than -999.
                case "00003139-0000-1000-8000-00805f9b34fb": {
                    chValue = characteristic.getValue();
                    BroadcastInterval entry = ValueLookup.intervalForCode(chValue[0] & 0xFF);
                    if (entry != null) {
                        scanConfig.options.userBInterval = entry.getValue();
                    } else {
                        scanConfig.options.userBInterval = 1000;
                    }
                    gatt.readCharacteristic(characteristics.get("0000313a-0000-1000-8000-00805f9b34fb"));
                    break;
                }
                // The TTLAS value uses the interval table and, like the UserB interval, falls back
                // to 1000 when the code is missing.
                case "0000313a-0000-1000-8000-00805f9b34fb": {
                    chValue = characteristic.getValue();
                    BroadcastInterval entry = ValueLookup.intervalForCode(chValue[0] & 0xFF);
                    if (entry != null) {
                        scanConfig.options.userBTtlas = entry.getValue();
                    } else {
                        scanConfig.options.userBTtlas = 1000;
                    }
                    // Last LuxBeacon read, sent under the action4 extra. In mode 2, matchesConfig
                    // then decides between disconnecting and writing from 311c onward.
                    Intent intent = new Intent();
                    intent.setPackage(getApplication().getPackageName());
                    intent.setAction("com.pelvinor.sdk.cpbeacon.config.service.read");
                    intent.putExtra("com.pelvinor.sdk.cpbeacon.config.service.read.action4", serializer.toJson(scanConfig));
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                    if (mode < 2 || matchesConfig() == 1) {
                        completed = true;
                        gatt.disconnect();
                    } else {
                        writeNext(gatt, null);
                    }
                    break;
                }
            }

        }

        // Only the connected and disconnected states are handled; other states are ignored.
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);

            switch (newState) {
                case BluetoothProfile.STATE_CONNECTED: {
                    sendProgressMessage("Connect Device ...");
                    // The per-connection fields are reset here because the same callback object
                    // served the previous device. succeeded starts true, and only later failures
                    // clear it.
                    succeeded = true;
                    completed = false;
                    characteristics.clear();
                    // All reads and writes wait for onServicesDiscovered, which fills the
                    // characteristic map cleared just above.
                    gatt.discoverServices();
                    break;
                }
                // Every session ends here, whether the code asked to disconnect or the link was
                // lost, so all cleanup and the decision to finish the job happen in one place.
                case BluetoothProfile.STATE_DISCONNECTED: {
                    handleDisconnect(gatt);
                    break;
                }
            }

        }

        // Picks the family from the first service found in the fixed order, creates the matching
        // read object stamped with the device address, loads its characteristics and starts that
        // family's read chain. A device with none of these services is disconnected with succeeded
        // left true, while a failed discovery clears succeeded before disconnecting.
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);

            if (status == BluetoothGatt.GATT_SUCCESS) {
                BluetoothGattService sensorService = gatt.getService(SENSOR_SERVICE);
                if (sensorService == null) {
                    BluetoothGattService lbBeaconService = gatt.getService(LB_SERVICE);
                    if (lbBeaconService == null) {
                        BluetoothGattService eddystoneService = gatt.getService(EDDYSTONE_SERVICE);
                        if (eddystoneService == null) {
                            BluetoothGattService customService = gatt.getService(LUX_SERVICE);
                            BluetoothGattService customService2 = gatt.getService(LUX_SERVICE2);
                            BluetoothGattService customService3 = gatt.getService(LUX_SERVICE3);

                            // All three LUX services are required; a device that has only some of
                            // them falls into the disconnect branch below.
                            if(customService != null && customService2 != null && customService3 != null){
                                // The inner Window, Toggles and Options objects must exist before
                                // the read chain stores values in them, and each is built as an
                                // inner instance of this ScanConfig.
                                scanConfig = new ScanConfig();
                                // label holds the device address. In mode 1 handleDisconnect
                                // compares the label of each read entry with this address to mark
                                // entries done.
                                scanConfig.label = gatt.getDevice().getAddress();
                                scanConfig.window = scanConfig.new Window();
                                scanConfig.toggles = scanConfig.new Toggles();
                                scanConfig.options = scanConfig.new Options();

                                // Characteristics of all three services go into one map keyed by
                                // UUID string. A UUID present in more than one service keeps the
                                // last one put, because the services are loaded in order.
                                List<BluetoothGattCharacteristic> gattCharacteristics =
                                        customService.getCharacteristics();

                                for (BluetoothGattCharacteristic characteristic : gattCharacteristics) {
                                    characteristics.put(characteristic.getUuid().toString(), characteristic);
                                }

                                List<BluetoothGattCharacteristic> gattCharacteristics2 =
                                        customService2.getCharacteristics();
                                for (BluetoothGattCharacteristic characteristic : gattCharacteristics2) {
                                    characteristics.put(characteristic.getUuid().toString(), characteristic);
                                }

                                List<BluetoothGattCharacteristic> gattCharacteristics3 =
                                        customService3.getCharacteristics();
                                for (BluetoothGattCharacteristic characteristic : gattCharacteristics3) {

                                    characteristics.put(characteristic.getUuid().toString(), characteristic);
                                }
                                // 3117 is the first read of the LuxBeacon chain; each read
                                // callback then requests the next.
                                gatt.readCharacteristic(characteristics.get("00003117-0000-1000-8000-00805f9b34fb"));
                            }else {
                                // The device matches no family, so it is dropped. No read object
                                // was created, so writeNext and the read chains never run for it.
                                gatt.disconnect();
                            }
                        } else {
                            configData = new ConfigData();
                            // location plays the same part for the config family that status plays
                            // for modules and vendor for sensors: it is the address field that
                            // handleDisconnect compares when marking reads done.
                            configData.location = gatt.getDevice().getAddress();
                            configData.detail = configData.new Detail();
                            List<BluetoothGattCharacteristic> gattCharacteristics =
                                    eddystoneService.getCharacteristics();
                            for (BluetoothGattCharacteristic characteristic : gattCharacteristics) {
                                characteristics.put(characteristic.getUuid().toString(), characteristic);
                            }
                            // 9837 opens the config read chain.
                            gatt.readCharacteristic(characteristics.get("00009837-0000-1000-8000-00805f9b34fb"));
                        }
                    } else {
                        module = new ModuleInfo();
                        // For modules the address goes into status, and the scan callbacks match
                        // module read entries on that same field.
                        module.status = gatt.getDevice().getAddress();
                        module.detail = module.new Params();
                        List<BluetoothGattCharacteristic> gattCharacteristics =
                                lbBeaconService.getCharacteristics();
                        for (BluetoothGattCharacteristic characteristic : gattCharacteristics) {
                            characteristics.put(characteristic.getUuid().toString(), characteristic);
                        }
                        // 3898 opens the module read chain.
                        gatt.readCharacteristic(characteristics.get("00003898-0000-1000-8000-00805f9b34fb"));
                    }
                } else {
                    sensor = new SensorInfo();
                    // vendor holds the address, the field compared with the device address for
                    // sensor read entries.
                    sensor.vendor = gatt.getDevice().getAddress();
                    sensor.detail = sensor.new Params();
                    List<BluetoothGattCharacteristic> gattCharacteristics =
                            sensorService.getCharacteristics();
                    for (BluetoothGattCharacteristic characteristic : gattCharacteristics) {
                        characteristics.put(characteristic.getUuid().toString(), characteristic);
                    }
                    // 3798 opens the sensor read chain.
                    gatt.readCharacteristic(characteristics.get("00003798-0000-1000-8000-00805f9b34fb"));
                }
            } else {
                // A failed discovery fails the session, so in mode 2 it ends the job through
                // handleDisconnect.
                succeeded = false;
                gatt.disconnect();
            }

        }

        // Ends a session in a fixed order: record a write report if the session succeeded, close
        // the GATT client, mark read entries done, clear every session object, broadcast counts,
        // and then either finish the job or clear connecting so that scanning can pick the next
        // device.
        private void handleDisconnect(BluetoothGatt gatt) {
            sendProgressMessage("Disconnect Device ...");
            // The report branch follows whichever object is set, tested in the order beacon,
            // configRecord, configData, scanConfig. The first two tests use the target itself,
            // while the last two test the read object and store the report under the target chosen
            // at scan time.
            if (mode == 2 && succeeded) {
                if (beacon != null) {
                    final BeaconConfigReport report = new BeaconConfigReport();
                    report.mac = gatt.getDevice().getAddress();
                    // An epoch millisecond value from Date.getTime, taken when the disconnect is
                    // handled rather than when the last write finished.
                    report.timestamp = new Date().getTime();
                    beaconReports.put(beacon, report);
                    // Each report is broadcast as soon as it is stored, before the overall counts
                    // further down.
                    sendBeaconProgress(report);
                } else if (configRecord != null) {
                    final ConfigReport report = new ConfigReport();
                    report.mac = gatt.getDevice().getAddress();
                    report.timestamp = new Date().getTime();
                    configRecordReports.put(configRecord, report);
                    sendConfigRecordProgress(report);
                } else if (configData != null) {
                    final UidConfigReport report = new UidConfigReport();
                    report.mac = gatt.getDevice().getAddress();
                    report.timestamp = new Date().getTime();
                    beaconRecordReports.put(beaconRecord, report);
                    sendBeaconRecordProgress(report);
                } else if (scanConfig != null) {
                    final LuxBeaconConfigReport report = new LuxBeaconConfigReport();
                    report.address = gatt.getDevice().getAddress();
                    report.timestamp = new Date().getTime();
                    luxBeaconConfigReports.put(luxBeaconConfig, report);
                    sendLuxBeaconConfigProgress(report);
                }
            }
            // Closing here pairs with the connectGatt call made for this device in a scan
            // callback. It comes after the reads of getDevice above, and the same BluetoothGatt
            // object is still used for the address below.
            gatt.close();
            // In mode 1 every read entry whose address matches is marked done, so duplicate
            // entries for one device finish together. Without completed the device stays pending
            // and can be connected again on a later advertisement.
            if (mode == 1 && completed) {
                String address = gatt.getDevice().getAddress();
                if (sensor != null) {
                    for (SensorInfo rec : sensorReads) {
                        if (rec.vendor.equalsIgnoreCase(address)) {
                            sensorsDone.add(rec);
                        }
                    }
                } else if (module != null) {
                    for (ModuleInfo rec : moduleReads) {
                        if (rec.status.equalsIgnoreCase(address)) {
                            modulesDone.add(rec);
                        }
                    }
                } else if (configData != null) {
                    for (ConfigData rec : configDataReads) {
                        if (rec.location.equalsIgnoreCase(address)) {
                            configDatasDone.add(rec);
                        }
                    }
                } else if (scanConfig != null) {
                    for (ScanConfig rec : scanConfigReads) {
                        if (rec.label.equalsIgnoreCase(address)) {
                            scanConfigsDone.add(rec);
                        }
                    }
                }
            }
            // All eight fields are cleared so the next session's family depends only on the
            // objects that session creates. Stale objects would send writeNext, matchesConfig and
            // this handler down the wrong branch.
            module = null;
            configRecord = null;
            sensor = null;
            beacon = null;
            configData = null;
            beaconRecord = null;
            scanConfig = null;
            luxBeaconConfig = null;
            // Counts are sums over all four families. In mode 2 they are finished reports against
            // targets, and in mode 1 done reads against requested reads; for example, two of three
            // sensors plus one of one module sends {3, 4}.
            if (mode == 2) {
                sendProgressCounts(beaconReports.size() + configRecordReports.size() + beaconRecordReports.size() + luxBeaconConfigReports.size(), beacons.size() + configRecords.size() + beaconRecords.size() + luxBeaconConfigs.size());
            }
            if (mode == 1) {
                sendProgressCounts(sensorsDone.size() + modulesDone.size() + configDatasDone.size() + scanConfigsDone.size(), sensorReads.size() + moduleReads.size() + configDataReads.size() + scanConfigReads.size());
            }
            // Mode 2 finishes on the first failed session, or once every report map has caught up
            // with its target set. Mode 1 finishes once every done set has caught up with its read
            // set. Mode 0 never finishes here. In every other case connecting is cleared and
            // scanning goes on.
            if (mode == 2 && (!succeeded || beaconReports.size() >= beacons.size() && configRecordReports.size() >= configRecords.size() && beaconRecordReports.size() >= beaconRecords.size() && luxBeaconConfigReports.size() >= luxBeaconConfigs.size())) {
                jobFinished(jobParams, false);
            } else if (mode == 1 && sensorsDone.size() >= sensorReads.size() && modulesDone.size() >= moduleReads.size() && configDatasDone.size() >= configDataReads.size() && scanConfigsDone.size() >= scanConfigReads.size()) {
                jobFinished(jobParams, false);
            } else {
                connecting = false;
            }
            // Cleared after use; the next STATE_CONNECTED sets it to true again.
            succeeded = false;

        }

        // Takes the UUID just handled, or null to start, and picks the family list by which read
        // object is set. It moves to the next position and writes that characteristic when the
        // target value differs from what was read. Equal or unusable values skip ahead by
        // recursing without a write, and going past the end disconnects. Each actual write comes
        // back through onCharacteristicWrite, which calls this method again.
        private void writeNext(BluetoothGatt gatt, String uuid) {
            // Falls through to scanUuids whenever sensor, module and configData are all null; the
            // branch chain further down then tests scanConfig itself.
            LinkedList<String> uuids = sensor != null ? sensorUuids : module != null ? moduleUuids : configData != null ? configUuids : scanUuids;
            // null starts at position 0; otherwise the next position is one past the UUID's
            // position. A UUID not in the list gives indexOf -1 and so also 0. Example: after
            // 379b, at position 3 of sensorUuids, comes position 4, 379d.
            int ix = uuid == null ? 0 : (uuids.indexOf(uuid) + 1);
            // The list sizes are 7, 5, 6 and 13, so reaching one of those positions ends the
            // session through the disconnect callback.
            if (ix >= uuids.size()) {
                gatt.disconnect();
                return;
            }
            BluetoothGattCharacteristic ch = characteristics.get(uuids.get(ix));
            // A characteristic missing from the device is skipped by recursing with the UUID at
            // its own position, which moves one position on. For the LuxBeacon family the session
            // disconnects instead.
            if (ch == null) {
                if (sensor != null) {
                    writeNext(gatt, sensorUuids.get(ix));
                } else if (module != null) {
                    writeNext(gatt, moduleUuids.get(ix));
                } else if (configData != null) {
                    writeNext(gatt, configUuids.get(ix));
                } else {
                    gatt.disconnect();
                }
                return;
            }
            String val;
            byte[] bytes;
            int len;
            if (sensor != null) {
                String nextUuid = sensorUuids.get(ix);
                // map the characteristic UUID to its write step
                int step;
                // The labelled block switches on the UUID string's hash code and confirms each
                // match with equals; any miss falls through to step = -1. Each step number equals
                // the UUID's position in sensorUuids.
                sensorStep: {
                    switch (nextUuid.hashCode()) {
                        case -2013565245:
                            if (nextUuid.equals("0000379b-0000-1000-8000-00805f9b34fb")) {
                                step = 3;
                                break sensorStep;
                            }
                            break;
                        case -1320463548:
                            if (nextUuid.equals("0000379c-0000-1000-8000-00805f9b34fb")) {
                                step = 5;
                                break sensorStep;
                            }
                            break;
                        case -627361851:
                            if (nextUuid.equals("0000379d-0000-1000-8000-00805f9b34fb")) {
                                step = 4;
                                break sensorStep;
                            }
                            break;
                        case -365963750:
                            if (nextUuid.equals("00003799-0000-1000-8000-00805f9b34fb")) {
                                step = 1;
                                break sensorStep;
                            }
                            break;
                        case 65739846:
                            if (nextUuid.equals("0000379e-0000-1000-8000-00805f9b34fb")) {
                                step = 0;
                                break sensorStep;
                            }
                            break;
                        case 758841543:
                            if (nextUuid.equals("0000379f-0000-1000-8000-00805f9b34fb")) {
                                step = 6;
                                break sensorStep;
                            }
                            break;
                        case 1588300354:
                            if (nextUuid.equals("0000379a-0000-1000-8000-00805f9b34fb")) {
                                step = 2;
                                break sensorStep;
                            }
                            break;
                        default:
                            break;
                    }
                    step = -1;
                }
                // Steps 1 to 5 first compare the target with the value just read. Equal values
                // skip ahead through the retry list without writing, so only changed settings cost
                // a GATT write.
                switch (step) {
                    case 0: {
                        try {
                            // Step 0 authenticates by writing the target's password field as
                            // US-ASCII before any setting. An exception thrown here, such as from
                            // a null password, fails the session and disconnects.
                            ch.setValue(beacon.password.getBytes(StandardCharsets.US_ASCII));
                            gatt.writeCharacteristic(ch);
                        } catch (Exception e) {
                            succeeded = false;
                            sendError("Device not support ASCII decoding");
                            gatt.disconnect();
                        }
                        break;
                    }
                    case 1: {
                        // Dashes are removed on both sides, so a target UUID given with or without
                        // dashes compares equal to the formatted serial that was read.
                        if (beacon.newUuid.replaceAll("-", "").equalsIgnoreCase(sensor.serial.replaceAll("-", ""))) {
                            writeNext(gatt, sensorRetryUuids.get(ix));
                        } else {
                            val = beacon.newUuid.replaceAll("-", "");
                            len = val.length();
                            // Converts hex to bytes two digits at a time: "0A1B" becomes {0x0A,
                            // 0x1B}. The input needs an even number of digits, since each pass
                            // reads digits i and i + 1.
                            bytes = new byte[len / 2];
                            for (int i = 0; i < len; i += 2) {
                                bytes[i / 2] = (byte) ((Character.digit(val.charAt(i), 16) << 4) + Character.digit(val.charAt(i + 1), 16));
                            }
                            ch.setValue(bytes);
                            gatt.writeCharacteristic(ch);
                        }
                        break;
                    }
                    case 2: {
                        // Major is written as two big-endian bytes: 300 becomes {0x01, 0x2C}. Only
                        // the low 16 bits of larger values reach the device.
                        if (Integer.parseInt(beacon.newMajor) == sensor.batch) {
                            writeNext(gatt, sensorRetryUuids.get(ix));
                        } else {
                            int major = Integer.parseInt(beacon.newMajor);
                            ch.setValue(new byte[] {(byte) (major >> 8), (byte) major});
                            gatt.writeCharacteristic(ch);
                        }
                        break;
                    }
                    case 3: {
                        if (Integer.parseInt(beacon.newMinor) == sensor.year) {
                            writeNext(gatt, sensorRetryUuids.get(ix));
                        } else {
                            int minor = Integer.parseInt(beacon.newMinor);
                            ch.setValue(new byte[] {(byte) (minor >> 8), (byte) minor});
                            // The write type is set explicitly only in this step; every other step
                            // keeps the characteristic's existing write type.
                            ch.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                            gatt.writeCharacteristic(ch);
                        }
                        break;
                    }
                    case 4: {
                        if (Integer.parseInt(beacon.newInterval) == sensor.detail.broadcastIx) {
                            writeNext(gatt, sensorRetryUuids.get(ix));
                        } else {
                            // The interval is written as its one-byte table code, not as the raw
                            // number. A value with no table entry is skipped through the retry
                            // list and never written.
                            BroadcastInterval entry = ValueLookup.intervalForValue(Integer.parseInt(beacon.newInterval));
                            if (entry == null) {
                                writeNext(gatt, sensorRetryUuids.get(ix));
                            } else {
                                bytes = new byte[1];
                                bytes[0] = (byte) (entry.getCode() & 0xFF);
                                ch.setValue(bytes);
                                gatt.writeCharacteristic(ch);
                            }
                        }
                        break;
                    }
                    case 5: {
                        if (Integer.parseInt(beacon.newTxPower) == sensor.detail.txPower) {
                            writeNext(gatt, sensorRetryUuids.get(ix));
                        } else {
                            // Same as the interval step: the requested power must be a value in
                            // the TxPower table, otherwise the step is skipped.
                            TxPower entry = ValueLookup.txPowerForValue(Integer.parseInt(beacon.newTxPower));
                            if (entry == null) {
                                writeNext(gatt, sensorRetryUuids.get(ix));
                            } else {
                                bytes = new byte[1];
                                bytes[0] = (byte) (entry.getCode() & 0xFF);
                                ch.setValue(bytes);
                                gatt.writeCharacteristic(ch);
                            }
                        }
                        break;
                    }
                    // The password is the last sensor step, so when it already matches (ignoring
                    // case) the session ends without writing it.
                    case 6: {
                        if (beacon.newPassword.equalsIgnoreCase(sensor.detail.password)) {
                            gatt.disconnect();
                        } else {
                            ch.setValue(beacon.newPassword.getBytes(StandardCharsets.US_ASCII));
                            gatt.writeCharacteristic(ch);
                        }
                        break;
                    }
                    // Step -1 comes only from a UUID missing from the step map, and it fails the
                    // session.
                    default: {
                        succeeded = false;
                        gatt.disconnect();
                        break;
                    }
                }
            } else if (module != null) {
                // Step numbers again equal positions in moduleUuids. As the cases below show, the
                // module steps take name for authentication, uuid for the 3899 value, label for
                // the lot key, major for TxPower and minor for the new password from the
                // ConfigRecord target.
                String nextUuid = moduleUuids.get(ix);
                // map the characteristic UUID to its write step
                int step;
                moduleStep: {
                    switch (nextUuid.hashCode()) {
                        case -1662765308:
                            if (nextUuid.equals("0000389b-0000-1000-8000-00805f9b34fb")) {
                                step = 3;
                                break moduleStep;
                            }
                            break;
                        case -969663611:
                            if (nextUuid.equals("0000389c-0000-1000-8000-00805f9b34fb")) {
                                step = 0;
                                break moduleStep;
                            }
                            break;
                        case -276561914:
                            if (nextUuid.equals("0000389d-0000-1000-8000-00805f9b34fb")) {
                                step = 4;
                                break moduleStep;
                            }
                            break;
                        case -15163813:
                            if (nextUuid.equals("00003899-0000-1000-8000-00805f9b34fb")) {
                                step = 1;
                                break moduleStep;
                            }
                            break;
                        case 1939100291:
                            if (nextUuid.equals("0000389a-0000-1000-8000-00805f9b34fb")) {
                                step = 2;
                                break moduleStep;
                            }
                            break;
                        default:
                            break;
                    }
                    step = -1;
                }
                switch (step) {
                    case 0: {
                        try {
                            ch.setValue(configRecord.name.getBytes(StandardCharsets.US_ASCII));
                            gatt.writeCharacteristic(ch);
                        } catch (Exception e) {
                            succeeded = false;
                            sendError("Device not support ASCII decoding");
                            gatt.disconnect();
                        }
                        break;
                    }
                    case 1: {
                        // Compared as strings, ignoring case, with module.name, which the read
                        // chain filled with the hex of 3899. The target must therefore be plain
                        // hex with no separators, both to match and to convert below.
                        if (configRecord.uuid.equalsIgnoreCase(module.name)) {
                            writeNext(gatt, moduleRetryUuids.get(ix));
                        } else {
                            len = configRecord.uuid.length();
                            bytes = new byte[len / 2];
                            for (int i = 0; i < len; i += 2) {
                                bytes[i / 2] = (byte) ((Character.digit(configRecord.uuid.charAt(i), 16) << 4) + Character.digit(configRecord.uuid.charAt(i + 1), 16));
                            }
                            ch.setValue(bytes);
                            gatt.writeCharacteristic(ch);
                        }
                        break;
                    }
                    case 2: {
                        if (configRecord.label.equalsIgnoreCase(module.detail.lotKey)) {
                            writeNext(gatt, moduleRetryUuids.get(ix));
                        } else {
                            len = configRecord.label.length();
                            bytes = new byte[len / 2];
                            for (int i = 0; i < len; i += 2) {
                                bytes[i / 2] = (byte) ((Character.digit(configRecord.label.charAt(i), 16) << 4) + Character.digit(configRecord.label.charAt(i + 1), 16));
                            }
                            ch.setValue(bytes);
                            gatt.writeCharacteristic(ch);
                        }
                        break;
                    }
                    // Case 4 comes before case 3 in the source; since every case ends with break,
                    // the order has no effect.
                    case 4: {
                        if (configRecord.minor.equalsIgnoreCase(module.detail.password)) {
                            gatt.disconnect();
                        } else {
                            ch.setValue(configRecord.minor.getBytes(StandardCharsets.US_ASCII));
                            gatt.writeCharacteristic(ch);
                        }
                        break;
                    }
                    // ConfigRecord.major is parsed as the TxPower value to look up; a value with
                    // no table entry is skipped.
                    case 3: {
                        if (Integer.parseInt(configRecord.major) == module.detail.txPower) {
                            writeNext(gatt, moduleRetryUuids.get(ix));
                        } else {
                            TxPower entry = ValueLookup.txPowerForValue(Integer.parseInt(configRecord.major));
                            if (entry == null) {
                                writeNext(gatt, moduleRetryUuids.get(ix));
                            } else {
                                bytes = new byte[1];
                                bytes[0] = (byte) (entry.getCode() & 0xFF);
                                ch.setValue(bytes);
                                gatt.writeCharacteristic(ch);
                            }
                        }
                        break;
                    }
                    default: {
                        succeeded = false;
                        gatt.disconnect();
                        break;
                    }
                }
            } else if (configData != null) {
                // As the cases below show, the config steps take major for authentication, minor
                // for deviceId, power for model, name for TxPower, rssi for the interval and label
                // for the new password from the BeaconRecord target.
                String nextUuid = configUuids.get(ix);
                // map the characteristic UUID to its write step
                int step;
                configStep: {
                    switch (nextUuid.hashCode()) {
                        case -1599484925:
                            if (nextUuid.equals("0000983a-0000-1000-8000-00805f9b34fb")) {
                                step = 3;
                                break configStep;
                            }
                            break;
                        case -906383228:
                            if (nextUuid.equals("0000983b-0000-1000-8000-00805f9b34fb")) {
                                step = 4;
                                break configStep;
                            }
                            break;
                        case -213281531:
                            if (nextUuid.equals("0000983c-0000-1000-8000-00805f9b34fb")) {
                                step = 0;
                                break configStep;
                            }
                            break;
                        case 48116570:
                            if (nextUuid.equals("00009838-0000-1000-8000-00805f9b34fb")) {
                                step = 1;
                                break configStep;
                            }
                            break;
                        case 479820166:
                            if (nextUuid.equals("0000983d-0000-1000-8000-00805f9b34fb")) {
                                step = 5;
                                break configStep;
                            }
                            break;
                        case 741218267:
                            if (nextUuid.equals("00009839-0000-1000-8000-00805f9b34fb")) {
                                step = 2;
                                break configStep;
                            }
                            break;
                        default:
                            break;
                    }
                    step = -1;
                }
                switch (step) {
                    case 0: {
                        try {
                            ch.setValue(beaconRecord.major.getBytes(StandardCharsets.US_ASCII));
                            gatt.writeCharacteristic(ch);
                        } catch (Exception e) {
                            succeeded = false;
                            sendError("Device not support ASCII decoding");
                            gatt.disconnect();
                        }
                        break;
                    }
                    case 1: {
                        // deviceId was stored as hex, so the comparison ignores case and the
                        // target is then written with the same two-digit conversion.
                        if (beaconRecord.minor.equalsIgnoreCase(configData.deviceId)) {
                            writeNext(gatt, configRetryUuids.get(ix));
                        } else {
                            len = beaconRecord.minor.length();
                            bytes = new byte[len / 2];
                            for (int i = 0; i < len; i += 2) {
                                bytes[i / 2] = (byte) ((Character.digit(beaconRecord.minor.charAt(i), 16) << 4) + Character.digit(beaconRecord.minor.charAt(i + 1), 16));
                            }
                            ch.setValue(bytes);
                            gatt.writeCharacteristic(ch);
                        }
                        break;
                    }
                    case 2: {
                        if (beaconRecord.power.equalsIgnoreCase(configData.model)) {
                            writeNext(gatt, configRetryUuids.get(ix));
                        } else {
                            len = beaconRecord.power.length();
                            bytes = new byte[len / 2];
                            for (int i = 0; i < len; i += 2) {
                                bytes[i / 2] = (byte) ((Character.digit(beaconRecord.power.charAt(i), 16) << 4) + Character.digit(beaconRecord.power.charAt(i + 1), 16));
                            }
                            ch.setValue(bytes);
                            gatt.writeCharacteristic(ch);
                        }
                        break;
                    }
                    case 3: {
                        if (Integer.parseInt(beaconRecord.name) == configData.detail.txPower) {
                            writeNext(gatt, configRetryUuids.get(ix));
                        } else {
                            TxPower entry = ValueLookup.txPowerForValue(Integer.parseInt(beaconRecord.name));
                            if (entry == null) {
                                writeNext(gatt, configRetryUuids.get(ix));
                            } else {
                                bytes = new byte[1];
                                bytes[0] = (byte) (entry.getCode() & 0xFF);
                                ch.setValue(bytes);
                                gatt.writeCharacteristic(ch);
                            }
                        }
                        break;
                    }
                    case 4: {
                        if (Integer.parseInt(beaconRecord.rssi) == configData.detail.broadcastIx) {
                            writeNext(gatt, configRetryUuids.get(ix));
                        } else {
                            BroadcastInterval entry = ValueLookup.intervalForValue(Integer.parseInt(beaconRecord.rssi));
                            if (entry == null) {
                                writeNext(gatt, configRetryUuids.get(ix));
                            } else {
                                bytes = new byte[1];
                                bytes[0] = (byte) (entry.getCode() & 0xFF);
                                ch.setValue(bytes);
                                gatt.writeCharacteristic(ch);
                            }
                        }
                        break;
                    }
                    // Last config step: a matching password ends the session, while a write
                    // returns through onCharacteristicWrite, whose next writeNext call goes past
                    // the end.
                    case 5: {
                        if (beaconRecord.label.equalsIgnoreCase(configData.detail.password)) {
                            gatt.disconnect();
                        } else {
                            ch.setValue(beaconRecord.label.getBytes(StandardCharsets.US_ASCII));
                            gatt.writeCharacteristic(ch);
                        }
                        break;
                    }
                    default: {
                        succeeded = false;
                        gatt.disconnect();
                        break;
                    }
                }
            } else if (scanConfig != null) {
                // Step numbers equal positions in scanUuids, from 0 for 311c to 12 for 313a.
                String nextUuid = scanUuids.get(ix);
                // map the characteristic UUID to its write step
                int step;
                scanStep: {
                    switch (nextUuid.hashCode()) {
                        case -607028284:
                            if (nextUuid.equals("0000311a-0000-1000-8000-00805f9b34fb")) {
                                step = 5;
                                break scanStep;
                            }
                            break;
                        case -584396030:
                            if (nextUuid.equals("0000313a-0000-1000-8000-00805f9b34fb")) {
                                step = 12;
                                break scanStep;
                            }
                            break;
                        case 86073413:
                            if (nextUuid.equals("0000311b-0000-1000-8000-00805f9b34fb")) {
                                step = 4;
                                break scanStep;
                            }
                            break;
                        case 347471514:
                            if (nextUuid.equals("00003117-0000-1000-8000-00805f9b34fb")) {
                                step = 1;
                                break scanStep;
                            }
                            break;
                        case 358787641:
                            if (nextUuid.equals("00003127-0000-1000-8000-00805f9b34fb")) {
                                step = 7;
                                break scanStep;
                            }
                            break;
                        case 370103768:
                            if (nextUuid.equals("00003137-0000-1000-8000-00805f9b34fb")) {
                                step = 9;
                                break scanStep;
                            }
                            break;
                        case 779175110:
                            if (nextUuid.equals("0000311c-0000-1000-8000-00805f9b34fb")) {
                                step = 0;
                                break scanStep;
                            }
                            break;
                        case 1040573211:
                            if (nextUuid.equals("00003118-0000-1000-8000-00805f9b34fb")) {
                                step = 2;
                                break scanStep;
                            }
                            break;
                        case 1051889338:
                            if (nextUuid.equals("00003128-0000-1000-8000-00805f9b34fb")) {
                                step = 8;
                                break scanStep;
                            }
                            break;
                        case 1063205465:
                            if (nextUuid.equals("00003138-0000-1000-8000-00805f9b34fb")) {
                                step = 10;
                                break scanStep;
                            }
                            break;
                        case 1472276807:
                            if (nextUuid.equals("0000311d-0000-1000-8000-00805f9b34fb")) {
                                step = 6;
                                break scanStep;
                            }
                            break;
                        case 1733674908:
                            if (nextUuid.equals("00003119-0000-1000-8000-00805f9b34fb")) {
                                step = 3;
                                break scanStep;
                            }
                            break;
                        case 1756307162:
                            if (nextUuid.equals("00003139-0000-1000-8000-00805f9b34fb")) {
                                step = 11;
                                break scanStep;
                            }
                            break;
                        default:
                            break;
                    }
                    step = -1;
                }
                switch (step) {
                    case 0: {
                        try {
                            // LuxBeacon authentication uses inputPassword, kept apart from the
                            // password field that step 6 may write as the new password.
                            ch.setValue(luxBeaconConfig.inputPassword.getBytes(StandardCharsets.US_ASCII));
                            gatt.writeCharacteristic(ch);
                        } catch (Exception e) {
                            succeeded = false;
                            sendError("Device not support ASCII decoding");
                            gatt.disconnect();
                        }
                        break;
                    }
                    case 1: {
                        // Same dash-free comparison and hex conversion as the sensor UUID step.
                        if (luxBeaconConfig.newUuid.replaceAll("-", "").equalsIgnoreCase(scanConfig.name.replaceAll("-", ""))) {
                            writeNext(gatt, scanRetryUuids.get(ix));
                        } else {
                            val = luxBeaconConfig.newUuid.replaceAll("-", "");
                            len = val.length();
                            bytes = new byte[len / 2];
                            for (int i = 0; i < len; i += 2) {
                                bytes[i / 2] = (byte) ((Character.digit(val.charAt(i), 16) << 4) + Character.digit(val.charAt(i + 1), 16));
                            }
                            ch.setValue(bytes);
                            gatt.writeCharacteristic(ch);
                        }
                        break;
                    }
                    case 2: {
                        if (Integer.parseInt(luxBeaconConfig.newMajor) == scanConfig.duration) {
                            writeNext(gatt, scanRetryUuids.get(ix));
                        } else {
                            int major = Integer.parseInt(luxBeaconConfig.newMajor);
                            ch.setValue(new byte[] {(byte) (major >> 8), (byte) major});
                            gatt.writeCharacteristic(ch);
                        }
                        break;
                    }
                    case 3: {
                        if (Integer.parseInt(luxBeaconConfig.newMinor) == scanConfig.interval) {
                            writeNext(gatt, scanRetryUuids.get(ix));
                        } else {
                            int minor = Integer.parseInt(luxBeaconConfig.newMinor);
                            ch.setValue(new byte[] {(byte) (minor >> 8), (byte) minor});
                            ch.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                            gatt.writeCharacteristic(ch);
                        }
                        break;
                    }
                    case 4: {
                        if (Integer.parseInt(luxBeaconConfig.ix) == scanConfig.window.interval) {
                            writeNext(gatt, scanRetryUuids.get(ix));
                        } else {
                            BroadcastInterval entry = ValueLookup.intervalForValue(Integer.parseInt(luxBeaconConfig.ix));
                            if (entry == null) {
                                writeNext(gatt, scanRetryUuids.get(ix));
                            } else {
                                bytes = new byte[1];
                                bytes[0] = (byte) (entry.getCode() & 0xFF);
                                ch.setValue(bytes);
                                gatt.writeCharacteristic(ch);
                            }
                        }
                        break;
                    }
                    case 5: {
                        if (Integer.parseInt(luxBeaconConfig.txPower) == scanConfig.window.txPower) {
                            writeNext(gatt, scanRetryUuids.get(ix));
                        } else {
                            TxPower entry = ValueLookup.txPowerForValue(Integer.parseInt(luxBeaconConfig.txPower));
                            if (entry == null) {
                                writeNext(gatt, scanRetryUuids.get(ix));
                            } else {
                                bytes = new byte[1];
                                bytes[0] = (byte) (entry.getCode() & 0xFF);
                                ch.setValue(bytes);
                                gatt.writeCharacteristic(ch);
                            }
                        }
                        break;
                    }
                    case 6: {
                        // The LuxBeacon password is not the last step, so a match skips ahead
                        // instead of disconnecting.
                        if (luxBeaconConfig.password.equalsIgnoreCase(scanConfig.window.password)) {
                            writeNext(gatt, scanRetryUuids.get(ix));
                        } else {
                            ch.setValue(luxBeaconConfig.password.getBytes(StandardCharsets.US_ASCII));
                            gatt.writeCharacteristic(ch);
                        }
                        break;
                    }
                    case 7: {
                        // Target toggles arrive as strings, and only "1" means on, so values such
                        // as "true" or "01" count as off.
                        if ((luxBeaconConfig.selectiveChannel.equals("1")) == scanConfig.toggles.channelEnabled) {
                            writeNext(gatt, scanRetryUuids.get(ix));
                        } else {
                            bytes = new byte[1];
                            bytes[0] = (byte) ((luxBeaconConfig.selectiveChannel.equals("1") ? 1 : 0) & 0xFF);
                            ch.setValue(bytes);
                            gatt.writeCharacteristic(ch);
                        }
                        break;
                    }
                    case 8: {
                        // channel39, channel38 and channel37 are compared with flagA, flagB and
                        // flagC from the read. The byte is written only when at least one of the
                        // three differs.
                        if ((luxBeaconConfig.channel39.equals("1")) == scanConfig.toggles.channelFlagA && (luxBeaconConfig.channel38.equals("1")) == scanConfig.toggles.channelFlagB && (luxBeaconConfig.channel37.equals("1")) == scanConfig.toggles.channelFlagC) {
                            writeNext(gatt, scanRetryUuids.get(ix));
                        } else {
                            bytes = new byte[1];
                            // Packs the three choices into one byte: channel39 adds 4, channel38
                            // adds 2 and channel37 adds 1, so 39 and 37 on gives 5, which the read
                            // chain decodes back to flagA and flagC.
                            bytes[0] = (byte) (((luxBeaconConfig.channel39.equals("1") ? 4 : 0) + (luxBeaconConfig.channel38.equals("1") ? 2 : 0) + (luxBeaconConfig.channel37.equals("1") ? 1 : 0)) & 0xFF);
                            ch.setValue(bytes);
                            gatt.writeCharacteristic(ch);
                        }
                        break;
                    }
                    case 9: {
                        if ((luxBeaconConfig.userB.equals("1")) == scanConfig.options.userBEnabled) {
                            writeNext(gatt, scanRetryUuids.get(ix));
                        } else {
                            bytes = new byte[1];
                            bytes[0] = (byte) ((luxBeaconConfig.userB.equals("1") ? 1 : 0) & 0xFF);
                            ch.setValue(bytes);
                            gatt.writeCharacteristic(ch);
                        }
                        break;
                    }
                    case 10: {
                        // UserB power uses the TxPower table, like the main power step; a value
                        // with no entry is skipped.
                        if (Integer.parseInt(luxBeaconConfig.userBSavingTx) == scanConfig.options.userBTxPower) {
                            writeNext(gatt, scanRetryUuids.get(ix));
                        } else {
                            TxPower entry = ValueLookup.txPowerForValue(Integer.parseInt(luxBeaconConfig.userBSavingTx));
                            if (entry == null) {
                                writeNext(gatt, scanRetryUuids.get(ix));
                            } else {
                                bytes = new byte[1];
                                bytes[0] = (byte) (entry.getCode() & 0xFF);
                                ch.setValue(bytes);
                                gatt.writeCharacteristic(ch);
                            }
                        }
                        break;
                    }
                    case 11: {
                        if (Integer.parseInt(luxBeaconConfig.userBSavingIx) == scanConfig.options.userBInterval) {
                            writeNext(gatt, scanRetryUuids.get(ix));
                        } else {
                            BroadcastInterval entry = ValueLookup.intervalForValue(Integer.parseInt(luxBeaconConfig.userBSavingIx));
                            if (entry == null) {
                                writeNext(gatt, scanRetryUuids.get(ix));
                            } else {
                                bytes = new byte[1];
                                bytes[0] = (byte) (entry.getCode() & 0xFF);
                                ch.setValue(bytes);
                                gatt.writeCharacteristic(ch);
                            }
                        }
                        break;
                    }
                    // Last LuxBeacon step: a match ends the session. A value with no table entry
                    // still goes through the retry list, which reaches position 13 and disconnects
                    // as well.
                    case 12: {
                        if (Integer.parseInt(luxBeaconConfig.userBTtlas) == scanConfig.options.userBTtlas) {
                            gatt.disconnect();
                        } else {
                            BroadcastInterval entry = ValueLookup.intervalForValue(Integer.parseInt(luxBeaconConfig.userBTtlas));
                            if (entry == null) {
                                writeNext(gatt, scanRetryUuids.get(ix));
                            } else {
                                bytes = new byte[1];
                                bytes[0] = (byte) (entry.getCode() & 0xFF);
                                ch.setValue(bytes);
                                gatt.writeCharacteristic(ch);
                            }
                        }
                        break;

                    }
                    default: {
                        succeeded = false;
                        gatt.disconnect();
                        break;
                    }
                }
            } else {
                // With no read object set there is no family to write, so the session just ends.
                gatt.disconnect();
            }

        }

        // Returns 1 when every target value of the active family equals what was just read, and -1
        // otherwise; with no target set, as in read mode, it returns 1. The targets are tested in
        // the order beacon, configRecord, configData, luxBeaconConfig, where the third branch
        // tests the read object and then compares its beaconRecord target.
        private int matchesConfig() {
            if (beacon != null) {
                // Here the password is compared case-sensitively, while the password step in
                // writeNext ignores case; the UUID comparison drops dashes as writeNext does.
                if (beacon.newUuid.replaceAll("-", "").equalsIgnoreCase(sensor.serial.replaceAll("-", "")) && Integer.parseInt(beacon.newMajor) == sensor.batch && Integer.parseInt(beacon.newMinor) == sensor.year && Integer.parseInt(beacon.newInterval) == sensor.detail.broadcastIx && Integer.parseInt(beacon.newTxPower) == sensor.detail.txPower && beacon.newPassword.equals(sensor.detail.password)) {
                    return 1;
                }
                return -1;
            } else if (configRecord != null) {
                if (configRecord.uuid.equalsIgnoreCase(module.name) && configRecord.label.equalsIgnoreCase(module.detail.lotKey) && Integer.parseInt(configRecord.major) == module.detail.txPower && configRecord.minor.equalsIgnoreCase(module.detail.password)) {
                    return 1;
                }
                return -1;
            } else if (configData != null) {
                if (beaconRecord.minor.equalsIgnoreCase(configData.deviceId) && beaconRecord.power.equalsIgnoreCase(configData.model) && Integer.parseInt(beaconRecord.name) == configData.detail.txPower && Integer.parseInt(beaconRecord.rssi) == (configData.detail.broadcastIx) && beaconRecord.label.equalsIgnoreCase(configData.detail.password)) {
                    return 1;
                }
                return -1;
            } else if (luxBeaconConfig != null) {
                // Compares all twelve LuxBeacon settings; only the authentication step 311c has
                // nothing to compare.
                if (luxBeaconConfig.newUuid.replaceAll("-", "").equalsIgnoreCase(scanConfig.name.replaceAll("-", "")) && Integer.parseInt(luxBeaconConfig.newMajor) == scanConfig.duration && Integer.parseInt(luxBeaconConfig.newMinor) == scanConfig.interval && Integer.parseInt(luxBeaconConfig.ix) == scanConfig.window.interval && Integer.parseInt(luxBeaconConfig.txPower) == scanConfig.window.txPower && luxBeaconConfig.password.equals(scanConfig.window.password) && luxBeaconConfig.selectiveChannel.equals("1") == scanConfig.toggles.channelEnabled && luxBeaconConfig.channel39.equals("1") == scanConfig.toggles.channelFlagA && luxBeaconConfig.channel38.equals("1") == scanConfig.toggles.channelFlagB && luxBeaconConfig.channel37.equals("1") == scanConfig.toggles.channelFlagC && luxBeaconConfig.userB.equals("1") == scanConfig.options.userBEnabled && Integer.parseInt(luxBeaconConfig.userBSavingIx) == scanConfig.options.userBInterval && Integer.parseInt(luxBeaconConfig.userBSavingTx) == scanConfig.options.userBTxPower && Integer.parseInt(luxBeaconConfig.userBTtlas) == scanConfig.options.userBTtlas) {
                    return 1;
                }
                return -1;
            } else {
                return 1;
            }
        }

    };

    /**
     * Tells listeners the service is ending, then stops whichever scan is running. Exceptions from
     * stopping are swallowed so that super.onDestroy still runs.
     */
    @Override
    public void onDestroy() {
        Intent intent = new Intent();
        intent.setPackage(getApplication().getPackageName());
        intent.setAction("com.pelvinor.sdk.cpbeacon.config.service.end");
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
        try {
            setScanning(false);
        } catch (Exception e) {
        }
        super.onDestroy();
    }

    /**
     * Broadcasts start, rebuilds the target sets from JSON string arrays in the extras, adds the
     * read lists, reads the mode and starts scanning. Returning true tells the scheduler that the
     * work goes on after this method returns.
     */
    @Override
    public boolean onStartJob(JobParameters params) {
        this.jobParams = params;
        Intent intent = new Intent();
        intent.setPackage(getApplication().getPackageName());
        intent.setAction("com.pelvinor.sdk.cpbeacon.config.service.start");
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
        // Only the four target sets and their report maps are cleared. The read sets, done sets
        // and sensorsByAddress keep whatever this service instance already holds.
        beacons.clear();
        beaconReports.clear();
        configRecords.clear();
        configRecordReports.clear();
        beaconRecords.clear();
        beaconRecordReports.clear();
        luxBeaconConfigs.clear();
        luxBeaconConfigReports.clear();
        PersistableBundle bundle = params.getExtras();
        // Each array element is one JSON object. A missing key yields null and leaves the family
        // without targets, and parsed objects that are equal collapse into one set entry.
        String[] beaconJson = bundle.getStringArray("configlist");
        if (beaconJson != null) {
            for (String key : beaconJson) {
                beacons.add(serializer.fromJson(key, BeaconConfig.class));
            }
        }
        String[] configRecordJson = bundle.getStringArray("configlist2");
        if (configRecordJson != null) {
            for (String key : configRecordJson) {
                configRecords.add(serializer.fromJson(key, ConfigRecord.class));
            }
        }
        String[] beaconRecordJson = bundle.getStringArray("configlist3");
        if (beaconRecordJson != null) {
            for (String key : beaconRecordJson) {
                beaconRecords.add(serializer.fromJson(key, BeaconRecord.class));
            }
        }
        String[] luxBeaconConfigJson = bundle.getStringArray("configlist4");
        if (luxBeaconConfigJson != null) {
            for (String key : luxBeaconConfigJson) {
                luxBeaconConfigs.add(serializer.fromJson(key, LuxBeaconConfig.class));
            }
        }
        // Read entries are matched during scanning by their address field (vendor, status,
        // location or label) and later marked done by the same field.
        String[] sensorJson = bundle.getStringArray("readlist");
        if (sensorJson != null) {
            for (String str : sensorJson) {
                sensorReads.add(serializer.fromJson(str, SensorInfo.class));
            }
        }
        String[] moduleJson = bundle.getStringArray("readlist2");
        if (moduleJson != null) {
            for (String str : moduleJson) {
                moduleReads.add(serializer.fromJson(str, ModuleInfo.class));
            }
        }
        String[] configDataJson = bundle.getStringArray("readlist3");
        if (configDataJson != null) {
            for (String str : configDataJson) {
                configDataReads.add(serializer.fromJson(str, ConfigData.class));
            }
        }
        String[] scanConfigJson = bundle.getStringArray("readlist4");
        if (scanConfigJson != null) {
            for (String str : scanConfigJson) {
                scanConfigReads.add(serializer.fromJson(str, ScanConfig.class));
            }
        }
        // Defaults to 0 when absent, which only reports advertisements and never ends the job
        // through handleDisconnect.
        mode = bundle.getInt("mode", 0);
        try {
            setScanning(true);
        } catch (Exception e) {
            // Any setup exception, such as Bluetooth being off, is sent as text and the job ends
            // at once without asking to be rescheduled.
            sendError(e.toString());
            jobFinished(params, false);
        }
        return true;
    }

    /**
     * The system calls this when it stops the job early. Returning false asks the scheduler not to
     * reschedule the job, so the error broadcast is the only trace of the interruption.
     */
    @Override
    public boolean onStopJob(JobParameters params) {
        sendError("JobService Interrupted");
        return false;
    }

    /**
     * Every broadcast goes through LocalBroadcastManager, so only receivers registered with it in
     * this app's process get them; setPackage is set on each intent as well.
     */
    private void sendError(String err) {
        Intent intent = new Intent();
        intent.setPackage(getApplication().getPackageName());
        intent.setAction("com.pelvinor.sdk.cpbeacon.config.service.error");
        intent.putExtra("com.pelvinor.sdk.cpbeacon.config.service.error.action", err);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    /**
     * Scan results share one action and use a different extra key per family: action for sensors,
     * action2 for modules, action3 for config data and action4 for LuxBeacons.
     */
    private void sendSensorScan(SensorInfo sensor) {
        Intent intent = new Intent();
        intent.setPackage(getApplication().getPackageName());
        intent.setAction("com.pelvinor.sdk.cpbeacon.config.service.scan");
        intent.putExtra("com.pelvinor.sdk.cpbeacon.config.service.scan.action", serializer.toJson(sensor));
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    private void sendModuleScan(ModuleInfo module) {
        Intent intent = new Intent();
        intent.setPackage(getApplication().getPackageName());
        intent.setAction("com.pelvinor.sdk.cpbeacon.config.service.scan");
        intent.putExtra("com.pelvinor.sdk.cpbeacon.config.service.scan.action2", serializer.toJson(module));
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    private void sendConfigScan(ConfigData config) {
        Intent intent = new Intent();
        intent.setPackage(getApplication().getPackageName());
        intent.setAction("com.pelvinor.sdk.cpbeacon.config.service.scan");
        intent.putExtra("com.pelvinor.sdk.cpbeacon.config.service.scan.action3", serializer.toJson(config));
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    private void sendScanConfigScan(ScanConfig scanConfig) {
        Intent intent = new Intent();
        intent.setPackage(getApplication().getPackageName());
        intent.setAction("com.pelvinor.sdk.cpbeacon.config.service.scan");
        intent.putExtra("com.pelvinor.sdk.cpbeacon.config.service.scan.action4", serializer.toJson(scanConfig));
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    /**
     * The progress action carries several kinds of extra: counts under action, write reports under
     * action2, action4, action5 and action6, and text under action3. Receivers have to check which
     * extra is present.
     */
    private void sendProgressCounts(int current, int total) {
        Intent intent = new Intent();
        intent.setPackage(getApplication().getPackageName());
        intent.setAction("com.pelvinor.sdk.cpbeacon.config.service.progress");
        // The array is {finished, total}, summed over all families of the current mode.
        intent.putExtra("com.pelvinor.sdk.cpbeacon.config.service.progress.action", new int[]{current, total});
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    /**
     * Sent once per successful mode 2 sensor session, right after the report is stored.
     */
    private void sendBeaconProgress(BeaconConfigReport rep) {
        Intent intent = new Intent();
        intent.setPackage(getApplication().getPackageName());
        intent.setAction("com.pelvinor.sdk.cpbeacon.config.service.progress");
        intent.putExtra("com.pelvinor.sdk.cpbeacon.config.service.progress.action2", serializer.toJson(rep));
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    private void sendConfigRecordProgress(ConfigReport rep) {
        Intent intent = new Intent();
        intent.setPackage(getApplication().getPackageName());
        intent.setAction("com.pelvinor.sdk.cpbeacon.config.service.progress");
        intent.putExtra("com.pelvinor.sdk.cpbeacon.config.service.progress.action4", serializer.toJson(rep));
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    private void sendBeaconRecordProgress(UidConfigReport rep) {
        Intent intent = new Intent();
        intent.setPackage(getApplication().getPackageName());
        intent.setAction("com.pelvinor.sdk.cpbeacon.config.service.progress");
        intent.putExtra("com.pelvinor.sdk.cpbeacon.config.service.progress.action5", serializer.toJson(rep));
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    private void sendLuxBeaconConfigProgress(LuxBeaconConfigReport rep) {
        Intent intent = new Intent();
        intent.setPackage(getApplication().getPackageName());
        intent.setAction("com.pelvinor.sdk.cpbeacon.config.service.progress");
        intent.putExtra("com.pelvinor.sdk.cpbeacon.config.service.progress.action6", serializer.toJson(rep));
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    /**
     * Per-step text for listeners, such as "Connect Device ..." or a modified-setting message.
     */
    private void sendProgressMessage(String msg) {
        Intent intent = new Intent();
        intent.setPackage(getApplication().getPackageName());
        intent.setAction("com.pelvinor.sdk.cpbeacon.config.service.progress");
        intent.putExtra("com.pelvinor.sdk.cpbeacon.config.service.progress.action3", msg);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    /**
     * With true it gets the adapter and starts either the newer scanner with scanCallback or the
     * legacy startLeScan with leScanCallback. With false it stops whichever one was started. Both
     * result paths parse advertisements the same way and can open a GATT session.
     */
    private void setScanning(boolean scanning) throws Exception {
        if (scanning) {
            final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
                throw new Exception("Bluetooth Manager not found");
            }
            adapter = bluetoothManager.getAdapter();
            // A disabled adapter throws the same message as a missing manager, so the error text
            // does not tell the two apart.
            if (adapter == null || !adapter.isEnabled()) {
                throw new Exception("Bluetooth Manager not found");
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                scanner = adapter.getBluetoothLeScanner();
                // When no LE scanner is available the legacy API is used, with the same parsing in
                // leScanCallback.
                if (scanner == null) {
                    adapter.startLeScan(leScanCallback);
                } else {
                    // Created anew every time scanning starts, replacing any earlier instance
                    // stored in the field.
                    scanCallback = new ScanCallback() {

                        @Override
                        public void onScanResult(int callbackType, ScanResult result) {
                            super.onScanResult(callbackType, result);
                            // Drops advertisements while a session runs, so the shared session
                            // fields are not replaced mid-session.
                            if (connecting) {
                                return;
                            }
                            try {
                                LuxBeaconParser luxBeacon = new LuxBeaconParser(result);
                                ScanConfig config = new ScanConfig();
                                // The advertised minor and major go into interval and duration,
                                // the same fields the GATT read chain later fills from 3119 and
                                // 3118.
                                config.interval = Integer.parseInt(luxBeacon.minor);
                                config.duration = Integer.parseInt(luxBeacon.major);
                                config.name = luxBeacon.uuid;
                                config.label = luxBeacon.address;
                                config.threshold = Integer.parseInt(luxBeacon.cap);
                                config.timeout = Integer.parseInt(luxBeacon.battery);
                                // Only mode 0 forwards advertisements to listeners; modes 1 and 2
                                // use them only to find pending devices.
                                if (mode == 0) {
                                    sendScanConfigScan(config);
                                }
                                if (mode == 2) {
                                    for (final LuxBeaconConfig rec : luxBeaconConfigs) {
                                        // A target stays pending until it has a report. The first
                                        // pending target whose label matches the advertised
                                        // address becomes luxBeaconConfig before connecting, so
                                        // the GATT callback knows what to write.
                                        if (!luxBeaconConfigReports.keySet().contains(rec) && rec.label.equalsIgnoreCase(config.label)) {
                                            luxBeaconConfig = rec;
                                            // autoConnect is true, so Android connects whenever
                                            // the device is next in range instead of making one
                                            // direct attempt.
                                            result.getDevice().connectGatt(getApplicationContext(), true, gattCallback);
                                            connecting = true;
                                            return;
                                        }
                                    }
                                } else if (mode == 1) {
                                    // Read mode needs no target object; the read object is built
                                    // during service discovery.
                                    for (final ScanConfig rec : scanConfigReads) {
                                        if (!scanConfigsDone.contains(rec) && rec.label.equalsIgnoreCase(config.label)) {
                                            result.getDevice().connectGatt(getApplicationContext(), true, gattCallback);
                                            connecting = true;
                                            return;
                                        }
                                    }
                                }
                            } catch (Exception e) {
                            }
                            try {
                                CpBeaconParser cpBeacon = new CpBeaconParser(result);
                                SensorInfo scannedSensor = new SensorInfo();
                                scannedSensor.year = Integer.parseInt(cpBeacon.minor);
                                scannedSensor.batch = Integer.parseInt(cpBeacon.major);
                                scannedSensor.serial = cpBeacon.uuid;
                                scannedSensor.vendor = cpBeacon.address;
                                scannedSensor.model = cpBeacon.firmware;
                                scannedSensor.hwVersion = Integer.parseInt(cpBeacon.state);
                                scannedSensor.swVersion = Integer.parseInt(cpBeacon.battery);
                                // hwVersion 1 is reported in mode 0. hwVersion 5 is only
                                // remembered by address, for pairing with an LbBeacon
                                // advertisement from the same device, and is never connected as a
                                // sensor.
                                if (scannedSensor.hwVersion == 1 && mode == 0) {
                                    sendSensorScan(scannedSensor);
                                } else if (scannedSensor.hwVersion == 5) {
                                    sensorsByAddress.put(cpBeacon.address, scannedSensor);
                                    return;
                                }
                                if (mode == 2) {
                                    for (final BeaconConfig rec : beacons) {
                                        // BeaconConfig targets are matched on mac against the
                                        // advertised address, ignoring case.
                                        if (!beaconReports.keySet().contains(rec) && rec.mac.equalsIgnoreCase(scannedSensor.vendor)) {
                                            beacon = rec;
                                            result.getDevice().connectGatt(getApplicationContext(), true, gattCallback);
                                            connecting = true;
                                            return;
                                        }
                                    }
                                } else if (mode == 1) {
                                    for (final SensorInfo rec : sensorReads) {
                                        if (!sensorsDone.contains(rec) && rec.vendor.equalsIgnoreCase(scannedSensor.vendor)) {
                                            result.getDevice().connectGatt(getApplicationContext(), true, gattCallback);
                                            connecting = true;
                                            return;
                                        }
                                    }
                                }
                            } catch (Exception e) {
                            }
                            try {
                                EddystoneUidParser eddystoneUidParser = new EddystoneUidParser(result);
                                ConfigData config = new ConfigData();
                                config.deviceId = eddystoneUidParser.namespace;
                                config.model = eddystoneUidParser.instance;
                                config.firmware = eddystoneUidParser.firmware;
                                config.location = eddystoneUidParser.address;
                                config.txPower = Integer.parseInt(eddystoneUidParser.kind);
                                config.interval = Integer.parseInt(eddystoneUidParser.battery);
                                // In mode 0 only Eddystone results whose kind parses to 2 are
                                // reported, while modes 1 and 2 match any kind.
                                if (config.txPower == 2 && mode == 0) {
                                    sendConfigScan(config);
                                }
                                if (mode == 2) {
                                    for (final BeaconRecord rec : beaconRecords) {
                                        if (!beaconRecordReports.keySet().contains(rec) && rec.mac.equalsIgnoreCase(config.location)) {
                                            beaconRecord = rec;
                                            result.getDevice().connectGatt(getApplicationContext(), true, gattCallback);
                                            connecting = true;
                                            return;
                                        }
                                    }
                                } else if (mode == 1) {
                                    for (final ConfigData rec : configDataReads) {
                                        if (!configDatasDone.contains(rec) && rec.location.equalsIgnoreCase(config.location)) {
                                            result.getDevice().connectGatt(getApplicationContext(), true, gattCallback);
                                            connecting = true;
                                            return;
                                        }
                                    }
                                }
                            } catch (Exception e) {
                            }
                            try {
                                // The LbBeacon parser is tried only for addresses already seen as
                                // a hwVersion 5 CpBeacon, so an LbBeacon device is found only
                                // after that companion advertisement.
                                if (!sensorsByAddress.containsKey(result.getDevice().getAddress())) {
                                    return;
                                }
                                LbBeaconParser lbBeacon = new LbBeaconParser(result);
                                ModuleInfo mod = new ModuleInfo();
                                mod.name = lbBeacon.hwid;
                                mod.status = lbBeacon.address;
                                mod.code = Integer.parseInt(lbBeacon.battery);
                                SensorInfo scannedSensor = sensorsByAddress.get(lbBeacon.address);
                                if (scannedSensor != null) {
                                    // The companion's model, taken from its firmware field,
                                    // becomes the module version.
                                    mod.version = scannedSensor.model;
                                }
                                if (mode == 0) {
                                    sendModuleScan(mod);
                                }
                                if (mode == 2) {
                                    for (final ConfigRecord rec : configRecords) {
                                        if (!configRecordReports.keySet().contains(rec) && rec.mac.equalsIgnoreCase(mod.status)) {
                                            configRecord = rec;
                                            result.getDevice().connectGatt(getApplicationContext(), true, gattCallback);
                                            connecting = true;
                                            return;
                                        }
                                    }
                                } else if (mode == 1) {
                                    for (final ModuleInfo rec : moduleReads) {
                                        if (!modulesDone.contains(rec) && rec.status.equalsIgnoreCase(mod.status)) {
                                            result.getDevice().connectGatt(getApplicationContext(), true, gattCallback);
                                            connecting = true;
                                        }
                                    }
                                }
                            } catch (Exception e) {
                            }
                        }

                        @Override
                        public void onBatchScanResults(List<ScanResult> results) {
                            super.onBatchScanResults(results);
                            if (connecting) {
                                return;
                            }
                            for (ScanResult result : results) {
                                try {
                                    LuxBeaconParser luxBeacon = new LuxBeaconParser(result);
                                    ScanConfig config = new ScanConfig();
                                    config.interval = Integer.parseInt(luxBeacon.minor);
                                    config.duration = Integer.parseInt(luxBeacon.major);
                                    config.name = luxBeacon.uuid;
                                    config.label = luxBeacon.address;
                                    config.threshold = Integer.parseInt(luxBeacon.cap);
                                    config.timeout = Integer.parseInt(luxBeacon.battery);
                                    if (mode == 0) {
                                        sendScanConfigScan(config);
                                    }
                                    if (mode == 2) {
                                        for (final LuxBeaconConfig rec : luxBeaconConfigs) {
                                            if (!luxBeaconConfigReports.keySet().contains(rec) && rec.label.equalsIgnoreCase(config.label)) {
                                                luxBeaconConfig = rec;
                                                result.getDevice().connectGatt(getApplicationContext(), true, gattCallback);
                                                connecting = true;
                                                return;
                                            }
                                        }
                                    } else if (mode == 1) {
                                        for (final ScanConfig rec : scanConfigReads) {
                                            if (!scanConfigsDone.contains(rec) && rec.label.equalsIgnoreCase(config.label)) {
                                                result.getDevice().connectGatt(getApplicationContext(), true, gattCallback);
                                                connecting = true;
                                                return;
                                            }
                                        }
                                    }
                                } catch (Exception e) {
                                }
                                try {
                                    CpBeaconParser cpBeacon = new CpBeaconParser(result);
                                    SensorInfo scannedSensor = new SensorInfo();
                                    scannedSensor.year = Integer.parseInt(cpBeacon.minor);
                                    scannedSensor.batch = Integer.parseInt(cpBeacon.major);
                                    scannedSensor.serial = cpBeacon.uuid;
                                    scannedSensor.vendor = cpBeacon.address;
                                    scannedSensor.model = cpBeacon.firmware;
                                    scannedSensor.hwVersion = Integer.parseInt(cpBeacon.state);
                                    scannedSensor.swVersion = Integer.parseInt(cpBeacon.battery);
                                    if (scannedSensor.hwVersion == 1 && mode == 0) {
                                        sendSensorScan(scannedSensor);
                                    } else if (scannedSensor.hwVersion == 5) {
                                        sensorsByAddress.put(cpBeacon.address, scannedSensor);
                                        return;
                                    }
                                    if (mode == 2) {
                                        for (final BeaconConfig rec : beacons) {
                                            if (!beaconReports.keySet().contains(rec) && rec.mac.equalsIgnoreCase(scannedSensor.vendor)) {
                                                beacon = rec;
                                                result.getDevice().connectGatt(getApplicationContext(), true, gattCallback);
                                                connecting = true;
                                                return;
                                            }
                                        }
                                    } else if (mode == 1) {
                                        for (final SensorInfo rec : sensorReads) {
                                            if (!sensorsDone.contains(rec) && rec.vendor.equalsIgnoreCase(scannedSensor.vendor)) {
                                                result.getDevice().connectGatt(getApplicationContext(), true, gattCallback);
                                                connecting = true;
                                                return;
                                            }
                                        }
                                    }
                                } catch (Exception e) {
                                }
                                try {
                                    EddystoneUidParser eddystoneUidParser = new EddystoneUidParser(result);
                                    ConfigData config = new ConfigData();
                                    config.deviceId = eddystoneUidParser.namespace;
                                    config.model = eddystoneUidParser.instance;
                                    config.firmware = eddystoneUidParser.firmware;
                                    config.location = eddystoneUidParser.address;
                                    config.txPower = Integer.parseInt(eddystoneUidParser.kind);
                                    config.interval = Integer.parseInt(eddystoneUidParser.battery);
                                    if (config.txPower == 2 && mode == 0) {
                                        sendConfigScan(config);
                                    }
                                    if (mode == 2) {
                                        for (final BeaconRecord rec : beaconRecords) {
                                            if (!beaconRecordReports.keySet().contains(rec) && rec.mac.equalsIgnoreCase(config.location)) {
                                                beaconRecord = rec;
                                                result.getDevice().connectGatt(getApplicationContext(), true, gattCallback);
                                                connecting = true;
                                                return;
                                            }
                                        }
                                    } else if (mode == 1) {
                                        for (final ConfigData rec : configDataReads) {
                                            if (!configDatasDone.contains(rec) && rec.location.equalsIgnoreCase(config.location)) {
                                                result.getDevice().connectGatt(getApplicationContext(), true, gattCallback);
                                                connecting = true;
                                                return;
                                            }
                                        }
                                    }
                                } catch (Exception e) {
                                }
                                try {
                                    if (!sensorsByAddress.containsKey(result.getDevice().getAddress())) {
                                        // Here continue moves on to the next result, whereas the
                                        // block that follows returns from the whole batch for the
                                        // same test.
                                        continue;
                                    }
                                    LbBeaconParser lbBeacon = new LbBeaconParser(result);
                                    ModuleInfo mod = new ModuleInfo();
                                    mod.name = lbBeacon.hwid;
                                    mod.status = lbBeacon.address;
                                    mod.code = Integer.parseInt(lbBeacon.battery);
                                    SensorInfo scannedSensor = sensorsByAddress.get(lbBeacon.address);
                                    if (scannedSensor != null) {
                                        mod.version = scannedSensor.model;
                                    }
                                    if (mode == 0) {
                                        sendModuleScan(mod);
                                    }
                                    if (mode == 2) {
                                        for (final ConfigRecord rec : configRecords) {
                                            if (!configRecordReports.keySet().contains(rec) && rec.mac.equalsIgnoreCase(mod.status)) {
                                                configRecord = rec;
                                                result.getDevice().connectGatt(getApplicationContext(), true, gattCallback);
                                                connecting = true;
                                                return;
                                            }
                                        }
                                    } else if (mode == 1) {
                                        for (final ModuleInfo rec : moduleReads) {
                                            if (!modulesDone.contains(rec) && rec.status.equalsIgnoreCase(mod.status)) {
                                                result.getDevice().connectGatt(getApplicationContext(), true, gattCallback);
                                                connecting = true;
                                            }
                                        }
                                    }
                                } catch (Exception e) {
                                }
                                // The LbBeacon handling runs a second time for the same result. In
                                // this copy a mode 2 miss continues with the next result, and mode
                                // 1 is checked only when mode is not 2.
                                try {
                                    if (!sensorsByAddress.containsKey(result.getDevice().getAddress())) {
                                        return;
                                    }
                                    LbBeaconParser lbBeacon = new LbBeaconParser(result);
                                    ModuleInfo mod = new ModuleInfo();
                                    mod.name = lbBeacon.hwid;
                                    mod.status = lbBeacon.address;
                                    mod.code = Integer.parseInt(lbBeacon.battery);
                                    SensorInfo scannedSensor = sensorsByAddress.get(lbBeacon.address);
                                    if (scannedSensor != null) {
                                        mod.version = scannedSensor.model;
                                    }
                                    if (mode == 0) {
                                        sendModuleScan(mod);
                                    }
                                    if (mode == 2) {
                                        for (final ConfigRecord rec : configRecords) {
                                            if (!configRecordReports.keySet().contains(rec) && rec.mac.equalsIgnoreCase(mod.status)) {
                                                configRecord = rec;
                                                result.getDevice().connectGatt(getApplicationContext(), true, gattCallback);
                                                connecting = true;
                                                return;
                                            }
                                        }
                                        continue;
                                    }
                                    if (mode == 1) {
                                        for (final ModuleInfo rec : moduleReads) {
                                            if (!modulesDone.contains(rec) && rec.status.equalsIgnoreCase(mod.status)) {
                                                result.getDevice().connectGatt(getApplicationContext(), true, gattCallback);
                                                connecting = true;
                                            }
                                        }
                                    }
                                } catch (Exception e) {
                                }
                            }
                        }

                        @Override
                        public void onScanFailed(int errorCode) {
                            super.onScanFailed(errorCode);
                            switch (errorCode) {
                                case 1:
                                    sendError("Fails to start scan as BLE scan with the same settings is already started by the app");
                                    break;
                                case 2:
                                    sendError("Fails to start scan as app cannot be registered");
                                    // On a registration failure the adapter is switched off, then
                                    // switched on again after 500 ms. Scanning then restarts
                                    // through the legacy leScanCallback, not through scanCallback.
                                    adapter.disable();
                                    // new Handler() binds to the looper of the thread running this
                                    // callback, so the delayed restart runs on that thread.
                                    Handler handler = new Handler();
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            adapter.enable();
                                            adapter.startLeScan(leScanCallback);
                                        }
                                    }, 500);
                                    break;
                                case 3:
                                    sendError("Fails to start scan due an internal error");
                                    break;
                                case 4:
                                    sendError("Fails to start power optimized scan as this feature is not supported");
                                    break;
                                default:
                                    break;
                            }

                        }

                    };
                    // startScan with default settings and no filters, so every advertisement
                    // reaches the parsers.
                    scanner.startScan(scanCallback);
                }
            } else {
                adapter.startLeScan(leScanCallback);
            }
        } else {
            // Stops the newer scanner if one was used, otherwise the legacy scan, and clears only
            // the field for the path it stopped.
            if (scanner != null) {
                scanner.stopScan(scanCallback);
                scanner = null;
            } else if (adapter != null) {
                adapter.stopLeScan(leScanCallback);
                adapter = null;
            }
        }
    }

    /**
     * Legacy counterpart of onScanResult, with the same parser order, the same connecting guard
     * and the same matching. The parsers are given the device, RSSI and raw scan record instead of
     * a ScanResult.
     */
    private BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            if (connecting) {
                return;
            }
            try {
                LuxBeaconParser luxBeacon = new LuxBeaconParser(device, rssi, scanRecord);
                ScanConfig config = new ScanConfig();
                config.interval = Integer.parseInt(luxBeacon.minor);
                config.duration = Integer.parseInt(luxBeacon.major);
                config.name = luxBeacon.uuid;
                config.label = luxBeacon.address;
                config.threshold = Integer.parseInt(luxBeacon.cap);
                config.timeout = Integer.parseInt(luxBeacon.battery);
                if (mode == 0) {
                    sendScanConfigScan(config);
                }
                if (mode == 2) {
                    for (final LuxBeaconConfig rec : luxBeaconConfigs) {
                        if (!luxBeaconConfigReports.keySet().contains(rec) && rec.label.equalsIgnoreCase(config.label)) {
                            luxBeaconConfig = rec;
                            device.connectGatt(getApplicationContext(), true, gattCallback);
                            connecting = true;
                            return;
                        }
                    }
                } else if (mode == 1) {
                    for (final ScanConfig rec : scanConfigReads) {
                        if (!scanConfigsDone.contains(rec) && rec.label.equalsIgnoreCase(config.label)) {
                            device.connectGatt(getApplicationContext(), true, gattCallback);
                            connecting = true;
                            return;
                        }
                    }
                }
            } catch (Exception e) {
            }
            try {
                CpBeaconParser cpBeacon = new CpBeaconParser(device, rssi, scanRecord);
                SensorInfo scannedSensor = new SensorInfo();
                scannedSensor.year = Integer.parseInt(cpBeacon.minor);
                scannedSensor.batch = Integer.parseInt(cpBeacon.major);
                scannedSensor.serial = cpBeacon.uuid;
                // The sensor address comes from the device here, while the newer callback takes it
                // from the parser; the two must agree for matching against mac and vendor.
                scannedSensor.vendor = device.getAddress();
                scannedSensor.model = cpBeacon.firmware;
                scannedSensor.hwVersion = Integer.parseInt(cpBeacon.state);
                scannedSensor.swVersion = Integer.parseInt(cpBeacon.battery);
                if (scannedSensor.hwVersion == 1 && mode == 0) {
                    sendSensorScan(scannedSensor);
                } else if (scannedSensor.hwVersion == 5) {
                    sensorsByAddress.put(cpBeacon.address, scannedSensor);
                    return;
                }
                if (mode == 2) {
                    for (final BeaconConfig rec : beacons) {
                        if (!beaconReports.keySet().contains(rec) && rec.mac.equalsIgnoreCase(scannedSensor.vendor)) {
                            beacon = rec;
                            device.connectGatt(getApplicationContext(), true, gattCallback);
                            connecting = true;
                            return;
                        }
                    }
                } else if (mode == 1) {
                    for (final SensorInfo rec : sensorReads) {
                        if (!sensorsDone.contains(rec) && rec.vendor.equalsIgnoreCase(scannedSensor.vendor)) {
                            device.connectGatt(getApplicationContext(), true, gattCallback);
                            connecting = true;
                            return;
                        }
                    }
                }
            } catch (Exception e) {
            }
            try {
                EddystoneUidParser eddystoneUidParser = new EddystoneUidParser(device, rssi, scanRecord);
                ConfigData config = new ConfigData();
                config.deviceId = eddystoneUidParser.namespace;
                config.model = eddystoneUidParser.instance;
                config.firmware = eddystoneUidParser.firmware;
                config.location = eddystoneUidParser.address;
                config.txPower = Integer.parseInt(eddystoneUidParser.kind);
                config.interval = Integer.parseInt(eddystoneUidParser.battery);
                if (config.txPower == 2 && mode == 0) {
                    sendConfigScan(config);
                }
                if (mode == 2) {
                    for (final BeaconRecord rec : beaconRecords) {
                        if (!beaconRecordReports.keySet().contains(rec) && rec.mac.equalsIgnoreCase(config.location)) {
                            beaconRecord = rec;
                            device.connectGatt(getApplicationContext(), true, gattCallback);
                            connecting = true;
                            return;
                        }
                    }
                } else if (mode == 1) {
                    for (final ConfigData rec : configDataReads) {
                        if (!configDatasDone.contains(rec) && rec.location.equalsIgnoreCase(config.location)) {
                            device.connectGatt(getApplicationContext(), true, gattCallback);
                            connecting = true;
                            return;
                        }
                    }
                }
            } catch (Exception e) {
            }
            try {
                // As in the newer callback, the LbBeacon parser runs only for addresses that
                // earlier showed up as hwVersion 5 CpBeacons.
                if (!sensorsByAddress.containsKey(device.getAddress())) {
                    return;
                }
                LbBeaconParser lbBeacon = new LbBeaconParser(device, rssi, scanRecord);
                ModuleInfo mod = new ModuleInfo();
                mod.name = lbBeacon.hwid;
                mod.status = lbBeacon.address;
                mod.code = Integer.parseInt(lbBeacon.battery);
                SensorInfo scannedSensor = sensorsByAddress.get(lbBeacon.address);
                if (scannedSensor != null) {
                    mod.version = scannedSensor.model;
                }
                if (mode == 0) {
                    sendModuleScan(mod);
                }
                if (mode == 2) {
                    for (final ConfigRecord rec : configRecords) {
                        if (!configRecordReports.keySet().contains(rec) && rec.mac.equalsIgnoreCase(mod.status)) {
                            configRecord = rec;
                            device.connectGatt(getApplicationContext(), true, gattCallback);
                            connecting = true;
                            return;
                        }
                    }
                } else if (mode == 1) {
                    for (final ModuleInfo rec : moduleReads) {
                        if (!modulesDone.contains(rec) && rec.status.equalsIgnoreCase(mod.status)) {
                            device.connectGatt(getApplicationContext(), true, gattCallback);
                            connecting = true;
                        }
                    }
                }
            } catch (Exception e) {
            }
        }
    };

}
