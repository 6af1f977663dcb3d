package com.google.android.material.transformation;

import android.animation.AnimatorSet;

/** Stand-in for Material's ExpandableTransformationBehavior: currentAnimation is the running animation. */
public abstract class ExpandableTransformationBehavior extends ExpandableBehavior {
    public AnimatorSet currentAnimation;
}
