/*
 * Hosts the detail view of the workout the application holds as pending, and runs the Strava
 * authorization an upload needs. onCreate hands that workout to an ActivityDetailsFragment and
 * prepares an embedded WebView. handleUpdate turns AppEvent values into toasts or a licence
 * dialog, and on START_AUTHORIZATION tries in turn the Strava app, a custom-tab browser and the
 * embedded WebView. A reply through the app's redirect URI arrives in onNewIntent, which passes
 * the code or the failure to the application as an UploadRequest. authUrl is shared by these steps
 * and holds the authorization URL tried last.
 */
package com.altalia.ambitconnect;

import androidx.core.app.BundleCompat;
import androidx.core.app.NavUtils;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import miveza.usb.ActivityDetailsFragment;
import miveza.usb.AppEvent;
import miveza.usb.AuthWebViewClient;
import miveza.usb.DismissClickListener;
import miveza.usb.UploadRequest;
import miveza.usb.WorkoutData;

import c.b.a.d_2;

import androidx.browser.customtabs.CustomTabsClient;

import java.util.HashMap;

/**
 * An activity representing a single Activity detail screen.
 * <p>
 * This activity is mostly just a 'shell' for the ActivityDetailsFragment contained within it.
 */
public class DetailsActivity extends UpdatableAppCompatActivity {

    /**
     * Set in onCreate, so startAuthorization, which loads into it, must not run before onCreate.
     */
    public WebView webView;
    /**
     * The authorization URL most recently built by startAuthorization or by handleUpdate.
     */
    public String authUrl;

    /**
     * Static accessors let other classes read this URL or restart the WebView flow on a given
     * activity instance.
     */
    public static String getAuthUrl(DetailsActivity activity) {
        return activity.authUrl;
    }

    /**
     * Same as calling startAuthorization on the instance; handleUpdate uses it when no custom-tab
     * browser is found.
     */
    public static void restartAuthorization(DetailsActivity activity) {
        activity.startAuthorization();
    }

    /**
     * Embedded route: its redirect URI points at localhost rather than the app scheme, so
     * onNewIntent's host check would not match it; the client is attached before loadUrl so it is
     * in place for the first page load.
     */
    public final void startAuthorization() {
        authUrl = "https://www.strava.com/oauth/authorize?client_id=YOUR_CLIENT_ID&response_type=code&" +
                "redirect_uri=http://localhost&scope=activity:write";
        webView.setWebViewClient(new AuthWebViewClient(this));
        webView.loadUrl(authUrl);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_details);
        // Show the Up button in the action bar.
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        webView = (WebView) findViewById(R.id.authWebView);
        // JavaScript is switched on for the authorization pages that startAuthorization loads into
        // this view.
        webView.getSettings().setJavaScriptEnabled(true);

        // The workout is read from the application, not from the launching intent, so the
        // application has to hold it before this activity starts.
        WorkoutData activity = ((UpdaterApplication) getApplication()).getPendingWorkout();

