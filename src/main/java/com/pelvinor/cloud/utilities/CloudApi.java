package com.pelvinor.cloud.utilities;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.format.Formatter;

import com.pelvinor.cloud.base.Config;
import com.pelvinor.cloud.beacon.DetailedEntry;
import com.pelvinor.cloud.beacon.DeviceResponse;
import com.pelvinor.cloud.model.MediaResponse;
import com.pelvinor.cloud.utilities.response.test.ActivateResponse;
import com.pelvinor.cloud.utilities.response.test.BaseResponse;
import com.pelvinor.cloud.utilities.response.test.BeaconListResponse;
import com.pelvinor.cloud.utilities.response.test.DeviceDetailResponse;
import com.pelvinor.cloud.utilities.response.test.MaintainResponse;
import com.pelvinor.cloud.utilities.response.test.PswdResponse;
import com.pelvinor.cloud.utilities.ApiResult;
import com.pelvinor.cloud.utilities.EventListResult;
import com.pelvinor.cloud.utilities.ItemsResult;
import com.pelvinor.cloud.utilities.LoadResult;
import com.pelvinor.cloud.utilities.LoginResponse;
import com.pelvinor.cloud.utilities.MediaListResult;
import com.pelvinor.cloud.utilities.OperationResult;
import com.pelvinor.cloud.utilities.result.PlaylistDetailResult;
import com.pelvinor.cloud.utilities.result.SelectListResult;
import com.google.android.gms.maps.model.LatLng;

import e.c.b.m;
import e.c.b.o;

import j.b.a.n0.l;
import j.b.a.r;
import j.b.a.w;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * 服务器交互接口处理模块
 *
 */
public class CloudApi {
	public static String baseUrl = "";
	private static j.b.a.h0.e_2 httpContext;

	static {
		setBaseUrl(1);
	}

	private static void addFormField(j.b.a.k0.g.f_2 multipart, String key, String value) {
		try {
			if (value == null)
				value = "";
			
			multipart.a(key, new j.b.a.k0.g.g.d_2(value));
		} catch (UnsupportedEncodingException e) {
			// should never happen
		}
	}

	static boolean checkConfigHash() {
		String hash = "";
		m json;

		try {
			String url = "https://static.signage-cdn.example/prod/config_cms_android_hash.txt";
			String s = sendRequest(1, url,
					null);
			json = new o().a(s).d();
			hash = json.a("hash").f();
		} catch (Exception e) {
		}
		String fileSha1 = DeviceUtils
				.getFileSha1(Config.CONFIG_PATH + "config");

		return fileSha1.equalsIgnoreCase(hash);
	}

	public static PswdResponse changePassword(String oldPwd, String newPwd,
			String confirmPwd) {
		String url = "changepwdapi";
		List<w> postParams = new ArrayList<w>();
		postParams.add(new l("passwordOld", oldPwd));
		postParams.add(new l("passwordNew", newPwd));
		postParams.add(new l("passwordNewConfirm", confirmPwd));
		postParams.add(new l("chngPwd", "1"));
		String response = sendRequest(0, url, postParams);

		e.c.b.e_2 gson = new e.c.b.e_2();
		PswdResponse result = gson.a(response, PswdResponse.class);

		return result;
	}

	public static BaseResponse deletePlaylist(Context context, String id) {
		if (context == null)
			return null;

		String url = "playlistdelapi";
		List<w> postParams = new ArrayList<w>();
		postParams.add(new l("id", id));
		postParams.add(new l("locale", DeviceUtils.getSavedLocale(context)));
		String response = sendRequest(0, url, postParams);
		e.c.b.e_2 gson = new e.c.b.e_2();
		BaseResponse result = gson.a(response, BaseResponse.class);

		return result;
	}

	private static j.b.a.o0.f_2 createHttpParams() {
		j.b.a.o0.f_2 httpParameters = new j.b.a.o0.b();
		// Set the timeout in milliseconds until a connection is established.
		int timeoutConnection = 10000;
		j.b.a.o0.e_2.a(httpParameters, timeoutConnection);
		// Set the default socket timeout in milliseconds
		// which is the timeout for waiting for data.
		int timeoutSocket = 20000;
		j.b.a.o0.e_2.b(httpParameters, timeoutSocket);

		return httpParameters;
	}

	/**
	 * geocoding of address(string) to location (address use human language)
	 * 
	 * @param context
	 * @param address
	 * @return location, or 0,0 if nothing was found
	 */
	public static LatLng geocodeAddress(Context context, String address) {
		if (context == null)
			return null;

		try {
			address = URLEncoder.encode(address, "utf-8");
		} catch (UnsupportedEncodingException e) {
		}

		String searchString = "&address=" + address;
		JSONObject jsonLoc = requestGeocode(context, searchString);
		LatLng location = parseLatLng(jsonLoc);

		return location;
	}

