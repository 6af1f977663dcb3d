package com.google.android.material.transformation;

import android.view.View;

/**
 * Stand-in for Material's ExpandableBehavior, with only the members the transformation listeners
 * use (the real library keeps them private).
 */
public abstract class ExpandableBehavior {
    /** The current state. */
    public int currentState;

    /** Moves the dependent view to the widget's expanded state. */
    public abstract boolean onExpandedStateChange(View dependency, View child, boolean expanded, boolean animated);
}
