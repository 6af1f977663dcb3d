/*
 * Dialog click listener that sends the INPUT_DEVICE_NAME_FAILURE command through
 * MainActivity.sendCommandFor; it does not dismiss the dialog itself.
 */
package miveza.usb;

import android.content.DialogInterface;

import com.altalia.ambitconnect.MainActivity;

public class InputDeviceNameFailureListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;

    public InputDeviceNameFailureListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        MainActivity.sendCommandFor(this.activity, UsbEvent.INPUT_DEVICE_NAME_FAILURE);
    }
}
