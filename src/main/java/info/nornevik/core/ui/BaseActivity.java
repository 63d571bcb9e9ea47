/*
 * Connects an activity to TransitService through Messengers for as long as it is started. onStart
 * binds and onStop unbinds and drops the service's Messenger. Subclasses send requests with
 * sendRequest and get each reply in handleResponse through ResponseHandler. onReady runs after
 * every connection. Location permission checks and a shortcut to the app's settings page are
 * shared helpers for subclasses.
 */
package info.nornevik.core.ui;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;

import info.nornevik.core.service.TransitService;

import java.lang.ref.WeakReference;

/**
 * Binds TransitService while started. Requests go out with sendRequest (one made before the bind
 * is kept and sent once bound), replies arrive in handleResponse, and onReady follows each bind.
 */
public abstract class BaseActivity extends AppCompatActivity {

    /**
     * Every outgoing message carries this as replyTo, so the service's answers come back through
     * ResponseHandler to handleResponse.
     */
    private final Messenger replyMessenger = new Messenger(new ResponseHandler(this));
    /**
     * Non-null only while connected; when null, send holds the request in pendingMessage instead
     * of sending it.
     */
    private Messenger serviceMessenger = null;
    /**
     * Holds one request only; a second request made before the connection replaces the first.
     */
    private Message pendingMessage = null;
    /**
     * Records whether bindService succeeded, so onStop unbinds only a binding that exists.
     */
    private boolean serviceBound = false;

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            serviceMessenger = new Messenger(binder);
            // The held request goes out before onReady runs, so it reaches the service ahead of
            // anything onReady sends.
            if (pendingMessage != null) {
                send(pendingMessage);
                pendingMessage = null;
            }
            onReady();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // After the service goes away, new requests are held again until the next connection.
            serviceMessenger = null;
        }
    };

    protected abstract void handleResponse(Message msg);

    protected abstract void onReady();

    @Override
    protected void onStart() {
        super.onStart();
        // A false result leaves serviceBound false, so onStop skips unbindService.
        serviceBound = bindService(new Intent(this, TransitService.class), serviceConnection,
                Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
        }
        // Cleared here as well because unbinding does not call onServiceDisconnected; a request
        // made after stop is held until the next start.
        serviceMessenger = null;
        super.onStop();
    }

    protected void sendRequest(int what, Bundle data) {
        Message msg = Message.obtain(null, what);
        msg.setData(data);
        send(msg);
    }

    protected void sendRequest(int what, int arg1, int arg2) {
        send(Message.obtain(null, what, arg1, arg2));
    }

    private void send(Message msg) {
        // replyTo is set even on a held message, so its reply still reaches this activity when it
        // is sent later.
        msg.replyTo = replyMessenger;
        if (serviceMessenger == null) {
            pendingMessage = msg;
            return;
        }
        try {
            serviceMessenger.send(msg);
        } catch (RemoteException e) {
            // A failed send is only logged; the request is not kept or retried.
            e.printStackTrace();
        }
    }

    protected boolean hasLocationPermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    /** The result comes to onRequestPermissionsResult with request code 11111. */
    protected void requestLocationPermission() {
        ActivityCompat.requestPermissions(this,
                new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, 11111);
    }

    /** Opens this app's page in the system settings, where permissions can be granted. */
    protected void openAppSettings() {
        startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", getPackageName(), null)));
    }

    private static class ResponseHandler extends Handler {
        /**
         * Weak, so a late reply does not keep a finished activity alive; replies that arrive after
         * it is collected are dropped.
         */
        private final WeakReference<BaseActivity> activityRef;

        ResponseHandler(BaseActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            BaseActivity activity = activityRef.get();
            if (activity != null) {
                activity.handleResponse(msg);
            }
        }
    }
}
