/*
 * Shows the beacons listed by the cloud API, scans nearby beacons for five seconds and writes each
 * matching beacon's data field and distance into its list item. A second mode lists media reports
 * instead. After onCreateView, FetchBeaconListTask loads the list and, if Bluetooth is on, clicks
 * the refresh button. That runs startScanListener, which starts AltBeacon ranging plus a raw BLE
 * scan and posts stopScanTask. Both scan callbacks fill scannedBeacons under a uuid_major_minor
 * key. stopScanTask stops both scans and passes the collected devices to MatchBeaconsTask, which
 * updates the items and the adapter. stopScanning tears all of this down when the user goes back
 * or the view is destroyed.
 */
package com.pelvinor.cloud.view;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TabWidget;

import com.pelvinor.cloud.ActivityMain;
import com.pelvinor.cloud.R;
import com.pelvinor.cloud.base.BaseMainDialogFragment;
import com.pelvinor.cloud.base.BaseMarker;
import com.pelvinor.cloud.customview.BeaconReportDetailDialog;
import com.pelvinor.cloud.customview.BeaconReportDialog;
import com.pelvinor.cloud.customview.adapter.BeaconListAdapter2;
import com.pelvinor.cloud.customview.adapter.OperationReportAdapter;
import com.pelvinor.cloud.beacon.BeaconDevice;
import com.pelvinor.cloud.model.MediaResponse;
import com.pelvinor.cloud.utilities.CloudApi;
import com.pelvinor.cloud.utilities.response.test.BeaconListResponse;
import com.pelvinor.cloud.utilities.response.test.BeaconListResponse.BeaconItem;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.powersave.BackgroundPowerSaver;
import org.altbeacon.beacon.startup.BootstrapNotifier;
import org.altbeacon.beacon.startup.RegionBootstrap;
import org.altbeacon.bluetooth.BluetoothCrashResolver;

