package com.pelvinor.cloud.base;

import android.os.Environment;

public class AppPaths {

		public static String packageName = "";

		public static String cmsUrl = "https://cms.vendor.example/cms/";

		public static String cacheDir = "";
		public static String filesDir = "";

		public static final String pictureDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/CP Cloud/";

}
