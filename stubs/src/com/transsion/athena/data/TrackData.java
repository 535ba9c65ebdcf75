// Stand-in for the vendor analytics SDK's event data: the fields of one event.
package com.transsion.athena.data;

import android.os.Bundle;

public class TrackData {
    final Bundle fields = new Bundle();

    public TrackData s(String key, String value) {
        fields.putString(key, value);
        return this;
    }

    public TrackData k(String key, int value) {
        fields.putInt(key, value);
        return this;
    }

    @Override
    public String toString() {
        return fields.toString();
    }
}
