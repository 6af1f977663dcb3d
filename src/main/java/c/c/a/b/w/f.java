package c.c.a.b.w;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import com.google.android.material.transformation.FabTransformationBehavior;

public class f extends AnimatorListenerAdapter {
    public final c.c.a.b.j.d_2 a;

    public f(FabTransformationBehavior fabTransformationBehavior, c.c.a.b.j.d_2 widget) {
        this.a = widget;
    }

    /**
     * Runs after a cancel as well as after a normal finish.
     */
    @Override
    public void onAnimationEnd(Animator animator) {
        c.c.a.b.j.d_2.d_3 revealInfo = this.a.getRevealInfo();
        // The changed info has to be passed back through setRevealInfo.
        revealInfo.c = Float.MAX_VALUE;
        this.a.setRevealInfo(revealInfo);
    }
}
