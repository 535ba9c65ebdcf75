/*
 * Saved state for a set of selected strings. The set is flattened to a string array when written
 * to a Parcel and rebuilt into a HashSet when read back.
 */
package com.transsion.widgetslib.preference;

import android.os.Parcel;
import android.os.Parcelable;
import android.preference.Preference;

import java.util.HashSet;
import java.util.Set;

class OSMultiSelectListPreference$SavedState extends Preference.BaseSavedState {
    /**
     * The set starts empty, so the constructor can add to it directly.
     */
    Set<String> values = new HashSet<>();

    public OSMultiSelectListPreference$SavedState(Parcel source) {
        super(source);

        // This local array shadows the field, so the loop uses this.values to fill the set.
        String[] values = source.createStringArray();
        // The strings are copied into the set, so duplicates collapse to one entry.
        for (int i = 0, z = values.length; i < z; i++) {
            this.values.add(values[i]);
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // HashSet iteration order is unspecified, so element order in the parcel can vary, but the
        // restored set compares equal.
        dest.writeStringArray(values.toArray(new String[0]));
    }

    public static final Parcelable.Creator<OSMultiSelectListPreference$SavedState> CREATOR =
            new Parcelable.Creator<OSMultiSelectListPreference$SavedState>() {
                @Override
                public OSMultiSelectListPreference$SavedState createFromParcel(Parcel in) {
                    return new OSMultiSelectListPreference$SavedState(in);
                }

                @Override
                public OSMultiSelectListPreference$SavedState[] newArray(int size) {
                    return new OSMultiSelectListPreference$SavedState[size];
                }
            };
}
