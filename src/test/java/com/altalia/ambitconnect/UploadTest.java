/*
 * Checks uploading a stored log's FIT or GPX file to Strava from the details screen. A
 * StravaStandIn is started before each case and stopped after it. openDetails stores one log with
 * both files, opens it from the main list and keeps the details controller and its "details"
 * fragment in fields. Buttons are pressed through touch events, authorization answers return
 * through authorizeInStravaApp or the WebView client, and success shows as the toast plus the
 * stored "upload_count". The application's uploadState and accessToken carry over between uploads,
 * so cases set or read them directly.
 */
package com.altalia.ambitconnect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;

import javax.net.ssl.HttpsURLConnection;

import miveza.usb.ActivityDetailsFragment;
import miveza.usb.UploadState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import strava.StravaStandIn;

@RunWith(RobolectricTestRunner.class)
public class UploadTest {
    /**
     * These bytes are written as run1.fit, and the first upload must send them unchanged.
     */
    private static final byte[] FIT = {0x0E, 0x10, 0x43, 0x08, 0x2E, 0x46, 0x49, 0x54, 0x00, (byte) 0xFF, 0x0D, 0x0A};

    private StravaStandIn strava;
    private ActivityController<DetailsActivity> details;
    private ActivityDetailsFragment fragment;

    @Before
    public void startStrava() throws Exception {
        strava = StravaStandIn.start();
    }

    @After
    public void stopStrava() {
        strava.stop();
    }

    @Test
    public void firstFitUploadAuthorizesInStravaAppAndSucceeds() throws Exception {
        openDetails();
        touch(fragment.stravaFitButton);
        authorizeInStravaApp(false);
        uploaded(1);
        StravaStandIn.Upload upload = strava.uploads().get(0);
        // The log's type "Snow Shoeing" must be sent as the upload name and mapped to the activity
        // type "snowshoe".
        assertEquals("Snow Shoeing", upload.name);
        assertEquals("snowshoe", upload.activityType);
        assertEquals("fit", upload.dataType);
        assertEquals("run1.fit", upload.fileName);
        assertArrayEquals(FIT, upload.data);
    }

    @Test
    public void secondUploadUsesStoredRefreshToken() throws Exception {
        openDetails();
        touch(fragment.stravaFitButton);
        authorizeInStravaApp(false);
        uploaded(1);
        String stored = prefs().getString("refresh_token", "");
        // Android restarts the app's process: only the stored refresh token survives, the
        // in-memory authorization (state and access token) starts afresh.
        Host.app().uploadState = UploadState.UNAUTHORIZED;
        Host.app().accessToken = null;
        ShadowToast.reset();
        touch(fragment.stravaGpxButton);
        uploaded(2);
        // No activity is started, so the stored refresh token alone must get a new access token
        // without asking the user again.
        assertNull(shadowOf(details.get()).getNextStartedActivity());
        // After the second upload the refresh token must have been replaced by a different
        // non-empty one.
        assertTrue(!stored.isEmpty() && !stored.equals(prefs().getString("refresh_token", "")));
        assertEquals("gpx", strava.uploads().get(1).dataType);
    }

    @Test
    public void refusedRefreshTokenIsCleared() throws Exception {
        // A token the server never issued cannot be refreshed. The stored value must then be
        // cleared to an empty string, not removed, since a read with a null default returns "".
        prefs().edit().putString("refresh_token", "never-issued").commit();
        openDetails();
        touch(fragment.stravaFitButton);
        Host.waitFor(() -> ShadowToast.showedToast("Strava authorization failed"));
        assertEquals("", prefs().getString("refresh_token", null));
        assertTrue(strava.uploads().isEmpty());
    }

    @Test
    public void deniedAuthorizationFailsTheUpload() throws Exception {
        openDetails();
        touch(fragment.stravaFitButton);
        authorizeInStravaApp(true);
        Host.waitFor(() -> ShadowToast.showedToast("Upload failed"));
        assertTrue(strava.uploads().isEmpty());
    }

    @Test
    public void requestWhileUploadingFindsUploaderBusy() throws Exception {
        openDetails();
        touch(fragment.stravaFitButton);
        authorizeInStravaApp(false);
        // The second press arrives while the first upload is running. It must be turned away with
        // the busy toast, leaving a single upload.
        Host.waitFor(() -> Host.app().uploadState == UploadState.UPLOADING);
        touch(fragment.stravaGpxButton);
        Host.waitFor(() -> ShadowToast.showedToast("An upload is already in progress"));
        uploaded(1);
        assertEquals(1, strava.uploads().size());
    }

