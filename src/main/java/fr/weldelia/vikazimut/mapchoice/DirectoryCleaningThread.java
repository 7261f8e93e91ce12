/*
 * Deletes, on a background thread, every regular file in the XML, KML and image directories whose
 * name, minus its last extension, is not the id of a map in the given proxy list. Each directory
 * is scanned on its own, and the id list is rebuilt for each one.
 */
package fr.weldelia.vikazimut.mapchoice;

import fr.weldelia.vikazimut.VikAzimutApplication;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

final class DirectoryCleaningThread extends Thread {
    private final List<MapProxy> _mapProxies;

    DirectoryCleaningThread(List<MapProxy> mapProxies) {
        super();
        _mapProxies = mapProxies;
    }

    @Override
    public void run() {
        clean(VikAzimutApplication.getXmlDirectory());
        clean(VikAzimutApplication.getKmlDirectory());
        clean(VikAzimutApplication.getImageDirectory());
    }

    private synchronized void clean(String directoryPath) {
        File directory = new File(directoryPath);
        File[] listOfFiles = directory.listFiles();
        // listFiles gives null when the path is not a directory or cannot be read, so that
        // directory is skipped.
        if (listOfFiles == null) {
            return;
        }

        List<Long> mapIds = getIds(_mapProxies);
        for (File file : listOfFiles) {
            // Subdirectories are never removed. For example, "42.xml" is kept only when some proxy
            // has id 42.
            if (file.isFile() && !isNameInMapList(file.getName(), mapIds)) {
                file.delete();
            }
        }
    }

    static List<Long> getIds(List<MapProxy> mapProxies) {
        List<Long> ids = new ArrayList<>();
        for (MapProxy mapProxy : mapProxies) {
            ids.add(mapProxy.getId());
        }
        return ids;
    }

    static boolean isNameInMapList(String fileName, List<Long> mapList) {
        String filenameWithoutExtension = trimSuffix(fileName);
        for (Long id : mapList) {
            // The match is on exact decimal text, so "042.xml" does not match id 42.
            if (id.toString().equals(filenameWithoutExtension)) {
                return true;
            }
        }
        return false;
    }

    static String trimSuffix(String fileName) {
        int idx = fileName.lastIndexOf('.');
        // A dot at index 0 does not count, so ".nomedia" stays whole, while "a.b.jpg" becomes
        // "a.b".
        return (idx > 0) ? fileName.substring(0, idx) : fileName;
    }
}
