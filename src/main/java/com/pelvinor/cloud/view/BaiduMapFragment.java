/*
 * Lets the user pick places on a Baidu map shown in a WebView page (map.html) and saves them as
 * one '|'-separated coordinate string. Creating the view reads the previous string from the
 * arguments, redraws its markers through MarkerRestoreTask and marks the device position through
 * MyLocationTask. Typing runs SearchTask and fills a result list whose items add markers. Points
 * added here collect in selectedCoords and restored ones in location, and markerCount tracks both,
 * including adds and removals the page reports through JsBridge. Saving converts the new points in
 * SaveLocationTask, stores the result under the "loc" preference and goes back; isNavigationLocked
 * instead opens the upload preview or the media details screen.
 */
package com.pelvinor.cloud.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TabWidget;

import com.pelvinor.cloud.ActivityMain;
import com.pelvinor.cloud.R;
import com.pelvinor.cloud.base.BaseMainFragment;
import com.pelvinor.cloud.beacon.MapMarker;
import com.pelvinor.cloud.beacon.Profile;
import com.pelvinor.cloud.customview.MessageDialog;
import com.pelvinor.cloud.customview.adapter.LocationAdapter;
import com.pelvinor.cloud.utilities.response.PlaceSearchResponse;
import com.pelvinor.cloud.utilities.CloudApi;
import com.pelvinor.cloud.utilities.CoordinateTransform;
import com.pelvinor.cloud.utilities.DialogHelper;
import com.pelvinor.cloud.utilities.StorageUtils;
import androidx.fragment.app.Fragment;
import com.google.gson.Gson;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class BaiduMapFragment extends BaseMainFragment {
    private WebView mapView;
    private ProgressBar progressBar;
    /**
     * Places passed in under "loc": entries joined by '|', each either 'lat:lng' or free address
     * text. They are redrawn as markers and prefixed unchanged to the saved result. The field is
     * null if the argument is missing.
     */
    private String location = "";
    /**
     * Points added in this session, as 'lat:lng' pairs in the map's own system joined by '|';
     * SaveLocationTask converts them with fromBaidu before saving.
     */
    private String selectedCoords = "";
    private String selectedPhoto;
    private int rotation;
    private ArrayList<MapMarker> results;
    private ListView resultList;
    private EditText searchInput;
    /**
     * Last non-empty search text, reused when a result with a positive count is tapped, with that
     * result's name as the second searchPlace argument.
     */
    private String searchQuery = "";
    /**
     * Markers counted as on the map: restored entries, list picks and page-reported adds, minus
     * page-reported removals. It is checked against the limits in the click handlers and in
     * isMarkerMaximum.
     */
    private int markerCount = 0;
    /**
     * Built by MarkerRestoreTask: the key is the map 'lng,lat' string of a restored marker and the
     * value its original entry from location, so removeCoordinates can strip that entry.
     */
    private HashMap<String, String> coordinateMap;
    /**
     * Latest search; cancelled before a new one starts.
     */
    private SearchTask searchTask;
    /**
     * Set only when an "item" JSON argument is present; decides which screen isNavigationLocked
     * opens.
     */
    private Profile savedItem;
    private String tag;
    private String playlistId;

    /**
     * Shows the tab bar again when leaving; onResume hides it so the map fills the screen.
     */
    @Override
    public void onPause() {
        super.onPause();
        TabWidget tabWidget = ActivityMain.getTabWidget();
        if (tabWidget != null) {
            tabWidget.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        TabWidget tabWidget = ActivityMain.getTabWidget();
        if (tabWidget != null) {
            tabWidget.setVisibility(View.GONE);
        }
    }

    /**
     * With no saved item, reopens UploadPreviewFragment in the fixed tab with the photo, rotation,
     * tab and playlist it was given. Otherwise it reopens MediaDetailsFragment in the original tab
     * with the item serialized back to JSON. Either way the base result is returned unchanged.
     */
    @Override
    public boolean isNavigationLocked() {
        if (savedItem == null) {
            Fragment uploadPreviewFragment = new UploadPreviewFragment();
            Bundle bundle = new Bundle();
            bundle.putString("photo", selectedPhoto);
            bundle.putInt("rotation", rotation);
            bundle.putString("tab", tag);
            bundle.putString("playlist_id", playlistId);
            uploadPreviewFragment.setArguments(bundle);
            mainActivity.showFragment("tab_b_identifier", uploadPreviewFragment, false);
        } else {
            Fragment mediaDetailsFragment = new MediaDetailsFragment();
            Bundle bundle = new Bundle();
            bundle.putString("tab", this.tag);
            bundle.putString("data", new Gson().toJson(savedItem));
            mediaDetailsFragment.setArguments(bundle);
            this.mainActivity.showFragment(this.tag, mediaDetailsFragment, false);
        }
        return super.isNavigationLocked(); // ActivityMain then pops back to the screen that opened the map
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Wires the controls. It must run after initMap because the handlers use mapView, and it
     * assigns searchInput, results and resultList, which SearchTask later reads.
     */
    private void bindListeners(View rootView) {
        rootView.findViewById(R.id.search_clear_iv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BaiduMapFragment.this.mapView.loadUrl("javascript:clearAllMarkers()");
                BaiduMapFragment.this.location = "";
                BaiduMapFragment.this.selectedCoords = "";
                BaiduMapFragment.this.markerCount = 0;
            }
        });
        rootView.findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saving is allowed while fewer than 9 markers are counted; at 9 or more the limit
                // message is shown instead.
                if (markerCount < 9) {
                    new SaveLocationTask(BaiduMapFragment.this).execute();
                } else {
                    MessageDialog dialog = new MessageDialog(BaiduMapFragment.this.mainActivity, 1);
                    DialogHelper.showMessageRes(dialog, R.string.msg_max_loc);
                }
            }
        });
        searchInput = rootView.findViewById(R.id.search_et);
        this.searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Each edit that leaves text shows the list in place of the map and starts a new
                // search with the fixed region string; an empty field switches back to the map.
                if (s.length() > 0) {
                    resultList.setVisibility(View.VISIBLE);
                    mapView.setVisibility(View.GONE);
                    // Cancelling the running search stops its results from arriving late and
                    // overwriting those for the newer text, because a cancelled AsyncTask skips
                    // onPostExecute.
                    if (searchTask != null && searchTask.getStatus() != AsyncTask.Status.FINISHED) {
                        searchTask.cancel(true);
                    }
                    searchTask = new SearchTask(BaiduMapFragment.this);
                    BaiduMapFragment.this.searchTask.execute(new String[][]{new String[]{s.toString(), "全国"}});
                    searchQuery = s.toString();
                    return;
                }
                resultList.setVisibility(View.GONE);
                mapView.setVisibility(View.VISIBLE);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
        // results starts empty and is replaced, together with the adapter, after each successful
        // search, so list positions index into it.
        this.results = new ArrayList<>();
        resultList = rootView.findViewById(R.id.listview);
        resultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                MapMarker result = results.get(position);
                // A positive count triggers a narrower search: the last query is repeated with the
                // result's name as the second argument, and no marker is placed.
                if (result.getCount() > 0) {
                    if (searchTask != null && searchTask.getStatus() != AsyncTask.Status.FINISHED) {
                        searchTask.cancel(true);
                    }
                    searchTask = new SearchTask(BaiduMapFragment.this);
                    BaiduMapFragment.this.searchTask.execute(new String[][]{new String[]{searchQuery, result.getName()}});
                } else if (markerCount < 8) {
                    mapView.setVisibility(View.VISIBLE);
                    resultList.setVisibility(View.GONE);
                    // The name is escaped because it sits inside a single-quoted JavaScript
                    // string.
                    mapView.loadUrl("javascript:addBaiduMarker(" + result.getLocation().longitude + "," + result.getLocation().latitude + ",'" + escapeJs(result.getName()) + "')");
                    mapView.loadUrl("javascript:centerAndZoom(" + result.getLocation().longitude + "," + result.getLocation().latitude + ",21)");
                    // Uses the same 'lat:lng' format and '|' separator as page-reported points, so
                    // removeCoordinates can find it. For example, '1.0:2.0' becomes
                    // '1.0:2.0|3.0:4.0'.
                    if (!selectedCoords.isEmpty()) {
                        selectedCoords += "|";
                    }
                    selectedCoords += result.getLocation().latitude + ":" + result.getLocation().longitude;
                    markerCount++;
                } else {
                    MessageDialog dialog = new MessageDialog(BaiduMapFragment.this.mainActivity, 1);
                    DialogHelper.showMessageRes(dialog, R.string.msg_max_loc);
                }
            }
        });
        resultList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Hides the keyboard once the user starts dragging the list.
                if (scrollState == SCROLL_STATE_TOUCH_SCROLL) {
                    InputMethodManager imm = (InputMethodManager) mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
        rootView.findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Emptying the field fires afterTextChanged, which hides the list and shows the
                // map again.
                BaiduMapFragment.this.searchInput.setText("");
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Sets up the WebView and starts the background marker work; the caller loads the page
     * afterwards. JavaScript is needed for the marker calls and for the page to reach JsBridge as
     * "JSInterface", and pages loaded from file URLs are denied access to other files and origins.
     */
    @SuppressLint({"NewApi", "SetJavaScriptEnabled"})
    private void initMap(View rootView) {
        this.mapView = rootView.findViewById(R.id.map);
        this.mapView.getSettings().setJavaScriptEnabled(true);
        this.mapView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        this.mapView.getSettings().setAllowFileAccessFromFileURLs(false);
        this.mapView.setWebChromeClient(new WebChromeClient());
        this.mapView.addJavascriptInterface(new JsBridge(), "JSInterface");
        // Restoration runs only when a previous place string was passed; initMap always starts the
        // device-position lookup.
        if (this.location != null && !this.location.isEmpty()) {
            new MarkerRestoreTask(this).execute();
        }
        new MyLocationTask(this).execute();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.gps_baidu, container, false);
        Bundle b = getArguments();
        // Arguments are read before initMap because it starts MarkerRestoreTask only when location
        // is set.
        if (b != null) {
            this.location = b.getString("loc");
            this.selectedPhoto = b.getString("selected_photo", null);
            this.rotation = b.getInt("rotation", 0);
            this.playlistId = b.getString("playlist_id", null);
            String savedItemData = b.getString("item", null);
            if (savedItemData != null && savedItemData.length() > 0) {
                this.savedItem = new Gson().fromJson(savedItemData, Profile.class);
            }
            this.tag = b.getString("tag", null);
        }
        this.progressBar = rootView.findViewById(R.id.progressbar);
        // initMap assigns mapView, so it must run before loadUrl and bindListeners.
        initMap(rootView);
        this.mapView.loadUrl("file:///android_asset/map.html");
        // The label is sent a second after the page load begins, giving map.html time to define
        // setMarkerLabel; the tasks use the same one-second delay before their marker calls.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mapView.loadUrl("javascript:setMarkerLabel('" + getString(R.string.button_delete) + "')");
            }
        }, 1000);
        bindListeners(rootView);
        return rootView;
    }

    // Escapes a value for use inside a single-quoted JavaScript string literal.
    private static String escapeJs(String value) {
        // Backslashes are doubled first so the ones added before quotes are not doubled again. For
        // example, it's becomes it\'s and a\b becomes a\\b.
        return value == null ? null : value.replace("\\", "\\\\").replace("'", "\\'");
    }

    /**
     * Builds the string to save and hands it back through a preference. It holds the fragment
     * weakly, and each step returns early if the fragment is gone.
     */
    private static class SaveLocationTask extends AsyncTask<Integer, Integer, String> {
        private final WeakReference<BaiduMapFragment> fragmentRef;

        SaveLocationTask(BaiduMapFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected String doInBackground(Integer... params) {
            if (fragmentRef.get() == null) {
                return null;
            }
            // Output starts with the restored places unchanged, then appends each new point
            // converted with fromBaidu and truncated to six decimals, joined by '|'. For example,
            // location '30.1:120.2' plus one point gives '30.1:120.2|a:b'; with location empty,
            // the first point is written without a leading separator.
            StringBuilder finalStorePlace = new StringBuilder();
            if (fragmentRef.get().location != null) {
                finalStorePlace.append(fragmentRef.get().location);
            }
            if (!fragmentRef.get().selectedCoords.isEmpty()) {
                String[] coords = fragmentRef.get().selectedCoords.split("\\|");
                for (String str : coords) {
                    String[] coord = str.split(":");
                    // Each piece is split at ':' into latitude then longitude, the order written
                    // by the click handler and by saveCoordinates.
                    CoordinateTransform.GeoPoint gcjCoord = CoordinateTransform.fromBaidu(Double.parseDouble(coord[0]), Double.parseDouble(coord[1]));
                    if (finalStorePlace.length() <= 0) {
                        finalStorePlace.append(fragmentRef.get().truncateCoord(gcjCoord.lat));
                        finalStorePlace.append(":");
                        finalStorePlace.append(fragmentRef.get().truncateCoord(gcjCoord.lng));
                    } else {
                        finalStorePlace.append("|");
                        finalStorePlace.append(fragmentRef.get().truncateCoord(gcjCoord.lat));
                        finalStorePlace.append(":");
                        finalStorePlace.append(fragmentRef.get().truncateCoord(gcjCoord.lng));
                    }
                }
            }
            return finalStorePlace.toString();
        }

        @Override
        protected void onPreExecute() {
            if (fragmentRef.get() == null) {
                return;
            }
            ProgressBar progressBar = fragmentRef.get().progressBar;
            if (progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected void onPostExecute(String result) {
            if (fragmentRef.get() == null) {
                return;
            }
            ProgressBar progressBar = fragmentRef.get().progressBar;
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
            // The result goes to the "loc" preference of the "TempInfo" store; the map is then
            // left through onBackPressed.
            StorageUtils.putPreference(fragmentRef.get().getActivity(), "loc", result, "TempInfo");
            fragmentRef.get().mainActivity.onBackPressed();
        }
    }

    // Truncates a coordinate to six decimal places.
    private double truncateCoord(double coord) {
        // The int cast drops the digits past the sixth, toward zero: 39.9087654 becomes 39908765
        // and then 39.908765, and -116.3974219 becomes -116.397421. Values beyond about ±2147
        // would overflow the int, which is well outside latitude and longitude ranges.
        return ((int) (1000000.0d * coord)) / 1000000.0d;
    }

    /**
     * Runs a place search off the UI thread; params[0] holds the query and the second searchPlace
     * argument. Unlike the other tasks, doInBackground does not touch the fragment.
     */
    private static class SearchTask extends AsyncTask<String[], Integer, String> {
        private final WeakReference<BaiduMapFragment> fragmentRef;

        SearchTask(BaiduMapFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected String doInBackground(String[]... params) {
            return CloudApi.searchPlace(params[0][0], 0, params[0][1]);
        }

        @Override
        protected void onPreExecute() {
            if (fragmentRef.get() == null) {
                return;
            }
            ProgressBar progressBar = fragmentRef.get().progressBar;
            if (progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected void onPostExecute(String s) {
            if (fragmentRef.get() == null) {
                return;
            }
            ProgressBar progressBar = fragmentRef.get().progressBar;
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
            // A null or not-ok response leaves the previous results and adapter in place.
            if (s != null) {
                PlaceSearchResponse parser = new PlaceSearchResponse(s);
                if (parser.isOk()) {
                    fragmentRef.get().results = parser.getPlaces();
                    LocationAdapter adapter = new LocationAdapter(fragmentRef.get().mainActivity, fragmentRef.get().results);
                    fragmentRef.get().resultList.setAdapter(adapter);
                }
            }
        }
    }

    /**
     * Takes the device's last known position, GPS first and network as fallback, without
     * requesting a fresh fix, and converts it with gpsToBaidu into 'lng,lat' for the page. It
     * returns null when there is no manager or no stored position, and then nothing is drawn.
     */
    private static class MyLocationTask extends AsyncTask<String, Integer, String> {
        private final WeakReference<BaiduMapFragment> fragmentRef;

        MyLocationTask(BaiduMapFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected String doInBackground(String... params) {
            if (fragmentRef.get() == null) {
                return null;
            }
            LocationManager locationManager = (LocationManager) fragmentRef.get().mainActivity.getSystemService(Context.LOCATION_SERVICE);
            if (locationManager == null) {
                return null;
            }
            Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (location == null) {
                location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
            if (location != null) {
                CoordinateTransform.GeoPoint baiduCoord = CoordinateTransform.gpsToBaidu(location.getLatitude(), location.getLongitude());
                return baiduCoord.lng + "," + baiduCoord.lat;
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            if (fragmentRef.get() == null) {
                return;
            }
            if (result != null) {
                // Delayed a second to give the page time to load. The view is centred on the
                // position at zoom 15 only when no previous places were passed; otherwise centring
                // is left to the restored markers.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!result.isEmpty()) {
                            String[] location = result.split(",");
                            fragmentRef.get().mapView.loadUrl("javascript:addMyLocationBaiduMarker('" + location[0] + "','" + location[1] + "')");
                            if (fragmentRef.get().location == null || fragmentRef.get().location.isEmpty()) {
                                fragmentRef.get().mapView.loadUrl("javascript:centerAndZoom('" + location[0] + "','" + location[1] + "',15)");
                            }
                        }
                    }
                }, 1000);
            }
        }
    }

    /**
     * Turns the passed place string into map coordinates and draws them. doInBackground fills
     * coordinateMap and markerCount on the fragment; onPostExecute sends one marker with a close
     * zoom, or several markers in one call.
     */
    private static class MarkerRestoreTask extends AsyncTask<Integer, Integer, HashMap<String, String>> {
        private final WeakReference<BaiduMapFragment> fragmentRef;

        MarkerRestoreTask(BaiduMapFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected HashMap<String, String> doInBackground(Integer... params) {
            if (fragmentRef.get() == null) {
                return null;
            }
            fragmentRef.get().coordinateMap = new HashMap<>();
            if (fragmentRef.get().location != null && !fragmentRef.get().location.isEmpty()) {
                // Each '|' entry counts toward markerCount even if it yields no key. An address
                // that geocodes to empty, or an entry with more than one ':', is counted but not
                // drawn. Two entries with the same coordinates share one key, so one marker
                // appears for both.
                for (String loc : fragmentRef.get().location.split("\\|")) {
                    fragmentRef.get().markerCount++;
                    String[] latLngStr = loc.split(":");
                    if (latLngStr.length == 2) {
                        // Spaces are stripped before parsing, so '31.2 : 121.5' reads as 31.2 and
                        // 121.5. toBaidu's result is then keyed as 'lng,lat'.
                        CoordinateTransform.GeoPoint baiduCoord = CoordinateTransform.toBaidu(Double.parseDouble(latLngStr[0].replace(" ", "")), Double.parseDouble(latLngStr[1].replace(" ", "")));
                        fragmentRef.get().coordinateMap.put(baiduCoord.lng + "," + baiduCoord.lat, loc);
                    } else if (latLngStr.length == 1) {
                        // An entry without ':' is treated as address text: it is URI-encoded and
                        // geocoded over the network, and the returned string is used as the key
                        // directly.
                        String baiduCoord = CloudApi.geocodeBaidu(Uri.encode(loc));
                        if (!baiduCoord.isEmpty()) {
                            fragmentRef.get().coordinateMap.put(baiduCoord, loc);
                        }
                    }
                }
            }
            return fragmentRef.get().coordinateMap;
        }

        @Override
        protected void onPostExecute(HashMap<String, String> result) {
            if (fragmentRef.get() == null) {
                return;
            }
            if (result != null && !result.isEmpty()) {
                // A single place is marked and centred at zoom 21. Several places go to
                // addMultiBaiduMarker as keys joined by '|' with a trailing '|', e.g. 'a,b|c,d|',
                // in HashMap order, which need not match location. The marker label is the delete
                // button text.
                if (result.size() == 1) {
                    for (Map.Entry<String, String> item : result.entrySet()) {
                        String[] location = item.getKey().split(",");
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                fragmentRef.get().mapView.loadUrl("javascript:addBaiduMarker(" + location[0] + "," + location[1] + ",'" + fragmentRef.get().getString(R.string.button_delete) + "')");
                                fragmentRef.get().mapView.loadUrl("javascript:centerAndZoom(" + location[0] + "," + location[1] + ",21)");
                            }
                        }, 1000);
                    }
                } else {
                    StringBuilder allLocation = new StringBuilder();
                    for (Map.Entry<String, String> item : result.entrySet()) {
                        allLocation.append(item.getKey());
                        allLocation.append("|");
                    }
                    final String locations = allLocation.toString();
                    if (locations.length() > 0) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                fragmentRef.get().mapView.loadUrl("javascript:addMultiBaiduMarker('" + locations + "','" + fragmentRef.get().getString(R.string.button_delete) + "')");
                            }
                        }, 1000);
                    }
                }
            }
        }
    }

    // Methods called from the map page's JavaScript.
    private class JsBridge {
        private JsBridge() {
        }

        /**
         * Tells the page whether it may add another marker: false below 8; otherwise it queues a
         * non-cancelable limit dialog and returns true.
         */
        @JavascriptInterface
        @Deprecated
        public boolean isMarkerMaximum() {
            if (markerCount < 8) {
                return false;
            }
            // The page calls on its own thread: the dialog is made and shown on the UI thread.
            mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MessageDialog dialog = new MessageDialog(BaiduMapFragment.this.mainActivity, 1);
                    dialog.setCancelable(false);
                    DialogHelper.showMessageRes(dialog, R.string.msg_max_loc);
                }
            });
            return true;
        }

        /**
         * Records a marker the page added itself. The page passes lng then lat, but the entry is
         * stored as 'lat:lng', the list-pick format that SaveLocationTask parses.
         */
        @JavascriptInterface
        @Deprecated
        public void saveCoordinates(double lng, double lat) {
            markerCount++;
            if (!selectedCoords.isEmpty()) {
                selectedCoords += "|";
            }
            selectedCoords += lat + ":" + lng;
        }

        /**
         * Same as the numeric version, but stores the text exactly as the page sends it.
         */
        @JavascriptInterface
        @Deprecated
        public void saveCoordinates(String lng, String lat) {
            markerCount++;
            if (!selectedCoords.isEmpty()) {
                selectedCoords += "|";
            }
            selectedCoords += lat + ":" + lng;
        }

        /**
         * Removes the point from selectedCoords by trying '|p', then 'p|', then bare p, so no
         * stray separator remains. For example, '1.0:2.0|3.0:4.0' loses '1.0:2.0' through the
         * second form and becomes '3.0:4.0'. The doubles are turned into text with Java's default
         * formatting, so they match only entries written that way.
         */
        @JavascriptInterface
        @Deprecated
        public void removeCoordinates(double lng, double lat) {
            if (selectedCoords.contains("|" + lat + ":" + lng)) {
                selectedCoords = selectedCoords.replace("|" + lat + ":" + lng, "");
            } else if (selectedCoords.contains(lat + ":" + lng + "|")) {
                selectedCoords = selectedCoords.replace(lat + ":" + lng + "|", "");
            } else if (selectedCoords.contains(lat + ":" + lng)) {
                selectedCoords = selectedCoords.replace(lat + ":" + lng, "");
            } else if (!(location == null || location.isEmpty() || coordinateMap == null)) {
                for (Map.Entry<String, String> item : coordinateMap.entrySet()) {
                    String value = item.getValue();
                    if (item.getKey().contains(lng + "," + lat)) {
                        if (location.contains("|" + value)) {
                            location = location.replace("|" + value, "");
                        } else if (location.contains(value + "|")) {
                            location = location.replace(value + "|", "");
                        } else if (location.contains(value)) {
                            location = location.replace(value, "");
                        }
                    }
                }
            }
            // The count drops on every call, even when no entry matched.
            markerCount--;
        }
    }
}
