/*
 * Parcelable saved state for a dialog-style preference. It carries a checked flag and a nested
 * Bundle after the base preference state. The Parcel constructor must read fields in the same
 * order that writeToParcel writes them. CREATOR lets the framework rebuild instances from a
 * Parcel.
 */
package com.transsion.widgetslib.preference;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.Preference;

class OSDialogPreference$SavedState extends Preference.BaseSavedState {
    boolean checked;
    Bundle dialogState;

    public static final Parcelable.Creator<OSDialogPreference$SavedState> CREATOR =
            new Parcelable.Creator<OSDialogPreference$SavedState>() {
                @Override
                public OSDialogPreference$SavedState createFromParcel(Parcel source) {
                    return new OSDialogPreference$SavedState(source);
                }

                @Override
                public OSDialogPreference$SavedState[] newArray(int size) {
                    return new OSDialogPreference$SavedState[size];
                }
            };

    public OSDialogPreference$SavedState(Parcel source) {
        super(source);

        // The flag travels as an int, and only a stored 1 reads back as true.
        checked = source.readInt() == 1;
        dialogState = source.readBundle();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The base state is written first, so the constructor's super(source) consumes it before
        // reading checked and dialogState.
        super.writeToParcel(dest, flags);

        dest.writeInt(checked ? 1 : 0);
        dest.writeBundle(dialogState);
    }
}
