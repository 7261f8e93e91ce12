/*
 * Lists the orienteering maps the user can choose from, downloads a chosen map's files and starts
 * a course with it. At creation the map list comes from the server when the network is up, or
 * otherwise from a JSON copy stored locally. A server answer is written to that copy, parsed into
 * MapProxy entries, and handed to a DirectoryCleaningThread. Each entry's downloaded flag comes
 * from whether its XML, KML and image files exist, and its distance comes from a one-shot location
 * fix, after which the adapter is re-sorted. Download tasks report back through the observer
 * callbacks, which update the flags, the memory usage text and the list.
 */
package fr.weldelia.vikazimut.mapchoice;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import fr.weldelia.vikazimut.R;
import fr.weldelia.vikazimut.VikAzimutApplication;
import fr.weldelia.vikazimut.course.CourseFactory;
import fr.weldelia.vikazimut.device.NetworkChecker;
import fr.weldelia.vikazimut.device.ServiceChecker;
import fr.weldelia.vikazimut.map.MapFactory;
import fr.weldelia.vikazimut.map.OrienteeringMap;
import fr.weldelia.vikazimut.server.InputServer;
import fr.weldelia.vikazimut.server.InputServerListener;
import fr.weldelia.vikazimut.server.InputServerVikAzimut;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Displays available maps.
 * If network, the map list is downloaded from VikAzimut server;
 * otherwise, the locally stored map list is used.
 */
public final class MapChoiceActivity extends AppCompatActivity implements MapDownloadingObserver, InputServerListener
{
    /**
     * Only the most recently started task is held here; onStop and stopDownloading cancel it
     * through this field.
     */
    private MapDownloadingTask _currentMapDownloadingTask;
    /**
     * Filled by loadSelectedMap and sent to the course activity as an intent extra.
     */
    private OrienteeringMap _selectedMap;

    private ListView _mapsListView;
    /**
     * This single list instance is handed to the adapter in createMapListView and is only cleared
     * and refilled afterwards, never reassigned.
     */
    private final List<MapProxy> _mapProxies = new ArrayList<>();

    /**
     * Stays null until the first fix arrives, and while it is null no distances are computed.
     */
    private Location _currentLocation;
    /**
     * Non-null only from a location request until stopLocationProvider runs; onStop relies on this
     * to know whether updates still need removing.
     */
    private LocationManager _locationManager;
    private LocationListener _locationListener;

    /**
     * Location.distanceTo gives meters, so 2500 m divided by 1000.0 shows as 2.5 km.
     */
    private static final double METER_TO_KILOMETER_RATIO = 1000.0;
    /**
     * 1024 × 1024 = 1048576 bytes per megabyte, so 3145728 bytes shows as 3.0.
     */
    private static final double B_TO_MB = 1024.0 * 1024.0;
    private TextView _memoryUsageTextField;

