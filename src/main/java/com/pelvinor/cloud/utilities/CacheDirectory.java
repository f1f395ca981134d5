package com.pelvinor.cloud.utilities;

import android.content.Context;
import android.os.Environment;

import com.pelvinor.cloud.base.AppPaths;

import java.io.File;

class CacheDirectory {

    private File directory;

    public CacheDirectory(Context context) {
    	
        if (context == null) {
            return;
        }

        // Use external storage when it is mounted
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            directory = new File(AppPaths.cacheDir);
        }

        // Otherwise use internal storage as cache memory
        else {
            directory = context.getCacheDir();
        }

        if (!directory.exists()) {
            directory.mkdirs();
        }
        
    }
    
}
