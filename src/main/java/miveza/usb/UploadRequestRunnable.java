/*
 * Runnable that holds one UploadRequest and, when run, passes it with the application to the
 * static UpdaterApplication.processUploadEvent. This lets a request be queued and processed later
 * on whichever thread runs it.
 */
package miveza.usb;

import com.altalia.ambitconnect.UpdaterApplication;

public class UploadRequestRunnable implements Runnable {
    public final UpdaterApplication application;
    public final UploadRequest request;

    public UploadRequestRunnable(UpdaterApplication application, UploadRequest request) {
        this.application = application;
        this.request = request;
    }

    @Override
    public void run() {
        UpdaterApplication.processUploadEvent(application, request);
    }
}
