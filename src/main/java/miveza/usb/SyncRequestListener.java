/*
 * View click listener that sends the SYNC_REQUEST command through MainActivity.sendCommandFor on
 * every tap.
 */
package miveza.usb;

import android.view.View;

import com.altalia.ambitconnect.MainActivity;

public class SyncRequestListener implements View.OnClickListener {
    public final MainActivity activity;

    public SyncRequestListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        MainActivity.sendCommandFor(this.activity, UsbEvent.SYNC_REQUEST);
    }
}
