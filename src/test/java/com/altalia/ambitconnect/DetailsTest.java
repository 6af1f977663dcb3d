/*
 * Robolectric tests of the workout details screen as the user reaches it. Each test writes log
 * headers, and sometimes GPX or FIT files, into the app's folders, then relaunches the app so it
 * loads them. It taps the first list row and builds DetailsActivity from the intent that tap
 * started. The figures shown are read in FIGURES order and compared with whole expected lists. The
 * share and open views are pressed with synthetic touches to check their tint, the intent they
 * send and the analytics line they log.
 */
package com.altalia.ambitconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class DetailsTest {
    private static final String FULL = "{\"ActivityType\":\"Running\",\"Activity\":\"Trail run\",\"DateTime\":\"2024-05-01T10:00:00\","
            + "\"Duration\":3725.5,\"Distance\":10000,\"SpeedAvg\":2.5,\"SpeedMax\":4.0,\"Ascent\":250,\"Descent\":240,"
            + "\"AscentTime\":1500,\"DescentTime\":1300,\"AltitudeMax\":420,\"AltitudeMin\":180,\"CadenceAvg\":1.5,"
            + "\"CadenceMax\":2.0,\"TemperatureMax\":298.15,\"TemperatureMin\":288.15,\"HRAvg\":140,\"HRMax\":170,"
            + "\"HRMin\":95,\"Energy\":2100000,\"ProductId\":27,\"FirmwareVersion\":\"2:4:17:0\"}";

    /**
     * The order here fixes the index of each text in the list that figures returns, so indexes 17
     * to 19 are the heart-rate label, heart rate and energy.
     */
    private static final int[] FIGURES = {R.id.textViewActivityType, R.id.textViewDuration, R.id.textViewDistance,
        R.id.textViewTime, R.id.textViewPaceLabel, R.id.textViewPace, R.id.textViewSpeedLabel, R.id.textViewSpeed,
        R.id.textViewAscent, R.id.textViewDescent, R.id.textViewAscentTime, R.id.textViewDescentTime,
        R.id.textViewMaxAlt, R.id.textViewMinAlt, R.id.textViewCadenceLabel, R.id.textViewCadence,
        R.id.textViewTemperature, R.id.textViewHRLabel, R.id.textViewHR, R.id.textViewEnergy};

    @Test
    public void tappedRowShowsItsFiguresInMetricAndImperial() throws Exception {
        Host.write(Host.app().getWorkoutDirectory(), "run1.json", FULL);
        Host.write(Host.app().getUploadDirectory(), "run1.gpx", "<gpx/>");
        DetailsActivity details = openDetails();
        // Worked from FULL: 3725.5 s is 1 h 2 min 5.5 s. The 2.5 m/s average is 9.0 km/h and
        // 1000/2.5 = 400 s per km, shown as 6'40. The 4.0 m/s maximum is 14.4 km/h and 250 s per
        // km. Cadence 1.5 and 2.0 per second become 90 and 120 rpm, and 298.15 K and 288.15 K
        // become 25.0 and 15.0 °C.
        assertEquals(Arrays.asList("Trail run", "1:02'05.5 hours", "10.00 km", "Wed 1 May 24 10:00", "Pace (max 4'10)",
                "6'40 min/km", "Speed (max 14.4)", "9.0 km/h", "250 m", "240 m", "0:25'00 hours", "0:21'40 hours",
                "420 m", "180 m", "Cadence (max 120)", "90 rpm", "15.0-25.0 \u00b0C", "HR (95-170)", "140 bpm",
                "501 kcal"), figures(details));
        // Only a GPX file exists, so only its open and share views are visible.
        assertEquals(View.VISIBLE, details.findViewById(R.id.textViewGPX).getVisibility());
        assertEquals(View.VISIBLE, details.findViewById(R.id.shareGPX).getVisibility());
        assertEquals(View.GONE, details.findViewById(R.id.textViewFIT).getVisibility());
        assertEquals(View.GONE, details.findViewById(R.id.shareFIT).getVisibility());

        // Turning the metric preference off and building a new DetailsActivity switches the units:
        // 10000 m shows as 6.21 mi, 250 m as 820 ft, and 400 s per km becomes 643.7 s per mile,
        // shown as 10'43.
        PreferenceManager.getDefaultSharedPreferences(details).edit().putBoolean("metric", false).commit();
        details = Robolectric.buildActivity(DetailsActivity.class).setup().get();
        assertEquals(Arrays.asList("Trail run", "1:02'05.5 hours", "6.21 mi", "Wed 1 May 24 10:00", "Pace (max 6'42)",
                "10'43 min/mi", "Speed (max 8.9)", "5.6 mi/h", "820 ft", "787 ft", "0:25'00 hours", "0:21'40 hours",
                "1377 ft", "590 ft", "Cadence (max 120)", "90 rpm", "59.0-77.0 \u00b0F", "HR (95-170)", "140 bpm",
                "501 kcal"), figures(details));
    }

    @Test
    public void withoutHeartRateOrEnergyOrFilesTheRowsShowDashes() throws Exception {
        Host.write(Host.app().getWorkoutDirectory(), "run1.json", Host.logJson("Running", "2024-05-01T10:00:00", 3725, 10000));
        DetailsActivity details = openDetails();
        List<String> figures = figures(details);
        // The header from logJson has no HR or Energy keys, so those three entries show a dash. No
        // GPX or FIT file was written, so both open views are hidden.
        assertEquals(Arrays.asList("HR (-)", "- bpm", "- kcal"), figures.subList(17, 20));
        assertEquals(View.GONE, details.findViewById(R.id.textViewGPX).getVisibility());
        assertEquals(View.GONE, details.findViewById(R.id.textViewFIT).getVisibility());
    }

    @Test
    public void shareAndOpenSendTheFileToAnInstalledAppTintingWhileHeld() throws Exception {
        Host.write(Host.app().getWorkoutDirectory(), "run1.json", FULL);
        Host.write(Host.app().getUploadDirectory(), "run1.gpx", "<gpx/>");
        Host.write(Host.app().getUploadDirectory(), "run1.fit", "FIT");
        DetailsActivity details = openDetails();
        // Each case holds the view name, the intent action, the MIME type, the expected file name
        // in the content URI and the analytics event name.
        String[][] cases = {
            {"shareGPX", Intent.ACTION_SEND, "application/gpx+xml", "run1.gpx", "Share GPX"},
            {"shareFIT", Intent.ACTION_SEND, "application/vnd.ant.fit", "run1.fit", "Share FIT"},
            {"textViewGPX", Intent.ACTION_VIEW, "application/gpx+xml", "run1.gpx", "Open GPX"},
            {"textViewFIT", Intent.ACTION_VIEW, "application/vnd.ant.fit", "run1.fit", "Open FIT"}};
        for (String[] c : cases) {
            // The view id is resolved from its name so the table can hold plain strings.
            View view = details.findViewById(details.getResources().getIdentifier(c[0], "id", details.getPackageName()));
            touch(view, MotionEvent.ACTION_UP);
            // With no app yet registered for the action and type, releasing a touch starts
            // nothing.
            assertNull(c[0], shadowOf(Host.app()).getNextStartedActivity());

            IntentFilter filter = new IntentFilter(c[1]);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            filter.addDataType(c[2]);
            ComponentName viewer = new ComponentName("com.example.viewer", "com.example.viewer." + c[0]);
            // Registers a viewer activity whose filter matches this case's action, default
            // category and type, so the next tap has an app to send to.
            shadowOf(details.getPackageManager()).addActivityIfNotPresent(viewer);
            shadowOf(details.getPackageManager()).addIntentFilterForActivity(viewer, filter);
            touch(view, MotionEvent.ACTION_DOWN);
            // While pressed, the background carries an opaque grey SRC_ATOP filter, and releasing
            // clears it.
            assertEquals(c[0], new PorterDuffColorFilter(0xFF616161, PorterDuff.Mode.SRC_ATOP), filter(view.getBackground()));
            touch(view, MotionEvent.ACTION_UP);
            assertNull(c[0], filter(view.getBackground()));
            Intent sent = shadowOf(Host.app()).getNextStartedActivity();
            assertEquals(c[1], sent.getAction());
            assertEquals(c[2], sent.getType());
            // A send intent carries the file as the EXTRA_STREAM extra, a view intent as its data.
            String uri = (c[1].equals(Intent.ACTION_SEND) ? sent.getParcelableExtra(Intent.EXTRA_STREAM) : sent.getData()).toString();
            assertEquals("content://com.altalia.ambitconnect.fileprovider/logs/" + c[3], uri);
            assertTrue(c[0], (sent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
            // The analytics line must name the event and give the viewer's flattened component
            // name as its Target.
            assertTrue(c[0], ShadowLog.getLogsForTag("Analytics").stream()
                    .anyMatch(l -> l.msg.startsWith(c[4] + " ") && l.msg.contains("Target=" + viewer.flattenToString())));
        }
    }

    /** Starts the app on the stored logs, taps the first row and opens the details it asks for. */
    private static DetailsActivity openDetails() {
        // Relaunching makes the application load the files the test wrote just before, ahead of
        // MainActivity's start.
        Host.relaunch();
        MainActivity main = Host.startMain().get();
        ListView list = main.findViewById(R.id.logListView);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(DetailsActivity.class.getName(), intent.getComponent().getClassName());
        DetailsActivity details = Robolectric.buildActivity(DetailsActivity.class, intent).setup().get();
        // Runs main-thread work queued during setup. The started activities are then cleared so
        // later checks see only intents from the share and open taps.
        Host.idle();
        shadowOf(Host.app()).clearNextStartedActivities();
        return details;
    }

    private static List<String> figures(DetailsActivity details) {
        List<String> texts = new ArrayList<>();
        for (int id : FIGURES) {
            texts.add(((TextView) details.findViewById(id)).getText().toString());
        }
        return texts;
    }

    /** The color filter of a background, or of the first layer of a ripple background. */
    private static ColorFilter filter(Drawable background) {
        // Recursion continues while layer 0 is itself a LayerDrawable. It ends at a plain
        // drawable, whose own filter is returned.
        return background instanceof LayerDrawable ? filter(((LayerDrawable) background).getDrawable(0)) : background.getColorFilter();
    }

    private static void touch(View view, int action) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are the same instant, at point (1, 1) with no meta state. The
        // event is recycled after dispatch.
        MotionEvent event = MotionEvent.obtain(now, now, action, 1, 1, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }
}
