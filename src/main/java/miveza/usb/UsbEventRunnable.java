/*
 * Runnable that holds one UsbEvent and, when run, passes it to the service's handleEvent. This
 * lets events be queued and handled in the order their runnables execute.
 */
package miveza.usb;

import com.altalia.ambitconnect.MivezaConnectUSBService;

public class UsbEventRunnable implements Runnable {
    public final MivezaConnectUSBService service;
    public final UsbEvent event;
    public UsbEventRunnable(final MivezaConnectUSBService service, final UsbEvent event) {
        this.service = service;
        this.event = event;
    }

    @Override
    public void run() {
        service.handleEvent(event);
    }
}
