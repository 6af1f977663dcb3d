/*
 * Robolectric tests of how MainActivity answers the events its service reports. deliver posts a
 * Message to the activity's replyMessenger as the service would, runs the main looper and returns
 * the newest AlertDialog. The tests then check that dialog's title, message, link and neutral
 * button. They also check toasts, started intents, the rating preference and lines logged under
 * the Analytics tag. Each test starts from a fresh MainActivity with no activity starts pending.
 */
package com.altalia.ambitconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Message;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import miveza.usb.AppEvent;
import miveza.usb.ExitAppListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {
    private static final String LINK = "https://ambitconnect.example/usb-troubleshooting";
    private MainActivity activity;

    @Before
    public void start() {
        activity = Host.startMain().get();
        shadowOf(Host.app()).clearNextStartedActivities();
    }

    @Test
    public void serviceEventsShowTheirDialogsAndReports() throws Exception {
        // Expected start of the phone-not-supported message, built from the same Build fields.
        String phone = Build.MANUFACTURER + ": " + Build.MODEL;
        // Columns: event, product id sent as arg1, dialog title, message, expected report as name
        // or name|parameter, and the expected link or null. 0x1B and 0x40 are reported as Product
        // Id=27 and Product Id=64.
        Object[][] cases = {
            {AppEvent.DEVICE_FW_NOT_SUPPORTED, 0x1B, "Not supported",
                "Suunto Miveza3 Peak runs a firmware version that this app does not support.", "Watch Not Supported|Product Id=27", null},
            {AppEvent.UPDATE_WATCH_FIRMWARE, 0x1B, "Update the watch firmware",
                "A newer firmware is available for your watch. Please update it.", "Update Watch Firmware|Product Id=27", null},
            {AppEvent.PHONE_NOT_SUPPORTED, 0, "Not supported",
                phone + " cannot act as a USB host, which the app needs to read the watch.", "Phone Not Supported", null},
            {AppEvent.DEVICE_NOT_DETECTED, 0, "Watch not detected",
                "The watch was not detected. Check the cable and the OTG adapter.", "Watch Not Detected", LINK},
            {AppEvent.CONNECTION_ERROR, 0, "Connection error",
                "The app could not connect to the watch. Unplug it, plug it in again and retry.", "Connection Error", LINK},
            {AppEvent.DEVICE_NOT_SUPPORTED, 0x40, "Not supported",
                "Suunto Spartan Sport is not supported by this app.", "Watch Not Supported|Product Id=64", null}};
        for (Object[] c : cases) {
            AlertDialog dialog = deliver((AppEvent) c[0], (Integer) c[1]);
            assertEquals(c[2], ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
            assertEquals(c[3], ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
            assertTrue(c[4].toString(), reported(c[4].toString()));
            if (c[5] != null) {
                // The link is the first TextView using LinkMovementMethod, and its first URLSpan
                // must carry the expected address.
                TextView link = (TextView) Host.views(dialog.getWindow().getDecorView(), v -> v instanceof TextView
                        && ((TextView) v).getMovementMethod() instanceof LinkMovementMethod).get(0);
                Spanned text = (Spanned) link.getText();
                assertEquals(c[5], text.getSpans(0, text.length(), URLSpan.class)[0].getURL());
            }
            if (c[0] == AppEvent.DEVICE_NOT_SUPPORTED) {
                // Its OK ends the process (System.exit), which the test JVM cannot survive.
                Message ok = ReflectionHelpers.getField(ReflectionHelpers.getField(dialog, "mAlert"), "mButtonNeutralMessage");
                assertTrue(ok.obj instanceof ExitAppListener);
            } else {
                // For every other event, clicking OK and running the looper must dismiss the
                // dialog.
                dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
                Host.idle();
                assertFalse(c[0].toString(), dialog.isShowing());
            }
        }
        // None of these six events may start an activity.
        assertNull(shadowOf(Host.app()).getNextStartedActivity());
    }

    @Test
    public void storeDialogsOpenTheirLinksOnOk() throws Exception {
        // OK must dismiss the dialog and start a view intent for the market URI in the third
        // column.
        Object[][] cases = {{AppEvent.LICENCE_EXPIRED, "Licence expired", "market://details?id=com.example.ambitconnect"},
            {AppEvent.NEW_APP, "New app", "market://details?id=com.altalia.miveza3connect.trial"}};
        for (Object[] c : cases) {
            AlertDialog dialog = deliver((AppEvent) c[0], 0);
            assertEquals(c[1], ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
            dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
            Host.idle();
            assertFalse(dialog.isShowing());
            assertStarted(Intent.ACTION_VIEW, c[2].toString());
        }
        // Only the licence event's report is checked.
        assertTrue(reported("Licence Expired"));
    }

    @Test
    public void helpAndToastEvents() throws Exception {
        deliver(AppEvent.SHOW_HELP, 0);
        // SHOW_HELP opens HelpActivity instead of a dialog, and DEVICE_NOT_FOUND only shows a
        // toast.
        assertEquals(HelpActivity.class.getName(), shadowOf(Host.app()).getNextStartedActivity().getComponent().getClassName());
        deliver(AppEvent.DEVICE_NOT_FOUND, 0);
        assertEquals("The watch was not found.", ShadowToast.getTextOfLatestToast());
        Object[][] toasts = {{AppEvent.UPLOAD_STARTED, "Upload started"}, {AppEvent.UPLOAD_SUCCEEDED, "Upload succeeded"},
            {AppEvent.UPLOAD_FAILED, "Upload failed"}, {AppEvent.AUTHORIZATION_FAILED, "Strava authorization failed"},
            {AppEvent.UPLOADER_BUSY, "An upload is already in progress"}};
        for (Object[] t : toasts) {
            // These events are raised through the application's notifyListener rather than the
            // messenger, and each must leave its own toast text.
            Host.app().notifyListener((AppEvent) t[0]);
            Host.idle();
            assertEquals(t[1], ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void ratingDialogRateLaterNo() throws Exception {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // Later records no answer and opens nothing, while No, thanks stores
        // rating_dialog_completed as true.
        rate("Later");
        assertFalse(prefs.contains("rating_dialog_completed"));
        assertNull(shadowOf(Host.app()).getNextStartedActivity());

        rate("No, thanks");
        assertTrue(prefs.getBoolean("rating_dialog_completed", false));

        // The stored answer is cleared so the Rate now round starts with none. That button also
        // stores the answer, opens the app's market page and is reported.
        prefs.edit().clear().commit();
        rate("Rate now");
        assertTrue(prefs.getBoolean("rating_dialog_completed", false));
        assertStarted(Intent.ACTION_VIEW, "market://details?id=com.altalia.ambitconnect");
        assertTrue(reported("Rating Dialog - Rate"));
    }

    /** The service's reply: what = the event, arg1 = the product id for the events that carry it. */
    private AlertDialog deliver(AppEvent event, int productId) throws RemoteException {
        // arg2 is unused, and the Message is created with no target handler because the messenger
        // routes it.
        activity.replyMessenger.send(Message.obtain(null, event.ordinal(), productId, 0));
        Host.idle();
        // getLatestDialog is the newest dialog shown in the test, so after an event that shows
        // none it may still be one from an earlier delivery. Anything that is not an AlertDialog
        // gives null.
        return ShadowDialog.getLatestDialog() instanceof AlertDialog ? (AlertDialog) ShadowDialog.getLatestDialog() : null;
    }

    private void rate(String button) throws RemoteException {
        deliver(AppEvent.SHOW_RATING_DIALOG, 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Taps the first TextView whose text equals the button label, after which the dialog must
        // be dismissed.
        Host.views(dialog.getWindow().getDecorView(), v -> v instanceof TextView
                && ((TextView) v).getText().toString().equals(button)).get(0).performClick();
        Host.idle();
        assertFalse(dialog.isShowing());
    }

    private static void assertStarted(String action, String uri) {
        Intent intent = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(action, intent.getAction());
        assertEquals(uri, intent.getDataString());
    }

    /** An analytics event "name" or "name|a parameter it carries" was logged. */
    private static boolean reported(String event) {
        // Appending | makes split give one or two parts. Watch Not Supported|Product Id=27 gives
        // the name and Product Id=27. Connection Error gives only the name, because trailing empty
        // strings are dropped, so the contains check is on the empty string and always passes.
        String[] parts = (event + "|").split("\\|");
        return ShadowLog.getLogsForTag("Analytics").stream().anyMatch(l -> l.msg.startsWith(parts[0] + " {")
                && l.msg.contains(parts.length > 1 ? parts[1] : ""));
    }
}
