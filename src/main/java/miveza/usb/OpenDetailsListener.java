/*
 * Opens the details screen for a tapped row of MainActivity's log list. The tapped workout is
 * taken from the log adapter's items by position and stored on the application as the pending
 * workout. DetailsActivity is then started, with no extras in the intent.
 */
package miveza.usb;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.altalia.ambitconnect.DetailsActivity;
import com.altalia.ambitconnect.MainActivity;
import com.altalia.ambitconnect.UpdaterApplication;

public class OpenDetailsListener implements AdapterView.OnItemClickListener {
    public final MainActivity activity;

    public OpenDetailsListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        ((UpdaterApplication) this.activity.getApplication()).setPendingWorkout(MainActivity.getLogAdapter(this.activity).items.get(position));
        Intent intent = new Intent(this.activity, DetailsActivity.class);
        // SINGLE_TOP reuses a DetailsActivity already at the top of the stack instead of creating
        // a second one.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        this.activity.startActivity(intent);
    }
}
