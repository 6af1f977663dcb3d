/*
 * Dialog button listener whose click only dismisses the dialog it is attached to. The activity
 * passed in is not stored.
 */
package miveza.usb;

import android.content.DialogInterface;

import com.altalia.ambitconnect.DetailsActivity;

public class DismissClickListener implements DialogInterface.OnClickListener {
    public DismissClickListener(DetailsActivity detailsActivity) {

    }

    public void onClick(DialogInterface dialog, int id) {
        dialog.dismiss();
    }
}
