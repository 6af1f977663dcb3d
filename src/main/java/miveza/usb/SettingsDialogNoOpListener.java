/*
 * Dialog click listener with an empty click handler; the SettingsActivity argument is accepted but
 * not kept.
 */
package miveza.usb;

import android.content.DialogInterface;

import com.altalia.ambitconnect.SettingsActivity;

public class SettingsDialogNoOpListener implements DialogInterface.OnClickListener {
    public SettingsDialogNoOpListener(SettingsActivity activity) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
