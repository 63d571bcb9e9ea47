/*
 * Application subclass that runs the base setup, then starts the mobile ads SDK with the publisher
 * id string resource, skipping that step when the string is empty.
 */
package co.weltevan.syd.lite.util;

import android.text.TextUtils;

import co.weltevan.syd.lite.R;
import co.weltevan.syd.util.SydApplicationBase;

import com.google.android.gms.ads.MobileAds;

public class SydApplicationLite extends SydApplicationBase {

    @Override
    public void onCreate() {
        super.onCreate();

        // AdMob
        String adPubId = getString(R.string.ad_pub_id);
        if (!TextUtils.isEmpty(adPubId)) {
            MobileAds.initialize(getApplicationContext(), adPubId);
        }
    }
}
