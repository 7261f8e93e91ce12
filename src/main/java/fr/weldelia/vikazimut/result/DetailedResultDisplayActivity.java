/*
 * Shows one course result as a table with one row per control point after the start, plus a final
 * finish row. onCreate reads the Result from the launching intent and titles the action bar with
 * the map name when both exist. It then builds the rows from the result's flat list of detail
 * strings, five strings per row, each cell cut from one inflated template.
 */
package fr.weldelia.vikazimut.result;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import fr.weldelia.vikazimut.R;

import java.util.List;

/**
 * One course - Display all trail details on one course track
 *
 */
public final class DetailedResultDisplayActivity extends AppCompatActivity {
    /**
     * Intent extra key under which the caller must put a Parcelable Result, since onCreate uses
     * the result without a null check.
     */
    static final String EXTRA_RESULT = "RACE";

    private Result _result;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detailed_result);
        _result = getResultFromExtras();
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null  &&  _result.getMap() != null ) {
            actionBar.setTitle(_result.getMap().getName());
        }
        displayDetailedResult();
    }

    private Result getResultFromExtras() {
        Bundle extras = getIntent().getExtras();
        assert extras != null;
        return extras.getParcelable(EXTRA_RESULT);
    }

    private void displayDetailedResult() {
        TableLayout resultTable = findViewById(R.id.result_table);
        final List<String> timeTable = _result.getDetailedResult();
        // The list holds records of five strings: leg time, actual distance, theoretical distance,
        // min per km and total time. The record at 0-4 is not shown, and the size must be a
        // multiple of five or get(i + 4) runs past the end. With 20 entries, i = 5 and 10 give
        // controls 1 and 2, and i = 15 gives the finish row.
        for (int i = 5; i < timeTable.size(); i += 5) {
            final TableRow tableRow = new TableRow(this);
            // Inserts the control point label
            final TextView controlNumber;
            // True for every record except the last, whose i equals size - 5.
            if (i < timeTable.size()-5) {
                controlNumber = createCellTextView(String.valueOf(i / 5)); //  Control point
            } else {
                controlNumber = createCellTextView(getString(R.string.cp_finish_abbr));
            }
            tableRow.addView(controlNumber);
            // Inserts the leg time
            final TextView legTime = createCellTextView(timeTable.get(i));
            tableRow.addView(legTime);
            // Insert the leg distance
            String actualDistance = timeTable.get(i + 1);
            String theoreticalDistance = timeTable.get(i + 2);
            SpannableString distance = new SpannableString(actualDistance+"\n("+theoreticalDistance+")");
            // Italicizes only the theoretical part: for "1.2 km" and "1.0 km" the text "1.2
            // km\n(1.0 km)" has length 15, so the span 8 to 14 skips the newline and both
            // brackets.
            distance.setSpan(new StyleSpan(Typeface.ITALIC), actualDistance.length()+2, distance.length()-1, 0);
            final TextView legDistance = createCellTextView(distance);
            tableRow.addView(legDistance);
            TextView minPerKm = createCellTextView(timeTable.get(i + 3));
            tableRow.addView(minPerKm);
            TextView totalTime = createCellTextView(timeTable.get(i + 4));
            tableRow.addView(totalTime);
            // Adds the new line to the table
            resultTable.addView(tableRow);
        }
    }

    private TextView createCellTextView(CharSequence text) {
        final TextView timeTextView = (TextView) View.inflate(this, R.layout.template_detailed_textview, null);
        // Zero width with weight 1 gives every cell in a row an equal share of the width.
        timeTextView.setLayoutParams(new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 1f));
        timeTextView.setText(text);
        timeTextView.setTypeface(Typeface.MONOSPACE);
        return timeTextView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's up button acts like the back button.
        if (item.getItemId() == android.R.id.home) {
            super.onBackPressed();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }
}
