/*
 * Orders WorkoutData newest first by comparing startTime strings in reverse, so a workout whose
 * startTime compares greater comes first. A null startTime on either side throws
 * NullPointerException.
 */
package miveza.usb;

import com.altalia.ambitconnect.UpdaterApplication;

import java.util.Comparator;

public class WorkoutDateComparator implements Comparator {
    public WorkoutDateComparator(UpdaterApplication application) {
    }

    public int compare(Object o1, Object o2) {
        WorkoutData workoutFile1 = (WorkoutData) o1;
        WorkoutData workoutFile2 = (WorkoutData) o2;
        return workoutFile2.startTime.compareTo(workoutFile1.startTime);
    }
}
