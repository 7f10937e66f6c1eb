/*
 * Keeps a handle view and a RecyclerView in step in both directions. The scroll listener maps the
 * list's scroll offset to a height for the handle. A touch in the handle's column moves the handle
 * under the finger and jumps the list to the matching item. While a drag is in progress the handle
 * is selected, which stops the scroll listener from moving it. setViewsToUse has to inflate the
 * handle and setRecyclerView has to link a list before touches do anything.
 */
package com.solvalor.plyr.mp3.black.extras;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A scroll handle beside a RecyclerView: dragging the handle scrolls the list, and the handle
 * follows the list's own scrolling.
 */
public class RecyclerViewFastScroller extends LinearLayout {
    private View handle;
    private RecyclerView recyclerView;

    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView rv, int dx, int dy) {
            // Skips updates during a drag, so the scrolling that scrollListTo causes doesn't pull
            // the handle away from the finger.
            if (handle == null || handle.isSelected()) return;
            int scrollable = rv.computeVerticalScrollRange() - rv.computeVerticalScrollExtent();
            // For example, range 5000, extent 1000 and offset 2000 give 2000/4000 = 0.5, which
            // centres the handle at half the view's height. A list that fits on screen gives 0.
            float proportion = scrollable > 0 ? rv.computeVerticalScrollOffset() / (float) scrollable : 0f;
            setHandlePosition(proportion * getHeight());
        }
    };

    public RecyclerViewFastScroller(Context context) {
        this(context, null);
    }

    public RecyclerViewFastScroller(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setClipChildren(false);
    }

    public void setViewsToUse(int layoutResId, int bubbleResId, int handleResId) {
        LayoutInflater.from(getContext()).inflate(layoutResId, this, true);
        View bubble = findViewById(bubbleResId);
        if (bubble != null) bubble.setVisibility(INVISIBLE);
        // Without a view with handleResId, handle stays null, and touches and scroll updates are
        // ignored.
        handle = findViewById(handleResId);
    }

    public void setRecyclerView(RecyclerView recyclerView) {
        // Moves the listener off the old list so only one list drives the handle.
        if (this.recyclerView != null) this.recyclerView.removeOnScrollListener(scrollListener);
        this.recyclerView = recyclerView;
        recyclerView.addOnScrollListener(scrollListener);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (handle == null || recyclerView == null) return super.onTouchEvent(event);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Only a touch on the handle's column starts a drag.
                if (event.getX() < handle.getX()) return false;
                handle.setSelected(true);
                // fall through
            case MotionEvent.ACTION_MOVE:
                // The handle is moved before the list scrolls, and the scroll callback then leaves
                // it alone because it is selected.
                setHandlePosition(event.getY());
                scrollListTo(event.getY());
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Clearing the selected state lets list scrolling move the handle again.
                handle.setSelected(false);
                return true;
        }
        return super.onTouchEvent(event);
    }

    private void scrollListTo(float y) {
        int itemCount = recyclerView.getAdapter() == null ? 0 : recyclerView.getAdapter().getItemCount();
        if (itemCount == 0) return;
        // y 300 of a 600 px height with 80 items gives item 40. The clamp keeps a touch at or past
        // the bottom on the last item and one above the top on item 0.
        int target = (int) (y / getHeight() * itemCount);
        recyclerView.scrollToPosition(Math.max(0, Math.min(itemCount - 1, target)));
    }

    private void setHandlePosition(float y) {
        int range = getHeight() - handle.getHeight();
        // Centres the handle on y, clamped so it stays inside the view. With height 600 and a 60
        // px handle, y 10 gives 0 and y 590 gives 540.
        handle.setY(Math.max(0, Math.min(range, y - handle.getHeight() / 2f)));
    }
}
