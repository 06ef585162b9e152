package com.example.neviroadimager;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.example.neviroadimager.data.RoadDataGetter;
import com.example.neviroadimager.data.Utils;

/**
 * Foreground service that receives GPS fixes. While running, it keeps only fixes that are at least
 * `interval` meters or seconds from the last kept fix. For each kept fix it looks up road data and
 * broadcasts the result to MainActivity.
 */
public class LocationService extends Service {
    // Variables
    private final LocationServiceBinder binder = new LocationServiceBinder();
    private final String TAG = "BackgroundService";
    private final int LOCATION_INTERVAL = 1000;
    private final int LOCATION_DISTANCE = 1;
    private LocationListener mLocationListener;
    private LocationManager mLocationManager;
    private NotificationManager notificationManager;
    double lastLatitude = 0;
    double lastLongitude = 0;
    boolean running = false;
    boolean meters = true;
    boolean seconds = false;
    int interval;
    long lastTime;
    String userId;
    String token;
    String latitudeString;
    String longitudeString;
    String time;
    String accuracy;


    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel id must match the id given to NotificationCompat.Builder below. Channels
            // exist only from API 26, so older devices skip this step.
            NotificationChannel notificationChannel = new NotificationChannel("RECEIVE_LOCATION", "Foreground Service Channel", NotificationManager.IMPORTANCE_DEFAULT);
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(notificationChannel);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId){
        super.onStartCommand(intent, flags, startId);
        createNotificationChannel();
        Intent notificationIntent = new Intent(this, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                notificationIntent, 0);

        // Builds the notification that is shown when the app is on foreground
        Notification notification = new NotificationCompat.Builder(this, "RECEIVE_LOCATION")
                .setContentTitle("NeviRoadImager päällä")
                .setSmallIcon(R.drawable.nevi_locator_icon)
                .setContentIntent(pendingIntent)
                .build();

        // Notification id and notification
        startForeground(1, notification);

        // A sticky restart after the system killed the service comes with a null intent.
        if (intent != null) {
            userId = intent.getStringExtra("userId");
            token = intent.getStringExtra("token");
        }

        // Service will be killed if it was killed by the system due to low memory
        return START_STICKY;
    }

    public class LocationServiceBinder extends Binder {
        public LocationService getService() {
            return LocationService.this;
        }
    }

    /**
     * Passes every fix to locationChanged; all filtering happens there.
     */
    private class LocationListener implements android.location.LocationListener {
        private Location lastLocation = null;
        private final String TAG = "LocationListener";
        private Location mLastLocation;

        public LocationListener(String provider) {
            mLastLocation = new Location(provider);
        }

        @Override
        public void onLocationChanged(Location location) {
            locationChanged(location);
        }

        @Override
        public void onProviderDisabled(String provider) {}
        @Override
        public void onProviderEnabled(String provider) {}
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {}
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return binder;
    }

    /**
     * Returning true makes the system call onRebind, not onBind, when a client binds again after
     * all clients have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onRebind(Intent intent) {

    }

    @Override
    public void onCreate() {}

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Ends the GPS updates that startUpdatingLocation requested.
        if (mLocationListener != null) {
            ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(mLocationListener);
        }
    }

    private void notifyLocationProviderStatusUpdated(boolean isLocationProviderAvailable) {

    }

    /**
     * Stops the service when the app's task is removed, so location updates do not continue with
     * no screen to show them.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Call stopSelf-method when MainActivity is closed, else service remains running on background
        stopSelf();
    }


    /**
     * Every value goes out as a String because MainActivity reads it with getStringExtra. The
     * action must be one of those MainActivity's receiver registers.
     */
    public void updateMainActivity(int road, int part, int distance) {
        Intent intent = new Intent(MainActivity.RECEIVE_LOCATION);
        intent.putExtra("latitude", latitudeString);
        intent.putExtra("longitude", longitudeString);
        intent.putExtra("road", Integer.toString(road));
        intent.putExtra("part", Integer.toString(part));
        intent.putExtra("distance", Integer.toString(distance));
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     *
     *
     *   After getting latitude and longitude from location, setRoadData() will be called from locationChanged()-method
     *
     *
     */

    // Function for getting road data from GPS-coordinates
    public void setRoadData() {
        // A new getter is made for each kept fix. Its fields take the service's current strings,
        // so a later fix does not change a request already started.
        RoadDataGetter roadDataGetter = new RoadDataGetter();
        // The listener given to setAfterFunction receives the road data when RoadDataGetter has finished and sends it to the main activity
        roadDataGetter.setAfterFunction(new RoadDataGetter.TaskListener() {
            @Override
            public void onFinished(int road, int part, int distance) {
                updateMainActivity(road, part, distance);
            }
        });
        roadDataGetter.latitude = latitudeString;
        roadDataGetter.longitude = longitudeString;
        roadDataGetter.accuracy = accuracy;
        roadDataGetter.execute();
    }

    /**
     * Fixes are dropped while not running.
     */
    public void locationChanged(Location loc) {
        if (!running){
            return;
        }
        double latitude = loc.getLatitude();
        double longitude = loc.getLongitude();

        // When starting the imaging, imaging should start without waiting interval seconds/distance(meters) from first coordinates.
        // So, unless this is the first coordinates, we check if the time between the last coordinates
        // is more than given by interval, or distance between coordinates is greater than interval
        if (lastLatitude != 0) {
            // If option meters is chosen in radio button
            if (meters == true) {
                // If less than given meters
                if (Utils.calculateDistance(latitude, longitude, lastLatitude, lastLongitude) < interval){
                    return;
                }
                // If option seconds is chosen in radio button
            } else {
                // Check if enough time has been past from last coordinates
                if (System.currentTimeMillis() < lastTime + (interval * 1000)){
                    return;
                }
            }
        }

        // Only kept fixes update the reference point and time, so distance and time are always
        // measured from the last kept fix, not the last received one.
        lastLatitude = latitude;
        lastLongitude = longitude;
        latitudeString = Double.toString(latitude);
        longitudeString = Double.toString(longitude);
        accuracy = Double.toString(loc.getAccuracy());
        lastTime = System.currentTimeMillis();
        time = Long.toString(lastTime);
        setRoadData();
    }


    public void onGpsStatusChanged(int event) {

    }


    // This function will be called when the service has been bound to the main activity
    // Requests GPS location updates from the location manager
    public void startUpdatingLocation() {
        // Get location manager object from the system
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // 1000 ms and 1 m are the provider's minimum spacing between updates; the imaging interval
        // is applied on top of this. The request uses this thread's Looper. If it throws a
        // RuntimeException (for example, a SecurityException without location permission), no
        // fixes arrive and nothing is reported. On a rebind the same listener's request replaces
        // the earlier one, so only one listener is ever registered.
        if (mLocationListener == null) {
            mLocationListener = new LocationListener(LocationManager.GPS_PROVIDER);
        }
        try {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, LOCATION_INTERVAL, LOCATION_DISTANCE, mLocationListener);
        } catch (RuntimeException ex) {

        }
    }

    //////////////////////////////////////////////////////////////////////////////////

    public void start(int interval) {
        // interval is set before running becomes true, so the first checked fix already uses the
        // new value. It is read as meters or seconds depending on the selected mode.
        this.interval = interval;
        // The first fix after a start is kept at once.
        lastLatitude = 0;
        running = true;
    }

    public void stop() {
        running = false;
    }

    /**
     * Selects distance mode: interval is read as meters.
     */
    public void useMeters() {
        meters = true;
        seconds = false;
    }

    /**
     * Selects time mode: interval is read as seconds.
     */
    public void useSeconds() {
        meters = false;
        seconds = true;
    }
}
