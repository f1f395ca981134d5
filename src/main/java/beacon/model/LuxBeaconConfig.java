/*
 * Holds one configuration job for a LuxBeacon as plain public fields: the device's current
 * identity and password next to every value to write, including the advertising channel switches
 * and the userB settings. All values are strings, and on/off settings use "1" or "0". The getters
 * rename the fields for the code that reads them, so the field names here differ from what callers
 * see.
 */
package beacon.model;

// Settings to write to a LuxBeacon (table LUX_BEACON_CONFIG); switches are "1" or "0".
public class LuxBeaconConfig {
    public Long id;
    /**
     * Read as getMacAddr, even though the field is called label.
     */
    public String label;          // MAC address
    public String uuid;           // current values
    public String major;
    public String minor;
    public String inputPassword;  // the device's password, used to authenticate
    public String newUuid;        // values to write
    public String newMajor;
    public String newMinor;
    public String txPower;
    public String ix;
    /**
     * The new password (getNPw); the one used to log in is inputPassword (getOPw).
     */
    public String password;
    /**
     * Turns selective channel use on; the three switches below choose channels 37, 38 and 39.
     */
    public String selectiveChannel;
    public String channel37;
    public String channel38;
    public String channel39;
    /**
     * userB switch; the three fields after it give its saving interval, saving tx power and ttlas,
     * read through getNUserBsavingIx, getNUserBsavingTxpower and getNUserBttlas.
     */
    public String userB;
    public String userBSavingIx;
    public String userBSavingTx;
    public String userBTtlas;

    public LuxBeaconConfig() {
    }

    /**
     * Twenty positional arguments in field order, almost all String, so two swapped arguments
     * still compile but put values in the wrong fields.
     */
    public LuxBeaconConfig(Long id, String label, String uuid, String major, String minor, String inputPassword,
                   String newUuid, String newMajor, String newMinor, String txPower, String ix, String password,
                   String selectiveChannel, String channel37, String channel38, String channel39, String userB,
                   String userBSavingIx, String userBSavingTx, String userBTtlas) {
        this.id = id;
        this.label = label;
        this.uuid = uuid;
        this.major = major;
        this.minor = minor;
        this.inputPassword = inputPassword;
        this.newUuid = newUuid;
        this.newMajor = newMajor;
        this.newMinor = newMinor;
        this.txPower = txPower;
        this.ix = ix;
        this.password = password;
        this.selectiveChannel = selectiveChannel;
        this.channel37 = channel37;
        this.channel38 = channel38;
        this.channel39 = channel39;
        this.userB = userB;
        this.userBSavingIx = userBSavingIx;
        this.userBSavingTx = userBSavingTx;
        this.userBTtlas = userBTtlas;
    }

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    /**
     * Returns label, the field that holds the MAC address.
     */
    public String getMacAddr() { return label; }
    public String getOUuid() { return uuid; }
    public String getOMajor() { return major; }
    public String getOMinor() { return minor; }
    public String getOPw() { return inputPassword; }
    public String getNUuid() { return newUuid; }
    public String getNMajor() { return newMajor; }
    public String getNMinor() { return newMinor; }
    public String getNTxpower() { return txPower; }
    public String getNIx() { return ix; }
    public String getNPw() { return password; }
    public String getNSelectiveEnabled() { return selectiveChannel; }
    public String getNSelectiveEnabledChannel37() { return channel37; }
    public String getNSelectiveEnabledChannel38() { return channel38; }
    public String getNSelectiveEnabledChannel39() { return channel39; }
    public String getNUserBenabled() { return userB; }
    public String getNUserBsavingIx() { return userBSavingIx; }
    public String getNUserBsavingTxpower() { return userBSavingTx; }
    public String getNUserBttlas() { return userBTtlas; }
}
