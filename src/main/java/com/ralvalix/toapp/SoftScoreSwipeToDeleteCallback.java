/*
 * Lets the user swipe a score row left or right to remove it from the creation list, painting a
 * red strip with a delete icon under the row while it moves. The constructor loads the icon from
 * the fragment's context, so the fragment must be attached when the callback is built. onSwiped
 * passes the row's adapter position to the adapter's deleteItem. onChildDraw runs on every frame
 * of the swipe and paints after the default row translation.
 */
package com.ralvalix.toapp;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

public class SoftScoreSwipeToDeleteCallback extends ItemTouchHelper.SimpleCallback {

    private MySoftScoreCreationRecyclerViewAdapter adapter;
    private Drawable icon;
    private final ColorDrawable background;

    public SoftScoreSwipeToDeleteCallback(MySoftScoreCreationRecyclerViewAdapter adapter,
                                          SoftScoreCreationFragment fragment) {
        // No drag directions and both horizontal swipe directions, so rows can be swiped but never
        // reordered, in line with onMove returning false.
        super(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT);
        this.adapter = adapter;
        this.icon = ContextCompat.getDrawable(fragment.getContext(),
                android.R.drawable.ic_menu_delete);
        background = new ColorDrawable(Color.RED);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        return false;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {
        int position = viewHolder.getAdapterPosition();
        adapter.deleteItem(position);
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);

        View itemView = viewHolder.itemView;
        // The strip reaches 20 pixels past the swipe offset, e.g. a row at left 0 swiped right by
        // dX 100 gets bounds 0 to 120; at dX 0 the bounds collapse to an empty rectangle so no red
        // is drawn.
        if (dX > 0) {
            background.setBounds(itemView.getLeft(), itemView.getTop(), itemView.getLeft() + ((int) dX) + 20, itemView.getBottom());
        } else if (dX < 0) {
            background.setBounds(itemView.getRight() + ((int) dX) - 20, itemView.getTop(), itemView.getRight(), itemView.getBottom());
        } else {
            background.setBounds(0, 0, 0, 0);
        }

        background.draw(c);

        // The same value gives the vertical margin and the horizontal inset: a row 120 high with
        // an icon 48 high gives 36.
        int iconDiff = (itemView.getHeight() - icon.getIntrinsicHeight()) / 2;
        int top = itemView.getTop() + (itemView.getHeight() - icon.getIntrinsicHeight()) / 2;
        int bottom = top + icon.getIntrinsicHeight();
        int left;
        int right;

        // The icon sits at the edge the row uncovers: the left edge plus the inset when swiping
        // right, the right edge minus the inset when swiping left.
        if (dX > 0) {
            left = itemView.getLeft() + iconDiff;
            right = itemView.getLeft() + iconDiff + icon.getIntrinsicWidth();
            icon.setBounds(left, top, right, bottom);
            background.setBounds(itemView.getLeft(), itemView.getTop(), itemView.getLeft() + ((int) dX) + 20, itemView.getBottom());
        } else if (dX < 0) {
            left = itemView.getRight() - iconDiff - icon.getIntrinsicWidth();
            right = itemView.getRight() - iconDiff;
            icon.setBounds(left, top, right, bottom);
            background.setBounds(itemView.getRight() + ((int) dX) - 20, itemView.getTop(), itemView.getRight(), itemView.getBottom());
        } else {
            background.setBounds(0, 0, 0, 0);
        }

        background.draw(c);
        icon.draw(c);
    }
}
