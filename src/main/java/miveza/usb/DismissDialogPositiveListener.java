/*
 * Dialog click listener that only dismisses the dialog that was clicked; the MainActivity argument
 * is accepted but not kept.
 */
package miveza.usb;

import android.content.DialogInterface;

import com.altalia.ambitconnect.MainActivity;

public class DismissDialogPositiveListener implements DialogInterface.OnClickListener {
    public DismissDialogPositiveListener(MainActivity activity) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