	/**
	 * generic geocoding
	 * 
	 * @param context
	 * @param searchString
	 * @return result
	 */
	public static JSONObject requestGeocode(Context context,
			String searchString) {
		if (context == null)
			return null;

		String language = DeviceUtils.getSavedLocale(context).replace("_", "-");
		String url = "http://maps.google.com/maps/api/geocode/json?sensor=false&language="
				+ language + searchString;
		j.b.a.h0.p.c_2 httpGet = new j.b.a.h0.p.c_2(url);
		j.b.a.h0.g_2 httpClient = new j.b.a.l0.h.h_2();

		r response;
		String stringResult = "";
		try {
			response = httpClient.execute(httpGet);
			stringResult = j.b.a.q0.d_2.a(response.n(), "UTF-8");
		} catch (IOException e) {
		}

		JSONObject json = new JSONObject();
		try {
			json = new JSONObject(stringResult);
		} catch (JSONException e) {
		}

		return json;
	}

	public static PlaylistDetailResult getPlaylistDetail(Context context, String id) {
		String url = "playlistdtlapi";
		List<w> postParams = new ArrayList<w>();
		postParams.add(new l("id", id));
		postParams.add(new l("locale", DeviceUtils.getSavedLocale(context)));
		String response = sendRequest(0, url, postParams);
		PlaylistDetailResult result = new PlaylistDetailResult(response);

		return result;
	}

	public static ItemsResult getPlaylistList(Context context) {
		if (context == null)
			return null;

		String url = "getplaylistapi";
		List<w> postParams = new ArrayList<w>();
		postParams.add(new l("locale", DeviceUtils.getSavedLocale(context)));
		postParams.add(new l("limit", "999"));
		String response = sendRequest(0, url, postParams);
		ItemsResult result = new ItemsResult(response);

		return result;
	}

	public static DeviceDetailResponse getDeviceDetail(Context context,
			String id) {
		if (context == null)
			return null;

		String url = "devdtlapi";
		List<w> postParams = new ArrayList<w>();
		postParams.add(new l("id", id));
		postParams.add(new l("locale", DeviceUtils.getSavedLocale(context)));
		String response = sendRequest(0, url, postParams);
		DeviceDetailResponse deviceDetailResponse = null;

		if ((response != null) && (response.length() > 0)) {
			e.c.b.e_2 gson = new e.c.b.e_2();
			deviceDetailResponse = gson.a(response,
					DeviceDetailResponse.class);
		}

		return deviceDetailResponse;
	}

	public static MediaResponse getMediaSearchList(int limit,
                                                   int pageIndex) {
		String url = "getmedialistapi";
		List<w> postParams = new ArrayList<w>();
		postParams.add(new l("limit", limit + ""));
		postParams.add(new l("pageNo", pageIndex + ""));
		postParams.add(new l("orderBy", "3"));
		postParams.add(new l("filterKey", "999"));
		postParams.add(new l("filterOption", "5"));
		postParams.add(new l("isDesc", "1"));
		String response = sendRequest(0, url, postParams);

		MediaResponse mediaResponse = null;
		try {
			e.c.b.e_2 gson = new e.c.b.e_2();
			mediaResponse = gson.a(response, MediaResponse.class);
		} catch (Exception e) {
		}

		return mediaResponse;
	}

	public static ApiResult logOff(Context context) {
		if (context == null)
			return null;

		String url = "logoffapi";
		List<w> postParams = new ArrayList<w>();
		postParams.add(new l("email", StorageUtils.getPreference(context,
				"email", "GenInfo")));
		postParams.add(new l("locale", DeviceUtils.getSavedLocale(context)));
		String response = sendRequest(0, url, postParams);
		ApiResult result = new ApiResult(response);

		return result;
	}

	public static EventListResult getEventList(Context context) {
		if (context == null)
			return null;

		String url = "getevntlistapi";
		List<w> postParams = new ArrayList<w>();
		postParams.add(new l("locale", DeviceUtils.getSavedLocale(context)));
		postParams.add(new l("limit", "999"));
		String response = sendRequest(0, url, postParams);
		EventListResult result = new EventListResult(response);

		return result;
	}

	public static BaseResponse deleteMedia(Context context, String id) {
		if (context == null)
			return null;

		String url = "mediadelapi";
		List<w> postParams = new ArrayList<w>();
		postParams.add(new l("id", id));
		postParams.add(new l("locale", DeviceUtils.getSavedLocale(context)));
		String response = sendRequest(0, url, postParams);
		e.c.b.e_2 gson = new e.c.b.e_2();
		BaseResponse result = gson.a(response, BaseResponse.class);

		return result;
	}

