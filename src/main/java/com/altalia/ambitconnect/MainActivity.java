/*
 * Runs the main screen of an app that talks to a USB device through MivezaConnectUSBService.
 * onCreate starts that service and creates a MainServiceConnection. onStart and onStop bind and
 * unbind it, and sendCommand sends each UsbEvent to the service as a Message whose what is the
 * event's ordinal. Replies arrive in IncomingHandler as AppEvent ordinals; they update the shared
 * fields mivezaState, productId and progress before handleUpdate turns them into the status icon,
 * device text, progress bar, dialogs and toasts. Those three fields are kept across recreation
 * through the saved-instance bundle. onCreate also runs integrity checks and can show a blocking
 * dialog.
 */
package com.altalia.ambitconnect;

import androidx.core.graphics.drawable.DrawableCompat;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import c.b.a.d_2;

import miveza.usb.ActivityListAdapter;
import miveza.usb.AppEvent;
import miveza.usb.ConnectionState;
import miveza.usb.ExitAppListener;
import miveza.usb.DialogDismissListener;
import miveza.usb.DismissDialogCancelListener;
import miveza.usb.DismissDialogClickListener;
import miveza.usb.DismissDialogNegativeListener;
import miveza.usb.DismissDialogPositiveListener;
import miveza.usb.DismissListener;
import miveza.usb.ExclusiveCheckListener;
import miveza.usb.InputDeviceNameFailureListener;
import miveza.usb.MainServiceConnection;
import miveza.usb.MarketLinkListener;
import miveza.usb.ModelNameSubmitListener;
import miveza.usb.NoOpDialogListener;
import miveza.usb.OpenDetailsListener;
import miveza.usb.RateAppClickListener;
import miveza.usb.RatingLaterListener;
import miveza.usb.RatingNoListener;
import miveza.usb.SyncRequestListener;
import miveza.usb.TrialMarketClickListener;
import miveza.usb.UsbConnection;
import miveza.usb.UsbEvent;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

/**
 * The main activity.
 */
public class MainActivity extends UpdatableAppCompatActivity {
    /**
     * Connection state, saved in the bundle.
     */
    public ConnectionState mivezaState = ConnectionState.NOT_CONNECTED;

    /**
     * Product ID for an attached Miveza device
     */
    public int productId = 0;

    /**
     * Progress indicator
     */
    public int progress = 0;

    /**
     * Tinted and, while logs download, blinked by updateStatusView to show mivezaState.
     */
    public ImageView statusImageView;
    /**
     * The vector drawable inside statusImageView; tint and alpha are set on this object, not on
     * the view.
     */
    public VectorDrawableCompat statusDrawable;
    public TextView statusTextView;
    public TextView deviceTextView;
    public ProgressBar progressBar;
    /**
     * Wraps the workouts list held by UpdaterApplication, so the list is shared with the rest of
     * the app rather than owned by this screen.
     */
    public ActivityListAdapter logAdapter;
    /**
     * A check state that picks the filter key; ACTIVITY_LIST_UPDATE reads allButton to choose
     * between "all" and "new".
     */
    public ToggleButton allButton, newButton;
    /**
     * Built once in onCreate and only started for DOWNLOADING_LOGS; updateStatusView cancels it on
     * every call.
     */
    public AlphaAnimation blinkAnimation;
    /**
     * Created once in onCreate and kept non-null after that, so onStart and onStop always bind and
     * unbind it.
     */
    public ServiceConnection serviceConnection = null;
    /**
     * Stays null until setServiceMessenger stores one; while it is null, sendCommand drops every
     * message.
     */
    public Messenger serviceMessenger = null;
    /**
     * Attached as replyTo on each outgoing message, so the service has a Messenger to send events
     * back through.
     */
    public Messenger replyMessenger = null;

    /**
     * Static, so it holds no hidden reference to the activity; the WeakReference lets the activity
     * be collected while the handler lives on, and messages that arrive after that are ignored.
     */
    public static class IncomingHandler  extends Handler {
        public final WeakReference<MainActivity> activityRef;

