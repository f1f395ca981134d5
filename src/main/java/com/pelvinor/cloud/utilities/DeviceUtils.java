/*
 * Static helpers for device and app settings: enabling view trees, applying or reading the saved
 * locale, deriving and caching a device type, wiping WebView cookies and caches, hashing files,
 * reading the app version, comparing dotted version strings and building padded keys. Saved values
 * such as locale, deviceType and appVer live in the "GenInfo" preference group through
 * StorageUtils. getDeviceType and getSavedLocale return the stored value when one exists and fall
 * back to device state otherwise. A getSavedLocale result suits setAppLocale or
 * getLocalizedResources, which both split it on "_" into language and country. The class keeps no
 * state of its own.
 */
package com.pelvinor.cloud.utilities;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.pelvinor.cloud.base.AppPaths;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.regex.Pattern;

public class DeviceUtils {

	/** 設置目前view及其子類別View為可點選性 */
	public static void setChildrenEnabled(ViewGroup view, boolean enable){
		view.setEnabled(enable);

		for (int i = 0; i < view.getChildCount(); i++) {
			View child = view.getChildAt(i);
			
			// Recurses depth-first so nested groups change too; each ViewGroup child sets its own
			// enabled flag inside the recursive call.
			if (child instanceof ViewGroup){
				setChildrenEnabled((ViewGroup)child, enable);
			} else {
				child.setEnabled(enable);
			}
		}
	}

	/** 設定App目前使用的語言 */
	public static void setAppLocale(Context ctx, String lang){
		if (null != ctx){
			Locale myLocale = null;
			
			// lang must be non-null; "zh_TW" splits into language "zh" and country "TW", "en" has
			// no underscore and yields a language-only Locale, and any parts after a second
			// underscore are dropped.
			String[] tmpAry = lang.split("_");
			
			if (tmpAry.length > 1){
				myLocale = new Locale(tmpAry[0], tmpAry[1]);
			}else{
				myLocale = new Locale(tmpAry[0]);
			}
			
			Resources res = ctx.getResources();
			DisplayMetrics dm = res.getDisplayMetrics();
			Configuration conf = res.getConfiguration();
			// Mutates the Configuration held by ctx's Resources and pushes it back, so later
			// lookups through these Resources use the new locale, unlike getLocalizedResources,
			// which works on a copy.
			conf.locale = myLocale;
			res.updateConfiguration(conf, dm);			
		}
	}


	/** 取得目前裝置的類別 */
	public static String getDeviceType(Context ctx){
		// The stored value wins; the phone type is read only when it is missing or empty, and the
		// derived code is written back so the TelephonyManager lookup is not repeated while the
		// preference stays set.
		String dev_type = StorageUtils.getPreference(ctx, "deviceType", "GenInfo");
		
		if (null != ctx && (dev_type == null || dev_type.isEmpty())){
			final TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
			final int dtype = tm.getPhoneType();
	
			// PHONE_TYPE_NONE maps to "4"; every other phone type maps to "2".
			dev_type = (dtype == TelephonyManager.PHONE_TYPE_NONE)? "4": "2";
	
			// 更新裝置類別別設定
			StorageUtils.putPreference(ctx, "deviceType", dev_type, "GenInfo");
		}else if (dev_type.isEmpty()){
			// 如果dev_type是空字串，使用預設的裝置類別
			dev_type = "2";
		}
	
		return dev_type;		
	}


	/** 登入成功後呼叫, 呼叫端已先儲存登入狀態 */
	public static void onLoggedIn(android.app.Activity activity){
	}