        // Create the detail fragment and add it to the activity
        // using a fragment transaction.
        Bundle arguments = new Bundle();
        // The workout reaches the fragment as a Parcelable argument under the key "activity".
        arguments.putParcelable("activity", activity);
        ActivityDetailsFragment fragment = new ActivityDetailsFragment();
        fragment.setArguments(arguments);
        getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.detailsFrame, fragment, "details")
                .commit();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so the options menu stays empty while the Up
        // arrow still reaches onOptionsItemSelected.
        return true;
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Only intents that carry a data URI are treated as authorization replies; any other new
        // intent is ignored.
        if (intent != null) {
            if (intent.getData() != null) {
                // In the particular case of DetailsActivity, currently the only time getData()
                // should return a non-null Uri is to receive the authorization code or a
                // denial error from Strava, which should arrive as ambitconnect://....
                Uri returnUri = intent.getData();
                // getHost is null for a URI without an authority, so it is checked before equals;
                // replies for any other host are dropped.
                if (returnUri.getHost() != null &&
                        returnUri.getHost().equals("com.example.ambitconnect")) {
                    // The error check comes first, so a reply such as ?error=e&code=c still counts
                    // as a failure; otherwise the code, null if the parameter is absent, is stored
                    // before the request is queued so it is in place when that request runs.
                    if (returnUri.getQueryParameterNames().contains("error")) {
                        // If the user rejects the authorisation request an error response
                        // is received instead of the expected code.
                        ((UpdaterApplication) getApplication()).runUploadRequestAsync(UploadRequest.AUTHORIZATION_FAILURE);
                    } else {
                        ((UpdaterApplication) getApplication()).setAuthCode(returnUri.getQueryParameter("code"));
                        ((UpdaterApplication) getApplication()).runUploadRequestAsync(UploadRequest.AUTH_CODE_RECEIVED);
                    }
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Same Up handling as the other screens: the parent activity in this task is shown and the
        // event is consumed.
        if (item.getItemId() == android.R.id.home) {
            NavUtils.navigateUpFromSameTask(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Nothing extra is saved; onCreate reads the workout from the application again.
        super.onSaveInstanceState(outState);
    }

    @Override
    public void handleUpdate(AppEvent notification) {
        AlertDialog dialog;
        String message;

        message = "updateActivity:Notification:" + notification;
        switch (notification) {
            case UPLOAD_STARTED:
                Toast.makeText(getApplicationContext(), R.string.toast_upload_started, Toast.LENGTH_SHORT).show();
                break;

            case UPLOAD_SUCCEEDED:
                Toast.makeText(getApplicationContext(), R.string.toast_upload_succeeded, Toast.LENGTH_SHORT).show();
                break;

            case UPLOAD_FAILED:
                Toast.makeText(getApplicationContext(), R.string.toast_upload_failed, Toast.LENGTH_SHORT).show();
                break;

            case LICENCE_EXPIRED:
                dialog = new AlertDialog.Builder(this).create();
                dialog.setTitle(R.string.license_expired_dialog_title);
                message = getResources().getString(R.string.license_expired_dialog_message);
                dialog.setMessage(message);
                dialog.setButton(AlertDialog.BUTTON_NEUTRAL, getResources().getString(android.R.string.ok), new DismissClickListener(this));
                dialog.show();

                d_2.a("Licence Expired", new HashMap<>());
                break;

            case START_AUTHORIZATION:
                // The strava_app_login preference defaults to true, so a missing setting takes the
                // app and browser route; only an explicit false goes straight to the embedded
                // WebView.
                if (PreferenceManager.getDefaultSharedPreferences(((UpdaterApplication) getApplication()).getBaseContext()).getBoolean("strava_app_login", true)) {
                    // Try the Strava app first; fall back to a custom tab in the browser,
                    // and finally to the embedded web view.
                    authUrl = "https://www.strava.com/oauth/mobile/authorize?client_id=YOUR_CLIENT_ID&response_type=code&" +
                        "redirect_uri=ambitconnect://com.example.ambitconnect&scope=activity:write";
                    // The mobile authorize endpoint is used for the Strava app, with the redirect
                    // set to the app's own scheme so the reply comes back through onNewIntent.
                    Uri authUri = Uri.parse(authUrl);
                    Intent authorizationIntent = new Intent(Intent.ACTION_VIEW, authUri);
                    // setPackage limits the intent to the Strava app; if it is not installed
                    // startActivity throws ActivityNotFoundException and the browser route below
                    // runs instead, with the web endpoint and the same redirect.
                    authorizationIntent.setPackage("com.strava");

                    try {
                        startActivity(authorizationIntent);
                    } catch (ActivityNotFoundException e) {
                        authUrl = "https://www.strava.com/oauth/authorize?client_id=YOUR_CLIENT_ID&response_type=code&" +
                            "redirect_uri=ambitconnect://com.example.ambitconnect&scope=activity:write";
                        Uri uri = Uri.parse(authUrl);
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW);

                        Bundle session = new Bundle();
                        // A session extra with a null binder marks the intent as a custom-tab
                        // request without a bound session.
                        BundleCompat.putBinder(session, "android.support.customtabs.extra.SESSION", null);
                        browserIntent.putExtras(session);

                        browserIntent.putExtra("android.support.customtabs.extra.EXTRA_ENABLE_INSTANT_APPS", true);

                        browserIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY); // This result doesn't make sense to save in history
                        // NEW_TASK starts the browser in its own task; the reply is expected back
                        // through the redirect URI and onNewIntent, not as an activity result.
                        browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        try {
                            // With no preferred packages this returns a browser that supports
                            // custom tabs, or null if none does; then the embedded WebView is used
                            // and break leaves the switch.
                            String packageName = CustomTabsClient.getPackageName(this, null);
                            if (packageName == null) {
                                restartAuthorization(this);
                                break;
                            }
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1)
                                browserIntent.putExtra(Intent.EXTRA_REFERRER, Uri.parse("android-app://" + getPackageName()));
                            // Pinning the package makes the chosen custom-tab browser open the
                            // URI; if it still cannot be started, the inner catch falls back to
                            // the embedded WebView.
                            browserIntent.setPackage(packageName);
                            browserIntent.setData(uri);
                            ContextCompat.startActivity(this, browserIntent, null);
                        } catch (android.content.ActivityNotFoundException ex) {
                            startAuthorization();
                        }
                    }
                } else {
                    startAuthorization();
                }
                break;

            case AUTHORIZATION_FAILED:
                // Feedback only: the AUTHORIZATION_FAILURE request raised in onNewIntent is
                // handled by the application, not here.
                Toast.makeText(getApplicationContext(), R.string.toast_auth_failed, Toast.LENGTH_SHORT).show();
                break;

            case UPLOADER_BUSY:
                Toast.makeText(getApplicationContext(), R.string.toast_uploader_busy, Toast.LENGTH_SHORT).show();
                break;

            default:
                message = ":updateActivity:Unhandled :notification:" + notification;
                break;
        }
    }
 }
