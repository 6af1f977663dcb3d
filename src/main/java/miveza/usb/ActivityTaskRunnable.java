package miveza.usb;

import com.altalia.ambitconnect.UpdatableAppCompatActivity;

public class ActivityTaskRunnable implements Runnable {
    public final UpdatableAppCompatActivity activity;
    public final AppEvent task;

    public ActivityTaskRunnable(UpdatableAppCompatActivity activity2, AppEvent task2) {
        this.activity = activity2;
        this.task = task2;
    }

    @Override
    public void run() {
        // Runs on whatever thread executes this Runnable.
        this.activity.handleUpdate(this.task);
    }
}
