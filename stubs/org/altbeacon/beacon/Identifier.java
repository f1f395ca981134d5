// Stand-in for org.altbeacon.beacon.Identifier (AltBeacon library, not usable from Maven): only the members this app calls.
// A 16-byte value prints as a UUID, a value of up to 2 bytes as a decimal number, anything else as 0x-hex.
package org.altbeacon.beacon;

import java.util.Arrays;

public class Identifier {
    private final byte[] value;

    public Identifier(byte[] value) {
        this.value = value.clone();
    }

    @Override
    public String toString() {
        if (value.length <= 2) {
            int v = 0;
            for (byte b : value)
                v = (v << 8) | (b & 0xFF);
            return Integer.toString(v);
        }
        StringBuilder sb = new StringBuilder(value.length * 2 + 4);
        for (int i = 0; i < value.length; i++) {
            if (value.length == 16 && (i == 4 || i == 6 || i == 8 || i == 10))
                sb.append('-');
            sb.append(String.format("%02x", value[i] & 0xFF));
        }
        return value.length == 16 ? sb.toString() : "0x" + sb;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Identifier && Arrays.equals(value, ((Identifier) o).value);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(value);
    }
}
