/*
 * Runs the watch sync path end to end under Robolectric. Each case prepares a watch folder with
 * firmware and log files, attaches a USB device with a given product id and starts the main
 * screen. Host.sync then drives the sync with the permission granted or denied. Assertions read
 * the main screen's status, device name, progress bar and log adapter, the shared service's
 * connection state, the latest dialog's title and the "Analytics" log tag. dialogTitle returns an
 * empty string when no dialog is showing, so any check for a title fails until that dialog is up.
 */
package com.altalia.ambitconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.hardware.usb.UsbDevice;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Timer;
import java.util.TimerTask;

import miveza.usb.ConnectionState;
import miveza.usb.WorkoutData;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private File watch(String firmware, String... logs) throws Exception {
        // Each case gets its own folder under the rule's temporary root, so watch contents do not
        // carry over between cases.
        return Host.watch(new File(temp.getRoot(), "watch"), firmware, logs);
    }

    /** The title of the dialog on screen (an AlertDialog's title view, or a plain dialog's title). */
    private static String dialogTitle() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // No dialog, or a dismissed one, counts as having no title.
        if (dialog == null || !dialog.isShowing()) {
            return "";
        }
        TextView title = dialog.findViewById(androidx.appcompat.R.id.alertTitle);
        // An AlertDialog has an alertTitle view; for any other dialog the title comes from its
        // Robolectric shadow.
        return String.valueOf(title != null ? title.getText() : shadowOf(dialog).getTitle());
    }

    private static boolean logged(String event) {
        // Matching only the start of the message finds an event whatever details follow its name.
        return ShadowLog.getLogsForTag("Analytics").stream().anyMatch(l -> l.msg.startsWith(event));
    }

    @Test
    public void fullSyncAddsTheWatchLogsAsNew() throws Exception {
        watch("2:4:17:0", "log1", Host.logJson("Running", "2024-05-01T10:00:00", 3725, 10000),
                "log2", Host.logJson("Cycling", "2024-05-03T08:30:00", 5400, 30000));
        // 0x1B is the product id whose model name the checks below expect to see on the device
        // line.
        UsbDevice device = Host.attachWatch(0x1B);
        MainActivity activity = Host.startMain().get();
        Host.sync(activity, device, true);
        Host.waitFor(() -> activity.logAdapter.getCount() == 2);

        assertEquals("Connected", activity.statusTextView.getText().toString());
        assertEquals("Suunto Miveza3 Peak", activity.deviceTextView.getText().toString());
        assertEquals(100, activity.progressBar.getProgress());
        WorkoutData newest = (WorkoutData) activity.logAdapter.getItem(0);
        assertEquals("Cycling", newest.activityType);
        // The newest log must be marked saved, and its header must be written to the workout
        // directory as the log's name plus ".json".
        assertTrue(newest.isSaved);
        assertTrue(new File(Host.app().getWorkoutDirectory(), "log1.json").exists());
    }

    @Test
    public void unparsableLogIsSkipped() throws Exception {
        // log2 is cut-off JSON, so only log1 reaches the list, and the state still ends connected.
        watch("2:4:17:0", "log1", Host.logJson("Running", "2024-05-01T10:00:00", 3725, 10000), "log2", "{\"ActivityType\":");
        UsbDevice device = Host.attachWatch(0x1B);
        MainActivity activity = Host.startMain().get();
        Host.sync(activity, device, true);
        Host.waitFor(() -> activity.logAdapter.getCount() == 1);
        assertEquals("Connected", activity.statusTextView.getText().toString());
    }

    @Test
    public void sixthCountedSyncAsksForARating() throws Exception {
        watch("2:4:17:0", "log1", Host.logJson("Running", "2024-05-01T10:00:00", 3725, 10000));
        // Five earlier counted syncs are stored, so this sync is the sixth. It must raise the
        // count to 6 and show the rating dialog.
        PreferenceManager.getDefaultSharedPreferences(Host.app()).edit().putInt("successful_sync_count", 5).apply();
        UsbDevice device = Host.attachWatch(0x1B);
        MainActivity activity = Host.startMain().get();
        Host.sync(activity, device, true);
        Host.waitFor(() -> dialogTitle().equals("Rate MivezaConnect"));
        assertEquals(6, PreferenceManager.getDefaultSharedPreferences(Host.app()).getInt("successful_sync_count", 0));
    }

    @Test
    public void noWatchGivesUpAndThirdGiveUpShowsNotDetected() throws Exception {
        MainActivity activity = Host.startMain().get();
        // The service retries once a second: the test's clock runs those seconds at once.
        Host.service.timer = new Timer() {
            @Override
            public void schedule(TimerTask task, long delay) {
                // Runs every retry at once instead of after its delay.
                super.schedule(task, 0);
            }
        };
        // Each pass is one give-up. Every pass must show the not-found toast and end in
        // NOT_CONNECTED, but the "Watch not detected" dialog appears only on the third.
        for (int giveUp = 1; giveUp <= 3; giveUp++) {
            Host.sync(activity, null, true);
            assertEquals(ConnectionState.NOT_CONNECTED, Host.service.getState());
            assertEquals("The watch was not found.", ShadowToast.getTextOfLatestToast());
            assertEquals(giveUp == 3, dialogTitle().equals("Watch not detected"));
        }
    }

    @Test
    public void unsupportedWatchShowsNotSupported() throws Exception {
        // Product id 0x40 is a named model that the app rejects, and the device line must stay
        // empty.
        UsbDevice device = Host.attachWatch(0x40);
        MainActivity activity = Host.startMain().get();
        Host.sync(activity, device, true);
        assertEquals("Not supported", dialogTitle());
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("Suunto Spartan Sport is not supported by this app.", message.getText().toString());
        assertEquals("", activity.deviceTextView.getText().toString());
    }

    @Test
    public void unknownModelIsNamedThenPermissionIsAsked() throws Exception {
        UsbDevice device = Host.attachWatch(0x77);
        MainActivity activity = Host.startMain().get();
        // Tapping the status image starts the sync without Host.sync, so the app must first ask
        // for the unknown model's name.
        activity.statusImageView.performClick();
        Host.waitFor(() -> dialogTitle().equals("Watch model"));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();

        // OK with an empty name must only show the toast and keep the dialog open.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("Please enter the watch model name.", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        ((EditText) Host.views(dialog.getWindow().getDecorView(), v -> v instanceof EditText).get(0)).setText("Trail Watch");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertFalse(dialog.isShowing());
        // The name is stored under the product id written in decimal: 0x77 is 119. After naming,
        // the sync goes on to ask for USB permission.
        assertEquals("Trail Watch", PreferenceManager.getDefaultSharedPreferences(Host.app()).getString("119", null));
        Host.waitFor(() -> Host.service.getState() == ConnectionState.WAITING_FOR_PERMISSION);
    }

    @Test
    public void cancellingTheModelNameAbandonsTheSync() throws Exception {
        Host.attachWatch(0x77);
        MainActivity activity = Host.startMain().get();
        activity.statusImageView.performClick();
        Host.waitFor(() -> dialogTitle().equals("Watch model"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Cancelling must bring both the service and the screen's own copy of the state back to
        // NOT_CONNECTED.
        Host.waitFor(() -> Host.service.getState() == ConnectionState.NOT_CONNECTED && activity.mivezaState == ConnectionState.NOT_CONNECTED);
    }

    @Test
    public void deniedPermissionEndsNotConnected() throws Exception {
        UsbDevice device = Host.attachWatch(0x1B);
        MainActivity activity = Host.startMain().get();
        Host.sync(activity, device, false);
        assertEquals("Not connected", activity.statusTextView.getText().toString());
        // A denied permission leaves the progress bar at 0 and the status at not connected.
        assertEquals(0, activity.progressBar.getProgress());
    }

    @Test
    public void zeroFirmwareIsAConnectionError() throws Exception {
        // No firmware is given for the watch. The sync must stop with a "Connection error" dialog,
        // and no log may reach the list.
        watch(null, "log1", Host.logJson("Running", "2024-05-01T10:00:00", 3725, 10000));
        UsbDevice device = Host.attachWatch(0x1B);
        MainActivity activity = Host.startMain().get();
        Host.sync(activity, device, true);
        assertEquals("Connection error", dialogTitle());
        assertEquals(0, activity.logAdapter.getCount());
        assertTrue(logged("Open Device Zero FW"));
    }

    @Test
    public void rawLogOnlyFirmwareClosesTheWatch() throws Exception {
        // This firmware with product id 0x19 must give no logs and a NOT_CONNECTED state, and back
        // must still stop the service afterwards.
        watch("1:0:12:0", "log1", Host.logJson("Running", "2024-05-01T10:00:00", 3725, 10000));
        UsbDevice device = Host.attachWatch(0x19);
        MainActivity activity = Host.startMain().get();
        Host.sync(activity, device, true);
        assertEquals(ConnectionState.NOT_CONNECTED, Host.service.getState());
        assertEquals(0, activity.logAdapter.getCount());
        activity.onBackPressed();
        Host.waitFor(() -> shadowOf(Host.service).isStoppedBySelf());
    }

    @Test
    public void failedReadClosesTheWatch() throws Exception {
        watch("2:4:17:0", "log1", Host.logJson("Running", "2024-05-01T10:00:00", 3725, 10000));
        // The log's header can't be written: a folder stands where it goes.
        new File(Host.app().getWorkoutDirectory(), "log1.json").mkdir();
        UsbDevice device = Host.attachWatch(0x1B);
        MainActivity activity = Host.startMain().get();
        Host.sync(activity, device, true);
        assertEquals("Not connected", activity.statusTextView.getText().toString());
        assertEquals(0, activity.progressBar.getProgress());
        assertTrue(logged("Read Log Failed"));
    }

    @Test
    public void detachWhileDownloadingDisconnects() throws Exception {
        File folder = watch("2:4:17:0", "log1", Host.logJson("Running", "2024-05-01T10:00:00", 3725, 10000));
        // The GPX file is still on its way from the watch: a named pipe holds the read.
        File gpx = new File(folder, "log1.gpx");
        // Reading a named pipe blocks until something writes to it, so the download stays inside
        // the GPX read while the watch is detached.
        new ProcessBuilder("mkfifo", gpx.getPath()).start().waitFor();
        UsbDevice device = Host.attachWatch(0x1B);
        MainActivity activity = Host.startMain().get();
        activity.statusImageView.performClick();
        Host.waitFor(() -> Host.service.getState() == ConnectionState.WAITING_FOR_PERMISSION);
        // Permission is answered by hand here because the sync was started by tapping the status
        // image, not through Host.sync.
        Host.answerPermission(device, true);
        // The header has arrived (the bar moved on from its start at 10); the GPX file has not.
        Host.waitFor(() -> activity.mivezaState == ConnectionState.DOWNLOADING_LOGS && activity.progress > 10);

        Host.detachWatch(device);
        Host.waitFor(() -> activity.mivezaState == ConnectionState.NOT_CONNECTED);
        // Writing to the pipe releases the blocked read after the detach. Its late result must be
        // logged as an unhandled event and leave the state at NOT_CONNECTED.
        try (FileOutputStream out = new FileOutputStream(gpx)) {
            out.write("<gpx/>".getBytes());
        }
        Host.waitFor(() -> logged("Unhandled Event"));
        assertEquals(ConnectionState.NOT_CONNECTED, Host.service.getState());
        assertEquals(0, activity.progressBar.getProgress());
        assertTrue(logged("Failure"));
    }

    @Test
    public void resyncWhileConnectedReadsTheNewLogs() throws Exception {
        File folder = watch("2:4:17:0", "log1", Host.logJson("Running", "2024-05-01T10:00:00", 3725, 10000));
        UsbDevice device = Host.attachWatch(0x1B);
        MainActivity activity = Host.startMain().get();
        Host.sync(activity, device, true);
        Host.waitFor(() -> activity.logAdapter.getCount() == 1);

        // The watch now holds only log2. The second sync runs while still connected and must add
        // log2, listed first as the newest.
        new File(folder, "log1.json").delete();
        Host.write(folder.getPath(), "log2.json", Host.logJson("Hiking", "2024-06-01T07:00:00", 7200, 12000));
        Host.sync(activity, device, true);
        Host.waitFor(() -> activity.logAdapter.getCount() == 2);
        assertEquals(ConnectionState.CONNECTED, activity.mivezaState);
        assertEquals("Hiking", ((WorkoutData) activity.logAdapter.getItem(0)).activityType);
    }

    @Test
    public void backStopsTheIdleService() throws Exception {
        MainActivity activity = Host.startMain().get();
        // Back with no sync running must make the service stop itself and must finish the screen.
        activity.onBackPressed();
        Host.waitFor(() -> shadowOf(Host.service).isStoppedBySelf());
        assertTrue(activity.isFinishing());
    }
}
