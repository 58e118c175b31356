package com.ralvalix.toapp;

/**
 * Interface for interacting with an item TouchHelper.
 */
public interface ItemTouchHelperAdapter {
    /** Called when an item is dismissed.
     *
     * @param position The position in the list that was dismissed.
     */
    void onItemDismiss(int position);

    /** Called when an item is moved.
     *
     * @param fromPosition The position that it starts at
     * @param toPosition The position that it ended at
     */
    void onItemMove(int fromPosition, int toPosition);
}
