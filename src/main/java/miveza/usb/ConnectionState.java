package miveza.usb;

/**
 * Lifecycle stages of the USB connection to the watch.
 */
public enum ConnectionState {
    NOT_CONNECTED, // no device is connected
    ENUMERATING, // enumerating, so should just be waiting for a response
    WAITING_FOR_PERMISSION, // waiting for permission to use the USB device
    CONNECTING, // trying to connect over USB
    DOWNLOADING_LOGS, // we are downloading activities
    CONNECTED, // we are connected
    DISCONNECTING // we are disconnecting from the USB device
}
