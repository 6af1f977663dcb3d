/*
 * Holds one workout's summary values and lets them move between Android components as a
 * Parcelable. A Parcel carries no field names, so writeToParcel and the Parcel constructor must
 * write and read the same fields in the same order with the same types. The short fields travel as
 * ints and are narrowed back with casts. The Boolean isSaved goes through writeValue and readValue
 * so that a null survives the trip. CREATOR is the static field the platform looks up to rebuild
 * instances.
 */
package miveza.usb;

import android.os.Parcel;
import android.os.Parcelable;

public class WorkoutData implements Parcelable {

    public String activityName;
    public String activityType;
    public String title;
    public String notes; // string of any notes the user has added

    /**
     * Boxed so it can be null, which is why it is parceled with writeValue rather than a primitive
     * write.
     */
    public Boolean isSaved;

    public double distance;
    public double ascent;
    public double descent;
    public double calories;
    public double avgSpeed;
    public double maxSpeed;
    public double avgCadence;
    public double latitude, longitude, altitude;

    public int duration;
    public int sampleCount;

    public short maxHeartRate;
    public short minHeartRate;
    public short startHour;
    public short startMinute;
    public short startSecond;
    public short endHour;
    public short endMinute;

    /**
     * The workout comparators sort on this as a plain string, so its text format decides the list
     * order.
     */
    public String startTime;
    public String sourceFile;
    public String deviceName;


    public static final Parcelable.Creator<WorkoutData> CREATOR = new SavedStateCreator();

    public WorkoutData( ) {


    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no special content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        out.writeString(activityName);
        out.writeString(activityType);

        out.writeDouble(distance);
        out.writeInt(duration);
        out.writeString(startTime);
        out.writeInt(minHeartRate);
        out.writeInt(maxHeartRate);

        out.writeDouble(avgSpeed);
        out.writeDouble(maxSpeed);
        out.writeDouble(ascent);
        out.writeDouble(descent);
        out.writeDouble(calories);
        out.writeDouble(avgCadence);
        out.writeInt(startHour);
        out.writeInt(startMinute);
        out.writeInt(startSecond);
        out.writeInt(endHour);
        out.writeInt(endMinute);
        out.writeDouble(latitude);
        out.writeDouble(longitude);
        out.writeDouble(altitude);
        out.writeString(notes);
        // writeValue stores a type tag before the value, which lets readValue restore a null as
        // null.
        out.writeValue(isSaved);
        out.writeString(sourceFile);
        out.writeInt(sampleCount);
        out.writeString(deviceName);
    }

    /**
     * Reads fields in exactly the order writeToParcel wrote them. A new field must be added at the
     * same position in both methods, or every later field is read from the wrong bytes.
     */
    public WorkoutData(Parcel in, SavedStateCreator stateCreator) {
        activityName = in.readString();
        activityType = in.readString();

        distance = in.readDouble();
        duration = in.readInt();
        startTime = in.readString();
        minHeartRate = (short)in.readInt();
        maxHeartRate = (short)in.readInt();

        avgSpeed = in.readDouble();
        maxSpeed = in.readDouble();
        ascent = in.readDouble();
        descent = in.readDouble();
        calories = in.readDouble();
        avgCadence = in.readDouble();
        startHour = (short)in.readInt();
        startMinute = (short)in.readInt();
        startSecond = (short)in.readInt();
        endHour = (short)in.readInt();
        endMinute = (short)in.readInt();
        latitude = in.readDouble();
        longitude = in.readDouble();
        altitude = in.readDouble();
        notes = in.readString();
        // readValue with a null class loader is enough here because a Boolean needs no
        // app-specific class.
        isSaved = (Boolean) in.readValue(null);
        sourceFile = in.readString();
        sampleCount = in.readInt();
        deviceName = in.readString();
    }
}
