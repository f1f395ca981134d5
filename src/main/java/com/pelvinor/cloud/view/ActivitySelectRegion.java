/*
 * Lets the user pick a city within one of four world regions and returns its code and localized
 * name as the activity result. onCreate gets a last known location and wires the region buttons
 * and search box, then loadRegionData parses ref_data.txt and picks a starting region from the
 * location. selectRegion is the hub: it swaps the visible radio group and map, builds city buttons
 * on the first visit through loadCities, and reapplies the search text through filterCities.
 * Checking a city button in any group finishes the activity; selectedIndex, regionList and
 * cityList are the state these steps share.
 */
package com.pelvinor.cloud.view;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;

import com.pelvinor.cloud.R;
import com.pelvinor.cloud.base.AppPaths;
import com.pelvinor.cloud.utilities.DeviceUtils;
import com.pelvinor.cloud.utilities.StorageUtils;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Locale;

/**
 * 選擇地區(包括國家及城市)
 */

public class ActivitySelectRegion extends Activity implements View.OnClickListener {

    /**
     * Region index 0 to 3, shared by regionGroups, regionNames, worldMapImages and the JSON region
     * array; it starts at 0, so the first selectRegion call hides group 0 before showing its
     * target.
     */
    private int selectedIndex;
    private RadioGroup[] regionGroups;
    private String[] regionNames;
    private Integer[] worldMapImages;
    private ImageView worldMapView;
    private EditText searchEditText;
    /**
     * Assigned only in loadCities; while it is still null, filterCities does nothing for a
     * non-empty query.
     */
    private JsonArray regionList;
    private JsonArray cityList;
    private JsonObject regionData;
    private String languageCode;
    private Location lastLocation;
    /**
     * Cities whose names matched the last search, rebuilt on each filterCities call.
     */
    private ArrayList<JsonObject> filteredCities;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.select_region);

        filteredCities = new ArrayList<>();
        // the last known location needs the location permission, which the forgot-password screen does not ask for
        LocationManager mgr = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                ? (LocationManager) getSystemService(Context.LOCATION_SERVICE) : null;
        // With permission denied mgr is null, lastLocation stays null and selectRegionByLocation
        // falls back to region 2.
        this.lastLocation = (mgr != null) ? mgr.getLastKnownLocation(LocationManager.GPS_PROVIDER) : null;

        // Uses the network provider only when GPS has no cached fix.
        if (this.lastLocation == null && mgr != null) {
            this.lastLocation = mgr.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }

        // Map drawables indexed by region, loaded by selectRegion through Glide.
        this.worldMapImages = new Integer[]{R.drawable.world_map0, R.drawable.world_map1, R.drawable.world_map2, R.drawable.world_map3};
        this.worldMapView = findViewById(R.id.world_map);

        // Order matters: setupSearch must assign searchEditText before loadRegionData, because the
        // location-based selectRegion call made there sets the search hint.
        bindRegionClicks();
        setupSearch();
        loadRegionData();
        super.onCreate(savedInstanceState);
    }

    // 讀取List<JSon>
    private void loadRegionData() {
        // Group i in the layout holds the city buttons of JSON region i.
        RadioGroup[] allGroups = new RadioGroup[4];

        allGroups[0] = findViewById(R.id.rg0);
        allGroups[1] = findViewById(R.id.rg1);
        allGroups[2] = findViewById(R.id.rg2);
        allGroups[3] = findViewById(R.id.rg3);

        this.regionGroups = allGroups;//region
        this.languageCode = DeviceUtils.getSavedLocale(getApplicationContext());//語言
        this.regionNames = new String[4];

        String jsonString = StorageUtils.readFileToString(AppPaths.filesDir + "ref_data.txt");

        // Any parse error or missing key lands in the empty catch, which skips the location-based
        // selection; the listeners below are still attached.
        try {
            this.regionData = (new JsonParser()).parse(jsonString).getAsJsonObject();
            JsonArray array = this.regionData.get("region").getAsJsonArray();

            // regionNames has four slots, so a fifth region throws into the catch; each name
            // object is keyed by language code and read with the saved locale.
            for (int i = 0; i < array.size(); i++) {
                JsonObject region = array.get(i).getAsJsonObject();
                region = region.get("name").getAsJsonObject();
                this.regionNames[i] = region.get(this.languageCode).getAsString();
            }

            selectRegionByLocation();
        } catch (Exception e) {

        }

        // One listener serves all four groups and tells them apart through selectedIndex, since
        // only the selected group is visible.
        for (RadioGroup g : this.regionGroups) {
            g.setOnCheckedChangeListener(this.groupCheckListener);
        }

    }

    /**
     * Tests latitude/longitude boxes in order with strict bounds, and the first match wins.
     * Example: (25.0, 121.5) fails the first three boxes on longitude and lands in region 2;
     * (52.5, 13.4) fails the first four and lands in region 3. A point matching no box, such as
     * latitude 20 on exactly longitude 78.0, selects nothing. No location at all selects region 2.
     */
    private void selectRegionByLocation() {
        if (this.lastLocation != null) {
            double lat = this.lastLocation.getLatitude();
            double lng = this.lastLocation.getLongitude();

            if (lat > -80.0D && lat < 37.0D && lng > -35.0D && lng < 55.0D) {
                selectRegion(0);
            } else if (lat > 4.5D && lat < 37.0D && lng > -37.0D && lng < 78.0D) {
                selectRegion(0);
            } else if (lat > -80.0D && lat < 80.0D && lng > -180.0D && lng < -35.0D) {
                selectRegion(1);
            } else if (lat > -80.0D && lat < 80.0D && lng > 78.0D && lng < 180.0D) {
                selectRegion(2);
            } else if (lat > 37.0D && lat < 80.0D && lng > -35.0D && lng < 78.0D) {
                selectRegion(3);
            }
        } else {
            selectRegion(2);
        }

    }

    // 設置搜索功能
    private void setupSearch() {
        this.searchEditText = findViewById(R.id.search_et);//searchBox
        // Every edit refilters using the field's full text; the before and after callbacks are
        // left empty.
        this.searchEditText.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String param = ActivitySelectRegion.this.searchEditText.getText().toString();
                ActivitySelectRegion.this.filterCities(param);
            }

            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * Only when the selected group has no buttons yet does it read regionList and cityList and
     * build one button per city, so each region's buttons are made once and reused on later
     * visits.
     */
    private void loadCities() {
        if (this.regionGroups[this.selectedIndex].getChildCount() == 0) {
            try {
                this.regionList = this.regionData.get("region").getAsJsonArray();
                JsonObject region = this.regionList.get(this.selectedIndex).getAsJsonObject();
                this.cityList = region.get("countryCity").getAsJsonArray();
            } catch (Exception ignored) {
            }

            if (this.cityList != null) {
                for (int city = 0; city < this.cityList.size(); ++city) {
                    JsonObject addr_obj = this.cityList.get(city).getAsJsonObject();
                    addr_obj = addr_obj.get("name").getAsJsonObject();
                    // The button id is the city's index in countryCity, which the check listener
                    // uses to find the city again; the label is its name in the saved language.
                    addCityButton(this.regionGroups[this.selectedIndex], city, addr_obj.get(this.languageCode).getAsString());
                }
            }
        }

    }

    private void bindRegionClicks() {
        // region_2 and region_2_2 both lead to region 2 in onClick.
        int[] allButtons = new int[]{R.id.region_0, R.id.region_1, R.id.region_2, R.id.region_2_2, R.id.region_3};
        int count = allButtons.length;

        for (int i = 0; i < count; ++i) {
            int id = allButtons[i];
            this.findViewById(id).setOnClickListener(this);
        }

    }

    private void addCityButton(RadioGroup group, int id, String label) {
        RadioButton rb = new RadioButton(this);
        rb.setId(id);
        rb.setButtonDrawable(R.drawable.checkbox);
        rb.setChecked(false);
        rb.setPadding(30, 0, 60, 0);
        rb.setPadding(45, 0, 90, 0);
        rb.setPadding(55, 0, 110, 0);
        rb.setText(label);
        rb.setTextColor(ContextCompat.getColor(this.getApplicationContext(), R.color.gray70));
        group.addView(rb);
    }

    /**
     * Shows only the buttons of the selected group whose label matches a city found by the query.
     * The query is lowercased with English rules and matched as a substring of the lowercased
     * English name or of the unchanged zh_TW and zh_CN names, e.g. "par" matches "Paris". An empty
     * query makes every button visible again.
     */
    private void filterCities(String param) {
        this.filteredCities.clear();
        String query = param.toLowerCase(Locale.ENGLISH);

        if (query.length() > 0) {
            // Before loadCities has set regionList, a non-empty query changes nothing.
            if (this.regionList != null) {
                JsonObject region = this.regionList.get(this.selectedIndex).getAsJsonObject();
                this.cityList = region.get("countryCity").getAsJsonArray();

                for (int i = 0; i < this.cityList.size(); ++i) {
                    JsonObject city = this.cityList.get(i).getAsJsonObject();
                    JsonObject name = city.get("name").getAsJsonObject();
                    String en = name.get("en").getAsString().toLowerCase(Locale.ENGLISH);
                    String tw = name.get("zh_TW").getAsString();
                    String cn = name.get("zh_CN").getAsString();

                    if (en.contains(query) || tw.contains(query) || cn.contains(query)) {
                        this.filteredCities.add(city);
                    }
                }

                for (int i = 0; i < this.regionGroups[this.selectedIndex].getChildCount(); ++i) {
                    RadioButton rb = (RadioButton) this.regionGroups[this.selectedIndex].getChildAt(i);

                    // A button stays visible only when its label equals some matched city's name
                    // in the saved language: the loop hides it on each mismatch and stops at the
                    // first match, which shows it again.
                    if (!this.filteredCities.isEmpty()) {
                        for (int j = 0; j < this.filteredCities.size(); ++j) {
                            JsonObject filteredCity = this.filteredCities.get(j);

                            if (rb.getText().equals(filteredCity.get("name").getAsJsonObject().get(this.languageCode).getAsString())) {
                                rb.setVisibility(View.VISIBLE);
                                break;
                            }

                            rb.setVisibility(View.GONE);
                        }
                    } else {
                        rb.setVisibility(View.GONE);
                    }
                }
            }
        } else if (this.regionGroups[this.selectedIndex] != null) {
            for (int i = 0; i < this.regionGroups[this.selectedIndex].getChildCount(); ++i) {
                RadioButton rb = (RadioButton) this.regionGroups[this.selectedIndex].getChildAt(i);
                rb.setVisibility(View.VISIBLE);
            }
        }

    }

    /**
     * Hides and unchecks the current group, then shows the target group with its map and search
     * hint, builds its buttons if needed, and reruns the filter with the current search text so
     * the newly shown group is filtered too.
     */
    private void selectRegion(int index) {
        this.regionGroups[this.selectedIndex].setVisibility(View.GONE);
        this.regionGroups[this.selectedIndex].clearCheck();
        this.selectedIndex = index;
        this.regionGroups[this.selectedIndex].setVisibility(View.VISIBLE);
        Glide.with(this).load(this.worldMapImages[index]).into(this.worldMapView);
        // Japanese uses the bare region name as the hint; other languages prefix it with
        // edit_search_in.
        if (DeviceUtils.getSavedLocale(getApplicationContext()).equals("ja")) {
            searchEditText.setHint(regionNames[index]);
        } else {
            searchEditText.setHint(getString(R.string.edit_search_in) + regionNames[index]);
        }
        this.loadCities();
        String query = this.searchEditText.getText().toString();
        this.filterCities(query);
    }

    /**
     * A click on the region already selected is ignored, so its group is not hidden, unchecked and
     * refiltered again.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.region_0:
                if (this.selectedIndex != 0) {
                    this.selectRegion(0);
                }
                break;
            case R.id.region_1:
                if (this.selectedIndex != 1) {
                    this.selectRegion(1);
                }
                break;
            case R.id.region_2:
                if (this.selectedIndex != 2) {
                    this.selectRegion(2);
                }
                break;
            case R.id.region_2_2:
                if (this.selectedIndex != 2) {
                    this.selectRegion(2);
                }
                break;
            case R.id.region_3:
                if (this.selectedIndex != 3) {
                    this.selectRegion(3);
                }
        }


    }

    /**
     * checkedId is a button id, which addCityButton set to the city's index in countryCity;
     * clearCheck in selectRegion reports -1, which is ignored.
     */
    private final OnCheckedChangeListener groupCheckListener = new OnCheckedChangeListener() {
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            if (checkedId > -1) {
                JsonObject itemObj = regionList.get(selectedIndex).getAsJsonObject();
                cityList = itemObj.get("countryCity").getAsJsonArray();
                itemObj = cityList.get(checkedId).getAsJsonObject();

                String regionCode = itemObj.get("code").getAsString();
                itemObj = itemObj.get("name").getAsJsonObject();
                // Closes the soft keyboard when a focused view exists, before finishing.
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                View view = getCurrentFocus();
                if (view != null && imm != null) {
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }

                // The result carries the city code as "region" and its localized name as
                // "region_name".
                Intent intent = new Intent();
                intent.putExtra("region", regionCode);
                intent.putExtra("region_name", itemObj.get(languageCode).getAsString());
                setResult(RESULT_OK, intent);
                finish();
            }

        }
    };
}
