/*
 * Preference click listener that opens the feedback dialog through
 * SettingsActivity.showFeedbackDialog and returns true to mark the click as handled.
 */
package miveza.usb;

import android.preference.Preference;

import com.altalia.ambitconnect.SettingsActivity;

public class SettingsActionListener implements Preference.OnPreferenceClickListener {
    public final SettingsActivity activity;

    public SettingsActionListener(SettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        SettingsActivity.showFeedbackDialog(this.activity);
        return true;
    }
}
