/*
 * Serves course data and accepts posted results over HTTP on 127.0.0.1. All paths under
 * /index.php/data go through handle(), which answers with a course list built from the XML files
 * in each course folder, with one course's files, or with a check of a posted JSON body. A body
 * that passes the check is written to the output folder as a numbered file, while a body that
 * fails is refused with status 400 and the reason.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * STAND-IN for the club server, which cannot be had here. It serves, on 127.0.0.1, what the app
 * asks of that server:
 * <ul>
 * <li>GET /index.php/data/courses: the course list, computed from the course folders of its data
 * (name and length from the IOF XML course, latitude and longitude of its start control);</li>
 * <li>GET /index.php/data/{id}/xml|kml|image: the files of one course;</li>
 * <li>POST /index.php/data/send and /index.php/data/missing-control-point: a result or a missing
 * control point report, checked, logged and stored as a file in the output folder.</li>
 * </ul>
 * Alone: {@code java stubs/java/standin/StandInServer.java --port 8765 --data stubs/data --out target/stand-in}
 * (port 0 takes any free port; the address is printed).
 */
public final class StandInServer {
    private static final String PREFIX = "/index.php/data";
    private static final Pattern COURSE_FILE = Pattern.compile(PREFIX + "/(\\d+)/(xml|kml|image)");
    private static final Map<String, String> FILE_NAMES = Map.of("xml", "course.xml", "kml", "course.kml", "image", "map.png");

    private final HttpServer _server;
    private final File _courses;
    private final File _out;
    private final AtomicInteger _stored = new AtomicInteger();

    public StandInServer(int port, File data, File out) throws IOException {
        _courses = new File(data, "courses");
        _out = out;
        _server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        _server.createContext(PREFIX, this::handle);
    }

    public String start() {
        _server.start();
        return "http://127.0.0.1:" + _server.getAddress().getPort();
    }

    public void stop() {
        _server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        Map<String, String> options = new LinkedHashMap<>(Map.of("--port", "8765", "--data", "stubs/data", "--out", "target/stand-in"));
        for (int i = 0; i + 1 < args.length; i += 2) options.put(args[i], args[i + 1]);
        StandInServer server = new StandInServer(Integer.parseInt(options.get("--port")),
                new File(options.get("--data")), new File(options.get("--out")));
        System.out.println("Stand-in server listening on " + server.start());
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            Matcher file = COURSE_FILE.matcher(path);
            if ("GET".equals(method) && path.equals(PREFIX + "/courses")) {
                reply(exchange, 200, "application/json", courseList().getBytes(StandardCharsets.UTF_8));
            } else if ("GET".equals(method) && file.matches() && courseFolder(file.group(1)) != null) {
                File content = new File(courseFolder(file.group(1)), FILE_NAMES.get(file.group(2)));
                reply(exchange, 200, file.group(2).equals("image") ? "image/png" : "application/xml", Files.readAllBytes(content.toPath()));
            } else if ("POST".equals(method) && (path.equals(PREFIX + "/send") || path.equals(PREFIX + "/missing-control-point"))) {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                String kind = path.endsWith("/send") ? "result" : "missing-control-point";
                String error = check(kind, body);
                if (error != null) {
                    System.out.println("stand-in: refused " + kind + ": " + error);
                    reply(exchange, 400, "application/json", ("{\"error\":\"" + error + "\"}").getBytes(StandardCharsets.UTF_8));
                    return;
                }
                File stored = store(kind, body);
                System.out.println("stand-in: accepted " + kind + ", stored in " + stored);
                reply(exchange, 200, "application/json", "{\"status\":\"ok\"}".getBytes(StandardCharsets.UTF_8));
            } else {
                reply(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            System.out.println("stand-in: " + e);
        }
    }

    private static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private File courseFolder(String id) {
        File folder = new File(_courses, id);
        return new File(folder, "course.xml").isFile() ? folder : null;
    }

    private String courseList() throws Exception {
        List<String> entries = new ArrayList<>();
        File[] folders = _courses.listFiles();
        if (folders != null) {
            java.util.Arrays.sort(folders);
            for (File folder : folders) {
                if (courseFolder(folder.getName()) != null) entries.add(describe(folder));
            }
        }
        return "[" + String.join(",", entries) + "]";
    }

    /** One course entry, read from its IOF XML 3.0 CourseData file. */
    private static String describe(File folder) throws Exception {
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new File(folder, "course.xml")).getDocumentElement();
        Element course = (Element) root.getElementsByTagName("Course").item(0);
        String name = firstText(course, "Name");
        String length = firstText(course, "Length");
        Element firstCourseControl = (Element) course.getElementsByTagName("CourseControl").item(0);
        String startId = firstText(firstCourseControl, "Control");
        NodeList controls = root.getElementsByTagName("Control");
        for (int i = 0; i < controls.getLength(); i++) {
            Element control = (Element) controls.item(i);
            if (control.getElementsByTagName("Id").getLength() > 0 && startId.equals(firstText(control, "Id"))) {
                Element position = (Element) control.getElementsByTagName("Position").item(0);
                return String.format(Locale.US, "{\"id\":%s,\"name\":%s,\"length\":%d,\"latitude\":%s,\"longitude\":%s}",
                        folder.getName(), Json.quote(name), Math.round(Double.parseDouble(length)),
                        position.getAttribute("lat"), position.getAttribute("lng"));
            }
        }
        throw new IOException("no start control in " + folder);
    }

