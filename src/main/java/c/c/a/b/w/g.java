package c.c.a.b.w;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

import com.google.android.material.transformation.FabTransformationScrimBehavior;

public class g extends AnimatorListenerAdapter {
    public final boolean a;
    public final View b;

    public g(FabTransformationScrimBehavior fabTransformationScrimBehavior, boolean z, View view) {
        this.a = z;
        this.b = view;
    }

    /**
     * When a is true the view becomes VISIBLE (0) before the first frame.
     */
    @Override
    public void onAnimationStart(Animator animator) {
        if (this.a) {
            this.b.setVisibility(0);
        }
    }

    @Override
    public void onAnimationEnd(Animator animator) {
        // When a is false the view becomes INVISIBLE (4) only after the last frame.
        if (!this.a) {
            this.b.setVisibility(4);
        }
    }
}
