package com.google.android.material.circularreveal;

import android.graphics.drawable.Drawable;

/** Stand-in for Material's circular-reveal widget, with only what the transformation listeners use. */
public interface CircularRevealWidget {
    void setCircularRevealOverlayDrawable(Drawable drawable);

    RevealInfo getRevealInfo();

    void setRevealInfo(RevealInfo revealInfo);

    /** Reveal info: only its radius is used. */
    class RevealInfo {
        public float radius;
    }
}
