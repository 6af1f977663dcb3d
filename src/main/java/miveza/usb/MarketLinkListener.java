/*
 * Dialog button listener that opens the app's store page through a market: URI and then closes the
 * dialog; any exception from starting that activity, such as no app handling the URI, is only
 * logged, so the dismiss still runs.
 */
package miveza.usb;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.altalia.ambitconnect.MainActivity;

/**
 * Listener for button press on standard dialog.
 *
 */
public class MarketLinkListener implements DialogInterface.OnClickListener {

    public final MainActivity activity;

    public MarketLinkListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        try {
            Intent goMarket = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("market://details?id=com.example.ambitconnect"));
            activity.startActivity(goMarket);
        } catch (Exception e) {
            e.printStackTrace();
        }

        dialog.dismiss();
    }
}
