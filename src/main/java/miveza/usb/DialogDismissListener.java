/*
 * Dialog button listener that closes the dialog it belongs to, whichever button was pressed.
 */
package miveza.usb;

import android.content.DialogInterface;

import com.altalia.ambitconnect.MainActivity;

/**
 * Listener for button press on standard dialog.
 *
 *
 */
public class DialogDismissListener implements DialogInterface.OnClickListener {
    public DialogDismissListener(MainActivity activity) {
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        dialog.dismiss();
    }
}