        public IncomingHandler(MainActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // Null once the activity has been collected, in which case the message is dropped
            // without touching any field.
            MainActivity activity = activityRef.get();
            if(activity != null) {
                // msg.what must be a valid AppEvent ordinal; any other value throws
                // ArrayIndexOutOfBoundsException here, before the switch runs.
                AppEvent event = AppEvent.values()[msg.what];
                switch(event) {
                    case MIVEZA_STATE_UPDATE:
                        // For MIVEZA_STATE_UPDATE, arg1 is a ConnectionState ordinal and arg2 is the
                        // product id. The events below carry the product id in arg1 instead.
                        setMivezaState(activity, ConnectionState.values()[msg.arg1]);
                        // Storing both values before dispatch lets handleUpdate's
                        // MIVEZA_STATE_UPDATE branch read them through updateStatusView and
                        // updateDeviceText.
                        setProductId(activity, msg.arg2);
                        break;
                    case INPUT_MODEL_NAME:
                    case DEVICE_FW_NOT_SUPPORTED:
                    case DEVICE_NOT_SUPPORTED:
                    case UPDATE_WATCH_FIRMWARE:
                        // The dialogs for these events build their text or their d_2.a parameters
                        // from productId, so it is set before the event is passed on.
                        setProductId(activity, msg.arg1);
                        break;
                    case PROGRESS_UPDATE:
                        setProgress(activity, msg.arg1);
                        break;
                }
                // Runs for every event, including those with no case above; those events change no
                // field first.
                activity.dispatchUpdate(event);
            }
        }
    }

    /**
     * A checked change listener shared by the All and New buttons.
     */
    public final CompoundButton.OnCheckedChangeListener checkedListener = new ExclusiveCheckListener(this);

