// Stand-in for AdMob's MobileAds: plain, shows no ads; initialize only records the application id.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    /** The application id of the last initialize call, null before it. */
    public static String appId;

    public static void initialize(Context context, String applicationId) {
        appId = applicationId;
    }
}