    /**
     * The listener callbacks ignore any response that carries a different request code.
     */
    private static final int MAP_LIST_SERVER_REQUEST_CODE = 0;
    /**
     * Key of the intent extra holding the course mode string that CourseFactory turns into an
     * activity intent.
     */
    public static final String EXTRA_MODE_NAME = "course_mode";
    private View _progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map_choice);

        _progressBar = findViewById(R.id.progress_bar);

        _memoryUsageTextField = findViewById(R.id.memory_usage);

        // The bar stays hidden unless displayAvailableMaps starts a server request.
        _progressBar.setVisibility(View.INVISIBLE);
        // The adapter must exist before the maps are displayed, because the offline path fills and
        // notifies it right away.
        createMapListView();
        displayAvailableMaps();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        invalidateOptionsMenu();
        // A new fix is requested each time the activity comes to the foreground, and the listener
        // stops itself after the first one.
        getCurrentLocation();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        if( _currentMapDownloadingTask != null ) {
            _currentMapDownloadingTask.cancel(true);
        }
        // Runs only while a request is pending, because stopLocationProvider dereferences the
        // manager.
        if( _locationManager != null ) {
            stopLocationProvider();
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        _selectedMap = null;
        // Later callbacks test this field for null to ignore results that arrive after
        // destruction.
        _mapsListView = null;
        _mapProxies.clear();
        _currentMapDownloadingTask = null;
    }

    private void getCurrentLocation()
    {
        // Without fine or coarse permission the method returns, and map distances stay unset.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        _locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);

        _locationListener = new LocationListener() {
            public void onLocationChanged(Location location) {
                // A fix that arrives after onDestroy is dropped.
                if( _mapsListView == null ) return;
                _currentLocation = location;
                updateDistanceOfAllMapsToCurrentLocation();
                ((ArrayAdapter) _mapsListView.getAdapter()).notifyDataSetChanged();
                // Removing the listener also drops the request still pending on the other
                // provider, so only the first fix from either one is used.
                stopLocationProvider();
            }
            public void onStatusChanged(String provider, int status, Bundle extras) {}
            public void onProviderEnabled(String provider) {}
            public void onProviderDisabled(String provider) {}
        };

        // Both providers may be asked at once. If neither is enabled, the manager stays set with
        // no request, and onStop later clears it.
        if ( _locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ) {
            _locationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, _locationListener, null);
        }
        if (_locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ) {
            _locationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, _locationListener, null);
        }
    }

    private void stopLocationProvider()
    {
        _locationManager.removeUpdates(_locationListener);
        _locationManager = null;
    }

    @Override
    public void updateAfterMapDownloadSuccess(MapProxy mapProxy)
    {
        if( mapProxy == null ) {
            return;
        }
        // Success is applied only when all three files exist on disk; otherwise the proxy keeps
        // its downloading flag and the list is not refreshed.
        if (!isAlreadyDownloaded(mapProxy)) {
            return;
        }
        mapProxy.setDownloaded(true);
        mapProxy.setDownloading(false);
        // The memory figure is recomputed because new files were written.
        displayMemorySize();
        ((ArrayAdapter) _mapsListView.getAdapter()).notifyDataSetChanged();
    }

    @Override
    public void updateAfterMapDownloadCancel(MapProxy mapProxy)
    {
        if( mapProxy == null ) {
            return;
        }
        mapProxy.setDownloaded(false);
        mapProxy.setDownloading(false);
        // Removes whatever files the cancelled download had already written.
        deleteSelectedMap(mapProxy);
        // A cancellation can be reported after onDestroy has nulled the list view.
        if( _mapsListView != null ) {
            ((ArrayAdapter) (_mapsListView.getAdapter())).notifyDataSetChanged();
        }
    }

    @Override
    public void updateAfterDownloadError(MapProxy mapProxy, String errorMessage)
    {
        Toast.makeText(this, getString(R.string.map_download_error) + " " + errorMessage, Toast.LENGTH_LONG).show();
        stopDownloading(mapProxy);
        ((ArrayAdapter)(_mapsListView.getAdapter())).notifyDataSetChanged();
    }

    /**
     * Leaves the proxy neither downloaded nor downloading and removes any files already written
     * for it.
     */
    public void stopDownloading(MapProxy mapProxy) {
        _currentMapDownloadingTask.cancel(true);
        mapProxy.setDownloaded(false);
        mapProxy.setDownloading(false);
        deleteSelectedMap(mapProxy);
    }

    float convertMetersToKilometers(float distance)
    {
        return (float)(distance / METER_TO_KILOMETER_RATIO);
    }

    /**
     * Returns true only when a download actually starts. It returns false for a negative or
     * unknown id, a map already downloaded or in progress, or no network, and in that last case it
     * also shows an error dialog.
     */
    boolean downloadSelectedMap(long mapId)
    {
        MapProxy mapProxy;
        if( mapId < 0 ) return false;

        mapProxy = getMapProxyFromId(mapId);
        if( mapProxy == null ) return false;

        if(mapProxy.isDownloaded()) return false;
        if( mapProxy.isDownloading()) return false;

        ServiceChecker networkChecker = new NetworkChecker(this);
        if( ! networkChecker.isEnabled() ) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setTitle(R.string.error_title)
                    .setIcon(R.drawable.icon_error)
                    .setMessage(R.string.map_downloading_error_message)
                    .setPositiveButton(android.R.string.yes, null)
                    .show();
            return false;
        }
        // Setting the flag before the task starts makes a repeated tap fail the isDownloading
        // check above.
        mapProxy.setDownloading(true);
        _currentMapDownloadingTask = new MapDownloadingTask(this, mapProxy);
        _currentMapDownloadingTask.start();
        return true;
    }

    void deleteSelectedMap(MapProxy mapProxy)
    {
        long id = mapProxy.getId();
        // Each file is deleted on its own, and File.delete returns false for one that does not
        // exist, as after a partial download.
        boolean isXmlSuccessfullyDeleted = buildXmlFile(id).delete();
        boolean isKmlSuccessfullyDeleted = buildKmlFile(id).delete();
        boolean isImgSuccessfullyDeleted = buildImageFile(id).delete();

        assert isXmlSuccessfullyDeleted;
        assert isKmlSuccessfullyDeleted;
        assert isImgSuccessfullyDeleted;

        displayMemorySize();
    }

    private void displayMemorySize()
    {
        File xmlDirectory = new File(VikAzimutApplication.getXmlDirectory());
        File kmlDirectory = new File(VikAzimutApplication.getKmlDirectory());
        File imgDirectory = new File(VikAzimutApplication.getImageDirectory());
        // Counts every file under the three directories recursively; for example 1048576 + 524288
        // + 524288 bytes is shown as 2.0 MB.
        long size = getFileFolderSize(xmlDirectory) + getFileFolderSize(kmlDirectory) + getFileFolderSize(imgDirectory);
        String usedMemorySizeString = getString(R.string.memory_map_usage, convertByteToMegaByte(size));
        _memoryUsageTextField.setText(usedMemorySizeString);
    }

    private double convertByteToMegaByte(long size)
    {
        return size / B_TO_MB;
    }

    /**
     * Adds up the lengths of regular files. A directory whose listing fails (listFiles returns
     * null) counts as 0, and so does a path that is neither a file nor a directory.
     */
    private static long getFileFolderSize(File file)
    {
        long size = 0;

        if (file.isDirectory()) {
            File[] files = file.listFiles();
            if( files == null ) {
                return 0;
            }
            for (File subFile : files) {
                if (subFile.isFile()) {
                    size += subFile.length();
                } else {
                    size += getFileFolderSize(subFile);
                }
            }
        } else if (file.isFile()) {
            size += file.length();
        }
        return size;
    }

    void startCourseActivity(MapProxy mapProxy)
    {
        // The launching intent is expected to carry the course mode extra read below.
        Bundle extras = getIntent().getExtras();
        assert extras != null;
        try {
            long id = mapProxy.getId();
            // If the map files can't be read this throws, an error dialog is shown and the
            // activity stays open.
            loadSelectedMap(mapProxy);
            // The long id is narrowed to int for the map object.
            _selectedMap.setId((int)id);

            // Second activity launches and receives data.
            Intent intent = CourseFactory.createCourse(getBaseContext(), extras.getString(EXTRA_MODE_NAME));
            intent.putExtra(CourseFactory.EXTRA_SELECTED_MAP, _selectedMap);
            startActivity(intent);
            // Finishing means that going back from the course does not return to this list.
            finish();
        } catch (IOException e) {
            AlertDialog.Builder errorMessage = new AlertDialog.Builder(this);
            errorMessage
                    .setTitle(R.string.error_title)
                    .setIcon(R.drawable.icon_error)
                    .setMessage(getString(R.string.error_loading_map_message) + "\n" + e.getLocalizedMessage())
                    .setPositiveButton(android.R.string.yes, null)
                    .show();
        }
    }

    private void createMapListView()
    {
        _mapsListView = findViewById(R.id.listview_map);
        ArrayAdapter adapter = new MapListAdapter(this, MapChoiceActivity.this, _mapProxies);
        _mapsListView.setAdapter(adapter);
    }

    private void displayAvailableMaps()
    {
        NetworkChecker networkChecker = new NetworkChecker(this);
        // The offline path finishes synchronously; the online path continues in the two
        // InputServerListener callbacks.
        if( networkChecker.isEnabled() ) {
            _progressBar.setVisibility(View.VISIBLE);
            InputServer inputServer = new InputServerVikAzimut();
            inputServer.downloadAvailableMapList(this, MAP_LIST_SERVER_REQUEST_CODE);
        } else { // no network
            restorePreviousAvailableMapList();
        }
    }

    @Override
    public void handlePositiveInputServerResponse(int requestCode, JSONArray jsonMapArray)
    {
        if( requestCode != MAP_LIST_SERVER_REQUEST_CODE ) {
            return;
        }
        // Once onDestroy has cleared the list view, a late list is ignored.
        if( _mapsListView == null ) return;
        _progressBar.setVisibility(View.GONE);
        // The list is cached before parsing so that a later offline start can reuse it.
        storeMapList(jsonMapArray);
        updateMapListView(jsonMapArray);
        // The cleaning thread receives the same list object the adapter uses, and this method does
        // not wait for it.
        cleanObsoleteMaps(_mapProxies);
        // An empty server list leads to a dialog whose only button closes the activity.
        if (_mapProxies.isEmpty()) {
            notifyNoMapAvailable(R.string.network_but_no_stored_map_error_message);
        }
    }

    @Override
    public void handleNegativeInputServerResponse(int requestCode)
    {
        if( requestCode != MAP_LIST_SERVER_REQUEST_CODE ) {
            return;
        }
        // No dialog is shown once the activity is already finishing or destroyed.
        if (isFinishing() || _mapsListView == null) {
            return;
        }
        _progressBar.setVisibility(View.GONE);
        // A failed server request falls back on the cached list.
        restorePreviousAvailableMapList();
    }

    private void restorePreviousAvailableMapList()
    {
        String jsonMapContent;
        JSONArray jsonMapArray;
        try {
            // openFileInput throws FileNotFoundException, an IOException, when no list has been
            // cached yet.
            jsonMapContent = readLocalMapList();
            jsonMapArray = new JSONArray(jsonMapContent);
            updateMapListView(jsonMapArray);
            if (_mapProxies.isEmpty()) {
                // An empty cached list is treated like a missing cache so that the same dialog is
                // shown.
                throw new IOException();
            }
            Toast.makeText(getApplicationContext(), R.string.server_connection_error_use_memorized_map, Toast.LENGTH_LONG).show();
        } catch (JSONException | IOException e) {
            notifyNoMapAvailable(R.string.no_network_and_no_stored_map_error_message);
        }
    }

    private void notifyNoMapAvailable(int messageId)
    {
        // The dialog cannot be cancelled, and its only button finishes the activity, so the user
        // can't stay on an empty list.
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(MapChoiceActivity.this);
        alertDialog.setTitle(getString(R.string.error_title))
                .setIcon(R.drawable.icon_error)
                .setMessage(messageId)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        MapChoiceActivity.this.finish();
                    }
                })
                .show();
    }

    private String readLocalMapList() throws IOException
    {
        try (FileInputStream is = openFileInput(VikAzimutApplication.MAP_LIST_FILE_NAME)) {
            return _readMapList(is);
        }
    }

    @VisibleForTesting
    String _readMapList(FileInputStream is) throws IOException
    {
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
        // Only the first line is read; _writeMapList stores JSONArray.toString(), which org.json
        // writes compactly on one line.
        return bufferedReader.readLine();
    }

    private void storeMapList(JSONArray jsonMapArray)
    {
        // MODE_PRIVATE replaces any earlier copy instead of appending to it.
        try (FileOutputStream outputStream = openFileOutput(VikAzimutApplication.MAP_LIST_FILE_NAME, Context.MODE_PRIVATE)){
            _writeMapList(outputStream, jsonMapArray);
        } catch (IOException ignore) {
            // The map list is only a fallback cache; a write failure is not reported.
        }
    }

    @VisibleForTesting
    void _writeMapList(FileOutputStream outputStream, JSONArray jsonMapArray) throws IOException
    {
        String content = jsonMapArray.toString();
        outputStream.write(content.getBytes());
    }

    private void updateMapListView(JSONArray jsonArray)
    {
        // The order matters: rebuild the entries, derive the downloaded flags, then set distances
        // and sort, and notify the adapter last.
        createMapList(jsonArray);
        markMapsAsDownloaded();
        updateDistanceOfAllMapsToCurrentLocation();
        ((ArrayAdapter)(_mapsListView.getAdapter())).notifyDataSetChanged();
    }

    private void createMapList(JSONArray jsonArray)
    {
        // Clearing in place keeps the adapter's list reference valid.
        _mapProxies.clear();
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                JSONObject entryMap = jsonArray.getJSONObject(i);
                MapProxy mapProxy = new MapProxy(entryMap);
                _mapProxies.add(mapProxy);
            } catch (JSONException e) {
                Log.e("VIKAZIMUT", e.toString());
            }
        }
    }

    private void updateDistanceOfAllMapsToCurrentLocation()
    {
        // With no fix yet, the entries keep the array order and get no distance.
        if( _currentLocation == null ) return;
        for(MapProxy mapProxy : _mapProxies) {
            // The provider name is left empty because this Location only serves as a point for
            // distanceTo.
            Location location = new Location("");
            location.setLatitude(mapProxy.getLatitude());
            location.setLongitude(mapProxy.getLongitude());
            mapProxy.setDistance(convertMetersToKilometers(_currentLocation.distanceTo(location)));
        }
        ((ArrayAdapter) _mapsListView.getAdapter()).sort(new Comparator<MapProxy>() {
            @Override
            public int compare(MapProxy map0, MapProxy map1)
            {
                return map0.compareTo(map1);
            }
        });
    }

    private void markMapsAsDownloaded()
    {
        for (Iterator<MapProxy> mapIt = _mapProxies.iterator(); mapIt.hasNext(); ) {
            MapProxy mapProxy = mapIt.next();
            if(isAlreadyDownloaded(mapProxy)) {
                mapProxy.setDownloaded(true);
            }
        }
        // The memory figure is refreshed each time the list is rebuilt.
        displayMemorySize();
    }

    /**
     * A map counts as downloaded only when its XML, image and KML files all exist.
     */
    private boolean isAlreadyDownloaded(MapProxy mapProxy)
    {
        long id = mapProxy.getId();
        File xmlFile = buildXmlFile(id);
        File kmlFile = buildKmlFile(id);
        File imgFile = buildImageFile(id);
        if (!xmlFile.exists()) return false;
        if (!imgFile.exists()) return false;
        if (!kmlFile.exists()) return false;
        return true;
    }

    private void loadSelectedMap(MapProxy mapProxy)  throws IOException
    {
        // A null proxy leaves the previously loaded map in place.
        if( mapProxy != null) {
            long id = mapProxy.getId();
            String name = mapProxy.getName();
            _selectedMap = MapFactory.createMapFromXmlAndKmlAndImgFiles(id, name);
        }
    }

    private static File buildImageFile(long id)
    {
        return new File(VikAzimutApplication.getImageFileName(id));
    }

    private static File buildXmlFile(long id)
    {
        return new File(VikAzimutApplication.getXmlFileName(id));
    }

    private static File buildKmlFile(long id)
    {
        return new File(VikAzimutApplication.getKmlFileName(id));
    }

    /**
     * Refills the same list instance, the way createMapList does.
     */
    @VisibleForTesting
    void setMapProxyList(List<MapProxy> mapProxyList)
    {
        _mapProxies.clear();
        _mapProxies.addAll(mapProxyList);
    }

    /**
     * Linear scan that returns the first entry with a matching id, or null when there is none.
     */
    @Nullable
    MapProxy getMapProxyFromId(long id)
    {
        for(MapProxy mapProxy : _mapProxies) {
            if( mapProxy.getId() == id ) {
                return mapProxy;
            }
        }
        return null;
    }

    /**
     * Starts the cleaning in the background and returns at once.
     */
    private void cleanObsoleteMaps(List<MapProxy> availableMapList)
    {
        Thread cleaningThread = new DirectoryCleaningThread(availableMapList);
        cleaningThread.start();
    }
}
