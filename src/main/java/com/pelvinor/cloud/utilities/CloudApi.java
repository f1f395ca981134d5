/*
 * Wraps the app's HTTP traffic with its content-management server, a few outside geocoding and
 * place-search services, and a device reached on the local wifi network, all through static
 * methods. Most public calls build a list of form pairs and hand it to sendRequest, which puts
 * baseUrl in front of a relative action name, posts or gets with shared timeouts, and returns the
 * body as a string that the caller turns into a response object with Gson or a response class
 * constructor. Two static fields carry state between calls: baseUrl, chosen by setBaseUrl in the
 * static initializer and again by logOn and forgetPassword, and cookieStore, which sendRequest and
 * postMultipart hand to each new client and copy back after every completed request, so a session
 * cookie from logOn reaches later calls. Errors are caught and dropped almost everywhere, so
 * callers see an empty string, null or a default object instead of an exception.
 */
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

import com.pelvinor.cloud.base.AppPaths;
import com.pelvinor.cloud.beacon.DetailedEntry;
import com.pelvinor.cloud.beacon.DeviceResponse;
import com.pelvinor.cloud.model.MediaResponse;
import com.pelvinor.cloud.utilities.response.test.ActivateResponse;
import com.pelvinor.cloud.utilities.response.test.BaseResponse;
import com.pelvinor.cloud.utilities.response.test.BeaconListResponse;
import com.pelvinor.cloud.utilities.response.test.DeviceDetailResponse;
import com.pelvinor.cloud.utilities.response.test.MaintainResponse;
import com.pelvinor.cloud.utilities.response.test.PswdResponse;
import com.pelvinor.cloud.utilities.response.BaseResponse2;
import com.pelvinor.cloud.utilities.response.EventListResponse;
import com.pelvinor.cloud.utilities.response.PlaylistResponse;
import com.pelvinor.cloud.utilities.response.LogonResponse;
import com.pelvinor.cloud.utilities.response.MediaImagesResponse;
import com.pelvinor.cloud.utilities.response.PlaylistEmptyResponse;
import com.pelvinor.cloud.utilities.response.PlaylistsResponse;
import com.pelvinor.cloud.utilities.response.ResourceListResponse;
import com.google.android.gms.maps.model.LatLng;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.apache.http.message.BasicNameValuePair;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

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
	/**
	 * Prefix put in front of every relative action name by sendRequest and postMultipart; public
	 * and writable, and replaced whenever setBaseUrl runs.
	 */
	public static String baseUrl = "";
	/**
	 * Null until the first request completes, then the cookies of the latest client; because each
	 * call creates a new DefaultHttpClient, this field is the only thing that carries the server
	 * session from one request to the next.
	 */
	private static CookieStore cookieStore;

	static {
		// Runs once when the class loads, so requests made before any logon go to cmsUrl (server
		// id 1 is nonzero).
		setBaseUrl(1);
	}

	/**
	 * Adds one text part to the multipart body; a null value is sent as an empty field rather than
	 * left out, so the server always receives every key the callers list.
	 */
	private static void addFormField(MultipartEntity multipart, String key, String value) {
		try {
			if (value == null)
				value = "";
			
			multipart.addPart(key, new StringBody(value));
		} catch (UnsupportedEncodingException e) {
			// should never happen
		}
	}

	/**
	 * Compares the SHA-1 of the local config file with the hash published on the CDN as a JSON
	 * object with a "hash" key; a failed download, unparsable reply or missing key is swallowed
	 * and leaves hash as it was first set.
	 */
	static boolean checkConfigHash() {
		String hash = "";
		JsonObject json;

		try {
			String url = AppPaths.cdnUrl + "config_cms_android_hash.txt";
			// The URL is absolute, so sendRequest does not add baseUrl, and type 1 makes it a GET
			// that needs no parameters.
			String s = sendRequest(1, url,
					null);
			json = new JsonParser().parse(s).getAsJsonObject();
			hash = json.get("hash").getAsString();
		} catch (Exception e) {
		}
		String fileSha1 = DeviceUtils
				.getFileSha1(AppPaths.filesDir + "config");

		// equalsIgnoreCase lets an upper-case and a lower-case hex digest of the same bytes match.
		return fileSha1.equalsIgnoreCase(hash);
	}

	/**
	 * Posts the old, new and confirmation passwords with the chngPwd flag; the user is identified
	 * only by the session cookie held in cookieStore.
	 */
	public static PswdResponse changePassword(String oldPwd, String newPwd,
			String confirmPwd) {
		String url = "changepwdapi";
		List<NameValuePair> postParams = new ArrayList<NameValuePair>();
		postParams.add(new BasicNameValuePair("passwordOld", oldPwd));
		postParams.add(new BasicNameValuePair("passwordNew", newPwd));
		postParams.add(new BasicNameValuePair("passwordNewConfirm", confirmPwd));
		postParams.add(new BasicNameValuePair("chngPwd", "1"));
		String response = sendRequest(0, url, postParams);

		Gson gson = new Gson();
		return gson.fromJson(response, PswdResponse.class);
	}

	/**
	 * A null context returns null before any network work; the saved locale is sent with the id.
	 */
	public static BaseResponse deletePlaylist(Context context, String id) {
		if (context == null)
			return null;

		String url = "playlistdelapi";
		List<NameValuePair> postParams = new ArrayList<NameValuePair>();
		postParams.add(new BasicNameValuePair("id", id));
		postParams.add(new BasicNameValuePair("locale", DeviceUtils.getSavedLocale(context)));
		String response = sendRequest(0, url, postParams);
		Gson gson = new Gson();
		return gson.fromJson(response, BaseResponse.class);
	}

	/**
	 * Connect timeout 10 s and read timeout 20 s for sendRequest, postMultipart, downloadFile and
	 * downloadConfig; the geocoding and place-search calls create clients without these settings.
	 */
	private static HttpParams createHttpParams() {
		HttpParams httpParameters = new BasicHttpParams();
		// Set the timeout in milliseconds until a connection is established.
		int timeoutConnection = 10000;
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		// Set the default socket timeout in milliseconds
		// which is the timeout for waiting for data.
		int timeoutSocket = 20000;
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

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
			// URL-encodes the text so spaces and non-ASCII characters survive the query string,
			// e.g. "Main Street 5" becomes "Main+Street+5"; if encoding throws, the raw address is
			// used.
			address = URLEncoder.encode(address, "utf-8");
		} catch (UnsupportedEncodingException e) {
		}

		// Starts with "&" because requestGeocode appends it after the query parameters it has
		// already written.
		String searchString = "&address=" + address;
		JSONObject jsonLoc = requestGeocode(context, searchString);
		return parseLatLng(jsonLoc);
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

		// Turns the saved locale into the hyphen form the language parameter uses, e.g. "zh_TW"
		// becomes "zh-TW".
		String language = DeviceUtils.getSavedLocale(context).replace("_", "-");
		// The search string from geocodeAddress or reverseGeocode is appended as is, giving for
		// example ...geocode/json?sensor=false&language=en&address=Main+Street+5.
		String url = AppPaths.googleMapsUrl + "maps/api/geocode/json?sensor=false&language="
				+ language + searchString;
		// Uses a plain client without the shared timeouts or cookie store, and the status code is
		// not checked, so any body that comes back is parsed.
		HttpGet httpGet = new HttpGet(url);
		HttpClient httpClient = new DefaultHttpClient();

		HttpResponse response;
		String stringResult = "";
		try {
			response = httpClient.execute(httpGet);
			stringResult = EntityUtils.toString(response.getEntity(), "UTF-8");
		} catch (IOException e) {
		}

		// Starts from an empty object so a network or parse failure still returns a non-null
		// value, which parseLatLng and parseAddress then turn into their defaults.
		JSONObject json = new JSONObject();
		try {
			json = new JSONObject(stringResult);
		} catch (JSONException e) {
		}

		return json;
	}

	public static PlaylistsResponse getPlaylistDetail(Context context, String id) {
		String url = "playlistdtlapi";
		List<NameValuePair> postParams = new ArrayList<NameValuePair>();
		postParams.add(new BasicNameValuePair("id", id));
		postParams.add(new BasicNameValuePair("locale", DeviceUtils.getSavedLocale(context)));
		String response = sendRequest(0, url, postParams);
		// Parsing, including of an empty body after a failure, is left to the PlaylistsResponse
		// constructor.
		return new PlaylistsResponse(response);
	}

	public static PlaylistResponse getPlaylistList(Context context) {
		if (context == null)
			return null;

		String url = "getplaylistapi";
		List<NameValuePair> postParams = new ArrayList<NameValuePair>();
		postParams.add(new BasicNameValuePair("locale", DeviceUtils.getSavedLocale(context)));
		// A limit of 999 asks for up to 999 items in a single page.
		postParams.add(new BasicNameValuePair("limit", "999"));
		String response = sendRequest(0, url, postParams);
		return new PlaylistResponse(response);
	}

	public static DeviceDetailResponse getDeviceDetail(Context context,
			String id) {
		if (context == null)
			return null;

		String url = "devdtlapi";
		List<NameValuePair> postParams = new ArrayList<NameValuePair>();
		postParams.add(new BasicNameValuePair("id", id));
		postParams.add(new BasicNameValuePair("locale", DeviceUtils.getSavedLocale(context)));
		String response = sendRequest(0, url, postParams);
		DeviceDetailResponse deviceDetailResponse = null;

		// An empty body, which is what sendRequest returns on any failure, gives null without
		// calling Gson; exceptions from Gson itself are not caught here.
		if ((response != null) && (response.length() > 0)) {
			Gson gson = new Gson();
			deviceDetailResponse = gson.fromJson(response,
					DeviceDetailResponse.class);
		}

		return deviceDetailResponse;
	}

	/**
	 * Same action as getMediaList but with fixed sort, filter and direction codes; only the page
	 * size and page number vary.
	 */
	public static MediaResponse getMediaSearchList(int limit,
                                                   int pageIndex) {
		String url = "getmedialistapi";
		List<NameValuePair> postParams = new ArrayList<NameValuePair>();
		postParams.add(new BasicNameValuePair("limit", limit + ""));
		postParams.add(new BasicNameValuePair("pageNo", pageIndex + ""));
		postParams.add(new BasicNameValuePair("orderBy", "3"));
		postParams.add(new BasicNameValuePair("filterKey", "999"));
		postParams.add(new BasicNameValuePair("filterOption", "5"));
		postParams.add(new BasicNameValuePair("isDesc", "1"));
		String response = sendRequest(0, url, postParams);

		MediaResponse mediaResponse = null;
		// A reply that does not match MediaResponse is swallowed and returns null.
		try {
			Gson gson = new Gson();
			mediaResponse = gson.fromJson(response, MediaResponse.class);
		} catch (Exception e) {
		}

		return mediaResponse;
	}

	public static BaseResponse2 logOff(Context context) {
		if (context == null)
			return null;

		String url = "logoffapi";
		List<NameValuePair> postParams = new ArrayList<NameValuePair>();
		// The email comes from the "GenInfo" preferences rather than from a parameter.
		postParams.add(new BasicNameValuePair("email", StorageUtils.getPreference(context,
				"email", "GenInfo")));
		postParams.add(new BasicNameValuePair("locale", DeviceUtils.getSavedLocale(context)));
		String response = sendRequest(0, url, postParams);
		return new BaseResponse2(response);
	}

	public static EventListResponse getEventList(Context context) {
		if (context == null)
			return null;

		String url = "getevntlistapi";
		List<NameValuePair> postParams = new ArrayList<NameValuePair>();
		postParams.add(new BasicNameValuePair("locale", DeviceUtils.getSavedLocale(context)));
		postParams.add(new BasicNameValuePair("limit", "999"));
		String response = sendRequest(0, url, postParams);
		return new EventListResponse(response);
	}

	public static BaseResponse deleteMedia(Context context, String id) {
		if (context == null)
			return null;

		String url = "mediadelapi";
		List<NameValuePair> postParams = new ArrayList<NameValuePair>();
		postParams.add(new BasicNameValuePair("id", id));
		postParams.add(new BasicNameValuePair("locale", DeviceUtils.getSavedLocale(context)));
		String response = sendRequest(0, url, postParams);
		Gson gson = new Gson();
		return gson.fromJson(response, BaseResponse.class);
	}

	private static String getIpAddress(Context context) {
		String address = "";
		if (context != null) {
			WifiManager wm = (WifiManager) context.getApplicationContext()
					.getSystemService(Context.WIFI_SERVICE);
			WifiInfo info = wm.getConnectionInfo();
			address = Formatter.formatIpAddress(info.getIpAddress());
		}

		return address;
	}

	/**
	 * Picks, among the enabled providers, the cached fix with the smallest accuracy radius; it
	 * never requests a new fix, returns null when no provider has one, and needs a non-null
	 * context.
	 */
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
			// getAccuracy is a radius in metres, so smaller is better: a 12 m fix replaces a 40 m
			// one.
			if (lastLocation == null
					|| l.getAccuracy() < lastLocation.getAccuracy()) {

				lastLocation = l;

			}
		}

		return lastLocation;
	}

	/**
	 * Returns the MediaResponse from the response package, written out in full because the
	 * imported MediaResponse from the model package has the same simple name.
	 */
	public static com.pelvinor.cloud.utilities.response.MediaResponse getMediaDetail(String id) {
		String url = "mediadtlapi";
		List<NameValuePair> postParams = new ArrayList<NameValuePair>();
		postParams.add(new BasicNameValuePair("id", id));
		String response = sendRequest(0, url, postParams);
		return new com.pelvinor.cloud.utilities.response.MediaResponse(response);
	}

	public static DeviceResponse getDeviceList(Context context) {
		if (context == null)
			return null;

		String url = "getdevlistapi";
		List<NameValuePair> postParams = new ArrayList<NameValuePair>();
		postParams.add(new BasicNameValuePair("locale", DeviceUtils.getSavedLocale(context)));
		postParams.add(new BasicNameValuePair("limit", "999"));
		String response = sendRequest(0, url, postParams);
		DeviceResponse deviceResponse = null;
		// Empty body or a reply Gson rejects both give null.
		if ((response != null) && (response.length() > 0)) {
			try {
				Gson gson = new Gson();
				deviceResponse = gson.fromJson(response,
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

	/**
	 * The multipart twin of sendRequest's POST branch: the action is always relative to baseUrl,
	 * cookies are shared the same way, and any non-200 status or exception yields an empty string.
	 */
	private static String postMultipart(String action, MultipartEntity entity) {
		String url = baseUrl + action;
		String stringResult = "";

		try {
			AbstractHttpClient httpClient = new DefaultHttpClient(
					createHttpParams());
			HttpEntityEnclosingRequestBase httpPost = new HttpPost(
					url);

			if (cookieStore != null) {
				httpClient.setCookieStore(
						cookieStore);
			}

			httpPost.setEntity(entity);
			HttpResponse httpResponse = httpClient.execute(httpPost);
			// Copied back right after execute so cookies the server set during an upload are kept
			// for later calls.
			cookieStore = httpClient
					.getCookieStore();

			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				stringResult = EntityUtils.toString(httpResponse.getEntity());
			}

		} catch (Exception e1) {
		}

		// strip a leading byte order mark
		if (stringResult.startsWith("\uFEFF")) {
			// Without this the leading mark would make the JSON parsers in the callers reject the
			// reply.
			stringResult = stringResult.substring(1);
		}

		return stringResult;
	}

	public static BeaconListResponse getBeaconList() {
		String url = "api/getIBeaconApi.php";
		// An empty list posts an empty form; the .php path is still relative to baseUrl.
		String response = sendRequest(0, url, new ArrayList<NameValuePair>());

		if ((response != null) && (response.length() > 0)) {
			Gson gson = new Gson();
			return gson.fromJson(response, BeaconListResponse.class);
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
		// GET to an absolute URL, so baseUrl is not added; the address is appended exactly as
		// passed.
		String response = sendRequest(1,
				AppPaths.baiduApiUrl + "geocoder/v2/?ak=YOUR_BAIDU_AK&output=json&city=&address=" + address,
				null);

		if (response.length() > 0) {
			try {
				JsonObject json = new JsonParser().parse(response).getAsJsonObject();
				// A status of "0" marks a found result; then result.location supplies the pair,
				// returned longitude first, e.g. "121.56,25.03". A missing field at any level
				// throws and ends in "".
				if (json.get("status").getAsString().equals("0")) {
					JsonObject location = json.get("result").getAsJsonObject().get("location").getAsJsonObject();
					return location.get("lng").getAsString() + "," + location.get("lat").getAsString();
				}
			} catch (Exception e) {
			}
		}

		return "";
	}

	public static ActivateResponse activateWithDevice(String activationCode,
			String email) {
		// Sends the activation code and email with no locale and no context check.
		String url = "usrregwithdevapi";
		List<NameValuePair> postParams = new ArrayList<NameValuePair>();
		postParams.add(new BasicNameValuePair("devActvCde", activationCode));
		postParams.add(new BasicNameValuePair("email", email));
		String response = sendRequest(0, url, postParams);
		Gson gson = new Gson();
		return gson.fromJson(response, ActivateResponse.class);
	}

	public static BaseResponse deleteEvent(Context context, String id) {
		if (context == null)
			return null;

		String url = "evntdelapi";
		List<NameValuePair> postParams = new ArrayList<NameValuePair>();
		postParams.add(new BasicNameValuePair("id", id));
		postParams.add(new BasicNameValuePair("locale", DeviceUtils.getSavedLocale(context)));
		String response = sendRequest(0, url, postParams);
		Gson gson = new Gson();
		return gson.fromJson(response, BaseResponse.class);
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
			List<NameValuePair> postParams) {
		// Anything starting with "http", including https, is used as given; "logonapi" becomes
		// baseUrl + "logonapi".
		if (!url.startsWith("http")) {
			url = baseUrl + url;
		}

		String stringResult = "";
		AbstractHttpClient httpClient;
		HttpResponse httpResponse = null;

		try {
			// A new client for each call; only cookieStore links one request to the next.
			httpClient = new DefaultHttpClient(createHttpParams());

			if (cookieStore != null)
				httpClient.setCookieStore(cookieStore);

			// 0 posts a url-encoded form and 1 sends a GET; any other value executes nothing,
			// leaves httpResponse null and returns "".
			if (requestType == 0) {
				HttpEntityEnclosingRequestBase httpPost = new HttpPost(
						url);
				// postParams is read only in the POST branch, which is why GET callers pass null.
				AbstractHttpEntity entity = new UrlEncodedFormEntity(
						postParams, "UTF-8");
				entity.setContentEncoding("UTF-8");
				httpPost.setEntity(entity);
				httpResponse = httpClient.execute(httpPost);
			} else if (requestType == 1) {
				httpResponse = httpClient
						.execute(new HttpGet(url));
			}

			// Reached only when execute returned, so a failed connection leaves the earlier
			// cookies in place.
			cookieStore = httpClient.getCookieStore();
			// A non-200 status gives the same empty string as a network error, so callers cannot
			// tell the two apart.
			if ((httpResponse != null)
					&& (httpResponse.getStatusLine().getStatusCode() == 200)) {
				stringResult = EntityUtils.toString(httpResponse.getEntity());
			}
		} catch (Exception e) {
		}

		// strip a leading byte order mark
		if (stringResult.startsWith("\uFEFF")) {
			stringResult = stringResult.substring(1);
		}

		return stringResult;
	}

	// server 0 uses the CN CMS address, any other server the configured one
	private static void setBaseUrl(int serverId) {
		if (serverId != 0) {
			baseUrl = AppPaths.cmsUrl;
		} else {
			baseUrl = AppPaths.cmsCnUrl;
		}
	}

	/**
	 * Sends wifi settings straight to a device on the local network rather than to the server; the
	 * language comes from the "locale" entry in the "GenInfo" preferences. Returns null when
	 * context is null or the request fails.
	 */
	public static String setWifiSsid(Context context, String ssid,
			String password, String domain, String contype) {
		if (context == null)
			return null;

		List<NameValuePair> postParams = new ArrayList<NameValuePair>();
		postParams.add(new BasicNameValuePair("ssid", ssid));
		postParams.add(new BasicNameValuePair("pwd", password));
		postParams.add(new BasicNameValuePair("domain", domain));
		postParams.add(new BasicNameValuePair("lang", StorageUtils
				.getPreference(context, "locale", "GenInfo")));
		postParams.add(new BasicNameValuePair("contype", contype));

		// the device is reached at the gateway (x.x.x.1) of the current wifi network
		String ipAddressString = getIpAddress(context);
		String[] components = ipAddressString.split("\\.");
		String deviceGateway = components[0] + "." + components[1] + "."
				+ components[2] + ".1";
		String url = "http://" + deviceGateway + ":8080/ssid";
		return postUrlEncoded(url, postParams);
	}

	/**
	 * Builds an encoded name=value string joined by "&" and sends it both after "?" in the URL and
	 * as the POST body; read timeout 5 s, connect 10 s. Returns null, not "", on a non-200 status
	 * or any exception.
	 */
	private static String postUrlEncoded(String actionUrl, List<NameValuePair> postParams) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < postParams.size(); i++) {
			if (i != 0) {
				sb.append("&");
			}
			try {
				// Each name and value is encoded on its own, e.g. ssid "My Net" gives
				// "ssid=My+Net".
				sb.append(URLEncoder.encode(postParams.get(i).getName(), "UTF-8")).append("=")
						.append(URLEncoder.encode(postParams.get(i).getValue(), "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				// UTF-8 is always supported
			}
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
			// After URL encoding the string holds only ASCII, so the platform charset used by
			// getBytes does not change the bytes.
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

	/**
	 * Copies the stream in 1 KB chunks until read returns -1, closes it, and decodes the bytes
	 * with the platform default charset, which is UTF-8 on Android.
	 */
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

	/**
	 * Uploads an image from the cache directory with metadata read from the "TempInfo" preferences
	 * and posts it to "upmedia". If building the body throws, the fields added so far are still
	 * posted.
	 */
	public static BaseResponse2 uploadMedia(Context context, String mode,
			String fileName, String description, String applyPlaylistChk,
			String playlistOption, String playlistId, String playlistNewName,
			String tagIds, String plyItemSec) {
		if (context == null)
			return null;

		MultipartEntity multipart = new MultipartEntity();
		String phoneNumber = StorageUtils.getPreference(context, "tel",
				"TempInfo");
		String url = StorageUtils.getPreference(context, "link", "TempInfo");
		String location = StorageUtils.getPreference(context, "loc", "TempInfo");
		String info = StorageUtils.getPreference(context, "info", "TempInfo");
		String infoCode = StorageUtils.getPreference(context, "info_type",
				"TempInfo");
		String sharingId = StorageUtils.getPreference(context, "sh", "TempInfo");

		try {
			// fileName is relative to AppPaths.cacheDir; the part is always labelled image/jpg.
			File targetFile = new File(AppPaths.cacheDir, fileName);
			FileBody fileBody = new FileBody(targetFile, "image/jpg");
			multipart.addPart("media[]", fileBody);

			addFormField(multipart, "mode", mode);
			addFormField(multipart, "apply_playlist_chk", applyPlaylistChk);
			addFormField(multipart, "playlist_option", playlistOption);
			addFormField(multipart, "playlist_id", playlistId);
			addFormField(multipart, "playlist_new_name", playlistNewName);
			addFormField(multipart, "format", "jpg");
			addFormField(multipart, "metaTagIds", tagIds);
			addFormField(multipart, "description", description);
			addFormField(multipart, "upload_to_social_network_flag", "1");

			// The optional meta fields are sent only when their preference is non-null.
			if (phoneNumber != null)
				addFormField(multipart, "metaTelNo", phoneNumber);

			if (url != null) {
				addFormField(multipart, "metaUrl1For", "0");
				addFormField(multipart, "metaUrl1", url);
			}

			if (location != null)
				addFormField(multipart, "metaLoc", location);

			// The info type code is put in front only once: with code "T", info "abc" is sent as
			// "Tabc" and info "Tabc" stays "Tabc".
			if (info != null && infoCode != null) {
				if (info.startsWith(infoCode)) {
					addFormField(multipart, "metaInfo", info);
				} else {
					addFormField(multipart, "metaInfo", infoCode + info);
				}
			}

			// play time per item in seconds, kept between 1 second and one day
			if (!plyItemSec.isEmpty()) {
				// Traced: "0" or "-5" sends "1", "90000" sends "86400", "30" sends "30", and an
				// empty value sends "10"; a non-numeric value throws, is caught below, and leaves
				// out plyItemSec and metaShareModeId.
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

			// Sent even when the preference is null, through addFormField's empty-string rule.
			addFormField(multipart, "metaShareModeId", sharingId);
		} catch (Exception e1) {
		}

		String string = postMultipart("upmedia", multipart);
		return new BaseResponse2(string);
	}

	/**
	 * Uploads a file by absolute path with staff, phone and place data and the last known
	 * location; returns null when context is null or anything in the body throws.
	 */
	public static BaseResponse2 uploadBeaconMedia(Context context, String filePath,
			String staffName, String telNo,
			String locationName, String beaconId) {
		if (context == null)
			return null;

		MultipartEntity multipart = new MultipartEntity();

		try {
			String url = "api/app/upload_form.php";
			File targetFile = new File(filePath);
			FileBody fileBody = new FileBody(targetFile, "image/jpg");
			multipart.addPart("media[]", fileBody);
			addFormField(multipart, "metaTelNo", telNo);
			String longitude = "";
			String latitude = "";
			Location location = getLastLocation(context);
			// A null location throws on the first getter; latitude is reset and longitude is still
			// empty, so metaLoc is skipped.
			try {
				latitude = String.valueOf(location.getLatitude());
				longitude = String.valueOf(location.getLongitude());
			} catch (Exception e) {
				latitude = "";
			}

			// Sent as "latitude:longitude", e.g. "25.03:121.56".
			if (latitude.length() > 0 && longitude.length() > 0)
				addFormField(multipart, "metaLoc", latitude + ":" + longitude);

			String str = "";
			// Locale.US keeps the yyyyMMdd digits ASCII whatever the device language is.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd",
					Locale.US);
			String currentDate = sdf.format(new Date());
			// Produces beaconid_<id>_date_<yyyyMMdd>_loc_<location>_staff_<staff> as the
			// description.
			str += "beaconid_" + beaconId + "_date_" + currentDate + "_loc_"
					+ locationName + "_staff_" + staffName;

			addFormField(multipart, "description", str);
			addFormField(multipart, "metaTagIds", "999");
			addFormField(multipart, "mode", "s");
			addFormField(multipart, "dupM", "0");
			addFormField(multipart, "upload_to_social_network_flag", "1");

			String string = postMultipart(url, multipart);
			return new BaseResponse2(string);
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
		// Encodes both inputs, then asks for 50 results per page, so pageIndex picks a block of
		// 50; returns the raw JSON, or "" when the request throws.
		try {
			query = URLEncoder.encode(query, "UTF-8");
			city = URLEncoder.encode(city, "UTF-8");
		} catch (UnsupportedEncodingException e) {
		}

		String url = AppPaths.baiduApiUrl + "place/v2/search?" + "ak="
				+ "YOUR_BAIDU_AK" + "&output=json" + "&query=" + query
				+ "&page_size=50" + "&page_num=" + pageIndex + "&scope=1"
				+ "&region=" + city;
		// Plain client with no timeouts, and the status code is not checked.
		HttpGet httpGet = new HttpGet(url);
		HttpClient httpClient = new DefaultHttpClient();

		HttpResponse response;
		String stringResult = "";

		try {
			response = httpClient.execute(httpGet);
			stringResult = EntityUtils.toString(response.getEntity(), "UTF-8");
		} catch (IOException e) {
		}

		return stringResult;
	}

	public static MaintainResponse maintainDevice(String ibeaconId,
			String printerNo, String name) {
		String url = "devicemaintapi";
		List<NameValuePair> postParams = new ArrayList<NameValuePair>();
		// Posts an edit to the same action as updateDevice, linking the beacon id to
		// ib_assign_to_device; the name parameter is sent under the key "id".
		postParams.add(new BasicNameValuePair("action", "edit"));
		postParams.add(new BasicNameValuePair("ibeacon_id", ibeaconId));
		postParams.add(new BasicNameValuePair("ib_assign_to_device", printerNo));
		postParams.add(new BasicNameValuePair("id", name));

		String response = sendRequest(0, url, postParams);

		Gson gson = new Gson();
		return gson.fromJson(response, MaintainResponse.class);
	}

	/**
	 * Saves an absolute URL under AppPaths.filesDir with no result; a non-200 status leaves any
	 * existing file untouched, and every error is dropped.
	 */
	public static void downloadFile(String fileUrl, String targetFileName) {
		HttpClient httpClient = new DefaultHttpClient(
				createHttpParams());
		HttpRequestBase httpRequest = new HttpGet();
		FileOutputStream fos = null;

		try {
			httpRequest.setURI(new URI(fileUrl));
			HttpResponse response = httpClient.execute(httpRequest);
			if (response.getStatusLine().getStatusCode() == 200) {
				// read the whole reply before the file is replaced
				byte[] body = EntityUtils.toByteArray(response.getEntity());
				fos = new FileOutputStream(new File(AppPaths.filesDir,
						targetFileName));
				fos.write(body);
				fos.flush();
			}
		} catch (Exception e) {
		} finally {
			// Closing in finally releases the file even when the write throws.
			try {
				if (fos != null) {
					fos.close();
					fos = null;
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Returns 0 for null context or no active network, 1 when a network is available but not
	 * connected, and 2 when connected.
	 */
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
		// Same flow as downloadFile with a fixed config URL on the CDN; it returns true only after
		// the whole body is written and flushed.
		HttpClient httpClient = new DefaultHttpClient(
				createHttpParams());
		HttpRequestBase httpRequest = new HttpGet();
		FileOutputStream fos = null;
		boolean result = false;
		try {
			String url = AppPaths.cdnUrl + "config_cms_android.txt";
			httpRequest.setURI(new URI(url));
			HttpResponse response = httpClient.execute(httpRequest);
			if (response.getStatusLine().getStatusCode() == 200) {
				// read the whole reply before the file is replaced
				byte[] body = EntityUtils.toByteArray(response.getEntity());
				fos = new FileOutputStream(new File(AppPaths.filesDir,
						targetFileName));
				fos.write(body);
				fos.flush();
				// Set after write and flush, so a failure while writing leaves the result false.
				result = true;
			}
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

	/**
	 * Reads results[0].geometry.location; any missing piece leaves its value at 0, so a reply with
	 * no results gives LatLng(0, 0).
	 */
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
		// Switches the server before sending because this runs without a logon; server 0 selects
		// cmsCnUrl.
		setBaseUrl(server);

		String url = "forgetpwdapi";
		List<NameValuePair> postParams = new ArrayList<NameValuePair>();
		postParams.add(new BasicNameValuePair("email", email));
		String response = sendRequest(0, url, postParams);
		Gson gson = new Gson();
		return gson.fromJson(response, PswdResponse.class);
	}

	/**
	 * Returns results[0].formatted_address, or "" when the list or the field is missing.
	 */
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

		// Doubles are printed with Java's default formatting, e.g. "&latlng=25.03,121.56".
		String locationString = "&latlng=" + location.latitude + ","
				+ location.longitude;
		JSONObject jsonLoc = requestGeocode(context, locationString);
		return parseAddress(jsonLoc);
	}

	/**
	 * Each int flag is sent as its decimal string.
	 */
	public static ResourceListResponse getSelectList(Context context, int evnt,
			int dev, int ply, int prj, int rtrvMod) {
		if (context == null)
			return null;

		String url = "getlistforselectapi";
		List<NameValuePair> postParams = new ArrayList<NameValuePair>();
		postParams.add(new BasicNameValuePair("evnt", evnt + ""));
		postParams.add(new BasicNameValuePair("dev", dev + ""));
		postParams.add(new BasicNameValuePair("ply", ply + ""));
		postParams.add(new BasicNameValuePair("prj", prj + ""));
		postParams.add(new BasicNameValuePair("rtrvMod", rtrvMod + ""));
		postParams.add(new BasicNameValuePair("locale", DeviceUtils.getSavedLocale(context)));
		String response = sendRequest(0, url, postParams);
		return new ResourceListResponse(response);
	}

	/**
	 * filterKey must be non-null because isEmpty is called on it.
	 */
	public static MediaImagesResponse getMediaList(int limit,
			int pageIndex, String filterKey) {
		String url = "getmedialistapi";
		List<NameValuePair> postParams = new ArrayList<NameValuePair>();
		postParams.add(new BasicNameValuePair("limit", limit + ""));
		postParams.add(new BasicNameValuePair("pageNo", pageIndex + ""));
		postParams.add(new BasicNameValuePair("orderBy", "3"));
		postParams.add(new BasicNameValuePair("filterKey", filterKey));

		// An empty key sends an empty filterOption; any other key sends option "3" with it.
		if (filterKey.isEmpty()) {
			postParams.add(new BasicNameValuePair("filterOption", ""));
		} else {
			postParams.add(new BasicNameValuePair("filterOption", "3"));
		}

		postParams.add(new BasicNameValuePair("isDesc", "1"));
		String response = sendRequest(0, url, postParams);
		return new MediaImagesResponse(response);
	}

	public static LogonResponse logOn(Context context, int server, String email,
			String password) {
		if (context == null)
			return null;

		// Setting the server first makes this request and every later relative request go to the
		// chosen base, and the cookies returned here become the session for them.
		setBaseUrl(server);

		String url = "logonapi";
		List<NameValuePair> postParams = new ArrayList<NameValuePair>();
		postParams.add(new BasicNameValuePair("email", email));
		postParams.add(new BasicNameValuePair("password", password));
		postParams.add(new BasicNameValuePair("locale", DeviceUtils.getSavedLocale(context)));
		postParams.add(new BasicNameValuePair("deviceType", DeviceUtils.getDeviceType(context)));
		postParams.add(new BasicNameValuePair("deviceOS", DeviceUtils.getOsVersion()));
		postParams.add(new BasicNameValuePair("appId", AppPaths.packageName));
		postParams.add(new BasicNameValuePair("appVer", DeviceUtils.getAppVersion(context)));
		postParams.add(new BasicNameValuePair("p", "1"));
		String response = sendRequest(0, url, postParams);
		return new LogonResponse(response);
	}

	/**
	 * Always opens cmsUrl, whichever server setBaseUrl chose.
	 */
	public static void openSetupPage(Activity context) {
		String url = AppPaths.cmsUrl + "setup" + "?" + "m=a";
		DialogHelper.openUrl(context, url);
	}

	public static BaseResponse2 updateDevice(Context context,
			DeviceDetailResponse.DeviceDetail deviceDetail) {
		if (context == null)
			return null;

		String url = "devicemaintapi";
		List<NameValuePair> postParams = new ArrayList<>();
		postParams.add(new BasicNameValuePair("action", "edit"));
		postParams.add(new BasicNameValuePair("id", deviceDetail.id));
		postParams.add(new BasicNameValuePair("desc", deviceDetail.desc));
		postParams.add(new BasicNameValuePair("mac", deviceDetail.mac));
		postParams.add(new BasicNameValuePair("mac2", deviceDetail.mac2));
		postParams.add(new BasicNameValuePair("status", deviceDetail.status));
		postParams.add(new BasicNameValuePair("ipVer", deviceDetail.ipVer));
		postParams.add(new BasicNameValuePair("ssid", deviceDetail.ssid));
		postParams.add(new BasicNameValuePair("forceSsid", deviceDetail.forceSsid));
		postParams.add(new BasicNameValuePair("eventId", deviceDetail.eventId));
		postParams.add(new BasicNameValuePair("addr", deviceDetail.addr));
		postParams.add(new BasicNameValuePair("telNo", deviceDetail.telNo));

		// the location is stored as "lat,long"
		String[] ss = deviceDetail.gps.split(",");
		// "25.03,121.56" sends lat "25.03" and long "121.56"; a value that does not split into
		// exactly two parts, such as "1,2,3", sends both empty.
		if (ss.length == 2) {
			postParams.add(new BasicNameValuePair("lat", ss[0]));
			postParams.add(new BasicNameValuePair("long", ss[1]));
		} else {
			postParams.add(new BasicNameValuePair("lat", ""));
			postParams.add(new BasicNameValuePair("long", ""));
		}

		postParams.add(new BasicNameValuePair("dragOrientX", deviceDetail.dragX));
		postParams.add(new BasicNameValuePair("dragOrientY", deviceDetail.dragY));
		postParams.add(new BasicNameValuePair("vTypId", deviceDetail.vTypId));
		postParams.add(new BasicNameValuePair("netConnId", deviceDetail.netConnId));
		postParams.add(new BasicNameValuePair("orient", deviceDetail.orient));
		postParams.add(new BasicNameValuePair("rot", deviceDetail.rot));
		postParams.add(new BasicNameValuePair("stretch", deviceDetail.stretch));
		postParams.add(new BasicNameValuePair("refresh", deviceDetail.refresh));
		postParams.add(new BasicNameValuePair("plyTz", deviceDetail.plylstTz));
		postParams.add(new BasicNameValuePair("plyDeftId", deviceDetail.plyDeftId));
		postParams.add(new BasicNameValuePair("locale", DeviceUtils.getSavedLocale(context)));
		String response = sendRequest(0, url, postParams);
		return new BaseResponse2(response);
	}

	/**
	 * Joins the ids and the alias values of all beacons into two comma lists in the same order,
	 * ids upper-cased; beacons "ab" and "cd" give ibeaconId "AB,CD". The call returns nothing.
	 */
	public static void updateBeaconStatus(BeaconListResponse.BeaconItem... beacons) {
		String url = "api/updateBeaconStatus.php";
		List<NameValuePair> postParams = new ArrayList<NameValuePair>();
		int loopCnt = 0;
		StringBuilder ibeaconId = new StringBuilder();
		StringBuilder batteryLevel = new StringBuilder();

		for (BeaconListResponse.BeaconItem b : beacons) {
			// loopCnt is 0 only for the first beacon, which keeps a leading comma out of both
			// lists.
			ibeaconId.append(loopCnt == 0 ? "" : ",").append(b.ibeaconId);
			batteryLevel.append(loopCnt == 0 ? "" : ",").append(b.alias);

			loopCnt++;
		}

		postParams.add(new BasicNameValuePair("ibeaconId", ibeaconId.toString()
				.toUpperCase()));
		postParams.add(new BasicNameValuePair("battery", batteryLevel.toString()));
		postParams.add(new BasicNameValuePair("action", "update"));

		String response = sendRequest(0, url, postParams);

		if ((response != null) && (response.length() > 0)) {
			BaseResponse2 result = new BaseResponse2(response);
			result.isSuccess();
		}
	}

	/**
	 * The action string is passed through unchanged together with the entry's fields and break
	 * time.
	 */
	public static BaseResponse2 maintainEvent(Context context, String action,
			DetailedEntry detailedEntry) {
		if (context == null)
			return null;

		String url = "evntmaintapi";
		List<NameValuePair> postParams = new ArrayList<NameValuePair>();
		postParams.add(new BasicNameValuePair("action", action));
		postParams.add(new BasicNameValuePair("id", detailedEntry.getId()));
		postParams.add(new BasicNameValuePair("name", detailedEntry.getName()));
		postParams.add(new BasicNameValuePair("start", detailedEntry.getStart()));
		postParams.add(new BasicNameValuePair("end", detailedEntry.getEnd()));
		postParams.add(new BasicNameValuePair("type", detailedEntry.getType()));
		postParams.add(new BasicNameValuePair("locale", DeviceUtils.getSavedLocale(context)));
		postParams.add(new BasicNameValuePair("break_time", detailedEntry.getBreakTime()));

		String response = sendRequest(0, url, postParams);
		return new BaseResponse2(response);
	}

	/**
	 * Every metadata field is read from the "TempInfo" preferences; only the id and description
	 * come from the caller.
	 */
	public static BaseResponse2 maintainMedia(Context context, String mediaId,
			String description) {
		if (context == null)
			return null;

		String url = "mediamaintapi";
		List<NameValuePair> postParams = new ArrayList<NameValuePair>();
		postParams.add(new BasicNameValuePair("upload_to_social_network_flag", "1"));
		postParams.add(new BasicNameValuePair("mode", "s"));
		postParams.add(new BasicNameValuePair("id", mediaId));
		postParams.add(new BasicNameValuePair("description", description));
		postParams.add(new BasicNameValuePair("metaTagIds", StorageUtils.getPreference(
				context, "tags", "TempInfo")));
		postParams.add(new BasicNameValuePair("metaDragActionId", StorageUtils.getPreference(
				context, "dragAction", "TempInfo")));
		postParams.add(new BasicNameValuePair("metaShareModeId", StorageUtils.getPreference(
				context, "sh", "TempInfo")));
		postParams.add(new BasicNameValuePair("metaShareTimeLimit", StorageUtils
				.getPreference(context, "shTm", "TempInfo")));
		postParams.add(new BasicNameValuePair("metaRestrictLoc", StorageUtils.getPreference(
				context, "allowLoc", "TempInfo")));
		postParams.add(new BasicNameValuePair("metaTelNo", StorageUtils.getPreference(
				context, "tel", "TempInfo")));

		String url0 = StorageUtils.getPreference(context, "link", "TempInfo");
		String url1 = StorageUtils.getPreference(context, "link_ios",
				"TempInfo");
		String url2 = StorageUtils.getPreference(context, "link_and",
				"TempInfo");
		int iosLinkSet = 0;

		// Link slots: the general link takes slot 1 with For 0; otherwise the iOS link takes slot
		// 1 with For 1. With no general link, iOS "i" and Android "d" send metaUrl1=i/For 1 and
		// metaUrl2=d/For 2, while Android alone sends metaUrl1=d/For 2.
		if (!url0.isEmpty()) {
			postParams.add(new BasicNameValuePair("metaUrl1For", "0"));
			postParams.add(new BasicNameValuePair("metaUrl1", url0));
		} else if (!url1.isEmpty()) {
			iosLinkSet = 1;
			postParams.add(new BasicNameValuePair("metaUrl1For", "1"));
			postParams.add(new BasicNameValuePair("metaUrl1", url1));
		}

		if (!url2.isEmpty()) {
			if (iosLinkSet != 0) {
				postParams.add(new BasicNameValuePair("metaUrl2For", "2"));
				postParams.add(new BasicNameValuePair("metaUrl2", url2));
			} else {
				postParams.add(new BasicNameValuePair("metaUrl1For", "2"));
				postParams.add(new BasicNameValuePair("metaUrl1", url2));
			}
		}

		postParams.add(new BasicNameValuePair("metaLoc", StorageUtils.getPreference(
				context, "loc", "TempInfo")));

		String info = StorageUtils.getPreference(context, "info", "TempInfo");
		String infoCode = StorageUtils.getPreference(context, "info_type",
				"TempInfo");
		// Same prefix rule as uploadMedia, but here an empty info sends no metaInfo at all.
		if (!info.isEmpty()) {
			if (info.startsWith(infoCode)) {
				postParams.add(new BasicNameValuePair("metaInfo", info));
			} else {
				postParams.add(new BasicNameValuePair("metaInfo", infoCode + info));
			}
		}

		postParams.add(new BasicNameValuePair("locale", DeviceUtils.getSavedLocale(context)));

		String response = sendRequest(0, url, postParams);
		return new BaseResponse2(response);
	}

	public static PlaylistEmptyResponse maintainPlaylist(Context context,
			String action, String playlistId, String playlistName,
			String stepCount, String[] mediaIds) {
		if (context == null)
			return null;

		String url = "playlistmaintapi";
		List<NameValuePair> postParams = new ArrayList<NameValuePair>();
		postParams.add(new BasicNameValuePair("action", action));
		postParams.add(new BasicNameValuePair("id", playlistId));
		postParams.add(new BasicNameValuePair("playlistName", playlistName));
		postParams.add(new BasicNameValuePair("stepCount", stepCount));

		// Media ids become stepAttr_1, stepAttr_2 and so on, e.g. {"m7","m9"} gives stepAttr_1=m7
		// and stepAttr_2=m9; stepCount is sent as passed, not taken from the array length.
		for (int i = 0; i < mediaIds.length; i++) {
			postParams.add(new BasicNameValuePair("stepAttr_" + (i + 1), mediaIds[i]));
		}

		postParams.add(new BasicNameValuePair("locale", DeviceUtils.getSavedLocale(context)));
		String response = sendRequest(0, url, postParams);
		return new PlaylistEmptyResponse(response);
	}
}