	private static String getIpAddress2(Context context) {
		String address = "";
		if (context != null) {
			WifiManager wm = (WifiManager) context.getApplicationContext()
					.getSystemService(Context.WIFI_SERVICE);
			WifiInfo info = wm.getConnectionInfo();
			address = Formatter.formatIpAddress(info.getIpAddress());
		}

		return address;
	}

	private static Location getLastLocation(Context context) {
		Location lastLocation = null;

		LocationManager lm = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
		List<String> providers = lm.getProviders(true);
		for (String provider : providers) {
			Location l = lm.getLastKnownLocation(provider);
			if (l == null) {
				continue;
			}
			if (lastLocation == null
					|| l.getAccuracy() < lastLocation.getAccuracy()) {

				lastLocation = l;

			}
		}

		return lastLocation;
	}

	public static LoadResult getMediaDetail(String id) {
		String url = "mediadtlapi";
		List<w> postParams = new ArrayList<w>();
		postParams.add(new l("id", id));
		String response = sendRequest(0, url, postParams);
		LoadResult result = new LoadResult(response);

		return result;
	}

	public static DeviceResponse getDeviceList(Context context) {
		if (context == null)
			return null;

		String url = "getdevlistapi";
		List<w> postParams = new ArrayList<w>();
		postParams.add(new l("locale", DeviceUtils.getSavedLocale(context)));
		postParams.add(new l("limit", "999"));
		String response = sendRequest(0, url, postParams);
		DeviceResponse deviceResponse = null;
		if ((response != null) && (response.length() > 0)) {
			try {
				e.c.b.e_2 gson = new e.c.b.e_2();
				deviceResponse = gson.a(response,
						DeviceResponse.class);
			} catch (Exception e) {
				return null;
			}
		}

		return deviceResponse;
	}

	public static String getBaseUrl() {
		return baseUrl;
	}

	private static String postMultipart(String action, j.b.a.k0.g.f_2 entity) {
		String url = baseUrl + action;
		String stringResult = "";

		try {
			j.b.a.l0.h.b httpClient = new j.b.a.l0.h.h_2(
					createHttpParams());
			j.b.a.h0.p.b httpPost = new j.b.a.h0.p.e_2(
					url);

			if (httpContext != null) {
				httpClient.a(
						httpContext);
			}

			httpPost.a(entity);
			r httpResponse = httpClient.execute(httpPost);
			httpContext = httpClient
					.w();

			if (httpResponse.q().c() == 200) {
				stringResult = j.b.a.q0.d_2.c(httpResponse.n());
			}

		} catch (Exception e1) {
		}

		// strip a leading byte order mark
		if (stringResult.startsWith("\uFEFF")) {
			stringResult = stringResult.substring(1);
		}

		return stringResult;
	}

	public static BeaconListResponse getBeaconList() {
		String url = "api/getIBeaconApi.php";
		String response = sendRequest(0, url, new ArrayList<w>());

		if ((response != null) && (response.length() > 0)) {
			e.c.b.e_2 gson = new e.c.b.e_2();
			return gson.a(response, BeaconListResponse.class);
		}

		return null;
	}

	/**
	 * geocoding of an address with the Baidu geocoder
	 * 
	 * @param address
	 * @return "lng,lat", or an empty string if nothing was found
	 */
	public static String geocodeBaidu(String address) {
		String response = sendRequest(1,
				"http://api.map.baidu.com/geocoder/v2/?ak=YOUR_BAIDU_AK&output=json&city=&address=" + address,
				null);

		if (response.length() > 0) {
			try {
				m json = new o().a(response).d();
				if (json.a("status").f().equals("0")) {
					m location = json.a("result").d().a("location").d();
					return location.a("lng").f() + "," + location.a("lat").f();
				}
			} catch (Exception e) {
			}
		}

		return "";
	}

	public static ActivateResponse activateWithDevice(String activationCode,
			String email) {
		String url = "usrregwithdevapi";
		List<w> postParams = new ArrayList<w>();
		postParams.add(new l("devActvCde", activationCode));
		postParams.add(new l("email", email));
		String response = sendRequest(0, url, postParams);
		e.c.b.e_2 gson = new e.c.b.e_2();
		ActivateResponse result = gson.a(response, ActivateResponse.class);

		return result;
	}

	public static BaseResponse deleteEvent(Context context, String id) {
		if (context == null)
			return null;

		String url = "evntdelapi";
		List<w> postParams = new ArrayList<w>();
		postParams.add(new l("id", id));
		postParams.add(new l("locale", DeviceUtils.getSavedLocale(context)));
		String response = sendRequest(0, url, postParams);
		e.c.b.e_2 gson = new e.c.b.e_2();
		BaseResponse result = gson.a(response, BaseResponse.class);

		return result;
	}

