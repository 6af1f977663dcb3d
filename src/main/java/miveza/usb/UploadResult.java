package miveza.usb;

/**
 * Possible outcomes of one workout upload.
 */
public enum UploadResult {
    COMPLETED, // upload has completed
    FAILED, // upload failed
    ONGOING, // upload is ongoing
    ERROR, // return code is an error
    DELETED, // activity has been deleted
    UNKNOWN // result is unknown for some reason
}
