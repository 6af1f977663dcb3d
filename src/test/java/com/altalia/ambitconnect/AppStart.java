package com.altalia.ambitconnect;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.usb.UsbDevice;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (not a test): runs the app under Robolectric the way a user meets it and
 * prints the main screen. With -Dwatch=folder a watch with -Dproduct (default 0x1B) is plugged in,
 * its image tapped and USB permission granted.
 *   mvn -B test -Dtest=AppStart [-Dwatch=folder [-Dproduct=0x1B]]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        String watch = System.getProperty("watch");
        UsbDevice device = watch == null ? null : Host.attachWatch(Integer.decode(System.getProperty("product", "0x1B")));
        MainActivity activity = Host.startMain().get();
        if (device != null) {
            Host.sync(activity, device, true);
        }

        System.out.println("Status:   " + activity.statusTextView.getText());
        System.out.println("Device:   " + activity.deviceTextView.getText());
        System.out.println("Progress: " + activity.progressBar.getProgress() + "%");
        ListView list = activity.findViewById(R.id.logListView);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            ViewGroup row = (ViewGroup) list.getAdapter().getView(i, null, list);
            StringBuilder text = new StringBuilder();
            for (View view : Host.views(row, v -> v instanceof TextView)) {
                text.append(((TextView) view).getText()).append(" | ");
            }
            System.out.println("Log:      " + text);
        }

        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen:   target/main-screen.png");
    }
}
