package com.google.android.material.transformation;

/** Stand-in for Material's FabTransformationScrimBehavior (only its type is used). */
public abstract class FabTransformationScrimBehavior extends ExpandableTransformationBehavior {
}
