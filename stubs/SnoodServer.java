// A stand-in for the game's server (directory, game server and its rooms): not the real one.
// It keeps everything in memory and listens on 127.0.0.1 only.
// Run: java stubs/SnoodServer.java [port]   (default 8765)

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SnoodServer {

    static final List<String> ROOMS = List.of("Lobby", "Arena");

    private final HttpServer http;
    private final String base;
    private final Map<String, String> passwords = new HashMap<>();
    private final Map<String, String> roomOf = new HashMap<>();                  // player -> room
    private final Map<String, Deque<Map<String, Object>>> mailboxes = new HashMap<>();
    private final Map<String, String> challenges = new HashMap<>();              // "from to" -> msgid
    private final LinkedList<String> recent = new LinkedList<>();                // "NAME SCORE", newest first
    private final List<String> times = new ArrayList<>();

    public static void main(String[] args) throws IOException {
        SnoodServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        System.out.println("SnoodServer (stand-in) at " + server.base + "/");
    }

    public static SnoodServer start(int port) throws IOException {
        return new SnoodServer(port);
    }

    private SnoodServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        base = "http://localhost:" + http.getAddress().getPort();
        http.createContext("/", this::handle);
        http.start();
    }

    public void stop() {
        http.stop(0);
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        Map<String, Object> answer;
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            if (path.startsWith("/room/") && ROOMS.contains(path.substring(6))) {
                String room = path.substring(6);
                q.remove("pw");                          // a password comes in a form body, never in the address
                String type = ex.getRequestHeaders().getFirst("Content-Type");
                boolean form = type != null && type.startsWith("application/x-www-form-urlencoded");
                if (form) {
                    q.putAll(query(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
                }
                answer = "POST".equals(ex.getRequestMethod()) && !form ? post(room, ex) : room(room, q);
            } else if (path.equals("/server")) {
                answer = rooms();
            } else {
                answer = directory(q);
            }
        } catch (Exception e) {
            answer = err("bad request: " + e);
        }
        byte[] body = render(answer).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        ex.sendResponseHeaders(200, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    private Map<String, Object> directory(Map<String, String> q) {
        String cmd = q.getOrDefault("cmd", "");
        switch (cmd) {
            case "info":
                return Map.of("hs", new ArrayList<>(recent));
            case "servers":
                return Map.of("Local", base + "/server");
            case "score":
                recent.addFirst(q.get("un") + " " + q.get("score"));
                while (recent.size() > 10) {
                    recent.removeLast();
                }
                return Map.of("hs", new ArrayList<>(recent));
            case "time":
                times.add(q.toString());
                return Map.of("ok", "1");
            default:
                return err("unknown command " + cmd);
        }
    }

    private Map<String, Object> rooms() {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("count", String.valueOf(ROOMS.size()));
        for (int i = 0; i < ROOMS.size(); i++) {
            answer.put("name" + i, ROOMS.get(i));
            answer.put("url" + i, base + "/room/" + ROOMS.get(i));
            answer.put("numusers" + i, String.valueOf(players(ROOMS.get(i)).size()));
        }
        return answer;
    }

    private Map<String, Object> room(String room, Map<String, String> q) {
        String cmd = q.getOrDefault("cmd", "");
        String un = q.getOrDefault("un", "");
        String pw = q.getOrDefault("pw", "");
        switch (cmd) {
            case "register":
                if (passwords.containsKey(un)) {
                    return err(un + " name taken");
                }
                passwords.put(un, pw);
                return Map.of("ok", "1");
            case "login":
                if (!passwords.containsKey(un)) {
                    return err(un + " unknown user");
                }
                if (!passwords.get(un).equals(pw)) {
                    return err(pw + " wrong password");
                }
                roomOf.put(un, room);
                mailboxes.put(un, new ArrayDeque<>());
                return Map.of("ok", "1");
            case "count":
                return Map.of("count", String.valueOf(players(room).size()));
            case "list":
                List<String> names = new ArrayList<>();
                for (String name : players(room)) {
                    names.add(name + ":0");
                }
                int from = Math.max(1, Integer.parseInt(q.getOrDefault("from", "1")));
                int max = Integer.parseInt(q.getOrDefault("max", "10"));
                int start = Math.min(from - 1, names.size());
                return Map.of("list", names.subList(start, Math.min(names.size(), start + max)));
            case "logout":
                if (room.equals(roomOf.get(un))) {
                    roomOf.remove(un);
                    mailboxes.remove(un);
                }
                return Map.of("ok", "1");
            default:
                return err("unknown command " + cmd);
        }
    }

    // A POSTed <m cmd="CMD" un="USER"><KEY>VALUE</KEY>...</m>; the answer is the sender's next packet.
    private Map<String, Object> post(String room, HttpExchange ex) throws Exception {
        Element m = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(ex.getRequestBody()).getDocumentElement();
        Map<String, String> args = new HashMap<>();
        for (Node n = m.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                args.put(n.getNodeName(), n.getTextContent());
            }
        }
        String cmd = m.getAttribute("cmd");
        String from = m.getAttribute("un");
        String to = args.get("to");
        if (!room.equals(roomOf.get(from))) {
            return err("not logged in");
        }
        switch (cmd) {
            case "mtm":
                if (args.containsKey("msg")) {
                    Map<String, Object> relayed = new LinkedHashMap<>();
                    for (String line : args.get("msg").split("\n")) {
                        int eq = line.indexOf('=');
                        if (eq >= 0) {
                            relayed.put(line.substring(0, eq), line.substring(eq + 1));
                        }
                    }
                    relayed.putIfAbsent("cmd", "gamemsg");
                    relayed.put("from", from);
                    queue((String) relayed.get("to"), relayed);
                }
                break;
            case "req":
                if (!room.equals(roomOf.get(to))) {
                    return err(to + " is not in this room");
                }
                challenges.put(from + " " + to, args.get("msgid"));
                queue(to, packet("gamemsg", "type", "req", "from", from, "msgid", args.get("msgid")));
                break;
            case "resp":
                String msgid = challenges.remove(to + " " + from);
                if (msgid != null) {
                    queue(to, packet("reply", "from", from, "msgid", msgid, "ok", args.get("ok")));
                }
                break;
            case "cancel":
                challenges.remove(from + " " + to);
                queue(to, packet("gamemsg", "type", "cancel", "from", from));
                break;
            default:
                return err("unknown command " + cmd);
        }
        Map<String, Object> next = mailboxes.get(from).poll();
        return next != null ? next : packet("none");
    }

    private void queue(String to, Map<String, Object> packet) {
        Deque<Map<String, Object>> box = mailboxes.get(to);
        if (box != null) {
            box.add(packet);
        }
    }

    private static Map<String, Object> packet(String cmd, String... pairs) {
        Map<String, Object> packet = new LinkedHashMap<>();
        packet.put("cmd", cmd);
        for (int i = 0; i < pairs.length; i += 2) {
            packet.put(pairs[i], pairs[i + 1]);
        }
        return packet;
    }

    private List<String> players(String room) {
        List<String> names = new ArrayList<>();
        for (String name : new TreeSet<>(roomOf.keySet())) {
            if (room.equals(roomOf.get(name))) {
                names.add(name);
            }
        }
        return names;
    }

    private static Map<String, Object> err(String text) {
        return Map.of("err", text);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return q;
    }

    // <r>, then <e k="KEY">VALUE</e> for a string and <v k="KEY">VALUE</v> for each element of a list, then </r>.
    private static String render(Map<String, Object> answer) {
        StringBuilder out = new StringBuilder("<r>");
        for (Map.Entry<String, Object> entry : answer.entrySet()) {
            String key = escape(entry.getKey());
            if (entry.getValue() instanceof List) {
                for (Object value : (List<?>) entry.getValue()) {
                    out.append("<v k=\"").append(key).append("\">").append(escape(value.toString())).append("</v>");
                }
            } else {
                out.append("<e k=\"").append(key).append("\">").append(escape(String.valueOf(entry.getValue()))).append("</e>");
            }
        }
        return out.append("</r>").toString();
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
