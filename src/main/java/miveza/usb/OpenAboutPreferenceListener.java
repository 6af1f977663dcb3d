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
        Intent item = new Intent(this.activity, AboutActivity.class);
        // 268435456 is FLAG_ACTIVITY_NEW_TASK.
        item.addFlags(268435456);
        this.activity.startActivity(item);
        // True reports the click as handled.
        return true;
    }
}
