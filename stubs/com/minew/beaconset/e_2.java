// Stand-in for com.minew.beaconset.e_2, the connection listener of the Minew BeaconSET SDK (vendor jar, not served):
// only the members this app calls. The app implements it without overriding any callback.
package com.minew.beaconset;

public interface e_2 {
}
