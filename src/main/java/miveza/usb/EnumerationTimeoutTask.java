/*
 * Timer task that, each time it fires, hands an ENUMERATION_TIMER event to the USB service's
 * runEventAsync instead of handling the check itself.
 */
package miveza.usb;

import com.altalia.ambitconnect.MivezaConnectUSBService;

import java.util.TimerTask;

public class EnumerationTimeoutTask extends TimerTask {

    public final MivezaConnectUSBService service;

    public EnumerationTimeoutTask(MivezaConnectUSBService service) {
        this.service = service;
    }

    @Override
    public void run() {
        // post another enumeration timer event to the service
        service.runEventAsync(UsbEvent.ENUMERATION_TIMER);
    }
}