	/**
	 *
	 * @param requestType
	 *            请求类型 (0: POST, 1: GET)
	 * @param url
	 *            absolute url, or path relative to the base url
	 * @param postParams
	 * @return response body, or an empty string
	 */
	private static String sendRequest(int requestType, String url,
			List<w> postParams) {
		if (!url.startsWith("http")) {
			url = baseUrl + url;
		}

		String stringResult = "";
		j.b.a.l0.h.b httpClient;
		r httpResponse = null;

		try {
			httpClient = new j.b.a.l0.h.h_2(createHttpParams());

			if (httpContext != null)
				httpClient.a(httpContext);

			if (requestType == 0) {
				j.b.a.h0.p.b httpPost = new j.b.a.h0.p.e_2(
						url);
				j.b.a.k0.a entity = new j.b.a.h0.o.a(
						postParams, "UTF-8");
				entity.a("UTF-8");
				httpPost.a(entity);
				httpResponse = httpClient.execute(httpPost);
			} else if (requestType == 1) {
				httpResponse = httpClient
						.execute(new j.b.a.h0.p.c_2(url));
			}

			httpContext = httpClient.w();
			if ((httpResponse != null)
					&& (httpResponse.q().c() == 200)) {
				stringResult = j.b.a.q0.d_2.c(httpResponse.n());
			}
		} catch (Exception e) {
		}

		// strip a leading byte order mark
		if (stringResult.startsWith("\uFEFF")) {
			stringResult = stringResult.substring(1);
		}

		return stringResult;
	}

	// server 0 uses the fixed CMS address, any other server the configured one
	private static void setBaseUrl(int serverId) {
		if (serverId != 0) {
			baseUrl = Config.CMS_URL;
		} else {
			baseUrl = "https://cms.signage-cn.example/cms/";
		}
	}

	public static String setWifiSsid(Context context, String ssid,
			String password, String domain, String contype) {
		if (context == null)
			return null;

		List<w> postParams = new ArrayList<w>();
		postParams.add(new l("ssid", ssid));
		postParams.add(new l("pwd", password));
		postParams.add(new l("domain", domain));
		postParams.add(new l("lang", StorageUtils
				.getPreference(context, "locale", "GenInfo")));
		postParams.add(new l("contype", contype));

		// the device is reached at the gateway (x.x.x.1) of the current wifi network
		String ipAddressString = getIpAddress2(context);
		String[] components = ipAddressString.split("\\.");
		String deviceGateway = components[0] + "." + components[1] + "."
				+ components[2] + ".1";
		String url = "http://" + deviceGateway + ":8080/ssid";
		String response = postUrlEncoded(url, postParams);

		return response;
	}

