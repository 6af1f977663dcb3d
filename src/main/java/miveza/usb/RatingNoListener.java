/*
 * Handles the No button of the rating dialog: it stores rating_dialog_completed as true in the
 * default shared preferences, closes the dialog and logs a "Rating Dialog - No" event.
 */
package miveza.usb;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;

import com.altalia.ambitconnect.MainActivity;

import java.util.HashMap;

public class RatingNoListener implements View.OnClickListener {
    public final MainActivity activity;
    public final Dialog dialog;

    public RatingNoListener(MainActivity activity, Dialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this.activity.getApplication()).edit();
        // Same key and value as the Rate button writes, so both answers end in the same stored
        // state.
        editor.putBoolean("rating_dialog_completed", true);
        editor.apply();
        this.dialog.dismiss();
        c.b.a.d_2.a("Rating Dialog - No", new HashMap());
    }
}
