package com.pelvinor.cloud.base;

import android.content.Context;
import android.os.Environment;

public class AppPaths {

		public static String packageName = "";

		// the two CMS servers that log on falls back between
		public static String cmsMainUrl = "https://cms.vendor.example/cms/";
		public static String cmsA05Url = "https://cmsa05.vendor.example/cms/";

		public static String cmsUrl = cmsMainUrl;

		// the CMS server of the CN region
		public static String cmsCnUrl = "https://cms.signage-cn.example/cms/";

		// base URLs of the other hosts the app reaches
		public static String cdnUrl = "https://static.signage-cdn.example/prod/";
		public static String beaconLogUrl = "https://logs.example/cms/";
		public static String googleMapsUrl = "http://maps.google.com/";
		public static String baiduApiUrl = "http://api.map.baidu.com/";

		public static String cacheDir = "";
		public static String filesDir = "";

		public static final String pictureDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/CP Cloud/";

		// fills the app paths from the context
		public AppPaths(Context ctx) {
			packageName = ctx.getPackageName();
			cacheDir = (ctx.getExternalCacheDir() != null) ? ctx.getExternalCacheDir().getAbsolutePath() + "/" : "";
			filesDir = (ctx.getExternalFilesDir(null) != null) ? ctx.getExternalFilesDir(null).getAbsolutePath() + "/" : "";
		}

}
