/*
 * TimerTask that, on each scheduled run, passes UPLOAD_TIMER to the application's
 * handleUploadEvent on the Timer's own thread, not the main thread.
 */
package miveza.usb;

import com.altalia.ambitconnect.UpdaterApplication;

import java.util.TimerTask;

public class UploadTimerTask extends TimerTask {
    public final UpdaterApplication application;

    public UploadTimerTask(UpdaterApplication application) {
        this.application = application;
    }

    @Override
    public void run() {
        this.application.handleUploadEvent(UploadRequest.UPLOAD_TIMER);
    }
}
