package com.altalia.ambitconnect;

import androidx.appcompat.app.AppCompatActivity;

import miveza.usb.ActivityTaskRunnable;
import miveza.usb.AppEvent;

public abstract class UpdatableAppCompatActivity extends AppCompatActivity {
    /**
     * Handle update events for the Activity.
     */
    public abstract void handleUpdate(AppEvent event);

    /**
     * Dispatch an update event to the Activity.
     */
    public final void dispatchUpdate(final AppEvent event) {
        // No task is queued for an activity that is already closing.
        if( isFinishing() ) {
            return;
        }

        // runOnUiThread runs the task at once if called on the UI thread; otherwise it posts it.
        runOnUiThread(new ActivityTaskRunnable(this, event));
    }

    @Override
    public void onStart() {
        super.onStart();

        /* Set up the update handler */
        ((UpdaterApplication) getApplication()).setUpdatableActivity(this);
    }

    @Override
    public void onStop() {
        /* Clear the update handler / We don't want to get callbacks */
        ((UpdaterApplication) getApplication()).setUpdatableActivity(null);

        super.onStop();
    }
}
