package miveza.usb;

/**
 * Authorization and upload progress for the Strava uploader.
 */
public enum UploadState {
    UNAUTHORIZED, // we are not authorised to upload to Strava
    AUTHORIZING, // we are in the process of getting authorization
    AUTHORIZED, // we are authorised to upload to Strava
    REQUESTING_UPLOAD, // we have been requested to upload to Strava
    UPLOADING // we are in the process of uploading workouts to Strava
}
