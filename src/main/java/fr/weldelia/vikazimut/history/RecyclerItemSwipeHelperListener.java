/*
 * Callback that receives the adapter position of a swiped history row.
 */
package fr.weldelia.vikazimut.history;

interface RecyclerItemSwipeHelperListener {
    void onSwiped(int itemIndex);
}
