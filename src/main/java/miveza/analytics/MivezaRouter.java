package miveza.analytics;

import android.content.Context;
import android.os.Build;

import com.altalia.ambitconnect.JNIMivezaConnect;
import com.altalia.ambitconnect.MivezaConnectUSBService;
import com.altalia.ambitconnect.UpdaterApplication;

import c.b.a.d_2;

import miveza.usb.UsbConnection;
import miveza.usb.UsbEvent;

import java.util.HashMap;
import java.util.Map;

/**
 * Routes the app's own analytics events: each helper reports one event, with the usual device
 * parameters, and does nothing else.
 */
public class MivezaRouter {

    /**
     * A workout file was handed to another app (shared or opened).
     */
    public static void logEvent(UpdaterApplication application, String eventName, String target) {
        Map<String, String> params = deviceParams();
        params.put("Target", target);
        d_2.a(eventName, params);
    }

    /**
     * An event that the service's state machine does not handle in its current state.
     */
    public static void logUnhandledEvent(MivezaConnectUSBService service, UsbEvent event) {
        Map<String, String> params = deviceParams();
        params.put("Product Id", String.format("%d", service.getUsbHelper().productId));
        params.put("Miveza State", service.getState().toString());
        params.put("Event", event.toString());
        d_2.a("Unhandled Event", params);
    }

    /**
     * The watch was found and has a known name.
     */
    public static void logWatchFound(MivezaConnectUSBService service) {
        Map<String, String> params = deviceParams();
        params.put("Product Id", String.format("%d", service.getUsbHelper().productId));
        params.put("Watch Name", UsbConnection.productNameFor(service.getUsbHelper().productId));
        d_2.a("Watch Found", params);
    }

    /**
     * The raw USB log of the native library, one parameter per packet ("<" from the watch, ">" to
     * it).
     */
    public static void logRawUsb(MivezaConnectUSBService service) {
        JNIMivezaConnect mivezaConnect = service.mivezaConnect;
        Map<String, String> params = deviceParams();
        params.put("Product Id", String.format("%d", service.getUsbHelper().productId));
        int count = mivezaConnect.getUSBPacketCount();
        for (int i = 0; i < count; i++) {
            params.put(String.format("Packet%d", i), (mivezaConnect.getUSBPacketDirection(i) ? "<" : ">") + mivezaConnect.getUSBPacket(i));
        }
        d_2.a("Raw USB Log", params);
    }

    /**
     * A Strava authorization failed, or the watch was detached while connecting or downloading.
     */
    public static void logFailure(Context context) {
        Map<String, String> params = deviceParams();
        if (context instanceof MivezaConnectUSBService) {
            MivezaConnectUSBService service = (MivezaConnectUSBService) context;
            params.put("Product Id", String.format("%d", service.getUsbHelper().productId));
            params.put("Miveza State", service.getState().toString());
        }
        d_2.a("Failure", params);
    }

    public static Map<String, String> deviceParams() {
        Map<String, String> params = new HashMap<>();
        params.put("Android Version", Build.VERSION.RELEASE);
        params.put("Android Model", Build.MANUFACTURER + "::" + Build.MODEL);
        return params;
    }
}
