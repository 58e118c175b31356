/*
 * Handles swipe gestures on the event list: rows can be swiped left or right but not dragged, and
 * a finished swipe passes the row's adapter position to the adapter's deleteItem. While a row is
 * being swiped, onChildDraw paints a red background whose width follows the swipe offset and draws
 * a delete icon, vertically centred, on the side being revealed.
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

public class EventSwipeToDeleteCallback extends ItemTouchHelper.SimpleCallback {

    private MyEventRecyclerViewAdapter adapter;
    private Drawable icon;
    private final ColorDrawable background;


    public EventSwipeToDeleteCallback(MyEventRecyclerViewAdapter adapter) {
        // Zero drag flags turn off reordering. Left and right together enable swipes in both
        // directions.
        super(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT);
        this.adapter = adapter;
        // The icon is loaded through TOEventContent.frag's context, so that fragment must be set
        // and attached before this callback is constructed.
        icon = ContextCompat.getDrawable(TOEventContent.frag.getContext(), android.R.drawable.ic_menu_delete);

        background = new ColorDrawable(Color.RED);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        // Returning false means no move is ever applied.
        return false;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        int position = viewHolder.getAdapterPosition();
        adapter.deleteItem(position);
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                            float dX, float dY, int actionState, boolean isCurrentlyActive) {
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        View itemView = viewHolder.itemView;
        // The red area extends 20 pixels past the swipe offset. For example, dX = 100 on a right
        // swipe paints from the row's left edge to left + 120.
        int backgroundCornerOffset = 20;

        if (dX > 0) {
            background.setBounds(itemView.getLeft(), itemView.getTop(), itemView.getLeft() + ((int) dX) + backgroundCornerOffset, itemView.getBottom());
        } else if (dX < 0) {
            background.setBounds(itemView.getRight() + ((int) dX) - backgroundCornerOffset, itemView.getTop(), itemView.getRight(), itemView.getBottom());
        } else {
            background.setBounds(0, 0, 0, 0);
        }
        background.draw(c);

        // With a row 100 pixels high and a 48-pixel icon, iconMargin is 26, so the icon sits 26
        // pixels below the row's top. The same 26 pixels separate it from the row's left or right
        // edge.
        int iconMargin = (itemView.getHeight() - icon.getIntrinsicHeight()) / 2;
        int iconTop = itemView.getTop() + (itemView.getHeight() - icon.getIntrinsicHeight()) / 2;
        int iconBottom = iconTop + icon.getIntrinsicHeight();

        if (dX > 0) {
            int iconLeft = itemView.getLeft() + iconMargin;
            int iconRight = itemView.getLeft() + iconMargin + icon.getIntrinsicWidth();
            icon.setBounds(iconLeft, iconTop, iconRight, iconBottom);
            background.setBounds(itemView.getLeft(), itemView.getTop(), itemView.getLeft() + ((int) dX) + backgroundCornerOffset, itemView.getBottom());
        } else if (dX < 0) {
            int iconLeft = itemView.getRight() - iconMargin - icon.getIntrinsicWidth();
            int iconRight = itemView.getRight() - iconMargin;
            icon.setBounds(iconLeft, iconTop, iconRight, iconBottom);
            background.setBounds(itemView.getRight() + ((int) dX) - backgroundCornerOffset, itemView.getTop(), itemView.getRight(), itemView.getBottom());
        } else {
            background.setBounds(0, 0, 0, 0);
        }

        background.draw(c);
        icon.draw(c);
    }
}
