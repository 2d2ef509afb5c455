package net.cachapa.expandablelayout;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Stand-in for cachapa's ExpandableLayout: a FrameLayout that shows (expand) or hides (collapse)
 * its content. It starts collapsed, as the library does by default; the change is not animated.
 */
public class ExpandableLayout extends FrameLayout {
    public ExpandableLayout(Context context, AttributeSet attrs) {
        // The el_expanded attribute is ignored, so this view always starts collapsed.
        super(context, attrs);
        setVisibility(GONE);
    }

    public void expand() {
        setVisibility(VISIBLE);
    }

    public void collapse() {
        setVisibility(GONE);
    }
}