    @Test
    public void noNetworkFailsAtOnce() throws Exception {
        openDetails();
        // With no active network the upload fails, and no authorization activity is started.
        shadowOf((ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        touch(fragment.stravaFitButton);
        Host.waitFor(() -> ShadowToast.showedToast("Upload failed"));
        assertNull(shadowOf(details.get()).getNextStartedActivity());
    }

    @Test
    public void unknownAccessTokenSendsStateBackToUnauthorized() throws Exception {
        openDetails();
        touch(fragment.stravaFitButton);
        authorizeInStravaApp(false);
        uploaded(1);
        // A fresh StravaStandIn does not know the access token from the first upload. The next
        // upload must therefore fail and drop the state to UNAUTHORIZED.
        strava.stop();
        strava = StravaStandIn.start();
        touch(fragment.stravaGpxButton);
        Host.waitFor(() -> ShadowToast.showedToast("Upload failed"));
        assertEquals(UploadState.UNAUTHORIZED, Host.app().uploadState);
        assertTrue(strava.uploads().isEmpty());
    }

    @Test
    public void webViewLocalhostRedirectUploads() throws Exception {
        // With the Strava app login turned off, authorization runs in the details screen's
        // WebView.
        prefs().edit().putBoolean("strava_app_login", false).commit();
        openDetails();
        touch(fragment.stravaFitButton);
        DetailsActivity activity = details.get();
        Host.waitFor(() -> shadowOf(activity.webView).getLastLoadedUrl() != null);
        String location = redirect(shadowOf(activity.webView).getLastLoadedUrl());
        assertTrue(location.startsWith("http://localhost?code="));
        // The redirect is handed to the WebView client as the WebView would hand it, and it must
        // end in an upload.
        shadowOf(activity.webView).getWebViewClient().shouldOverrideUrlLoading(activity.webView, location);
        uploaded(1);
        assertEquals("fit", strava.uploads().get(0).dataType);
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(Host.app());
    }

    /** A stored snow shoeing log with its FIT and GPX files; the user opens it from the main list. */
    private void openDetails() throws Exception {
        UpdaterApplication app = Host.app();
        Host.write(app.getWorkoutDirectory(), "run1.json", Host.logJson("Snow Shoeing", "2024-05-01T10:00:00", 3725, 10000));
        Files.write(new File(app.getUploadDirectory(), "run1.fit").toPath(), FIT);
        Host.write(app.getUploadDirectory(), "run1.gpx", "<gpx version=\"1.1\"><trk><name>run1</name></trk></gpx>");
        Host.relaunch();
        ActivityController<MainActivity> main = Host.startMain();
        ListView list = main.get().findViewById(R.id.logListView);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Intent started = shadowOf(main.get()).getNextStartedActivity();
        shadowOf(main.get()).clearNextStartedActivities(); // the storage permission request
        // Android pauses the list, starts the singleTop details screen, then stops the list.
        main.pause();
        details = Robolectric.buildActivity(DetailsActivity.class, started).setup();
        main.stop();
        Host.idle();
        // The fragment is looked up only after idling, once the details screen has added it.
        fragment = (ActivityDetailsFragment) details.get().getSupportFragmentManager().findFragmentByTag("details");
    }

    /** The status polling reports the upload ready: the toast shows and the count is stored. */
    private static void uploaded(int count) throws InterruptedException {
        // Both conditions must hold at once; the count is read from upload_count in the default
        // preferences.
        Host.waitFor(() -> ShadowToast.showedToast("Upload succeeded") && prefs().getInt("upload_count", 0) == count);
    }

    private static void touch(View button) {
        // A press is sent as raw down and up events at (0,0) rather than as a click call.
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    /** The Strava app shows the authorize page, the user answers, Android delivers the redirect. */
    private void authorizeInStravaApp(boolean deny) throws Exception {
        Host.waitFor(() -> shadowOf(details.get()).peekNextStartedActivity() != null);
        Intent intent = shadowOf(details.get()).getNextStartedActivity();
        // With the app login on, authorization is requested through an intent aimed at the
        // com.strava package.
        assertEquals("com.strava", intent.getPackage());
        // Appending deny=true asks for a refusal. Either way the redirect's Location is delivered
        // to the details screen as a new VIEW intent.
        String location = redirect(intent.getData() + (deny ? "&deny=true" : ""));
        details.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(location)));
    }

    private static String redirect(String url) throws Exception {
        HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
        // Redirects are not followed, so the 302 itself and its Location header can be read.
        connection.setInstanceFollowRedirects(false);
        assertEquals(302, connection.getResponseCode());
        return connection.getHeaderField("Location");
    }
}
