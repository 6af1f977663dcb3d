package com.google.android.material.transformation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

public class CurrentAnimationClearListener extends AnimatorListenerAdapter {
    public final ExpandableTransformationBehavior behavior;

    public CurrentAnimationClearListener(ExpandableTransformationBehavior expandableTransformationBehavior) {
        this.behavior = expandableTransformationBehavior;
    }

    /**
     * Runs after a cancel as well as after a normal finish.
     */
    @Override
    public void onAnimationEnd(Animator animator) {
        // Clears the behavior's current animation once this animation is over.
        this.behavior.currentAnimation = null;
    }
}
