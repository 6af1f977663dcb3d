package com.altalia.ambitconnect;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startShowsNotConnected() {
        MainActivity activity = Host.startMain().get();
        assertEquals("Not connected", activity.statusTextView.getText().toString());
    }
}
