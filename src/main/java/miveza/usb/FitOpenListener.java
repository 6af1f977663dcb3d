/*
 * Handles touches on the FIT status text view: it tints the view while pressed and, on release,
 * asks the system to open the fragment's FIT file. On ACTION_UP the file becomes a content URI
 * from the app's FileProvider authority, which goes into an ACTION_VIEW intent with the FIT MIME
 * type and a read grant. The intent starts only if some activity resolves it, and the resolved
 * component name is then logged as an event. Release falls into the cancel branch, so the tint is
 * cleared on either outcome.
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

public class FitOpenListener implements View.OnTouchListener {

    public final ActivityDetailsFragment fragment;

    public FitOpenListener(ActivityDetailsFragment f){
        fragment = f;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        switch(motionEvent.getAction()){
            case MotionEvent.ACTION_DOWN:
                // The grey tint is drawn over the background with SRC_ATOP, and invalidate forces
                // the view to redraw with it.
                ActivityDetailsFragment.getFitStatusView(fragment).getBackground().setColorFilter(ContextCompat.getColor(fragment.getActivity(), R.color.md_grey_700), PorterDuff.Mode.SRC_ATOP);
                ActivityDetailsFragment.getFitStatusView(fragment).invalidate();
                break;
            case MotionEvent.ACTION_UP:
                // ACTION ON CLICK
                Uri uri = FileProvider.getUriForFile(fragment.getActivity(), "com.altalia.ambitconnect.fileprovider", ActivityDetailsFragment.getFitFile(fragment));
                Intent share = new Intent(Intent.ACTION_VIEW);
                share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                share.setDataAndType(uri, "application/vnd.ant.fit");
                PackageManager packageManager = fragment.getActivity().getPackageManager();
                // When no installed app handles the intent, resolveActivity returns null, and
                // nothing starts or is logged.
                if(share.resolveActivity(packageManager) != null){
                    fragment.startActivity(share);
                    MivezaRouter.logEvent((UpdaterApplication)fragment.getActivity().getApplication(), "Open FIT", share.resolveActivity(packageManager).flattenToString());
                }
                // END ACTION ON CLICK
                // falls through to restore the view background
            case MotionEvent.ACTION_CANCEL:
                ActivityDetailsFragment.getFitStatusView(fragment).getBackground().clearColorFilter();
                ActivityDetailsFragment.getFitStatusView(fragment).invalidate();
                break;
        }
        // Returning true consumes every event, including ones the switch ignores, so the view gets
        // no normal click handling.
        return true;
    }
}
