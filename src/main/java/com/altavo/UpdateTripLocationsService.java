/*
 * Runs as a bound foreground service that records trip positions and uploads them in batches.
 * LocationTracker calls onLocationChanged, which first runs updateLocation to append
 * AppUtils.previousLocation to locations and add up trip time, then runs uploadLocations to copy
 * the list, encode it into a request URL and post it on a worker thread. On a successful response,
 * UploadRunnable removes the uploaded points from the front of the shared list. startTracking must
 * run before any callback, because it creates locations, which both steps use without a null
 * check.
 */
package com.altavo;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.maps.model.LatLng;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class UpdateTripLocationsService extends Service implements com.altavo.LocationTracker.Listener {
    String userKey = "";
    public boolean isStarted = false;
    public boolean isUploading = false;
    String tripId = "";
    /**
     * Points are appended on the service side and removed from the upload thread, so both of those
     * steps synchronize on this list.
     */
    public ArrayList locations;
    Notification notification = null;
    LocationTracker locationTracker;
    /**
     * startTracking overwrites this from the stored LOCATION_ACCURACY_METERS string, falling back
     * to 200.
     */
    int accuracyMeters = 200;
    /**
     * Passed to LocationTracker as its update interval: 240000 ms is 4 minutes.
     */
    int updateIntervalMs = 240000;
    Location lastLocation;
    private IBinder binder = new LocalBinder();
    /**
     * Zero means no timestamp has been taken yet; updateLocation sets it on its first call.
     */
    long lastTimeMillis = 0;
    /**
     * Accumulated trip time, restored from and saved to the TRIP_DURATION_KEY login string so it
     * survives restarts.
     */
    long totalDurationMs = 0;
    Thread worker;

    /**
     * A static class holding a weak reference, so a running upload does not keep the service from
     * being collected.
     */
    private static class UploadRunnable implements Runnable {
        private final WeakReference serviceRef;
        private final String url;
        private final ArrayList locations;

        UploadRunnable(UpdateTripLocationsService service, String snapshotUrl, ArrayList snapshotLocations) {
            this.serviceRef = new WeakReference(service);
            this.url = snapshotUrl;
            this.locations = snapshotLocations;
        }

        @Override
        public void run() {
            UpdateTripLocationsService service = (UpdateTripLocationsService) this.serviceRef.get();
            // If the service is gone, the thread exits without clearing isUploading, because there
            // is no instance left to update.
            if (service == null) {
                return;
            }

            String response = AppUtils.postRequest(this.url);
            // Drop only the points that were part of this upload
            if (AppUtils.isJsonFlagOn(AppConstants.RESPONSE_STATUS_KEY, response)) {
                synchronized (service.locations) {
                    // New points are only appended at the end, so removing index 0 once per
                    // snapshot item drops exactly the points that were sent. For example, if 3
                    // were sent and 2 arrived since, the 2 newest remain.
                    for (int i = 0; i < this.locations.size(); i++) {
                        service.locations.remove(0);
                    }
                }
            }

            // Cleared whether or not the post succeeded, so points from a failed upload stay in
            // the list and go out with the next batch.
            service.isUploading = false;
            service.worker = null;
        }
    }

    public void updateLocation() {
        if (lastLocation == null) {
            // A placeholder at (0, 0) so the comparison below has coordinates to check before any
            // real fix has been stored.
            lastLocation = new Location("gps");
            lastLocation.setLatitude(0);
            lastLocation.setLongitude(0);
        }
        // Skips a position identical to the last recorded one, so no duplicate point is added and
        // no time is counted.
        if (AppUtils.previousLocation != null && AppUtils.previousLocation.getLongitude() == lastLocation.getLongitude() && AppUtils.previousLocation.getLatitude() == lastLocation.getLatitude()) {
            return;
        }
        if (AppUtils.previousLocation != null) {
            double lastLat = AppUtils.previousLocation.getLatitude();
            double lastLon = AppUtils.previousLocation.getLongitude();
            synchronized (locations) {
                locations.add(new LatLng(lastLat, lastLon));
            }
        }
        lastLocation = AppUtils.previousLocation;
        if (lastTimeMillis == 0) {
            lastTimeMillis = System.currentTimeMillis();
        } else {
            long currentTime = System.currentTimeMillis();
            // Only gaps longer than 15 s are counted. With last=1000 and now=21000, 20000 ms is
            // added and last becomes 21000. A 10000 ms gap adds nothing and leaves last unchanged,
            // so the gap keeps growing until it passes 15 s.
            if (currentTime - lastTimeMillis > 15000) {
                totalDurationMs += currentTime - lastTimeMillis;
                lastTimeMillis = currentTime;
            }
            AppUtils.setLoginString(AppConstants.TRIP_DURATION_KEY, "" + totalDurationMs);
        }
    }

    public void startTracking(String tripId) {
        // A non-null list means tracking has already started, so repeated calls are ignored.
        if (locations != null) {
            return;
        }
        totalDurationMs = AppUtils.parseLongOrDefault(0, AppUtils.getLoginString(AppConstants.TRIP_DURATION_KEY));
        AppUtils.setLoginString(AppConstants.TRIP_TRACKING_KEY, "Yes");
        this.tripId = tripId;
        locations = new ArrayList();
        userKey = AppUtils.getMemberId(null);
        accuracyMeters = AppUtils.parseIntOrDefault(200, AppUtils.getLoginString("LOCATION_ACCURACY_METERS"));
        locationTracker = new LocationTracker(updateIntervalMs);
        locationTracker.setListener(this);
        locationTracker.start();
    }

    public void stopTracking() {
        if(locationTracker != null) {
            locationTracker.stop();
        }
    }

    public void uploadLocations() {
        if (this.locations.size() > 0) {
            // Allows only one upload in flight; new points wait in the list until the worker
            // clears the flag.
            if (isUploading) {
                return;
            }
            isUploading = true;
            ArrayList items = new ArrayList();
            // The copy fixes both the batch that is sent and the count that UploadRunnable later
            // removes.
            items.addAll(this.locations);
            String latList = "";
            String lonList = "";
            // Points (1.5, 2.5) and (3.0, 4.0) give latList "1.5,3.0" and lonList "2.5,4.0"; the
            // last item is written without a trailing comma.
            for (int i = 0; i < items.size(); i++) {
                double lat = ((LatLng) items.get(i)).latitude;
                double lon = ((LatLng) items.get(i)).longitude;
                if (i != this.locations.size() - 1) {
                    latList += lat + ",";
                    lonList += lon + ",";
                } else {
                    latList += lat;
                    lonList += lon;
                }
            }
            String userProfile = AppUtils.getLoginString("User_Profile");
            String url = AppUtils.getLoginString("V3URL") + "/" + AppUtils.getLoginString("V3URLSERVICE");

            String urlParams = "?type=updateTripLocations&TripId=" + this.tripId;
            urlParams += "&latList=" + latList;
            urlParams += "&lonList=" + lonList;
            urlParams += AppUtils.getProfileParams(userProfile);
            url += urlParams;
            // Interrupts and replaces any previous worker, so the field always refers to the
            // newest upload thread.
            if (worker != null) {
                worker.interrupt();
                worker = null;
            }
            worker = new Thread(new UploadRunnable(this, url, items));
            worker.start();
        }
    }

    @Override
    public void onLocationChanged() {
        updateLocation();
        uploadLocations();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return this.binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Bitmap icon = AppUtils.AppIconFacade.loadAppIcon(getPackageManager(), getPackageName());
        String NOTIFICATION_CHANNEL_ID = AppUtils.getResourceString(R.string.str_1126);
        // The channel ID is the resource string with the suffix "_4", while the visible channel
        // name is the plain string.
        NOTIFICATION_CHANNEL_ID += "_4";
        String channelName = AppUtils.getResourceString(R.string.str_1126);
        NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_NONE);
        notificationChannel.setDescription(getString(R.string.str_1126));
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(notificationChannel);
        notification = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID).setContentTitle(getString(R.string.str_1126)).setContentText(getString(R.string.str_1299)).setLargeIcon(icon).setSmallIcon(R.drawable.ic_stat_name).setColor(0).setAutoCancel(true).build();
        // Uses notification id 1 with the location service type; onStartCommand reuses the same id
        // and the notification built here.
        startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
        Log.e("MTC", "Notif_7");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopTracking();

        if (worker != null) {
            worker.interrupt();
            worker = null;
        }
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        startForeground(1, notification);
        // START_STICKY asks the system to recreate the service if it is killed.
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);

        // Stops location updates when the app's task is removed; the service itself is not stopped
        // here.
        stopTracking();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when clients bind again.
        return true;
    }

    /**
     * Hands in-process clients the service instance directly, so they can call startTracking and
     * read its fields.
     */
    public class LocalBinder extends Binder {
        public UpdateTripLocationsService getService() {
            return UpdateTripLocationsService.this;
        }
    }
}
