/*
 * Keeps app-wide state for a workout-log uploader. At startup it loads JSON workout logs from app
 * storage into a sorted list. It exchanges an authorization code or a stored refresh token for an
 * access token at the strava.com token endpoint, posts FIT or GPX files to the uploads API and
 * polls their status. handleUploadEvent is a state machine over uploadState, driven by
 * UploadRequest events, and it reports outcomes to the current activity through notifyListener.
 * startUpload is where both token paths end, and it schedules polling on uploadTimer, which
 * onCreate creates. Counters and the refresh token persist in default SharedPreferences, while the
 * access token lives only in memory.
 */
package com.altalia.ambitconnect;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.preference.PreferenceManager;

import androidx.core.content.ContextCompat;

import c.b.a.d_2;
import c.b.a.f;
import c.b.b.Sb;
import c.b.b.cc;
import c.b.b.ec;
import c.b.b.fc;
import c.b.b.pd;
import miveza.analytics.MivezaRouter;
import miveza.usb.AppEvent;
import miveza.usb.JsonFileFilter;
import miveza.usb.JsonFilenameFilter;
import miveza.usb.MultipartUploader;
import miveza.usb.SecurityProviderInit;
import miveza.usb.StravaUploadChecker;
import miveza.usb.Tls12SocketFactory;
import miveza.usb.UploadRequest;
import miveza.usb.UploadRequestRunnable;
import miveza.usb.UploadResult;
import miveza.usb.UploadState;
import miveza.usb.UploadTimerTask;
import miveza.usb.WorkoutData;
import miveza.usb.WorkoutDateComparator;
import miveza.usb.WorkoutStartTimeComparator;
import miveza.usb.WorkoutSaveRunnable;
import miveza.usb.WorkoutUploadRunnable;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IllegalFormatException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Its methods are called from the UI thread and from upload worker threads, and only
 * setUpdatableActivity and notifyListener take the instance lock.
 */
public class UpdaterApplication extends Application {

  /**
   * The activity that receives notifyListener events; pendingActivity holds a second activity that
   * registered while one was still current, until the current one detaches.
   */
  public UpdatableAppCompatActivity currentActivity = null;
  public UpdatableAppCompatActivity pendingActivity = null;
  /**
   * Starts UNAUTHORIZED, so the first accepted upload request takes the refresh-token or
   * authorization path.
   */
  public UploadState uploadState = UploadState.UNAUTHORIZED;
  /**
   * Copied from pendingWorkout when an upload request is accepted, so later changes to
   * pendingWorkout don't affect the upload in progress.
   */
  public WorkoutData currentWorkout;
  public WorkoutData pendingWorkout;
  public StravaUploadChecker uploadChecker;
  /**
   * Set by setAuthCode and sent in the AUTH_CODE_RECEIVED token exchange.
   */
  public String authCode;
  /**
   * Held only in memory; filled by either token exchange and handed to MultipartUploader for the
   * upload post.
   */
  public String accessToken = null;
  /**
   * Created once in onCreate; each successful startUpload schedules a new polling task on it and
   * keeps that task in uploadTimerTask so UPLOAD_TIMER can cancel it.
   */
  public Timer uploadTimer;
  public TimerTask uploadTimerTask;
  /**
   * Remembers FIT versus GPX across the authorization round trip, because AUTH_CODE_RECEIVED
   * carries no format of its own.
   */
  public boolean fitRequested;
  /**
   * Sorted by start time when filled in onCreate, and re-sorted with WorkoutDateComparator after
   * each handleWorkout call.
   */
  public final ArrayList<WorkoutData> workouts = new ArrayList<>();
  /**
   * Set false by handleDownloadedFile when no activity is attached. loadNewWorkouts sets it true
   * unless it found a new log while no activity was attached.
   */
  public boolean needsRefresh = true;

  /**
   * Static entry point that runs handleUploadEvent synchronously on the caller's thread.
   */
  public static void processUploadEvent(UpdaterApplication application, UploadRequest uploadEvent) {
    application.handleUploadEvent(uploadEvent);
  }

