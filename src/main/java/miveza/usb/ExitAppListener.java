/*
 * On click, dismisses the dialog, finishes the activity and then ends the whole process.
 */
package miveza.usb;

import android.content.DialogInterface;

import com.altalia.ambitconnect.MainActivity;

public class ExitAppListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;

    public ExitAppListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        this.activity.finish();
        // System.exit(0) stops the process at once, so no code after this call runs.
        System.exit(0);
    }
}