	/** 依據裝置語言設定, 取得使用者儲存所配置要使用的語言 */
	public static String getSavedLocale(Context ctx){
		// Returned unchanged when ctx is null.
		String tmpLang = "zh_TW";
		if (null == ctx) return tmpLang;

		String lang = StorageUtils.getPreference(ctx, "locale", "GenInfo");
		
		// The device locale is consulted only when no locale preference exists, and the result is
		// not saved; a saved value is returned as is.
		if (lang == null || lang.isEmpty()){
			// 取得裝置中語言別定設
			lang = Locale.getDefault().toString();
			// Traced: default locale "zh_HK" gives "zh_TW", "zh_SG" gives "zh_CN", and "zh_CN" or
			// "zh_TW" pass through unchanged; "ja_JP" becomes "ja" and any other language becomes
			// "en". The "zh" test runs first, so it wins over "ja".
			if (lang.contains("zh")){
				// 如果是中文語系, 再判斷是屬於中文香港或中文大陸
				tmpLang = lang.contains("HK")? "zh_TW": 
							(lang.contains("SG"))? "zh_CN": lang;
			}else if (lang.contains("ja")){
				// 如果是日文語系, 則設定為日語語系
				lang = "ja";
				tmpLang = lang;
			}else{
				tmpLang = "en";
			}
		}else{
			tmpLang = lang;
		}

		return tmpLang;
	}


	/** 清除瀏覽器儲存空間 */
	public static void clearWebData(Context ctx){

		// 清除來自android webkit的sessional cookie
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
			// API 22 and above: removeAllCookies runs asynchronously with no callback, and flush
			// persists the cookie store.
			CookieManager.getInstance().removeAllCookies(null);
			CookieManager.getInstance().flush();
		} else {
			// Older platforms need a CookieSyncManager created before cookie changes are synced;
			// sync after stopSync writes the removal out.
			CookieSyncManager cookieSyncMngr= 
					CookieSyncManager.createInstance(ctx);
			cookieSyncMngr.startSync();
			CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.removeAllCookie();
			cookieManager.removeSessionCookie();
			cookieSyncMngr.stopSync();
			cookieSyncMngr.sync();
		}


		// 清除 WebView 的相關資料
		try{
			// Failures deleting either database are swallowed so the file cleanup below still
			// runs.
			ctx.deleteDatabase("webview.db");
			ctx.deleteDatabase("webviewCache.db");
		} catch (Exception ignore){}

		File path = new File(ctx.getFilesDir().getAbsolutePath()+ctx.getCacheDir());
		File webPath = new File(ctx.getCacheDir().getAbsolutePath() + "/webviewCache");

		if (webPath.exists()){
			// deleteFile takes only a file name: the folder is emptied and removed here
			File[] cached = webPath.listFiles();
			if (cached != null) for (File f : cached) f.delete();
			webPath.delete();
		}

