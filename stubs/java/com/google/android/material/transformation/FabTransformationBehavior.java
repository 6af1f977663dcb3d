package com.google.android.material.transformation;

/** Stand-in for Material's FabTransformationBehavior (only its type is used). */
public abstract class FabTransformationBehavior extends ExpandableTransformationBehavior {
}
