/*
 * Shows the app's settings screen, built from an XML preference resource, with click handlers on
 * the about and feedback entries and an up arrow in the action bar. The feedback entry's handler
 * gets the activity, and the static showFeedbackDialog calls buildFeedbackDialog, which builds,
 * shows and wires a dialog with a multi-line feedback box and an email field.
 */
package com.altalia.ambitconnect;

import androidx.core.app.NavUtils;

import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.Preference;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import miveza.usb.OpenAboutPreferenceListener;
import miveza.usb.SettingsActionListener;
import miveza.usb.SettingsDialogNoOpListener;
import miveza.usb.SettingsDialogIgnoreListener;
import miveza.usb.SendFeedbackClickListener;

public class SettingsActivity extends AppCompatPreferenceActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Preference pref;

        super.onCreate(savedInstanceState);

        // Must run before findPreference, since the keys looked up below only exist once this
        // resource is inflated.
        addPreferencesFromResource(R.xml.preferences);

        /* Build the preference click handlers */
        pref = findPreference("about_button");
        pref.setOnPreferenceClickListener(new OpenAboutPreferenceListener(this));
        pref = findPreference("send_feedback_button");
        pref.setOnPreferenceClickListener(new SettingsActionListener(this));

        // The support action bar can be null when the theme provides none, so the up arrow is only
        // enabled when one exists.
        if( getSupportActionBar() != null ) {
            /* Set up the action bar */
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Build a dialog for sending Feedback.
     */
    public static void showFeedbackDialog(SettingsActivity activity) {
        // Static entry point that hands off to the instance method, so code holding only the
        // activity reference can open the dialog.
        activity.buildFeedbackDialog();
    }

    public final void buildFeedbackDialog() {
        float                        scale;
        int                          paddingWidth;
        int                          paddingHeight;
        AlertDialog.Builder          dialog;
        AlertDialog                  dialogHold;
        InputFilter                  filterArray[];
        LinearLayout                 contentView;
        EditText                     feedback;
        EditText                     email;
        TextView                     emailPrompt;
        SettingsDialogNoOpListener   noOpListener;
        SettingsDialogIgnoreListener ignoreListener;
        SendFeedbackClickListener    sendFeedbackClickListener;

        dialog  = new AlertDialog.Builder(this);

        dialog.setTitle(R.string.send_feedback_dialog_title);

        dialog.setMessage(R.string.send_feedback_dialog_prompt);

        /* Create the layout of the text entry boxes */
        contentView = new LinearLayout(this);
        contentView.setOrientation(LinearLayout.VERTICAL);

        /* Build text input boxes */
        feedback = new EditText(this);
        // Multi-line text class, no enter action and eight visible lines top-aligned make the box
        // a free-text area instead of a single line.
        feedback.setInputType(InputType.TYPE_CLASS_TEXT       |
                              InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        feedback.setSingleLine(false);
        feedback.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);
        feedback.setLines(8);
        feedback.setGravity(Gravity.TOP);

        // A one-element array because setFilters takes an array, and this replaces any filters the
        // EditText already had.
        filterArray = new InputFilter[1];

        /* Limit entry to 510 characters */
        filterArray[0] = new InputFilter.LengthFilter(510);
        feedback.setFilters(filterArray);

        /* Email entry line */
        email = new EditText(this);
        email.setInputType(InputType.TYPE_CLASS_TEXT       |
                           InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS |
                           InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

        /* Email prompt */
        emailPrompt = new TextView(this);
        emailPrompt.setText(R.string.send_feedback_dialog_email_prompt);

        contentView.addView(feedback);
        contentView.addView(emailPrompt);
        contentView.addView(email);

        // Converts dp to pixels using screen density; at density 2.0 the 24 and 5 give 48 px side
        // padding and 10 px top and bottom padding.
        scale         = getResources().getDisplayMetrics().density;
        paddingWidth  = (int) (24.0f * scale);
        paddingHeight = (int) ( 5.0f * scale);

        contentView.setPadding(paddingWidth, paddingHeight,
                               paddingWidth, paddingHeight);

        dialog.setView(contentView);

        noOpListener   = new SettingsDialogNoOpListener(this);

        // This listener only fills the builder's button slot; the real send handler is attached to
        // the button after show below.
        dialog.setPositiveButton(R.string.send_feedback_dialog_send, noOpListener);

        ignoreListener = new SettingsDialogIgnoreListener(this);

        dialog.setNegativeButton(android.R.string.cancel, ignoreListener);

        // create and show must come before getButton, because AlertDialog returns no button until
        // the dialog has been shown.
        dialogHold = dialog.create();
        dialogHold.show();

        Button b = dialogHold.getButton(DialogInterface.BUTTON_POSITIVE);

        // Gets both input fields and the shown dialog, so the send handler reads the entered text
        // at click time and has the dialog itself.
        sendFeedbackClickListener =
                new SendFeedbackClickListener(this, feedback, email,
                                              dialogHold);

        // Setting a View click listener replaces the dialog's own button handling, so the builder
        // listener is bypassed for this button.
        b.setOnClickListener(sendFeedbackClickListener);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id;

        id = item.getItemId();

        // The home id comes from the up arrow enabled in onCreate and navigates to the parent
        // activity within the same task.
        if( id == android.R.id.home ) {
            NavUtils.navigateUpFromSameTask(this);

            return true;
        }

        // Every other menu item goes to the superclass.
        return super.onOptionsItemSelected(item);
    }
}
