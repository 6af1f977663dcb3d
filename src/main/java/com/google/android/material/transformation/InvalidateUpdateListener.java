package com.google.android.material.transformation;

import android.animation.ValueAnimator;
import android.view.View;

public class InvalidateUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    public final View view;

    public InvalidateUpdateListener(FabTransformationBehavior fabTransformationBehavior, View view) {
        this.view = view;
    }

    /**
     * The behavior passed to the constructor is not stored.
     */
    @Override
    public void onAnimationUpdate(ValueAnimator valueAnimator) {
        // Forces a redraw on every animation frame.
        this.view.invalidate();
    }
}
