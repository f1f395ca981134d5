/*
 * Maps the one-byte setting codes that a beacon accepts to broadcast intervals in milliseconds and
 * transmit powers in dBm, and maps them back. Each enum constant pairs a wire code with a physical
 * value. The four static lookups scan values() in order and return the first constant that
 * matches, or null when none does. Codes run from 1 to 5 in both enums, so a code such as 0 or 6
 * gives null.
 */
package lib.beacon.sdk.ble.config.tools;

// The settings a CP beacon accepts, each sent to the beacon as a one-byte code.
public final class ValueLookup {
    // Hands the service's progress texts on to StateListener.onMessage.
    public static boolean logEnabled = false;

    /**
     * The class holds only static members, so it is never instantiated.
     */
    private ValueLookup() {
    }

    // Broadcast interval
    public enum BroadcastInterval {
        /**
         * Codes rise with the interval: code 1 is 100 ms and code 5 is 2000 ms, so
         * intervalForCode(3) gives IX_500MS.
         */
        IX_100MS(1, 100),
        IX_200MS(2, 200),
        IX_500MS(3, 500),
        IX_1000MS(4, 1000),
        IX_2000MS(5, 2000);

        private final int code;
        private final int value;

        BroadcastInterval(int code, int value) {
            this.code = code;
            this.value = value;
        }

        public int getCode() {
            return code;
        }

        // ms
        public int getValue() {
            return value;
        }
    }

    // Transmission power
    public enum TxPower {
        /**
         * Codes rise as the power falls: code 1 is +4 dBm and code 5 is -12 dBm.
         */
        TX_4DBM(1, 4),
        TX_0DBM(2, 0),
        TX_N4DBM(3, -4),
        TX_N8DBM(4, -8),
        TX_N12DBM(5, -12);

        private final int code;
        private final int value;

        TxPower(int code, int value) {
            this.code = code;
            this.value = value;
        }

        public int getCode() {
            return code;
        }

        // dBm
        public int getValue() {
            return value;
        }
    }

    /**
     * Searches the five constants in order and returns null for any code outside 1..5, so a caller
     * must check the result before calling getValue.
     */
    public static BroadcastInterval intervalForCode(int code) {
        for (BroadcastInterval entry : BroadcastInterval.values()) {
            if (entry.getCode() == code) {
                return entry;
            }
        }
        return null;
    }

    public static TxPower txPowerForCode(int code) {
        for (TxPower entry : TxPower.values()) {
            if (entry.getCode() == code) {
                return entry;
            }
        }
        return null;
    }

    /**
     * Only exact milliseconds match: 100 finds IX_100MS, but 150 returns null rather than the
     * nearest interval.
     */
    public static BroadcastInterval intervalForValue(int value) {
        for (BroadcastInterval entry : BroadcastInterval.values()) {
            if (entry.getValue() == value) {
                return entry;
            }
        }
        return null;
    }

    /**
     * The value is in dBm and may be negative: -8 finds TX_N8DBM (code 4), and 0 finds TX_0DBM
     * (code 2) rather than missing.
     */
    public static TxPower txPowerForValue(int value) {
        for (TxPower entry : TxPower.values()) {
            if (entry.getValue() == value) {
                return entry;
            }
        }
        return null;
    }
}
