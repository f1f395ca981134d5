/*
 * Holds one configuration job for a CP iBeacon as plain public fields: the device's current
 * identity and password next to the values to write, all as strings. The getters expose the fields
 * under the names the rest of the code reads, for example getOldPw returns password and getNewIx
 * returns newInterval.
 */
package beacon.model;

// Settings to write to a CP iBeacon (table CPIBEACON_CONFIG); also the Minew pairing parameters.
public class BeaconConfig {
    public Long id;
    public String mac;
    public String uuid;       // current values
    public String major;
    public String minor;
    /**
     * Kept apart from newPassword, so authenticating with the old password and setting a new one
     * are separate values.
     */
    public String password;   // the device's password, used to authenticate
    public String newUuid;    // values to write
    public String newMajor;
    public String newMinor;
    public String newTxPower;
    public String newInterval;
    public String newPassword;
    public String newSerialId;

    public BeaconConfig() {
    }

    /**
     * Arguments are positional and nearly all String, so swapping two of them still compiles but
     * stores each value in the wrong field; the order matches the field list above.
     */
    public BeaconConfig(Long id, String mac, String uuid, String major, String minor, String password, String newUuid,
                   String newMajor, String newMinor, String newTxPower, String newInterval, String newPassword,
                   String newSerialId) {
        this.id = id;
        this.mac = mac;
        this.uuid = uuid;
        this.major = major;
        this.minor = minor;
        this.password = password;
        this.newUuid = newUuid;
        this.newMajor = newMajor;
        this.newMinor = newMinor;
        this.newTxPower = newTxPower;
        this.newInterval = newInterval;
        this.newPassword = newPassword;
        this.newSerialId = newSerialId;
    }

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public String getMacAddr() { return mac; }
    public String getOldUuid() { return uuid; }
    public String getOldMajor() { return major; }
    public String getOldMinor() { return minor; }
    public String getOldPw() { return password; }
    public String getNewUuid() { return newUuid; }
    public String getNewMajor() { return newMajor; }
    public String getNewMinor() { return newMinor; }
    public String getNewTxPower() { return newTxPower; }
    public String getNewIx() { return newInterval; }
    public String getNewPw() { return newPassword; }
    public String getNewSerialId() { return newSerialId; }
}
