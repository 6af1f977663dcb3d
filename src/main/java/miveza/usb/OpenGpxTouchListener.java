/*
 * Handles touches on the open-GPX button. A press tints it grey. A release sends the fragment's
 * GPX file to another app through a FileProvider content URI in an ACTION_VIEW intent, then logs
 * which app handled it. A release or cancel clears the tint. Nothing is started when no installed
 * app accepts the GPX MIME type.
 */
package miveza.usb;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import miveza.analytics.MivezaRouter;

import com.altalia.ambitconnect.R;
import com.altalia.ambitconnect.UpdaterApplication;

public class OpenGpxTouchListener implements View.OnTouchListener {
    public final ActivityDetailsFragment fragment;

    public OpenGpxTouchListener(ActivityDetailsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                ActivityDetailsFragment.getOpenGpxButton(fragment).getBackground().setColorFilter(ContextCompat.getColor(fragment.getActivity(), R.color.md_grey_700), PorterDuff.Mode.SRC_ATOP);
                ActivityDetailsFragment.getOpenGpxButton(fragment).invalidate();
                break;
            }
            case MotionEvent.ACTION_UP: {
                // Other apps receive a content URI from this app's FileProvider authority, not a
                // file path. getUriForFile throws IllegalArgumentException if the file lies
                // outside the paths configured for that provider.
                Uri workoutFollowUri = FileProvider.getUriForFile(fragment.getActivity(), "com.altalia.ambitconnect.fileprovider", ActivityDetailsFragment.getGpxFile(fragment));
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // Grants the receiving app temporary read access to the content URI. Without this
                // flag the viewer could not open the file.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setDataAndType(workoutFollowUri, "application/gpx+xml");
                PackageManager packageManager = fragment.getActivity().getPackageManager();
                // With no app registered for application/gpx+xml, nothing is started or logged.
                // The tint is still cleared through the fall-through below.
                if (intent.resolveActivity(packageManager) != null) {
                    fragment.startActivity(intent);
                    // log the OpenGpx event
                    MivezaRouter.logEvent((UpdaterApplication) fragment.getActivity().getApplication(), "Open GPX", intent.resolveActivity(packageManager).flattenToString());
                }
                // note on purpose no break statement here, clear the background for the ACTION_UP also
            }
            // Reached from a cancel and by fall-through from ACTION_UP, so the grey tint is
            // cleared in both cases.
            case MotionEvent.ACTION_CANCEL: {
                ActivityDetailsFragment.getOpenGpxButton(fragment).getBackground().clearColorFilter();
                ActivityDetailsFragment.getOpenGpxButton(fragment).invalidate();
                break;
            }
        }
        // Consumes every touch event, so the gesture stays with this listener and the view's click
        // handling does not run.
        return true;
    }
}
