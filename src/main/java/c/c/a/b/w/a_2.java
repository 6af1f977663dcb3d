package c.c.a.b.w;

import android.view.View;
import android.view.ViewTreeObserver;

import com.google.android.material.transformation.ExpandableBehavior;

/**
 * Handles one pre-draw only, then cancels that frame so the behavior can update the views before
 * they are drawn.
 */
public class a_2 implements ViewTreeObserver.OnPreDrawListener {
  public final View a;
  public final int b;
  public final c.c.a.b.k.b_2 c;
  public final ExpandableBehavior d;

  public a_2(ExpandableBehavior expandableBehavior, View view, int i, c.c.a.b.k.b_2 widget) {
    this.d = expandableBehavior;
    this.a = view;
    this.b = i;
    this.c = widget;
  }

  @Override
  public boolean onPreDraw() {
    // Removed first so this runs only once, even though it returns below.
    this.a.getViewTreeObserver().removeOnPreDrawListener(this);
    ExpandableBehavior expandableBehavior = this.d;
    // Skipped when the behavior's a no longer equals the b captured at construction.
    if (expandableBehavior.a == this.b) {
      c.c.a.b.k.b_2 widget = this.c;
      expandableBehavior.a((View) widget, this.a, widget.a(), false);
    }
    // Returning false cancels drawing of this frame.
    return false;
  }
}
