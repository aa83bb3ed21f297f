import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * NetworkClient class.
 * The client of the game servers: XML over HTTP. All network work runs as
 * NetworkTasks on one timer; a request/answer call waits for its task.
 */

public class NetworkClient {

    // How long a call waits for its answer (ms).
    static final long TIMEOUT = 15000;

    // XML escapes.
    private static final String CHARS = "&<>\"";
    /**
     * Parallel to CHARS: ENTITIES[k] is the escape of CHARS.charAt(k), so both must keep the same
     * order and length.
     */
    private static final String[] ENTITIES = {"&amp;", "&lt;", "&gt;", "&quot;"};

    // State shared with NetworkTask.
    boolean receiving = false;
    /**
     * True exactly while outgoing is non-null. setOutgoing keeps the two in step, and flush waits
     * for this to turn false.
     */
    boolean busy = false;
    int pollDelay = 300;
    String userName = null;
    long messageId = 0;
    Hashtable lastReply = null;

    private SessionListener listener = null;
    private Timer timer = null;
    /**
     * sendCommand records it on each run, so it holds the thread that posted last; disconnect
     * compares against it.
     */
    private Thread worker = null;         // the timer's thread (it makes the POSTs)
    private String directory = null;
    private String roomUrl = null;

    // Request/answer handover: the answer of the last fetch scheduled.
    private final Object lock = new Object();
    /**
     * fetches counts calls not yet answered, and setResult stores an answer only when the count
     * reaches 0. Example: a call times out (count 1), then a new call starts (2). The late first
     * answer brings it to 1 and is discarded; the new answer brings it to 0 and is kept.
     */
    private Object result = null;
    private int fetches = 0;

    // Polling and our pending challenge.
    private NetworkTask poller = null;
    private NetworkTask stopTask = null;
    private String requestTarget = null;
    private long requestDeadline = 0;

    // Outgoing game message.
    private Hashtable outgoing = null;
    private String pendingText = null;
    private String currentText = null;
    private boolean urlSent = false;

    /**
     * Constructor. The directory address is the MIDlet property Snood-Server.
     */
    public NetworkClient(Snood2 midlet, boolean ignored) {
        directory = midlet.getAppProperty("Snood-Server");
    }

    public void setListener(SessionListener listener) {
        this.listener = listener;
    }

    /**
     * Directory: "hs", the recent scores.
     */
    public Hashtable fetchInfo(String user, String game, String version) {
        return call(directory + "?cmd=info&game=" + encode(game) + "&ver=" + encode(version), user);
    }

    /**
     * Directory: game server name -> URL.
     */
    public Hashtable listServers(String game) {
        return call(directory + "?cmd=servers&game=" + encode(game), null);
    }

    /**
     * Game server: "count" rooms, "name<i>", "url<i>", "numusers<i>".
     */
    public Hashtable getServerInfo(String url) {
        return call(url + "?cmd=rooms", null);
    }

    /**
     * Enter the room at url, then poll it for messages.
     */
    public void login(String url, String user, String password) {
        // call throws on an error or a timeout, so a failed login leaves roomUrl, userName and
        // polling as they were.
        call(url + "?cmd=login", user, "pw=" + encode(password));
        roomUrl = url;
        userName = user;
        // With the default pollDelay of 300 the poller runs every 500 ms. It is made after
        // userName and roomUrl are set because task() copies them.
        poller = task(6, 0, null);
        timer().schedule(poller, 0, pollDelay + 200);
    }

    public void register(String url, String user, String password, String device) {
        call(url + "?cmd=register&dev=" + encode(device), user, "pw=" + encode(password));
    }

