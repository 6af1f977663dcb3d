/*
 * Handles the send button of the feedback dialog. Non-empty feedback is logged as a "User
 * Feedback" event together with the OS version, manufacturer::model and the typed email, and then
 * the dialog closes. Empty feedback shows a prompt toast and keeps the dialog open. Only the
 * feedback text is checked, so the email may be empty.
 */
package miveza.usb;

import android.os.Build;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.altalia.ambitconnect.R;
import com.altalia.ambitconnect.SettingsActivity;

import java.util.HashMap;
import java.util.Map;

public class SendFeedbackClickListener implements View.OnClickListener {
    public final SettingsActivity activity;
    public final androidx.appcompat.app.AlertDialog dialog;
    public final EditText emailInput;
    public final EditText feedbackInput;

    public SendFeedbackClickListener(SettingsActivity activity, EditText feedbackInput, EditText emailInput, androidx.appcompat.app.AlertDialog dialog) {
        this.activity = activity;
        this.feedbackInput = feedbackInput;
        this.emailInput = emailInput;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        String feedbackValue = this.feedbackInput.getText().toString();
        if (!feedbackValue.isEmpty()) {
            Map<String, String> item = new HashMap<>();
            // puts "Android Version" and "Android Model" (manufacturer::model) into the map
            item.put("Android Version", Build.VERSION.RELEASE);
            item.put("Android Model", Build.MANUFACTURER + "::" + Build.MODEL);
            item.put("Email", this.emailInput.getText().toString());
            int MAX_CHARACTERS = 255;
            // long feedback is split over two parameters
            item.put("Feedback1", feedbackValue.length() > MAX_CHARACTERS ? feedbackValue.substring(0, MAX_CHARACTERS) : feedbackValue);
            // Example: 300 characters give Feedback1 the first 255 and Feedback2 the last 45; at
            // 255 or fewer, Feedback2 is empty. Feedback2 itself has no length cap.
            item.put("Feedback2", feedbackValue.length() > MAX_CHARACTERS ? feedbackValue.substring(MAX_CHARACTERS) : "");
            c.b.a.d_2.a("User Feedback", item);
            this.dialog.dismiss();
            return;
        }
        Toast.makeText(this.activity, R.string.send_feedback_dialog_prompt, Toast.LENGTH_SHORT).show();
    }
}
