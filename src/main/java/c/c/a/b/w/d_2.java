package c.c.a.b.w;

import android.animation.ValueAnimator;
import android.view.View;

import com.google.android.material.transformation.FabTransformationBehavior;

public class d_2 implements ValueAnimator.AnimatorUpdateListener {
    public final View a;

    public d_2(FabTransformationBehavior fabTransformationBehavior, View view) {
        this.a = view;
    }

    /**
     * The behavior passed to the constructor is not stored.
     */
    @Override
    public void onAnimationUpdate(ValueAnimator valueAnimator) {
        // Forces a redraw on every animation frame.
        this.a.invalidate();
    }
}
