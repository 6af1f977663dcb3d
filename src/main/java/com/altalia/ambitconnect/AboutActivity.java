/*
 * Shows the about screen, all set up once in onCreate: the installed version name, a licence
 * expiry date built with a calendar, a tappable privacy-policy link, and a toolbar whose Up button
 * goes back to the parent activity.
 */
package com.altalia.ambitconnect;

import androidx.core.app.NavUtils;

import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class AboutActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        TextView versionTextView = (TextView) findViewById(R.id.versionTextView);
        TextView licenceTextView = (TextView) findViewById(R.id.licenceTextView);
        String versionText;
        try {
            // The version name is read from this package's own info; if that lookup fails the
            // exception is only logged and the text view keeps the text from the layout.
            versionText = getResources().getString(R.string.about_version) + " " + getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            versionTextView.setText(versionText);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Note: Licence currently expires at the end of December 2099.
        String displayDate;
        // The calendar is only used so getActualMaximum can give December's day count, 31, as the
        // day field; the month and year are written as fixed numbers, not read back from it.
        GregorianCalendar gcal = new GregorianCalendar(2099, Calendar.DECEMBER, 1);
        displayDate = String.format(" %02d/%02d/%04d",
                gcal.getActualMaximum(Calendar.DAY_OF_MONTH),
                12,
                2099);
        licenceTextView.setText(getResources().getString(R.string.about_licence) + displayDate);

        TextView privacyPolicyTextView = (TextView) findViewById(R.id.privacyPolicyTextView);

        // LinkMovementMethod must be set so the anchor built by Html.fromHtml opens on a tap;
        // without it the link text would show but do nothing.
        privacyPolicyTextView.setMovementMethod(LinkMovementMethod.getInstance());
        // The two-argument fromHtml exists only from API 24 (N), so older releases use the
        // one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            privacyPolicyTextView.setText(Html.fromHtml("<a href='https://ambitconnect.example/privacy-policy'>Privacy Policy</a>", Html.FROM_HTML_MODE_LEGACY));
        } else {
            privacyPolicyTextView.setText(Html.fromHtml("<a href='https://ambitconnect.example/privacy-policy'>Privacy Policy</a>"));
        }

        // The toolbar has to be installed as the action bar before getSupportActionBar is asked
        // for below; the null check covers the case where no action bar results.
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        // Set up the action bar.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the Up arrow enabled in onCreate and goes to the parent activity in
        // the same task; any other item falls through to the default handling.
        if (item.getItemId() == android.R.id.home) {
            NavUtils.navigateUpFromSameTask(this);
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }
}