    /**
     * Restores connection details when the activity is recreated from a saved bundle.
     * @param savedInstanceState Information about the state of the activity when it was paused
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Null on a first launch, when the field defaults stay in place: NOT_CONNECTED, 0 and 0.
        if(savedInstanceState != null) {
            productId = savedInstanceState.getInt("PRODUCT_ID");
            // The key and type match what onSaveInstanceState writes with putSerializable.
            mivezaState = (ConnectionState) savedInstanceState.getSerializable("MIVEZA_STATE");
            progress = savedInstanceState.getInt("PROGRESS");
        }
        // Every findViewById below needs this layout to be set first.
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar); // retrieve the toolbar defined in XML
        setSupportActionBar(toolbar);
        statusImageView = (ImageView) findViewById(R.id.statusImageView);
        // A tap on the status icon goes to SyncRequestListener, which is given this activity.
        statusImageView.setOnClickListener(new SyncRequestListener(this));
        statusDrawable = VectorDrawableCompat.create(getResources(), R.drawable.ic_watch, null);
        statusImageView.setImageDrawable(statusDrawable);
        statusTextView = (TextView) findViewById(R.id.textViewStatus);
        deviceTextView = (TextView) findViewById(R.id.textViewDevice);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        ListView listView = (ListView) findViewById(R.id.logListView);
        // The cast requires the application class to be UpdaterApplication; any other application
        // class throws ClassCastException here.
        logAdapter = new ActivityListAdapter(this, ((UpdaterApplication) getApplication()).workouts);
        listView.setAdapter(logAdapter);
        listView.setOnItemClickListener(new OpenDetailsListener(this));
        allButton = findViewById(R.id.btn_all);
        newButton = findViewById(R.id.btn_new);
        // One listener instance serves both toggle buttons.
        allButton.setOnCheckedChangeListener(checkedListener);
        newButton.setOnCheckedChangeListener(checkedListener);
        // Fades from full to half opacity over 1000 ms and back again, since REVERSE mode plays
        // every other repeat backwards, so one full pulse takes 2 s and repeats until cancelled.
        blinkAnimation = new AlphaAnimation(1, .5f);
        blinkAnimation.setDuration(1000);
        blinkAnimation.setRepeatCount(Animation.INFINITE);
        blinkAnimation.setRepeatMode(Animation.REVERSE);
        // Request code 1 is the value that onRequestPermissionsResult matches.
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The request is made only when the platform says no rationale is due; otherwise
            // nothing is requested at this point.
            if(!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
            }
        }

        // Set the tamper detection to false by default
        boolean isTampered = false;
        // Each failing check below overwrites this text, so only the last failure is reported. The
        // order is signature, installer, emulator, debuggable. For example, a debuggable build on
        // an emulator from another installer reports "debuggable detected".
        String reasonString = "No tampering detected";

        // Protect against tampering
        // check if signature matches
        boolean isSignatureValid=false;
        // Any exception in here, including a missing digest algorithm, leaves isSignatureValid
        // false, which counts as tampering.
        try{
            PackageInfo packageProtect = getPackageManager().getPackageInfo(
                    getPackageName(), PackageManager.GET_SIGNATURES);
            // One matching signer is enough; the loop stops at the first digest equal to the
            // stored value.
            for (android.content.pm.Signature signature : packageProtect.signatures) {
                MessageDigest messageDigest = MessageDigest.getInstance("SHA");
                messageDigest.update(signature.toByteArray());
                // Base64.DEFAULT ends its output with a newline, which is why the constant
                // compared next ends in "\n".
                String currentSignature = Base64.encodeToString(messageDigest.digest(), Base64.DEFAULT);
                if ("5vNAT48vqbubdl8CrJkY7WZ9AbE=\n".equals(currentSignature)){
                    isSignatureValid = true;
                    break;
                }
            }

        }catch(Exception e){
            e.printStackTrace();
        }
        if (!isSignatureValid){
            isTampered = true;
            reasonString = "invalid app signature detected";
        }
        // check if installation source matches
        String installerPackageName = getPackageManager().getInstallerPackageName(getPackageName());
        // A null installer name, as on a sideloaded install, fails this check as well as any name
        // that does not begin with the given prefix.
        if (!(installerPackageName != null && installerPackageName.startsWith("com.android.vending"))){
            isTampered = true;
            reasonString = "invalid installer detected";
        }

        // Starts true, so if the reflective property lookup throws, the device is treated as an
        // emulator.
        boolean isEmulator = true;
        // check if emulator
        try{
            // Each getSystemProperty call reads the property again through reflection; the three
            // results are joined with OR.
            boolean goldfish = getSystemProperty("ro.hardware").contains("goldfish");
            boolean ranchu = getSystemProperty("ro.hardware").contains("ranchu");
            boolean sdk = getSystemProperty("ro.product.model").contains("sdk");
            isEmulator = goldfish || ranchu || sdk;
        }catch(Exception e){
            e.printStackTrace();
        }

        if(isEmulator){
            isTampered = true;
            reasonString = "emulator detected";
        }

        // Debuggability check
        boolean isDebuggable = (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
        // FLAG_DEBUGGABLE is set in ApplicationInfo.flags when the installed package is
        // debuggable.
        if (isDebuggable){
            isTampered = true;
            reasonString = "debuggable detected";
        }
        // Reporting
        if (isTampered){
            // The single "Result" entry carries the last reason chosen above.
            Map<String, String> eventParams = new HashMap<>();
            eventParams.put("Result",reasonString);
            d_2.a("Tampering Detected",eventParams);
        }
        if(isTampered) {
            AlertDialog alertDialog = new AlertDialog.Builder(this).create();
            alertDialog.setTitle(R.string.tamper_dialog_title);
            String message = getResources().getString(R.string.tamper_dialog_message);
            alertDialog.setMessage(message);
            // The only way to close the dialog, since the two calls after it stop both outside
            // taps and the back key from closing it.
            alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getResources().getString(android.R.string.ok), new DismissListener(this));
            alertDialog.setCanceledOnTouchOutside(false);
            alertDialog.setCancelable(false);
            alertDialog.show();
        }

        // Start watching for usb events in the service
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Android O on, startForegroundService must be used to start a service from this
            // activity; older releases use startService.
            Intent startIntent = new Intent(this, MivezaConnectUSBService.class);
            startForegroundService(startIntent);
        } else {
            startService(new Intent(this, MivezaConnectUSBService.class));
        }

        // The null check keeps the existing connection object if one is already set.
        if(serviceConnection == null) {
            serviceConnection = new MainServiceConnection(this);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Writes the three keys that onCreate reads back when savedInstanceState is non-null.
        super.onSaveInstanceState(outState);
        outState.putInt("PRODUCT_ID", productId);
        outState.putSerializable("MIVEZA_STATE", mivezaState);
        outState.putInt("PROGRESS", progress);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        if(serviceConnection != null) {
            // Flag 0 omits BIND_AUTO_CREATE, so the binding does not create the service; it relies
            // on the service started in onCreate.
            bindService(new Intent(this, MivezaConnectUSBService.class), serviceConnection,
                    0);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Paired with the bind in onStart, so each visible period binds exactly once.
        if(serviceConnection != null) {
            unbindService(serviceConnection);
        }
    }

    @Override
    public void onResume() {
        // Views are redrawn from the fields, which the handler may have changed while the views
        // were not refreshed.
        super.onResume();
        updateStatusView();
        updateDeviceText();
        progressBar.setProgress(progress);

        // loadNewWorkouts is called only while needsRefresh is false.
        if(!((UpdaterApplication) getApplication()).needsRefresh) {
            ((UpdaterApplication) getApplication()).loadNewWorkouts();
        }
    }

    /**
     * Attempt to stop all connections if the back button is pressed
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs after the superclass has handled the back press, so the STOP command is sent as the
        // activity finishes.
        sendCommand(UsbEvent.STOP);
    }

    @Override
    public void onRestart() {
        super.onRestart();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_toolbar, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId(); // get an identifier for the selected item
        if (id == R.id.action_settings) {
            Intent intent = new Intent(this, SettingsActivity.class); // open the page to display and update the settings
            // NEW_TASK is added to every screen this activity opens from the menu and from
            // SHOW_HELP.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            return true;
        } else if (id == R.id.action_help) {
            Intent intent = new Intent(this, HelpActivity.class); // open the help page
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /* (non-Javadoc)
     * @see androidx.fragment.app.FragmentActivity#onRequestPermissionsResult(int, java.lang.String[], int[])
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Only request code 1 is matched, the code used by the permission request in onCreate; the
        // result is read but not acted on.
        switch (requestCode) {
            case 1:  // Got WRITE_EXTERNAL_STORAGE permissions.
                if (grantResults.length > 0) {
                    int grantResult = grantResults[0];
                }
                break;
            default:
        }
    }


    /**
     * Maps mivezaState to a status string and a tint on the shared drawable, then invalidates the
     * view so it redraws. Any state not listed keeps the previous text and tint.
     */
    public final void updateStatusView() {
        // The blink is cancelled and the alpha reset first, so the dimmed, blinking look of
        // DOWNLOADING_LOGS never carries over into another state. Only DOWNLOADING_LOGS starts the animation
        // again.
        blinkAnimation.cancel();
        statusDrawable.setAlpha(255);
        switch (mivezaState) {
            case NOT_CONNECTED:
                statusTextView.setText(R.string.status_not_connected);
                // A null tint list removes the tint, so NOT_CONNECTED shows the drawable's own
                // colours.
                statusDrawable.setTintList(null);
                statusImageView.invalidate();
                break;
            case ENUMERATING:
                statusTextView.setText(R.string.status_enumerating);
                // The amber shades deepen from 100 through 200 and 300 to A700 as the connection
                // moves from enumerating to downloading.
                DrawableCompat.setTint(statusDrawable, ContextCompat.getColor(this, R.color.md_amber_100));
                statusImageView.invalidate();
                break;
            case WAITING_FOR_PERMISSION:
                statusTextView.setText(R.string.status_waiting_for_permission);
                DrawableCompat.setTint(statusDrawable, ContextCompat.getColor(this, R.color.md_amber_200));
                statusImageView.invalidate();
                break;
            case CONNECTING:
                statusTextView.setText(R.string.status_connecting);
                DrawableCompat.setTint(statusDrawable, ContextCompat.getColor(this, R.color.md_amber_300));
                statusImageView.invalidate();
                break;
            case DOWNLOADING_LOGS:
                statusTextView.setText(R.string.status_downloading_logs);
                DrawableCompat.setTint(statusDrawable, ContextCompat.getColor(this, R.color.md_amber_A700));
                statusImageView.invalidate();
                statusImageView.startAnimation(blinkAnimation);
                break;
            case CONNECTED:
                statusTextView.setText(R.string.status_connected);
                DrawableCompat.setTint(statusDrawable, ContextCompat.getColor(this, R.color.md_lime_A400));
                statusImageView.invalidate();
                break;
            case DISCONNECTING:
                statusTextView.setText(R.string.status_disconnecting);
                DrawableCompat.setTint(statusDrawable, ContextCompat.getColor(this, R.color.md_red_500));
                statusImageView.invalidate();
                break;
            default:
                break;
        }
    }

