package com.altalia.ambitconnect;

import static org.junit.Assert.assertEquals;

import android.hardware.usb.UsbDevice;
import android.widget.TextView;

import java.io.File;

import miveza.usb.ConnectionState;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void fullSyncAddsTheWatchLogs() throws Exception {
        Host.watch(new File(temp.getRoot(), "watch"), "2:4:17:0",
                "log1", Host.logJson("Running", "2024-05-01T10:00:00", 3725, 10000),
                "log2", Host.logJson("Cycling", "2024-05-03T08:30:00", 5400, 30000));
        UsbDevice device = Host.attachWatch(0x1B);
        MainActivity activity = Host.startMain().get();
        activity.statusImageView.performClick();
        Host.waitFor(() -> activity.mivezaState == ConnectionState.WAITING_FOR_PERMISSION);
        Host.answerPermission(device, true);
        Host.waitFor(() -> activity.mivezaState == ConnectionState.CONNECTED);
        Host.waitFor(() -> activity.logAdapter.getCount() == 2);
        assertEquals(100, activity.progressBar.getProgress());
        assertEquals("Connected", activity.statusTextView.getText().toString());
    }
}
