package com.google.android.material.transformation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.graphics.drawable.Drawable;

import com.google.android.material.circularreveal.CircularRevealWidget;

public class RevealOverlayListener extends AnimatorListenerAdapter {
    public final CircularRevealWidget circularRevealChild;
    public final Drawable overlayDrawable;

    public RevealOverlayListener(FabTransformationBehavior fabTransformationBehavior, CircularRevealWidget widget, Drawable drawable) {
        this.circularRevealChild = widget;
        this.overlayDrawable = drawable;
    }

    /**
     * The overlay drawable is present only while the animation runs.
     */
    @Override
    public void onAnimationStart(Animator animator) {
        this.circularRevealChild.setCircularRevealOverlayDrawable(this.overlayDrawable);
    }

    @Override
    public void onAnimationEnd(Animator animator) {
        // Also called after a cancel, so the overlay never outlives the animation.
        this.circularRevealChild.setCircularRevealOverlayDrawable(null);
    }
}
