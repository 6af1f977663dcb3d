package com.google.android.material.transformation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import com.google.android.material.circularreveal.CircularRevealWidget;

public class RevealRadiusResetListener extends AnimatorListenerAdapter {
    public final CircularRevealWidget circularRevealChild;

    public RevealRadiusResetListener(FabTransformationBehavior fabTransformationBehavior, CircularRevealWidget widget) {
        this.circularRevealChild = widget;
    }

    /**
     * Runs after a cancel as well as after a normal finish.
     */
    @Override
    public void onAnimationEnd(Animator animator) {
        CircularRevealWidget.RevealInfo revealInfo = this.circularRevealChild.getRevealInfo();
        // The changed info has to be passed back through setRevealInfo.
        revealInfo.radius = Float.MAX_VALUE;
        this.circularRevealChild.setRevealInfo(revealInfo);
    }
}
