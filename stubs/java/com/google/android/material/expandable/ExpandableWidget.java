package com.google.android.material.expandable;

/** Stand-in for Material's expandable widget: whether it is expanded. */
public interface ExpandableWidget {
    boolean isExpanded();
}