  /**
   * Picks external storage when WRITE_EXTERNAL_STORAGE is granted (a check result of 0 is
   * PERMISSION_GRANTED), otherwise the app-private files folder. mkdir creates only the last
   * folder, and null is returned when the folder neither exists nor can be made.
   */
  public String getUploadDirectory() {
    File gpsDir;

    if ( ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == 0 ) {
      gpsDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), "MivezaConnect");
    } else {
      gpsDir = new File(this.getFilesDir().getAbsolutePath(), "MivezaConnect");
    }

    if( gpsDir.isDirectory() || gpsDir.mkdir() ) {
      return gpsDir.getAbsolutePath();
    } else {
      return null;
    }
  }

  public WorkoutData getPendingWorkout() {
    return pendingWorkout;
  }

  public StravaUploadChecker getUploadChecker() {
    return uploadChecker;
  }

  public WorkoutData getCurrentWorkout() {
    return currentWorkout;
  }

  /**
   * Picks up logs that appeared in the workout directory after startup. A file counts as new when
   * no listed workout has the same absolute sourceFile path. Example: the list holds a.json and
   * the folder has a.json and b.json, so only b.json is loaded and posted to the UI thread through
   * WorkoutSaveRunnable.
   */
  public void loadNewWorkouts() {
    String dirStr = getWorkoutDirectory();

    boolean allWorkoutsValid = true;

    if( dirStr != null ) {
      File dir = new File(dirStr);

      for (File f : dir.listFiles(new JsonFilenameFilter(this))) {
        if (f.isFile()) {
          boolean inList = false;

          for (WorkoutData w : workouts) {
            if (w != null) {
              if (w.sourceFile.equals(f.getAbsolutePath())) {
                inList = true;
              }
            }
          }

          if (!inList) {
            WorkoutData workout = loadWorkout(f.getAbsolutePath());
            if (workout != null) {
              if( workout.startTime != null ) {
                workout.isSaved = false;
                if (currentActivity != null) {
                  currentActivity.runOnUiThread(new WorkoutSaveRunnable(this, workout));
                } else {
                  // With no activity to post to, the log is not handed on and the workouts list is
                  // not changed here, so a later call finds it again; needsRefresh is left as it
                  // was.
                  allWorkoutsValid = false;
                }
              }
            }
          }
        }
      }
    }

    if(allWorkoutsValid) {
      needsRefresh = true;
    }
  }

  /**
   * Sets up the analytics library, creates the upload timer and fills workouts from the
   * app-private folder.
   */
  @Override
  public void onCreate() {
    super.onCreate();

    // Configure and start the analytics agent
    d_2.a_2 option = new d_2.a_2();
    // option.a is forced false before it is read into logEnabled, so the branch below sets cc.a to
    // true.
    option.a = false;
    // Each later step re-checks d_2.b() on its own before it runs.
    if( d_2.b() ) {
      boolean logEnabled = option.a;
      int logLevel = option.b;
      long continueSessionMillis = option.c;
      boolean captureUncaughtExceptions = option.d;
      boolean pulseEnabled = option.e;
      boolean includeBackgroundSessions = option.f;
      List<f> modules = option.g;

      if( d_2.b() ) {
        Sb.a().a("com.flurry.android.sdk.FlurrySessionEvent", d_2.b);
      }
      if( d_2.b() ) {
        if (logEnabled) {
          cc.a = false;
        } else {
          cc.a = true;
        }
      }
      if( d_2.b() ) {
        cc.b = logLevel;
      }
      if( d_2.b() ) {
        // Values below 5000 ms are logged as an error and not stored; for example 3000 is dropped,
        // while 10000 is stored.
        if (continueSessionMillis < 5000L) {
          cc.b(Log.ERROR, d_2.a, "Invalid time set for session resumption: ".concat(String.valueOf(continueSessionMillis)));
        } else {
          pd.a().a("ContinueSessionMillis", Long.valueOf(continueSessionMillis));
        }
      }
      if( d_2.b() ) {
        pd.a().a("CaptureUncaughtExceptions", Boolean.valueOf(captureUncaughtExceptions));
      }

      // getIdentifier returns 0 when no boolean resource of that name exists in this package, and
      // the flag then defaults to false.
      int identifier = getResources().getIdentifier("FLURRY_IS_YAHOO_APP", "bool", getPackageName());
      boolean isYahooApp;
      if (identifier != 0) {
        isYahooApp = getResources().getBoolean(identifier);
        cc.b(Log.INFO, d_2.a, "Found FLURRY_IS_YAHOO_APP resource id. Value: ".concat(String.valueOf(isYahooApp)));
      } else {
        isYahooApp = false;
      }

      if (isYahooApp) {
        pd.a().a("ProtonEnabled", Boolean.valueOf(pulseEnabled));
        if (!pulseEnabled) {
          pd.a().a("analyticsEnabled", Boolean.TRUE);
        }
      } else if (pulseEnabled) {
        cc.b(Log.WARN, d_2.a,
            "Flurry Pulse is not available anymore and the API will be removed in an upcoming release");
      }

      if( d_2.b() ) {
        pd.a().a("IncludeBackgroundSessionsInMetrics", Boolean.valueOf(includeBackgroundSessions));
      }

      // Register add-on modules that are not registered yet
      for (f module : modules) {
        fc addOn = (fc) module;
        if (addOn != null) {
          Iterator<fc> iterator = ec.c_4.iterator();
          boolean registered = false;
          while (iterator.hasNext()) {
            if (iterator.next().getClass().getSimpleName().equals(addOn.getClass().getSimpleName())) {
              registered = true;
              break;
            }
          }
          if (!registered) {
            ec.c_4.add(addOn);
          } else {
            cc.d(Log.DEBUG, ec.a, addOn + " has been register already as addOn module");
          }
        } else {
          cc.b(Log.WARN, ec.a, "Module is null, cannot register it");
        }
      }

      d_2.c_4 = "FLURRY_API_KEY";
      d_2.a(this, d_2.c_4);
    }

    // Must exist before any startUpload, since startUpload schedules polling on it.
    uploadTimer = new Timer();

    // Load logs from app storage
    String dirStr = getWorkoutDirectory();

    if( dirStr != null ) {
      File dir = new File(dirStr);

      // Unlike loadNewWorkouts, this pass uses JsonFileFilter and does no duplicate check, because
      // the list is still empty at this point.
      for (File f : dir.listFiles(new JsonFileFilter(this))) {
        if (f.isFile()) {
          WorkoutData workout = loadWorkout(f.getAbsolutePath());
          if (workout != null) {
            if( workout.startTime != null ) {
              workout.isSaved = false;
              workouts.add(workout);
            }
          }
        }
      }
      // Sorted here with WorkoutStartTimeComparator, while handleWorkout re-sorts with
      // WorkoutDateComparator.
      Collections.sort(workouts, new WorkoutStartTimeComparator(this));
    }
  }

  public void setPendingWorkout(WorkoutData pWorkout) {
    pendingWorkout = pWorkout;
  }

  public void setAuthCode(String code) {
    authCode = code;
  }

  /**
   * Tracks at most two activities. A non-null activity arriving while one is current is parked as
   * pending, and a null promotes the pending one. In any other case the argument replaces
   * currentActivity, so a null with nothing pending clears it. Example: with A current, B
   * registers and becomes pending; when null is passed for A, B becomes current.
   */
  public synchronized void setUpdatableActivity(UpdatableAppCompatActivity pActivity) {
    if( pActivity != null && currentActivity != null ) {
      pendingActivity = pActivity;
    } else if( pActivity == null && pendingActivity != null ) {
      currentActivity = pendingActivity;
      pendingActivity = null;
    } else {
      currentActivity = pActivity;
    }
  }

  /**
   * Each call starts its own thread running an UploadRequestRunnable for the event, and calls are
   * neither queued nor joined.
   */
  public void runUploadRequestAsync(final UploadRequest uploadEvent) {
    String message = "Handling upload event:" + uploadEvent;

    Thread thread = new Thread(new UploadRequestRunnable(this, uploadEvent));
    thread.start();
  }

  /**
   * Does nothing when no activity is current, so events raised while the UI is detached are
   * dropped, not queued. It shares the lock with setUpdatableActivity, so dispatch never
   * interleaves with an activity swap.
   */
  public final synchronized void notifyListener(AppEvent eventType) {
    if( currentActivity != null ) {
      currentActivity.dispatchUpdate(eventType);
    }
  }

  /**
   * Reads the whole file into one buffer sized by File.length, decodes it as UTF-8 and copies JSON
   * keys into WorkoutData fields. The opt getters return defaults for absent keys (NaN for
   * doubles, 0 for ints, empty string for strings), so a missing key never fails the load. Read
   * errors and malformed JSON are printed and give null.
   */
  public final WorkoutData loadWorkout(String filePath) {
    WorkoutData workout = new WorkoutData();
    workout.sourceFile = filePath;

    try {
      File f = new File(filePath);
      FileInputStream is = new FileInputStream(f);
      byte[] buffer = new byte[(int)f.length()];
      is.read(buffer);
      is.close();

      String jsonString = new String(buffer, "UTF-8");

      JSONObject json = new JSONObject(jsonString);

      workout.distance = json.optDouble("Duration");
      // Casting to short wraps values outside the short range; for example 40000 becomes -25536.
      workout.minHeartRate = (short) json.optInt("Ascent");
      workout.maxHeartRate = (short) json.optInt("Descent");
      workout.avgSpeed = json.optDouble("AscentTime");
      workout.maxSpeed = json.optDouble("DescentTime");
      workout.ascent = json.optDouble("SpeedAvg");
      workout.descent = json.optDouble("SpeedMax");
      workout.calories = json.optDouble("CadenceAvg");
      workout.avgCadence = json.optDouble("CadenceMax");
      workout.startHour = (short) json.optInt("HRAvg");
      workout.startMinute = (short) json.optInt("HRMax");
      workout.startSecond = (short) json.optInt("HRMin");
      workout.endHour = (short) json.optInt("AltitudeMax");
      workout.endMinute = (short) json.optInt("AltitudeMin");
      workout.activityType = json.optString("ActivityType");
      workout.activityName = json.optString("Activity");
      workout.latitude = json.optDouble("TemperatureMax");
      workout.longitude = json.optDouble("TemperatureMin");
      workout.duration = json.optInt("Distance");
      workout.altitude = json.optDouble("Energy");
      workout.startTime = json.optString("DateTime");
      workout.sampleCount = json.optInt("ProductId");
      workout.deviceName = json.optString("FirmwareVersion");

    } catch (JSONException | IllegalFormatException | IOException | NumberFormatException e) {
      e.printStackTrace();
      workout = null;
    }
    return workout;
  }

  /**
   * Always app-private, unlike getUploadDirectory; returns null if the folder can't be created.
   */
  public String getWorkoutDirectory() {
    File gpsDir = new File(this.getFilesDir().getAbsolutePath(), "MivezaConnect");

    if( gpsDir.isDirectory() || gpsDir.mkdir() ) {
      return gpsDir.getAbsolutePath();
    } else {
      return null;
    }
  }

  /**
   * Runs one step of the upload state machine and does its blocking network I/O on the calling
   * thread. Upload requests need a pendingWorkout. From UNAUTHORIZED they first refresh the access
   * token, or ask the UI to authorize when no refresh token is stored. AUTH_CODE_RECEIVED trades
   * authCode for tokens, UPLOAD_TIMER polls a running upload, and requests arriving in a busy
   * state get UPLOADER_BUSY.
   */
  public final void handleUploadEvent(UploadRequest uploadEvent) {
    String message;

    switch(uploadEvent) {
      case UPLOAD_FIT_REQUEST:
      case UPLOAD_GPX_REQUEST:
        // Upload requests
        switch(uploadState) {
          case UNAUTHORIZED:
            if( pendingWorkout != null ) {
              // Stored in the field because the authorization path resumes in AUTH_CODE_RECEIVED,
              // which reads it back.
              fitRequested = (uploadEvent == UploadRequest.UPLOAD_FIT_REQUEST);
              currentWorkout = pendingWorkout;

              ConnectivityManager connectManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
              NetworkInfo activeNetwork = connectManager.getActiveNetworkInfo();

              // This break leaves only the inner switch and skips the token request.
              if (activeNetwork == null) {
                notifyListener(AppEvent.UPLOAD_FAILED);
                break;
              }

              SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
              // An empty default means no token. The 400 branch below writes the same value back,
              // so a rejected token sends the next request to authorization.
              String refreshToken = sharedPref.getString("refresh_token", "");

              if (refreshToken == null || refreshToken.isEmpty()) {
                // The state stays UNAUTHORIZED, the only state in which AUTH_CODE_RECEIVED is
                // accepted.
                notifyListener(AppEvent.START_AUTHORIZATION);

                Map<String, String> parameters = new HashMap<>();
                parameters.put("Activity Type", getCurrentWorkout().activityType);
                parameters.put("Android Version", Build.VERSION.RELEASE);
                parameters.put("Android Model", Build.MANUFACTURER + "::" + Build.MODEL);
                d_2.a("Upload Request", parameters);

                break;
              }

              // Request a new access token if there is a refresh token available...
              boolean success = false;
              String refreshTokenUrlString = "https://www.strava.com/oauth/token";
              try {
                // Below API 22 the security provider is prepared and the connection is put on a
                // TLSv1.2 context; init with nulls uses the default key and trust managers.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
                  SecurityProviderInit.initSecurity(this);
                }

                URL refreshTokenUrlObj = new URL(refreshTokenUrlString);
                String postParameters = "client_id=STRAVA_CLIENT_ID&client_secret=STRAVA_CLIENT_SECRET&grant_type=refresh_token&refresh_token=" + refreshToken;

                HttpsURLConnection ucon = (HttpsURLConnection) refreshTokenUrlObj.openConnection();

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
                  SSLContext sslcontext = SSLContext.getInstance("TLSv1.2");
                  sslcontext.init(null, null, null);
                  SSLSocketFactory NoSSLv3Factory = new Tls12SocketFactory(sslcontext.getSocketFactory());
                  ucon.setSSLSocketFactory(NoSSLv3Factory);
                }

                ucon.setRequestMethod("POST");
                ucon.setDoOutput(true);

                DataOutputStream wr = new DataOutputStream(ucon.getOutputStream());
                wr.writeBytes(postParameters);
                wr.flush();
                wr.close();

                int responseCode = ucon.getResponseCode();

                System.out.println("Sending 'POST' request to URL : " + refreshTokenUrlObj);
                System.out.println("Response Code : " + responseCode);

                // A 400 reply clears the stored refresh token, so the next request goes to
                // authorization, and success stays false.
                if (responseCode == 400) {
                  SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit();
                  editor.putString("refresh_token", "");
                  editor.apply();
                  success = false;
                } else {
                  // Any other code reads the body. getInputStream throws IOException for error
                  // statuses, which lands in the catch as a failure.
                  BufferedReader in = new BufferedReader(new InputStreamReader(ucon.getInputStream()));
                  String inputLine;
                  StringBuilder response = new StringBuilder();
                  while ((inputLine = in.readLine()) != null) {
                    response.append(inputLine);
                  }
                  in.close();

                  message = "output:" + response.toString();

                  JSONObject responseObject = new JSONObject(response.toString());

                  // Get the access token and refresh token from the json response...
                  accessToken = responseObject.getString("access_token");

                  SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit();
                  // The reply's refresh token replaces the stored one, so the next refresh uses
                  // the newest token.
                  editor.putString("refresh_token", responseObject.getString("refresh_token"));
                  editor.apply();

                  message = "token:" + accessToken;
                  success = true;
                }

              } catch (IOException | JSONException | KeyManagementException | NoSuchAlgorithmException e) {
                success = false;
                e.printStackTrace();
              }

              // On success this branch leaves uploadState alone, and startUpload sets it to
              // UPLOADING, AUTHORIZED or UNAUTHORIZED.
              if (success) {
                startUpload(fitRequested);
              } else {
                uploadState = UploadState.UNAUTHORIZED;
                notifyListener(AppEvent.AUTHORIZATION_FAILED);
                MivezaRouter.logFailure(this);
              }
            }
            break;
          case AUTHORIZED:
            if( pendingWorkout != null ) {
              // REQUESTING_UPLOAD makes concurrent upload requests answer UPLOADER_BUSY until
              // startUpload settles the state.
              uploadState = UploadState.REQUESTING_UPLOAD;
              currentWorkout = pendingWorkout;
              startUpload(uploadEvent == UploadRequest.UPLOAD_FIT_REQUEST);
            }
            break;
          case AUTHORIZING:
          case REQUESTING_UPLOAD:
          case UPLOADING:
            notifyListener(AppEvent.UPLOADER_BUSY);
            break;
          default:
            message = "Unhandled :upload event:" + uploadEvent + ":" + uploadState;
            break;
        }
        break;
      case AUTH_CODE_RECEIVED: {
        // Authorization code received
        if( uploadState != UploadState.UNAUTHORIZED ) {
          message = "Unhandled :upload event:" + uploadEvent + ":" + uploadState;
          break;
        }

        // AUTHORIZING makes upload requests answer UPLOADER_BUSY and lets AUTHORIZATION_FAILURE
        // reset the state to UNAUTHORIZED.
        uploadState = UploadState.AUTHORIZING;

        Map<String, String> parameters = new HashMap<>();
        parameters.put("Activity Type", getCurrentWorkout().activityType);
        parameters.put("Android Version", Build.VERSION.RELEASE);
        parameters.put("Android Model", Build.MANUFACTURER + "::" + Build.MODEL);
        d_2.a("Auth Code Received", parameters);

        boolean success = false;
        String tokenUrlString = "https://www.strava.com/oauth/token";
        try {
          if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
            SecurityProviderInit.initSecurity(this);
          }

          URL obj = new URL(tokenUrlString);
          String postParameters = "client_id=STRAVA_CLIENT_ID&client_secret=STRAVA_CLIENT_SECRET&code=" + authCode + "&grant_type=authorization_code";

          HttpsURLConnection ucon = (HttpsURLConnection) obj.openConnection();

          if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
            SSLContext sslcontext = SSLContext.getInstance("TLSv1.2");
            sslcontext.init(null, null, null);
            SSLSocketFactory NoSSLv3Factory = new Tls12SocketFactory(sslcontext.getSocketFactory());
            ucon.setSSLSocketFactory(NoSSLv3Factory);
          }

          ucon.setRequestMethod("POST");
          ucon.setDoOutput(true);

          DataOutputStream wr = new DataOutputStream(ucon.getOutputStream());
          wr.writeBytes(postParameters);
          wr.flush();
          wr.close();

          int responseCode = ucon.getResponseCode();

          System.out.println("Sending 'POST' request to URL : " + obj);
          System.out.println("Response Code : " + responseCode);

          // The body is read whatever the response code is. An error status throws here and is
          // handled as a failure below.
          BufferedReader in = new BufferedReader(new InputStreamReader(ucon.getInputStream()));
          String inputLine;
          StringBuilder response = new StringBuilder();
          while ((inputLine = in.readLine()) != null) {
            response.append(inputLine);
          }
          in.close();

          message = "output:" + response.toString();

          JSONObject responseObject = new JSONObject(response.toString());

          // Get the access token, refresh token, and expiration from the json response...
          accessToken = responseObject.getString("access_token");

          SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit();
          // Only this exchange stores expires_at; the refresh path stores just the new refresh
          // token.
          editor.putInt("expires_at", responseObject.getInt("expires_at"));
          editor.putString("refresh_token", responseObject.getString("refresh_token"));
          editor.apply();

          message = "token:" + accessToken;
          success = true;
        } catch (IOException | JSONException | KeyManagementException | NoSuchAlgorithmException e2) {
          success = false;
          e2.printStackTrace();
        }

        if (success) {
          // Uses the format saved in fitRequested when the upload request went to authorization.
          startUpload(fitRequested);
        } else {
          uploadState = UploadState.UNAUTHORIZED;
          notifyListener(AppEvent.AUTHORIZATION_FAILED);
          MivezaRouter.logFailure(this);
        }

        break;
      }
      case AUTHORIZATION_FAILURE: {
        // Authorization failed
        switch(uploadState) {
          // From UNAUTHORIZED the failure is only reported; from AUTHORIZING the state is also
          // reset. Other states change nothing.
          case UNAUTHORIZED:
            notifyListener(AppEvent.UPLOAD_FAILED);
            break;
          case AUTHORIZING:
            uploadState = UploadState.UNAUTHORIZED;
            notifyListener(AppEvent.UPLOAD_FAILED);
            break;
          default:
            message = "Unhandled :upload event:" + uploadEvent + ":" + uploadState;
            break;
        }

        // This analytics event is sent in every state, including the ones the switch ignores.
        HashMap<String, String> failedParameters = new HashMap<>();
        failedParameters.put("Android Version", Build.VERSION.RELEASE);
        failedParameters.put("Android Model", Build.MANUFACTURER + "::" + Build.MODEL);
        d_2.a("Strava Authorization Failed", failedParameters);
        break;
      }
      case UPLOAD_TIMER: {
        // Upload status check
        if( uploadState != UploadState.UPLOADING ) {
          message = "Unhandled :upload event:" + uploadEvent + ":" + uploadState;
          break;
        }

        UploadResult uploadStatus = uploadChecker.checkUploadStatus();
        if( uploadStatus == UploadResult.COMPLETED ) {
          // Cancelling the task stops further ticks, while the Timer itself stays usable for later
          // uploads.
          uploadTimerTask.cancel();
          uploadState = UploadState.AUTHORIZED;
          notifyListener(AppEvent.UPLOAD_SUCCEEDED);

          SharedPreferences defSharedPref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

          // upload_count persists across launches.
          int numUploads = defSharedPref.getInt("upload_count", 0);
          numUploads++;
          SharedPreferences.Editor defEditor = defSharedPref.edit();
          defEditor.putInt("upload_count", numUploads);
          defEditor.apply();

          boolean ratingDialogCompleted = defSharedPref.getBoolean("rating_dialog_completed", false);

          // The rating prompt fires only on the 2nd, 5th and 10th successful upload, and not once
          // rating_dialog_completed is true. The non-short-circuit | gives the same result as ||
          // here.
          if (!ratingDialogCompleted &&
              (numUploads == 2 | numUploads == 5 | numUploads == 10)) {
            notifyListener(AppEvent.SHOW_RATING_DIALOG);
          }

          Map<String, String> uploadParams = new HashMap<>();
          uploadParams.put("Activity Type", getCurrentWorkout().activityType);
          uploadParams.put("Activity Subtype", getCurrentWorkout().activityName);
          uploadParams.put("Android Version", Build.VERSION.RELEASE);
          uploadParams.put("Android Model", Build.MANUFACTURER + "::" + Build.MODEL);
          uploadParams.put("Upload Count", String.format("%d", numUploads));
          uploadParams.put("Product Id", String.format("%d", getCurrentWorkout().sampleCount));
          uploadParams.put("Firmware Version", getCurrentWorkout().deviceName);
          d_2.a("Upload New Log", uploadParams);
        } else if( uploadStatus == UploadResult.FAILED || uploadStatus == UploadResult.ERROR || uploadStatus == UploadResult.DELETED || uploadStatus == UploadResult.UNKNOWN ) {
          uploadTimerTask.cancel();
          uploadState = UploadState.AUTHORIZED;
          notifyListener(AppEvent.UPLOAD_FAILED);

          HashMap<String, String> uploadFailedParameters = new HashMap<>();
          uploadFailedParameters.put("Android Version", Build.VERSION.RELEASE);
          uploadFailedParameters.put("Android Model", Build.MANUFACTURER + "::" + Build.MODEL);
          d_2.a("Upload Failed", uploadFailedParameters);
        }
        break;
      }
      default:
        message = "Unhandled :upload event:" + uploadEvent + ":" + uploadState;
        break;
    }
  }

  /**
   * Builds a fresh StravaUploadChecker, finds the FIT or GPX file that matches the current workout
   * and posts it with the access token. On success it keeps the returned upload id and starts
   * one-second polling. lastStatus collects diagnostics and pollCount receives the HTTP code of a
   * rejected post; both are sent with the failure event. The parameter shadows the field of the
   * same name.
   */
  public final void startUpload(boolean fitRequested) {
    notifyListener(AppEvent.UPLOAD_STARTED);
    uploadChecker = new StravaUploadChecker(this);

    StravaUploadChecker checker = uploadChecker;
    checker.fitUpload = fitRequested;
    checker.lastStatus = "";

    boolean success = false;

    if( checker.application.getCurrentWorkout() != null ) {
      File sourceFile = new File(checker.application.getCurrentWorkout().sourceFile);
      if( sourceFile.exists() ) {
        String dataType = "fit";
        File uploadFile;

        // The upload file sits next to the log with the matching extension
        if( checker.fitUpload ) {
          // Every "json" in the log's file name is replaced and the file is looked up in
          // getUploadDirectory. Example: ride_07.json becomes ride_07.fit, or ride_07.gpx in the
          // GPX branch.
          uploadFile = new File(checker.application.getUploadDirectory() + "/" + sourceFile.getName().replace("json", "fit"));
          String message = "upload: FIT: " + uploadFile.toString() + " ActivityType:" + checker.application.getCurrentWorkout().activityType;
        } else {
          uploadFile = new File(checker.application.getUploadDirectory() + "/" + sourceFile.getName().replace("json", "gpx"));
          String message = "upload: GPX: " + uploadFile.toString() + " ActivityType:" + checker.application.getCurrentWorkout().activityType;
          dataType = "gpx";
        }

        // If the file is missing, success stays false and the failure path below reports it.
        if( uploadFile.exists() ) {
          checker.lastStatus = checker.lastStatus + "file:";
          checker.lastStatus = checker.lastStatus + uploadFile.toString();
          checker.lastStatus = checker.lastStatus + ":";

          try {
            MultipartUploader uploader = new MultipartUploader("https://www.strava.com/api/v3/uploads", "UTF-8", checker.application.accessToken);

            // The title is used as the upload name when it is set; otherwise the activity name is
            // used.
            if( checker.application.getCurrentWorkout().title != null ) {
              uploader.addFormField("name", checker.application.getCurrentWorkout().title);
            } else {
              uploader.addFormField("name", checker.application.getCurrentWorkout().activityName);
            }

            String stravaActivityType = StravaUploadChecker.STRAVA_SPORT_TYPES.get(checker.application.getCurrentWorkout().activityType);
            // activity_type is sent only when the workout's type has an entry in
            // STRAVA_SPORT_TYPES; otherwise the field is left out.
            if( stravaActivityType != null ) {
              uploader.addFormField("activity_type", stravaActivityType);
            }

            uploader.addFormField("data_type", dataType);
            uploader.addFilePart("file", uploadFile);

            if( uploader.execute() ) {
              List<String> response = uploader.responseLines;
              for (String line : response) {
                System.out.println(line);
              }
              // Only the first response line is parsed, and its id is kept on the checker as
              // uploadId.
              checker.uploadId = new JSONObject(response.get(0)).getString("id");
              success = true;
            } else {
              // pollCount holds the HTTP code only on this path. On other failure paths it keeps
              // whatever value the new checker started with.
              checker.pollCount = uploader.responseCode;
              success = false;
            }
          } catch (IOException | JSONException e) {
            e.printStackTrace();
            success = false;
          }
        }
      }
    }

    if( success ) {
      uploadState = UploadState.UPLOADING;

      uploadTimerTask = new UploadTimerTask(this);
      // The first tick comes after 1000 ms and then one every 1000 ms, until UPLOAD_TIMER cancels
      // this task.
      uploadTimer.schedule(uploadTimerTask, 1000, 1000);
    } else {
      String message = "ServerStatusCode:" + uploadChecker.pollCount + ":";

      // A 401 drops back to UNAUTHORIZED, so the next request refreshes the token. Any other
      // failure keeps AUTHORIZED and the current access token.
      if (uploadChecker.pollCount == 401) {
        uploadState = UploadState.UNAUTHORIZED;
      } else {
        uploadState = UploadState.AUTHORIZED;
      }
      notifyListener(AppEvent.UPLOAD_FAILED);

      Map<String, String> parameters = new HashMap<>();
      parameters.put("Activity Type", getCurrentWorkout().activityType);
      parameters.put("Activity Subtype", getCurrentWorkout().activityName);
      parameters.put("Android Version", Build.VERSION.RELEASE);
      parameters.put("Android Model", Build.MANUFACTURER + "::" + Build.MODEL);
      parameters.put("Server Status Code", String.format("%d", getUploadChecker().pollCount));
      parameters.put("Diagnostics", getUploadChecker().lastStatus);
      parameters.put("Product Id", String.format("%d", getCurrentWorkout().sampleCount));
      parameters.put("Firmware Version", getCurrentWorkout().deviceName);

      d_2.a("Upload Request Failed", parameters);
    }
  }

  /**
   * A missing or unparseable file changes nothing: no counter, no analytics event and no UI call.
   */
  public void handleDownloadedFile(String downloadedFilePath) {

    File f = new File(downloadedFilePath);
    // A downloaded log is marked as saved and counted before it is passed to the UI. With no
    // activity attached it is not added to the list here. A log that can't be parsed is skipped.
    WorkoutData workout = f.exists() ? loadWorkout(downloadedFilePath) : null;
    if( workout != null ) {
      workout.isSaved = true;

      SharedPreferences defSharedPref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
      // download_count persists across launches and is sent with each download event.
      int numDownloads = defSharedPref.getInt("download_count", 0);
      numDownloads++;
      SharedPreferences.Editor defEditor = defSharedPref.edit();
      defEditor.putInt("download_count", numDownloads);
      defEditor.apply();

      Map<String, String> downloadParams = new HashMap<>();
      downloadParams.put("Android Version", Build.VERSION.RELEASE);
      downloadParams.put("Android Model", Build.MANUFACTURER + "::" + Build.MODEL);
      downloadParams.put("Activity Type", workout.activityType);
      // The subtype is added to the event only when activityName is non-null.
      if (workout.activityName != null) {
        downloadParams.put("Activity Subtype", workout.activityName);
      }
      downloadParams.put("Download Count", String.format("%d", numDownloads));
      d_2.a("Download New Log", downloadParams);

      if (currentActivity != null) {
        currentActivity.runOnUiThread(new WorkoutUploadRunnable(this, workout));
      } else {
        needsRefresh = false;
      }
    }
  }

  /**
   * Appends the workout without a duplicate check, re-sorts the whole list with
   * WorkoutDateComparator and tells the current activity the list changed.
   */
  public static void handleWorkout(UpdaterApplication application, WorkoutData workout) {
    application.workouts.add(workout);
    Collections.sort(application.workouts, new WorkoutDateComparator(application));
    application.notifyListener(AppEvent.ACTIVITY_LIST_UPDATE);
  }
}
