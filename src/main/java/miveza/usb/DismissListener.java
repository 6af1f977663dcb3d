/*
 * Dialog button listener that closes its dialog for any button pressed.
 */
package miveza.usb;

import android.content.DialogInterface;

import com.altalia.ambitconnect.MainActivity;

/**
 * Listener for button press on standard dialog.
 *
 */
public class DismissListener implements DialogInterface.OnClickListener {
    public DismissListener(MainActivity activity) {
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        dialog.dismiss();
    }
}
