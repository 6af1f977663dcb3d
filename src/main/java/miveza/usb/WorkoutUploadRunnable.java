/*
 * Does exactly what WorkoutSaveRunnable does: run passes the held WorkoutData and application to
 * UpdaterApplication.handleWorkout, and nothing in this class makes it upload-specific.
 */
package miveza.usb;

import com.altalia.ambitconnect.UpdaterApplication;

public class WorkoutUploadRunnable implements Runnable {
    public final UpdaterApplication application;
    public final WorkoutData workoutData;

    public WorkoutUploadRunnable(final UpdaterApplication application, final WorkoutData workoutData) {
        this.application = application;
        this.workoutData = workoutData;
    }

    @Override
    public void run() {
        UpdaterApplication.handleWorkout(application, workoutData);
    }
}
