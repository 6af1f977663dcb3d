package com.google.android.material.transformation;

import android.view.View;
import android.view.ViewTreeObserver;

import com.google.android.material.expandable.ExpandableWidget;

/**
 * Handles one pre-draw only, then cancels that frame so the behavior can update the views before
 * they are drawn.
 */
public class ExpandedStatePreDrawListener implements ViewTreeObserver.OnPreDrawListener {
  public final View child;
  public final int expectedState;
  public final ExpandableWidget dependency;
  public final ExpandableBehavior behavior;

  public ExpandedStatePreDrawListener(ExpandableBehavior expandableBehavior, View view, int state, ExpandableWidget widget) {
    this.behavior = expandableBehavior;
    this.child = view;
    this.expectedState = state;
    this.dependency = widget;
  }

  @Override
  public boolean onPreDraw() {
    // Removed first so this runs only once, even though it returns below.
    this.child.getViewTreeObserver().removeOnPreDrawListener(this);
    ExpandableBehavior expandableBehavior = this.behavior;
    // Skipped when the behavior's current state no longer equals the state captured at construction.
    if (expandableBehavior.currentState == this.expectedState) {
      ExpandableWidget widget = this.dependency;
      expandableBehavior.onExpandedStateChange((View) widget, this.child, widget.isExpanded(), false);
    }
    // Returning false cancels drawing of this frame.
    return false;
  }
}