	private static String postUrlEncoded(String actionUrl, List<w> postParams) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < postParams.size(); i++) {
			if (i != 0) {
				sb.append("&");
			}
			sb.append(postParams.get(i).c()).append("=")
					.append(postParams.get(i).getValue());
		}

		HttpURLConnection connection = null;
		String resultString = null;
		try {
			URL url = new URL(actionUrl + "?" + sb);
			connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("POST");
			connection.setReadTimeout(5000);
			connection.setConnectTimeout(10000);
			connection.setDoOutput(true); // 允许向连接中写入数据
			connection.setDoInput(true); // 允许从连接中读取数据

			OutputStream outputStream = connection.getOutputStream();
			outputStream.write(sb.toString().getBytes());
			outputStream.flush();
			outputStream.close();

			int responseCode = connection.getResponseCode();
			if (responseCode == 200) {
				InputStream inputStream = connection.getInputStream();
				resultString = readStream(inputStream);
			}
		} catch (Exception e) {
		}

		return resultString;
	}

	private static String readStream(InputStream instream) throws IOException {
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int len = 0;
		while ((len = instream.read(buffer)) != -1) {
			outputStream.write(buffer, 0, len);
		}
		instream.close();
		String result = outputStream.toString();
		if (outputStream != null) {
			outputStream.close();
			outputStream = null;
		}

		return result;
	}

	public static ApiResult uploadMedia(Context context, String mode,
			String mediaSize, String description, String isFlaggedChk,
			String playlistOption, String playlistId, String playlistNewName,
			String tagIds, String plyItemSec) {
		if (context == null)
			return null;

		j.b.a.k0.g.f_2 multipart = new j.b.a.k0.g.f_2();
		String phoneNumber = StorageUtils.getPreference(context, "tel",
				"TempInfo");
		String url = StorageUtils.getPreference(context, "link", "TempInfo");
		String location = StorageUtils.getPreference(context, "loc", "TempInfo");
		String info = StorageUtils.getPreference(context, "info", "TempInfo");
		String infoCode = StorageUtils.getPreference(context, "info_type",
				"TempInfo");
		String sharingId = StorageUtils.getPreference(context, "sh", "TempInfo");

		try {
			File targetFile = new File(Config.CACHE_PATH, mediaSize);
			j.b.a.k0.g.g.c_2 fileBody = new j.b.a.k0.g.g.c_2(targetFile, "image/jpg");
			multipart.a("media[]", fileBody);

			addFormField(multipart, "mode", mode);
			addFormField(multipart, "apply_playlist_chk", isFlaggedChk);
			addFormField(multipart, "playlist_option", playlistOption);
			addFormField(multipart, "playlist_id", playlistId);
			addFormField(multipart, "playlist_new_name", playlistNewName);
			addFormField(multipart, "format", "jpg");
			addFormField(multipart, "metaTagIds", tagIds);
			addFormField(multipart, "description", description);
			addFormField(multipart, "upload_to_social_network_flag", "1");

			if (phoneNumber != null)
				addFormField(multipart, "metaTelNo", phoneNumber);

			if (url != null) {
				addFormField(multipart, "metaUrl1For", "0");
				addFormField(multipart, "metaUrl1", url);
			}

			if (location != null)
				addFormField(multipart, "metaLoc", location);

			if (info != null && infoCode != null) {
				if (info.startsWith(infoCode)) {
					addFormField(multipart, "metaInfo", info);
				} else {
					addFormField(multipart, "metaInfo", infoCode + info);
				}
			}

			// play time per item in seconds, kept between 1 second and one day
			if (!plyItemSec.isEmpty()) {
				if (Integer.parseInt(plyItemSec) < 1) {
					addFormField(multipart, "plyItemSec", "1");
				} else if (Integer.parseInt(plyItemSec) > 24 * 3600) {
					addFormField(multipart, "plyItemSec", 24 * 3600 + "");
				} else {
					addFormField(multipart, "plyItemSec", plyItemSec);
				}
			} else {
				addFormField(multipart, "plyItemSec", "10");
			}

			addFormField(multipart, "metaShareModeId", sharingId);
		} catch (Exception e1) {
		}

		String string = postMultipart("upmedia", multipart);
		ApiResult result = new ApiResult(string);

		return result;
	}

	public static ApiResult uploadBeaconMedia(Context context, String filePath,
			String staffName, String telNo,
			String locationName, String beaconId) {
		if (context == null)
			return null;

		j.b.a.k0.g.f_2 multipart = new j.b.a.k0.g.f_2();

		try {
			String url = "api/app/upload_form.php";
			File targetFile = new File(filePath);
			j.b.a.k0.g.g.c_2 fileBody = new j.b.a.k0.g.g.c_2(targetFile, "image/jpg");
			multipart.a("media[]", fileBody);
			addFormField(multipart, "metaTelNo", telNo);
			String longitude = "";
			String latitude = "";
			Location location = getLastLocation(context);
			try {
				latitude = String.valueOf(location.getLatitude());
				longitude = String.valueOf(location.getLongitude());
			} catch (Exception e) {
				latitude = "";
			}

			if (latitude.length() > 0 && longitude.length() > 0)
				addFormField(multipart, "metaLoc", latitude + ":" + longitude);

			String str = "";
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd",
					Locale.US);
			String currentDate = sdf.format(new Date());
			str += "beaconid_" + beaconId + "_date_" + currentDate + "_loc_"
					+ locationName + "_staff_" + staffName;

			addFormField(multipart, "description", str);
			addFormField(multipart, "metaTagIds", "999");
			addFormField(multipart, "mode", "s");
			addFormField(multipart, "dupM", "0");
			addFormField(multipart, "upload_to_social_network_flag", "1");

			String string = postMultipart(url, multipart);
			ApiResult result = new ApiResult(string);
			
			return result;
		} catch (Exception e1) {
		}

		return null;
	}

	/**
	 * Baidu place search
	 * 
	 * @param query
	 * @param pageIndex
	 * @param city
	 * @return raw json response, or an empty string
	 */
	public static String searchPlace(String query, int pageIndex, String city) {
		try {
			query = URLEncoder.encode(query, "UTF-8");
			city = URLEncoder.encode(city, "UTF-8");
		} catch (UnsupportedEncodingException e) {
		}

		String url = "http://api.map.baidu.com/place/v2/search?" + "ak="
				+ "YOUR_BAIDU_AK" + "&output=json" + "&query=" + query
				+ "&page_size=50" + "&page_num=" + pageIndex + "&scope=1"
				+ "&region=" + city;
		j.b.a.h0.p.c_2 httpGet = new j.b.a.h0.p.c_2(url);
		j.b.a.h0.g_2 httpClient = new j.b.a.l0.h.h_2();

		r response;
		String stringResult = "";

		try {
			response = httpClient.execute(httpGet);
			stringResult = j.b.a.q0.d_2.a(response.n(), "UTF-8");
		} catch (IOException e) {
		}

		return stringResult;
	}

	public static MaintainResponse maintainDevice(String ibeaconId,
			String printerNo, String name) {
		String url = "devicemaintapi";
		List<w> postParams = new ArrayList<w>();
		postParams.add(new l("action", "edit"));
		postParams.add(new l("ibeacon_id", ibeaconId));
		postParams.add(new l("ib_assign_to_device", printerNo));
		postParams.add(new l("id", name));

		String response = sendRequest(0, url, postParams);

		e.c.b.e_2 gson = new e.c.b.e_2();
		MaintainResponse result = gson.a(response, MaintainResponse.class);

		return result;
	}

	public static void downloadFile(String fileUrl, String targetFileName) {
		j.b.a.h0.g_2 httpClient = new j.b.a.l0.h.h_2(
				createHttpParams());
		j.b.a.h0.p.f_2 httpRequest = new j.b.a.h0.p.c_2();
		FileOutputStream fos = null;

		try {
			fos = new FileOutputStream(new File(Config.CONFIG_PATH,
					targetFileName));
			httpRequest.a(new URI(fileUrl));
			r response = httpClient.execute(httpRequest);
			response.n().writeTo(fos);
			fos.flush();
		} catch (Exception e) {
		} finally {
			try {
				if (fos != null) {
					fos.close();
					fos = null;
				}
			} catch (Exception e) {
			}
		}
	}

	public static int getNetworkType(Context context) {
		if (context == null)
			return 0;

		ConnectivityManager cm = (ConnectivityManager) context
				.getApplicationContext().getSystemService(
						Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info == null)
			return 0;

		if (info.isAvailable()) {
			if (info.isConnected()) {
				return 2;
			} else {
				return 1;
			}
		}

		return 0;
	}

	/**
	 * downloads config
	 * 
	 * @param targetFileName
	 * @return true if the file was downloaded
	 */
	public static boolean downloadConfig(String targetFileName) {
		j.b.a.h0.g_2 httpClient = new j.b.a.l0.h.h_2(
				createHttpParams());
		j.b.a.h0.p.f_2 httpRequest = new j.b.a.h0.p.c_2();
		FileOutputStream fos = null;
		boolean result = false;
		try {
			fos = new FileOutputStream(new File(Config.CONFIG_PATH,
					targetFileName));
			String url = "https://static.signage-cdn.example/prod/config_cms_android.txt";
			httpRequest.a(new URI(url));
			r response = httpClient.execute(httpRequest);
			response.n().writeTo(fos);
			fos.flush();
			result = true;
		} catch (Exception e) {
		} finally {
			try {
				if (fos != null) {
					fos.close();
					fos = null;
				}
			} catch (Exception e) {
			}
		}

		return result;
	}

	private static LatLng parseLatLng(JSONObject json) {
		double lng = 0, lat = 0;
		try {
			lng = ((JSONArray) json.get("results")).getJSONObject(0)
					.getJSONObject("geometry").getJSONObject("location")
					.getDouble("lng");
			lat = ((JSONArray) json.get("results")).getJSONObject(0)
					.getJSONObject("geometry").getJSONObject("location")
					.getDouble("lat");
		} catch (JSONException e1) {
		}

		return new LatLng(lat, lng);
	}

	public static PswdResponse forgetPassword(int server, String email) {
		setBaseUrl(server);

		String url = "forgetpwdapi";
		List<w> postParams = new ArrayList<w>();
		postParams.add(new l("email", email));
		String response = sendRequest(0, url, postParams);
		e.c.b.e_2 gson = new e.c.b.e_2();
		PswdResponse result = gson.a(response, PswdResponse.class);

		return result;
	}

	private static String parseAddress(JSONObject json) {
		String address = "";
		try {
			address = ((JSONArray) json.get("results")).getJSONObject(0)
					.getString("formatted_address");
		} catch (JSONException e) {
		}

		return address;
	}

	/**
	 * reverse geocoding
	 * 
	 * @param context
	 * @param location
	 * @return formatted address
	 */
	public static String reverseGeocode(Context context, final LatLng location) {
		if (context == null)
			return null;

		String locationString = "&latlng=" + location.latitude + ","
				+ location.longitude;
		JSONObject jsonLoc = requestGeocode(context, locationString);
		String address = parseAddress(jsonLoc);

		return address;
	}

	public static SelectListResult getSelectList(Context context, int evnt,
			int dev, int ply, int prj, int rtrvMod) {
		if (context == null)
			return null;

		String url = "getlistforselectapi";
		List<w> postParams = new ArrayList<w>();
		postParams.add(new l("evnt", evnt + ""));
		postParams.add(new l("dev", dev + ""));
		postParams.add(new l("ply", ply + ""));
		postParams.add(new l("prj", prj + ""));
		postParams.add(new l("rtrvMod", rtrvMod + ""));
		postParams.add(new l("locale", DeviceUtils.getSavedLocale(context)));
		String response = sendRequest(0, url, postParams);
		SelectListResult result = new SelectListResult(response);

		return result;
	}

	public static MediaListResult getMediaList(int limit,
			int pageIndex, String filterKey) {
		String url = "getmedialistapi";
		List<w> postParams = new ArrayList<w>();
		postParams.add(new l("limit", limit + ""));
		postParams.add(new l("pageNo", pageIndex + ""));
		postParams.add(new l("orderBy", "3"));
		postParams.add(new l("filterKey", filterKey));

		if (filterKey.isEmpty()) {
			postParams.add(new l("filterOption", ""));
		} else {
			postParams.add(new l("filterOption", "3"));
		}

		postParams.add(new l("isDesc", "1"));
		String response = sendRequest(0, url, postParams);
		MediaListResult result = new MediaListResult(response);

		return result;
	}

	public static LoginResponse logOn(Context context, int server, String email,
			String password) {
		if (context == null)
			return null;

		setBaseUrl(server);

		String url = "logonapi";
		List<w> postParams = new ArrayList<w>();
		postParams.add(new l("email", email));
		postParams.add(new l("password", password));
		postParams.add(new l("locale", DeviceUtils.getSavedLocale(context)));
		postParams.add(new l("deviceType", DeviceUtils.getDeviceType(context)));
		postParams.add(new l("deviceOS", DeviceUtils.getOsVersion()));
		postParams.add(new l("appId", Config.PKG_NAME));
		postParams.add(new l("appVer", DeviceUtils.getAppVersion(context)));
		postParams.add(new l("p", "1"));
		String response = sendRequest(0, url, postParams);
		LoginResponse result = new LoginResponse(response);

		return result;
	}

	public static void openSetupPage(Activity context) {
		String url = Config.CMS_URL + "setup" + "?" + "m=a";
		DialogHelper.openUrl(context, url);
	}

	public static ApiResult updateDevice(Context context,
			DeviceDetailResponse.DeviceDetail deviceDetail) {
		if (context == null)
			return null;

		String url = "devicemaintapi";
		List<w> postParams = new ArrayList<>();
		postParams.add(new l("action", "edit"));
		postParams.add(new l("id", deviceDetail.id));
		postParams.add(new l("desc", deviceDetail.description));
		postParams.add(new l("mac", deviceDetail.mac));
		postParams.add(new l("mac2", deviceDetail.mac2));
		postParams.add(new l("status", deviceDetail.status));
		postParams.add(new l("ipVer", deviceDetail.ipVersion));
		postParams.add(new l("ssid", deviceDetail.ssid));
		postParams.add(new l("forceSsid", deviceDetail.forceSsid));
		postParams.add(new l("eventId", deviceDetail.eventId));
		postParams.add(new l("addr", deviceDetail.address));
		postParams.add(new l("telNo", deviceDetail.telNo));

		// the location is stored as "lat,long"
		String[] ss = deviceDetail.latLng.split(",");
		if (ss.length == 2) {
			postParams.add(new l("lat", ss[0]));
			postParams.add(new l("long", ss[1]));
		} else {
			postParams.add(new l("lat", ""));
			postParams.add(new l("long", ""));
		}

		postParams.add(new l("dragOrientX", deviceDetail.dragOrientX));
		postParams.add(new l("dragOrientY", deviceDetail.dragOrientY));
		postParams.add(new l("vTypId", deviceDetail.viewTypeId));
		postParams.add(new l("netConnId", deviceDetail.netConnId));
		postParams.add(new l("orient", deviceDetail.orientation));
		postParams.add(new l("rot", deviceDetail.rotation));
		postParams.add(new l("stretch", deviceDetail.stretch));
		postParams.add(new l("refresh", deviceDetail.refresh));
		postParams.add(new l("plyTz", deviceDetail.playTimeZone));
		postParams.add(new l("plyDeftId", deviceDetail.defaultPlaylistId));
		postParams.add(new l("locale", DeviceUtils.getSavedLocale(context)));
		String response = sendRequest(0, url, postParams);
		ApiResult result = new ApiResult(response);

		return result;
	}

	public static void updateBeaconStatus(BeaconListResponse.Beacon2... beacons) {
		String url = "api/updateBeaconStatus.php";
		List<w> postParams = new ArrayList<w>();
		int loopCnt = 0;
		StringBuilder ibeaconId = new StringBuilder();
		StringBuilder batteryLevel = new StringBuilder();

		for (BeaconListResponse.Beacon2 b : beacons) {
			ibeaconId.append(loopCnt == 0 ? "" : ",").append(b.ibeaconId);
			batteryLevel.append(loopCnt == 0 ? "" : ",").append(b.battery);

			loopCnt++;
		}

		postParams.add(new l("ibeaconId", ibeaconId.toString()
				.toUpperCase()));
		postParams.add(new l("battery", batteryLevel.toString()));
		postParams.add(new l("action", "update"));

		String response = sendRequest(0, url, postParams);

		if ((response != null) && (response.length() > 0)) {
			ApiResult result = new ApiResult(response);
			result.isSuccess();
		}
	}

	public static ApiResult maintainEvent(Context context, String action,
			DetailedEntry detailedEntry) {
		if (context == null)
			return null;

		String url = "evntmaintapi";
		List<w> postParams = new ArrayList<w>();
		postParams.add(new l("action", action));
		postParams.add(new l("id", detailedEntry.getId()));
		postParams.add(new l("name", detailedEntry.getName()));
		postParams.add(new l("start", detailedEntry.getLabel()));
		postParams.add(new l("end", detailedEntry.getCode()));
		postParams.add(new l("type", detailedEntry.getKind()));
		postParams.add(new l("locale", DeviceUtils.getSavedLocale(context)));
		postParams.add(new l("break_time", detailedEntry.getValue()));

		String response = sendRequest(0, url, postParams);
		ApiResult result = new ApiResult(response);

		return result;
	}

	public static ApiResult maintainMedia(Context context, String mediaId,
			String description) {
		if (context == null)
			return null;

		String url = "mediamaintapi";
		List<w> postParams = new ArrayList<w>();
		postParams.add(new l("upload_to_social_network_flag", "1"));
		postParams.add(new l("mode", "s"));
		postParams.add(new l("id", mediaId));
		postParams.add(new l("description", description));
		postParams.add(new l("metaTagIds", StorageUtils.getPreference(
				context, "tags", "TempInfo")));
		postParams.add(new l("metaDragActionId", StorageUtils.getPreference(
				context, "dragAction", "TempInfo")));
		postParams.add(new l("metaShareModeId", StorageUtils.getPreference(
				context, "sh", "TempInfo")));
		postParams.add(new l("metaShareTimeLimit", StorageUtils
				.getPreference(context, "shTm", "TempInfo")));
		postParams.add(new l("metaRestrictLoc", StorageUtils.getPreference(
				context, "allowLoc", "TempInfo")));
		postParams.add(new l("metaTelNo", StorageUtils.getPreference(
				context, "tel", "TempInfo")));

		String url0 = StorageUtils.getPreference(context, "link", "TempInfo");
		String url1 = StorageUtils.getPreference(context, "link_ios",
				"TempInfo");
		String url2 = StorageUtils.getPreference(context, "link_and",
				"TempInfo");
		int iosLinkSet = 0;

		if (!url0.isEmpty()) {
			postParams.add(new l("metaUrl1For", "0"));
			postParams.add(new l("metaUrl1", url0));
		} else if (!url1.isEmpty()) {
			iosLinkSet = 1;
			postParams.add(new l("metaUrl1For", "1"));
			postParams.add(new l("metaUrl1", url1));
		}

		if (!url2.isEmpty()) {
			if (iosLinkSet != 0) {
				postParams.add(new l("metaUrl2For", "2"));
				postParams.add(new l("metaUrl2", url2));
			} else {
				postParams.add(new l("metaUrl1For", "2"));
				postParams.add(new l("metaUrl1", url2));
			}
		}

		postParams.add(new l("metaLoc", StorageUtils.getPreference(
				context, "loc", "TempInfo")));

		String info = StorageUtils.getPreference(context, "info", "TempInfo");
		String infoCode = StorageUtils.getPreference(context, "info_type",
				"TempInfo");
		if (!info.isEmpty()) {
			if (info.startsWith(infoCode)) {
				postParams.add(new l("metaInfo", info));
			} else {
				postParams.add(new l("metaInfo", infoCode + info));
			}
		}

		postParams.add(new l("locale", DeviceUtils.getSavedLocale(context)));

		String response = sendRequest(0, url, postParams);
		ApiResult result = new ApiResult(response);
		return result;
	}

	public static OperationResult maintainPlaylist(Context context,
			String action, String playlistId, String playlistName,
			String stepCount, String[] mediaIds) {
		if (context == null)
			return null;

		String url = "playlistmaintapi";
		List<w> postParams = new ArrayList<w>();
		postParams.add(new l("action", action));
		postParams.add(new l("id", playlistId));
		postParams.add(new l("playlistName", playlistName));
		postParams.add(new l("stepCount", stepCount));

		for (int i = 0; i < mediaIds.length; i++) {
			postParams.add(new l("stepAttr_" + (i + 1), mediaIds[i]));
		}

		postParams.add(new l("locale", DeviceUtils.getSavedLocale(context)));
		String response = sendRequest(0, url, postParams);
		OperationResult result = new OperationResult(response);

		return result;
	}
}
