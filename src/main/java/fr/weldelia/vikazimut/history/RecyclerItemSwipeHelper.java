/*
 * Turns left and right swipes on history rows into delete requests and slides only each row's
 * foreground view. Zero drag flags disable dragging to reorder. Drawing, selection and reset calls
 * go to the foreground view through the helper's default UI util instead of the full item view.
 * Each completed swipe reports the row's adapter position to the listener.
 */
package fr.weldelia.vikazimut.history;

import android.graphics.Canvas;
import android.view.View;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

final class RecyclerItemSwipeHelper extends ItemTouchHelper.SimpleCallback {
    private final RecyclerItemSwipeHelperListener _listener;

    RecyclerItemSwipeHelper( RecyclerItemSwipeHelperListener listener) {
        // A first argument of 0 allows no drag directions; the second allows swipes both ways.
        super(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT);
        this._listener = listener;
    }

    @Override
    public boolean onMove(RecyclerView recyclerView,
            RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        return true;
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // ItemTouchHelper passes a null holder when a selection ends, so the check is needed
        // before the cast.
        if (viewHolder != null) {
            final View foregroundView = ((HistoryItemAdapter.MyViewHolder) viewHolder).getForegroundView();
            getDefaultUIUtil().onSelected(foregroundView);
        }
    }

    @Override
    public void onChildDrawOver(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
            float dX, float dY, int actionState, boolean isCurrentlyActive) {
        // The cast holds because this helper is attached only to the history list, whose holders
        // all come from HistoryItemAdapter.
        final View foregroundView = ((HistoryItemAdapter.MyViewHolder) viewHolder).getForegroundView();
        getDefaultUIUtil().onDrawOver(c, recyclerView, foregroundView, dX, dY, actionState, isCurrentlyActive);
    }

    @Override
    public void onChildDraw(Canvas canvas, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY,
            int actionState, boolean isCurrentlyActive) {
        final View foregroundView = ((HistoryItemAdapter.MyViewHolder) viewHolder).getForegroundView();
        getDefaultUIUtil().onDraw(canvas, recyclerView, foregroundView, dX, dY, actionState, isCurrentlyActive);
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        final View foregroundView = ((HistoryItemAdapter.MyViewHolder) viewHolder).getForegroundView();
        // Resets the foreground's translation once a swipe ends or is cancelled.
        getDefaultUIUtil().clearView(foregroundView);
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        // Both directions forward the same position, so the swipe direction does not change the
        // outcome.
        if (direction == ItemTouchHelper.RIGHT){
            _listener.onSwiped(viewHolder.getAdapterPosition());

        } else if (direction == ItemTouchHelper.LEFT) {
            _listener.onSwiped(viewHolder.getAdapterPosition());
        }
    }
}
