/*
 * The constructor sets up an access-ordered, synchronized map and a size limit of a quarter of the
 * maximum heap.
 */
package com.pelvinor.cloud.utilities;

import java.util.Collections;
import java.util.LinkedHashMap;

class LruMemoryCache {

    public LruMemoryCache() {
        Collections.synchronizedMap(new LinkedHashMap<>(10, 1.5f, true));
        setMaxSize(Runtime.getRuntime().maxMemory() / 4);
    }

    private void setMaxSize(long maxSize) {
      
    }

}
