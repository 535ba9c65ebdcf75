/*
 * Saved state that round-trips a single selected value string through a Parcel, placed after the
 * base preference state. CREATOR rebuilds it through the Parcel constructor.
 */
package com.transsion.widgetslib.preference;

import android.os.Parcel;
import android.os.Parcelable;
import android.preference.Preference;

class OSListPreference$SavedState extends Preference.BaseSavedState {
    String value;

    public OSListPreference$SavedState(Parcel source) {
        super(source);
        // The value must be read after super(source) to match the write order; a null value
        // survives as null.
        value = source.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(value);
    }

    public static final Parcelable.Creator<OSListPreference$SavedState> CREATOR =
            new Parcelable.Creator<OSListPreference$SavedState>() {
                @Override
                public OSListPreference$SavedState createFromParcel(Parcel in) {
                    return new OSListPreference$SavedState(in);
                }

                @Override
                public OSListPreference$SavedState[] newArray(int size) {
                    return new OSListPreference$SavedState[size];
                }
            };
}
