/*
 * Dialog click listener that opens the trial package's Play Store page through a market: URI and
 * then dismisses the dialog.
 */
package miveza.usb;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.altalia.ambitconnect.MainActivity;

public class TrialMarketClickListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;

    public TrialMarketClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        try {
            this.activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.altalia.miveza3connect.trial")));
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        dialog.dismiss();
    }
}
