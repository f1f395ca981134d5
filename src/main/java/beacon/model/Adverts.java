package beacon.model;

import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;

/*
 * Advert layouts read by the beacon parsers (AD structures of the raw scan record):
 * - iBeacon part: type 0xFF, 4C 00 02 15, UUID (16), major (2, BE), minor (2, BE), measured power (1).
 * - CP info: type 0x16, service CP_INFO (LE), then kind (1: 1 or 5 = CP iBeacon state, 2 = Eddystone-UID),
 *   battery (1), firmware (ASCII, rest).
 * - LB: type 0x16, service LB_INFO (LE), then HWID (5), battery (1).
 * - Lux info: type 0x16, service LUX_INFO (LE), then cap (1), battery (1).
 * - Eddystone-UID: type 0x16, service 0xFEAA (LE), frame 0x00, tx at 0 m (1), namespace (10), instance (6), RFU (2).
 */
public final class Adverts {
    public static final int CP_INFO = 0xFFE1;
    public static final int LB_INFO = 0xFFE2;
    public static final int LUX_INFO = 0xFFE3;
    public static final int EDDYSTONE = 0xFEAA;

    private Adverts() {
    }

    static byte[] record(ScanResult result) {
        ScanRecord record = result.getScanRecord();
        if (record == null || record.getBytes() == null) {
            throw new IllegalArgumentException("no scan record");
        }
        return record.getBytes();
    }

    // The data of the first AD structure of the given type that starts with prefix, without the prefix; null if none.
    static byte[] find(byte[] record, int type, int... prefix) {
        int i = 0;
        while (record != null && i < record.length && (record[i] & 0xFF) != 0) {
            int len = record[i] & 0xFF;
            if (i + len >= record.length) {
                break;
            }
            if ((record[i + 1] & 0xFF) == type && len - 1 >= prefix.length) {
                boolean match = true;
                for (int k = 0; k < prefix.length; k++) {
                    match &= (record[i + 2 + k] & 0xFF) == prefix[k];
                }
                if (match) {
                    byte[] data = new byte[len - 1 - prefix.length];
                    System.arraycopy(record, i + 2 + prefix.length, data, 0, data.length);
                    return data;
                }
            }
            i += len + 1;
        }
        return null;
    }

    static byte[] require(byte[] data, int minLength) {
        if (data == null || data.length < minLength) {
            throw new IllegalArgumentException("not this kind of beacon");
        }
        return data;
    }

    static byte[] serviceData(byte[] record, int service, int minLength) {
        return require(find(record, 0x16, service & 0xFF, (service >> 8) & 0xFF), minLength);
    }

    // iBeacon part: uuid (8-4-4-4-12), major, minor as decimal strings
    static String[] iBeacon(byte[] record) {
        byte[] d = require(find(record, 0xFF, 0x4C, 0x00, 0x02, 0x15), 21);
        String hex = toHex(d, 0, 16);
        String uuid = hex.substring(0, 8) + "-" + hex.substring(8, 12) + "-" + hex.substring(12, 16) + "-"
                + hex.substring(16, 20) + "-" + hex.substring(20);
        return new String[]{uuid, String.valueOf(((d[16] & 0xFF) << 8) + (d[17] & 0xFF)),
                String.valueOf(((d[18] & 0xFF) << 8) + (d[19] & 0xFF))};
    }

    static String toHex(byte[] bytes, int from, int count) {
        StringBuilder sb = new StringBuilder();
        for (int i = from; i < from + count; i++) {
            sb.append(String.format("%02x", bytes[i] & 0xFF));
        }
        return sb.toString();
    }
}
