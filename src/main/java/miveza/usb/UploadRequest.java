package miveza.usb;

/**
 * Requests for the upload handler. The two auth values come from AuthWebViewClient.
 */
public enum UploadRequest {
    UPLOAD_FIT_REQUEST, // upload FIT file to Strava
    UPLOAD_GPX_REQUEST, // upload GPX file to Strava
    AUTH_CODE_RECEIVED, // we have received the auth code to upload to Strava
    AUTHORIZATION_FAILURE, // authorization has failed
    UPLOAD_TIMER // check if we need to upload workouts periodically
}
