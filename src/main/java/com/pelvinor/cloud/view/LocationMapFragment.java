/*
 * Lets the user pick up to eight locations on a map, either by tapping the map or by choosing a
 * result from an address search list, and remove one by tapping its info window. The Save button
 * writes the marker positions to preferences as "lat:lng" pairs joined by "|" and then goes back.
 * On the first map-ready callback a background task turns the "loc" argument into markers. A
 * fused-location client started in onCreate keeps the last device fix, which centres the camera
 * when there is nothing saved. The markers list, googleMap and savedLocations are shared between
 * the UI callbacks and both async tasks.
 */
package com.pelvinor.cloud.view;

import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabWidget;

import com.pelvinor.cloud.ActivityMain;
import com.pelvinor.cloud.R;
import com.pelvinor.cloud.base.BaseMainFragment;
import com.pelvinor.cloud.beacon.MapMarker;
import com.pelvinor.cloud.beacon.Profile;
import com.pelvinor.cloud.customview.MessageDialog;
import com.pelvinor.cloud.customview.adapter.LocationAdapter;
import com.pelvinor.cloud.utilities.response.GeocodeResponse;
import com.pelvinor.cloud.utilities.CloudApi;
import com.pelvinor.cloud.utilities.DialogHelper;
import com.pelvinor.cloud.utilities.StorageUtils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import androidx.fragment.app.Fragment;
import com.google.gson.Gson;

/**
 * Receives callbacks from the location client, the fused location updates and the asynchronous map
 * load. Its argument fields decide which screen isNavigationLocked opens.
 */
public class LocationMapFragment extends BaseMainFragment implements GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener, LocationListener, OnMapReadyCallback {

	/**
	 * Built and connected in onCreate and disconnected in onDestroy; onConnected starts the
	 * location updates on it.
	 */
	private GoogleApiClient apiClient;
	private MapView mapView;
	/**
	 * Markers currently on the map; its size enforces the limit of eight, and Save serialises it
	 * in list order.
	 */
	private ArrayList<Marker> markers;
	private GoogleMap.OnMapClickListener mapClickListener;
	/**
	 * Written by the tap-handling worker thread and read by the UI runnable it posts.
	 */
	private String address = "";
	private LocationRequest locationRequest;
	private Location lastLocation;
	/**
	 * Holds "lat:lng|lat:lng…" or plain address entries; it may be null when the "loc" argument is
	 * absent, so readers test for null and empty.
	 */
	private String savedLocations = "";
	/**
	 * Replaced as a whole together with the list adapter, so a clicked row position indexes the
	 * same list the adapter shows.
	 */
	private ArrayList<MapMarker> searchResults;
	private GoogleMap googleMap;
	private EditText searchEditText;
	private ListView resultsListView;
	/**
	 * Kept so a new keystroke can cancel a search that has not finished.
	 */
	private AddressSearchTask searchTask;

	private String selectedPhoto;
	private Profile selectedItem;
	private int rotation;
	private String tag;
	private String playlistId;

	/**
	 * If Play services is not usable, shows the platform's error dialog with request code 1; the
	 * fragment still goes on to ask for the map.
	 */
	private void checkPlayServices() {
		int status = GoogleApiAvailability.getInstance()
				.isGooglePlayServicesAvailable(getActivity());
		if (status != ConnectionResult.SUCCESS) {
			GoogleApiAvailability.getInstance().showErrorDialogFragment(
					mainActivity,
					status, 1);
		}
	}

	private void initMap() {
		mapView.getMapAsync(this);
	}

	/**
	 * Runs on the first onMapReady only, because the task adds markers to googleMap and needs it
	 * non-null.
	 */
	private void loadSavedLocations() {
		new SavedLocationsTask(this).execute();
	}

	@Override
	public void onDestroy() {
		mapView.onDestroy();
		// Ends the connection opened in onCreate, which also stops the location updates delivered
		// to this fragment.
		apiClient.disconnect();
		super.onDestroy();
	}

