/*
 * Saved state for a row of check flags. It stores a boolean array in a Parcel after the base
 * preference state and restores it through CREATOR and the Parcel constructor.
 */
package com.transsion.widgetslib.preference;

import android.os.Parcel;
import android.os.Parcelable;
import android.preference.Preference;

class OSMultiCheckPreference$SavedState extends Preference.BaseSavedState {
    boolean[] checkedStates;

    public static final Parcelable.Creator<OSMultiCheckPreference$SavedState> CREATOR =
            new Parcelable.Creator<OSMultiCheckPreference$SavedState>() {
                @Override
                public OSMultiCheckPreference$SavedState createFromParcel(Parcel source) {
                    return new OSMultiCheckPreference$SavedState(source);
                }

                @Override
                public OSMultiCheckPreference$SavedState[] newArray(int size) {
                    return new OSMultiCheckPreference$SavedState[size];
                }
            };

    public OSMultiCheckPreference$SavedState(Parcel source) {
        super(source);
        // createBooleanArray allocates an array of the written length, and a null array written by
        // writeBooleanArray comes back as null.
        checkedStates = source.createBooleanArray();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeBooleanArray(checkedStates);
    }
}
