/*
 * Turns USB broadcasts into service events posted through runEventAsync on the owning
 * UsbConnection's service. A permission result becomes PERMISSION_GRANTED or PERMISSION_DENIED,
 * and a detach becomes USB_DISCONNECTED.
 */
package miveza.usb;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;

// Receives the USB permission result and the USB detach broadcast
public class UsbPermissionReceiver extends BroadcastReceiver {

    public final UsbConnection connection;

    public UsbPermissionReceiver(UsbConnection usbConnection) {
        connection = usbConnection;
    }

    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.altalia.ambitconnect.USB_PERMISSION".equals(action)) {
            synchronized(this) {
                UsbDevice device = (UsbDevice) intent.getParcelableExtra("device");
                // The permission extra defaults to false, so a broadcast without it counts as a
                // denial. A grant without a device extra posts nothing at all.
                if (intent.getBooleanExtra("permission", false)) {
                    if (device != null) {
                        connection.service.runEventAsync(UsbEvent.PERMISSION_GRANTED);
                    }
                } else {
                    connection.service.runEventAsync(UsbEvent.PERMISSION_DENIED);
                }
            }
        } else if ("android.hardware.usb.action.USB_DEVICE_DETACHED".equals(action)) {
            // Posted for any detached USB device, because the device extra is not compared with
            // the one recorded in UsbConnection.
            connection.service.runEventAsync(UsbEvent.USB_DISCONNECTED);
        }
    }
}
