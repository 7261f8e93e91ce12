/*
 * Builds an OrienteeringMap for one tracking id from three files named by VikAzimutApplication: an
 * XML course file read with a DOM parser, a KML file read with a pull parser, and an image whose
 * absolute path becomes the drawable name. The XML pass first collects every Control definition
 * into a map keyed by id. It then walks the Course element, turning each CourseControl reference
 * into a numbered ControlPoint and reading length and climb. The KML pass descends Folder,
 * GroundOverlay and LatLonBox, skipping unrelated elements whole, and the bounds and rotation it
 * finds are applied to the map afterwards.
 */
package fr.weldelia.vikazimut.map;

import android.content.res.Resources;
import android.util.Xml;

import fr.weldelia.vikazimut.R;
import fr.weldelia.vikazimut.VikAzimutApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Creates the map of the course from the XML and KML associated files
 */
public final class MapFactory {

    /**
     * Element names inside LatLonBox; the String switch in readBoxCoordinates compares them
     * case-sensitively, so a tag such as North falls to the default branch and is skipped.
     */
    private static final String NORTH = "north";
    private static final String SOUTH = "south";
    private static final String EAST = "east";
    private static final String WEST = "west";
    private static final String ROTATION = "rotation";
    /**
     * Name of the KML element, directly under Folder, whose LatLonBox supplies the map bounds and
     * rotation.
     */
    private static final String GROUND_OVERLAY = "GroundOverlay";

    /**
     * Holds only static methods; the private constructor stops instantiation.
     */
    private MapFactory() {
    }

    /**
     * The XML file is parsed before the KML file, and the map gets its bounds, rotation and image
     * path only after both succeed. Checked parser exceptions are wrapped in IOException, but
     * unchecked ones pass through unwrapped, such as NumberFormatException from a bad number or
     * Resources.NotFoundException from a missing element.
     */
    public static OrienteeringMap createMapFromXmlAndKmlAndImgFiles(long trackingId, String mapName)
            throws IOException {
        OrienteeringMap map;
        try {
            File xmlFile = new File(VikAzimutApplication.getXmlFileName(trackingId));
            File kmlFile = new File(VikAzimutApplication.getKmlFileName(trackingId));
            File imgFile = new File(VikAzimutApplication.getImageFileName(trackingId));

            map = readXmlFile(xmlFile, mapName);
            LatLonBox latLonBox = readKmlFile(kmlFile);

            map.setLocation(
                    latLonBox.north, latLonBox.south,
                    latLonBox.east, latLonBox.west);
            map.setRotation(latLonBox.rotation);
            map.setDrawableName(imgFile.getAbsolutePath());
        } catch (ParserConfigurationException | SAXException | IOException | XmlPullParserException e) {
            throw new IOException(e);
        }
        return map;
    }

    static OrienteeringMap readXmlFile(File xmlFile, String mapName)
            throws ParserConfigurationException, IOException, SAXException {
        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
        Document doc = dBuilder.parse(xmlFile);
        Element rootElement = doc.getDocumentElement();
        // Takes the fourth child node of the root by position; DOM counts whitespace text and
        // comments as children, so which node lands here depends on the file's layout as well as
        // its elements. Its children hold both the Control definitions and the Course.
        Node mapNode = rootElement.getChildNodes().item(3);

        NodeList controlList = mapNode.getChildNodes();
        // Definitions are gathered first so that each CourseControl below, which carries only an
        // id, is resolved with one lookup.
        HashMap<String, ControlPointData> controlPointDataHM = extractControlPointData(controlList);

        Node courseNode = getFirstNodeWithName(controlList, "Course");
        NodeList courseData = courseNode.getChildNodes();

        ArrayList<ControlPoint> controlPoints = new ArrayList<>();
        // Stay 0 when the Course has no Length or Climb element; a later duplicate overwrites an
        // earlier one.
        double length = 0;
        double climb = 0;

        for (int i = 0; i < courseData.getLength(); i++) {
            Node node = courseData.item(i);
            if (node.getNodeType() != Node.ELEMENT_NODE) continue;

            if ("Length".equalsIgnoreCase(node.getNodeName())) {
                length = Double.parseDouble(node.getTextContent());
            } else if ("Climb".equalsIgnoreCase(node.getNodeName())) {
                climb = Double.parseDouble(node.getTextContent());
            } else if ("CourseControl".equalsIgnoreCase(node.getNodeName())) {
                // Only the first Control child of each CourseControl is read, and its whole text
                // content is the lookup key.
                Node controlNode = getFirstNodeWithName(node.getChildNodes(), "Control");
                String cId = controlNode.getTextContent();
                ControlPointData controlPointData = controlPointDataHM.get(cId);
                // A reference with no matching definition is dropped, so the list can be shorter
                // than the course's CourseControl count.
                if (controlPointData == null) {
                    // TODO take into account missing control
                    continue;
                }
                // The index is the current list size, so kept points are numbered 0, 1, 2 in
                // course order with no gaps; if the second of three references is unknown, the
                // third gets index 1.
                controlPoints.add(new ControlPoint(controlPoints.size(), controlPointData.id, controlPointData.latitude, controlPointData.longitude));
            }
        }
        return new OrienteeringMap(mapName, controlPoints, length, climb);
    }

