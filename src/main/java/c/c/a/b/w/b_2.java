package c.c.a.b.w;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import com.google.android.material.transformation.ExpandableTransformationBehavior;

public class b_2 extends AnimatorListenerAdapter {
    public final ExpandableTransformationBehavior a;

    public b_2(ExpandableTransformationBehavior expandableTransformationBehavior) {
        this.a = expandableTransformationBehavior;
    }

    /**
     * Runs after a cancel as well as after a normal finish.
     */
    @Override
    public void onAnimationEnd(Animator animator) {
        // Clears the behavior's b_4 once this animation is over.
        this.a.b_4 = null;
    }
}