    /**
     * Wait (bounded) until the outgoing game message is taken; throws if it is not.
     */
    public void flush() {
        // Checks every 50 ms for at most TIMEOUT (15 s). The exception is unchecked, since flush
        // declares none.
        long end = System.currentTimeMillis() + TIMEOUT;
        while (busy && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) { }
        }
        if (busy) {
            throw new NetworkException("the last game message is not sent yet");
        }
    }

    /**
     * Players in the room, self included.
     */
    public int countPlayers(int from, String filter) {
        // A missing "count" makes parseInt throw NumberFormatException.
        return Integer.parseInt((String) call(roomUrl + "?cmd=count", userName).get("count"));
    }

    /**
     * Players in the room ("name:..."), from 1.
     */
    public Vector listPlayers(int from, int max, String filter) {
        return list(call(roomUrl + "?cmd=list&from=" + from + "&max=" + max, userName), "list");
    }

    /**
     * Challenge a player; the answer comes to the listener.
     */
    public long sendRequest(String to, int timeoutMs, Hashtable data) {
        // If the table cannot be written, the challenge goes out with an empty payload.
        String text = "";
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            writeTable(new DataOutputStream(bytes), data);
            text = new String(bytes.toByteArray(), "UTF-8");
        } catch (IOException e) { }
        // The old reply is cleared before the id changes, so any reply matched to the new id can
        // only arrive after this point.
        lastReply = null;
        // The id is the send time in ms, and the deadline below counts from it: a 30000 ms timeout
        // ends 30 s after sending. A deadline of 0 means no challenge is pending.
        messageId = System.currentTimeMillis();
        requestTarget = to;
        requestDeadline = messageId + timeoutMs;
        Hashtable params = new Hashtable();
        params.put("cmd", "req");
        params.put("to", to);
        params.put("msgid", Long.toString(messageId));
        // The CDATA wrapper makes sendCommand pass this text unescaped.
        params.put("msg", "<![CDATA[" + text + "]]>");
        timer().schedule(task(3, 0, params), 0);
        return messageId;
    }

    /**
     * Withdraw challenge id.
     */
    public void withdrawChallenge(long id) {
        // stopTask is replaced and scheduled while holding the lock that taskLock() hands out, so
        // code synchronizing on it sees both steps together.
        synchronized (lock) {
            stopTask = task(2, id, null);
            timer().schedule(stopTask, 0);
        }
    }

    /**
     * Answer the challenge of name.
     */
    public void respond(String name, boolean accept) {
        Hashtable params = new Hashtable();
        params.put("cmd", "resp");
        params.put("to", name);
        params.put("ok", accept ? "1" : "0");
        timer().schedule(task(3, 0, params), 0);
    }

    /**
     * A game session starts.
     */
    public void startSession() {
        // Clearing outgoing also clears busy, so the first send of a session does not wait.
        setOutgoing(null);
        urlSent = false;
    }

    /**
     * Send a game message: args has "to" and "msg".
     */
    public void send(String cmd, Hashtable args) {
        // flush comes first so a new message never replaces one not yet taken; it throws if the
        // old one is still pending after 15 s. The caller's args table gets the "cmd" entry added.
        flush();
        args.put("cmd", cmd);
        pendingText = cmd;
        setOutgoing(args);
        timer().schedule(task(5, 0, null), 0);
    }

    public void reportTime(String game, String user, int result, int time, int score, int level) {
        call(directory + "?cmd=time&game=" + encode(game) + "&result=" + result + "&time=" + time
             + "&score=" + score + "&level=" + level, user);
    }

    /**
     * Submit a score; returns the recent scores.
     */
    public Vector submitScore(String game, int score, String name) {
        return list(call(directory + "?cmd=score&game=" + encode(game) + "&score=" + score, name), "hs");
    }

    /**
     * Stop polling, forget the pending challenge.
     */
    public void cancel() {
        if (poller != null) {
            poller.cancel();
            poller = null;
        }
        // messageId is always the current id, so this clears the target, the deadline and any kept
        // reply.
        update(messageId, 0);
    }

    /**
     * Leave the room and stop the timer. On the timer's own thread (a failed
     * poll) there is no logout: it would wait for a task behind itself.
     */
    public void disconnect() {
        cancel();
        if (roomUrl != null && Thread.currentThread() != worker) {
            try {
                call(roomUrl + "?cmd=logout", userName);
            } catch (NetworkException e) { }
        }
        synchronized (lock) {
            if (timer != null) {
                // A cancelled Timer cannot schedule again; timer() makes a new one on next use.
                // The call count restarts at 0.
                timer.cancel();
                timer = null;
            }
            fetches = 0;
        }
    }

    /**
     * Write a table as key=value lines.
     */
    public static void writeTable(DataOutputStream out, Hashtable table) throws IOException {
        for (Enumeration e = table.keys(); e.hasMoreElements(); ) {
            Object key = e.nextElement();
            // One line per entry, in Hashtable enumeration order, which is unspecified. Keys and
            // values are turned into text with toString.
            out.write((key + "=" + table.get(key) + "\n").getBytes("UTF-8"));
        }
    }

    /**
     * A game message packet: a challenge, its withdrawal, or for the game.
     */
    public void handleGameMessage(Hashtable packet) {
        // Any other type, null included, goes to onMessage. A listener must be set before this
        // runs.
        String type = (String) packet.get("type");
        String from = (String) packet.get("from");
        if ("req".equals(type)) {
            listener.onChallenge(from, (String) packet.get("msg"));
        } else if ("cancel".equals(type)) {
            listener.onChallengeWithdrawn(from);
        } else {
            listener.onMessage(from, packet);
        }
    }

    /**
     * Fetch url (user, if any, as "un"; form, if any, POSTed); returns the answer text.
     */
    String fetch(String url, String user, String form) throws IOException {
        if (user != null) {
            // Appended with '&', so url must already carry a query; every caller's url has
            // "?cmd=".
            url = url + "&un=" + encode(user);
        }
        HttpConnection c = (HttpConnection) Connector.open(url);
        try {
            if (form != null) {
                post(c, "application/x-www-form-urlencoded", form);
            }
            return answer(c);
        } finally {
            c.close();
        }
    }

    /**
     * The answer text or Throwable of a fetch; older fetches, given up, are dropped.
     */
    void setResult(Object answer) {
        synchronized (lock) {
            // Only the answer of the last fetch scheduled reaches the waiting call.
            if (--fetches == 0) {
                result = answer;
                lock.notifyAll();
            }
        }
    }

    /**
     * POST command cmd to url ("" for the room); returns the answer packet.
     * checked: an "err" answer throws NetworkException.
     */
    Hashtable sendCommand(String cmd, Hashtable args, String user, String url, boolean checked)
            throws IOException {
        worker = Thread.currentThread();
        // user must not be null, since escape reads its length, so room commands need a login
        // first. Each args value must be a String.
        StringBuffer body = new StringBuffer("<m cmd=\"" + escape(cmd) + "\" un=\"" + escape(user) + "\">");
        for (Enumeration e = args.keys(); e.hasMoreElements(); ) {
            String key = (String) e.nextElement();
            String value = (String) args.get(key);
            body.append("<" + key + ">");
            // Values already wrapped in CDATA go in raw; all others are escaped.
            body.append(value.startsWith("<![CDATA[") ? value : escape(value));
            body.append("</" + key + ">");
        }
        body.append("</m>");
        HttpConnection c = (HttpConnection) Connector.open(url.length() == 0 ? roomUrl : url);
        try {
            post(c, "text/xml; charset=utf-8", body.toString());
            Hashtable packet = parse(answer(c));
            return checked ? check(packet) : packet;
        } finally {
            c.close();
        }
    }

    /**
     * Send a command (params "cmd") to the room; the answer packet is handled.
     */
    void sendRequest(Hashtable params) throws IOException {
        handlePacket(sendCommand((String) params.get("cmd"), params, userName, "", true));
    }

    /**
     * An answer packet: a game message goes to handleGameMessage, the reply to our challenge is kept.
     */
    void handlePacket(Hashtable packet) {
        if ("gamemsg".equals(packet.get("cmd"))) {
            handleGameMessage(packet);
        } else if (Long.toString(messageId).equals(packet.get("msgid"))) {
            lastReply = packet;
        }
    }

    /**
     * Tell the challenged player that challenge id is withdrawn.
     */
    void cancelRequest(long id) throws IOException {
        // Only the current challenge is withdrawn, and only while it has a target; older ids are
        // ignored.
        if (id == messageId && requestTarget != null) {
            Hashtable params = new Hashtable();
            params.put("cmd", "cancel");
            params.put("to", requestTarget);
            params.put("msgid", Long.toString(id));
            sendRequest(params);
        }
    }

    /**
     * Challenge id is over (state 0, the only one): forget it.
     */
    void update(long id, int state) {
        if (id == messageId) {
            requestTarget = null;
            requestDeadline = 0;
            lastReply = null;
        }
    }

    /**
     * Request params did not go out: if they were our challenge, its time is up at once.
     */
    void requestFailed(Hashtable params) {
        // 1 is a time long past, so the next pollTask reports onNoAnswer. Nothing happens when no
        // challenge is pending.
        if (requestDeadline != 0 && Long.toString(messageId).equals(params.get("msgid"))) {
            requestDeadline = 1;
        }
    }

    Object taskLock() {
        return lock;
    }

    void setStopTask(NetworkTask task) {
        stopTask = task;
    }

    /**
     * A fresh poll task, or null when polling stopped. First tells the
     * listener the answer to our challenge, or that its time is out.
     */
    NetworkTask pollTask() {
        if (poller == null) {
            return null;
        }
        // Read once into a local, since other code can set lastReply between the checks.
        Hashtable reply = lastReply;
        // update runs before the listener so each challenge is reported once. A reply wins over an
        // expired deadline.
        if (requestDeadline != 0 && reply != null) {
            update(messageId, 0);
            listener.onAnswer(messageId, (String) reply.get("from"), "1".equals(reply.get("ok")),
                                 (String) reply.get("msg"));
        } else if (requestDeadline != 0 && System.currentTimeMillis() > requestDeadline) {
            update(messageId, 0);
            listener.onNoAnswer(messageId, 0);
        }
        return task(4, 0, null);
    }

    Timer timer() {
        if (timer == null) {
            timer = new Timer();
        }
        return timer;
    }

    Hashtable outgoing() {
        return outgoing;
    }

    void setOutgoing(Hashtable table) {
        outgoing = table;
        busy = table != null;
    }

    String pendingText() {
        return pendingText;
    }

    void setPendingText(String text) {
        pendingText = text;
    }

    void setCurrentText(String text) {
        currentText = text;
    }

    boolean urlSent() {
        return urlSent;
    }

    void setUrlSent(boolean sent) {
        urlSent = sent;
    }

    /**
     * Where replies for this player go: the room.
     */
    String callbackUrl() {
        return roomUrl;
    }

    private NetworkTask task(int action, long id, Hashtable params) {
        // userName and roomUrl are copied when the task is made, so a task made before login
        // carries nulls.
        return new NetworkTask(this, action, userName, roomUrl, null, id, null, params);
    }

    private Hashtable call(String url, String user) {
        return call(url, user, null);
    }

    /**
     * GET url (POST form, if any) on the timer and wait (bounded) for the answer table.
     */
    private synchronized Hashtable call(String url, String user, String form) {
        Object answer;
        synchronized (lock) {
            timer().schedule(new NetworkTask(this, 1, user, url, form, 0, null, null), 0);
            fetches++;
            result = null;
            long end = System.currentTimeMillis() + TIMEOUT;
            long left = TIMEOUT;
            // Waits again after early wakeups until the full TIMEOUT has passed in total.
            while (result == null && left > 0) {
                try {
                    lock.wait(left);
                } catch (InterruptedException e) { }
                left = end - System.currentTimeMillis();
            }
            answer = result;
        }
        // On a timeout the fetch stays counted, so setResult drops its late answer.
        if (answer == null) {
            throw new NetworkException("no answer from " + url);
        }
        if (answer instanceof Throwable) {
            throw new NetworkException("network error: " + answer);
        }
        return check(parse((String) answer));
    }

    private static Hashtable check(Hashtable packet) {
        String err = (String) packet.get("err");
        if (err != null) {
            throw new NetworkException(err);
        }
        return packet;
    }

    private static Vector list(Hashtable table, String key) {
        Vector list = (Vector) table.get(key);
        return list == null ? new Vector() : list;
    }

    private static void post(HttpConnection c, String type, String body) throws IOException {
        c.setRequestMethod(HttpConnection.POST);
        c.setRequestProperty("Content-Type", type);
        OutputStream out = c.openOutputStream();
        try {
            out.write(body.getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    private static String answer(HttpConnection c) throws IOException {
        if (c.getResponseCode() != HttpConnection.HTTP_OK) {
            throw new IOException("HTTP " + c.getResponseCode());
        }
        InputStream in = c.openInputStream();
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[512];
            int n;
            // Stops at end of stream (-1). The body is decoded as UTF-8 all at once, so a
            // multibyte character split across reads stays intact.
            while ((n = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, n);
            }
            return new String(bytes.toByteArray(), "UTF-8");
        } finally {
            in.close();
        }
    }

    /**
     * Answer XML: <e k="KEY">VALUE</e> a string, <v k="KEY">VALUE</v> one element of a Vector.
     */
    private static Hashtable parse(String xml) {
        Hashtable table = new Hashtable();
        int at = 0;
        // The letter before ' k="' is the tag, so tags must be one letter, and the match must be
        // past index 0. Example: <e k="count">3</e> gives "count" -> "3". A repeated 'v' key
        // builds a Vector in order; for any other tag the last value wins. A missing quote or end
        // tag makes substring throw StringIndexOutOfBoundsException.
        while ((at = xml.indexOf(" k=\"", at)) > 0) {
            char tag = xml.charAt(at - 1);
            int keyEnd = xml.indexOf('"', at + 4);
            int valueEnd = xml.indexOf("</" + tag + ">", keyEnd);
            String key = unescape(xml.substring(at + 4, keyEnd));
            // The value starts after the '">' that closes the key.
            String value = unescape(xml.substring(keyEnd + 2, valueEnd));
            if (tag == 'v') {
                Vector list = (Vector) table.get(key);
                if (list == null) {
                    list = new Vector();
                    table.put(key, list);
                }
                list.addElement(value);
            } else {
                table.put(key, value);
            }
            at = valueEnd;
        }
        return table;
    }

    private static String escape(String text) {
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            int k = CHARS.indexOf(text.charAt(i));
            if (k < 0) {
                out.append(text.charAt(i));
            } else {
                out.append(ENTITIES[k]);
            }
        }
        return out.toString();
    }

    private static String unescape(String text) {
        StringBuffer out = new StringBuffer();
        int i = 0;
        while (i < text.length()) {
            // No entity is a prefix of another, so the order of trying them does not matter. An
            // unknown entity such as &apos; is copied as is.
            int k = ENTITIES.length - 1;
            while (k >= 0 && !text.startsWith(ENTITIES[k], i)) {
                k--;
            }
            if (k < 0) {
                out.append(text.charAt(i));
                i++;
            } else {
                out.append(CHARS.charAt(k));
                i += ENTITIES[k].length();
            }
        }
        return out.toString();
    }

    /**
     * URL-encode a query value (UTF-8).
     */
    private static String encode(String text) {
        byte[] bytes;
        try {
            bytes = text.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Used only if UTF-8 is unavailable: the platform default encoding.
            bytes = text.getBytes();
        }
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            int b = bytes[i] & 0xff;
            // Letters, digits and "-_.*" stay as they are; every other byte becomes %XX. For
            // example "a b" gives "a%20b" and "é" gives "%C3%A9".
            if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9')
                    || "-_.*".indexOf(b) >= 0) {
                out.append((char) b);
            } else {
                out.append('%');
                // High nibble, then low nibble.
                out.append("0123456789ABCDEF".charAt(b >> 4));
                out.append("0123456789ABCDEF".charAt(b & 15));
            }
        }
        return out.toString();
    }
}
