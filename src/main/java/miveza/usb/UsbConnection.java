/*
 * Finds the watch among the attached USB devices and records what the service needs to open it.
 * enumerateDevices gets the UsbManager, builds the permission PendingIntent and registers a
 * UsbPermissionReceiver for permission results. It then takes the first device with the expected
 * vendor id, registers the same receiver for detach broadcasts, and fills the device fields and
 * isSupported from that device. requestUsbPermission relies on usbManager, usbDevice and
 * permissionIntent set by enumerateDevices, so it belongs after enumerateDevices has returned
 * true. unregisterReceivers removes the receiver again.
 */
package miveza.usb;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import androidx.core.content.ContextCompat;

import com.altalia.ambitconnect.MivezaConnectUSBService;

import java.util.HashMap;
import java.util.Iterator;

public class UsbConnection {

    /**
     * Context used for system services and receiver registration. UsbPermissionReceiver also reads
     * it to post events.
     */
    public MivezaConnectUSBService service;
    /**
     * A single receiver instance serves both the permission action and the detach action, so one
     * unregisterReceiver call removes both registrations.
     */
    public final BroadcastReceiver usbReceiver = new UsbPermissionReceiver(this);
    public UsbManager usbManager;

    // Device information
    public PendingIntent permissionIntent;
    public UsbDevice usbDevice;
    public String usbDeviceName;
    public int vendorId;
    public int productId;
    public String manufacturer;
    public String productName;
    /**
     * Id of interface 0, set only when the device reports at least one interface.
     */
    public int interfaceId;
    public int interfaceCount;
    public int fd;
    /**
     * True only for product ids 0x10, 0x19, 0x1B, 0x2B, 0x2C and 0x2D. Other ids, even ones
     * productNameFor can name such as 0x1A, are detected but marked unsupported.
     */
    public boolean isSupported;

    public UsbConnection(MivezaConnectUSBService service) {
        this.service = service;
    }

    // Unregister the USB receiver
    public void unregisterReceivers() {
        try {
            // unregisterReceiver throws IllegalArgumentException when the receiver is not
            // registered, for example when enumerateDevices never ran or this is called twice.
            // That case is deliberately swallowed.
            service.unregisterReceiver(usbReceiver);
        } catch (IllegalArgumentException e) {
            // Ignore the exception if the receiver has already been removed
        }
    }

    /**
     * Returns true when a device with vendor id 0x1493 is attached. The device fields are written
     * only on a match; otherwise they keep whatever an earlier call left in them.
     */
    public Boolean enumerateDevices () {
        Boolean usbDetected = false;

        usbManager = (UsbManager) service.getSystemService(Context.USB_SERVICE);

        // initializing the Pending Intent, and register our BroadCast receiver
        Intent usbPermission = new Intent("com.altalia.ambitconnect.USB_PERMISSION");
        // Restricting the broadcast to this app's package lets the non-exported receiver
        // registered below receive it.
        usbPermission.setPackage(service.getPackageName());
        permissionIntent = PendingIntent.getBroadcast(service, 0, usbPermission, 0);
        IntentFilter localIntentFilter = new IntentFilter("com.altalia.ambitconnect.USB_PERMISSION");
        ContextCompat.registerReceiver(service, usbReceiver, localIntentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

        // enumerate devices
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();

        // Stops at the first match. If several matching devices are attached, which one is chosen
        // depends on the HashMap's iteration order.
        while (deviceIterator.hasNext() && (!usbDetected)) {

            UsbDevice device = deviceIterator.next();
            if(device.getVendorId() ==  0x1493) {
                usbDetected = true;

                // Register USB callback listener.
                IntentFilter localIntentFilter2 = new IntentFilter();
                localIntentFilter2.addAction("android.hardware.usb.action.USB_DEVICE_DETACHED");
                ContextCompat.registerReceiver(service, usbReceiver, localIntentFilter2, ContextCompat.RECEIVER_NOT_EXPORTED);

                usbDevice = device;
                usbDeviceName = device.getDeviceName();

                //Get Device information
                if( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP ){
                    String serialnumber = device.getSerialNumber();
                    manufacturer = device.getManufacturerName();
                    productName = device.getProductName();
                    int interfaces = device.getConfigurationCount();
                } else {
                    manufacturer = "Unknown";
                    productName = "Unknown";

                }

                productId = device.getProductId(); // get the product id so we can determine what model it is below
                interfaceCount = device.getInterfaceCount();
                // A device reporting no interfaces leaves interfaceId at its previous value.
                if(interfaceCount>0){
                    UsbInterface usbInterface = device.getInterface(0);
                    interfaceId = usbInterface.getId();
                    int interfaceClass = usbInterface.getInterfaceClass();
                    int interfaceProtocol =  usbInterface.getInterfaceProtocol();
                    int interfaceSubclass =  usbInterface.getInterfaceSubclass();
                    int endPointCount =  usbInterface.getEndpointCount();
                    if( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP ){
                        String interfaceName =   usbInterface.getName();
                    }
                }

                // configure whether we actually support the device
                switch(productId) {
                    case 0x10:
                    case 0x19:
                    case 0x1B:
                        isSupported = true;
                        break;
                    default:
                        switch(productId) {
                            case 0x2B:
                            case 0x2C:
                            case 0x2D:
                                isSupported = true;
                                break;
                            default:
                                isSupported = false;
                        }
                }
            }

        }

        return usbDetected;
    }

    /**
     * Asks the system to show the permission dialog. The user's answer arrives later as the
     * USB_PERMISSION broadcast to usbReceiver, so true here means only that the request was made.
     * A SecurityException makes it return false.
     */
    public boolean requestUsbPermission() {
        try {
            usbManager.requestPermission(usbDevice, this.permissionIntent);
            return true;
        } catch (SecurityException e) {
            e.printStackTrace();
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Maps a product id to a display name and returns an empty string for ids it does not list,
     * such as 0x11. It does not consult isSupported, so named and supported ids differ.
     */
    public static String productNameFor(int productId) {
        switch (productId) {
            case 0x10:
                return "Suunto Miveza";
            case 0x19:
                return "Suunto Miveza2";
            case 0x1A:
                return "Suunto Miveza2 S";
            case 0x1B:
                return "Suunto Miveza3 Peak";
            case 0x1C:
                return "Suunto Miveza3 Sport";
            case 0x1D:
                return "Suunto Miveza2 R";
            case 0x1E:
                return "Suunto Miveza3 Run";
            case 0x2B:
                return "Suunto Traverse";
            case 0x2C:
                return "Suunto Miveza3 Vertical";
            case 0x2D:
                return "Suunto Traverse Alpha";
            case 0x40:
                return "Suunto Spartan Sport";
            default:
                return "";
        }
    }
}
