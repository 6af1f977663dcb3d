/*
 * Wraps an activity and an AppEvent in a Runnable whose run passes the event to the activity's
 * handleUpdate, on whichever thread executes it.
 */
package miveza.usb;

import com.altalia.ambitconnect.UpdatableAppCompatActivity;

public class ActivityTaskRunnable implements Runnable {
    public final UpdatableAppCompatActivity activity;
    public final AppEvent task;

    public ActivityTaskRunnable(UpdatableAppCompatActivity activity, AppEvent task) {
        this.activity = activity;
        this.task = task;
    }

    @Override
    public void run() {
        this.activity.handleUpdate(this.task);
    }
}
