/*
 * Runnable that holds one WorkoutData and, when run, passes it with the application to the static
 * UpdaterApplication.handleWorkout, so the workout can be processed later on whichever thread runs
 * it.
 */
package miveza.usb;

import com.altalia.ambitconnect.UpdaterApplication;

public class WorkoutSaveRunnable implements Runnable {
    public final UpdaterApplication application;
    public final WorkoutData workoutData;

    public WorkoutSaveRunnable(final UpdaterApplication application, final WorkoutData workoutData) {
        this.application = application;
        this.workoutData = workoutData;
    }

    @Override
    public void run() {
        UpdaterApplication.handleWorkout(application, workoutData);
    }
}
