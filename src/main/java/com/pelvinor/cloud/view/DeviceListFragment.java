/*
 * Shows the account's devices in a list fetched in the background, narrows it by description as
 * the user types, and lets the user add a device by entering an activation code. onCreate builds a
 * non-cancellable progress dialog and reads the stored email, and onCreateView wires the views
 * through setupViews before starting LoadDevicesTask, whose result can replace devices and the
 * list adapter. Each text change may start a SearchTask that builds filteredDevices off the main
 * thread, and the filtering flag decides which of the two lists onListItemClick indexes into. A
 * successful ActivateTask reloads the list, while a failed one shows errorText. Every task holds
 * the fragment through a WeakReference and checks it before touching the fragment.
 */
package com.pelvinor.cloud.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabWidget;
import android.widget.TextView;

import com.pelvinor.cloud.ActivityMain;
import com.pelvinor.cloud.R;
import com.pelvinor.cloud.base.BaseMainDialogFragment;
import com.pelvinor.cloud.beacon.DeviceResponse;
import com.pelvinor.cloud.customview.adapter.DeviceArrayAdapter;
import com.pelvinor.cloud.utilities.CloudApi;
import com.pelvinor.cloud.utilities.response.test.ActivateResponse;
import com.pelvinor.cloud.utilities.StorageUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class DeviceListFragment extends BaseMainDialogFragment {

    /**
     * Created in onCreate and shared by LoadDevicesTask and ActivateTask, which show it before
     * their request and dismiss it afterwards; it is not cancellable, so the user cannot close it
     * while a request runs.
     */
    private ProgressDialog progressDialog;
    private EditText searchEditText;
    private TextView unbindMsgView;
    private TextView errorText;
    private DeviceArrayAdapter adapter;
    /**
     * Full list from the last load that rebuilt the adapter; it starts empty, so a search before
     * the first load matches nothing. SearchTask reads it from its worker thread.
     */
    private List<DeviceResponse.DeviceItem> devices = new ArrayList<>();
    /**
     * Null until the first search finishes; onListItemClick indexes into it while filtering is
     * true.
     */
    private List<DeviceResponse.DeviceItem> filteredDevices;
    /**
     * Latest search started from the text watcher, kept so it can be cancelled when the query
     * changes or becomes empty.
     */
    private SearchTask searchTask;
    /**
     * Read once in onCreate and sent as the second argument of ActivateTask.
     */
    private String email;

    /**
     * True while the search box holds text, so a clicked position refers to filteredDevices rather
     * than devices.
     */
    private boolean filtering = false;
    /**
     * Set from the "is_bind" argument; whichever of setupViews or onResume shows the message
     * resets it, so the message appears once.
     */
    private boolean showSuccessMsg = false;

    /**
     * lastQuery holds the text seen by the previous change event, so an event whose text matches
     * it starts no new search.
     */
    private String query = "";
    private String lastQuery = "";

    /**
     * Item count after the last non-empty successful load. With 3 devices loaded and 3 returned
     * again, the adapter and search text stay as they are; 4 returned rebuilds the list.
     */
    private int lastDeviceCount = 0;

    public DeviceListFragment() {
        unbindMsgView = null;

    }

    /**
     * Fetches the device list through CloudApi with the fragment's activity, showing the shared
     * progress dialog around the request.
     */
    private static class LoadDevicesTask extends AsyncTask<Integer, Integer, DeviceResponse> {

        private final WeakReference<DeviceListFragment> fragmentRef;

        LoadDevicesTask(DeviceListFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected DeviceResponse doInBackground(Integer... params) {
            if (fragmentRef.get() == null) {
                return null;
            }
            return CloudApi.getDeviceList(fragmentRef.get().getActivity());
        }

        @Override
        protected void onPreExecute() {
            if (fragmentRef.get() == null) {
                return;
            }
            if (fragmentRef.get().progressDialog != null) {
                fragmentRef.get().progressDialog.setMessage("Retrieving Device List ... ");
                fragmentRef.get().progressDialog.show();
            }
        }

        @Override
        protected void onPostExecute(DeviceResponse deviceResponse) {
            if (fragmentRef.get() == null) {
                return;
            }
            if (fragmentRef.get().progressDialog != null) {
                fragmentRef.get().progressDialog.dismiss();
            }
            if (deviceResponse != null && deviceResponse.isSuccess()) {
                if (deviceResponse.devices != null && deviceResponse.devices.items != null && deviceResponse.devices.items.size() > 0) {

                    // The list is rebuilt only when the count changed or the activity has
                    // pendingResume set; that flag is cleared after the rebuild so later loads
                    // fall back to comparing counts.
                    if (deviceResponse.devices.items.size() != fragmentRef.get().lastDeviceCount || fragmentRef.get().mainActivity.pendingResume) {
                        // resets the text
                        fragmentRef.get().searchEditText.setText("");
                        fragmentRef.get().devices = deviceResponse.devices.items;
                        fragmentRef.get().adapter = new DeviceArrayAdapter(fragmentRef.get().mainActivity, fragmentRef.get().devices, null);
                        fragmentRef.get().setListAdapter(fragmentRef.get().adapter);
                        fragmentRef.get().adapter.notifyDataSetChanged();

                        fragmentRef.get().mainActivity.pendingResume = false;
                    }

                    // When the list was not rebuilt, devices still has the same size as the new
                    // result, so this stores the new count either way.
                    fragmentRef.get().lastDeviceCount = fragmentRef.get().devices.size();
                } else {
                    // An empty or missing item list shows an empty adapter but leaves devices and
                    // lastDeviceCount at their previous values.
                    fragmentRef.get().adapter = new DeviceArrayAdapter(fragmentRef.get().mainActivity, new ArrayList<DeviceResponse.DeviceItem>(), null);
                    fragmentRef.get().setListAdapter(fragmentRef.get().adapter);
                    fragmentRef.get().adapter.notifyDataSetChanged();
                }
            } else if (deviceResponse != null) {
                deviceResponse.showError(fragmentRef.get().mainActivity);
            }
        }
    }

    /**
     * Filters by case-insensitive substring of the description, so the query "Kit" matches
     * "kitchen sensor". Lowercasing with Locale.ENGLISH keeps the match independent of the
     * device's language settings.
     */
    private static class SearchTask extends AsyncTask<String, Integer, List<DeviceResponse.DeviceItem>> {
        private final WeakReference<DeviceListFragment> fragmentRef;

        SearchTask(DeviceListFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected List<DeviceResponse.DeviceItem> doInBackground(String... query) {

            if (fragmentRef.get() == null) {
                return null;
            }

            // each search fills its own list; the list shown and clicked is replaced on the main thread
            List<DeviceResponse.DeviceItem> filteredDevices = new ArrayList<>();

            String q = query[0].toLowerCase(Locale.ENGLISH);
            for (DeviceResponse.DeviceItem d : fragmentRef.get().devices) {
                if (d.description.toLowerCase(Locale.ENGLISH).contains(q)) {
                    filteredDevices.add(d);
                }
            }

            return filteredDevices;
        }

        @Override
        protected void onPostExecute(List<DeviceResponse.DeviceItem> filteredDevices) {

            if (fragmentRef.get() == null){
                return;
            }

            // The result gets its own adapter and the field adapter is left alone, so clearing the
            // query can restore the full-list adapter without rebuilding it.
            fragmentRef.get().filteredDevices = filteredDevices;
            DeviceArrayAdapter adapter = new DeviceArrayAdapter(fragmentRef.get().mainActivity, filteredDevices, null);
            fragmentRef.get().setListAdapter(adapter);
        }
    }

    /**
     * Used after a successful activation to refresh the list; a changed device count then rebuilds
     * it.
     */
    private void loadDevices() {
        new LoadDevicesTask(this).execute();
    }

    /**
     * Sends the activation code as params[0] and the stored email as params[1].
     */
    private static class ActivateTask extends AsyncTask<String, Integer, ActivateResponse> {

        private final WeakReference<DeviceListFragment> fragmentRef;

        ActivateTask(DeviceListFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected ActivateResponse doInBackground(String... params) {
            return CloudApi.activateWithDevice(params[0], params[1]);
        }

        @Override
        protected void onPreExecute() {
            if (fragmentRef.get() == null) {
                return;
            }
            if (fragmentRef.get().progressDialog != null) {
                fragmentRef.get().progressDialog.setMessage("Activating ...");
                fragmentRef.get().progressDialog.show();
            }
        }

        @Override
        protected void onPostExecute(ActivateResponse activateResponse) {

            if (fragmentRef.get() == null) {
                return;
            }

            ProgressDialog progressDialog =  fragmentRef.get().progressDialog;

            if(progressDialog != null){
                progressDialog.dismiss();
            }
            // A null response only dismisses the dialog; no message is shown.
            if (activateResponse != null){
                if (activateResponse.isSuccessful()) {
                    fragmentRef.get().loadDevices();
                } else {
                    fragmentRef.get().errorText.setText(R.string.activate_fail_msg);
                    fragmentRef.get().errorText.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Hides the keyboard opened for the search field when the fragment leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();

        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if  (imm  != null) {
            imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (showSuccessMsg && unbindMsgView != null) {
            unbindMsgView.setText(R.string.b_success_msg);
            unbindMsgView.setVisibility(View.VISIBLE);

            // Hides the message again after 5000 ms.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    unbindMsgView.setVisibility(View.GONE);
                }
            }, 5000);

            showSuccessMsg = false;
        }
    }

    /**
     * The progress dialog must exist before onCreateView starts LoadDevicesTask, whose
     * onPreExecute shows it. The email comes from the "email" key of the "GenInfo" preferences.
     */
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        progressDialog = new ProgressDialog(getActivity(), 0);
        progressDialog.setCancelable(false);

        email = StorageUtils.getPreference(getActivity(), "email", "GenInfo");
    }

    /**
     * Uses the window token of the given view, so it works for the dialog's code field as well as
     * views in the fragment.
     */
    private void hideKeyboard(View v){
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    /**
     * Must run before any load finishes, because LoadDevicesTask.onPostExecute clears
     * searchEditText.
     */
    private void setupViews(View v) {

        Button backBtn = v.findViewById(R.id.back_btn);
        backBtn.setVisibility(View.GONE);

        searchEditText = v.findViewById(R.id.search_et);
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                query = searchEditText.getText().toString();

                // if the current query has not been searched before
                if (!query.equals(lastQuery)) {

                    // if the new query contains zero characters
                    // just show the original list
                    if (query.isEmpty()) {
                        filtering = false;
                        // a search still running must not replace the whole list shown now
                        if (searchTask != null) {
                            searchTask.cancel(true);
                        }
                        if (devices != null && !devices.isEmpty()) {
                            // Adapter is still null if no load has rebuilt the list yet, so one is
                            // made over the current devices.
                            if (adapter == null) {
                                adapter = new DeviceArrayAdapter(mainActivity, devices, null);
                            }
                            setListAdapter(adapter);
                        }
                    }
                    // else
                    // delegate the search task to a background worker (AsyncTask)
                    else {
                        filtering = true;

                        // if there is a previous search task and it is still running
                        // cancel it
                        if (searchTask != null && searchTask.getStatus() != AsyncTask.Status.FINISHED) {
                            searchTask.cancel(true);
                        }

                        searchTask = new SearchTask(DeviceListFragment.this);
                        searchTask.execute(query);
                    }
                }
                // Updated on every event, including skipped ones, so the next comparison is
                // against the text just seen.
                lastQuery = query;
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        unbindMsgView = v.findViewById(R.id.unbind_msg_tv);
        unbindMsgView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                unbindMsgView.setVisibility(View.GONE);
            }
        });

        if (showSuccessMsg) {
            unbindMsgView.setText(R.string.b_success_msg);
            unbindMsgView.setVisibility(View.VISIBLE);

            // Same five-second hide as in onResume, for when the message is shown while the views
            // are being set up.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    unbindMsgView.setVisibility(View.GONE);
                }
            }, 5000);

            showSuccessMsg = false;
        }

        ImageView searchClearBtn = v.findViewById(R.id.search_clear_iv);
        searchClearBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing the field goes through the text watcher, which restores the full list.
                searchEditText.setText("");
            }
        });

        errorText = v.findViewById(R.id.err_msg_tv);
        errorText.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                errorText.setVisibility(View.GONE);
            }
        });

        // Opens a dialog asking for an activation code; the keyboard is hidden first so it does
        // not cover the dialog.
        v.findViewById(R.id.add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                hideKeyboard(v);

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                LinearLayout viewGroup = (LinearLayout) getActivity().getLayoutInflater()
                        .inflate(R.layout.activation_dialog, null, false);
                builder.setView(viewGroup);
                final EditText codeEdit = viewGroup.findViewById(R.id.activate_code_et);

                // The positive button carries the "Cancel" label, and it only hides the keyboard
                // and closes the dialog.
                builder.setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        hideKeyboard(codeEdit);
                        dialog.dismiss();
                    }
                });
                builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // The code is sent as typed, including when it is empty; the result
                        // reloads the list or shows errorText.
                        new ActivateTask(DeviceListFragment.this).execute(codeEdit.getText().toString(), email);

                        hideKeyboard(codeEdit);
                        dialog.dismiss();
                    }
                });
                Dialog dialog = builder.create();
                if (dialog.getWindow() != null) {
                    // The transparent window background lets the inflated layout's own background
                    // show.
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(androidx.core.content.ContextCompat.getColor(getActivity(), android.R.color.transparent)));
                }
                dialog.show();

                return;
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View v = inflater.inflate(R.layout.device, container, false);

        Bundle args = getArguments();
        if (args != null) {
            args.getBoolean("mode", false);
        }

        // Only the "is_bind" argument affects what the fragment does; when it is true, setupViews
        // shows the success message.
        showSuccessMsg = ((getArguments() != null) && args.getBoolean("is_bind", false));

        // The tab widget comes from a static getter and may be null, hence the check.
        TabWidget tw = ActivityMain.getTabWidget();
        if (tw != null) {
            tw.setVisibility(View.VISIBLE);
        }

        setupViews(v);

        // Each new view starts a fresh load, so returning to the fragment refreshes the list.
        new LoadDevicesTask(this).execute();

        return v;
    }

    /**
     * The list view exists only once the view has been created, so the scroll listener is attached
     * here rather than in onCreateView.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // dismiss the keyboard while the list is scrolling
        getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                //The keyboard hides if the user scrolls the list
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {

                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
    }

    /**
     * The position refers to whichever list the current adapter shows, so filtering picks between
     * filteredDevices and devices. The chosen device's description and deviceId go to
     * ChildFragment under the keys "device" and "id".
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {

        DeviceResponse.DeviceItem device;
        if (filtering) {
            device = filteredDevices.get(position);
        } else {
            device = devices.get(position);
        }

        androidx.fragment.app.Fragment deviceChildFragment = new ChildFragment();
        Bundle args = new Bundle();
        args.putString("device", device.description);
        args.putString("id", device.deviceId);
        deviceChildFragment.setArguments(args);
        mainActivity.showFragment("tab_b_identifier", deviceChildFragment,true);
    }
}
