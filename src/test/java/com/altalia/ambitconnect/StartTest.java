/*
 * Starts the main screen under Robolectric and checks its status text, its list of stored workout
 * logs, the New/All filter toggles and the tamper-check dialog. Logs are written as JSON files
 * into the application's workout directory before Host.relaunch and Host.startMain, so the started
 * screen lists them. rows renders every adapter item into a fresh row view and joins its four text
 * fields with "|". A single list assertion can then check both the values and their order.
 */
package com.altalia.ambitconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import miveza.usb.WorkoutData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startShowsNotConnected() {
        MainActivity activity = Host.startMain().get();
        assertEquals("Not connected", activity.statusTextView.getText().toString());
    }

    @Test
    public void storedLogsAreListedNewestFirstInMetricOrMiles() throws Exception {
        String dir = Host.app().getWorkoutDirectory();
        // Neither the names' order nor its reverse is the dates' order.
        Host.write(dir, "a.json", Host.logJson("Running", "2024-05-01T10:00:00", 3725, 10000));
        // Durations are in seconds and distances in metres. 5400 s shows as 1:30'00 and 30000 m as
        // 30.0 km, while 3725 s shows as 1:02'05 (one hour, 2 minutes, 5 seconds).
        Host.write(dir, "b.json", Host.logJson("Cycling", "2024-05-03T08:30:00", 5400, 30000));
        Host.write(dir, "c.json", Host.logJson("Walking", "2024-04-20T07:15:00", 2700, 4000));
        // This JSON file is cut off. The list below has three rows, so the broken file is skipped
        // rather than shown, and it does not stop the start.
        Host.write(dir, "broken.json", "{\"ActivityType\":");
        Host.relaunch();
        MainActivity activity = Host.startMain().get();
        assertEquals(Arrays.asList("Cycling|1:30'00 hours|30.0 km|Fri 3 May 24 08:30",
                "Running|1:02'05 hours|10.0 km|Wed 1 May 24 10:00", "Walking|0:45'00 hours|4.0 km|Sat 20 Apr 24 07:15"),
                rows(activity));

        // No restart follows, and rows builds the views anew, so the row format must read the
        // preference each time a view is made. At 1.609344 km per mile, 10000 m gives 6.2 mi,
        // 30000 m gives 18.6 mi and 4000 m gives 2.5 mi.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("metric", false).commit();
        assertEquals(Arrays.asList("Cycling|1:30'00 hours|18.6 mi|Fri 3 May 24 08:30",
                "Running|1:02'05 hours|6.2 mi|Wed 1 May 24 10:00", "Walking|0:45'00 hours|2.5 mi|Sat 20 Apr 24 07:15"),
                rows(activity));
    }

    @Test
    public void togglesKeepOneCheckedAndNewShowsThisRunsDownloads() throws Exception {
        String dir = Host.app().getWorkoutDirectory();
        Host.write(dir, "run1.json", Host.logJson("Running", "2024-05-01T10:00:00", 3725, 10000));
        Host.relaunch();
        MainActivity activity = Host.startMain().get();

        activity.newButton.performClick();
        assertTrue(activity.newButton.isChecked());
        assertFalse(activity.allButton.isChecked());
        // The only stored log existed before this run, so New shows none.
        Host.waitFor(() -> activity.logAdapter.getCount() == 0);
        // Clicking the checked toggle again must leave it checked, so one of the two is always on.
        activity.newButton.performClick();
        assertTrue(activity.newButton.isChecked());
        assertFalse(activity.allButton.isChecked());

        // The sync hands each downloaded header to the application; ACTIVITY_LIST_UPDATE filters again.
        File ride = Host.write(dir, "ride.json", Host.logJson("Cycling", "2024-05-03T08:30:00", 5400, 30000));
        Host.app().handleDownloadedFile(ride.getPath());
        // The ride was downloaded in this run, so it is the only log shown under New.
        Host.waitFor(() -> activity.logAdapter.getCount() == 1);
        assertEquals("Cycling", ((WorkoutData) activity.logAdapter.getItem(0)).activityType);

        activity.allButton.performClick();
        assertFalse(activity.newButton.isChecked());
        Host.waitFor(() -> activity.logAdapter.getCount() == 2);
        // Under All both logs show, with the later ride first.
        assertEquals(Arrays.asList("Cycling", "Running"), Arrays.asList(rows(activity).get(0).split("\\|")[0],
                rows(activity).get(1).split("\\|")[0]));
    }

    @Test
    public void tamperCheckReportsAndItsDialogDismissesOnOk() {
        MainActivity activity = Host.startMain().get();
        // The check runs on start and reports through the "Analytics" log tag.
        assertTrue(ShadowLog.getLogsForTag("Analytics").stream().anyMatch(l -> l.msg.startsWith("Tampering Detected {Result=")));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Unverified app", ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals(activity.getString(R.string.tamper_dialog_message),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        Host.idle();
        assertFalse(dialog.isShowing());
    }

    private static List<String> rows(MainActivity activity) {
        ListView list = activity.findViewById(R.id.logListView);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter build a new row, so each row reflects the
            // current preferences.
            android.view.View row = list.getAdapter().getView(i, null, list);
            rows.add(text(row, R.id.activity_type) + "|" + text(row, R.id.duration) + "|" + text(row, R.id.distance)
                    + "|" + text(row, R.id.activity_time));
        }
        return rows;
    }

    private static String text(android.view.View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
