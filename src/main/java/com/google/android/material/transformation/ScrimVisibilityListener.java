package com.google.android.material.transformation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

public class ScrimVisibilityListener extends AnimatorListenerAdapter {
    public final boolean expanded;
    public final View child;

    public ScrimVisibilityListener(FabTransformationScrimBehavior fabTransformationScrimBehavior, boolean expanded, View view) {
        this.expanded = expanded;
        this.child = view;
    }

    /**
     * When expanded the view becomes VISIBLE before the first frame.
     */
    @Override
    public void onAnimationStart(Animator animator) {
        if (this.expanded) {
            this.child.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onAnimationEnd(Animator animator) {
        // When collapsing the view becomes INVISIBLE only after the last frame.
        if (!this.expanded) {
            this.child.setVisibility(View.INVISIBLE);
        }
    }
}
