/*
 * Handles touches on the FIT upload button. A press tints the button dark grey. A release either
 * queues UPLOAD_FIT_REQUEST on the application or, past the date cutoff, passes LICENCE_EXPIRED to
 * the activity's handleUpdate. A release or cancel then clears the tint. The button is looked up
 * through ActivityDetailsFragment.getFitButton on each event and is not stored.
 */
package miveza.usb;

import android.graphics.PorterDuff;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.altalia.ambitconnect.DetailsActivity;
import com.altalia.ambitconnect.R;
import com.altalia.ambitconnect.UpdaterApplication;

import java.util.Calendar;

public class FitUploadTouchListener implements View.OnTouchListener {
    public final ActivityDetailsFragment fragment;

    public FitUploadTouchListener(ActivityDetailsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                // SRC_ATOP tints only the background's opaque pixels, so the button keeps its
                // shape while pressed. invalidate forces a redraw with the new filter.
                ActivityDetailsFragment.getFitButton(fragment).getBackground().setColorFilter(ContextCompat.getColor(fragment.getActivity(), R.color.md_grey_700), PorterDuff.Mode.SRC_ATOP);
                ActivityDetailsFragment.getFitButton(fragment).invalidate();
                break;
            }
            case MotionEvent.ACTION_UP: {
                // Years before 2099 always pass. In 2099, MONTH is zero-based, so MONTH + 1 runs
                // from 1 to 12 and is never above 12, which means all of 2099 passes as well. From
                // 2100 on, the licence-expired event is raised instead of the upload.
                if (Calendar.getInstance().get(Calendar.YEAR) < 2099 || (Calendar.getInstance().get(Calendar.YEAR) == 2099 && Calendar.getInstance().get(Calendar.MONTH) + 1  <= 12)) {
                    ((UpdaterApplication) fragment.getActivity().getApplication()).runUploadRequestAsync(UploadRequest.UPLOAD_FIT_REQUEST);
                } else {
                    ((DetailsActivity) fragment.getActivity()).handleUpdate(AppEvent.LICENCE_EXPIRED);
                }
                // note on purpose no break statement here, clear the background for the ACTION_UP also
            }
            // Reached both by a cancelled gesture and by fall-through from ACTION_UP, so the grey
            // tint is removed however the touch ends.
            case MotionEvent.ACTION_CANCEL: {
                ActivityDetailsFragment.getFitButton(fragment).getBackground().clearColorFilter();
                ActivityDetailsFragment.getFitButton(fragment).invalidate();
                break;
            }
        }
        // Returning true consumes every event, including moves, so this listener keeps receiving
        // the gesture and the view's own click handling never runs.
        return true;
    }
}