		if (path.exists()) {
			ctx.deleteFile(path.getAbsolutePath());
		}
	}


	/** 取得檔案的SHA-1 */
	public static String getFileSha1(String filepath) {
		String sha1 = "";
		// try-with-resources closes the stream even when reading or the digest lookup throws; any
		// failure, such as a missing file, leaves sha1 as the empty string.
		try (InputStream fis = new FileInputStream(filepath)) {
			byte[] buffer = new byte[1024];
			MessageDigest complete = MessageDigest.getInstance("SHA1");
			int numRead;
			do {
				// Reads 1024-byte chunks until read returns -1, feeding only the bytes actually
				// read, so a short final chunk is hashed correctly.
				numRead = fis.read(buffer);
				if (numRead > 0) {
					complete.update(buffer, 0, numRead);
				}
			} while (numRead != -1);

			// SHA-1 yields 20 bytes, so a successful result is 40 lowercase hex characters.
			sha1 = toHex(complete.digest());
		} catch (Exception ignore) {}

		return sha1;
	}


	public static String getAppVersion(Context ctx){

		if (null == ctx) return "";

		String strVer = "";
		try{
			// Returns "" when ctx is null or the package lookup throws; on success the version
			// name is also stored under "appVer" as a side effect.
			PackageInfo pinfo = ctx.getPackageManager().getPackageInfo(AppPaths.packageName, 0);

			// 儲存App版次
			StorageUtils.putPreference(ctx, "appVer", pinfo.versionName, "GenInfo");
			strVer = pinfo.versionName;
		}catch (Exception ignore){}

		return strVer;
	}


	/**
	 * Splits on literal dots and left-pads each segment with spaces to width 4, so "1.10.2"
	 * becomes "   1  10   2"; equal-width columns let plain string comparison order the numeric
	 * segments.
	 */
	private static String rightJustify(String str){
		StringBuilder rjHx = new StringBuilder();
		String[] hxAry = Pattern.compile(".", Pattern.LITERAL).split(str);
		for (String hx: hxAry){
			rjHx.append(String.format("%4s", hx));
		}
		return rjHx.toString();
	}


	/** 取得作業系統版次 */
	public static String getOsVersion(){
		return Build.VERSION.RELEASE;
	}


	/** 如果版次 ver1 < 版次 ver2, 則回傳 true; 否則回傳 false */
	public static boolean isVersionLower(String ver1, String ver2){
		// Traced: "1.9" and "1.10" become "   1   9" and "   1  10"; at the first difference a
		// space (32) sorts before '1' (49), so the result is true. "1.0" against "1.0.1" is a
		// strict prefix and also compares lower.
		boolean lower = false;

			// 去除版次字串中的點後，然後右對齊此字串
			ver1 = rightJustify(ver1);
			ver2 = rightJustify(ver2);

			// 進行字串比較，如果 ver1 < ver2, 則代表 version 1 較舊
			if (ver1.compareTo(ver2) < 0){
				lower = true;
			}

		return lower;
	}


	private static String toHex(byte[] bytes) {
		StringBuilder buffer = new StringBuilder();
		int read;
		for (byte b : bytes) {
			// The high nibble comes first; masking with 0x0F drops the sign bits the byte gains
			// when widened to int, so 0xA3, negative as a byte, becomes "a3".
			read = (b >>> 4) & 0x0F;
			for (int i = 0; i < 2; i++) {
				if (read >= 0 && read <= 9)
					buffer.append((char) ('0' + read));
				else
					buffer.append((char)('a' + read - 10));
				read = b & 0x0F;
			}
		}

		return buffer.toString();
	}


	/**
	 * Traced: jobID "J1", typeID "3" and procID "12" give "J1_00003_00012"; jobID itself is not
	 * padded.
	 */
	public static String joinKey(String jobID, String typeID, String procID){
		StringBuilder startKey = new StringBuilder();
		startKey.append(jobID);
		startKey.append("_");
		startKey.append(padLeftZeros(typeID));
		startKey.append("_");
		startKey.append(padLeftZeros(procID));
		return startKey.toString();
	}


	private static String padLeftZeros(String inputString) {
		final int fieldWidth = 5;

		StringBuilder sbPadding = new StringBuilder();
		// Inputs of five or more characters come back unchanged, so "123456" stays six wide.
		if (inputString.length() < fieldWidth){
			int paddingLen = fieldWidth - inputString.length();
			for (int i=0; i<paddingLen; i++) sbPadding.append("0");
		}
		return sbPadding + inputString;
	}


	public static Resources getLocalizedResources(Context ctx, String language) {
		if (null != ctx){
			Locale myLocale = null;
			
			String[] tmpAry = language.split("_");

			if (tmpAry.length > 1) {
				myLocale = new Locale(tmpAry[0], tmpAry[1]);
			} else {
				myLocale = new Locale(tmpAry[0]);
			}

			Resources res = ctx.getResources();
			DisplayMetrics dm = res.getDisplayMetrics();
			// The Configuration is copied, so the returned Resources use the new locale while
			// ctx's own Resources keep theirs; null is returned when ctx is null.
			Configuration conf = new Configuration(res.getConfiguration());
			conf.locale = myLocale;
			return new Resources(ctx.getAssets(), dm, conf);
		}else{
			return null;
		}
	}

}
