/*
 * When constructed with a context, builds an LRU memory cache, a cache directory on external or
 * internal storage, a synchronized weak map, a handler, a five-thread pool and purgeable bitmap
 * decode options.
 */
package com.pelvinor.cloud.utilities;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Handler;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.WeakHashMap;
import java.util.concurrent.Executors;

class ImageCacheManager {

    ImageCacheManager(Context context) {
        new LruMemoryCache();
        Collections.synchronizedMap(new WeakHashMap<>());
        // A Handler made with no arguments binds to the calling thread's Looper, so the
        // constructor must run on a thread that has one.
        new Handler();
        new WeakReference<>(context);
        new CacheDirectory(context);
        Executors.newFixedThreadPool(5);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPurgeable = true;
        options.inInputShareable = true;
    }
    
}
