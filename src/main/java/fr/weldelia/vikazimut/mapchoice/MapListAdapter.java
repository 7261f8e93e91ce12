/*
 * Binds MapProxy entries to recycled list rows and turns taps into course start, download, cancel
 * or delete requests sent to MapChoiceActivity. Each row is inflated once in buildListItem, where
 * the click listeners are attached; they read the MapProxy from view tags. Every rebind in
 * updateListItem refreshes those tags, the texts, and the colors and button icon for the
 * downloaded, downloading or not-downloaded state. The field _currentDownloadingMap is shared
 * between the listeners and the binding: a successful download request sets it, and binding clears
 * it once that map shows as downloaded or idle. While it is set, only that map's action button
 * acts and no course starts.
 */
package fr.weldelia.vikazimut.mapchoice;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import fr.weldelia.vikazimut.R;

import java.util.List;

/**
 * The activity reference serves both for string lookups and for every download, delete and course
 * request.
 */
final class MapListAdapter extends ArrayAdapter<MapProxy> {

    @NonNull
    private final MapChoiceActivity _mapChoiceActivity;
    /**
     * The map whose download this adapter requested and has not yet seen finish or stop; null when
     * no such download is tracked.
     */
    @Nullable
    private MapProxy _currentDownloadingMap;

    MapListAdapter(@NonNull MapChoiceActivity mapChoiceActivity, @NonNull Context context, @NonNull List<MapProxy> objects) {
        super(context, R.layout.map_list_item, objects);
        this._mapChoiceActivity = mapChoiceActivity;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        // Rows are recycled, and listeners are attached only when a row is first inflated, so they
        // must read the current map from the tags set in updateListItem rather than capture it.
        if (convertView == null) {
            convertView = buildListItem(parent);
        }
        MapProxy mapProxy = getItem(position);
        // When getItem returns null, the row keeps whatever its previous binding showed.
        if (mapProxy == null) {
            return convertView;
        }
        updateListItem(convertView, mapProxy);
        return convertView;
    }

    @NonNull
    private View buildListItem(@NonNull ViewGroup parent) {
        View convertView = LayoutInflater.from(getContext()).inflate(R.layout.map_list_item, parent, false);
        LinearLayout mapButton = convertView.findViewById(R.id.layout_map_item);
        mapButton.setOnClickListener(view -> {
            MapProxy mapProxy = (MapProxy) view.getTag();
            // The button is disabled while deciding, and re-enabled only when no course was
            // launched, that is, when the map is not downloaded or a download is still tracked.
            mapButton.setEnabled(false);
            if (isCourseNotStarted(mapProxy))
                mapButton.setEnabled(true);
        });
        ProgressBar progressBar = convertView.findViewById(R.id.mapDownloadingProgressBar);
        progressBar.setVisibility(View.INVISIBLE);
        FloatingActionButton actionButton = convertView.findViewById(R.id.mapDownloadButton);
        actionButton.setOnClickListener(view -> {
            MapProxy mapProxy = (MapProxy) view.getTag();
            if (_currentDownloadingMap == null) {
                // Do nothing
            } else if (!mapProxy.equals(_currentDownloadingMap)) {
                // Only the map being downloaded reacts while a download is running
                return;
            }
            // The button's meaning follows the state: the trash icon deletes a downloaded map, the
            // cross cancels a running download and the arrow starts one.
            if (mapProxy.isDownloaded()) {
                removeDownloadedMap(mapProxy);
            } else if (mapProxy.isDownloading()) {
                stopDownloading(mapProxy);
            } else {
                // When the activity refuses the download, nothing is tracked and the row keeps its
                // arrow.
                if (_mapChoiceActivity.downloadSelectedMap(mapProxy.getId())) {
                    _currentDownloadingMap = mapProxy;
                    showProgressBar(progressBar);
                    displayRedCrossInActionButton(actionButton);
                }
            }
            // Rebinding every row lets updateListItem apply the new state, including clearing
            // _currentDownloadingMap when the tracked map is done or idle.
            notifyDataSetChanged();
        });
        return convertView;
    }

