// Stand-in for a configurable BLE beacon (a peripheral that is not on this machine), one of the four families that
// CyPhyConfigJobService configures: the adverts it sends (laid out as beacon.model.Adverts reads them), the GATT
// services and characteristics it exposes (service UUIDs: the constants in CyPhyConfigJobService), reads answered from
// what it holds, writes kept only after the password was written to its authentication characteristic (else status 5,
// insufficient authentication, for a wrong password and 3, write not permitted, for a setting). Tests put it on the air through Robolectric's Bluetooth shadows: its scanResults()
// to a ScanCallback, its services() to ShadowBluetoothGatt.addDiscoverableService, callback(app) as the GATT callback.
package blestub;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;

import com.pelvinor.sdk.cpbeacon.config.service.CyPhyConfigJobService;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class StandInBeacon {
    public final String address;
    private final Map<String, byte[]> values = new LinkedHashMap<>();
    private final Map<UUID, List<String>> serviceLayout = new LinkedHashMap<>();
    private final String authUuid;
    private final String passwordUuid;
    private final List<byte[]> adverts = new ArrayList<>();
    /** Short UUIDs (e.g. "379a") of the writes the beacon kept, in order. */
    public final List<String> writes = new ArrayList<>();
    private boolean authenticated;
    private BluetoothDevice device;

    private StandInBeacon(String address, String auth, String password) {
        this.address = address;
        this.authUuid = full(auth);
        this.passwordUuid = full(password);
    }

    /** A CP iBeacon: advert state 1; GATT 3798 key, 3799 UUID, 379a major, 379b minor, 379c tx code, 379d interval code, 379f password. */
    public static StandInBeacon cpIBeacon(String address, String uuid, int major, int minor, int txCode, int ixCode,
                                          String password, String firmware, int battery) {
        StandInBeacon b = new StandInBeacon(address, "379e", "379f");
        b.service(CyPhyConfigJobService.SENSOR_SERVICE, "3798", "3799", "379a", "379b", "379c", "379d", "379e", "379f");
        b.put("3798", hex("c0ffee01"));
        b.put("3799", hex(uuid.replace("-", "")));
        b.put("379a", u16(major));
        b.put("379b", u16(minor));
        b.put("379c", new byte[]{(byte) txCode});
        b.put("379d", new byte[]{(byte) ixCode});
        b.put("379f", ascii(password));
        b.adverts.add(join(flags(), iBeaconAd(uuid, major, minor), cpInfo(1, battery, firmware)));
        return b;
    }

    /** A CPLB: a CP advert of state 5 and an LB advert; GATT 3898 key, 3899 HWID, 389a lot key, 389b tx code, 389d password. */
    public static StandInBeacon cpLb(String address, String hwid, String lotKey, int txCode, String password,
                                     String firmware, int battery) {
        StandInBeacon b = new StandInBeacon(address, "389c", "389d");
        b.service(CyPhyConfigJobService.LB_SERVICE, "3898", "3899", "389a", "389b", "389c", "389d");
        b.put("3898", hex("c0ffee02"));
        b.put("3899", hex(hwid));
        b.put("389a", hex(lotKey));
        b.put("389b", new byte[]{(byte) txCode});
        b.put("389d", ascii(password));
        b.adverts.add(join(flags(), iBeaconAd("00000000-0000-0000-0000-000000000000", 0, 0), cpInfo(5, battery, firmware)));
        b.adverts.add(join(flags(), ad(0x16, join(le16(0xFFE2), hex(hwid), new byte[]{(byte) battery}))));
        return b;
    }

    /** A CP Eddystone-UID: Eddystone-UID frame and CP info of kind 2; GATT 9837 key, 9838 namespace, 9839 instance, 983a tx code, 983b interval code, 983d password. */
    public static StandInBeacon cpEddystoneUid(String address, String namespace, String instance, int txCode, int ixCode,
                                               String password, String firmware, int battery) {
        StandInBeacon b = new StandInBeacon(address, "983c", "983d");
        b.service(CyPhyConfigJobService.EDDYSTONE_SERVICE, "9837", "9838", "9839", "983a", "983b", "983c", "983d");
        b.put("9837", hex("c0ffee03"));
        b.put("9838", hex(namespace));
        b.put("9839", hex(instance));
        b.put("983a", new byte[]{(byte) txCode});
        b.put("983b", new byte[]{(byte) ixCode});
        b.put("983d", ascii(password));
        b.adverts.add(join(flags(), ad(0x16, join(le16(0xFEAA), new byte[]{0x00, (byte) 0xEE}, hex(namespace),
                hex(instance), new byte[2])), cpInfo(2, battery, firmware)));
        return b;
    }

    /**
     * A LuxBeacon: iBeacon and Lux info adverts; GATT (three services) 3117 UUID, 3118 major, 3119 minor, 311a tx code,
     * 311b interval code, 311d password; 3127 channel selection, 3128 channels (bits 4, 2, 1); 3137 userB, 3138 userB tx
     * code, 3139 userB interval code, 313a userB TTLAS code.
     */
    public static StandInBeacon lux(String address, String uuid, int major, int minor, int txCode, int ixCode,
                                    String password, int channelSelection, int channels, int userB, int userBTxCode,
                                    int userBIxCode, int userBTtlasCode, int cap, int battery) {
        StandInBeacon b = new StandInBeacon(address, "311c", "311d");
        b.service(CyPhyConfigJobService.LUX_SERVICE, "3117", "3118", "3119", "311a", "311b", "311c", "311d");
        b.service(CyPhyConfigJobService.LUX_SERVICE2, "3127", "3128");
        b.service(CyPhyConfigJobService.LUX_SERVICE3, "3137", "3138", "3139", "313a");
        b.put("3117", hex(uuid.replace("-", "")));
        b.put("3118", u16(major));
        b.put("3119", u16(minor));
        b.put("311a", new byte[]{(byte) txCode});
        b.put("311b", new byte[]{(byte) ixCode});
        b.put("311d", ascii(password));
        b.put("3127", new byte[]{(byte) channelSelection});
        b.put("3128", new byte[]{(byte) channels});
        b.put("3137", new byte[]{(byte) userB});
        b.put("3138", new byte[]{(byte) userBTxCode});
        b.put("3139", new byte[]{(byte) userBIxCode});
        b.put("313a", new byte[]{(byte) userBTtlasCode});
        b.adverts.add(join(flags(), iBeaconAd(uuid, major, minor), ad(0x16, join(le16(0xFFE3),
                new byte[]{(byte) cap, (byte) battery}))));
        return b;
    }

    public String text(String shortUuid) {
        return new String(values.get(full(shortUuid)), StandardCharsets.US_ASCII);
    }

    public String hexValue(String shortUuid) {
        StringBuilder sb = new StringBuilder();
        for (byte x : values.get(full(shortUuid))) sb.append(String.format("%02x", x & 0xFF));
        return sb.toString();
    }

    public synchronized BluetoothDevice device() {
        if (device == null) device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        return device;
    }

    /** What the beacon advertises now, as scan results of its device. */
    public List<ScanResult> scanResults() {
        List<ScanResult> results = new ArrayList<>();
        for (byte[] advert : adverts) {
            results.add(new ScanResult(device(), ScanRecord.parseFromBytes(advert), -60, System.nanoTime()));
        }
        return results;
    }

    /** The GATT services of a new connection, characteristics carrying the values held now. */
    public List<BluetoothGattService> services() {
        List<BluetoothGattService> services = new ArrayList<>();
        for (Map.Entry<UUID, List<String>> e : serviceLayout.entrySet()) {
            BluetoothGattService service = new BluetoothGattService(e.getKey(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
            for (String uuid : e.getValue()) {
                boolean auth = uuid.equals(authUuid);
                BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(UUID.fromString(uuid),
                        (auth ? 0 : BluetoothGattCharacteristic.PROPERTY_READ) | BluetoothGattCharacteristic.PROPERTY_WRITE,
                        (auth ? 0 : BluetoothGattCharacteristic.PERMISSION_READ) | BluetoothGattCharacteristic.PERMISSION_WRITE);
                if (!auth) ch.setValue(values.get(uuid).clone());
                service.addCharacteristic(ch);
            }
            services.add(service);
        }
        return services;
    }

    /** The beacon's side of a new connection: reads answer what it holds, writes are checked; app gets the events. */
    public BluetoothGattCallback callback(final BluetoothGattCallback app) {
        authenticated = false;
        return new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                app.onConnectionStateChange(gatt, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                app.onServicesDiscovered(gatt, status);
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic ch, byte[] value, int status) {
                byte[] held = values.get(ch.getUuid().toString()).clone();
                ch.setValue(held);
                app.onCharacteristicRead(gatt, ch, held, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic ch, int status) {
                String uuid = ch.getUuid().toString();
                byte[] written = ch.getValue();
                if (uuid.equals(authUuid)) {
                    authenticated = java.util.Arrays.equals(written, values.get(passwordUuid));
                    status = authenticated ? 0 : 5;
                } else if (!authenticated) {
                    status = 3;
                } else {
                    values.put(uuid, written.clone());
                    writes.add(uuid.substring(4, 8));
                    status = 0;
                }
                app.onCharacteristicWrite(gatt, ch, status);
            }
        };
    }

    private void service(UUID service, String... shortUuids) {
        List<String> uuids = new ArrayList<>();
        for (String s : shortUuids) uuids.add(full(s));
        serviceLayout.put(service, uuids);
    }

    private void put(String shortUuid, byte[] value) {
        values.put(full(shortUuid), value);
    }

    private static String full(String shortUuid) {
        return "0000" + shortUuid + "-0000-1000-8000-00805f9b34fb";
    }

    private static byte[] flags() {
        return ad(0x01, new byte[]{0x06});
    }

    private static byte[] iBeaconAd(String uuid, int major, int minor) {
        return ad(0xFF, join(new byte[]{0x4C, 0x00, 0x02, 0x15}, hex(uuid.replace("-", "")), u16(major), u16(minor),
                new byte[]{(byte) -59}));
    }

    private static byte[] cpInfo(int kind, int battery, String firmware) {
        return ad(0x16, join(le16(0xFFE1), new byte[]{(byte) kind, (byte) battery}, ascii(firmware)));
    }

    private static byte[] ad(int type, byte[] data) {
        return join(new byte[]{(byte) (data.length + 1), (byte) type}, data);
    }

    private static byte[] le16(int v) {
        return new byte[]{(byte) v, (byte) (v >> 8)};
    }

    private static byte[] u16(int v) {
        return new byte[]{(byte) (v >> 8), (byte) v};
    }

    private static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }

    private static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return b;
    }

    private static byte[] join(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) out.write(p, 0, p.length);
        return out.toByteArray();
    }
}
