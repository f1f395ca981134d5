package lib.beacon.sdk.ble.config.tools;

// The settings a CP beacon accepts, each sent to the beacon as a one-byte code.
public final class ValueLookup {
    // Hands the service's progress texts on to StateListener.onMessage.
    public static boolean logEnabled = false;

    private ValueLookup() {
    }

    // Broadcast interval
    public enum ValueEntryA {
        IX_100MS(1, 100),
        IX_200MS(2, 200),
        IX_500MS(3, 500),
        IX_1000MS(4, 1000),
        IX_2000MS(5, 2000);

        private final int code;
        private final int value;

        ValueEntryA(int code, int value) {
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
    public enum ValueEntryB {
        TX_4DBM(1, 4),
        TX_0DBM(2, 0),
        TX_N4DBM(3, -4),
        TX_N8DBM(4, -8),
        TX_N12DBM(5, -12);

        private final int code;
        private final int value;

        ValueEntryB(int code, int value) {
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

    public static ValueEntryA entryAForCode(int code) {
        for (ValueEntryA entry : ValueEntryA.values()) {
            if (entry.getCode() == code) {
                return entry;
            }
        }
        return null;
    }

    public static ValueEntryB entryBForCode(int code) {
        for (ValueEntryB entry : ValueEntryB.values()) {
            if (entry.getCode() == code) {
                return entry;
            }
        }
        return null;
    }

    public static ValueEntryA entryAForValue(int value) {
        for (ValueEntryA entry : ValueEntryA.values()) {
            if (entry.getValue() == value) {
                return entry;
            }
        }
        return null;
    }

    public static ValueEntryB entryBForValue(int value) {
        for (ValueEntryB entry : ValueEntryB.values()) {
            if (entry.getValue() == value) {
                return entry;
            }
        }
        return null;
    }
}
