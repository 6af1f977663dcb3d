package miveza.usb;

import java.util.Comparator;

/**
 * Orders workouts by start time, most recent first.
 */
public class DateDescendingComparator implements Comparator {
    @Override
    public int compare(Object lhs, Object rhs) {
        WorkoutData lhsActivity = (WorkoutData) lhs;
        WorkoutData rhsActivity = (WorkoutData) rhs;
        // Swapping the operands orders newest first. startTime strings are compared as text.
        return rhsActivity.startTime.compareTo(lhsActivity.startTime);
    }
}
