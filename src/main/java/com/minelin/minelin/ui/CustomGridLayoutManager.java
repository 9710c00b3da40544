package com.minelin.minelin.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;

// Keeps focus on the last child when the down arrow is pressed there.
public class CustomGridLayoutManager extends GridLayoutManager {

    public CustomGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    public CustomGridLayoutManager(Context context, int spanCount, int orientation, boolean reverseLayout) {
        super(context, spanCount, orientation, reverseLayout);
    }

    /**
     * Used when the manager is inflated from XML attributes.
     */
    public CustomGridLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Returning the focused view itself makes focus stay put instead of leaving the list.
     */
    @Override
    public View onInterceptFocusSearch(View focused, int direction) {
        // This method is used to customize the focus traversal behavior of the GridLayoutManager.
        // It intercepts focus search and overrides the default behavior.

        int position = getPosition(focused); // Get the position of the currently focused view
        int itemCount = getItemCount(); // Get the total number of items
        int orientation = getOrientation(); // Get the scrolling orientation of the GridLayoutManager

        if (direction == View.FOCUS_DOWN) { // Check if focus search is moving downwards

            // Only the last attached child that is also the last adapter position is held, so a
            // list with items below the laid-out ones still scrolls. In a multi-column grid
            // other bottom-row cells fall through to the default search.
            if (getChildAt(getChildCount() - 1) == focused && position == itemCount - 1) { // Check if the focused view is the last item in the GridLayoutManager

                return focused;
            } else {
                return super.onInterceptFocusSearch(focused, direction); // If not the last child, continue with the default behavior
            }
        } else {
            return super.onInterceptFocusSearch(focused, direction); // For other directions, continue with the default behavior
        }
    }
}
