/*
 * Finds the device's position and turns it into a place name once. start registers one listener
 * per provider on the main looper and arms a timer. The first non-zero fix hands a reverse-geocode
 * lookup to the shared background pool, and a non-empty result reaches the callback and ends all
 * updates. running, guarded by stateLock, tells whether updates are registered. handling, guarded
 * by busyLock, lets only one lookup run at a time, and fixes that arrive during a lookup are
 * dropped.
 */
package com.transsion.calculator;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

public class LocationFinder {
   private Context appContext;
   private LocationManager locationManager;
   private ReverseGeocoder geocoder;
   private Timer timer;
   private LocationFinder.LocationCallback callback;
   private LocationFinder.ProviderListener[] providers;
   private boolean running = false;
   private boolean handling = false;
   private Object stateLock = new Object();
   private final Object busyLock = new Object();

   public LocationFinder(Context context, LocationFinder.LocationCallback callback) {
      this.providers = new LocationFinder.ProviderListener[]{new LocationFinder.ProviderListener("gps"), new LocationFinder.ProviderListener("network")};
      this.appContext = context.getApplicationContext();
      this.locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
      this.geocoder = new ReverseGeocoder(context.getApplicationContext());
      this.callback = callback;
   }

   /**
    * Listens to both providers until a place is resolved or a minute has passed. A provider that is
    * missing, or not allowed without the location permission, is skipped.
    */
   public void start() {
      synchronized(this.stateLock) {
         // A second start while listening is ignored. After a stop, running is false again and
         // start registers afresh.
         if (this.running) {
            return;
         }
         this.running = true;
         for(LocationFinder.ProviderListener listener : this.providers) {
            try {
               // Zero minimum time and distance ask for every update. Delivery on the main looper
               // puts onLocationChanged on the main thread.
               this.locationManager.requestLocationUpdates(listener.provider, 0L, 0f, listener, Looper.getMainLooper());
            } catch (Exception e) {
            }
         }
         this.timer = new Timer();
         this.timer.schedule(new TimerTask() {
            public void run() {
               // This runs on the Timer's own thread. stopLocationUpdates takes stateLock, so it
               // cannot interleave with start.
               LocationFinder.this.stopLocationUpdates();
            }
         }, 60000L);
      }
   }

   /**
    * Called from the timer thread, the lookup thread, or both. A repeat call only clears state,
    * because removal is skipped once running is false.
    */
   private void stopLocationUpdates() {
      Log.v("LocationUtils", "stopLocationUpdate");
      synchronized(this.stateLock) {
         if (this.running) {
            for(int index = 0; index < this.providers.length; ++index) {
               try {
                  this.locationManager.removeUpdates(this.providers[index]);
               } catch (Exception e) {
               }
            }
         }

         this.running = false;
         this.cancelTimer();
      }
   }

   private void cancelTimer() {
      if (this.timer != null) {
         this.timer.cancel();
         this.timer = null;
      }

   }

   public interface LocationCallback {
      void onLocationResolved(String result);
   }

   private class ProviderListener implements LocationListener {
      private String provider;

      public ProviderListener(String provider) {
         this.provider = provider;
      }

      public void onLocationChanged(Location location) {
         // A (0, 0) fix is treated as invalid
         if (location.getLongitude() == 0.0D && location.getLatitude() == 0.0D) {
            return;
         }

         // The unlocked read is only a quick exit. The check repeated under busyLock is the one
         // that decides, and its running test drops fixes that arrive after updates stop.
         if (!LocationFinder.this.handling) {
            synchronized(LocationFinder.this.busyLock) {
               if (!LocationFinder.this.handling && LocationFinder.this.running) {
                  LocationFinder.this.handling = true;
                  BackgroundExecutor.getInstance().execute(() -> {
                     this.handleLocation(location);
                  });
               }
            }
         }

      }

      /**
       * Runs on a pool thread, so the callback is invoked off the main thread. An empty or null
       * result leaves updates running, and clearing handling lets the next fix try again.
       */
      private void handleLocation(Location location) {
         String result = LocationFinder.this.geocoder.lookup(location.getLatitude(), location.getLongitude());
         if (!TextUtils.isEmpty(result)) {
            LocationFinder.this.callback.onLocationResolved(result);
            LocationFinder.this.stopLocationUpdates();
         }

         synchronized(LocationFinder.this.busyLock) {
            LocationFinder.this.handling = false;
         }
      }

      public void onProviderDisabled(String name) {
      }

      public void onProviderEnabled(String name) {
      }

      public void onStatusChanged(String name, int status, Bundle extras) {
      }
   }
}