    private void updateListItem(@NonNull View convertView, @NonNull MapProxy mapProxy) {
        ProgressBar progressBar = convertView.findViewById(R.id.mapDownloadingProgressBar);
        // Because rows are recycled, the map's progress bar reference is replaced at each bind
        // with this row's bar.
        mapProxy.setProgressBar(progressBar);
        LinearLayout mapButton = convertView.findViewById(R.id.layout_map_item);
        mapButton.setTag(mapProxy);
        FloatingActionButton actionButton = convertView.findViewById(R.id.mapDownloadButton);
        actionButton.setTag(mapProxy);
        TextView mapNameText = convertView.findViewById(R.id.text_map_name);
        TextView mapDistanceText = convertView.findViewById(R.id.text_map_distance);
        TextView mapLengthText = convertView.findViewById(R.id.text_map_length);

        mapNameText.setText(mapProxy.getName());
        // Zero or negative lengths and distances leave the text empty, as for a map built from an
        // id only, whose length is 0 and whose distance stays 0 until setDistance is called.
        if (mapProxy.getLength() > 0) {
            mapLengthText.setText(_mapChoiceActivity.getString(R.string.course_length, mapProxy.getLength()));
        } else {
            mapLengthText.setText(null);
        }
        if (mapProxy.getDistance() > 0) {
            mapDistanceText.setText(_mapChoiceActivity.getString(R.string.map_distance, mapProxy.getDistance()));
        } else {
            mapDistanceText.setText(null);
        }
        if (mapProxy.isDownloaded()) {
            // Reaching the downloaded state ends the tracked download, so other maps can be used
            // again.
            if (mapProxy.equals(_currentDownloadingMap)) {
                _currentDownloadingMap = null;
            }
            hideProgressBar(progressBar);
            mapButton.setEnabled(true);
            mapNameText.setTextColor(ContextCompat.getColor(getContext(), android.R.color.white));
            mapDistanceText.setTextColor(ContextCompat.getColor(getContext(), android.R.color.white));
            mapLengthText.setTextColor(ContextCompat.getColor(getContext(), android.R.color.white));
            displayOrangeTrashInActionButton(actionButton);
        } else if (mapProxy.isDownloading()) {
            // While downloading, the row cannot start a course, and the bar shows the stored
            // percentage.
            mapButton.setEnabled(false);
            mapNameText.setTextColor(ContextCompat.getColor(getContext(), R.color.dark_gray_app));
            mapDistanceText.setTextColor(ContextCompat.getColor(getContext(), R.color.dark_gray_app));
            mapLengthText.setTextColor(ContextCompat.getColor(getContext(), R.color.dark_gray_app));
            displayRedCrossInActionButton(actionButton);
            progressBar.setVisibility(View.VISIBLE);
            setProgressBar(mapProxy, progressBar);
        } else {
            // A cancelled or failed download leaves the map idle, which also ends tracking for it.
            if (mapProxy.equals(_currentDownloadingMap)) {
                _currentDownloadingMap = null;
            }
            hideProgressBar(progressBar);
            mapButton.setEnabled(false);
            mapNameText.setTextColor(ContextCompat.getColor(getContext(), R.color.dark_gray_app));
            mapDistanceText.setTextColor(ContextCompat.getColor(getContext(), R.color.dark_gray_app));
            mapLengthText.setTextColor(ContextCompat.getColor(getContext(), R.color.dark_gray_app));
            displayGreenArrowInActionButton(actionButton);
        }
    }

    private void showProgressBar(@NonNull ProgressBar progressBar) {
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
    }

    private void hideProgressBar(@NonNull ProgressBar progressBar) {
        progressBar.setVisibility(View.INVISIBLE);
    }

    /**
     * Returns false only after launching the course, which needs a downloaded map and no tracked
     * download; true means nothing was started.
     */
    private boolean isCourseNotStarted(@NonNull MapProxy mapProxy) {
        if (mapProxy.isDownloaded() && _currentDownloadingMap == null) {
            _mapChoiceActivity.startCourseActivity(mapProxy);
            return false;
        }
        return true;
    }

    private void removeDownloadedMap(@NonNull MapProxy mapProxy) {
        // Clearing the flag also resets the stored progress to zero before the activity deletes
        // the map.
        mapProxy.setDownloaded(false);
        _mapChoiceActivity.deleteSelectedMap(mapProxy);
    }

    private void stopDownloading(@NonNull MapProxy mapProxy) {
        _mapChoiceActivity.stopDownloading(mapProxy);
    }

    private void setProgressBar(@NonNull MapProxy mapProxy, @NonNull ProgressBar progressBar) {
        // Animated progress updates exist only from API 24; older devices set the value without
        // animation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            progressBar.setProgress(mapProxy.getDownloadProgress(), true);
        } else {
            progressBar.setProgress(mapProxy.getDownloadProgress());
        }
    }

    private void displayOrangeTrashInActionButton(@NonNull FloatingActionButton button) {
        button.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.primary_color)));
        button.setImageDrawable(ContextCompat.getDrawable(getContext(), android.R.drawable.ic_menu_delete));
    }

    private void displayRedCrossInActionButton(@NonNull FloatingActionButton button) {
        button.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.primary_color)));
        button.setImageDrawable(ContextCompat.getDrawable(getContext(), android.R.drawable.ic_delete));
    }

    private void displayGreenArrowInActionButton(@NonNull FloatingActionButton button) {
        // This is the only variant that re-enables the button, and its tint is green rather than
        // the primary color.
        button.setEnabled(true);
        button.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.icon_download));
        button.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.green_app)));
    }
}
