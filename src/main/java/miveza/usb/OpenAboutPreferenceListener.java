/*
 * Preference click listener on the settings screen that starts AboutActivity with
 * FLAG_ACTIVITY_NEW_TASK.
 */
package miveza.usb;

import android.content.Intent;
import android.preference.Preference;

import com.altalia.ambitconnect.AboutActivity;
import com.altalia.ambitconnect.SettingsActivity;

public class OpenAboutPreferenceListener implements Preference.OnPreferenceClickListener {
    public final SettingsActivity activity;

    public OpenAboutPreferenceListener(SettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        Intent intent = new Intent(this.activity, AboutActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        this.activity.startActivity(intent);
        // Returning true tells the preference framework the click was handled, so no further
        // default handling runs.
        return true;
    }
}
