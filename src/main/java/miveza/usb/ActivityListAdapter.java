/*
 * Turns a list of WorkoutData into rows of the list_item layout, each showing the type, an h:mm'ss
 * duration, a distance in km or miles chosen by the metric preference, and a reformatted start
 * time. items is the list on screen; the first ActivityFilter run stores the current items as
 * filteredItems, the full list, and each run then replaces items with its sorted result through
 * the static accessors. getFilter hands out a new ActivityFilter bound to this adapter on each
 * call.
 */
package miveza.usb;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.altalia.ambitconnect.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.IllegalFormatException;

public class ActivityListAdapter extends BaseAdapter implements Filterable {

    public ArrayList<WorkoutData> items;
    public ArrayList<WorkoutData> filteredItems;
    public final Activity activity;
    /**
     * Start times are parsed in this zone-less form, so they are read in the device's default time
     * zone; displayFormat then shows weekday, day, short month, two-digit year and 24-hour time.
     */
    public final DateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    public final DateFormat displayFormat = new SimpleDateFormat("EEE d MMM yy HH:mm");

    public ActivityListAdapter(Activity activity, ArrayList<WorkoutData> items) {
        super();

        this.activity = activity;
        this.items = items;
    }

    @Override
    public int getCount() {
        // Counts the displayed list, so after filtering it counts only the filtered rows.
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids change when filtering or sorting moves a row.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = this.activity.getLayoutInflater();

        View view;
        // A recycled row is reused when offered and keeps its old text until each field is set
        // below.
        if (convertView == null) {
            view = inflater.inflate(R.layout.list_item, parent, false);
        } else {
            view = convertView;
        }

        TextView activityType = (TextView) view.findViewById(R.id.activity_type);
        TextView duration = (TextView) view.findViewById(R.id.duration);
        TextView distance = (TextView) view.findViewById(R.id.distance);
        TextView activityTime = (TextView) view.findViewById(R.id.activity_time);
        // Read on every row; metric defaults to true, so km are shown unless the preference is
        // explicitly off.
        boolean metric = PreferenceManager.getDefaultSharedPreferences(activity.getBaseContext()).getBoolean("metric", true);

        final WorkoutData workout = items.get(position);
        activityType.setText(workout.activityType);

        try {
            // The duration (held in distance) is in seconds. For example, 3725 gives
            // "1:02'05 hours" (1 h, 2 min, 5 s).
            duration.setText(String.format("%d:%02d'%02d hours",
                    (int) (workout.distance / 3600.0),
                    (int) ((workout.distance % 3600.0) / 60.0),
                    (int) (workout.distance % 60.0)));
            if (metric) {
                // The distance (held in duration) is in metres. 5000 gives "5.0 km", or "3.1 mi"
                // after dividing by 1609.34.
                distance.setText(String.format("%.1f km", workout.duration / 1000.0));
            } else {
                distance.setText(String.format("%.1f mi", workout.duration / 1609.34));
            }
            // parse throws ParseException when startTime does not fit timestampFormat; duration
            // and distance are already set by then, and the catch below clears only the time.
            Date startTime = timestampFormat.parse(workout.startTime);
            activityTime.setText(displayFormat.format(startTime));
        } catch (IllegalFormatException | ParseException | NumberFormatException e) {
            e.printStackTrace();
            // A reused row must not keep the previous item's time.
            activityTime.setText("");
        }

        return view;
    }

    @Override
    public Filter getFilter() {
        // A new filter each call, but all of them act on this adapter's shared lists.
        return new ActivityFilter(this);
    }

    /**
     * Lets ActivityFilter replace the unfiltered list.
     *
     * @param items the unfiltered list
     */
    public static ArrayList setFilteredItems(ActivityListAdapter adapter, ArrayList items) {
        adapter.filteredItems = items;

        return items;
    }

    /**
     * ActivityFilter calls this from publishResults, then notifyDataSetChanged redraws the rows.
     */
    public static ArrayList setItems(ActivityListAdapter adapter, ArrayList items) {
        adapter.items = items;

        return items;
    }

    /**
     * Null until ActivityFilter's first run fills it from items.
     */
    public static ArrayList<WorkoutData> getFilteredItems(ActivityListAdapter adapter) {
        return adapter.filteredItems;
    }

    /**
     * Lets ActivityFilter read the displayed list.
     */
    public static ArrayList<WorkoutData> getItems(ActivityListAdapter adapter) {
        return adapter.items;
    }
}
