/*
 * Builds a small red, rounded text badge and lays it over another view. If the target's parent
 * cannot stack children, the target is wrapped in a new FrameLayout. The constructor gives the
 * badge FrameLayout params anchored at the top-end corner. setBadgeGravity rewrites only the
 * gravity of those params. setTargetView detaches the badge from any earlier parent before placing
 * it in the target's frame.
 */
package com.fendetor.moeloli.libs;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A small badge with a text, shown over a target view at a given gravity.
 */
public class BadgeView extends TextView {

    public BadgeView(Context context) {
        super(context);
        float density = getResources().getDisplayMetrics().density;
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.RED);
        // Sizes are in dp scaled by density. At density 2 the corners get a 16 px radius.
        background.setCornerRadius(8 * density);
        setBackgroundDrawable(background);
        setTextColor(Color.WHITE);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        // At density 2 the padding is 10 px on each side and 2 px at top and bottom. The int casts
        // truncate, so density 1.5 gives 7 px and 1 px.
        setPadding((int) (5 * density), (int) density, (int) (5 * density), (int) density);
        setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.END | Gravity.TOP));
    }

    public void setBadgeGravity(int gravity) {
        // The cast relies on the FrameLayout params set in the constructor; params of any other
        // type would make it throw.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getLayoutParams();
        params.gravity = gravity;
        setLayoutParams(params);
    }

    /**
     * Puts the badge over the target: in the target's FrameLayout, or in a FrameLayout that takes
     * the target's place in its parent and holds the target.
     */
    public void setTargetView(View target) {
        // A view can have only one parent, so the badge is detached first; this lets it move
        // between targets. A null or parentless target therefore leaves the badge detached.
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
        if (target == null || !(target.getParent() instanceof ViewGroup)) {
            return;
        }
        ViewGroup parent = (ViewGroup) target.getParent();
        if (!(parent instanceof FrameLayout)) {
            // The frame takes the target's index and layout params, so siblings keep their order
            // and the frame fills the target's old slot.
            int index = parent.indexOfChild(target);
            ViewGroup.LayoutParams params = target.getLayoutParams();
            parent.removeView(target);
            FrameLayout frame = new FrameLayout(getContext());
            parent.addView(frame, index, params);
            frame.addView(target, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL));
            parent = frame;
        }
        parent.addView(this);
    }
}
