// Stand-in for org.altbeacon.beacon.BeaconParser (AltBeacon library, not usable from Maven): only the members this app calls.
// Reads the layout terms m (matching bytes), i (identifier), p (power) and d (data field), with byte offsets counted
// from the start of the manufacturer data (its company id); a data field past the end of the record reads 0.
package org.altbeacon.beacon;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BeaconParser {
    private static final Pattern TERM = Pattern.compile("([mipd]):(\\d+)-(\\d+)(?:=([0-9a-fA-F]+))?");

    private int matchStart = -1;
    private byte[] matchBytes;
    private final List<int[]> idRanges = new ArrayList<>();
    private final List<int[]> dataRanges = new ArrayList<>();
    private int[] powerRange;

    public BeaconParser setBeaconLayout(String layout) {
        for (String term : layout.split(",")) {
            Matcher m = TERM.matcher(term.trim());
            if (!m.matches())
                throw new IllegalArgumentException("Cannot parse beacon layout term: " + term);
            int[] range = {Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3))};
            switch (m.group(1)) {
                case "m":
                    matchStart = range[0];
                    String hex = m.group(4);
                    matchBytes = new byte[hex.length() / 2];
                    for (int i = 0; i < matchBytes.length; i++)
                        matchBytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
                    break;
                case "i":
                    idRanges.add(range);
                    break;
                case "p":
                    powerRange = range;
                    break;
                default:
                    dataRanges.add(range);
            }
        }
        return this;
    }

    /** The beacon in a scan record, or null when the record does not fit this layout. */
    Beacon fromScanData(byte[] scanData, int rssi, String address, String name) {
        if (matchBytes == null || scanData == null)
            return null;
        for (int start = 0; start + matchStart + matchBytes.length <= scanData.length; start++) {
            if (!matchesAt(scanData, start + matchStart))
                continue;
            int last = 0;
            for (int[] r : idRanges)
                last = Math.max(last, r[1]);
            if (powerRange != null)
                last = Math.max(last, powerRange[1]);
            if (start + last >= scanData.length)
                continue;
            List<Identifier> ids = new ArrayList<>();
            for (int[] r : idRanges) {
                byte[] v = new byte[r[1] - r[0] + 1];
                System.arraycopy(scanData, start + r[0], v, 0, v.length);
                ids.add(new Identifier(v));
            }
            List<Long> data = new ArrayList<>();
            for (int[] r : dataRanges) {
                long v = 0;
                for (int i = r[0]; i <= r[1]; i++)
                    v = (v << 8) | (start + i < scanData.length ? scanData[start + i] & 0xFF : 0);
                data.add(v);
            }
            int txPower = powerRange != null ? scanData[start + powerRange[0]] : 0;
            return new Beacon(ids, data, txPower, rssi, address, name);
        }
        return null;
    }

    private boolean matchesAt(byte[] data, int offset) {
        for (int i = 0; i < matchBytes.length; i++) {
            if (data[offset + i] != matchBytes[i])
                return false;
        }
        return true;
    }
}
