/*
 * Handles the Rate button of the rating dialog. It opens the app's Play Store page through a
 * market: URI and closes the dialog. It then stores rating_dialog_completed as true in the default
 * shared preferences and logs a "Rating Dialog - Rate" event.
 */
package miveza.usb;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;

import com.altalia.ambitconnect.MainActivity;

import java.util.HashMap;

public class RateAppClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final Dialog dialog;

    public RateAppClickListener(MainActivity activity, Dialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        try {
            this.activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.altalia.ambitconnect")));
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        this.dialog.dismiss();
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this.activity.getApplication()).edit();
        editor.putBoolean("rating_dialog_completed", true);
        editor.apply();
        c.b.a.d_2.a("Rating Dialog - Rate", new HashMap());
    }
}