    /**
     * Shows a product name only in the four states that have a device; the other three states
     * clear the text.
     */
    public final void updateDeviceText() {
        switch (mivezaState) {
            case NOT_CONNECTED:
            case ENUMERATING:
            case DISCONNECTING:
                deviceTextView.setText("");
                break;
            case WAITING_FOR_PERMISSION:
            case CONNECTING:
            case DOWNLOADING_LOGS:
            case CONNECTED:
                // The name comes from the last product id, which the handler sets for
                // MIVEZA_STATE_UPDATE and the device-warning events.
                deviceTextView.setText(UsbConnection.productNameFor(productId));
                break;
            default:
                break;
        }
    }

    /**
     * Handles each AppEvent on the main thread. Most cases build an AlertDialog and pass an event
     * name and a parameter map to d_2.a. Events without a case do nothing.
     */
    @Override
    public void handleUpdate(AppEvent notification) {
        switch (notification) {
            case DEVICE_FW_NOT_SUPPORTED:
                // Dialogs are built from MainActivity.this, so they are tied to this activity's
                // window.
                AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this).create();
                alertDialog.setTitle(R.string.not_supported_dialog_title);
                // The product name and the resource text are joined with no separator between
                // them.
                String message = UsbConnection.productNameFor(productId) + getResources().getString(R.string.firmware_not_supported_dialog_message);
                // set the dialog message
                alertDialog.setMessage(message);
                alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getResources().getString(android.R.string.ok), new DismissDialogClickListener(this));
                alertDialog.show();
                Map<String, String> eventParams = new HashMap<>();
                eventParams.put("Product Id", String.format("%d", productId));
                d_2.a("Watch Not Supported", eventParams);
                break;
            case PROGRESS_UPDATE:
                progressBar.setProgress(progress);
                break;
            case MIVEZA_STATE_UPDATE:
                updateStatusView();
                updateDeviceText();
                break;
            case ACTIVITY_LIST_UPDATE:
                // The key is "all" when allButton is checked, else "new"; Filter.filter runs in
                // the background and publishes its result later.
                logAdapter.getFilter().filter(allButton.isChecked() ? "all" : "new");
                logAdapter.notifyDataSetChanged();
                break;
            case UPLOAD_STARTED:
                Toast.makeText(getApplicationContext(), R.string.toast_upload_started, Toast.LENGTH_SHORT).show();
                break;
            case UPLOAD_SUCCEEDED:
                Toast.makeText(getApplicationContext(), R.string.toast_upload_succeeded, Toast.LENGTH_SHORT).show();
                break;
            case UPLOAD_FAILED:
                Toast.makeText(getApplicationContext(), R.string.toast_upload_failed, Toast.LENGTH_SHORT).show();
                break;
            case AUTHORIZATION_FAILED:
                Toast.makeText(getApplicationContext(), R.string.toast_auth_failed, Toast.LENGTH_SHORT).show();
                break;
            case UPLOADER_BUSY:
                Toast.makeText(getApplicationContext(), R.string.toast_uploader_busy, Toast.LENGTH_SHORT).show();
                break;
            case LICENCE_EXPIRED:
                AlertDialog alertMessage = new AlertDialog.Builder(this).create();
                alertMessage.setTitle(R.string.license_expired_dialog_title);
                // message is the String declared in the DEVICE_FW_NOT_SUPPORTED case; all cases of
                // a switch share one scope, so it is reassigned here, not redeclared.
                message = getResources().getString(R.string.license_expired_dialog_message);
                alertMessage.setMessage(message);
                alertMessage.setButton(DialogInterface.BUTTON_NEUTRAL, getResources().getString(android.R.string.ok), new MarketLinkListener(this));
                alertMessage.show();
                Map<String, String> messageParams = new HashMap<>();
                messageParams.put("Product Id", String.format("%d", productId));
                d_2.a("Licence Expired", messageParams);
                break;
            case DEVICE_NOT_SUPPORTED:
                AlertDialog alertDialog2 = new AlertDialog.Builder(MainActivity.this).create();
                alertDialog2.setTitle(R.string.not_supported_dialog_title);
                String message2 = UsbConnection.productNameFor(productId) + getResources().getString(R.string.device_not_supported_dialog_message);
                alertDialog2.setMessage(message2);
                // ExitAppListener is given this activity.
                alertDialog2.setButton(DialogInterface.BUTTON_NEUTRAL, getResources().getString(android.R.string.ok), new ExitAppListener(this));
                alertDialog2.show();
                Map<String, String> eventParams2 = new HashMap<>();
                eventParams2.put("Product Id", String.format("%d", productId));
                eventParams2.put("Appname", getResources().getString(R.string.app_name));
                d_2.a("Watch Not Supported", eventParams2);
                break;
            case PHONE_NOT_SUPPORTED:
                AlertDialog alertDialog3 = new AlertDialog.Builder(MainActivity.this).create();
                alertDialog3.setTitle(R.string.not_supported_dialog_title);
                // Build.MANUFACTURER and Build.MODEL describe the phone the app runs on, not the
                // USB device.
                String message3 = Build.MANUFACTURER + ": " + Build.MODEL + getResources().getString(R.string.phone_not_supported_dialog_message);
                alertDialog3.setMessage(message3);
                alertDialog3.setButton(DialogInterface.BUTTON_NEUTRAL, getResources().getString(android.R.string.ok), new DismissDialogCancelListener(this));
                alertDialog3.show();
                Map<String, String> eventParams3 = new HashMap<>();
                eventParams3.put("Android Model", Build.MANUFACTURER + "::" + Build.MODEL);
                d_2.a("Phone Not Supported", eventParams3);
                break;
            case DEVICE_NOT_DETECTED:
                AlertDialog alertDialog4 = new AlertDialog.Builder(MainActivity.this).create();
                alertDialog4.setTitle(R.string.not_detected_dialog_title);
                String message4 = getResources().getString(R.string.watch_not_detected_dialog_message);
                alertDialog4.setMessage(message4);
                // The following is needed to achieve a clickable link.
                TextView messageText = new TextView(this);
                // The TextView shows a second string; the first string stays as the dialog's own
                // message above it.
                message4 = getResources().getString(R.string.watch_not_detected_dialog_message2);
                // LinkMovementMethod lets links in the HTML text be tapped.
                messageText.setMovementMethod(LinkMovementMethod.getInstance());
                // The two-argument fromHtml exists from API 24 (N) on; older releases use the
                // one-argument form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    messageText.setText(Html.fromHtml(message4, Html.FROM_HTML_MODE_LEGACY));
                } else {
                    messageText.setText(Html.fromHtml(message4));
                }
                messageText.setTextSize(16);
                messageText.setTextColor(ContextCompat.getColor(this, android.R.color.white));
                // Density turns dp into px, and the cast truncates toward zero: at 3.0 the sides
                // get 72 px and the top and bottom 15 px, and at 1.5 they get 36 and 7.
                float scale = getResources().getDisplayMetrics().density;
                int start = (int)(24*scale);
                int end = (int)(5*scale);
                alertDialog4.setView(messageText, start, end, start, end);
                alertDialog4.setButton(DialogInterface.BUTTON_NEUTRAL, getResources().getString(android.R.string.ok), new DismissDialogNegativeListener(this));
                alertDialog4.show();
                Map<String, String> eventParams4 = new HashMap<>();
                eventParams4.put("Android Model", Build.MANUFACTURER + "::" + Build.MODEL);
                d_2.a("Watch Not Detected", eventParams4);
                break;
            case SHOW_HELP:
                Intent intent = new Intent(this, HelpActivity.class); // open the help page
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                break;
            case CONNECTION_ERROR:
                AlertDialog alertDialog5 = new AlertDialog.Builder(MainActivity.this).create();
                alertDialog5.setTitle(R.string.connection_error_dialog_title);
                message = getResources().getString(R.string.connection_error_dialog_message);
                alertDialog5.setMessage(message);
                // The following is needed to achieve a clickable link.
                TextView messageTextPositive = new TextView(this);
                // message4, scale, start and end are the variables declared in the
                // DEVICE_NOT_DETECTED case, reused through the shared switch scope.
                message4 = getResources().getString(R.string.watch_not_detected_dialog_message2);
                messageTextPositive.setMovementMethod(LinkMovementMethod.getInstance());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    messageTextPositive.setText(Html.fromHtml(message4, Html.FROM_HTML_MODE_LEGACY));
                } else {
                    messageTextPositive.setText(Html.fromHtml(message4));
                }
                messageTextPositive.setTextSize(16);
                messageTextPositive.setTextColor(ContextCompat.getColor(this, android.R.color.white));
                // The same conversion as in the DEVICE_NOT_DETECTED case: 24 dp and 5 dp, so at
                // density 2.0 the padding is 48 px and 10 px.
                scale = getResources().getDisplayMetrics().density;
                start = (int)(24*scale);
                end = (int)(5*scale);
                alertDialog5.setView(messageTextPositive, start, end, start, end);
                alertDialog5.setButton(DialogInterface.BUTTON_NEUTRAL, getResources().getString(android.R.string.ok), new DismissDialogPositiveListener(this));
                alertDialog5.show();
                Map<String, String> eventParams5 = new HashMap<>();
                eventParams5.put("Android Model", Build.MANUFACTURER + "::" + Build.MODEL);
                d_2.a("Connection Error", eventParams5);
                break;
            case UPDATE_WATCH_FIRMWARE:
                AlertDialog alertDialog7 = new AlertDialog.Builder(MainActivity.this).create();
                alertDialog7.setTitle(R.string.update_watch_firmware_dialog_title);
                String message7 = getResources().getString(R.string.update_watch_firmware_dialog_message);
                alertDialog7.setMessage(message7);
                alertDialog7.setButton(DialogInterface.BUTTON_NEUTRAL, getResources().getString(android.R.string.ok), new DialogDismissListener(this));
                alertDialog7.show();
                Map<String, String> eventParams7 = new HashMap<>();
                eventParams7.put("Product Id", String.format("%d", productId));
                d_2.a("Update Watch Firmware", eventParams7);
                break;
            case DEVICE_NOT_FOUND:
                Toast.makeText(getApplicationContext(), R.string.toast_device_not_found, Toast.LENGTH_LONG).show();
                break;
            case INPUT_MODEL_NAME:
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
                // fill in the builder's parameters
                dialogBuilder.setTitle(R.string.input_model_name_dialog_title);
                dialogBuilder.setMessage(R.string.input_model_name_dialog_prompt);
                final EditText modelNameTextBox = new EditText(this);
                dialogBuilder.setView(modelNameTextBox);
                // The positive button needs a listener here so that it exists; its real behaviour
                // is set below, once the dialog is shown.
                dialogBuilder.setPositiveButton("Ok", new NoOpDialogListener(this));
                dialogBuilder.setNegativeButton(android.R.string.cancel, new InputDeviceNameFailureListener(this));
                final AlertDialog dialog = dialogBuilder.create();
                dialog.show();
                // getButton returns the button only after show, which is why the listener is set
                // after show.
                Button saveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                // A listener set straight on the Button replaces the dialog's own auto-dismiss, so
                // the dialog stays open until ModelNameSubmitListener, which is given the text box
                // and the dialog, acts.
                saveButton.setOnClickListener(new ModelNameSubmitListener(this, modelNameTextBox, dialog));
                break;
            case SHOW_RATING_DIALOG:
                // A plain Dialog with its layout built in code; each of the three buttons gets a
                // listener that is handed this dialog.
                Dialog dialog3 = new Dialog(this);
                dialog3.setTitle(getResources().getString(R.string.rating_dialog_title) + " " + getResources().getString(R.string.app_name));
                LinearLayout ll = new LinearLayout(this);
                ll.setOrientation(LinearLayout.VERTICAL);
                TextView tv = new TextView(this);
                tv.setText(R.string.rating_dialog_message);
                // setWidth and setPadding take pixels, so the width and padding do not scale with
                // screen density.
                tv.setWidth(240);
                tv.setPadding(4, 0, 4, 10);
                ll.addView(tv);
                Button b1 = new Button(this);
                b1.setText(R.string.rating_dialog_rate_button);
                b1.setOnClickListener(new RateAppClickListener(this, dialog3));
                ll.addView(b1);
                Button b2 = new Button(this);
                b2.setText(R.string.rating_dialog_later_button);
                b2.setOnClickListener(new RatingLaterListener(this, dialog3));
                ll.addView(b2);
                Button b3 = new Button(this);
                b3.setText(R.string.rating_dialog_no_button);
                b3.setOnClickListener(new RatingNoListener(this, dialog3));
                ll.addView(b3);
                dialog3.setContentView(ll);
                dialog3.show();
                break;
            case NEW_APP:
                AlertDialog alertDialog8 = new AlertDialog.Builder(MainActivity.this).create();
                alertDialog8.setTitle(R.string.new_app_dialog_title);
                String message8 = getResources().getString(R.string.new_app_dialog_message);
                alertDialog8.setMessage(message8);
                alertDialog8.setButton(DialogInterface.BUTTON_NEUTRAL, getResources().getString(android.R.string.ok), new TrialMarketClickListener(MainActivity.this));
                alertDialog8.show();
                break;
            default:
                break;
        }
    }

    // Static accessors used by the listeners and the handler
    public static void sendCommandFor(MainActivity activity, UsbEvent command) {
        // Gives listener classes a static way into sendCommand.
        activity.sendCommand(command);
    }

    /**
     * Each setter below stores its argument on the given activity and returns that same argument
     * unchanged.
     */
    public static Messenger setReplyMessenger(MainActivity activity, Messenger messenger) {
        activity.replyMessenger = messenger;
        return messenger;
    }

    public static ToggleButton getNewButton(MainActivity activity) {
        return activity.newButton;
    }

    public static int getProductId(MainActivity activity) {
        return activity.productId;
    }

    public static ActivityListAdapter getLogAdapter(MainActivity activity) {
        return activity.logAdapter;
    }

    public static ToggleButton getAllButton(MainActivity activity) {
        return activity.allButton;
    }

    public static Messenger setServiceMessenger(MainActivity activity, Messenger messenger) {
        activity.serviceMessenger = messenger;
        return messenger;
    }

    /**
     * Only the field changes; the bar is redrawn when PROGRESS_UPDATE reaches handleUpdate or on
     * the next onResume.
     */
    public static int setProgress(MainActivity activity, int progress) {
        activity.progress = progress;
        return progress;
    }

    public static ConnectionState setMivezaState(MainActivity activity, ConnectionState state) {
        activity.mivezaState = state;
        return state;
    }

    public static int setProductId(MainActivity activity, int productId) {
        activity.productId = productId;
        return productId;
    }

    /**
     * Sends one UsbEvent to the bound service. what is the ordinal, so the order of UsbEvent must
     * match what the service expects.
     */
    public final void sendCommand(UsbEvent command) {
        int commandValue = command.ordinal();
        Message message = Message.obtain(null, commandValue);
        // Can be null until setReplyMessenger has been called; the message is still sent.
        message.replyTo = replyMessenger;
        // Include data if syncing
        if (command == UsbEvent.SYNC_REQUEST) {
            // Only SYNC_REQUEST carries data: the workout and upload directories from
            // UpdaterApplication, under the keys headerDirectory and logDirectory.
            Bundle bundle = new Bundle();
            bundle.putString("headerDirectory",((UpdaterApplication) getApplication()).getWorkoutDirectory());
            bundle.putString("logDirectory",((UpdaterApplication) getApplication()).getUploadDirectory());
            message.setData(bundle);
        }
        try {
            // With no service messenger the command is dropped silently; it is not queued for
            // later.
            if (serviceMessenger != null) {
                serviceMessenger.send(message);
            }
        } catch (RemoteException e) {
            // A RemoteException is printed and the command is lost.
            e.printStackTrace();
        }
    }

    /**
     * Reads a system property through reflection on android.os.SystemProperties, a class not part
     * of the public SDK; every reflection failure reaches the caller as a checked exception.
     */
    public static String getSystemProperty(String name) throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        Class systemPropertyClazz = Class.forName("android.os.SystemProperties");
        // get is static, so the receiver passed to invoke is ignored; the class object is passed
        // in its place.
        return (String) systemPropertyClazz.getMethod("get",String.class).invoke(systemPropertyClazz, name);
    }
}
