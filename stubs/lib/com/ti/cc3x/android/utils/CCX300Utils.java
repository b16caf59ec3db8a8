/*
 * Stand-in for TI's CC3x utilities, which no registry serves.
 */
package com.ti.cc3x.android.utils;

import android.content.Context;
import android.content.res.Configuration;

public class CCX300Utils {

    public static boolean isScreenXLarge(Context context) {
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size == Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }
}
