/*
 * Holds a fixed static lookup from the integer keys 3 to 7 to offsets that step by 4, with key 6
 * mapping to 0.
 */
package com.pelvinor.cloud.utilities;

import android.util.SparseIntArray;

public class OffsetTable {
    public static final SparseIntArray offsets;

    static {
        offsets = new SparseIntArray();
        offsets.put(3, -12);
        offsets.put(4, -8);
        offsets.put(5, -4);
        offsets.put(6, 0);
        offsets.put(7, 4);
    }
}
