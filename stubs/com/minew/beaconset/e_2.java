// Stand-in for com.minew.beaconset.e_2, the connection listener of the Minew BeaconSET SDK (vendor jar, not served):
// only the members this app calls. a(d_2, b): the connection state changed; a(d_2, boolean): a write ended (true: the
// beacon took the values).
package com.minew.beaconset;

public interface e_2 {
    void a(d_2 connection, b state);

    void a(d_2 connection, boolean written);
}
