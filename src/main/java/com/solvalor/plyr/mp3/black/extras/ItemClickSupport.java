/*
 * Gives RecyclerView rows click and long-click callbacks. It sets one shared pair of View
 * listeners on each child as that child is attached to the window, and turns the clicked child
 * back into its adapter position. The instance stores itself as the RecyclerView's tag, and addTo
 * looks for it there, so the attach listener is registered once per RecyclerView and later calls
 * only swap the callbacks. Clicks on a row with no adapter position are dropped.
 */
package com.solvalor.plyr.mp3.black.extras;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Row click and long-click listeners for a RecyclerView. The instance is kept as the view's tag,
 * so addTo returns the same one when called again for that view.
 */
public class ItemClickSupport {
    private final RecyclerView recyclerView;
    private OnItemClickListener onItemClickListener;
    private OnItemLongClickListener onItemLongClickListener;

    private final View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The position is looked up at click time rather than at attach, so a row that has
            // moved reports where it is now.
            int position = recyclerView.getChildAdapterPosition(v);
            if (onItemClickListener != null && position != RecyclerView.NO_POSITION)
                onItemClickListener.onItemClicked(recyclerView, position, v);
        }
    };
    private final View.OnLongClickListener onLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            int position = recyclerView.getChildAdapterPosition(v);
            // Returns false when there is no listener or no position, which leaves the long press
            // unconsumed.
            return onItemLongClickListener != null && position != RecyclerView.NO_POSITION
                    && onItemLongClickListener.onItemLongClicked(recyclerView, position, v);
        }
    };

    private ItemClickSupport(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        // This overwrites any earlier tag on the RecyclerView, and addTo depends on finding this
        // instance there.
        recyclerView.setTag(this);
        recyclerView.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View view) {
                // Only children attached after this registration get the listeners, so call addTo
                // before the rows are laid out.
                view.setOnClickListener(onClickListener);
                view.setOnLongClickListener(onLongClickListener);
            }

            @Override
            public void onChildViewDetachedFromWindow(View view) {
            }
        });
    }

    /**
     * A second call for the same view returns the tagged instance, so no second attach listener is
     * added.
     */
    public static ItemClickSupport addTo(RecyclerView view) {
        if (view.getTag() instanceof ItemClickSupport)
            return (ItemClickSupport) view.getTag();
        return new ItemClickSupport(view);
    }

    /**
     * Returns this so both setters can be chained straight after addTo.
     */
    public ItemClickSupport setOnItemClickListener(OnItemClickListener listener) {
        onItemClickListener = listener;
        return this;
    }

    public ItemClickSupport setOnItemLongClickListener(OnItemLongClickListener listener) {
        onItemLongClickListener = listener;
        return this;
    }

    public interface OnItemClickListener {
        void onItemClicked(RecyclerView recyclerView, int position, View v);
    }

    public interface OnItemLongClickListener {
        boolean onItemLongClicked(RecyclerView recyclerView, int position, View v);
    }
}