public class BeaconScanFragment extends BaseMainDialogFragment implements BeaconConsumer, BootstrapNotifier, RangeNotifier,
        BeaconListAdapter2.OnBeaconActionListener, BaseMarker {

    /**
     * Set in onCreateView only when the host is ActivityMain; it is used for receiver registration
     * and UI-thread posts, and is returned by getApplicationContext for the beacon library.
     */
    private ActivityMain activity;
    /**
     * One non-cancelable dialog is shared by the list fetch and the scan; it is shown in
     * onPreExecute or when a scan starts, and dismissed by FetchBeaconListTask, stopScanTask or
     * didExitRegion.
     */
    private ProgressDialog progressDialog;
    /**
     * At most one report dialog is kept; onActivityResult feeds captured images into it.
     */
    private BeaconReportDialog reportDialog;
    /**
     * 0 means the beacon list is shown, 1 means the report list; toggleViewMode flips it and the
     * text watcher and onListItemClick branch on it.
     */
    private int viewMode;
    private String searchText = null;
    /**
     * The watcher refilters only when the new text differs from this value, so repeated callbacks
     * with the same text do no work.
     */
    private String lastSearchText = "";
    /**
     * Replaced as a whole by FetchBeaconListTask; MatchBeaconsTask edits the same item objects in
     * place on a background thread.
     */
    private List<BeaconItem> beacons = new ArrayList<>();
    private View backButton = null;
    private View refreshButton = null;
    private View fillingView = null;
    private ListView listView = null;
    private EditText searchEditText = null;

    private BeaconListAdapter2 beaconListAdapter = null;
    private OperationReportAdapter reportAdapter = null;

    private Region beaconRegion = null;
    private RegionBootstrap regionBootstrap = null;
    private BeaconManager beaconManager = null;
    private BluetoothCrashResolver crashResolver = null;

    private BroadcastReceiver bluetoothReceiver;

    private BeaconReportDetailDialog reportDetailDialog = null;
    /**
     * Concurrent because the BLE callback and the range notifier write it while stopScanTask reads
     * a snapshot. Equal keys overwrite, so each beacon keeps only its latest reading.
     */
    private final ConcurrentHashMap<String, BeaconDevice> scannedBeacons = new ConcurrentHashMap<>();
    /**
     * Runs stopScanTask 5000 ms after a scan starts.
     */
    private final Handler handler = new Handler();
    // Ends a scan run and matches the collected beacons against the beacon list
    private final Runnable stopScanTask = new Runnable() {
        @Override
        public void run() {
            // Without a manager only the raw BLE scan is stopped, and the readings collected so
            // far are not matched.
            if(beaconManager == null) {
                setLeScanEnabled(false);
                if (progressDialog != null)
                    progressDialog.dismiss();
                return;
            }
            try {
                beaconManager.stopRangingBeaconsInRegion(beaconRegion);
                // Every exit below does the same three things: it stops the BLE scan, matches a
                // snapshot of scannedBeacons, and dismisses the dialog on the UI thread. The
                // Throwable path then rethrows.
                beaconManager.setRangeNotifier(BeaconScanFragment.this);
            } catch (RemoteException e) {
                setLeScanEnabled(false);
                // toArray takes the values present right now, so readings that arrive after this
                // point wait for the next run.
                new MatchBeaconsTask(BeaconScanFragment.this).execute(scannedBeacons.values().toArray(new BeaconDevice[0]));
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (progressDialog != null)
                            progressDialog.dismiss();
                    }
                });
                return;
            } catch (Throwable e){
                setLeScanEnabled(false);
                new MatchBeaconsTask(BeaconScanFragment.this).execute(scannedBeacons.values().toArray(new BeaconDevice[0]));
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (progressDialog != null)
                            progressDialog.dismiss();
                    }
                });
                throw e;
            }

            setLeScanEnabled(false);
            new MatchBeaconsTask(BeaconScanFragment.this).execute(scannedBeacons.values().toArray(new BeaconDevice[0]));
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (progressDialog != null)
                        progressDialog.dismiss();
                }
            });



        }
    };
    /**
     * Wired to the refresh button in beacon mode, and clicked automatically after the beacon list
     * loads when Bluetooth is enabled.
     */
    private final View.OnClickListener startScanListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Re-registers the Bluetooth state receiver and creates the manager if possible; if
            // the manager is still null, no scan, dialog or stop timer is started.
            startBluetoothMonitoring();
            if(beaconManager == null)
                return;
            try {
                beaconManager.bind(BeaconScanFragment.this);
                beaconManager.startRangingBeaconsInRegion(beaconRegion);
                beaconManager.setRangeNotifier(BeaconScanFragment.this);
            } catch (RemoteException e) {
                // A failed ranging start still runs the raw BLE scan and the timed stop, so
                // readings can still be matched from the BLE callback alone.
                setLeScanEnabled(true);
                if (progressDialog == null) {
                    // The scan window is fixed at 5000 ms; stopScanTask ends it.
                    handler.postDelayed(stopScanTask, 5000);
                } else {
                    progressDialog.setMessage("Scanning Beacons ...");
                    progressDialog.show();
                    handler.postDelayed(stopScanTask, 5000);
                }
                return;
            } catch (Throwable e) {
                setLeScanEnabled(true);
                if (progressDialog != null) {
                    progressDialog.setMessage("Scanning Beacons ...");
                    progressDialog.show();
                }
                throw e;
            }
            setLeScanEnabled(true);
            if (progressDialog == null) {
                handler.postDelayed(stopScanTask, 5000);
            } else {
                progressDialog.setMessage("Scanning Beacons ...");
                progressDialog.show();
                handler.postDelayed(stopScanTask, 5000);
            }
        }
    };
    /**
     * In report mode the refresh button reloads the report list instead of scanning.
     */
    private final View.OnClickListener loadReportsListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            new FetchReportListTask(BeaconScanFragment.this).execute();
        }
    };
    /**
     * Receives raw BLE advertisements for the duration of a scan run. BeaconDevice construction
     * errors, such as on records it cannot parse, are swallowed, so those devices are simply not
     * stored.
     */
    private final BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord) {
            try {
                BeaconDevice device = new BeaconDevice(scanRecord, bluetoothDevice, rssi);
                scannedBeacons.put(device.getKey(), device);
            }catch (Exception e){

            }
        }

    };

    /**
     * Compares every scanned device against every list item, O(devices × items). A match copies
     * the device's dataField into alias and its rounded distance into notes. The result is true
     * when any field changed, but onPostExecute pushes the list to the adapter either way.
     */
    private static class MatchBeaconsTask extends AsyncTask<BeaconDevice, Void, Boolean> {

        private final WeakReference<BeaconScanFragment> fragmentRef;
        private List<BeaconItem> matchedBeacons;

        MatchBeaconsTask(BeaconScanFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected Boolean doInBackground(BeaconDevice... beaconDevices) {
            boolean result = false;

            // With no scanned devices or a collected fragment, matchedBeacons stays null and
            // onPostExecute changes nothing.
            if (beaconDevices != null && beaconDevices.length > 0 && fragmentRef.get() != null) {
                List<BeaconDevice> scannedDevices = Arrays.asList(beaconDevices);
                // Holds the fragment's own list, not a copy, so the edits below land directly in
                // the items the adapter shows.
                matchedBeacons = fragmentRef.get().beacons;
                String uuid, major, minor;
                for(int i = 0; i<scannedDevices.size(); i++) {
                    for (int j = 0; j < matchedBeacons.size(); j++) {
                        // Items whose ibeaconId has fewer than three underscore-separated parts
                        // are never matched; parts after the third are ignored. For example,
                        // "ABCD_1_2" gives uuid "abcd", major "1" and minor "2".
                        if(matchedBeacons.get(j).ibeaconId.split("_").length > 2) {
                            uuid = matchedBeacons.get(j).ibeaconId.split("_")[0].toLowerCase();
                            major = matchedBeacons.get(j).ibeaconId.split("_")[1];
                            minor = matchedBeacons.get(j).ibeaconId.split("_")[2];
                            // The comparison ignores case, so a scanned key "ABCD_1_2" still
                            // matches the item above.
                            if (scannedDevices.get(i).getKey().equalsIgnoreCase(uuid + "_" + major + "_" + minor)) {
                                if (matchedBeacons.get(j).alias == null) {
                                    // The alias is compared as the String.valueOf form of
                                    // dataField, so it only counts as changed when that text
                                    // differs.
                                    matchedBeacons.get(j).alias = String.valueOf(scannedDevices.get(i).dataField);
                                    result = true;
                                } else {
                                    if (!matchedBeacons.get(j).alias.equals(String.valueOf(scannedDevices.get(i).dataField))) {
                                        matchedBeacons.get(j).alias = String.valueOf(scannedDevices.get(i).dataField);
                                        result = true;
                                    }
                                }
                                // Distance truncated to two decimals
                                double distance = (int) (scannedDevices.get(i).getDistance() * 100);
                                // For a distance of 3.4567, multiplying by 100 gives 345.67, the
                                // int cast gives 345, and dividing gives 3.45. The cast rounds
                                // toward zero, not to nearest.
                                distance = distance / 100;
                                if (matchedBeacons.get(j).notes == null) {
                                    // The distance is stored as text, so a later run only flags a
                                    // change when the printed value differs.
                                    matchedBeacons.get(j).notes = String.valueOf(distance);
                                    result = true;
                                } else {
                                    if (!matchedBeacons.get(j).notes.equals(String.valueOf(distance))) {
                                        matchedBeacons.get(j).notes = String.valueOf(distance);
                                        result = true;
                                    }

                                }
                            }
                        }
                    }
                }

            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if(fragmentRef.get() == null)
                return;

            // The adapter can be null after stopScanning; in that case the matched values stay in
            // the items but nothing is redrawn.
            if(matchedBeacons != null && fragmentRef.get().beaconListAdapter != null) {
                fragmentRef.get().beaconListAdapter.setBeacons(matchedBeacons);
            }

        }

    }

    /**
     * Loads report images with getMediaSearchList(0, 0). A failed or incomplete response becomes
     * an empty list, which clears the report view.
     */
    private static class FetchReportListTask extends AsyncTask<Void, Void, List<MediaResponse.ImageItem>> {

        private final WeakReference<BeaconScanFragment> fragmentRef;

        FetchReportListTask(BeaconScanFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected List<MediaResponse.ImageItem> doInBackground(Void... voids) {
            MediaResponse response = CloudApi.getMediaSearchList(0,0);
            if (response != null && response.isSuccess() && response.media != null && response.media.images != null) {
               return response.media.images;

            }
            return new ArrayList<>();
        }

        @Override
        protected void onPostExecute(List<MediaResponse.ImageItem> result) {
            super.onPostExecute(result);
            if(fragmentRef.get() == null)
                return;

            // Recreates the adapter when stopScanning has nulled it.
            if (fragmentRef.get().reportAdapter == null) {
                fragmentRef.get().reportAdapter = new OperationReportAdapter(fragmentRef.get().getActivity());
            }
            fragmentRef.get().reportAdapter.setItems(result);
            fragmentRef.get().listView.setAdapter(fragmentRef.get().reportAdapter);

        }

    }


    /**
     * Loads the beacon list from the cloud API, shows the progress dialog and hides the back
     * button while the request runs, then fills the list and may start a scan.
     */
    private static class FetchBeaconListTask extends AsyncTask<Void, Void, BeaconListResponse> {

        private final WeakReference<BeaconScanFragment> fragmentRef;

        FetchBeaconListTask(BeaconScanFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected BeaconListResponse doInBackground(Void... voids) {
            return CloudApi.getBeaconList();
        }

        @Override
        public void onPreExecute() {
            if(fragmentRef.get() == null)
                return;
            if(fragmentRef.get().progressDialog != null) {
                fragmentRef.get().progressDialog.setMessage("Retrieving Beacon List ...");
                fragmentRef.get().progressDialog.show();
            }
            // The back button stays hidden until onPostExecute, so the user cannot leave
            // mid-request; it is not restored if the fragment has been detached by then.
            fragmentRef.get().backButton.setVisibility(View.GONE);
        }

        @Override
        public void onPostExecute(BeaconListResponse result) {
            if (fragmentRef.get() == null)
                return;
            // The dialog is dismissed before the isAdded check so it never stays on screen after
            // the user has left.
            if(fragmentRef.get().progressDialog != null)
                fragmentRef.get().progressDialog.dismiss();
            // the screen was left before the list came: nothing to show or scan for
            if (!fragmentRef.get().isAdded())
                return;

            if (result != null && result.isRequestSuccessful()) {
                // A successful response with no items leaves an empty list rather than the
                // previous one.
                if (result.devices != null && result.devices.items != null && result.devices.items.size() > 0) {
                    fragmentRef.get().beacons = result.devices.items;
                }
                else{
                    fragmentRef.get().beacons = new ArrayList<>();
                }
                // Recreates the adapter when stopScanning has nulled it.
                if (fragmentRef.get().beaconListAdapter == null) {
                    fragmentRef.get().beaconListAdapter = new BeaconListAdapter2(fragmentRef.get().getActivity(), fragmentRef.get());
                }
                fragmentRef.get().beaconListAdapter.setBeacons(fragmentRef.get().beacons);
                fragmentRef.get().listView.setAdapter(fragmentRef.get().beaconListAdapter);
            }
            else if(result != null) {
                // A failed response is shown to the user; a null response shows nothing, but the
                // back button still comes back.
                result.alert(fragmentRef.get().activity);
            }
            fragmentRef.get().backButton.setVisibility(View.VISIBLE);
            // The scan starts automatically only when Bluetooth is on; otherwise the user has to
            // press refresh after enabling it.
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if(adapter != null && adapter.isEnabled())
                fragmentRef.get().refreshButton.callOnClick();

        }

    }

    /**
     * Replaces any earlier receiver before registering a new one, so repeated scans keep only one
     * registration. The receiver creates the manager when Bluetooth turns on and unbinds and drops
     * it when Bluetooth turns off.
     */
    private void startBluetoothMonitoring(){
        final IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        if (bluetoothReceiver != null)
            activity.unregisterReceiver(bluetoothReceiver);
        bluetoothReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String action = intent.getAction();

                if(action != null && action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                    final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                            BluetoothAdapter.ERROR);
                    switch (state) {
                        case BluetoothAdapter.STATE_ON:
                            setupBeaconManager(context);
                            break;
                        case BluetoothAdapter.STATE_OFF:
                            if(beaconManager != null) {
                                beaconManager.unbind(BeaconScanFragment.this);
                                // A null manager makes a pending stopScanTask take its short path
                                // and makes later scan clicks do nothing until Bluetooth is back
                                // on.
                                beaconManager = null;
                            }
                            break;
                    }
                }
            }
        };
        activity.registerReceiver(bluetoothReceiver, filter);

        // Creates the manager immediately when Bluetooth is already available, without waiting for
        // a state change.
        setupBeaconManager(activity.getApplicationContext());
    }

    private void setupBeaconManager(Context context){
        // Does nothing when a manager already exists or the library reports beacon scanning
        // unavailable.
        if(beaconManager == null && BeaconManager.getInstanceForApplication(context).checkAvailability()) {
            crashResolver = new BluetoothCrashResolver(context);
            // A region with all three identifiers null matches every beacon.
            beaconRegion = new Region("PelviNorBeacon", null, null, null);
            beaconManager = BeaconManager.getInstanceForApplication(context);
            BackgroundPowerSaver backgroundPowerSaver = new BackgroundPowerSaver(context);
            // The bootstrap reports entering and leaving that region to didEnterRegion and
            // didExitRegion.
            regionBootstrap = new RegionBootstrap(this, beaconRegion);
            // In the library's layout syntax, m matches 0215 at bytes 2–3, the three i fields
            // become id1 (bytes 4–19), id2 (20–21) and id3 (22–23), p is the power byte at 24 and
            // d is a data field at byte 52.
            beaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24,d:52-52"));
            beaconManager.setBackgroundMode(false);
            // Waits 1000 ms between foreground scan cycles.
            beaconManager.setForegroundBetweenScanPeriod(1000);

            // Binding leads to onBeaconServiceConnect, which starts ranging.
            beaconManager.bind(this);
            crashResolver.start();
        }
    }

    @Override
    public void onDestroyView(){
        // Tears down scanning before the views are released, because the callbacks touch those
        // views and the list adapters.
        stopScanning();
        super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_beacon_battery, container, false);
        if (getActivity() instanceof ActivityMain) {
            this.activity = (ActivityMain) getActivity();
        }
        // This resolver is local and started here, separate from the crashResolver field that
        // stopScanning stops.
        BluetoothCrashResolver viewCrashResolver = new BluetoothCrashResolver(getActivity());
        viewCrashResolver.start();

        beaconListAdapter = new BeaconListAdapter2(getActivity(), this);
        reportAdapter = new OperationReportAdapter(getActivity());

        // Not cancelable, so the dialog stays up until the fetch or the scan dismisses it.
        progressDialog = new ProgressDialog(getActivity(), 0);
        progressDialog.setCancelable(false);

        listView = rootView.findViewById(android.R.id.list);
        listView.setFocusable(false);
        listView.setFocusableInTouchMode(false);
        listView.setClickable(false);

        RelativeLayout searchBar = rootView.findViewById(R.id.search_rl);
        searchBar.setVisibility(View.VISIBLE);

        backButton = rootView.findViewById(R.id.back_btn);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Scanning stops before SettingsFragment replaces this screen so no receiver or
                // ranging outlives it.
                stopScanning();
                androidx.fragment.app.Fragment fragment = new SettingsFragment();
                Bundle bundle = new Bundle();
                bundle.putBoolean("isLogin", true);
                fragment.setArguments(bundle);
                activity.showFragment("tab_e_identifier", fragment, false);
            }
        });
        fillingView = rootView.findViewById(R.id.filling_v);

        View viewChangeButton = rootView.findViewById(R.id.switch_btn);
        viewChangeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleViewMode();
            }
        });

        refreshButton = rootView.findViewById(R.id.refresh_btn);
        refreshButton.setVisibility(View.VISIBLE);
        fillingView.setVisibility(View.VISIBLE);
        // The refresh button starts a scan until toggleViewMode rewires it to reload reports.
        refreshButton.setOnClickListener(startScanListener);

        searchEditText = rootView.findViewById(R.id.search_et);
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Reads the whole field text rather than s, then clears the filter when the text
                // is empty or applies it otherwise. In beacon mode nothing happens while the
                // beacon list is empty.
                searchText = searchEditText.getText().toString();
                if (!searchText.equals(lastSearchText)) {
                    if (searchText.isEmpty()) {
                        if(viewMode == 0) {
                            if (beacons != null && !beacons.isEmpty()) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if(beaconListAdapter == null)
                                            beaconListAdapter = new BeaconListAdapter2(getActivity(), BeaconScanFragment.this);
                                        beaconListAdapter.clearFilter();
                                    }
                                });

                            }
                        }
                        else if(viewMode == 1){
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if(reportAdapter == null)
                                        reportAdapter = new OperationReportAdapter(getActivity());
                                    reportAdapter.clearFilter();
                                }
                            });
                        }
                    } else {
                        if(viewMode == 0) {
                            if (beacons != null && !beacons.isEmpty()) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if(beaconListAdapter == null)
                                            beaconListAdapter = new BeaconListAdapter2(getActivity(), BeaconScanFragment.this);
                                        beaconListAdapter.setFilter(searchText);
                                    }
                                });
                            }
                        }
                        else if(viewMode == 1){
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if(reportAdapter == null)
                                        reportAdapter = new OperationReportAdapter(getActivity());
                                    reportAdapter.setFilter(searchText);
                                }
                            });
                        }
                    }
                }
                // Updated on every call, so the comparison above always uses the previous text.
                lastSearchText = searchText;
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        searchEditText.setHint(R.string.beacon_filter_hint);

        ImageView searchClear = rootView.findViewById(R.id.search_clear_iv);
        searchClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting empty text goes through the watcher, which clears the active filter.
                searchEditText.setText("");
            }
        });

        // The list gets an empty adapter at once; FetchBeaconListTask fills it and then triggers
        // the first scan.
        listView.setAdapter(beaconListAdapter);
        new FetchBeaconListTask(this).execute();

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments is dereferenced here, so the fragment expects arguments to be set.
        Bundle bundle = getArguments();
        bundle.getBoolean("mode", false);

        // The tab bar is made visible whenever this screen is created.
        TabWidget tabWidget = ActivityMain.getTabWidget();
        if(tabWidget != null)
            tabWidget.setVisibility(View.VISIBLE);
    }

    /**
     * The beacon library uses this context for the consumer; it is the host activity, or null if
     * the host is not ActivityMain.
     */
    @Override
    public Context getApplicationContext() {
        return activity;
    }

    /**
     * Runs once the manager is bound and starts ranging all beacons in the region; a
     * RemoteException leaves ranging off.
     */
    @Override
    public void onBeaconServiceConnect() {
        try {
            beaconManager.startRangingBeaconsInRegion(beaconRegion);
            beaconManager.setRangeNotifier(this);
        } catch (RemoteException e) {
            return;
        }

    }

    /**
     * Returns false without binding; this class leaves all service binding to BeaconManager.bind.
     */
    @Override
    public boolean bindService(Intent intent, ServiceConnection serviceConnection, int flags) {
        return false;
    }

    @Override
    public void unbindService(ServiceConnection serviceConnection) {

    }

    @Override
    public void didDetermineStateForRegion(int state, Region region) {

    }

    /**
     * Restarts ranging whenever the bootstrap reports a beacon in the region, as long as a manager
     * exists.
     */
    @Override
    public void didEnterRegion(Region region) {
        if(beaconManager == null)
            return;
        try {
            beaconManager.startRangingBeaconsInRegion(beaconRegion);
            beaconManager.setRangeNotifier(this);
        } catch (RemoteException e) {

        }
    }

    /**
     * Stops ranging and always brings the refresh button and its spacer back, dismissing the
     * dialog on the UI thread; a Throwable does the same and then propagates.
     */
    @Override
    public void didExitRegion(Region region) {
        try {
            if(beaconManager != null)
                beaconManager.stopRangingBeaconsInRegion(beaconRegion);
        } catch (RemoteException e) {

        } catch (Throwable e){
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(progressDialog != null)
                        progressDialog.dismiss();
                    refreshButton.setVisibility(View.VISIBLE);
                    fillingView.setVisibility(View.VISIBLE);

                }
            });
            throw e;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(progressDialog != null)
                    progressDialog.dismiss();
                refreshButton.setVisibility(View.VISIBLE);
                fillingView.setVisibility(View.VISIBLE);

            }
        });

    }

    /**
     * Called for every ranging cycle while ranging is on, not only during the five-second window.
     * Nothing in this class clears the map, so a match run also sees readings from earlier runs.
     */
    @Override
    public void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region) {
        for(Beacon beacon :  beacons){
            // Keyed as uuid_major_minor
            try {
                scannedBeacons.put(beacon.getId1() + "_" + beacon.getId2() + "_" + beacon.getId3(),
                        new BeaconDevice(beacon));

            } catch (Exception e) {

            }
        }

    }

    /**
     * Does nothing on a device without a Bluetooth adapter; starting and stopping both use the
     * same callback instance.
     */
    private void setLeScanEnabled(boolean enabled) {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if (bluetoothAdapter == null) {

            return;
        }
        if (enabled) {
            bluetoothAdapter.startLeScan(leScanCallback);
        } else {
            bluetoothAdapter.stopLeScan(leScanCallback);
        }
    }

    /**
     * Undoes everything that startBluetoothMonitoring and setupBeaconManager set up and drops both
     * adapters. The fetch tasks and the text watcher rebuild adapters when they find them null.
     */
    private void stopScanning(){
        setLeScanEnabled(false);
        if(bluetoothReceiver != null)
            activity.unregisterReceiver(bluetoothReceiver);
        try {
            if(beaconManager != null) {
                beaconManager.stopRangingBeaconsInRegion(beaconRegion);
                beaconManager.unbind(this);
            }
        } catch (RemoteException e) {
        }
        if(beaconManager != null)
            beaconManager.unbind(this);
        // A stopScanTask still queued on the handler is not removed; when it runs, it finds the
        // null manager and only stops the BLE scan and dismisses the dialog.
        beaconRegion = null;
        beaconManager = null;
        if(regionBootstrap != null)
            regionBootstrap.disable();
        regionBootstrap = null;
        bluetoothReceiver = null;
        if(crashResolver != null)
            crashResolver.stop();
        crashResolver = null;
        beaconListAdapter = null;
        reportAdapter = null;
    }

    /**
     * Dismisses any open report dialog first, so only one is shown and reportDialog always points
     * at it.
     */
    @Override
    public void onReportClick(BeaconItem beacon) {
        if(reportDialog != null){
            reportDialog.dismiss();
            reportDialog = null;
        }
        reportDialog = new BeaconReportDialog(getActivity(), beacon);
        reportDialog.show();
    }


    /**
     * Only the report list opens a detail dialog, for the report at the tapped position; taps in
     * beacon mode are ignored.
     */
    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        if(viewMode == 1){
            if(reportDetailDialog != null)
                reportDetailDialog.dismiss();
            reportDetailDialog = new BeaconReportDetailDialog(getActivity(), reportAdapter.getItem(position));
            reportDetailDialog.show();
        }
    }

    @Override
    public boolean isNavigationLocked() {
        return false;
    }

    /**
     * Switches on the mode being left. Leaving mode 1 rewires refresh to scanning, restarts
     * monitoring and refetches the beacon list, which may start a scan. Leaving mode 0 rewires
     * refresh to report loading and fetches reports.
     */
    private void toggleViewMode(){
        switch (viewMode){
            case 1:
                refreshButton.setVisibility(View.VISIBLE);
                fillingView.setVisibility(View.VISIBLE);
                refreshButton.setOnClickListener(startScanListener);
                startBluetoothMonitoring();
                listView.setAdapter(beaconListAdapter);
                new FetchBeaconListTask(this).execute();
                break;
            case 0:
                refreshButton.setVisibility(View.VISIBLE);
                fillingView.setVisibility(View.VISIBLE);
                refreshButton.setOnClickListener(loadReportsListener);
                listView.setAdapter(reportAdapter);
                new FetchReportListTask(this).execute();
                break;


        }
        // Keeps the mode in 0..1: (0 + 1) % 2 = 1 and (1 + 1) % 2 = 0.
        viewMode = (viewMode + 1)%2;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only request code 152 with RESULT_OK is handled, and only while a report dialog is open;
        // the image comes from the "data" extra as a Bitmap.
        if (requestCode == 152  && resultCode == ActivityMain.RESULT_OK && reportDialog != null) {
            Bundle extras = data.getExtras();

            if (extras != null) {
                Bitmap imageBitmap = (Bitmap) extras.get("data");
                reportDialog.addCapture(imageBitmap);
            }

        }
    }

}
