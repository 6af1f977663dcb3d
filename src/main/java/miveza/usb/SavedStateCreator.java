/*
 * Parcelable.Creator for WorkoutData: createFromParcel rebuilds one through its two-argument
 * constructor with null as the second argument, and newArray returns an array of nulls.
 */
package miveza.usb;

import android.os.Parcel;
import android.os.Parcelable;

public final class SavedStateCreator implements Parcelable.Creator<WorkoutData> {
    public SavedStateCreator() {
    }

    @Override
    public WorkoutData createFromParcel(Parcel source) {
        return new WorkoutData(source, null);
    }

    @Override
    public WorkoutData[] newArray(int size) {
        return new WorkoutData[size];
    }
}