    /**
     * Parses the Control nodes of the following list of XML nodes:
     * <p>
     * <Control>
     * <Id>31</Id>
     * <Position lng="..." lat="..." />
     * </Control>
     *
     * @param controlNodeList the list of XML nodes
     * @return the control data indexed by control id
     */
    private static HashMap<String, ControlPointData> extractControlPointData(NodeList controlNodeList) {
        // Keyed by the Id text; a later Control with the same id replaces the earlier one, and a
        // Control with no Id is stored under a null key.
        HashMap<String, ControlPointData> hm = new HashMap<>();
        for (int i = 0; i < controlNodeList.getLength(); i++) {
            Node n = controlNodeList.item(i);
            if (n.getNodeType() != Node.ELEMENT_NODE) continue;

            // Control
            if (!"Control".equalsIgnoreCase(n.getNodeName())) continue;

            NodeList cNodeList = n.getChildNodes();
            // Control id and location
            ControlPointData controlPointData = new ControlPointData();
            for (int j = 0; j < cNodeList.getLength(); j++) {
                Node ni = cNodeList.item(j);
                if (ni.getNodeType() != Node.ELEMENT_NODE) continue;

                // Start : <Id>6000</Id>
                if ("Id".equalsIgnoreCase(ni.getNodeName())) {
                    controlPointData.id = ni.getTextContent();
                    continue;
                }

                // Start : <Position lng="-0.3582772" lat="49.3528456" />
                //         <Map x="419.38" y="522.11" />
                //         <MapPosition height="77.9374847" />
                //       </Position>
                if (!"Position".equalsIgnoreCase(ni.getNodeName())) continue;
                Element elem = (Element) ni;
                // lng and lat are parsed as float, so coordinates carry float precision before
                // ControlPoint receives them.
                controlPointData.longitude = Float.parseFloat(elem.getAttribute("lng"));
                controlPointData.latitude = Float.parseFloat(elem.getAttribute("lat"));
            }
            hm.put(controlPointData.id, controlPointData);
        }
        return hm;
    }

    /**
     * Returns the first element node of the list whose name corresponds to the argument.
     *
     * @param nodeList The current set of nodes
     * @param nodeName The name of the searched node
     * @return The first node whose name equals <code>nodeName</code>
     */
    private static Node getFirstNodeWithName(NodeList nodeList, String nodeName) throws Resources.NotFoundException {
        // Matching ignores case and passes over non-element nodes. When nothing matches, an
        // unchecked Resources.NotFoundException is thrown instead of returning null, so callers
        // never test for null.
        for (int i = 0; i < nodeList.getLength(); i++) {
            Node node = nodeList.item(i);
            if (node.getNodeType() != Node.ELEMENT_NODE) continue;
            if (nodeName.equalsIgnoreCase(node.getNodeName())) {
                return node;
            }
        }
        throw new Resources.NotFoundException();
    }

    static LatLonBox readKmlFile(File kmlFile) throws IOException, XmlPullParserException {
        try (InputStream in = new FileInputStream(kmlFile)) {
            XmlPullParser parser = Xml.newPullParser();
            // With namespace processing off, getName returns the raw tag name including any
            // prefix.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(in, "UTF-8");
            // Expects Folder to be the second start tag in the file; readFolder checks this with
            // require.
            jumpToFolderTag(parser);
            return readFolder(parser);
        }
    }

