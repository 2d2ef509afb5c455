/*
 * A RecyclerView that shows a separate empty view whenever its adapter is missing or has no items,
 * and hides it otherwise. An observer on the current adapter re-checks the count after full
 * changes, inserts and removes. setAdapter and setEmptyView also re-check, so the empty view is
 * right from the start.
 */
package com.ralvetro.kecportal.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class EmptyRecyclerView extends RecyclerView {
        View emptyView;
        /**
         * Moves and item updates are not overridden, because neither changes the item count.
         */
        final AdapterDataObserver adapterObserver = new AdapterDataObserver() {

            @Override
            public void onChanged() {
                super.onChanged();
                updateEmptyView();
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                updateEmptyView();
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                updateEmptyView();
            }
        };

        public EmptyRecyclerView(Context context) {
            super(context);

        }

        public EmptyRecyclerView(Context context, AttributeSet attrs) {
            super(context, attrs);

        }

        public EmptyRecyclerView(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);

        }

        @Override
        public void setAdapter(Adapter adapter) {
            // The observer is removed from the old adapter before switching, so later changes to a
            // replaced adapter no longer toggle this view's empty state.
            final RecyclerView.Adapter oldAdapter = getAdapter();
            if (oldAdapter != null) {
                oldAdapter.unregisterAdapterDataObserver(adapterObserver);
            }
            super.setAdapter(adapter);
            // A null adapter registers nothing and leaves the empty view visible.
            if (adapter != null) {
                adapter.registerAdapterDataObserver(adapterObserver);
            }
            updateEmptyView();
        }

        public void setEmptyView(View emptyView) {
            this.emptyView = emptyView;
            updateEmptyView();
        }

        /**
         * Shows the empty view when there is no adapter or the count is 0, and hides it with GONE
         * at 1 or more; does nothing until an empty view is set.
         */
        void updateEmptyView() {
            if (emptyView != null) {
                emptyView
                        .setVisibility(getAdapter() != null
                                && getAdapter().getItemCount() > 0 ? View.GONE
                                : View.VISIBLE);

            }
        }

}