    private static String firstText(Element element, String tag) {
        return element.getElementsByTagName(tag).item(0).getTextContent().trim();
    }

    /** Returns what is wrong with a posted body, or null when it holds what the server needs. */
    String check(String kind, String body) {
        Object parsed;
        try {
            parsed = Json.parse(body);
        } catch (IllegalArgumentException e) {
            return "not JSON: " + e.getMessage();
        }
        if (!(parsed instanceof Map)) return "not a JSON object";
        Map<?, ?> data = (Map<?, ?>) parsed;
        if (!(data.get("courseId") instanceof String) || courseFolder((String) data.get("courseId")) == null) return "unknown courseId";
        if (kind.equals("missing-control-point")) {
            Object controlPointId = data.get("controlPointId");
            return controlPointId instanceof String && !((String) controlPointId).isEmpty() ? null : "no controlPointId";
        }
        if (!(data.get("totalTime") instanceof String) || !((String) data.get("totalTime")).matches("\\d+")) return "totalTime is not a number";
        if (!(data.get("controlPoints") instanceof List)) return "no controlPoints array";
        for (Object controlPoint : (List<?>) data.get("controlPoints")) {
            if (!(controlPoint instanceof Map) || !(((Map<?, ?>) controlPoint).get("punchTime") instanceof Number)) return "bad control point";
        }
        if (!(data.get("trace") instanceof String) || !((String) data.get("trace")).startsWith("<gpx")) return "no GPX trace";
        return null;
    }

    private synchronized File store(String kind, String body) throws IOException {
        _out.mkdirs();
        File file = new File(_out, kind + "-" + _stored.incrementAndGet() + ".json");
        Files.write(file.toPath(), body.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /** Just enough JSON for the posted bodies: objects, arrays, strings, numbers, literals. */
    static final class Json {
        private final String _text;
        private int _at;

        private Json(String text) {
            _text = text;
        }

        static Object parse(String text) {
            Json json = new Json(text);
            Object value = json.value();
            json.blanks();
            if (json._at != text.length()) throw new IllegalArgumentException("trailing text at " + json._at);
            return value;
        }

        static String quote(String text) {
            return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
        }

        private void blanks() {
            while (_at < _text.length() && Character.isWhitespace(_text.charAt(_at))) _at++;
        }

        private char next() {
            blanks();
            if (_at >= _text.length()) throw new IllegalArgumentException("unexpected end");
            return _text.charAt(_at);
        }

        private void expect(char c) {
            if (next() != c) throw new IllegalArgumentException("'" + c + "' expected at " + _at);
            _at++;
        }

        private Object value() {
            char c = next();
            if (c == '{') {
                Map<String, Object> object = new LinkedHashMap<>();
                _at++;
                if (next() == '}') { _at++; return object; }
                do {
                    String key = string();
                    expect(':');
                    object.put(key, value());
                } while (comma());
                expect('}');
                return object;
            }
            if (c == '[') {
                List<Object> array = new ArrayList<>();
                _at++;
                if (next() == ']') { _at++; return array; }
                do array.add(value()); while (comma());
                expect(']');
                return array;
            }
            if (c == '"') return string();
            for (String literal : new String[]{"true", "false", "null"}) {
                if (_text.startsWith(literal, _at)) {
                    _at += literal.length();
                    return literal.equals("null") ? null : Boolean.valueOf(literal);
                }
            }
            Matcher number = Pattern.compile("-?\\d+(\\.\\d+)?([eE][-+]?\\d+)?").matcher(_text).region(_at, _text.length());
            if (!number.lookingAt()) throw new IllegalArgumentException("value expected at " + _at);
            _at = number.end();
            return Double.valueOf(number.group());
        }

        private boolean comma() {
            if (next() != ',') return false;
            _at++;
            return true;
        }

        private String string() {
            expect('"');
            StringBuilder text = new StringBuilder();
            while (true) {
                if (_at >= _text.length()) throw new IllegalArgumentException("unterminated string");
                char c = _text.charAt(_at++);
                if (c == '"') return text.toString();
                if (c == '\\') {
                    char escaped = _text.charAt(_at++);
                    switch (escaped) {
                        case 'n': text.append('\n'); break;
                        case 't': text.append('\t'); break;
                        case 'r': text.append('\r'); break;
                        case 'b': text.append('\b'); break;
                        case 'f': text.append('\f'); break;
                        case 'u': text.append((char) Integer.parseInt(_text.substring(_at, _at + 4), 16)); _at += 4; break;
                        default: text.append(escaped);
                    }
                } else {
                    text.append(c);
                }
            }
        }
    }
}
