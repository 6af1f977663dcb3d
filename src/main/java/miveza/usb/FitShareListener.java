/*
 * Handles touches on the FIT share button: it tints the button while pressed and, on release,
 * offers the fragment's FIT file to other apps. On ACTION_UP the file becomes a content URI from
 * the app's FileProvider authority, which is attached as EXTRA_STREAM to an ACTION_SEND intent
 * with the FIT MIME type and a read grant. The intent starts only if some activity resolves it,
 * and the resolved component is then logged as "Share FIT". Release and cancel both clear the
 * tint.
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

public class FitShareListener implements View.OnTouchListener {

    public final ActivityDetailsFragment fragment;

    public FitShareListener(ActivityDetailsFragment f){
        fragment = f;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        switch(motionEvent.getAction()){
            case MotionEvent.ACTION_DOWN:
                // SRC_ATOP tints only the pixels the background already draws, and invalidate
                // makes the change show at once.
                ActivityDetailsFragment.getShareFitButton(fragment).getBackground().setColorFilter(ContextCompat.getColor(fragment.getActivity(), R.color.md_grey_700), PorterDuff.Mode.SRC_ATOP);
                ActivityDetailsFragment.getShareFitButton(fragment).invalidate();
                break;
            case MotionEvent.ACTION_UP:
                // ACTION ON CLICK
                Uri uri = FileProvider.getUriForFile(fragment.getActivity(), "com.altalia.ambitconnect.fileprovider", ActivityDetailsFragment.getFitFile(fragment));
                Intent share = new Intent(Intent.ACTION_SEND);
                share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                share.setType("application/vnd.ant.fit");
                share.putExtra(Intent.EXTRA_STREAM, uri);
                PackageManager packageManager = fragment.getActivity().getPackageManager();
                // A null result means no app accepts the send, so the tap only clears the tint.
                if(share.resolveActivity(packageManager) != null){
                    fragment.startActivity(share);
                    // Resolving a second time returns the component name recorded with the event.
                    MivezaRouter.logEvent((UpdaterApplication)fragment.getActivity().getApplication(), "Share FIT", share.resolveActivity(packageManager).flattenToString());
                }
                // END ACTION ON CLICK
                // falls through to restore the button background
            case MotionEvent.ACTION_CANCEL:
                ActivityDetailsFragment.getShareFitButton(fragment).getBackground().clearColorFilter();
                ActivityDetailsFragment.getShareFitButton(fragment).invalidate();
                break;
        }
        // Every event is consumed, so the button's own click handling never runs.
        return true;
    }
}
