/*
 * Asks the Strava uploads API for the processing state of one upload and turns the reply into an
 * UploadResult. checkUploadStatus builds the URL from uploadId and authorises with the
 * application's access token. It reads the whole body, takes its "status" text and maps the known
 * messages to ONGOING, DELETED, ERROR or COMPLETED. Any other text, a reply other than 200 or 201,
 * or an I/O or JSON failure gives UNKNOWN. A static table maps sport names to Strava activity type
 * strings.
 */
package miveza.usb;

import com.altalia.ambitconnect.UpdaterApplication;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class StravaUploadChecker {
    /**
     * Keys are sport names exactly as spelled here, and several share one type: "Running",
     * "Treadmill" and "Trail Running" all give "run". A name that is not present makes get return
     * null.
     */
    public static final HashMap<String, String> STRAVA_SPORT_TYPES = new HashMap<>();
    public final UpdaterApplication application;
    public boolean fitUpload;
    public String lastStatus;
    public int pollCount;
    public boolean running;
    /**
     * Id of the upload to poll; checkUploadStatus reads it, so it must be set first, as must the
     * application's accessToken.
     */
    public String uploadId;

    static {
        STRAVA_SPORT_TYPES.put("Adventure Racing", "run");
        STRAVA_SPORT_TYPES.put("Aerobics", "workout");
        STRAVA_SPORT_TYPES.put("Alpine Skiing", "alpineski");
        STRAVA_SPORT_TYPES.put("Circuit Training", "workout");
        STRAVA_SPORT_TYPES.put("CrossFit", "workout");
        STRAVA_SPORT_TYPES.put("Crosstrainer", "workout");
        STRAVA_SPORT_TYPES.put("Crosscountry Skiing", "nordicski");
        STRAVA_SPORT_TYPES.put("Cycling", "ride");
        STRAVA_SPORT_TYPES.put("Hiking", "hike");
        STRAVA_SPORT_TYPES.put("Indoor Cycling", "ride");
        STRAVA_SPORT_TYPES.put("Kitesurfing/Kiting", "kitesurf");
        STRAVA_SPORT_TYPES.put("Mountain Biking", "ride");
        STRAVA_SPORT_TYPES.put("Mountaineering", "hike");
        STRAVA_SPORT_TYPES.put("Openwater Swimming", "swim");
        STRAVA_SPORT_TYPES.put("Pool Swimming", "swim");
        STRAVA_SPORT_TYPES.put("Roller Skating", "inlineskate");
        STRAVA_SPORT_TYPES.put("Roller Skiing", "rollerski");
        STRAVA_SPORT_TYPES.put("Running", "run");
        STRAVA_SPORT_TYPES.put("Ice Skating", "iceskate");
        STRAVA_SPORT_TYPES.put("Snowboarding", "snowboard");
        STRAVA_SPORT_TYPES.put("Snow Shoeing", "snowshoe");
        STRAVA_SPORT_TYPES.put("Trail Running", "run");
        STRAVA_SPORT_TYPES.put("Treadmill", "run");
        STRAVA_SPORT_TYPES.put("Walking", "walk");
        STRAVA_SPORT_TYPES.put("Windsurfing/Surfing", "windsurf");
        STRAVA_SPORT_TYPES.put("Trekking", "hike");
        STRAVA_SPORT_TYPES.put("Weight Training", "workout");
        STRAVA_SPORT_TYPES.put("Indoor Training", "workout");
        STRAVA_SPORT_TYPES.put("Butterfly", "swim");
        STRAVA_SPORT_TYPES.put("Backstroke", "swim");
        STRAVA_SPORT_TYPES.put("Breaststroke", "swim");
        STRAVA_SPORT_TYPES.put("Freestyle", "swim");
        STRAVA_SPORT_TYPES.put("Drill", "swim");
    }

    public StravaUploadChecker(UpdaterApplication application) {
        this.application = application;
    }

    /**
     * Performs a blocking HTTP GET on the calling thread, so on Android it has to run off the main
     * thread; I/O and JSON errors are printed and reported as UNKNOWN.
     */
    public UploadResult checkUploadStatus() {
        UploadResult uploadResult;
        try {
            String uri = "https://www.strava.com/api/v3/uploads/" + this.uploadId;
            HttpURLConnection urlConnection = (HttpURLConnection) new URL(uri).openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.addRequestProperty("Authorization", "Bearer " + this.application.accessToken);
            int responseCode = urlConnection.getResponseCode();
            // Only 200 and 201 are read; any other code, e.g. 404, yields UNKNOWN without reading
            // the body.
            if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_CREATED) {
                BufferedReader input = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                StringBuilder output = new StringBuilder();
                // Lines are joined without separators, which leaves the JSON valid because its
                // line breaks can only be whitespace between tokens.
                while (true) {
                    String line = input.readLine();
                    if (line == null) {
                        break;
                    } else {
                        output.append(line);
                    }
                }
                input.close();
                // getString throws JSONException when the body has no "status" key, and the catch
                // below turns that into UNKNOWN.
                String status = new JSONObject(output.toString()).getString("status");
                // The status text is matched exactly, case and full stop included, first to a
                // small code and then to a result. Example: "Your activity is ready." sets c to 3,
                // which falls to the final else and gives COMPLETED. Text that matches nothing
                // leaves c at -1.
                int c = -1;
                switch (status) {
                    case "Your activity is ready.":
                        c = 3;
                        break;
                    case "The created activity has been deleted.":
                        c = 1;
                        break;
                    case "There was an error processing your activity.":
                        c = 2;
                        break;
                    case "Your activity is still being processed.":
                        c = 0;
                        break;
                    default:
                        break;
                }
                if (c == 0) {
                    uploadResult = UploadResult.ONGOING;
                } else if (c == 1) {
                    uploadResult = UploadResult.DELETED;
                } else if (c == 2) {
                    uploadResult = UploadResult.ERROR;
                } else if (c != 3) {
                    uploadResult = UploadResult.UNKNOWN;
                } else {
                    uploadResult = UploadResult.COMPLETED;
                }
            } else {
                uploadResult = UploadResult.UNKNOWN;
            }
        } catch (IOException | JSONException exception) {
            exception.printStackTrace();
            uploadResult = UploadResult.UNKNOWN;
        }
        return uploadResult;
    }
}
