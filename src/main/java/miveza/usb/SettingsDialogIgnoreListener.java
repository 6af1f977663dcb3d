/*
 * Dialog click listener whose click does nothing; the SettingsActivity argument is accepted but
 * not kept.
 */
package miveza.usb;

import android.content.DialogInterface;

import com.altalia.ambitconnect.SettingsActivity;

public class SettingsDialogIgnoreListener implements DialogInterface.OnClickListener {
    public SettingsDialogIgnoreListener(SettingsActivity activity) {
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
    }
}
