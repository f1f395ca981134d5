/*
 * Binds the device passed as a JSON "device" argument to entries of the list returned by
 * CloudApi.getDeviceList. onCreate parses the argument, and onCreateView wires the views and
 * starts DeviceListTask. Tapping a row builds a comma-joined id list and opens a confirmation
 * dialog whose OK listener, BoxBindClickListener or BeaconBindClickListener, runs BindDeviceTask.
 * A successful bind either moves to DeviceListFragment or reloads both the bound device and the
 * list. The add view opens an activation-code dialog that runs ActivateDeviceTask and reloads the
 * list on success; each task's onPostExecute returns early once its weakly held fragment is gone.
 */
package com.pelvinor.cloud.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TabWidget;
import android.widget.TextView;

import com.pelvinor.cloud.ActivityMain;
import com.pelvinor.cloud.R;
import com.pelvinor.cloud.base.BaseMainFragment;
import com.pelvinor.cloud.beacon.DeviceResponse;
import com.pelvinor.cloud.beacon.DeviceResponse.DeviceItem;
import com.pelvinor.cloud.customview.MessageDialog;
import com.pelvinor.cloud.customview.adapter.DeviceListAdapter;
import com.pelvinor.cloud.utilities.CloudApi;
import com.pelvinor.cloud.utilities.StorageUtils;
import com.pelvinor.cloud.utilities.response.test.ActivateResponse;
import com.pelvinor.cloud.utilities.response.test.DeviceDetailResponse;
import com.pelvinor.cloud.utilities.response.test.DeviceDetailResponse.DeviceDetail;
import com.pelvinor.cloud.utilities.response.test.MaintainResponse;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class BindDeviceFragment extends BaseMainFragment
        implements AdapterView.OnItemClickListener {
    /**
     * Fetches the device list off the UI thread and swaps it into the list view; the progress bar
     * is shown before the request and hidden afterwards whatever the outcome.
     */
    private static class DeviceListTask extends AsyncTask<Integer, Integer, DeviceResponse> {
        /**
         * Weak reference, so a running task does not keep the fragment alive; each callback checks
         * get() before touching views.
         */
        private final WeakReference<BindDeviceFragment> fragmentRef;

        DeviceListTask(BindDeviceFragment fragment) {
            this.fragmentRef = new WeakReference<BindDeviceFragment>(fragment);
        }

        @Override
        protected void onPreExecute() {
            BindDeviceFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return;
            }

            // progressBar stays null until onCreateView finds it, and the back button toggle
            // shares that check; the back button is hidden during loading and restored in
            // onPostExecute.
            if (fragment.progressBar != null) {
                fragment.progressBar.setVisibility(View.VISIBLE);
                fragment.backButton.setVisibility(View.GONE);
            }
        }

        @Override
        protected DeviceResponse doInBackground(Integer... params) {
            BindDeviceFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return null;
            }

            // A null result reaches onPostExecute, which then skips both the list update and the
            // error display and only hides the progress bar.
            return CloudApi.getDeviceList(fragment.getActivity());
        }

        @Override
        protected void onPostExecute(DeviceResponse devicesResponse) {
            BindDeviceFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return;
            }

            if ((devicesResponse != null) && (devicesResponse.isSuccess())) {
                // The adapter is rebuilt only when the item count differs from lastDeviceCount or
                // a bind has set pendingResume. For example, with lastDeviceCount 3, a result of 3
                // items and pendingResume false leaves the shown list as it is, while a result of
                // 4 items replaces it and stores 4.
                if (devicesResponse.devices.items.size() != fragment.lastDeviceCount
                        || fragment.mainActivity.pendingResume) {
                    fragment.devices = devicesResponse.devices.items;
                    fragment.deviceAdapter = new DeviceListAdapter(fragment.mainActivity, fragment.devices, fragment.device.type);
                    fragment.deviceListView.setAdapter(fragment.deviceAdapter);
                    // Clearing the flag and recording the new count makes the next result of the
                    // same size a no-op again.
                    fragment.mainActivity.pendingResume = false;
                    fragment.lastDeviceCount = fragment.devices.size();
                }
            } else if ((devicesResponse != null)) {
                // A response that arrived but reports failure shows its own error, and the current
                // list stays on screen.
                devicesResponse.showError(fragment.mainActivity);
            }

            if (fragment.progressBar != null) {
                fragment.progressBar.setVisibility(View.GONE);
                fragment.backButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Creates a new task on each call because an AsyncTask instance can be executed only once.
     */
    private void loadDevices() {
        DeviceListTask task = new DeviceListTask(this);
        task.execute();
    }

    // setup for list view
    private int lastDeviceCount = 0;
    /**
     * Starts as an empty list in onCreateView and is replaced wholesale by DeviceListTask.
     */
    private List<DeviceItem> devices;
    private ListView deviceListView;
    private DeviceListAdapter deviceAdapter;
    // email
    private String email;

    // device
    DeviceDetail device = null;
    // loading
    private ProgressBar progressBar = null;
    private Button backButton = null;
    // text view for attached message view
    private TextView bindInfoMsg = null;
    /**
     * Shared status line for bind and activation results; each message hides itself after 5000 ms,
     * and tapping it hides it at once.
     */
    private TextView unbindMsgView = null;

    /**
     * An API thread that sends the bind request.
     */
    static class BindDeviceTask extends AsyncTask<String, Integer, MaintainResponse> {
        private final WeakReference<BindDeviceFragment> fragmentRef;

        BindDeviceTask(BindDeviceFragment fragment) {
            this.fragmentRef = new WeakReference<BindDeviceFragment>(fragment);
        }

        @Override
        protected MaintainResponse doInBackground(String... extraInfo) {

            // The arguments arrive as id list, MAC address, device id, the order both dialog
            // listeners use. The fragment is not consulted here, so the request is still sent if
            // the screen has closed.
            return CloudApi.maintainDevice(extraInfo[0], extraInfo[1], extraInfo[2]);

        }

        @Override
        protected void onPostExecute(MaintainResponse response) {
            // if the fragment is gone, do nothing
            if (fragmentRef.get() == null) {
                return;
            }

            // A null response also takes the failure branch below, but it skips response.alert.
            if (response != null && response.isRequestSuccessful()) {
                // When the bound device has type "i", the flow leaves this screen:
                // DeviceListFragment, flagged with is_bind true, is handed to
                // mainActivity.showFragment under "tab_b_identifier".
                if (fragmentRef.get().device.type.equals("i")) {
                    androidx.fragment.app.Fragment fragment = new DeviceListFragment();
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("is_bind", true);
                    fragment.setArguments(bundle);

                    fragmentRef.get().mainActivity.showFragment("tab_b_identifier", fragment, false);
                } else {
                    // For any other type the fragment stays, shows a success line and refreshes
                    // its own state.
                    fragmentRef.get().unbindMsgView.setText(R.string.b_success_msg);
                    fragmentRef.get().unbindMsgView.setVisibility(View.VISIBLE);
                    // auto hide after 5 seconds
                    Handler handler = new Handler();
                    // The Handler is created in onPostExecute, which runs on the UI thread, so the
                    // delayed hide also runs there 5000 ms later.
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            // hide message, unless the screen is gone
                            if (fragmentRef.get() != null)
                                fragmentRef.get().unbindMsgView.setVisibility(View.GONE);
                        }
                    }, 5000);
                    // update current bound devices
                    new DeviceDetailTask(fragmentRef.get()).execute();
                    // refresh all beacons; the bound one leaves the list though the count stays
                    fragmentRef.get().mainActivity.pendingResume = true;
                    // pendingResume makes DeviceListTask rebuild the adapter even when the count
                    // is unchanged. DeviceDetailTask runs alongside and reloads device, whose
                    // ibeaconId the next tap joins onto.
                    new DeviceListTask(fragmentRef.get()).execute();
                }
            } else {
                // On failure the current list and device stay as they are.
                fragmentRef.get().unbindMsgView.setText(R.string.b_not_success_msg);
                fragmentRef.get().unbindMsgView.setVisibility(View.VISIBLE);
                // auto hide after 5 seconds
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        // hide message, unless the screen is gone
                        if (fragmentRef.get() != null)
                            fragmentRef.get().unbindMsgView.setVisibility(View.GONE);
                    }
                }, 5000);

                // Only a response object can describe its own error; with null, only the generic
                // line above is shown.
                if (response != null)
                    response.alert(fragmentRef.get().mainActivity);
            }
        }
    }

    /**
     * Reloads the bound device's detail, so id lists built later start from its current ibeaconId.
     */
    private static class DeviceDetailTask extends AsyncTask<Integer, Integer, DeviceDetailResponse> {
        private final WeakReference<BindDeviceFragment> fragmentRef;

        DeviceDetailTask(BindDeviceFragment fragment) {
            this.fragmentRef = new WeakReference<BindDeviceFragment>(fragment);
        }

        @Override
        protected DeviceDetailResponse doInBackground(Integer... params) {
            BindDeviceFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return null;
            }

            // device.id is read when the task runs, so it uses whatever device is current at that
            // moment.
            return CloudApi.getDeviceDetail(fragment.getActivity(), fragment.device.id);

        }

        @Override
        protected void onPostExecute(DeviceDetailResponse deviceResponse) {
            BindDeviceFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return;
            }

            if ((deviceResponse != null) && (deviceResponse.isValid())) {
                // Only the first entry of the returned detail list is kept, and it replaces device
                // wholesale.
                fragment.device = deviceResponse.device.get(0);
            } else if ((deviceResponse != null)) {
                // An invalid reply raises an alert and keeps the previous device.
                deviceResponse.alert(fragment.mainActivity);
            }
        }
    }

    /**
     * Public no-argument constructor, as the Android framework re-creates fragments through it;
     * the real state comes from the arguments.
     */
    public BindDeviceFragment() {
    }

    @Override
    public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
        // deviceAdapter is replaced by DeviceListTask on each accepted load, so position indexes
        // the list currently shown.
        final DeviceItem item = deviceAdapter.getItem(position);
        String ids;
        // A tapped item of type "i" has its id appended to the bound device's id list, and the
        // request targets the bound device. Any other item gets the device's list appended to its
        // own, and the request targets the tapped item.
        if (item.deviceType.equals("i")) {

            // assign new bound ibeacon
            if (device.ibeaconId.length() <= 0) {
                ids = item.ibeaconId;
            } else {
                // Example: device ibeaconId "A" and item ibeaconId "B" give "A,B"; with an empty
                // device id, "B" is sent alone.
                ids = device.ibeaconId + "," + item.ibeaconId;
            }
            // ask for confirmation before binding
            final MessageDialog messageDialog = new MessageDialog(this.getActivity(),
                    4);
            // set message
            messageDialog.setMessage(R.string.bind_msg);
            // OK sends the joined ids with the bound device's own MAC and id. The same dialog is
            // passed twice, once as the listener's enclosing instance and once as the dialog to
            // dismiss.
            messageDialog.setOkButton(R.string.b_ok_msg,
                    new BoxBindClickListener(this, messageDialog, ids, messageDialog));
            // Cancel runs the inherited handling and then dismisses the dialog explicitly; no
            // request is sent.
            messageDialog.setCancelButton(R.string.b_nok_msg,
                    messageDialog.new DismissClickListener() {
                        @Override
                        public void onClick(View v) {
                            super.onClick(v);
                            messageDialog.dismiss();
                        }
                    });
            // show dialog to notify
            messageDialog.show();
        } else {
            // get previous bound ibeacon
            if (item.ibeaconId.length() <= 0) {
                // The order is reversed here: item ibeaconId "X" with device "B" gives "X,B", and
                // an empty item id sends the device's list unchanged.
                ids = device.ibeaconId;
            } else {
                ids = item.ibeaconId + "," + device.ibeaconId;
            }

            final MessageDialog messageDialog = new MessageDialog(this.getActivity(),
                    4);
            // set message
            messageDialog.setMessage(R.string.bind_msg);
            // The request carries the tapped item's MAC and device id, not those of the device
            // passed in.
            messageDialog.setOkButton(R.string.b_ok_msg,
                    new BeaconBindClickListener(this, messageDialog, ids, item.macAddress, item.deviceId));
            messageDialog.setCancelButton(R.string.b_nok_msg,
                    messageDialog.new DismissClickListener() {
                        @Override
                        public void onClick(View v) {
                            super.onClick(v);
                            messageDialog.dismiss();
                        }
                    });
            // show dialog to notify
            messageDialog.show();
        }
    }

    private void hideKeyboard(View view) {
        InputMethodManager inputMgr = (InputMethodManager) getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        // getSystemService can return null, in which case the keyboard is left as it is.
        if (inputMgr != null) {
            inputMgr.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read once here and later sent together with each activation code.
        email = StorageUtils.getPreference(this.getActivity(), "email",
                "GenInfo");
        // init variable
        // check the arguments
        Bundle args = getArguments();
        String serialDevice = "";
        if (args != null) {
            // The argument is a DeviceDetail serialised as JSON. If it is missing or empty, device
            // stays null, and onCreateView then leaves the screen.
            serialDevice = args.getString("device", "");
        }

        if (serialDevice != null && serialDevice.length() > 0) {
            device = (new com.google.gson.Gson()).fromJson(serialDevice, DeviceDetail.class);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.bind_device, container, false);
        devices = new ArrayList<DeviceItem>();
        deviceListView = (ListView) view.findViewById(R.id.device_lv);
        deviceListView.setOnItemClickListener(this);

        progressBar = (ProgressBar) view.findViewById(R.id.progressbar);
        backButton = (Button) view.findViewById(R.id.back_btn);

        // if no device info, go back
        if (device == null) {
            // Without a device, no listeners are wired and no load starts; the inflated view is
            // still returned.
            mainActivity.popFragment();
            return view;
        }

        TextView navBar = (TextView) view.findViewById(R.id.nav_bar);
        if (device.type.equals("i")) {
            // box detail nav bar
            navBar.setText(R.string.b_box_page_title);
        } else {
            navBar.setText(R.string.b_beacon_page_title);
        }

        // This adapter wraps the empty list and is not attached to deviceListView. The list view
        // gets an adapter only when DeviceListTask returns a count different from lastDeviceCount,
        // which starts at 0.
        deviceAdapter = new DeviceListAdapter(mainActivity, devices, device.type);

        unbindMsgView = (TextView) view.findViewById(R.id.unbind_msg_tv);
        unbindMsgView.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                unbindMsgView.setVisibility(View.GONE);
            }
        });

        View addActivation = view.findViewById(R.id.add);
        addActivation.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                hideKeyboard(v);

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                // Get the layout inflater
                LinearLayout dialogView = (LinearLayout) getActivity().getLayoutInflater().inflate(
                        R.layout.activation_dialog, container, false);

                // Inflate and set the layout for the dialog
                builder.setView(dialogView);
                final EditText text = (EditText) dialogView.findViewById(R.id.activate_code_et);
                // The positive slot carries the cancel label and only closes the dialog; the
                // negative slot carries the OK label and starts activation.
                builder.setPositiveButton(R.string.b_nok_msg, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        hideKeyboard(text);
                        dialog.dismiss();
                    }
                });
                builder.setNegativeButton(R.string.b_ok_msg, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // The code and the stored email are passed in that order, matching
                        // params[0] and params[1] in ActivateDeviceTask.
                        ActivateDeviceTask task = new ActivateDeviceTask(BindDeviceFragment.this);
                        task.execute(text.getText().toString(), email);
                        hideKeyboard(text);
                        dialog.dismiss();
                    }
                });

                Dialog dialog = builder.create();
                // The dialog is given a transparent background and shown only when it has a
                // window.
                if (dialog.getWindow() != null) {
                    dialog.getWindow().setBackgroundDrawable(
                            new ColorDrawable(androidx.core.content.ContextCompat.getColor(getActivity(), android.R.color.transparent)));
                    dialog.show();
                }
            }
        });

        bindInfoMsg = (TextView) view.findViewById(R.id.bind_info_msg);
        bindInfoMsg.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                bindInfoMsg.setVisibility(View.GONE);
            }
        });

        backButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
               mainActivity.popFragment();
            }
        });

        // Forces the tab bar visible while this screen is up.
        TabWidget tabWidget = ActivityMain.getTabWidget();
        if (tabWidget != null) {
            tabWidget.setVisibility(View.VISIBLE);
        }

        // First load; the rows appear when DeviceListTask finishes.
        loadDevices();

        return view;
    }

    /**
     * Sends an activation code with the user's email. On success the list is reloaded; otherwise a
     * failure line appears for 5000 ms.
     */
    private static class ActivateDeviceTask extends AsyncTask<String, Integer, ActivateResponse> {
        private final WeakReference<BindDeviceFragment> fragmentRef;

        ActivateDeviceTask(BindDeviceFragment fragment) {
            this.fragmentRef = new WeakReference<BindDeviceFragment>(fragment);
        }

        @Override
        protected ActivateResponse doInBackground(String... params) {
            String activationCode = params[0];
            String email = params[1];
            return CloudApi.activateWithDevice(activationCode, email);
        }

        @Override
        protected void onPostExecute(ActivateResponse activateResponse) {
            BindDeviceFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return;
            }

            fragment.progressBar.setVisibility(View.GONE);
            if (activateResponse != null) {
                if (activateResponse.isSuccessful()) {
                    // pendingResume is not set here, so loadDevices replaces the list only if the
                    // returned count differs from lastDeviceCount.
                    fragment.loadDevices();
                } else {
                    fragment.unbindMsgView.setText(R.string.activate_fail_msg);
                    fragment.unbindMsgView.setVisibility(View.VISIBLE);
                    // auto hide after 5 seconds
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            // hide message, unless the screen is gone
                            if (fragmentRef.get() != null)
                                fragmentRef.get().unbindMsgView.setVisibility(View.GONE);
                        }
                    }, 5000);
                }
            } else {
                // A null response gets the same failure line, with no detail from the server.
                fragment.unbindMsgView.setText(R.string.activate_fail_msg);
                fragment.unbindMsgView.setVisibility(View.VISIBLE);
                // auto hide after 5 seconds
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        // hide message, unless the screen is gone
                        if (fragmentRef.get() != null)
                            fragmentRef.get().unbindMsgView.setVisibility(View.GONE);
                    }
                }, 5000);
            }
        }
    }
}
