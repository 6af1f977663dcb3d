/*
 * Runs as an Android foreground service that moves a USB watch through a connection state machine:
 * it enumerates the device, asks for permission, opens it through the native JNIMivezaConnect
 * bridge, reads its logs and closes it. Clients bind and send Messages whose what field is a
 * UsbEvent ordinal. ServiceHandler stores the sender's reply Messenger, and runEventAsync passes
 * each event to a new thread through UsbEventRunnable. handleEvent switches on the event and then
 * on the shared state field, updating state and progress and reporting each change back as
 * AppEvent messages through sendStateMessage. Enumeration retries run on one shared Timer. The
 * flags chosen per product id and firmware after opening decide whether a pre-read runs, whether
 * logs are read and whether raw USB logging is on.
 */
package com.altalia.ambitconnect;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDeviceConnection;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;

import miveza.usb.AppEvent;
import miveza.usb.ConnectionState;
import miveza.usb.EnumerationTimeoutTask;
import miveza.usb.EnumerationTimerTask;
import miveza.usb.UsbConnection;
import miveza.usb.UsbEvent;
import miveza.usb.UsbEventRunnable;

import miveza.analytics.MivezaRouter;

import c.b.a.d_2;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class MivezaConnectUSBService extends Service {

    /**
     * Passed to startForeground. The field is static, so every instance of the service uses the
     * same notification slot.
     */
    public static int foregroundNotificationId = 1;
    /**
     * Replaced by the replyTo of every incoming message, so state replies always go to whichever
     * client sent the most recent message.
     */
    public Messenger replyMessenger;
    /**
     * Holds the enumerated device, its product id, the opened file descriptor and the support
     * flag, which handleEvent and the report methods read throughout.
     */
    public UsbConnection usbHelper;
    public NotificationManager notificationManager;
    /**
     * Both directories arrive only with SYNC_REQUEST and stay set afterwards. They are reused by
     * the re-read that a SYNC_REQUEST triggers in CONNECTED.
     */
    public String headerDirectory;
    public String logDirectory;
    /**
     * The native bridge. onCreate gives it a back reference to this service.
     */
    public JNIMivezaConnect mivezaConnect;
    /**
     * The percentage sent in PROGRESS_UPDATE. handleEvent sets fixed steps: 0 on reset, 2 while
     * awaiting permission, 5 while connecting, 10 when the download starts and 100 on success.
     * updateProgress fills the range between, never going above 95.
     */
    public int progress = 0;
    /**
     * One Timer serves all enumeration retries. Each retry schedules a new task on it with a 1000
     * ms delay, and onDestroy cancels it.
     */
    public Timer timer;
    /**
     * The most recently scheduled retry task. Each schedule overwrites the reference.
     */
    public TimerTask timerTask;
    /**
     * Counts failed ENUMERATION_TIMER ticks since the last SYNC_REQUEST reset it to 0.
     */
    public int retryCount;
    /**
     * Counts enumeration give-ups over the service's whole life. Nothing in this class resets it.
     */
    public int failureCount = 0;

    /**
     * These are defaults only. The product and firmware switch in PERMISSION_GRANTED overwrites
     * all three flags each time a device opens successfully.
     */
    public boolean preReadRequired = false;
    public boolean readLogEnabled = true;
    public boolean rawLogFlag = false;

    /**
     * The central state that handleEvent reads and writes. Clients receive it as its ordinal in
     * MIVEZA_STATE_UPDATE.
     */
    public ConnectionState state = ConnectionState.NOT_CONNECTED;

    @Override
    public IBinder onBind(Intent intent) {
        // Binding returns serviceMessenger's binder, so a client reaches the service only through
        // Messages that ServiceHandler handles.
        return this.serviceMessenger.getBinder();
    }

    /**
     * Built when the instance is constructed. The no-argument Handler binds to the looper of the
     * constructing thread, which is the main thread for a service the framework creates.
     */
    public final Messenger serviceMessenger = new Messenger(new ServiceHandler(this));

    @Override
    public void onCreate() {
        try {
            mivezaConnect = new JNIMivezaConnect();
        } catch(UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        mivezaConnect.mService = this;
        usbHelper = new UsbConnection(this);
        // Created once per service instance and cancelled in onDestroy.
        timer = new Timer();

        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            // getLongVersionCode exists only from API 28; older releases use the int versionCode.
            // The long value is cast to int before it reaches setAppVersion.
            mivezaConnect.setAppVersion((int) (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? packageInfo.getLongVersionCode() : packageInfo.versionCode));
        } catch(PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Start the service in the foreground because Android can
        // kill a background service, and we don't want that!
        String NOTIFICATION_CHANNEL_ID = "com.altalia.ambitconnect.MivezaConnectUSBService";
        // Notification channels exist only from Android O. Below O the channel id given to the
        // builder is ignored, and notificationManager stays null.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            String channelName = "MivezaConnect USB Service";
            NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(chan);
        }

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
        // Makes the notification ongoing and titles it with the app name.
        notificationBuilder.setOngoing(true);
        notificationBuilder.setContentTitle(getResources().getString(R.string.app_name));
        // Releases before Lollipop get a different drawable for the small icon.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            notificationBuilder.setSmallIcon(R.drawable.ic_watch);
        }
        else {
            notificationBuilder.setSmallIcon(R.drawable.ic_watch_png);
        }

        // Tapping the notification opens MainActivity as a launcher intent. FLAG_ACTIVITY_NEW_TASK
        // is needed because the activity is started from a non-activity context.
        // FLAG_UPDATE_CURRENT updates any existing PendingIntent that uses request code 0.
        Intent launchIntent = new Intent(getApplicationContext(), MainActivity.class);
        launchIntent.setAction(Intent.ACTION_MAIN);
        launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        notificationBuilder.setContentIntent(PendingIntent.getActivity(getApplicationContext(), 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        // Shows the notification for the service's whole life under foregroundNotificationId,
        // which keeps the service in the foreground.
        startForeground(foregroundNotificationId, notificationBuilder.build());
    }

    @Override
    public void onDestroy() {
        // The retry timer's thread ends with the service.
        timer.cancel();
        super.onDestroy();
    }

    /**
     * Static and holding only a weak reference, so queued messages do not keep a destroyed service
     * reachable. Messages that arrive after the service is collected are dropped.
     */
    static class ServiceHandler extends Handler {

        public final WeakReference<MivezaConnectUSBService> serviceRef;

        public ServiceHandler(MivezaConnectUSBService service) {
            super();
            serviceRef = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            MivezaConnectUSBService service = serviceRef.get();
            if(service != null) {
                // Every message, whatever its event, replaces the reply target before the event is
                // handled.
                service.replyMessenger = msg.replyTo;
                // msg.what indexes UsbEvent.values() directly, so clients must send the enum
                // ordinal. A value outside the enum's range throws.
                UsbEvent event = UsbEvent.values()[msg.what];

                if (event == UsbEvent.SYNC_REQUEST) {
                    // Only SYNC_REQUEST carries the two directories, in the message's Bundle under
                    // these keys. Other events leave the previous values in place.
                    service.headerDirectory = msg.getData().getString("headerDirectory");
                    service.logDirectory = msg.getData().getString("logDirectory");
                }

                // Handling leaves the handler's thread at once, so the looper is never held by USB
                // or native work.
                service.runEventAsync(event);
            }
        }
    }

    public UsbConnection getUsbHelper() {
        return usbHelper;
    }

    /**
     * Each event gets its own new thread running a UsbEventRunnable for this service. The caller
     * never waits for the event's handling.
     */
    public void runEventAsync(UsbEvent event) {
        new Thread(new UsbEventRunnable(this, event)).start();
    }

    /**
     * Synchronized, so messages from concurrent event threads are built and sent one at a time.
     * The what field is the AppEvent ordinal, and arg1 and arg2 depend on the event.
     */
    public final synchronized void sendStateMessage(AppEvent event) {
        Message msgObj = Message.obtain(null, event.ordinal());
        // Progress and state updates, and the events that carry the product id
        switch(event) {
            case PROGRESS_UPDATE:
                msgObj.arg1 = progress;
                break;
            case MIVEZA_STATE_UPDATE:
                msgObj.arg1 = state.ordinal();
                msgObj.arg2 = usbHelper.productId;
                break;
            // These four events carry the current product id in arg1. Events not listed in this
            // switch are sent with no arguments.
            case INPUT_MODEL_NAME:
            case DEVICE_FW_NOT_SUPPORTED:
            case DEVICE_NOT_SUPPORTED:
            case UPDATE_WATCH_FIRMWARE:
                msgObj.arg1 = usbHelper.productId;
                break;
        }
        try {
            // A RemoteException from a client that has gone away is printed, and that message is
            // lost.
            replyMessenger.send(msgObj);
        } catch(RemoteException e) {
            e.printStackTrace();
        }
    }

    public ConnectionState getState() {
        return state;
    }

    // Handles a USB event according to the current connection state.
    public final void handleEvent(UsbEvent event) {
        // Each event is matched against the current state. Any combination not handled explicitly
        // goes to MivezaRouter.logUnhandledEvent(this, event).
        switch (event) {
            // A sync request starts enumeration from NOT_CONNECTED or re-reads logs from
            // CONNECTED. It is silently ignored while another sync is in progress.
            case SYNC_REQUEST:
                switch(state) {
                    case NOT_CONNECTED:
                        // Device details are passed to d_2.a under "Sync Request" before any USB
                        // work starts.
                        Map<String,String> syncData = new HashMap<>();
                        syncData.put("Android Version", Build.VERSION.RELEASE);
                        String modelDetails = Build.MANUFACTURER + "::" + Build.MODEL;
                        syncData.put("Android Model", modelDetails);
                        syncData.put("Language", Locale.getDefault().getDisplayLanguage());
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            // SUPPORTED_ABIS exists from Lollipop, and its first entry is the
                            // preferred ABI. Older releases use CPU_ABI.
                            syncData.put("ABI", Build.SUPPORTED_ABIS[0]);
                        }
                        else {
                            syncData.put("ABI", Build.CPU_ABI);
                        }

                        d_2.a("Sync Request", syncData);

                        // If the year is past the cutoff year in this check, LICENCE_EXPIRED is
                        // sent, and the break leaves the state switch with state still
                        // NOT_CONNECTED. The month test can never pass, because Calendar.MONTH
                        // runs from 0 to 11 and month + 1 is therefore at most 12. So only a later
                        // year triggers the expiry.
                        Calendar c = Calendar.getInstance();
                        if(c.get(Calendar.YEAR) >= 2099) {
                            if((c.get(Calendar.YEAR) != 2099) || (c.get(Calendar.MONTH) + 1 > 12)) {
                                sendStateMessage(AppEvent.LICENCE_EXPIRED);
                                break;
                            }
                        }

                        // State becomes ENUMERATING before the first attempt, so a second
                        // SYNC_REQUEST arriving meanwhile falls into the ignoring ENUMERATING
                        // case.
                        state = ConnectionState.ENUMERATING;
                        sendStateMessage(AppEvent.MIVEZA_STATE_UPDATE);
                        progress = 0;
                        sendStateMessage(AppEvent.PROGRESS_UPDATE);
                        // The first enumeration attempt runs inline on this event's thread. Only a
                        // failed attempt leads to timer-driven retries.
                        if(usbHelper.enumerateDevices()) {
                            String name = UsbConnection.productNameFor(usbHelper.productId);
                            // An empty product name means the id is unknown. The client is asked
                            // for a model name, and the break leaves the state switch with state
                            // still ENUMERATING. INPUT_DEVICE_NAME_SUCCESS or
                            // INPUT_DEVICE_NAME_FAILURE then settles it.
                            if(name.equals("")) {
                                sendStateMessage(AppEvent.INPUT_MODEL_NAME);
                                break;
                            }

                            MivezaRouter.logWatchFound(this);
                            int productId = getUsbHelper().productId;
                            // Only these ten product ids go on to request permission; any other id
                            // ends in DEVICE_NOT_SUPPORTED. The same list is repeated in
                            // ENUMERATION_TIMER, so the two must be kept in step.
                            if(productId == 0x10 || productId == 0x19 || productId == 0x1A || productId == 0x1D || productId == 0x1B || productId == 0x1C
                                    || productId == 0x1E || productId == 0x2C || productId == 0x2B || productId == 0x2D) {
                                // A true result moves the state to WAITING_FOR_PERMISSION, where
                                // PERMISSION_GRANTED or PERMISSION_DENIED is expected next. A
                                // false result is reported as CONNECTION_ERROR.
                                if(usbHelper.requestUsbPermission()) {
                                    state = ConnectionState.WAITING_FOR_PERMISSION;
                                    progress = 2;
                                    sendStateMessage(AppEvent.PROGRESS_UPDATE);
                                    sendStateMessage(AppEvent.MIVEZA_STATE_UPDATE);
                                }
                                else {
                                    state = ConnectionState.NOT_CONNECTED;
                                    sendStateMessage(AppEvent.MIVEZA_STATE_UPDATE);
                                    sendStateMessage(AppEvent.CONNECTION_ERROR);
                                }
                            }
                            else {
                                state = ConnectionState.NOT_CONNECTED;
                                sendStateMessage(AppEvent.MIVEZA_STATE_UPDATE);
                                sendStateMessage(AppEvent.DEVICE_NOT_SUPPORTED);
                            }
                        }
                        else {
                            // No device was found yet. The retry count resets to 0, and the first
                            // tick is scheduled one second later on the shared timer.
                            retryCount = 0;
                            timerTask = new EnumerationTimerTask(this);
                            timer.schedule(timerTask, 1000);
                        }
                        break;
                    // A sync is already under way, so the request is dropped without logging.
                    case ENUMERATING:
                    case WAITING_FOR_PERMISSION:
                    case CONNECTING:
                    case DOWNLOADING_LOGS:
                        break;
                    // A device is still open from an earlier sync. Logs are read again without
                    // reopening it and without the pre-read, using the rawLogFlag chosen when it
                    // was opened.
                    case CONNECTED:
                        state = ConnectionState.DOWNLOADING_LOGS;
                        sendStateMessage(AppEvent.MIVEZA_STATE_UPDATE);
                        progress = 0;
                        sendStateMessage(AppEvent.PROGRESS_UPDATE);

                        // The export preferences are read fresh on each sync. Each one is false if
                        // it was never set.
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                        boolean gpxLaps = prefs.getBoolean("gpx_laps_waypoints", false);
                        boolean gpxCluetrustLaps = prefs.getBoolean("gpx_cluetrust_laps", false);
                        boolean fitLaps = prefs.getBoolean("fit_laps", false);
                        boolean readLogSuccess = mivezaConnect.mivezaConnectReadLog(headerDirectory, logDirectory, false, usbHelper.isSupported, gpxLaps, gpxCluetrustLaps, fitLaps, rawLogFlag);

                        // The result is handed to a new thread as READ_LOG_SUCCESS or
                        // READ_LOG_FAIL. That handling finds state DOWNLOADING_LOGS, which both
                        // events require.
                        if(readLogSuccess) {
                            runEventAsync(UsbEvent.READ_LOG_SUCCESS);
                        } else {
                            runEventAsync(UsbEvent.READ_LOG_FAIL);
                        }
                        break;
                    default:
                        MivezaRouter.logUnhandledEvent(this, event);
                        break;
                }
                break;
            // A retry tick. It acts only while enumeration is still in progress.
            case ENUMERATION_TIMER:
                switch(state) {
                    case ENUMERATING:
                        // A successful retry has the same outcomes as the first attempt in
                        // SYNC_REQUEST.
                        if(usbHelper.enumerateDevices()) {
                            String name = UsbConnection.productNameFor(usbHelper.productId);
                            // With an unknown model, the break leaves the state switch without
                            // scheduling another tick, which ends the retries.
                            if(name.equals("")) {
                                sendStateMessage(AppEvent.INPUT_MODEL_NAME);
                                break;
                            }

                            MivezaRouter.logWatchFound(this);
                            int productId = getUsbHelper().productId;
                            if(productId == 0x10 || productId == 0x19 || productId == 0x1A || productId == 0x1D || productId == 0x1B || productId == 0x1C
                                    || productId == 0x1E || productId == 0x2C || productId == 0x2B || productId == 0x2D) {
                                if(usbHelper.requestUsbPermission()) {
                                    state = ConnectionState.WAITING_FOR_PERMISSION;
                                    progress = 2;
                                    sendStateMessage(AppEvent.PROGRESS_UPDATE);
                                    sendStateMessage(AppEvent.MIVEZA_STATE_UPDATE);
                                }
                                else {
                                    state = ConnectionState.NOT_CONNECTED;
                                    sendStateMessage(AppEvent.MIVEZA_STATE_UPDATE);
                                    sendStateMessage(AppEvent.CONNECTION_ERROR);
                                }
                            }
                            else {
                                state = ConnectionState.NOT_CONNECTED;
                                sendStateMessage(AppEvent.MIVEZA_STATE_UPDATE);
                                sendStateMessage(AppEvent.DEVICE_NOT_SUPPORTED);
                            }
                        }
                        else if(retryCount++ == 11) {
                            state = ConnectionState.NOT_CONNECTED;
                            sendStateMessage(AppEvent.MIVEZA_STATE_UPDATE);
                            sendStateMessage(AppEvent.DEVICE_NOT_FOUND);
                            // failureCount is also compared before it is incremented. The first
                            // and second give-ups see 0 and 1, so only the third and every later
                            // give-up also send DEVICE_NOT_DETECTED.
                            if(failureCount++ >= 2) {
                                sendStateMessage(AppEvent.DEVICE_NOT_DETECTED);
                            }
                        }
                        else {
                            // Later ticks use EnumerationTimeoutTask instead of the
                            // EnumerationTimerTask that started the retries, still one second
                            // apart.
                            timerTask = new EnumerationTimeoutTask(this);
                            timer.schedule(timerTask, 1000);
                        }
                        break;
                    // A tick that arrives after enumeration has ended, through a detach, a cancelled
                    // model name or teardown, is dropped.
                    case NOT_CONNECTED:
                    case DISCONNECTING:
                        break;
                    // A tick in any state other than the three listed is reported as unhandled.
                    default:
                        MivezaRouter.logUnhandledEvent(this, event);
                        break;
                }
                break;
            // Permission was granted, so the device is opened, checked, given its flags and, in
            // most cases, read.
            case PERMISSION_GRANTED:
                switch(state) {
                    case WAITING_FOR_PERMISSION:
                        state = ConnectionState.CONNECTING;
                        sendStateMessage(AppEvent.MIVEZA_STATE_UPDATE);
                        progress = 5;
                        sendStateMessage(AppEvent.PROGRESS_UPDATE);

                        boolean connectionOpen;
                        // openDevice returns null when the device cannot be opened. On success the
                        // descriptor is stored on usbHelper, which the native open and the error
                        // reports both use.
                        UsbDeviceConnection connection = usbHelper.usbManager.openDevice(usbHelper.usbDevice);
                        connectionOpen = (connection != null);

                        if(connectionOpen) {
                            usbHelper.fd = connection.getFileDescriptor();
                        }

                        if(connectionOpen) {
                            // The native layer opens the watch from the descriptor and the product
                            // id. On success the firmware, hardware and serial strings are read
                            // back and passed to d_2.a under "Device Opened".
                            if(mivezaConnect.mivezaConnectOpenFD(usbHelper.fd, usbHelper.productId)) {
                                Map<String,String> fileDescriptorData = new HashMap<>();
                                fileDescriptorData.put("Product Id", String.format("%d", getUsbHelper().productId));
                                fileDescriptorData.put("Version Info",
                                        String.format("fw:%s hw:%s %s",
                                                mivezaConnect.getFirmwareVersion(),
                                                mivezaConnect.getHardwareVersion(),
                                                mivezaConnect.getSerialNumber()));
                                fileDescriptorData.put("Appname", getResources().getString(R.string.app_name));
                                d_2.a("Device Opened", fileDescriptorData);

                                // mivezaConnectOpenFD succeeded, so was able to read the device's
                                // firmware version - verify that was successful:
                                if(mivezaConnect.getFirmwareVersion().equals("0:0:0:0")) {
                                    // Failed - so close the device we've just opened:
                                    state = ConnectionState.DISCONNECTING;
                                    sendStateMessage(AppEvent.MIVEZA_STATE_UPDATE);
                                    mivezaConnect.mivezaConnectClose();
                                    state = ConnectionState.NOT_CONNECTED;
                                    sendStateMessage(AppEvent.MIVEZA_STATE_UPDATE);
                                    progress = 0;
                                    sendStateMessage(AppEvent.PROGRESS_UPDATE);

                                    // Get the extended error code:
                                    int errorCode = mivezaConnect.getErrorCode();

                                    // This report adds the descriptor and the native error code,
                                    // formatted in hex.
                                    Map<String,String> zeroFirmwareVersionData = new HashMap<>();
                                    zeroFirmwareVersionData.put("Product Id", String.format("%d", getUsbHelper().productId));
                                    zeroFirmwareVersionData.put("Android Version", Build.VERSION.RELEASE);
                                    String zeroModelDetails = Build.MANUFACTURER + "::" + Build.MODEL;
                                    zeroFirmwareVersionData.put("Android Model", zeroModelDetails);
                                    zeroFirmwareVersionData.put("File Descriptor", String.format("%d", getUsbHelper().fd));
                                    zeroFirmwareVersionData.put("Extended Error Code", String.format("0x%X", errorCode));
                                    d_2.a("Open Device Zero FW", zeroFirmwareVersionData);

                                    sendStateMessage(AppEvent.CONNECTION_ERROR);
                                }
                                else {
                                    // Get the device's product-id:
                                    int pid = usbHelper.productId;

                                    // Get the device's firmware-version:
                                    String fw = mivezaConnect.getFirmwareVersion();

                                    // The flags depend on the product id and the exact firmware
                                    // string. preReadRequired runs mivezaConnectPreRead before the
                                    // read, and readLogEnabled gates the read itself. rawLogFlag
                                    // is passed to the read and also gates MivezaRouter.logRawUsb(this) after a
                                    // success, a detach during download and reportError. Unknown
                                    // ids take the outer default, with all three flags true.
                                    switch(pid) {
                                        case 0x10:
                                            // Firmware strings are matched by exact string
                                            // equality, so any unlisted string falls to default.
                                            switch(fw) {
                                                case "2:5:7:0":
                                                    preReadRequired = false;
                                                    readLogEnabled = true;
                                                    rawLogFlag = false;
                                                    break;
                                                default:
                                                    // For 0x10, only the one listed firmware turns raw
                                                    // logging off.
                                                    rawLogFlag = true;
                                                    preReadRequired = false;
                                                    readLogEnabled = true;
                                                    break;
                                            }
                                            break;
                                        case 0x19:
                                        case 0x1A:
                                        case 0x1D:
                                            switch(fw) {
                                                case "1:0:3":
                                                case "1:5:16:0":
                                                case "2:0:7:0":
                                                case "2:0:9:0":
                                                case "2:0:11:0":
                                                case "2:0:16:0":
                                                    preReadRequired = false;
                                                    readLogEnabled = true;
                                                    rawLogFlag = false;
                                                    break;
                                                case "1:0:12:0": // raw log only
                                                    preReadRequired = false;
                                                    readLogEnabled = false;
                                                    rawLogFlag = true;
                                                    break;
                                                default:
                                                    preReadRequired = false;
                                                    readLogEnabled = true;
                                                    rawLogFlag = true;
                                                    break;
                                            }
                                            break;
                                        case 0x1B:
                                        case 0x1C:
                                        case 0x1E:
                                            switch(fw) {
                                                case "1:0:37:0":
                                                case "1:0:46:0":
                                                case "1:0:49:0":
                                                    preReadRequired = false;
                                                    readLogEnabled = true;
                                                    rawLogFlag = false;
                                                    break;
                                                case "2:4:17:0":
                                                case "2:4:1:0":
                                                    // These two firmware strings are the only ones under
                                                    // these three ids that need a pre-read.
                                                    preReadRequired = true;
                                                    readLogEnabled = true;
                                                    rawLogFlag = false;
                                                    break;
                                                case "2:0:4:0":
                                                case "2:2:16:0":
                                                    preReadRequired = false;
                                                    readLogEnabled = true;
                                                    rawLogFlag = false;
                                                    break;
                                                // These listed strings share the default branch, so
                                                // they get the same flags as any unlisted firmware.
                                                case "1:0:16:0":
                                                case "2:0:45:0":
                                                case "1:5:25:0":
                                                case "1:5:44:0":
                                                default:
                                                    preReadRequired = false;
                                                    readLogEnabled = true;
                                                    rawLogFlag = true;
                                                    break;
                                            }
                                            break;
                                        case 0x2C:
                                            // Every 0x2C firmware needs a pre-read. Only
                                            // "1:1:22:0" turns raw logging off.
                                            switch(fw) {
                                                case "1:1:22:0":
                                                    preReadRequired = true;
                                                    readLogEnabled = true;
                                                    rawLogFlag = false;
                                                    break;
                                                case "1:0:0:0":
                                                case "1:0:27:0":
                                                case "1:0:31:0":
                                                default:
                                                    preReadRequired = true;
                                                    readLogEnabled = true;
                                                    rawLogFlag = true;
                                                    break;
                                            }
                                            break;
                                        case 0x2B:
                                        case 0x2D:
                                            // 0x2B and 0x2D always need a pre-read. Only the two
                                            // strings in the first group turn raw logging off.
                                            switch(fw) {
                                                case "2:0:18:0":
                                                case "2:0:22:0":
                                                    preReadRequired = true;
                                                    readLogEnabled = true;
                                                    rawLogFlag = false;
                                                    break;
                                                case "1:0:4:0":
                                                case "1:5:4:0":
                                                case "1:0:12:0":
                                                case "2:0:5:0":
                                                case "2:0:12:0":
                                                default:
                                                    preReadRequired = true;
                                                    readLogEnabled = true;
                                                    rawLogFlag = true;
                                                    break;
                                            }
                                            break;
                                        default:
                                            preReadRequired = true;
                                            readLogEnabled = true;
                                            rawLogFlag = true;
                                            break;
                                    }

                                    // Only pids 0x19, 0x1A and 0x1D on firmware 1:0:12:0 set this
                                    // to false. No read is then started, and the watch is
                                    // closed again.
                                    if(readLogEnabled) {

                                        // Progress 10 marks the start of the read, and
                                        // updateProgress raises it from here.
                                        state = ConnectionState.DOWNLOADING_LOGS;
                                        sendStateMessage(AppEvent.MIVEZA_STATE_UPDATE);
                                        progress = 10;
                                        sendStateMessage(AppEvent.PROGRESS_UPDATE);

                                        // The pre-read always runs before mivezaConnectReadLog, and
                                        // its result is not checked.
                                        if(preReadRequired) {
                                            mivezaConnect.mivezaConnectPreRead();

                                            // Recorded under "Pre-Read" after the pre-read has
                                            // run, with the version strings read again.
                                            Map<String,String> preReadData = new HashMap<>();
                                            preReadData.put("Product Id", String.format("%d", getUsbHelper().productId));
                                            preReadData.put("Version Info",
                                                    String.format("fw:%s hw:%s %s",
                                                            mivezaConnect.getFirmwareVersion(),
                                                            mivezaConnect.getHardwareVersion(),
                                                            mivezaConnect.getSerialNumber()));
                                            preReadData.put("Appname", getResources().getString(R.string.app_name));
                                            d_2.a("Pre-Read", preReadData);
                                        }

                                        // Uses the same preference keys and defaults as the
                                        // re-read in CONNECTED.
                                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                                        boolean gpxLaps = prefs.getBoolean("gpx_laps_waypoints", false);
                                        boolean gpxCluetrustLaps = prefs.getBoolean("gpx_cluetrust_laps", false);
                                        boolean fitLaps = prefs.getBoolean("fit_laps", false);
                                        boolean readLogSuccess = mivezaConnect.mivezaConnectReadLog(headerDirectory, logDirectory, false, usbHelper.isSupported, gpxLaps, gpxCluetrustLaps, fitLaps, rawLogFlag);


                                        // As in the CONNECTED case, the result is handed on as a
                                        // new event on its own thread.
                                        if(readLogSuccess) {
                                            runEventAsync(UsbEvent.READ_LOG_SUCCESS);
                                        } else {
                                            runEventAsync(UsbEvent.READ_LOG_FAIL);
                                        }
                                    }
                                    else {
                                        // With the read disabled, the device is closed at once and
                                        // the state returns to NOT_CONNECTED. No error event is
                                        // sent, so the client sees only a plain disconnect.
                                        state = ConnectionState.DISCONNECTING;
                                        sendStateMessage(AppEvent.MIVEZA_STATE_UPDATE);
                                        mivezaConnect.mivezaConnectClose();
                                        state = ConnectionState.NOT_CONNECTED;
                                        sendStateMessage(AppEvent.MIVEZA_STATE_UPDATE);
                                        progress = 0;
                                        sendStateMessage(AppEvent.PROGRESS_UPDATE);
                                    }
                                }
                            } else {
                                // mivezaConnectOpenFD failed. DISCONNECTING is announced before
                                // mivezaConnectClose, and NOT_CONNECTED is announced after it. The
                                // error code is read after the close.
                                state = ConnectionState.DISCONNECTING;
                                sendStateMessage(AppEvent.MIVEZA_STATE_UPDATE);
                                mivezaConnect.mivezaConnectClose();
                                state = ConnectionState.NOT_CONNECTED;
                                sendStateMessage(AppEvent.MIVEZA_STATE_UPDATE);
                                progress = 0;
                                sendStateMessage(AppEvent.PROGRESS_UPDATE);

                                int errorCode = mivezaConnect.getErrorCode();

                                // This report also records the descriptor that the native open
                                // rejected.
                                Map<String,String> failedOpenFileDescriptorData = new HashMap<String,String>();
                                failedOpenFileDescriptorData.put("Product Id", String.format("%d", getUsbHelper().productId));
                                failedOpenFileDescriptorData.put("Android Version", Build.VERSION.RELEASE);
                                failedOpenFileDescriptorData.put("File Descriptor", String.format("%d", getUsbHelper().fd));
                                String failedOpenModelDetails = Build.MANUFACTURER + "::" + Build.MODEL;
                                failedOpenFileDescriptorData.put("Android Model", failedOpenModelDetails);
                                failedOpenFileDescriptorData.put("Extended Error Code", String.format("0x%X", errorCode));
                                d_2.a("Open Device Failed", failedOpenFileDescriptorData);
                            }
                        }
                        else {
                            // openDevice returned null, so nothing was opened and no native close
                            // is made. CONNECTION_ERROR follows the state and progress reset.
                            state = ConnectionState.NOT_CONNECTED;
                            sendStateMessage(AppEvent.MIVEZA_STATE_UPDATE);
                            progress = 0;
                            sendStateMessage(AppEvent.PROGRESS_UPDATE);
                            sendStateMessage(AppEvent.CONNECTION_ERROR);

                            Map<String,String> getFileDescriptorFailureData = new HashMap<String,String>();
                            getFileDescriptorFailureData.put("Product Id", String.format("%d", getUsbHelper().productId));
                            getFileDescriptorFailureData.put("Android Version", Build.VERSION.RELEASE);
                            String getFileDescriptorFailureModelDetails = Build.MANUFACTURER + "::" + Build.MODEL;
                            getFileDescriptorFailureData.put("Android Model", getFileDescriptorFailureModelDetails);
                            d_2.a("Get File Descriptor Failed", getFileDescriptorFailureData);
                        }
                        break;
                    // A grant in any other state is reported as unhandled.
                    default:
                        MivezaRouter.logUnhandledEvent(this, event);
                        break;
                }
                break;
            case PERMISSION_DENIED:
                switch(state) {
                    // A denial returns the state to NOT_CONNECTED and resets progress, without an
                    // error event.
                    case WAITING_FOR_PERMISSION:
                        state = ConnectionState.NOT_CONNECTED;
                        sendStateMessage(AppEvent.MIVEZA_STATE_UPDATE);
                        progress = 0;
                        sendStateMessage(AppEvent.PROGRESS_UPDATE);
                        break;
                    default:
                        MivezaRouter.logUnhandledEvent(this, event);
                        break;
                }
                break;
            // The watch was unplugged. The cleanup depends on how far the connection had got.
            case USB_DISCONNECTED:
                switch(state) {
                    // Nothing has been opened yet, so no native close is needed.
                    case ENUMERATING:
                    case WAITING_FOR_PERMISSION:
                        state = ConnectionState.NOT_CONNECTED;
                        sendStateMessage(AppEvent.MIVEZA_STATE_UPDATE);
                        progress = 0;
                        sendStateMessage(AppEvent.PROGRESS_UPDATE);
                        break;
                    // The native open may be under way, so the device is closed before the reset
                    // and a failure is logged.
                    case CONNECTING:
                        state = ConnectionState.DISCONNECTING;
                        sendStateMessage(AppEvent.MIVEZA_STATE_UPDATE);
                        mivezaConnect.mivezaConnectClose();
                        state = ConnectionState.NOT_CONNECTED;
                        sendStateMessage(AppEvent.MIVEZA_STATE_UPDATE);
                        progress = 0;
                        sendStateMessage(AppEvent.PROGRESS_UPDATE);
                        MivezaRouter.logFailure(this);
                        break;
                    // The router calls are wrapped, so an exception from them cannot escape the
                    // event thread after the state has already been reset.
                    case DOWNLOADING_LOGS:
                        state = ConnectionState.DISCONNECTING;
                        sendStateMessage(AppEvent.MIVEZA_STATE_UPDATE);
                        mivezaConnect.mivezaConnectClose();
                        state = ConnectionState.NOT_CONNECTED;
                        sendStateMessage(AppEvent.MIVEZA_STATE_UPDATE);
                        progress = 0;
                        sendStateMessage(AppEvent.PROGRESS_UPDATE);

                        try {
                            MivezaRouter.logFailure(this);
                            if(rawLogFlag) {
                                MivezaRouter.logRawUsb(this);
                            }
                        }
                        catch(Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    // A detach after a finished download closes the device and resets the state.
                    // Progress is left as it is, and no failure is logged.
                    case CONNECTED:
                        state = ConnectionState.DISCONNECTING;
                        sendStateMessage(AppEvent.MIVEZA_STATE_UPDATE);
                        mivezaConnect.mivezaConnectClose();
                        state = ConnectionState.NOT_CONNECTED;
                        sendStateMessage(AppEvent.MIVEZA_STATE_UPDATE);
                        break;
                    default:
                        MivezaRouter.logUnhandledEvent(this, event);
                        break;
                }
                break;
            // After the client supplies a model name, permission is requested directly. The ten-id
            // product check used during enumeration is not applied here.
            case INPUT_DEVICE_NAME_SUCCESS:
                switch(state) {
                    case ENUMERATING:
                        if(usbHelper.requestUsbPermission()) {
                            state = ConnectionState.WAITING_FOR_PERMISSION;
                            progress = 2;
                            sendStateMessage(AppEvent.PROGRESS_UPDATE);
                            sendStateMessage(AppEvent.MIVEZA_STATE_UPDATE);
                        }
                        else {
                            state = ConnectionState.NOT_CONNECTED;
                            sendStateMessage(AppEvent.MIVEZA_STATE_UPDATE);
                            sendStateMessage(AppEvent.CONNECTION_ERROR);
                        }
                        break;
                    default:
                        MivezaRouter.logUnhandledEvent(this, event);
                        break;
                }
                break;
            case INPUT_DEVICE_NAME_FAILURE:
                switch(state) {
                    // Cancelling the model name abandons enumeration. A timer still scheduled then
                    // arrives in NOT_CONNECTED and is ignored.
                    case ENUMERATING:
                        state = ConnectionState.NOT_CONNECTED;
                        sendStateMessage(AppEvent.MIVEZA_STATE_UPDATE);
                        break;
                    default:
                        MivezaRouter.logUnhandledEvent(this, event);
                        break;
                }
                break;
            // After a successful read the device stays open in CONNECTED, so a later SYNC_REQUEST
            // can read again.
            case READ_LOG_SUCCESS:
                switch(state) {
                    case DOWNLOADING_LOGS:
                        state = ConnectionState.CONNECTED;
                        sendStateMessage(AppEvent.MIVEZA_STATE_UPDATE);
                        progress = 100;
                        sendStateMessage(AppEvent.PROGRESS_UPDATE);

                        Map<String,String> readLogSuccessData = new HashMap<>();
                        readLogSuccessData.put("Product Id", String.format("%d", getUsbHelper().productId));
                        readLogSuccessData.put("Android Version", Build.VERSION.RELEASE);
                        String readLogSuccessModelDetails = Build.MANUFACTURER + "::" + Build.MODEL;
                        readLogSuccessData.put("Android Model", readLogSuccessModelDetails);
                        readLogSuccessData.put("Version Info",
                                String.format("fw:%s hw:%s %s",
                                        mivezaConnect.getFirmwareVersion(),
                                        mivezaConnect.getHardwareVersion(),
                                        mivezaConnect.getSerialNumber()));
                        d_2.a("Read Log Succeeded", readLogSuccessData);

                        if(rawLogFlag) {
                            MivezaRouter.logRawUsb(this);
                        }

                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                        // download_count is not written in this class.
                        int downloadCount = prefs.getInt("download_count", 0);
                        int lastDownloadCount = prefs.getInt("last_download_count", 0);
                        int successfulSyncCount = prefs.getInt("successful_sync_count", 0);

                        // A sync is counted only when download_count has grown since
                        // last_download_count. For example, a download_count of 7 with a last
                        // count of 5 sets the last count to 7 and raises successful_sync_count. A
                        // later sync with download_count still 7 changes nothing.
                        if(downloadCount > lastDownloadCount) {
                            lastDownloadCount = downloadCount;
                            successfulSyncCount++;

                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putInt("last_download_count", lastDownloadCount);
                            editor.putInt("successful_sync_count", successfulSyncCount);
                            editor.apply();
                        }

                        boolean ratingDialogCompleted = prefs.getBoolean("rating_dialog_completed", false);

                        // The rating dialog is requested on the 6th and 10th counted syncs until
                        // rating_dialog_completed is true. The check runs even when no count
                        // changed, so a sync that adds nothing while the count is 6 sends it
                        // again.
                        if(!ratingDialogCompleted && (successfulSyncCount == 6 || successfulSyncCount == 10)) {
                            sendStateMessage(AppEvent.SHOW_RATING_DIALOG);
                        }
                        break;
                    default:
                        MivezaRouter.logUnhandledEvent(this, event);
                        break;
                }
                break;
            // A failed read closes the device first. The error code and diagnostics are read after
            // the close.
            case READ_LOG_FAIL:
                switch(state) {
                    case DOWNLOADING_LOGS:
                        state = ConnectionState.DISCONNECTING;
                        sendStateMessage(AppEvent.MIVEZA_STATE_UPDATE);
                        mivezaConnect.mivezaConnectClose();
                        state = ConnectionState.NOT_CONNECTED;
                        sendStateMessage(AppEvent.MIVEZA_STATE_UPDATE);
                        progress = 0;
                        sendStateMessage(AppEvent.PROGRESS_UPDATE);

                        int errorCode = mivezaConnect.getErrorCode();

                        Map<String,String> readLogFailureData = new HashMap<>();
                        readLogFailureData.put("Product Id", String.format("%d", getUsbHelper().productId));
                        readLogFailureData.put("Android Version", Build.VERSION.RELEASE);
                        String readLogFailureModelDetails = Build.MANUFACTURER + "::" + Build.MODEL;
                        readLogFailureData.put("Android Model", readLogFailureModelDetails);
                        readLogFailureData.put("Extended Error Code", String.format("0x%X", errorCode));
                        readLogFailureData.put("Version Info",
                                String.format("fw:%s hw:%s %s",
                                        mivezaConnect.getFirmwareVersion(),
                                        mivezaConnect.getHardwareVersion(),
                                        mivezaConnect.getSerialNumber()));
                        // Diagnostics1 holds the whole string, Diagnostics2 the part from index
                        // 255 and Diagnostics3 the part from index 510. A 600-character string
                        // gives parts of 600, 345 and 90 characters. A string of 255 characters or
                        // fewer leaves the last two empty.
                        String diagnostics = mivezaConnect.getDiagnostics();
                        readLogFailureData.put("Diagnostics1", diagnostics);
                        readLogFailureData.put("Diagnostics2", diagnostics.length() > 255 ? diagnostics.substring(255) : "");
                        readLogFailureData.put("Diagnostics3", diagnostics.length() > 510 ? diagnostics.substring(510) : "");
                        d_2.a("Read Log Failed", readLogFailureData);
                        break;
                    default:
                        MivezaRouter.logUnhandledEvent(this, event);
                        break;
                }
                break;
            // In any state, this replays progress and state to the Messenger that ServiceHandler
            // has just stored, so a newly registered client catches up.
            case REGISTER_ACTIVITY:
                sendStateMessage(AppEvent.PROGRESS_UPDATE);
                sendStateMessage(AppEvent.MIVEZA_STATE_UPDATE);
                break;
            case STOP:
                switch(state) {
                    // No device is open, so the service resets, unregisters its receivers and
                    // stops itself. onDestroy then cancels the timer, which discards any retry
                    // tick still scheduled.
                    case NOT_CONNECTED:
                    case ENUMERATING:
                    case WAITING_FOR_PERMISSION:
                        state = ConnectionState.NOT_CONNECTED;
                        sendStateMessage(AppEvent.MIVEZA_STATE_UPDATE);
                        progress = 0;
                        sendStateMessage(AppEvent.PROGRESS_UPDATE);
                        usbHelper.unregisterReceivers();

                        this.stopSelf();
                        break;
                    // The open device is closed before the service stops.
                    case CONNECTED:
                        state = ConnectionState.DISCONNECTING;
                        sendStateMessage(AppEvent.MIVEZA_STATE_UPDATE);
                        mivezaConnect.mivezaConnectClose();
                        state = ConnectionState.NOT_CONNECTED;
                        sendStateMessage(AppEvent.MIVEZA_STATE_UPDATE);

                        usbHelper.unregisterReceivers();
                        this.stopSelf();
                        break;
                    // A STOP during opening, reading or closing is dropped, not deferred, so the
                    // client must send it again later.
                    case CONNECTING:
                    case DOWNLOADING_LOGS:
                    case DISCONNECTING:
                        break;
                    default:
                        MivezaRouter.logUnhandledEvent(this, event);
                        break;
                }
                break;
            default:
                MivezaRouter.logUnhandledEvent(this, event);
                break;
        }
    }

    public void updateProgress(int completedPercentage) {
        // A zero report while progress is below 30 advances the bar by 3. Starting from 10, zero
        // reports give 13, 16 and so on up to 31. At 31 they fall to the else branch, where 0 does
        // not exceed 31, so the bar holds.
        if(completedPercentage == 0 && progress < 30) {
            // No progress reported yet: advance the bar a little
            progress += 3;
        }
        else {
            // Scales the reported percentage to 0–95 with integer division: 50 gives 47 and 100
            // gives 95. The result only ever raises progress, and the final 100 is set by
            // READ_LOG_SUCCESS.
            int adjustedProgress = completedPercentage * 95 / 100;
            if(adjustedProgress > progress) {
                progress = adjustedProgress;
            }
        }
        // Sent even when progress did not change.
        sendStateMessage(AppEvent.PROGRESS_UPDATE);
    }

    /**
     * Records version information for a saved header, attaches the header JSON for some product
     * ids, then passes the path to the application.
     */
    public void saveHeader(String pathOfHeaderJson) {
        Map<String,String> saveHeaderData = new HashMap<>();
        saveHeaderData.put("Product Id", String.format("%d", getUsbHelper().productId));
        saveHeaderData.put("Version Info",
                String.format("fw:%s hw:%s %s",
                        mivezaConnect.getFirmwareVersion(),
                        mivezaConnect.getHardwareVersion(),
                        mivezaConnect.getSerialNumber()));

        // Only these six product ids attach the header JSON. The other ids send version
        // information only.
        if(getUsbHelper().productId == 0x1B || getUsbHelper().productId == 0x1C || getUsbHelper().productId == 0x1E || getUsbHelper().productId == 0x2C || getUsbHelper().productId == 0x2B || getUsbHelper().productId == 0x2D) {
            try {
                File headerFile = new File(pathOfHeaderJson);
                FileInputStream headerFileStream = new FileInputStream(headerFile);

                // The whole file is read into a buffer sized by File.length and decoded as UTF-8.
                byte[] data = new byte[(int) headerFile.length()];
                headerFileStream.read(data);
                headerFileStream.close();
                String extractedHeaderJson = new String(data, "UTF-8");

                saveHeaderData.put("JSONHeader", extractedHeaderJson);
                // The same pattern of overlapping tails as the diagnostics split, taken from
                // indexes 255, 510 and 765. For example, a 900-character header gives tails of
                // 645, 390 and 135 characters.
                saveHeaderData.put("JSONHeader2", extractedHeaderJson.length() > 255 ? extractedHeaderJson.substring(255) : "");
                saveHeaderData.put("JSONHeader3", extractedHeaderJson.length() > 510 ? extractedHeaderJson.substring(510) : "");
                saveHeaderData.put("JSONHeader4", extractedHeaderJson.length() > 765 ? extractedHeaderJson.substring(765) : "");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Recorded before the file is handed to the application.
        d_2.a("Header Saved", saveHeaderData);

        ((UpdaterApplication)(this.getApplication())).handleDownloadedFile(pathOfHeaderJson);
    }

    /**
     * Records the product id, the device details, the current state name and the native error code
     * in hex under "Report Error".
     */
    public void reportError(String error) {

        Map<String,String> debugData = new HashMap<>();
        debugData.put("Product Id", String.format("%d", getUsbHelper().productId));
        debugData.put("Android Version", Build.VERSION.RELEASE);
        String model = Build.MANUFACTURER + "::" + Build.MODEL;
        debugData.put("Android Model", model);
        debugData.put("Miveza State", getState().toString());
        debugData.put("Extended Error Code", String.format("0x%X", this.mivezaConnect.getErrorCode()));
        d_2.a("Report Error", debugData);

        // The raw USB log is sent only when the flags chosen at open time enabled raw logging.
        if(rawLogFlag) {
            MivezaRouter.logRawUsb(this);
        }

    }

    /**
     * Produces exactly the same report as reportError.
     */
    public void reportFailure(String reason) {
        reportError(reason);
    }

    /**
     * File.length returns 0 for a missing file, so a recorded size of 0 can also mean that the
     * path does not exist.
     */
    public void reportLogSaved(String pathOfLog) {
        Map<String,String> map = new HashMap<>();
        map.put("Product Id", String.format("%d", getUsbHelper().productId));
        map.put("Pathname", pathOfLog);
        File f = new File(pathOfLog);
        map.put("File size", Long.toString(f.length()));
        map.put("Version Info",
                String.format("fw:%s hw:%s %s",
                        mivezaConnect.getFirmwareVersion(),
                        mivezaConnect.getHardwareVersion(),
                        mivezaConnect.getSerialNumber()));
        d_2.a("Log Saved", map);
    }
}
