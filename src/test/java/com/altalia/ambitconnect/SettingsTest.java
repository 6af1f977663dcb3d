/*
 * Drives the settings, about and help screens under Robolectric and checks what each one shows and
 * starts. Most cases reach settings through openSettings. It opens the main screen, clicks its
 * settings menu item and builds SettingsActivity from the intent that click started, so the screen
 * gets the same intent the app produced. The feedback case reads its result from the "Analytics"
 * log tag, and the about/help case checks link targets with assertLinks. Up navigation is checked
 * screen by screen against a parallel array of expected parent classes.
 */
package com.altalia.ambitconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void settingsFromTheMenuShowItsPreferencesAndOpenAbout() {
        SettingsActivity settings = openSettings();
        // The settings screen must show the Up arrow, so the DISPLAY_HOME_AS_UP bit of the action
        // bar's display options has to be set.
        assertTrue((settings.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        ListView list = settings.getListView();
        List<String> keys = new ArrayList<>();
        // Reads every adapter item's preference key in list order, so the assertion below checks
        // both which preferences appear and in what order.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            keys.add(((android.preference.Preference) list.getAdapter().getItem(i)).getKey());
        }
        assertEquals(Arrays.asList("metric", "strava_app_login", "gpx_laps_waypoints", "gpx_cluetrust_laps", "fit_laps",
                "about_button", "send_feedback_button"), keys);

        // The position is taken from the key list, so the about entry is still found if entries
        // before it move.
        list.performItemClick(null, keys.indexOf("about_button"), 0);
        assertEquals(AboutActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void feedbackIsRequiredAndLongFeedbackIsReportedInTwoParts() {
        SettingsActivity settings = openSettings();
        ListView list = settings.getListView();
        // Count minus one is the last entry, which the key list in the first case shows is
        // send_feedback_button.
        list.performItemClick(null, list.getAdapter().getCount() - 1, 0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Pressing OK with the feedback box empty must only show the toast and keep the dialog
        // open.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("Please enter your feedback.", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        // The dialog holds two text boxes in view order: the feedback first and the email second.
        List<View> boxes = Host.views(dialog.getWindow().getDecorView(), v -> v instanceof EditText);
        // 250 a's plus "bcdef" is 255 characters, and with "the rest" the feedback is 263. The
        // event is expected to split it into Feedback1 with the first 255 characters and Feedback2
        // with the last 8.
        String first = "a".repeat(250) + "bcdef";
        ((EditText) boxes.get(0)).setText(first + "the rest");
        ((EditText) boxes.get(1)).setText("me@example.com");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        String event = ShadowLog.getLogsForTag("Analytics").stream().filter(l -> l.msg.startsWith("User Feedback {"))
                .findFirst().get().msg;
        // The comma after Feedback1 checks that the first part ends exactly at character 255,
        // where the next field starts.
        for (String part : new String[] {"Feedback1=" + first + ",", "Feedback2=the rest", "Email=me@example.com", "Android Model=", "Android Version="}) {
            assertTrue(part, event.contains(part));
        }
        // The dialog closes only after queued work runs, so that work is idled through before the
        // check.
        Host.idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void aboutAndHelpShowTheirTextsAndLinks() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals("Version 1.0", text(about, R.id.versionTextView).toString());
        assertEquals("Licence valid until 31/12/2099", text(about, R.id.licenceTextView).toString());
        assertLinks(about, R.id.privacyPolicyTextView, "https://ambitconnect.example/privacy-policy");

        MainActivity main = Host.startMain().get();
        shadowOf(main).clickMenuItem(R.id.action_help);
        // The help screen is built from the intent the menu click started, as the app would launch
        // it.
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        String shown = text(help, R.id.helpTextView).toString();
        int[] steps = {R.string.help_step1, R.string.help_step2, R.string.help_step3, R.string.help_step4,
            R.string.help_step5, R.string.help_step6, R.string.help_step7, R.string.help_step8};
        for (int step : steps) {
            // Each of the eight help steps must appear followed by a blank line.
            assertTrue(shown.contains(help.getString(step) + "\n\n"));
        }
        // The OTG adapter link text must be followed by a blank line and step 2's number. The
        // whole text must end with the USB troubleshooting link text and one newline.
        assertTrue(shown.contains("Where to get an OTG adapter\n\n2. "));
        assertTrue(shown.endsWith("tap the watch image. USB troubleshooting\n"));
        assertLinks(help, R.id.helpTextView, "https://ambitconnect.example/otg-adapter",
                "https://ambitconnect.example/usb-troubleshooting");
    }

    @Test
    public void upReturnsToTheParentAndFinishes() {
        Activity[] screens = {Robolectric.buildActivity(AboutActivity.class).setup().get(),
            Robolectric.buildActivity(HelpActivity.class).setup().get(),
            Robolectric.buildActivity(DetailsActivity.class).setup().get(),
            Robolectric.buildActivity(SettingsActivity.class).setup().get()};
        // parents[i] is the screen that Up from screens[i] must start: settings for about, and the
        // main screen for the other three.
        Class<?>[] parents = {SettingsActivity.class, MainActivity.class, MainActivity.class, MainActivity.class};
        for (int i = 0; i < screens.length; i++) {
            // The queue is cleared before each click, so the intent read afterwards comes from
            // this screen's Up and not from an earlier screen's.
            shadowOf(Host.app()).clearNextStartedActivities();
            shadowOf(screens[i]).clickMenuItem(android.R.id.home);
            Intent up = shadowOf(screens[i]).getNextStartedActivity();
            assertEquals(parents[i].getName(), up.getComponent().getClassName());
            // Up must also finish the screen, not only start its parent.
            assertTrue(screens[i].isFinishing());
        }
    }

    private static SettingsActivity openSettings() {
        MainActivity main = Host.startMain().get();
        shadowOf(main).clickMenuItem(R.id.action_settings);
        Intent intent = shadowOf(main).getNextStartedActivity();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        // Lets the settings screen's queued work run before callers read its list.
        Host.idle();
        return settings;
    }

    private static CharSequence text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText();
    }

    /** The view's text links exactly to the given addresses and its links react to touch. */
    private static void assertLinks(Activity activity, int id, String... urls) {
        TextView view = activity.findViewById(id);
        assertTrue(view.getMovementMethod() instanceof LinkMovementMethod);
        Spanned text = (Spanned) view.getText();
        URLSpan[] spans = text.getSpans(0, text.length(), URLSpan.class);
        List<String> found = new ArrayList<>();
        for (URLSpan span : spans) {
            found.add(span.getURL());
        }
        // The check compares lists, so the links must be exactly these, in text order, with no
        // extra ones.
        assertEquals(Arrays.asList(urls), found);
    }
}
