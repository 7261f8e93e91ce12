/*
 * Binds each stored course result to a list row showing its map name, its date formatted for the
 * device locale and its total time as hours, minutes and seconds. It works on a list shared with
 * its caller, and its remove and restore methods change that list and notify the RecyclerView so
 * only the affected row is animated. Row taps reach a single ClickListener with the row's current
 * position. Each row exposes a foreground view that the swipe callback moves.
 */
package fr.weldelia.vikazimut.history;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import fr.weldelia.vikazimut.R;
import fr.weldelia.vikazimut.VikAzimutApplication;
import fr.weldelia.vikazimut.database.CourseResultEntity;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

final class HistoryItemAdapter
        extends RecyclerView.Adapter<HistoryItemAdapter.MyViewHolder> {

    /**
     * Same list instance the activity indexes into; it is never copied here.
     */
    private final List<CourseResultEntity> _courseResults;
    private final Context _context;
    private ClickListener _onClickListener;

    public interface ClickListener {
        void onItemClick(int itemIndex);
    }

    HistoryItemAdapter(Context context, List<CourseResultEntity> results) {
        _courseResults = results;
        _context =  context;
    }

    void setOnItemClickListener(ClickListener clickListener) {
        _onClickListener = clickListener;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(_context);
        View itemView = inflater.inflate(R.layout.history_list_item, parent, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder viewHolder, int position) {
        displayMapName(viewHolder, position);
        displayDate(viewHolder, position);
        displayTotalTime(viewHolder, position);
    }

    private void displayMapName(MyViewHolder viewHolder, int position) {
        TextView mapNameTextView = viewHolder.itemView.findViewById(R.id.textview_mapname);
        // Each label comes from resources and is joined to its value by one space; the date and
        // time rows follow the same pattern.
        String mapNameText = _context.getString(R.string.user_map_name) + " " + _courseResults.get(position).getMapName();
        mapNameTextView.setText(mapNameText);
    }

    private void displayDate(MyViewHolder viewHolder, int position) {
        TextView dateTextView = viewHolder.itemView.findViewById(R.id.textview_course_date);
        String encodedDate = _courseResults.get(position).getDate();
        String formattedDate = _formatDate(encodedDate, Locale.getDefault());
        String dateText = _context.getString(R.string.course_date) + " " + formattedDate;
        dateTextView.setText(dateText);
    }

    private void displayTotalTime(MyViewHolder viewHolder, int position) {
        TextView timeTextView = viewHolder.itemView.findViewById(R.id.textview_total_time);
        long timeInMillis = _courseResults.get(position).getTotalTime();
        String timeFormatted = _formatTime(timeInMillis);
        String timeText = _context.getString(R.string.course_time) + " " + timeFormatted;
        timeTextView.setText(timeText);
    }

    String _formatTime(long timeInMillis) {
        // Formats the duration as a time of day in UTC so no zone offset shifts it: 3,723,000 ms
        // gives 01:02:03. The fixed US locale keeps the output independent of device settings.
        DateFormat formatter = new SimpleDateFormat("HH:mm:ss", Locale.US);
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date date = new Date(timeInMillis);
        return formatter.format(date);
    }

    String _formatDate(String encodedDate, Locale locale) {
        String formattedDate;
        try {
            Date date = VikAzimutApplication.getDateFromString(encodedDate);
            // Medium-length date with short time, ordered and worded by the locale passed in
            // rather than a fixed pattern.
            DateFormat dateLocalized = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, locale);
            formattedDate = dateLocalized.format(date);
        } catch (ParseException e) {
            // Unparsable dates are shown as stored
            formattedDate = encodedDate;
        }
        return formattedDate;
    }

    @Override
    public int getItemCount() {
        return _courseResults.size();
    }

    void removeItem(int position) {
        // The list change and the notify use the same index, so the position must exist in the
        // current list.
        _courseResults.remove(position);
        notifyItemRemoved(position);
    }

    void restoreItem(CourseResultEntity item, int position) {
        // List.add accepts any index from zero up to the current size inclusive; the undo path
        // passes the index the item had before it was removed.
        _courseResults.add(position, item);
        notifyItemInserted(position);
    }

    class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final private ViewGroup _viewForeground;

        MyViewHolder(View view) {
            super(view);
            // Only this foreground part slides during a swipe, so the rest of the row stays in
            // place beneath it.
            _viewForeground = view.findViewById(R.id.history_item_foreground);
            // The whole row is clickable, not just the foreground.
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Passes the current adapter position, which follows earlier removals and inserts
            // rather than the position at bind time. A row being removed has none.
            if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
            HistoryItemAdapter.this._onClickListener.onItemClick(getAdapterPosition());
        }

        View getForegroundView() {
            return _viewForeground;
        }
    }
}
