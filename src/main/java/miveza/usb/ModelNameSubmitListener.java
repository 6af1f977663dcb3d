/*
 * Handles the submit button of the model-name dialog. A non-empty entry is saved in the default
 * shared preferences, and MainActivity sends INPUT_DEVICE_NAME_SUCCESS. The dialog then closes,
 * and an "Input Model Name" event is logged through d_2.a with the product id and the name. An
 * empty entry shows the invalid-name toast and leaves the dialog open for another try.
 */
package miveza.usb;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.altalia.ambitconnect.MainActivity;
import com.altalia.ambitconnect.R;

import java.util.HashMap;
import java.util.Map;

public class ModelNameSubmitListener implements View.OnClickListener {
    public final MainActivity activity;
    public final androidx.appcompat.app.AlertDialog dialog;
    public final EditText nameInput;

    public ModelNameSubmitListener(MainActivity activity, EditText nameInput, androidx.appcompat.app.AlertDialog dialog) {
        this.activity = activity;
        this.nameInput = nameInput;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        String nameValue = this.nameInput.getText().toString();
        // Only the zero-length string is rejected; a name made of spaces is accepted and stored as
        // typed.
        if (!nameValue.isEmpty()) {
            Map<String, String> params = new HashMap<>();
            params.put("Product Id", String.format("%d", MainActivity.getProductId(this.activity)));
            params.put("Watch Name", nameValue);
            // the entered name is stored under the product id
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this.activity.getApplication()).edit();
            // Example: product id 42 gives key "42" with the name as value; apply updates the
            // in-memory preferences at once and writes to disk in the background.
            editor.putString(String.format("%d", MainActivity.getProductId(this.activity)), nameValue);
            editor.apply();
            MainActivity.sendCommandFor(this.activity, UsbEvent.INPUT_DEVICE_NAME_SUCCESS);
            this.dialog.dismiss();
            c.b.a.d_2.a("Input Model Name", params);
            return;
        }
        Toast.makeText(this.activity, R.string.input_model_name_dialog_invalid, Toast.LENGTH_SHORT).show();
    }
}
