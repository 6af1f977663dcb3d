/*
 * Shows the help screen as one HTML text joined from string resources, sets up a toolbar with an
 * Up button, and passes a "Help" event name with the device's release, manufacturer and model, and
 * language to d_2.a.
 */
package com.altalia.ambitconnect;

import androidx.core.app.NavUtils;

import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import c.b.a.d_2;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class HelpActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);

        TextView overviewTextView = (TextView) findViewById(R.id.helpTextView);

        // Lets any links in the rendered help text open on a tap.
        overviewTextView.setMovementMethod(LinkMovementMethod.getInstance());

        // Html.fromHtml treats the text as HTML, so breaks between the resource strings must be
        // <br> tags; plain newlines would collapse into spaces.
        String helpText = getResources().getString(R.string.help_step1) + "<br><br>"
            + getResources().getString(R.string.help_buy_otg_adapter) + "<br><br>"
            + getResources().getString(R.string.help_step2) + "<br><br>"
            + getResources().getString(R.string.help_step3) + "<br><br>"
            + getResources().getString(R.string.help_step4) + "<br><br>"
            + getResources().getString(R.string.help_step5) + "<br><br>"
            + getResources().getString(R.string.help_step6) + "<br><br>"
            + getResources().getString(R.string.help_step7) + "<br><br>"
            + getResources().getString(R.string.help_step8) + "<br><br>"
            + getResources().getString(R.string.help_troubleshoot_usb) + "<br>";

        // The flagged fromHtml overload exists only from API 24 (N); older releases use the
        // one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            overviewTextView.setText(Html.fromHtml(helpText, Html.FROM_HTML_MODE_LEGACY));
        } else {
            overviewTextView.setText(Html.fromHtml(helpText));
        }

        // The toolbar must be set as the action bar before getSupportActionBar is read; the null
        // check covers its absence.
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        // Set up the action bar.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Adds device details and language to the event.
        Map<String, String> params = new HashMap<>();
        params.put("Android Version", Build.VERSION.RELEASE);
        // Manufacturer and model are joined into one value, e.g. "Maker" and "X1" give
        // "Maker::X1".
        params.put("Android Model", Build.MANUFACTURER + "::" + Build.MODEL);
        params.put("Language", Locale.getDefault().getDisplayLanguage());
        d_2.a("Help", params);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow returns to the parent activity in this task; other items go to the default
        // handling.
        if (item.getItemId() == android.R.id.home) {
            NavUtils.navigateUpFromSameTask(this);
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }
}