	@Override
	public void onPause() {
		mapView.onPause();
		super.onPause();
		// Restores the tab bar that onResume hides while the map is shown.
		TabWidget tabWidget = ActivityMain.getTabWidget();

		if (tabWidget != null)
			tabWidget.setVisibility(View.VISIBLE);
	}

	@Override
	public void onResume() {
		mapView.onResume();
		super.onResume();
		checkPlayServices();
		// Asks for the map on every resume; onMapReady tells a repeat callback apart by googleMap
		// already being set.
		initMap();
		TabWidget tabWidget = ActivityMain.getTabWidget();

		if (tabWidget != null) {
			tabWidget.setVisibility(View.GONE);
		}
	}

	/**
	 * Opens the next screen as a side effect. With no profile item it shows the upload preview
	 * under the fixed tab id, passing the photo, rotation, tab and playlist; otherwise it shows
	 * the media details for the item as JSON under the saved tag.
	 */
	@Override
	public boolean isNavigationLocked() {
		if (selectedItem == null) {
			Fragment frgToLoad = new UploadPreviewFragment();
			Bundle args = new Bundle();
			args.putString("photo", selectedPhoto);
			args.putInt("rotation", rotation);
			args.putString("tab", tag);
			args.putString("playlist_id", playlistId);
			frgToLoad.setArguments(args);
			mainActivity.showFragment("tab_b_identifier", frgToLoad, false);
		} else {
			Fragment frgToLoad = new MediaDetailsFragment();
			Bundle args = new Bundle();
			args.putString("tab", tag);
			args.putString("data", new Gson().toJson(selectedItem));
			frgToLoad.setArguments(args);
			mainActivity.showFragment(tag, frgToLoad, false);
		}

		return super.isNavigationLocked(); // ActivityMain then pops back to the screen that opened the map
	}

