// Stand-in for the vendor analytics SDK's tracker: an event goes to the log only, never off the machine.
package com.transsion.ga;

import android.util.Log;

import com.transsion.athena.data.TrackData;

public class e_2 {
    private final long trackId;

    private e_2(long trackId) {
        this.trackId = trackId;
    }

    public static e_2 E(long trackId) {
        return new e_2(trackId);
    }

    public void U(String event, TrackData data, long eventId) {
        Log.v("Tracker", trackId + " " + event + " " + data);
    }
}
