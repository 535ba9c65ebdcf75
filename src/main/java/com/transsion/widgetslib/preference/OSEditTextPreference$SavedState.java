/*
 * Parcelable saved state holding one text string. The string is written after the base preference
 * state and read back in the same order by the Parcel constructor, which CREATOR invokes.
 */
package com.transsion.widgetslib.preference;

import android.os.Parcel;
import android.os.Parcelable;
import android.preference.Preference;

class OSEditTextPreference$SavedState extends Preference.BaseSavedState {
    String text;

    public OSEditTextPreference$SavedState(Parcel source) {
        super(source);
        // The string is read last because writeToParcel writes it last; a null written here reads
        // back as null.
        text = source.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(text);
    }

    public static final Parcelable.Creator<OSEditTextPreference$SavedState> CREATOR =
            new Parcelable.Creator<OSEditTextPreference$SavedState>() {
                @Override
                public OSEditTextPreference$SavedState createFromParcel(Parcel in) {
                    return new OSEditTextPreference$SavedState(in);
                }

                @Override
                public OSEditTextPreference$SavedState[] newArray(int size) {
                    return new OSEditTextPreference$SavedState[size];
                }
            };
}