    // Advances parser upto folder tag
    private static void jumpToFolderTag(XmlPullParser parser) throws IOException, XmlPullParserException {
        // nextTag skips whitespace and stops on a start or end tag; the first call lands on the
        // root element, the second on its first child.
        parser.nextTag();
        parser.nextTag();
    }

    private static LatLonBox readFolder(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, "Folder");
        // Each child is either the wanted GroundOverlay or skipped whole, so the first END_TAG
        // seen here is Folder's own end tag, reached only when no GroundOverlay exists.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG)
                continue;

            String name = parser.getName();
            if (name.equalsIgnoreCase(GROUND_OVERLAY)) {
                // Only the first GroundOverlay counts; the rest of the file is left unread and the
                // stream is closed by readKmlFile.
                return readGroundOverlay(parser);
            } else {
                skip(parser);
            }
        }
        throw new IOException(VikAzimutApplication.getInstance().getString(R.string.bad_kml_file_error));
    }

    private static LatLonBox readGroundOverlay(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, GROUND_OVERLAY);
        // Same pattern as readFolder one level down: the first LatLonBox wins, and reaching
        // GroundOverlay's end tag means none was found.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG)
                continue;

            String name = parser.getName();
            if (name.equalsIgnoreCase("LatLonBox")) {
                return readBoxCoordinates(parser);
            } else {
                skip(parser);
            }
        }
        throw new IOException(VikAzimutApplication.getInstance().getString(R.string.bad_kml_file_error));
    }

    /*
     * Parses the contents of an bounds element for the map corners
     */
    private static LatLonBox readBoxCoordinates(XmlPullParser parser) throws IOException, XmlPullParserException {
        // Bounds absent from the KML keep whatever values the LatLonBox constructor gives them.
        LatLonBox latLonBox = new LatLonBox();
        String name;
        // extractTagData and skip each leave the parser on a child's end tag, so only LatLonBox's
        // own end tag ends this loop.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            name = parser.getName();
            switch (name) {
                case NORTH:
                    extractTagData(latLonBox, parser, NORTH);
                    break;
                case SOUTH:
                    extractTagData(latLonBox, parser, SOUTH);
                    break;
                case EAST:
                    extractTagData(latLonBox, parser, EAST);
                    break;
                case WEST:
                    extractTagData(latLonBox, parser, WEST);
                    break;
                case ROTATION:
                    extractTagData(latLonBox, parser, ROTATION);
                    break;
                default:
                    skip(parser);
                    break;
            }
        }
        return latLonBox;
    }

    private static void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
        // skipCurrentTag counts from depth 1, which is right only when the parser sits on a start
        // tag.
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }

        skipCurrentTag(parser);
    }

    private static void skipCurrentTag(XmlPullParser parser) throws IOException, XmlPullParserException {
        // Depth counts open elements; for <a><b/></a> starting on a, b's start makes 2, its end 1
        // and a's end 0, leaving the parser on a's end tag.
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }

    private static void extractTagData(LatLonBox latLonBox, XmlPullParser parser, String tag) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, tag);
        // The value is read between two require checks, so a child element inside a bound tag
        // raises XmlPullParserException.
        updateBounds(latLonBox, tag, Double.parseDouble(readText(parser)));
        parser.require(XmlPullParser.END_TAG, null, tag);
    }

    // Reads the text of the tag
    private static String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
        String result = "";
        // For <north>49.35</north>, next returns the text 49.35 and nextTag moves to </north>; an
        // element with no text leaves the parser on its end tag and parseDouble rejects the
        // result.
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            parser.nextTag();
        }
        return result;
    }

    private static void updateBounds(LatLonBox bounds, String tag, double value) {
        // Tags other than the five constants leave bounds unchanged; only those constants are
        // passed in.
        switch (tag) {
            case NORTH:
                bounds.north = value;
                break;
            case SOUTH:
                bounds.south = value;
                break;
            case EAST:
                bounds.east = value;
                break;
            case WEST:
                bounds.west = value;
                break;
            case ROTATION:
                bounds.rotation = value;
                break;
        }
    }

    /**
     * Holds one Control definition between the two DOM passes; latitude and longitude stay at the
     * float default 0 when no Position is read.
     */
    private static class ControlPointData {
        String id;
        float latitude;
        float longitude;
    }

}
