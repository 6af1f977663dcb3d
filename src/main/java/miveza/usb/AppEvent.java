package miveza.usb;

/**
 * Events consumed by the UI. LICENCE_EXPIRED is raised by the FIT and GPX upload touch listeners
 * when their date check fails.
 */
public enum AppEvent {
    ACTIVITY_LIST_UPDATE, // the activities list has been updated, update the UI
    PROGRESS_UPDATE, // progress bar has been updated
    MIVEZA_STATE_UPDATE,
    UPLOAD_STARTED, // an upload to Strava has just started
    UPLOAD_SUCCEEDED, // an upload to Strava has succeeded
    UPLOAD_FAILED, // an upload to Strava has failed
    AUTHORIZATION_FAILED, // we tried to upload to Strava but authorisation failed
    UPLOADER_BUSY, // we tried to upload to Strava but we are already busy processing files
    START_AUTHORIZATION, // send intent to authorise Strava upload
    INPUT_MODEL_NAME, // ask the user to enter the model name
    DEVICE_NOT_FOUND, // the watch could not be found to connect to
    SHOW_HELP, // show help dialog for connection issues
    DEVICE_FW_NOT_SUPPORTED, // inform the user their device FW is not supported
    PHONE_NOT_SUPPORTED, // inform the user their phone/tablet is not supported
    DEVICE_NOT_DETECTED, // inform the user the USB device couldn't be detected
    CONNECTION_ERROR, // unable to connect to the USB device
    DEVICE_NOT_SUPPORTED, // the device is not supported
    LICENCE_EXPIRED, // show a dialog informing the user the licence expired
    SHOW_RATING_DIALOG, // show a dialog requesting the user rate the app
    UPDATE_WATCH_FIRMWARE, // inform user new firmware is available
    NEW_APP,
    ACTIVITY_ADDED // a new activity had been added
}
