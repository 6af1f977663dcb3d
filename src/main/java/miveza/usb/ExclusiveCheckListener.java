/*
 * Keeps the All and New toggle buttons of MainActivity mutually exclusive, with one of them always
 * checked, and filters the log list by whichever is chosen. Checking a button unchecks the other
 * and applies the "all" or "new" filter, while unchecking the checked button turns it back on. The
 * handlingChange flag makes the callbacks raised by these setChecked calls return at once.
 */
package miveza.usb;

import android.widget.CompoundButton;

import com.altalia.ambitconnect.MainActivity;

public class ExclusiveCheckListener implements CompoundButton.OnCheckedChangeListener {
    public final MainActivity activity;
    // set while this listener changes button states itself, to ignore the resulting callbacks
    public boolean handlingChange;

    public ExclusiveCheckListener(MainActivity activity) {
        this.activity = activity;
        this.handlingChange = false;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (!this.handlingChange) {
            this.handlingChange = true;
            if (isChecked) {
                // Example: New is checked and the user checks All, so this test fails, the next
                // one unchecks New, New's callback is ignored, and the "all" filter runs.
                if (buttonView != MainActivity.getAllButton(this.activity) && MainActivity.getAllButton(this.activity).isChecked()) {
                    MainActivity.getAllButton(this.activity).setChecked(false);
                } else if (buttonView != MainActivity.getNewButton(this.activity) && MainActivity.getNewButton(this.activity).isChecked()) {
                    MainActivity.getNewButton(this.activity).setChecked(false);
                }
                this.handlingChange = false;
                if (buttonView == MainActivity.getAllButton(this.activity)) {
                    // Filter.filter works asynchronously, so the list updates after this method
                    // has returned.
                    MainActivity.getLogAdapter(this.activity).getFilter().filter("all");
                } else {
                    MainActivity.getLogAdapter(this.activity).getFilter().filter("new");
                }
            } else {
                // A tap that unchecks is undone, so the user can never leave both buttons off; the
                // callback from this re-check is ignored.
                buttonView.setChecked(true);
                this.handlingChange = false;
            }
        }
    }
}
