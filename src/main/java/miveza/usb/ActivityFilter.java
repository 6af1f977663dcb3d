package miveza.usb;

import android.widget.Filter;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Implements filtering of the activity list.
 *
 * Saved items are always shown; other items only with the 'all' constraint.
 */
public class ActivityFilter extends Filter {
    public final ActivityListAdapter adapter;

    public ActivityFilter(ActivityListAdapter adapter) {
        super();

        this.adapter = adapter;
    }

    /**
     * Saved items are always kept. Unsaved items are kept only when the constraint is "all". The
     * result is a new list sorted newest first.
     */
    @Override
    public FilterResults performFiltering(CharSequence constraint) {
        FilterResults results = new FilterResults();
        ArrayList<WorkoutData> filteredResults = new ArrayList<>();

        // On the first filter, the displayed list is kept as the master list. Later filters always
        // select from that master, never from the already narrowed list.
        if (ActivityListAdapter.getFilteredItems(adapter) ==  null) {
            ActivityListAdapter.setFilteredItems(adapter, ActivityListAdapter.getItems(adapter));
        }
        for (int i = 0; i < ActivityListAdapter.getFilteredItems(adapter).size(); i++) {
            if (ActivityListAdapter.getFilteredItems(adapter).get(i).isSaved) {
                // Items flagged as saved always get included.
                filteredResults.add(ActivityListAdapter.getFilteredItems(adapter).get(i));
            } else if (constraint.equals("all")) {
                // Other (new) items only get included if 'all' filter is selected.
                filteredResults.add(ActivityListAdapter.getFilteredItems(adapter).get(i));
            }
        }

        // Order by most recently started first.
        Collections.sort(filteredResults, new DateDescendingComparator());

        results.count = filteredResults.size();
        results.values = filteredResults;

        return results;
    }

    @Override
    public void publishResults(CharSequence constraint, FilterResults results) {
        // Null values are skipped, so the displayed list is only replaced by a real result.
        if (results.values instanceof ArrayList) {
            ActivityListAdapter.setItems(adapter, (ArrayList<WorkoutData>) results.values);
            adapter.notifyDataSetChanged();
        }
    }
}
