/*
 * Lists beacons reported by two sources, a BeaconConfigManager scanner and a MinewBeaconManager
 * manager, in one BeaconListAdapter. The activity registers itself as listener on both, and each
 * callback routes one kind of beacon into the adapter's matching addOrUpdate method. Both objects
 * are set up in onCreate, rebuilt if needed and registered again in onResume, then unregistered
 * and dropped in onPause. Starting the scan requires location permission, which startScan requests
 * through EasyPermissions. A tapped beacon travels to PairingDialogFragment, and from there to the
 * detail screen for its class, as a string produced by Gson under a key naming its kind,
 * together with the user and project ids.
 */
package com.pelvinor.cloud;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.gson.Gson;

import com.minew.beaconset.BluetoothState;
import com.minew.beaconset.MinewBeacon;
import com.minew.beaconset.MinewBeaconManager;
import com.minew.beaconset.MinewBeaconManagerListener;

import com.pelvinor.cloud.customview.adapter.BeaconListAdapter;

import beacon.model.ConfigData;
import beacon.model.ModuleInfo;
import beacon.model.ScanConfig;
import beacon.model.SensorInfo;

import config.beacon.manager.BeaconConfigManager;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

import java.util.List;

/**<p>This activity provide the scanning service for beacons to configure. If user clicks one of
 * the scanned beacon, {@link PairingDialogFragment} will open upper the activity to confirm.</p>
 * <p>Scanning start as soon as the activity resumes.</p>
 */
public class ActivityConfigCPBeacon extends androidx.fragment.app.FragmentActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener, BeaconConfigManager.StateListener, BeaconConfigManager.ScanListener, MinewBeaconManagerListener {

