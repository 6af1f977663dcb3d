/*
 * Handles the Later button of the rating dialog: it closes the dialog and logs "Rating Dialog -
 * Later", leaving rating_dialog_completed untouched, unlike No and Rate.
 */
package miveza.usb;

import android.app.Dialog;
import android.view.View;

import com.altalia.ambitconnect.MainActivity;

import java.util.HashMap;

public class RatingLaterListener implements View.OnClickListener {
    public final Dialog dialog;

    public RatingLaterListener(MainActivity activity, Dialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        this.dialog.dismiss();
        c.b.a.d_2.a("Rating Dialog - Later", new HashMap());
    }
}
