package miveza.usb;

/**
 * Events for the USB service. PERMISSION_* and USB_DISCONNECTED come from UsbPermissionReceiver,
 * and ENUMERATION_TIMER comes from the timer tasks.
 */
public enum UsbEvent {
    SYNC_REQUEST, // user has requested a sync
    ENUMERATION_TIMER, // timer-triggered check for the device
    PERMISSION_GRANTED, // user has granted the app to access the usb device
    PERMISSION_DENIED, // user has not granted the app permission for the usb device
    USB_DISCONNECTED, // the USB device has been disconnected
    INPUT_DEVICE_NAME_SUCCESS,
    INPUT_DEVICE_NAME_FAILURE,
    READ_LOG_SUCCESS, // log of activities was read successfully
    READ_LOG_FAIL, // we were unable to read the log of activities
    REGISTER_ACTIVITY, // register a local activity with the app
    STOP
}
