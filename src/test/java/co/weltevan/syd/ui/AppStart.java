package co.weltevan.syd.ui;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import info.nornevik.core.service.TransitService;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The host's part of starting the app: the manifest's providers, and TransitService for binds. */
public final class AppStart {

    @SuppressWarnings("unchecked")
    public static void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        for (ProviderInfo p : app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PROVIDERS).providers) {
            Robolectric.setupContentProvider((Class<ContentProvider>) Class.forName(p.name), p.authority);
        }
        // A new process has no LocalBroadcastManager yet; the one of an earlier test holds its looper.
        Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        broadcasts.set(null, null);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, TransitService.class),
                Robolectric.setupService(TransitService.class).onBind(null));
    }

    /** Starts the activity that the launcher intent names. */
    public static ActivityController<MainOpalActivity> launch() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (!MainOpalActivity.class.getName().equals(launch.getComponent().getClassName())) {
            throw new AssertionError(launch);
        }
        return Robolectric.buildActivity(MainOpalActivity.class, launch).setup();
    }

    /** Waits for the next minute when this one is about to turn, so a test's clock agrees with the app's. */
    public static void clearOfMinuteTurn() throws InterruptedException {
        long second = System.currentTimeMillis() / 1000 % 60;
        if (second >= 40) {
            Thread.sleep((60 - second) * 1000 + 100);
        }
    }

    /** Grants the location permission and gives the platform's providers the user's fix, now. */
    public static Location firstFix(double latitude, double longitude) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(latitude);
        here.setLongitude(longitude);
        here.setTime(System.currentTimeMillis());
        shadowOf(locationManager()).simulateLocation(here);
        return here;
    }

    /** A user's next fix at the latitude, ten seconds after the last, given to the platform's providers. */
    public static void giveFix(Location here, double latitude) {
        here.setLatitude(latitude);
        here.setTime(here.getTime() + 10000);
        shadowOf(locationManager()).simulateLocation(here);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static LocationManager locationManager() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    /** Runs the main looper until the condition holds (at most 20 s), for work done on other threads. */
    public static void idleUntil(Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end && !condition.call(); ) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }
}
