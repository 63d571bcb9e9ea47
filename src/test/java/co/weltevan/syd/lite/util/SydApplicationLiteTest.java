/*
 * Boots the app's Application under Robolectric and checks that it is a SydApplicationLite and
 * that startup passed the ad_pub_id string resource to MobileAds, read back through
 * MobileAds.appId.
 */
package co.weltevan.syd.lite.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import co.weltevan.syd.lite.R;

import com.google.android.gms.ads.MobileAds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SydApplicationLiteTest {

    @Test
    public void appStartsAndInitialisesTheAds() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof SydApplicationLite);
        assertEquals(app.getString(R.string.ad_pub_id), MobileAds.appId);
    }
}
