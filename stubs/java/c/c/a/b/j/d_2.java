package c.c.a.b.j;

import android.graphics.drawable.Drawable;

/** Stand-in for Material's circular-reveal widget, with only what c.c.a.b.w uses. */
public interface d_2 {
    void setCircularRevealOverlayDrawable(Drawable drawable);

    d_3 getRevealInfo();

    void setRevealInfo(d_3 revealInfo);

    /** Reveal info; c is the radius. */
    class d_3 {
        public float c;
    }
}
