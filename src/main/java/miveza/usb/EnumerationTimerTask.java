/*
 * Timer task with the same effect as EnumerationTimeoutTask: each run posts ENUMERATION_TIMER to
 * the service through runEventAsync.
 */
package miveza.usb;

import com.altalia.ambitconnect.MivezaConnectUSBService;

import java.util.TimerTask;

public class EnumerationTimerTask extends TimerTask {

    public final MivezaConnectUSBService service;

    public EnumerationTimerTask(final MivezaConnectUSBService service) {
        this.service = service;
    }

    public void run() {
        service.runEventAsync(UsbEvent.ENUMERATION_TIMER);

    }
}