    /**
     * Nulled in onPause and recreated in onResume; startScan and the state callback check for null
     * because they can run while the field is null.
     */
    private BeaconConfigManager beaconScanner;
    private MinewBeaconManager beaconManager;
    private BeaconListAdapter beaconAdapter;
    private String projectId = null, userId = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_config_cpbeacon);
        Intent intent = getIntent();
        if (intent != null) {
            projectId = intent.getStringExtra("project_id");
            userId = intent.getStringExtra("user_id");
        }
        beaconAdapter = new BeaconListAdapter(this);
        beaconScanner = new BeaconConfigManager(this);
        // Any exception during setup is swallowed, leaving the list empty but the screen usable;
        // onResume repeats the same registration and also calls startScan.
        try {
            beaconScanner.init();
            beaconScanner.setStateListener(this);
            beaconScanner.setScanListener(this);

            beaconManager = MinewBeaconManager.getInstance(this);
            beaconManager.setManagerListener(this);
            beaconManager.startService();
        } catch (Exception ignored) {
            // Setup failures are ignored.
        }
        ListView listView = findViewById(R.id.lv);
        listView.setAdapter(beaconAdapter);
        // Taps only open the pairing dialog when both ids came with the intent; otherwise the list
        // is display-only.
        if (projectId != null && userId != null)
            listView.setOnItemClickListener(this);
        findViewById(R.id.search_iv).setOnClickListener(this);
        findViewById(R.id.back_iv).setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onPause nulls both fields, so after returning to the screen they are rebuilt here before
        // being registered again.
        if (beaconScanner == null)
            beaconScanner = new BeaconConfigManager(this);
        if (beaconManager == null)
            beaconManager = MinewBeaconManager.getInstance(this);
        try {
            beaconScanner.init();
            beaconScanner.setStateListener(this);
            beaconScanner.setScanListener(this);

            beaconManager.setManagerListener(this);
            beaconManager.startService();

            // startScan runs only after both objects have this activity as listener, so the first
            // results reach the adapter.
            startScan();
        } catch (Exception ignored) {
            // Setup failures are ignored.
        }

        // Redraws the list with whatever entries the adapter still holds from before the pause.
        if (beaconAdapter != null)
            beaconAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onPause() {
        // Listeners are removed and the scanner is stopped and reset before the reference is
        // dropped; the manager's listener is set to null so it no longer refers to this activity.
        if (beaconScanner != null) {
            beaconScanner.clearScanListener(this);
            beaconScanner.clearStateListener(this);
            beaconScanner.stopConfiguration();
            beaconScanner.reset();
        }
        if (beaconManager != null) {
            beaconManager.stopScan();
            beaconManager.setManagerListener(null);
            beaconManager.stopService();
        }
        // Leaving both fields null makes onResume build fresh instances.
        beaconScanner = null;
        beaconManager = null;
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarding to EasyPermissions lets it call the @AfterPermissionGranted(65535) method,
        // startScan, once the location permissions are granted.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

   /**
    * The code 65535 must match the request code passed to requestPermissions below for the
    * annotation to run this method again after a grant.
    */
   @AfterPermissionGranted(65535)
    private void startScan() {
        String[] perms = {Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION};
        // Both fine and coarse location must be held; if either is missing, the permission prompt
        // is shown with the given rationale and neither source is started.
        if (EasyPermissions.hasPermissions(this, perms)) {
            if (beaconScanner != null) {
                try {
                    beaconScanner.startConfiguration(0, null, null, null, null,
                            null, null, null, null);
                } catch (Exception ignored) {
                    // Scan start failures are ignored.
                }
            }
            if (beaconManager != null)
                beaconManager.startScan();
        } else
            EasyPermissions.requestPermissions(this, "Location Permission required to scan CP Beacons",
                    65535, perms);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.search_iv:
                // The search icon runs startScan again, which asks for permission again if it was
                // refused earlier.
                startScan();
                break;
            case R.id.back_iv:
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    public void onBeaconsInRange(List<MinewBeacon> newMinewBeaconList) {
        // Only this list callback feeds the adapter; the other two list callbacks ignore their
        // lists.
        beaconAdapter.addOrUpdateMinewBeacons(newMinewBeaconList);
    }

	@Override
	public void onBeaconsAppeared(List<MinewBeacon> minewBeaconList) {
		
	}

	@Override
	public void onBeaconsDisappeared(List<MinewBeacon> minewBeaconList) {
		
	}

	@Override
	public void onBluetoothStateChanged(BluetoothState state) {
		// After onPause the manager reference is null, so state changes are ignored.
		if (beaconManager == null)
            return;
        // Power off calls the manager's stopScan() and power on its startScan(), the same call startScan makes
        // after its permission check; other states are ignored.
        if (state == BluetoothState.BluetoothStatePowerOff) {
            beaconManager.stopScan();
        } else if (state == BluetoothState.BluetoothStatePowerOn) {
            beaconManager.startScan();
        }
		
	}
	
	@Override
    public void onStarted() {

    }

    @Override
    public void onFinish() {

    }

    @Override
    public void onError(final Exception e) {

    }

    @Override
    public void onMessage(final String string) {
    }

    /**
     * The scanner reports each beacon kind through its own overload, and each overload goes to the
     * adapter method for that kind.
     */
    @Override
    public void onScanned(ModuleInfo cpLb) {
        beaconAdapter.addOrUpdateCPLB(cpLb);
    }

    @Override
    public void onScanned(SensorInfo cpBeacon) {
        beaconAdapter.addOrUpdateCPIBeacon(cpBeacon);
    }

    @Override
    public void onScanned(ScanConfig luxBeacon) {
        beaconAdapter.addOrUpdateLuxBeacon(luxBeacon);
    }

    @Override
    public void onScanned(ConfigData eddystoneUid) {
        beaconAdapter.addOrUpdateCPEddystoneUID(eddystoneUid);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (parent.getId() == R.id.lv) {
            Object beacon = beaconAdapter.getItem(position);
            // A null item leaves nothing to pair, so the tap is ignored.
            if (beacon == null)
                return;
            PairingDialogFragment dialogFragment = PairingDialogFragment.newInstance();
            Bundle bundle = new Bundle();
            // These keys must match the ones PairingDialogFragment.onCreateView reads. An item of any other
            // type adds no key, and the dialog takes its branch that leaves beacon null.
            if (beacon instanceof SensorInfo)
                bundle.putString("CPBeacon", new Gson().toJson(beacon));
            else if (beacon instanceof ModuleInfo)
                bundle.putString("CPLB", new Gson().toJson(beacon));
            else if (beacon instanceof ConfigData)
                bundle.putString("CPEddystoneUID", new Gson().toJson(beacon));
            else if (beacon instanceof MinewBeacon)
                bundle.putString("MinewBeacon", new Gson().toJson(beacon));
            else if (beacon instanceof ScanConfig)
                bundle.putString("LuXBeacon", new Gson().toJson(beacon));
            if (userId != null)
                bundle.putString("user_id", userId);
            if (projectId != null)
                bundle.putString("project_id", projectId);
            dialogFragment.setArguments(bundle);
            dialogFragment.show(getSupportFragmentManager(), "Pairing");
        }
    }

    /**<p>A dialog for confirming to navigate into a beacon detail to configure.</p>
     */
    public static class PairingDialogFragment extends androidx.fragment.app.DialogFragment implements View.OnClickListener {

        /**
         * Rebuilt from the arguments each time the view is created; it stays null when no known
         * key is present, and then accept starts no screen.
         */
        private Object beacon = null;
        private String userId = null, projectId = null;

        static PairingDialogFragment newInstance() {
            return new PairingDialogFragment();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
            View view = inflater.inflate(R.layout.dialog_pairing, container);
            Bundle args = getArguments();
            if (args != null) {
                String param = null;
                // Keys are tried in the same order onItemClick writes them; the first key present
                // decides which class is passed with the string to Gson().fromJson.
                if ((param = args.getString("CPBeacon")) != null)
                    beacon = new Gson().fromJson(param, SensorInfo.class);
                else if ((param = args.getString("CPLB")) != null)
                    beacon = new Gson().fromJson(param, ModuleInfo.class);
                else if ((param = args.getString("CPEddystoneUID")) != null)
                    beacon = new Gson().fromJson(param, ConfigData.class);
                else if ((param = args.getString("MinewBeacon")) != null)
                    beacon = new Gson().fromJson(param, MinewBeacon.class);
                else if ((param = args.getString("LuXBeacon")) != null)
                    beacon = new Gson().fromJson(param, ScanConfig.class);
                else {
                    beacon = null;
                    dismiss();
                }
                // Ids are read whatever the beacon kind and stay null when absent, in which case
                // they are left out of the detail intent.
                userId = args.getString("user_id");
                projectId = args.getString("project_id");
            } else {
                beacon = null;
                dismiss();
            }
            view.findViewById(R.id.accept_tv).setOnClickListener(this);
            view.findViewById(R.id.dismiss_tv).setOnClickListener(this);
            return view;
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.accept_tv:
                    androidx.fragment.app.FragmentActivity activity = (androidx.fragment.app.FragmentActivity) getActivity();
                    // With no host activity or no beacon, accept returns without starting a
                    // screen.
                    if (activity != null && beacon != null) {
                        // The target screen follows the beacon's class in the same order as the
                        // keys; a beacon matching none of the first four classes goes to
                        // ActivityConfigLuxBeaconDetail.
                        Intent intent = new Intent(activity,
                                (beacon instanceof SensorInfo ? ActivityConfigCPIBeaconDetail.class :
                                        (beacon instanceof ModuleInfo ? ActivityConfigCPLBDetail.class :
                                                (beacon instanceof ConfigData ? ActivityConfigCPEddystoneUIDDetail.class :
                                                        (beacon instanceof MinewBeacon ? ActivityConfigMinewBeaconDetail.class : ActivityConfigLuxBeaconDetail.class)))));
                        // The beacon is passed on as a string under beacon_detail; the chosen
                        // screen class tells which type that string encodes.
                        intent.putExtra("beacon_detail", new Gson().toJson(beacon));
                        if (userId != null)
                            intent.putExtra("user_id", userId);
                        if (projectId != null)
                            intent.putExtra("project_id", projectId);
                        startActivity(intent);
                        dismiss();
                    }
                    break;
                case R.id.dismiss_tv:
                    dismiss();
                    break;
                default:
                    break;
            }
        }
    }

}
