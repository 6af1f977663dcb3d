/*
 * Connects MainActivity to its bound service. On connect, the binder is wrapped in a Messenger for
 * sending, and a reply Messenger backed by the activity's IncomingHandler is created.
 * REGISTER_ACTIVITY is then sent. On disconnect, both messengers are cleared.
 */
package miveza.usb;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Messenger;

import com.altalia.ambitconnect.MainActivity;

public class MainServiceConnection implements ServiceConnection {
    public final MainActivity activity;

    public MainServiceConnection(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder binder) {
        MainActivity.setServiceMessenger(this.activity, new Messenger(binder));
        MainActivity.setReplyMessenger(this.activity, new Messenger(new MainActivity.IncomingHandler(this.activity)));
        // Sent last, once both messengers are stored on the activity.
        MainActivity.sendCommandFor(this.activity, UsbEvent.REGISTER_ACTIVITY);
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
        // Android calls this when the service connection is lost, not on a normal unbind; null
        // marks that no service is reachable.
        MainActivity.setServiceMessenger(this.activity, null);
        MainActivity.setReplyMessenger(this.activity, null);
    }
}
