package c.c.a.b.w;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.graphics.drawable.Drawable;

import com.google.android.material.transformation.FabTransformationBehavior;

public class e extends AnimatorListenerAdapter {
    public final c.c.a.b.j.d_2 a;
    public final Drawable b;

    public e(FabTransformationBehavior fabTransformationBehavior, c.c.a.b.j.d_2 widget, Drawable drawable) {
        this.a = widget;
        this.b = drawable;
    }

    /**
     * The overlay drawable is present only while the animation runs.
     */
    @Override
    public void onAnimationStart(Animator animator) {
        this.a.setCircularRevealOverlayDrawable(this.b);
    }

    @Override
    public void onAnimationEnd(Animator animator) {
        // Also called after a cancel, so the overlay never outlives the animation.
        this.a.setCircularRevealOverlayDrawable(null);
    }
}
