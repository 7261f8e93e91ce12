/*
 * Shows stored course results in the reverse of the order the database gateway returns them. A tap
 * opens one result's detail screen, and a sideways swipe deletes one with an undo offer. The
 * activity and its adapter hold the same list object, so adapter removals and inserts also change
 * the list the activity indexes into, and each list change is paired with a database delete or
 * save. onCreate must load the list before building the adapter, and must build the list view
 * before the swipe helper is attached to it.
 */
package fr.weldelia.vikazimut.history;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;

import fr.weldelia.vikazimut.R;
import fr.weldelia.vikazimut.database.CourseResultEntity;
import fr.weldelia.vikazimut.database.DatabaseGateway;
import fr.weldelia.vikazimut.result.AbstractResultDisplayActivity;
import fr.weldelia.vikazimut.result.SportResultDisplayActivity;

import java.util.Collections;
import java.util.List;

public final class HistoryActivity extends AppCompatActivity
        implements RecyclerItemSwipeHelperListener {
    private RecyclerView _resultList;
    private List<CourseResultEntity> _courseResults;
    private DatabaseGateway _databaseGateway;
    private HistoryItemAdapter _adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);

        getResultsFromDatabase();
        buildResultListView();
        installSwipeHelper();
    }

    /**
     * Opens its own gateway and loads every stored result only to count them, so callers need no
     * instance of this activity.
     */
    public static int getHistoryResultCount(Context context) {
        DatabaseGateway databaseGateway = new DatabaseGateway(context);
        return databaseGateway.fetchAllCourseResults().size();
    }

    private void getResultsFromDatabase() {
        _databaseGateway = new DatabaseGateway(getApplicationContext());
        _courseResults = _databaseGateway.fetchAllCourseResults();
        // Reverses in place the list the adapter will show, so index 0 holds the last item the
        // gateway returned.
        Collections.reverse(_courseResults);
    }

    private void buildResultListView() {
        _resultList = findViewById(R.id.result_list_view);
        _resultList.setHasFixedSize(true);
        _resultList.setLayoutManager(new LinearLayoutManager(this));
        _resultList.setItemAnimator(new DefaultItemAnimator());
        _resultList.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));

        // The adapter receives this list by reference, so its removeItem and restoreItem edit this
        // same list.
        _adapter = new HistoryItemAdapter(getApplicationContext(), _courseResults);
        _adapter.setOnItemClickListener(new HistoryItemAdapter.ClickListener() {
            @Override
            public void onItemClick(int itemIndex) {
                HistoryActivity.this.startResultDisplay(itemIndex);
            }
        });
        _resultList.setAdapter(_adapter);
    }

    private void startResultDisplay(int itemIndex) {
        CourseResultEntity courseResultEntity = _courseResults.get(itemIndex);
        Intent intent = new Intent(this, SportResultDisplayActivity.class);
        // The id is widened to long before it is stored, so the receiving screen has to read the
        // extra as a long.
        intent.putExtra(AbstractResultDisplayActivity.RESULT_EXTRA_DATA, (long) courseResultEntity.getId());
        startActivity(intent);
    }

    private void installSwipeHelper() {
        ItemTouchHelper.SimpleCallback itemTouchHelperCallback =
                new RecyclerItemSwipeHelper(this);
        new ItemTouchHelper(itemTouchHelperCallback).attachToRecyclerView(_resultList);
    }

    private void removeItem(int position) {
        // The database delete runs first, while the entity is still at this position; after the
        // adapter removal the same index points at the next row.
        _databaseGateway.deleteCourseResult(_courseResults.get(position));
        _adapter.removeItem(position);
    }

    @Override
    public void onSwiped(final int itemIndex) {
        // The entity is captured before removal because the shared list no longer holds it
        // afterwards; the undo handler reuses it together with the original index.
        final CourseResultEntity deletedItem = _courseResults.get(itemIndex);
        removeItem(itemIndex);

        Snackbar snackbar = Snackbar.make(_resultList, getString(R.string.delete_history_item), Snackbar.LENGTH_LONG);
        // Undo puts the item back in the list and in the database
        snackbar.setAction(getString(R.string.undo_label), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                _adapter.restoreItem(deletedItem, itemIndex);
                _databaseGateway.saveCourseResult(deletedItem);
            }
        });
        snackbar.setActionTextColor(ContextCompat.getColor(this, R.color.primary_color));
        snackbar.show();
    }
}
