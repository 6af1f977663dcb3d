/*
 * Same ordering as WorkoutDateComparator: startTime strings are compared in reverse, so the
 * greater string sorts first, and a null startTime throws NullPointerException.
 */
package miveza.usb;

import com.altalia.ambitconnect.UpdaterApplication;

import java.util.Comparator;

public class WorkoutStartTimeComparator implements Comparator {

    public WorkoutStartTimeComparator(UpdaterApplication application) {

    }

    public int compare(Object o1, Object o2) {
        WorkoutData workoutFile1 = (WorkoutData) o1;
        WorkoutData workoutFile2 = (WorkoutData) o2;
        return workoutFile2.startTime.compareTo(workoutFile1.startTime);
    }
}