	@Override
	public void onConnected(Bundle bundle) {
		try {
			// Any exception is swallowed, so when the request fails there are simply no location
			// updates and lastLocation stays null.
			LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest,
					this);
		} catch (Exception e) {
		}
	}

	@Override
	public void onLowMemory() {
		mapView.onLowMemory();
		super.onLowMemory();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Initialize the SDK before executing any other Maps-SDK operation
		MapsInitializer.initialize(getActivity());

		markers = new ArrayList<>();

		GoogleApiClient.Builder builder = new GoogleApiClient.Builder(getActivity());
		builder.addApi(LocationServices.API);
		builder.addConnectionCallbacks(this);
		builder.addOnConnectionFailedListener(this);

		apiClient = builder.build();
		// Asks for a fix every 5000 ms, but accepts them as often as every 1000 ms.
		locationRequest = LocationRequest.create();
		locationRequest.setPriority(100);
		locationRequest.setInterval(5000);
		locationRequest.setFastestInterval(1000);

		// Connection completes asynchronously; updates begin only once onConnected runs.
		apiClient.connect();

		mapClickListener = new GoogleMap.OnMapClickListener() {

			@Override
			public void onMapClick(final LatLng point) {
				if (point != null) {
					// The limit is checked before the worker thread starts, and the marker is only
					// added later on the UI thread, so taps made in quick succession are all
					// counted against the old size.
					if (markers.size() < 8) {
						// Resolve the address off the UI thread, then add the marker on it
						new Thread() {
							public void run() {
								// The network lookup runs on this worker thread; the marker itself
								// is created in the posted runnable, since map objects must be
								// touched on the UI thread.
								address = CloudApi.reverseGeocode(
										getActivity(), point);
								mainActivity.runOnUiThread(new Runnable() {

									@Override
									public void run() {
										MarkerOptions options = new MarkerOptions();
										options.position(point);
										options.title(address);
										Marker marker = googleMap.addMarker(options);

										markers.add(marker);
										marker.showInfoWindow();
									}
								});
							}
						}.start();
					} else {
						DialogHelper.showMessageRes(
								new MessageDialog(mainActivity, 1),
								R.string.msg_max_loc);
					}
				}
			}
		};

		super.onCreate(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		mapView.onSaveInstanceState(outState);
		super.onSaveInstanceState(outState);
	}

	private void setupViews(View rootView) {
		rootView.findViewById(R.id.search_clear_iv).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (googleMap != null) {
							googleMap.clear();
						}

						if (markers != null)
							markers.clear();
						// Clearing the string as well means a later Save of an empty map stores
						// "".
						savedLocations = "";
					}
				});

		rootView.findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (markers != null) {
					// Example: markers at 37.4219999,-122.0840575 and 40.7,-74.0 give
					// "37.421999:-122.084057|40.7:-74.0|"; the trailing "|" is then cut off.
					StringBuilder coordinates = new StringBuilder();

					for (Marker marker : markers) {
						coordinates.append(truncateCoordinate(marker.getPosition().latitude));
						coordinates.append(":");
						coordinates.append(truncateCoordinate(marker.getPosition().longitude));
						coordinates.append("|");
					}

					savedLocations = coordinates.toString();
					// With no markers the builder is empty, so the substring step is skipped and
					// "" is stored.
					if (!savedLocations.isEmpty())
						savedLocations = savedLocations.substring(0,
								savedLocations.length() - 1);

					StorageUtils.putPreference(getActivity(), "loc",
							savedLocations, "TempInfo");

					// back to the screen that opened the map, as the Baidu map's Save does
					mainActivity.onBackPressed();
				}
			}
		});

		searchEditText = rootView.findViewById(R.id.search_et);
		searchEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (s.length() > 0) {
					resultsListView.setVisibility(View.VISIBLE);
					mapView.setVisibility(View.GONE);

					// Cancels an older search that has not finished so its result does not replace
					// the list for newer text; cancel(true) also interrupts its thread.
					if (searchTask != null && searchTask.getStatus() != AsyncTask.Status.FINISHED) {
						searchTask.cancel(true);
					}

					searchTask = new AddressSearchTask(LocationMapFragment.this);
					searchTask.execute(s.toString());
				} else {
					// An empty query swaps the list back out for the map, but keeps the last
					// results.
					resultsListView.setVisibility(View.GONE);
					mapView.setVisibility(View.VISIBLE);
				}
			}
		});

		searchResults = new ArrayList<>();

		resultsListView = rootView.findViewById(R.id.listview);
		resultsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The same limit of eight as map taps; at the limit a message is shown instead of
				// a marker.
				if (markers.size() < 8) {
					mapView.setVisibility(View.VISIBLE);
					resultsListView.setVisibility(View.GONE);

					InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					if (imm != null) {
						imm.hideSoftInputFromWindow(
								searchEditText.getWindowToken(), 0);
					}

					// The position comes from the adapter built over this same list in
					// AddressSearchTask.onPostExecute.
					LatLng point = searchResults.get(position).getLocation();

					MarkerOptions options = new MarkerOptions();
					options.position(point);
					options.title(searchResults.get(position).getName());
					Marker marker = googleMap.addMarker(options);

					markers.add(marker);

					// Moves the camera without changing zoom, so the chosen place is centred at
					// the current scale.
					googleMap.moveCamera(CameraUpdateFactory.newLatLng(point));
					marker.showInfoWindow();

				} else {
					DialogHelper.showMessageRes(
							new MessageDialog(mainActivity, 1),
							R.string.msg_max_loc);
				}
			}
		});

		resultsListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Hides the keyboard as soon as the user starts dragging the result list.
				if (scrollState == SCROLL_STATE_TOUCH_SCROLL) {
					InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					if (imm != null) {
						imm.hideSoftInputFromWindow(
								searchEditText.getWindowToken(), 0);
					}
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});

		ImageView deleteImageView = rootView
				.findViewById(R.id.delete);
		deleteImageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				searchEditText.setText("");
			}
		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.gps, container, false);

		mapView = rootView.findViewById(R.id.mView);
		mapView.onCreate(savedInstanceState);

		Bundle fragmentBundle = getArguments();
		if (fragmentBundle != null) {
			// Read from the arguments only; it is parsed into markers later, when the map is first
			// ready.
			savedLocations = fragmentBundle.getString("loc");

			selectedPhoto = fragmentBundle.getString("selected_photo", null);
			rotation = fragmentBundle.getInt("rotation", 0);
			playlistId = fragmentBundle.getString("playlist_id", null);
			String dataStr = fragmentBundle.getString("item", null);
			if (dataStr != null && dataStr.length() > 0) {
				// A non-empty "item" argument makes isNavigationLocked return to media details
				// instead of the upload preview.
				selectedItem = new Gson().fromJson(dataStr, Profile.class);
			}

			tag = fragmentBundle.getString("tag", null);
		}

		setupViews(rootView);
		return rootView;
	}

	@Override
	public void onMapReady(GoogleMap map) {
		// Each resume asks for the map again; the saved locations are put on it the first time only.
		boolean firstReady = googleMap == null;
		googleMap = map;

		if (googleMap != null) {
			googleMap.getUiSettings().setZoomControlsEnabled(true);
			googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

			if (firstReady)
				loadSavedLocations();

			// Listeners are set again on each map-ready callback; the same click listener object
			// from onCreate is reused.
			googleMap.setOnMapClickListener(mapClickListener);
			googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {

				@Override
				public void onInfoWindowClick(Marker marker) {
					// Removing the marker from the list frees a slot under the limit and drops it
					// from what Save writes.
					markers.remove(marker);
					marker.remove();
				}
			});
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		if (location != null) {
			// Only the first fix can move the camera, and only when nothing saved will position
			// it; later fixes just replace lastLocation.
			if (lastLocation == null) {
				lastLocation = location;
				// Before the map is ready, SavedLocationsTask moves to this first fix instead.
				if ((savedLocations == null || savedLocations.isEmpty()) && googleMap != null)
					googleMap.moveCamera(CameraUpdateFactory
							.newLatLngZoom(new LatLng(lastLocation.getLatitude(),
									lastLocation.getLongitude()), 10.0f));
			} else {
				lastLocation = location;
			}
		}
	}

	@Override
	public void onConnectionSuspended(int cause) {
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
	}

	// Truncates the coordinate to six decimal places
	private double truncateCoordinate(double coordinate) {
		// Scales up and casts to int, which drops digits toward zero: 37.4219999 becomes
		// 37421999.9, then 37421999, then 37.421999; -122.0840575 becomes -122.084057. Values up
		// to 180 scaled by a million still fit in an int.
		coordinate = (int) (coordinate * 1000000);

		return coordinate / 1000000;
	}

	// Async Tasks

	private static class AddressSearchTask extends AsyncTask<String, Integer, JSONObject> {

		/**
		 * Weak reference, so a pending search does not keep a closed fragment alive; every step
		 * returns early once it is gone.
		 */
		private final WeakReference<LocationMapFragment> fragmentRef;

		AddressSearchTask(LocationMapFragment fragment) {
			this.fragmentRef = new WeakReference<>(fragment);
		}

		@Override
		protected JSONObject doInBackground(String... params) {
			if (fragmentRef.get() == null) {
				return null;
			}

			String requestParams = "";

			try {
				// If the encoding fails, the request is sent with an empty address.
				requestParams = URLEncoder.encode(params[0], "utf-8");
			} catch (UnsupportedEncodingException ignored) {
			}

			return CloudApi.requestGeocode(fragmentRef.get().getActivity(), "&address="
					+ requestParams);
		}

		@Override
		protected void onPostExecute(JSONObject mainObject) {
			if (fragmentRef.get() == null) {
				return;
			}

			if (mainObject == null) {
				return;
			}

			GeocodeResponse response = new GeocodeResponse(
					mainObject);

			// A response that is not OK leaves the previous results and adapter in place.
			if (response.isOk()) {
				fragmentRef.get().searchResults = response.getResults();

				LocationAdapter locAdapter = new LocationAdapter(
						fragmentRef.get().mainActivity,
						fragmentRef.get().searchResults);
				fragmentRef.get().resultsListView.setAdapter(locAdapter);
			}
		}

	}

	private static class SavedLocationsTask extends
			AsyncTask<Integer, Integer, HashMap<LatLng, String>> {
		/**
		 * Weak reference with the same early returns as AddressSearchTask.
		 */
		private final WeakReference<LocationMapFragment> fragmentRef;

		SavedLocationsTask(LocationMapFragment fragment) {
			this.fragmentRef = new WeakReference<>(fragment);
		}

		@Override
		protected HashMap<LatLng, String> doInBackground(Integer... values) {
			if (fragmentRef.get() == null) {
				return null;
			}

			HashMap<LatLng, String> loc = new HashMap<>();
			// Read on the background thread, so a value changed on the UI thread while the task
			// runs may or may not be seen.
			String locs = fragmentRef.get().savedLocations;

			if (locs == null || locs.isEmpty()) {
				return loc;
			}

			// Each "|" part is one location; for example "1.5:2.5|Main Street" gives a coordinate
			// pair and an address.
			String[] locData = locs.split("\\|");

			for (String ld : locData) {
				String[] latlng = ld.split(":");

				// Two parts are parsed as latitude and longitude and titled by reverse geocoding.
				// One part is geocoded as an address and titled with its own text. Parts with more
				// colons are skipped.
				if (latlng.length == 2) {
					LatLng coord = new LatLng(Double.parseDouble(latlng[0]),
							Double.parseDouble(latlng[1]));

					loc.put(coord, CloudApi.reverseGeocode(fragmentRef.get().getActivity(), coord));
				} else if (latlng.length == 1) {
					// Keyed by LatLng in a HashMap, so repeated positions collapse into one marker
					// and the order on the map is not the stored order.
					LatLng point = CloudApi.geocodeAddress(fragmentRef.get().getActivity(), ld);
					loc.put(point, ld);
				}
			}

			return loc;
		}

		@Override
		protected void onPostExecute(HashMap<LatLng, String> result) {
			if (fragmentRef.get() == null) {
				return;
			}

			if (result == null) {
				return;
			}

			if (!result.isEmpty()) {
				// A single place is shown close up at zoom 18; several are fitted into view with
				// padding of a quarter of the screen width.
				if (result.size() == 1) {
					for (Map.Entry<LatLng, String> entry : result.entrySet()) {
						MarkerOptions options = new MarkerOptions();
						options.position(entry.getKey());
						options.title(entry.getValue());
						Marker marker = fragmentRef.get().googleMap
								.addMarker(options);

						fragmentRef.get().markers.add(marker);
						fragmentRef.get().googleMap
								.moveCamera(CameraUpdateFactory
										.newLatLngZoom(entry.getKey(), 18.0f));
						marker.showInfoWindow();
					}
				} else {
					LatLngBounds.Builder builder = new LatLngBounds.Builder();
					for (Map.Entry<LatLng, String> entry : result.entrySet()) {
						MarkerOptions options = new MarkerOptions();
						options.position(entry.getKey());
						options.title(entry.getValue());
						Marker marker = fragmentRef.get().googleMap.addMarker(options);

						fragmentRef.get().markers.add(marker);

						builder.include(entry.getKey());
					}

					CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(builder.build(), DialogHelper.screenWidth / 4);
					fragmentRef.get().googleMap.moveCamera(cameraUpdate);
				}
			} else if (fragmentRef.get().lastLocation != null) {
				// Nothing saved: centre on the last fix at zoom 10 if one exists; otherwise
				// onLocationChanged does this when the first fix arrives.
				fragmentRef.get().googleMap
						.moveCamera(CameraUpdateFactory
								.newLatLngZoom(new LatLng(
												fragmentRef.get().lastLocation
														.getLatitude(),
												fragmentRef.get().lastLocation
														.getLongitude()),
										10.0f));
			}
		}
	}

}
