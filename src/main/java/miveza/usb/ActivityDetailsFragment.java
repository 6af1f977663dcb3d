/*
 * Shows one recorded workout's figures on a details screen and offers the workout's exported GPX
 * and FIT files through touch listeners. onCreateView inflates the layout, binds every text view
 * and image button to public fields, and attaches six listeners that each keep a reference to this
 * fragment. onActivityCreated then reads a WorkoutData parcel from the arguments, fills the views
 * in metric or imperial units according to the "metric" preference, and reveals the file rows
 * whose files exist in the application's upload directory. The listeners read the views and files
 * through the static getters when a touch happens, so they see values set after they were
 * attached.
 */
package miveza.usb;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.altalia.ambitconnect.R;
import com.altalia.ambitconnect.UpdaterApplication;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.IllegalFormatException;

public class ActivityDetailsFragment extends Fragment{

    /**
     * Filled from the "activity" argument in onActivityCreated; it stays null when there are no
     * arguments or no such parcel.
     */
    public WorkoutData activity = null;

    // Activity information
    public TextView activityTypeView, durationView, distanceView, timeView;
    public TextView paceLabelView, paceView, speedLabelView, speedView, ascentLabelView, ascentView,
                     descentLabelView, descentView, ascentTimeLabelView, ascentTimeView,
                     descentTimeLabelView, descentTimeView, maxAltLabelView, maxAltView,
                     minAltLabelView, minAltView, cadenceLabelView, cadenceView,
                     temperatureLabelView, temperatureView, heartRateLabelView, heartRateView,
                     energyLabelView, energyView;

    public TextView gpxStatusView, fitStatusView;
    /**
     * Assigned only when the workout's source file exists, and both are assigned together even if
     * only one export exists; otherwise they stay null while the listeners still read them on
     * touch.
     */
    public File gpxFile, fitFile;
    public ImageButton shareGpxButton, shareFitButton, stravaGpxButton, stravaFitButton;

