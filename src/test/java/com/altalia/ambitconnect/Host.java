package com.altalia.ambitconnect;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;

import miveza.usb.ConnectionState;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * What Android and the user do from outside the app, for the tests and the start command: files
 * on the device, the service's start and binding, the USB device, the system's permission answer.
 */
public final class Host {

    public static UpdaterApplication app() {
        return (UpdaterApplication) RuntimeEnvironment.getApplication();
    }

    /** Writes a file (a JSON log header, or a GPX/FIT file) into the given folder. */
    public static File write(String folder, String name, String content) throws Exception {
        File file = new File(folder, name);
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /** A log header as the watch writes it. */
    public static String logJson(String activity, String dateTime, double seconds, int metres) {
        return "{\"ActivityType\":\"" + activity + "\",\"Activity\":\"" + activity + "\",\"DateTime\":\"" + dateTime
                + "\",\"Duration\":" + seconds + ",\"Distance\":" + metres + ",\"ProductId\":27,\"FirmwareVersion\":\"2:4:17:0\"}";
    }

    /** The process starts on the files already stored: the application loads them. */
    public static void relaunch() {
        app().onCreate();
    }

    /** Android starts the app's service and lets activities bind to it. */
    public static MivezaConnectUSBService startService() {
        MivezaConnectUSBService service = Robolectric.setupService(MivezaConnectUSBService.class);
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), MivezaConnectUSBService.class), service.onBind(new Intent()));
        return service;
    }

    /** Android's service for the app, once MainActivity has started it. */
    public static MivezaConnectUSBService service;

    /**
     * The launcher starts MainActivity; Android creates the service that its onCreate starts, then
     * the activity starts (binding to it) and resumes.
     */
    public static ActivityController<MainActivity> startMain() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        Intent started = shadowOf(app()).getNextStartedService();
        if (started != null && MivezaConnectUSBService.class.getName().equals(started.getComponent().getClassName())) {
            service = startService();
        }
        controller.start().postCreate(null).resume().visible();
        idle();
        return controller;
    }

    /** A watch folder for the native stand-in: firmware string and logs (name, json). */
    public static File watch(File folder, String firmware, String... logs) throws Exception {
        folder.mkdirs();
        if (firmware != null) {
            write(folder.getPath(), "firmware", firmware);
        }
        write(folder.getPath(), "hardware", "HW1");
        write(folder.getPath(), "serial", "SN1");
        for (int i = 0; i + 1 < logs.length; i += 2) {
            write(folder.getPath(), logs[i] + ".json", logs[i + 1]);
        }
        System.setProperty("watch", folder.getPath());
        return folder;
    }

    /** The user plugs in a USB device with the watch's vendor id. */
    public static UsbDevice attachWatch(int productId) {
        UsbDevice device = Shadow.newInstanceOf(UsbDevice.class);
        ReflectionHelpers.setField(device, "mName", "/dev/bus/usb/001/002");
        ReflectionHelpers.setField(device, "mVendorId", 0x1493);
        ReflectionHelpers.setField(device, "mProductId", productId);
        ReflectionHelpers.setField(device, "mConfigurations", new UsbConfiguration[0]);
        ReflectionHelpers.setField(device, "mInterfaces", new UsbInterface[0]);
        ReflectionHelpers.setField(device, "mSerialNumberReader", new IUsbSerialReader.Stub() {
            @Override
            public String getSerial(String packageName) {
                return "SN1";
            }
        });
        shadowOf(usbManager()).addOrUpdateUsbDevice(device, false);
        return device;
    }

    /** The user unplugs the watch; Android broadcasts the detach. */
    public static void detachWatch(UsbDevice device) {
        shadowOf(usbManager()).removeUsbDevice(device);
        app().sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        idle();
    }

    /** The system's answer to the app's USB permission request, as Android broadcasts it. */
    public static void answerPermission(UsbDevice device, boolean granted) {
        Intent answer = new Intent("com.altalia.ambitconnect.USB_PERMISSION").setPackage(app().getPackageName());
        answer.putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted);
        app().sendBroadcast(answer);
        idle();
    }

    /**
     * The user taps the watch image; the system answers the permission request with the given
     * answer. Returns once the sync has ended in CONNECTED or NOT_CONNECTED (or after 30 s).
     */
    public static void sync(MainActivity activity, UsbDevice device, boolean grant) throws InterruptedException {
        activity.statusImageView.performClick();
        boolean started = false;
        boolean answered = false;
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper looper = shadowOf(Looper.getMainLooper());
            if (looper.isIdle()) {
                Thread.sleep(10);
                continue;
            }
            looper.runOneTask();
            ConnectionState state = activity.mivezaState;
            started |= state != ConnectionState.CONNECTED && state != ConnectionState.NOT_CONNECTED;
            if (state == ConnectionState.WAITING_FOR_PERMISSION && !answered) {
                answered = true;
                answerPermission(device, grant);
            } else if (started && (state == ConnectionState.CONNECTED || state == ConnectionState.NOT_CONNECTED)) {
                break;
            }
        }
        idle();
    }

    public static UsbManager usbManager() {
        return (UsbManager) app().getSystemService(Context.USB_SERVICE);
    }

    /** Runs what is queued on the main thread. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the app's worker threads run, handling their messages on the main thread, until done. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(10);
        }
    }

    /** The views under root (root included) that match, in layout order: what the user sees on a screen. */
    public static List<View> views(View root, Predicate<View> match) {
        List<View> found = new ArrayList<>();
        if (match.test(root)) {
            found.add(root);
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            found.addAll(views(((ViewGroup) root).getChildAt(i), match));
        }
        return found;
    }

    /**
     * Android's side of Up, which Robolectric leaves out (its Activity.navigateUpTo returns false):
     * the system brings the parent forward and finishes the activity. Set for all tests in
     * robolectric.properties.
     */
    @Implements(Activity.class)
    public static class ShadowUpActivity extends ShadowActivity {
        @Implementation
        protected boolean navigateUpTo(Intent upIntent) {
            realActivity.startActivity(upIntent);
            realActivity.finish();
            return true;
        }
    }
}