    // Date formatters
    public final DateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    /**
     * The ISO pattern has no zone, so startTime is parsed in the device's default time zone and
     * reformatted as weekday, day, short month, two-digit year and hour:minute.
     */
    public final DateFormat displayDateFormat = new SimpleDateFormat("EEE d MMM yy HH:mm");

    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        // onCreateView has already run by this point, so every bound view field is set before it
        // is written below.
        super.onActivityCreated(savedInstanceState);
        // Without arguments nothing is filled, and the views keep whatever text the layout gives
        // them.
        Bundle args = getArguments();
        if(args!=null){
            activity = args.getParcelable("activity");
            if(activity!=null){
                // Set all the values.
                try{
                    // Metric is the default when the preference has never been stored.
                    boolean metric = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("metric", true);

                    activityTypeView.setText(activity.activityName);
                    // activity.distance is read as seconds: 3725.5 gives 1 hour, 125.5 s left is 2
                    // minutes, and 3725.5 % 60 = 5.5 is padded to "05.5", showing "1:02'05.5
                    // hours".
                    durationView.setText(String.format("%d:%02d'%04.1f hours", (int)(activity.distance/3600), (int)((activity.distance%3600)/60), (activity.distance%60)));
                    // activity.duration is read as metres: 5000 shows "5.00 km", or 5000 / 1609.34
                    // = "3.11 mi".
                    if(metric)
                        distanceView.setText(String.format("%.2f km", activity.duration/1000.0));
                    else
                        distanceView.setText(String.format("%.2f mi", activity.duration/1609.34));

                    // A ParseException here jumps to the catch below, so every view after this
                    // line keeps its previous text.
                    Date dt = isoDateFormat.parse(activity.startTime);
                    timeView.setText(displayDateFormat.format(dt));

                    // activity.descent is read as metres per second, and zero is guarded so no
                    // pace is computed from it; 4.0 m/s gives 1000 / 4 = 250 s, shown as "Pace
                    // (max 4'10)".
                    if(activity.descent==0)
                        paceLabelView.setText("Pace (max(-'--)");
                    else{
                        int sec;
                        if(metric){
                            sec = (int)(1000/activity.descent);
                            paceLabelView.setText(String.format("Pace (max %d'%02d)", sec/60, sec%60));
                        }
                        else{
                            sec = (int)(1609.34/activity.descent);
                            paceLabelView.setText(String.format("Pace (max %d'%02d)", sec/60, sec%60));

                        }
                    }
                    // activity.ascent, also in metres per second, drives the main pace the same
                    // way: 2.5 m/s gives 400 s, shown as "6'40 min/km".
                    if(activity.ascent==0){
                        paceView.setText("-'--");
                    }
                     else {
                        int sec;
                        if (metric) {
                            sec = (int)(1000/activity.ascent);
                            paceView.setText(String.format("%d'%02d min/km", sec/60, sec%60));
                        }
                        else{
                            sec = (int)(1609.34/activity.ascent);
                            paceView.setText(String.format("%d'%02d min/mi", sec/60, sec%60));
                        }
                    }

                    // Speed
                    if(metric){
                        // Multiplying m/s by 3.6 gives km/h, so 2.5 gives "9.0 km/h"; the imperial
                        // branch also divides by 1.60934, giving "5.6 mi/h".
                        speedLabelView.setText(String.format("Speed (max %.1f)", activity.descent*3.6));
                        speedView.setText(String.format("%.1f km/h", activity.ascent*3.6));
                    }else{
                        speedLabelView.setText(String.format("Speed (max %.1f)", activity.descent*3.6/1.60934));
                        speedView.setText(String.format("%.1f mi/h", activity.ascent*3.6/1.60934));
                    }

                    // Elevation
                    ascentLabelView.setText("Ascent");

                    // minHeartRate is shown as the ascent in metres; feet are truncated after
                    // conversion, so 120 m shows "393 ft".
                    if(metric)
                        ascentView.setText(String.format("%d m", activity.minHeartRate));
                    else
                        ascentView.setText(String.format("%d ft", (int)(activity.minHeartRate*3.28084)));

                    descentLabelView.setText("Descent");
                    if(metric)
                        descentView.setText(String.format("%d m", activity.maxHeartRate));
                    else
                        descentView.setText(String.format("%d ft", (int)(activity.maxHeartRate*3.28084)));

                    // Durations
                    ascentTimeLabelView.setText("Ascent Time");
                    // avgSpeed is read as seconds with the fraction dropped, so 3725.5 shows
                    // "1:02'05 hours"; descent time below does the same with maxSpeed.
                    ascentTimeView.setText(String.format("%d:%02d'%02d hours", (int)(activity.avgSpeed/3600), (int)((activity.avgSpeed%3600)/60), (int)(activity.avgSpeed%60)));

                    descentTimeLabelView.setText("Descent Time");
                    descentTimeView.setText(String.format("%d:%02d'%02d hours", (int)(activity.maxSpeed/3600), (int)((activity.maxSpeed%3600)/60), (int)(activity.maxSpeed%60)));

                    maxAltLabelView.setText("Highest point");
                    // Short.MAX_VALUE marks an unknown highest point, and the "- m" placeholder is
                    // shown in either unit mode.
                    if(activity.endHour==Short.MAX_VALUE) maxAltView.setText("- m");
                    else if(metric) maxAltView.setText(String.format("%d m", activity.endHour));
                    else maxAltView.setText(String.format("%d ft", (int)(activity.endHour*3.28084)));

                    minAltLabelView.setText("Lowest point");
                    // Short.MIN_VALUE marks an unknown lowest point, mirroring the highest-point
                    // case.
                    if(activity.endMinute==Short.MIN_VALUE) minAltView.setText("- m");
                    else if(metric) minAltView.setText(String.format("%d m", activity.endMinute));
                    else minAltView.setText(String.format("%d ft", (int)(activity.endMinute*3.28084)));

                    // Both values are multiplied by 60 and truncated, so 1.5 shows as 90.
                    cadenceLabelView.setText(String.format("Cadence (max %d)", (int)(activity.avgCadence*60)));
                    cadenceView.setText(String.format("%d rpm", (int)(activity.calories*60)));

                    temperatureLabelView.setText("Temperature");
                    // Both values are read as kelvin, longitude first: 293.15 gives 20.0 °C, or
                    // 293.15 × 1.8 − 459.67 = 68.0 °F.
                    if(metric) temperatureView.setText(String.format("%.1f-%.1f \u00b0C",activity.longitude-273.15, activity.latitude-273.15));
                    else temperatureView.setText(String.format("%.1f-%.1f \u00b0F",activity.longitude*1.8-459.67, activity.latitude*1.8-459.67));

                    // A zero in any one of the three fields blanks the whole heart-rate block;
                    // otherwise the label shows startSecond then startMinute, and the value shows
                    // startHour.
                    if(activity.startHour==0 || activity.startMinute==0 || activity.startSecond==0){
                        heartRateLabelView.setText("HR (-)");
                        heartRateView.setText("- bpm");
                    }
                    else{
                        heartRateLabelView.setText(String.format("HR (%d-%d)", activity.startSecond, activity.startMinute));
                        heartRateView.setText(String.format("%d bpm", activity.startHour));
                    }

                    energyLabelView.setText("Calories");
                    // altitude is read as joules, with NaN meaning no value; 418680 J / 4186.8
                    // shows "100 kcal".
                    if(Double.isNaN(activity.altitude)) energyView.setText("- kcal");
                    else energyView.setText(String.format("%d kcal", (int)(activity.altitude/4186.8)));

                } catch (IllegalFormatException| ParseException| NumberFormatException ex)
                {
                    // The failure is only logged, so views set before the failing line keep their
                    // new text, and the file lookup below still runs.
                    ex.printStackTrace();
                }
                // Export names come from the source file's name with every "json" replaced, so
                // run.json in the source location maps to run.gpx and run.fit in the upload
                // directory.
                File source = new File(activity.sourceFile);
                if(source.exists()){

                    String gpxName = ((UpdaterApplication)getActivity().getApplication()).getUploadDirectory() + "/" + source.getName().replace("json","gpx");
                    String fitName = ((UpdaterApplication)getActivity().getApplication()).getUploadDirectory() + "/" + source.getName().replace("json","fit");
                    gpxFile = new File(gpxName);
                    // Each export is checked on its own. Rows are only made visible here and never
                    // hidden, so a missing file leaves its row as the layout defines it.
                    if(gpxFile.exists()) {
                        gpxStatusView.setVisibility(View.VISIBLE);
                        shareGpxButton.setVisibility(View.VISIBLE);
                        stravaGpxButton.setVisibility(View.VISIBLE);
                    }

                    fitFile = new File(fitName);
                    if(fitFile.exists()){
                        fitStatusView.setVisibility(View.VISIBLE);
                        shareFitButton.setVisibility(View.VISIBLE);
                        stravaFitButton.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }

    /**
     * Runs before onActivityCreated, so every field bound here is ready when that method writes
     * the values.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

        // We need to bind everything to local layout objects
        View v = inflater.inflate(R.layout.fragment_details, container, false);
        activityTypeView = (TextView)v.findViewById(R.id.textViewActivityType);
        durationView = (TextView)v.findViewById(R.id.textViewDuration);
        distanceView = (TextView)v.findViewById(R.id.textViewDistance);
        timeView = (TextView)v.findViewById(R.id.textViewTime);
        paceLabelView = (TextView)v.findViewById(R.id.textViewPaceLabel);
        paceView = (TextView)v.findViewById(R.id.textViewPace);
        speedLabelView = (TextView)v.findViewById(R.id.textViewSpeedLabel);
        speedView = (TextView)v.findViewById(R.id.textViewSpeed);
        ascentLabelView = (TextView)v.findViewById(R.id.textViewAscentLabel);
        ascentView = (TextView)v.findViewById(R.id.textViewAscent);
        descentLabelView = (TextView)v.findViewById(R.id.textViewDescentLabel);
        descentView = (TextView)v.findViewById(R.id.textViewDescent);
        ascentTimeLabelView = (TextView)v.findViewById(R.id.textViewAscentTimeLabel);
        ascentTimeView = (TextView)v.findViewById(R.id.textViewAscentTime);
        descentTimeLabelView = (TextView)v.findViewById(R.id.textViewDescentTimeLabel);
        descentTimeView = (TextView)v.findViewById(R.id.textViewDescentTime);
        maxAltLabelView = (TextView)v.findViewById(R.id.textViewMaxAltLabel);
        maxAltView = (TextView)v.findViewById(R.id.textViewMaxAlt);
        minAltLabelView = (TextView)v.findViewById(R.id.textViewMinAltLabel);
        minAltView = (TextView)v.findViewById(R.id.textViewMinAlt);
        cadenceLabelView = (TextView)v.findViewById(R.id.textViewCadenceLabel);
        cadenceView = (TextView)v.findViewById(R.id.textViewCadence);
        temperatureLabelView = (TextView)v.findViewById(R.id.textViewTemperatureLabel);
        temperatureView = (TextView)v.findViewById(R.id.textViewTemperature);
        heartRateLabelView = (TextView)v.findViewById(R.id.textViewHRLabel);
        heartRateView = (TextView)v.findViewById(R.id.textViewHR);
        energyLabelView = (TextView)v.findViewById(R.id.textViewEnergyLabel);
        energyView = (TextView)v.findViewById(R.id.textViewEnergy);
        fitStatusView = (TextView)v.findViewById(R.id.textViewFIT);
        gpxStatusView = (TextView)v.findViewById(R.id.textViewGPX);

        shareFitButton = (ImageButton)v.findViewById(R.id.shareFIT);
        shareGpxButton = (ImageButton) v.findViewById(R.id.shareGPX);
        stravaFitButton = (ImageButton)v.findViewById((R.id.imageButtonStravaFIT));
        stravaGpxButton = (ImageButton)v.findViewById((R.id.imageButtonStravaGPX));

        // Each listener keeps this fragment and fetches its view and file through the static
        // getters when touched, so it sees files assigned later in onActivityCreated.
        stravaFitButton.setOnTouchListener(new FitUploadTouchListener(this));
        stravaGpxButton.setOnTouchListener(new GpxUploadTouchListener(this));
        gpxStatusView.setOnTouchListener(new OpenGpxTouchListener(this));
        shareGpxButton.setOnTouchListener(new GpxShareListener(this));
        fitStatusView.setOnTouchListener(new FitOpenListener(this));
        shareFitButton.setOnTouchListener(new FitShareListener(this));
        return v;
    }

    /**
     * The static getters return the current field values; the files may be null when the source
     * file was missing.
     */
    public static File getFitFile(ActivityDetailsFragment f) {
        return f.fitFile;
    }

    public static ImageButton getShareFitButton(ActivityDetailsFragment f) {
        return f.shareFitButton;
    }

    public static ImageButton getFitButton(ActivityDetailsFragment f) {
        return f.stravaFitButton;
    }

    public static TextView getFitStatusView(ActivityDetailsFragment f) {
        return f.fitStatusView;
    }

    public static File getGpxFile(ActivityDetailsFragment f) {
        return f.gpxFile;
    }

    public static ImageButton getShareGpxButton(ActivityDetailsFragment f) {
        return f.shareGpxButton;
    }

    public static ImageButton getGpxButton(ActivityDetailsFragment f) {
        return f.stravaGpxButton;
    }

    /**
     * Returns the GPX status text view, which OpenGpxTouchListener handles.
     */
    public static TextView getOpenGpxButton(ActivityDetailsFragment f) {
        return f.gpxStatusView;
    }
}
