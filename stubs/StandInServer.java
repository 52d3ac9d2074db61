// A plain stand-in for the game's HTTP server and the operator's sign-in (not the real service),
// for tests and for running the game in the emulator on this machine.
// Run: java stubs/StandInServer.java [port]    (default 8480; it binds 127.0.0.1 only)
// and start the game with -Dgateway=127.0.0.1:<port>. All state is kept in memory and is lost
// when the process ends. Wire format and relay: the protocol notes (protocol.md §2-§5).

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public class StandInServer {

    private static final Pattern ROUTE =
            Pattern.compile("/app/(?:game_(\\w+)\\.jsp|photo/(\\d{1,3})\\.png|story/(\\d{1,3})\\.dat)");
    private static final Set<String> ENDPOINTS = new HashSet<>(Arrays.asList("login", "logoutlobby",
            "updateprofile", "updateavator", "story", "entergame", "playqueue", "leavegame", "leaguetable",
            "updatepassword", "endgame", "chatroom", "accept", "giveup", "logout", "registerinfo"));
    private static final String[] ROOM_IDS = {"1", "2", "1001"};
    private static final String[] ROOM_NAMES = {"\u4e00\u53f7\u623f", "\u4e8c\u53f7\u623f", "\u8054\u8d5b\u623f"};
    private static final String STORY_NAME = "Demo";
    private static final int TOTALPIC = 8;
    private static final long WAITER_TIMEOUT = 15000L;
    private static final long PEER_TIMEOUT = 180000L;
    private static final long GONE = 999999999L;
    private static final int PLAYING = 0;
    private static final int LEFT = 1;
    private static final int FINISHED = 2;

    /** An account, with its relay state (the player in entergame/playqueue). */
    private static final class Account {
        final String uid;
        String pwd;
        String nickname;
        String group = "1";
        String region = "Local";
        String location = "Stand-in";
        String sess;
        int regIdx;
        int locIdx;
        int avatar;
        int defense = 5;
        int attack = 5;
        int speed = 5;
        int luck = 3;
        int exp;
        int wins;
        int league;
        int count;
        String sync = "";
        final List<String> outbox = new ArrayList<>();
        final List<String> buffer = new ArrayList<>();
        Game game;
        String waitRoom;
        long seen;

        Account(String uid, String pwd) {
            this.uid = uid;
            this.pwd = pwd;
            this.nickname = uid;
        }

        int level() {
            return 1 + exp / 100;
        }

        String title() {
            return "Lv" + level();
        }
    }

    private static final class Game {
        final int id;
        final String room;
        final Account[] players;
        final int[] state = new int[2];

        Game(int id, String room, Account a, Account b) {
            this.id = id;
            this.room = room;
            this.players = new Account[] {a, b};
        }

        int side(Account a) {
            return players[0] == a ? 0 : 1;
        }

        Account peer(Account a) {
            return players[1 - side(a)];
        }

        int peerState(Account a) {
            return state[1 - side(a)];
        }

        void mark(Account a, int how) {
            if (state[side(a)] == PLAYING) {
                state[side(a)] = how;
            }
        }
    }

    /** A reply: RETCODE and ERR first, then the fields in the order they are put. */
    private static final class Reply {
        final Map<String, String> fields = new LinkedHashMap<>();
        final int code;

        Reply(int code, String err) {
            this.code = code;
            put("RETCODE", code);
            put("ERR", err);
        }

        Reply put(String name, Object value) {
            fields.put(name, String.valueOf(value));
            return this;
        }

        byte[] bytes() {
            StringBuilder b = new StringBuilder();
            for (Map.Entry<String, String> f : fields.entrySet()) {
                b.append(f.getKey()).append('=').append(encode(f.getValue())).append('\n');
            }
            return b.toString().getBytes(StandardCharsets.US_ASCII);
        }
    }

    private ServerSocket socket;
    private final byte[][] photos = new byte[TOTALPIC][];
    private final String[] storyNames = {STORY_NAME};
    private final byte[][] storyFiles = new byte[1][];
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Account> sessions = new HashMap<>();
    private final Map<String, Account> waiting = new HashMap<>();
    private final Map<String, String> reservations = new HashMap<>();
    private final List<String> chat = new ArrayList<>();
    private final List<String> log = new ArrayList<>();
    private final Random random = new Random();
    private int nextGid = 1;

    public static void main(String[] args) throws IOException {
        StandInServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8480);
        System.out.println("stand-in server on 127.0.0.1:" + server.port());
    }

    public static StandInServer start(int port) throws IOException {
        StandInServer s = new StandInServer();
        for (int n = 0; n < TOTALPIC; n++) {
            s.photos[n] = png(60, 60, 0x404040 | (n & 1) << 23 | (n & 2) << 14 | (n & 4) << 5);
        }
        s.storyFiles[0] = story(STORY_NAME);
        s.socket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        new Thread(() -> {
            while (!s.socket.isClosed()) {
                try {
                    Socket c = s.socket.accept();
                    new Thread(() -> s.handle(c)).start();
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        }).start();
        return s;
    }

    public int port() {
        return socket.getLocalPort();
    }

    public void stop() {
        try {
            socket.close();
        } catch (IOException e) {
            // already closed
        }
    }

    public synchronized List<String> log() {
        return new ArrayList<>(log);
    }

    /**
     * Books a reserved battle between two accounts, as the operator's web site would: their next
     * logins carry its id as CGID until they meet in it or give it up.
     */
    public synchronized String reserve(String uidA, String uidB) {
        String id = String.valueOf(nextGid++);
        reservations.put(uidA, id);
        reservations.put(uidB, id);
        return id;
    }

    /**
     * Answers one plain HTTP request and closes the connection. The request target is taken as
     * sent, so a query the client cut inside an escape still arrives; a request body is ignored.
     */
    private void handle(Socket c) {
        try (Socket conn = c) {
            InputStream in = conn.getInputStream();
            String[] request = line(in).split(" ");
            String host = "-";
            for (String h = line(in); !h.isEmpty(); h = line(in)) {
                if (h.regionMatches(true, 0, "X-Online-Host:", 0, 14)) {
                    host = h.substring(14).trim();
                }
            }
            String method = request[0];
            String target = request.length > 1 ? request[1] : "";
            int mark = target.indexOf('?');
            Matcher m = ROUTE.matcher(mark < 0 ? target : target.substring(0, mark));
            boolean found = m.matches();
            byte[] body = null;
            String type = "text/plain";
            int status = 404;
            if (!method.equals("GET") && !method.equals("POST")) {
                status = 405;
            } else if (found && m.group(1) != null) {
                Map<String, String> q = query(mark < 0 ? null : target.substring(mark + 1));
                body = ENDPOINTS.contains(m.group(1)) ? serve(m.group(1), q, host) : null;
            } else if (found) {
                byte[][] files = m.group(2) != null ? photos : storyFiles;
                int n = Integer.parseInt(m.group(2) != null ? m.group(2) : m.group(3));
                body = n < files.length ? files[n] : null;
                type = m.group(2) != null ? "image/png" : "application/octet-stream";
                System.out.println(method + " " + m.group() + " " + (body == null ? 404 : 200) + " host=" + host);
            }
            if (body != null) {
                status = 200;
            } else {
                body = new byte[0];
            }
            OutputStream out = conn.getOutputStream();
            out.write(("HTTP/1.0 " + status + (status == 200 ? " OK" : " Error") + "\r\nContent-Type: " + type
                    + "\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            out.write(body);
            out.flush();
        } catch (IOException | RuntimeException e) {
            // a broken request gets no answer
        }
    }

    /** One header line, without its line end. */
    private static String line(InputStream in) throws IOException {
        StringBuilder b = new StringBuilder();
        for (int ch = in.read(); ch != -1 && ch != '\n'; ch = in.read()) {
            if (ch != '\r') {
                b.append((char) ch);
            }
        }
        return b.toString();
    }

    /** Answers one endpoint request and logs it. */
    private synchronized byte[] serve(String name, Map<String, String> q, String host) {
        Account a = sessions.get(q.get("sess"));
        Reply r;
        if (name.equals("login")) {
            r = login(q);
        } else if (name.equals("registerinfo")) {
            r = ok().put("MSG", "\u7528\u65b0\u540d\u79f0\u7b2c\u4e00\u6b21\u767b\u5165\u5373\u5efa\u7acb"
                    + "\u5e10\u53f7, \u5bc6\u7801\u5c31\u662f\u8fd9\u6b21\u8f93\u5165\u7684\u5bc6\u7801.");
        } else if (name.equals("updatepassword")) {
            r = updatePassword(q);
        } else if (a == null) {
            r = new Reply(1002, "\u8bf7\u91cd\u65b0\u767b\u5165");
        } else {
            r = answer(name, q, a);
        }
        String line = name + " uid=" + or(q.get("uid"), a == null ? "-" : a.uid)
                + " sess=" + or(q.get("sess"), "-") + " RETCODE=" + r.code;
        if (name.equals("endgame")) {
            line += " result=" + or(q.get("result"), "-") + " fan=" + or(q.get("fan"), "-");
        } else if (name.equals("chatroom") && "1".equals(q.get("post"))) {
            line += " msg=" + or(q.get("msg"), "");
        }
        log.add(line);
        System.out.println(line + " host=" + host);
        return r.bytes();
    }

    /** The endpoints that need a session; a is the session's account. */
    private Reply answer(String name, Map<String, String> q, Account a) {
        switch (name) {
            case "logout":
            case "logoutlobby":
                leave(a);
                sessions.remove(a.sess);
                a.sess = null;
                return ok();
            case "updateprofile":
                a.nickname = or(q.get("nickname"), a.nickname);
                a.group = or(q.get("group"), a.group);
                a.regIdx = toInt(q.get("reg_idx"), a.regIdx);
                a.locIdx = toInt(q.get("loc_idx"), a.locIdx);
                return ok();
            case "updateavator":
                a.avatar = toInt(q.get("avator"), a.avatar);
                return ok();
            case "story":
                Reply r = ok().put("STORY_TOTAL", storyNames.length);
                for (int k = 0; k < storyNames.length; k++) {
                    r.put("STORY_NAME_" + k, storyNames[k]).put("STORY_PATH_" + k, base() + "story/" + k + ".dat");
                }
                return r;
            case "entergame":
                return relay(a, q, true);
            case "playqueue":
                return relay(a, q, false);
            case "leavegame":
                leave(a);
                return ok();
            case "leaguetable":
                return leagueTable(a);
            case "endgame":
                return endGame(a, q);
            case "chatroom":
                return chatRoom(q);
            case "giveup":
                reservations.remove(a.uid);
                return ok();
            default:
                return ok();
        }
    }

    private Reply login(Map<String, String> q) {
        String uid = or(q.get("uid"), "");
        String pwd = or(q.get("pwd"), "");
        Account a = accounts.get(uid);
        if (a == null) {
            a = new Account(uid, pwd);
            accounts.put(uid, a);
        } else if (!a.pwd.equals(pwd)) {
            return new Reply(1001, "\u5bc6\u7801\u9519\u8bef");
        }
        sessions.remove(a.sess);
        do {
            a.sess = String.valueOf(100000000 + random.nextInt(900000000));
        } while (sessions.containsKey(a.sess));
        sessions.put(a.sess, a);
        a.group = or(q.get("group"), a.group);
        Reply r = ok().put("MATCH_TOTAL", ROOM_IDS.length);
        for (int j = 0; j < ROOM_IDS.length; j++) {
            r.put("MATCH_ID_" + j, ROOM_IDS[j]).put("MATCH_LIST_" + j, ROOM_NAMES[j]);
        }
        r.put("USER_ID", a.uid).put("SESS_ID", a.sess).put("AVATOR", a.avatar);
        stats(r, a);
        return r.put("REG_IDX", a.regIdx).put("LOC_IDX", a.locIdx).put("REGION", a.region)
                .put("LOCATION", a.location).put("TOTALPIC", TOTALPIC).put("PHOTOROOT", base() + "photo/")
                .put("NICKNAME", a.nickname).put("BILLMSG", "\u672c\u5730\u66ff\u8eab\u670d\u52a1\u5668, "
                + "\u4e0d\u6536\u8d39.").put("USERTAG", a.uid).put("SERIAL", "").put("SW_POST", "")
                .put("CGID", or(reservations.get(a.uid), "-1")).put("LOBBY", "NIL");
    }

    private Reply updatePassword(Map<String, String> q) {
        Account a = accounts.get(q.get("uid"));
        if (a == null || !a.pwd.equals(q.get("pwd"))) {
            return new Reply(1001, "\u5bc6\u7801\u9519\u8bef");
        }
        a.pwd = or(q.get("newpwd"), "");
        return ok();
    }

    /** The fields login and endgame both return. */
    private static void stats(Reply r, Account a) {
        r.put("DEFENSE", a.defense).put("ATTACK", a.attack).put("SPEED", a.speed).put("LUCK", a.luck)
                .put("EXP", a.exp).put("LVEXP", 100 * a.level()).put("LEVEL", a.level()).put("TITLE", a.title())
                .put("FAME", a.wins).put("NW_EXP", a.exp).put("NW_LVEXP", 100 * a.level()).put("NW_TITLE", a.title());
    }

    private Reply endGame(Account a, Map<String, String> q) {
        int result = toInt(q.get("result"), -1);
        int fan = toInt(q.get("fan"), 0);
        a.exp += 1 + Math.max(0, fan);
        if (result == 0 || result == 3) {
            a.wins++;
            a.exp += 10;
            a.defense = Math.min(30, a.defense + 1);
            a.attack = Math.min(30, a.attack + 1);
            a.speed = Math.min(30, a.speed + 1);
            a.luck = Math.min(30, a.luck + 1);
            if (a.game != null && isLeague(a.game.room)) {
                a.league += Math.max(1, fan);
            }
        }
        if (a.game != null) {
            a.game.mark(a, FINISHED);
        }
        Reply r = ok();
        stats(r, a);
        return r;
    }

    private Reply leagueTable(Account a) {
        List<Account> table = new ArrayList<>(accounts.values());
        table.sort((x, y) -> x.league != y.league ? y.league - x.league : x.uid.compareTo(y.uid));
        Reply r = ok().put("RANK_TOTAL", table.size()).put("RANK", table.indexOf(a) + 1).put("SCORE", a.league);
        for (int j = 0; j < table.size(); j++) {
            Account row = table.get(j);
            r.put("O_RANK_" + j, j + 1).put("O_NAME_" + j, row.nickname).put("O_SCORE_" + j, row.league);
        }
        return r;
    }

    private Reply chatRoom(Map<String, String> q) {
        String msg = or(q.get("msg"), "");
        if ("1".equals(q.get("post")) && !msg.isEmpty()) {
            chat.add(msg.replace('|', '/'));
        }
        StringBuilder b = new StringBuilder();
        int from = Math.max(toInt(q.get("mid"), 0), chat.size() - 20);
        for (int id = chat.size(); id > from; id--) {
            b.append(b.length() > 0 ? "|" : "").append(chat.get(id - 1));
        }
        return ok().put("MID", chat.size()).put("MSG", b);
    }

    /** entergame (enter = true) and playqueue, as protocol.md §4. */
    private Reply relay(Account p, Map<String, String> q, boolean enter) {
        long now = System.currentTimeMillis();
        List<String> items = decodeData(or(q.get("data"), ""));
        int seq = toInt(q.get("seq"), 0);
        boolean nop = items.size() == 1 && items.get(0).equals("0");
        if (enter && seq == 0 && "-1".equals(q.get("gid")) && !items.isEmpty() && !nop
                && !items.get(0).equals(p.sync)) {
            leave(p);
            p.count = 0;
            p.outbox.clear();
            p.buffer.clear();
            p.sync = items.get(0);
        }
        if (!nop) {
            int skip = Math.min(Math.max(0, p.count - seq), items.size());
            p.count = Math.max(p.count, seq + items.size());
            for (String item : items.subList(skip, items.size())) {
                if (item.equals("0")) {
                    continue;
                }
                if (p.game == null) {
                    p.buffer.add(item);
                } else if (p.game.peerState(p) == PLAYING) {
                    p.game.peer(p).outbox.add(item);
                }
            }
        }
        if (enter && p.game == null) {
            String room = ("1".equals(q.get("cg")) ? "cg:" : "") + or(q.get("match"), "");
            Account w = waiting.get(room);
            if (w != null && w != p && w.game == null && room.equals(w.waitRoom) && now - w.seen <= WAITER_TIMEOUT) {
                p.game = w.game = new Game(nextGid++, room, w, p);
                p.outbox.addAll(w.buffer);
                w.outbox.addAll(p.buffer);
                w.buffer.clear();
                p.buffer.clear();
                waiting.remove(room);
                if (room.startsWith("cg:")) {
                    reservations.values().removeAll(Collections.singleton(q.get("match")));
                }
                w.waitRoom = null;
                p.waitRoom = null;
            } else {
                waiting.put(room, p);
                p.waitRoom = room;
            }
        }
        Account peer = p.game == null ? null : p.game.peer(p);
        int rid = Math.min(Math.max(toInt(q.get("rid"), 0), 0), p.outbox.size());
        StringBuilder b = new StringBuilder();
        b.append(p.game == null ? "-1" : String.valueOf(p.game.id)).append('|').append(p.uid).append('|')
                .append(peer == null ? "-1" : peer.uid).append('|').append(p.outbox.size()).append('|')
                .append(p.outbox.size() - rid);
        for (String item : p.outbox.subList(rid, p.outbox.size())) {
            b.append('|').append(item);
        }
        Reply r = ok().put("DATA", b.toString().hashCode() + "|" + b);
        if (enter && peer != null) {
            r.put("O_GROUP", peer.group).put("O_EXP", peer.exp).put("O_RANK", peer.level())
                    .put("O_ATTACK", peer.attack).put("O_DEFENSE", peer.defense).put("O_SPEED", peer.speed)
                    .put("O_LUCK", peer.luck).put("O_TITLE", peer.title()).put("O_NW_TITLE", peer.title())
                    .put("O_NICKNAME", peer.nickname).put("O_LEVEL", peer.level()).put("O_PICPATH", peer.avatar)
                    .put("O_REG_IDX", peer.regIdx).put("O_LOC_IDX", peer.locIdx).put("O_REGION", peer.region)
                    .put("O_LOCATION", peer.location).put("CANCHAT", 1);
        } else if (!enter) {
            r.put("O_IDLE", idle(p, now));
        } else if ("1".equals(q.get("cg")) && p.game == null && Collections.frequency(reservations.values(), q.get("match")) < 2) {
            r.put("O_WITHDRAW", 1);
        }
        p.seen = now;
        return r;
    }

    /** O_IDLE: ms since the peer's last request, GONE when it left or fell silent, 0 when it finished. */
    private static long idle(Account p, long now) {
        if (p.game == null || p.game.peerState(p) == FINISHED) {
            return 0;
        }
        long silent = now - p.game.peer(p).seen;
        return p.game.peerState(p) == LEFT || silent > PEER_TIMEOUT ? GONE : silent;
    }

    /** Takes a out of its room and its game; a peer then sees it as left. */
    private void leave(Account a) {
        if (a.waitRoom != null && waiting.get(a.waitRoom) == a) {
            waiting.remove(a.waitRoom);
        }
        a.waitRoom = null;
        if (a.game != null) {
            a.game.mark(a, LEFT);
        }
        a.game = null;
    }

    /**
     * The items of a data parameter "hash|body": runs expanded, "$" back to "-1,", split on "|".
     * When the hash does not match, the 255-byte cut hit, and the last piece is dropped unless the
     * body still ends with "|" (then every piece is whole).
     */
    private static List<String> decodeData(String data) {
        List<String> items = new ArrayList<>();
        int bar = data.indexOf('|');
        if (bar < 0) {
            return items;
        }
        String body = data.substring(bar + 1);
        for (String piece : expandRuns(body).replace("$", "-1,").split("\\|")) {
            if (!piece.isEmpty()) {
                items.add(piece);
            }
        }
        if (!data.substring(0, bar).equals(String.valueOf(body.hashCode())) && !body.endsWith("|")
                && !items.isEmpty()) {
            items.remove(items.size() - 1);
        }
        return items;
    }

    /** "x*7*" becomes "xxxxxxx", as GameClient.expandRuns. */
    private static String expandRuns(String s) {
        StringBuilder b = new StringBuilder();
        int i = 0;
        int star;
        while ((star = s.indexOf('*', i)) > i) {
            int end = s.indexOf('*', star + 1);
            if (end < 0) {
                break;
            }
            b.append(s, i, star - 1);
            for (int n = Math.min(toInt(s.substring(star + 1, end), 0), 9999); n > 0; n--) {
                b.append(s.charAt(star - 1));
            }
            i = end + 1;
        }
        return b.append(s.substring(i)).toString();
    }

    private static boolean isLeague(String room) {
        int id = toInt(room, 0);
        return id >= 1000 && id <= 1999;
    }

    private static Reply ok() {
        return new Reply(0, "");
    }

    private String base() {
        return "http://127.0.0.1:" + port() + "/app/";
    }

    private static String or(String value, String otherwise) {
        return value == null || value.isEmpty() ? otherwise : value;
    }

    private static int toInt(String s, int otherwise) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return otherwise;
        }
    }

    /** Raw query: split on "&", then on the first "="; percent-decoding only ("+" stays), then UTF-8. */
    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        for (String pair : (raw == null ? "" : raw).split("&")) {
            int eq = pair.indexOf('=');
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            q.put(percentDecode(eq < 0 ? pair : pair.substring(0, eq)), percentDecode(value));
        }
        return q;
    }

    /** "%XX" to bytes, then UTF-8; a dangling "%" or "%X", or a character cut short, at the end is dropped. */
    private static String percentDecode(String s) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c != '%') {
                byte[] u = String.valueOf(c).getBytes(StandardCharsets.UTF_8);
                b.write(u, 0, u.length);
            } else if (i + 2 >= s.length()) {
                break;
            } else if (Character.digit(s.charAt(i + 1), 16) >= 0 && Character.digit(s.charAt(i + 2), 16) >= 0) {
                b.write(Character.digit(s.charAt(i + 1), 16) << 4 | Character.digit(s.charAt(i + 2), 16));
                i += 2;
            } else {
                b.write('%');
            }
        }
        try {
            return StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.IGNORE)
                    .decode(ByteBuffer.wrap(b.toByteArray())).toString();
        } catch (CharacterCodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A reply value: non-ASCII, "&" and "=" as "&amp;#xHHHH;", a newline as the two characters "\n". */
    private static String encode(String v) {
        StringBuilder b = new StringBuilder();
        for (char c : v.toCharArray()) {
            if (c == '\n') {
                b.append("\\n");
            } else if (c > 127 || c == '&' || c == '=') {
                b.append(String.format("&amp;#x%04X;", (int) c));
            } else if (c != '\r') {
                b.append(c);
            }
        }
        return b.toString();
    }

    /** A w x h PNG of one opaque colour (colour type 2, 8 bits per sample). */
    private static byte[] png(int w, int h, int rgb) throws IOException {
        byte[] raw = new byte[h * (1 + 3 * w)];
        for (int i = 0; i < raw.length; i++) {
            int x = i % (1 + 3 * w);
            raw[i] = x == 0 ? 0 : (byte) (rgb >> (8 * (2 - (x - 1) % 3)));
        }
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(idat)) {
            z.write(raw);
        }
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        DataOutputStream header = new DataOutputStream(ihdr);
        header.writeInt(w);
        header.writeInt(h);
        header.write(new byte[] {8, 2, 0, 0, 0});
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(png);
        out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        chunk(out, "IHDR", ihdr.toByteArray());
        chunk(out, "IDAT", idat.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        out.writeInt(data.length);
        out.write(t);
        out.write(data);
        out.writeInt((int) crc.getValue());
    }

    /**
     * The story file of resources.md §4 with two chapters, so that winning the first unlocks the
     * second (mask 1) and only the second leads to the ending: u16 length, then the body.
     */
    private static byte[] story(String title) throws IOException {
        int n = 2;
        byte[] map = png(176, 110, 0x90B070);
        byte[] sheet = png(30 * n, 90, 0xC09060);
        byte[] strip = png(60 * n, 60, 0xC0A0A0);
        byte[] intro = utf16("Intro");
        byte[] ending = utf16("End");
        ByteArrayOutputStream dialogue = new ByteArrayOutputStream();
        for (int j = 0; j < 3; j++) {
            byte[] line = utf16("Line " + (j + 1));
            u16(dialogue, 1);
            u16(dialogue, j == 0 ? 0 : 2);
            u16(dialogue, line.length);
            dialogue.write(line);
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        u16(body, utf16(title).length);
        body.write(utf16(title));
        for (int v : new int[] {map.length, sheet.length, intro.length, ending.length, n}) {
            u16(body, v);
        }
        for (int c = 0; c < n; c++) {
            byte[][] chapter = {utf16("Chapter " + (c + 1)), utf16("Master"), utf16("Opponent " + (c + 1))};
            int[] index = {dialogue.size(), chapter[0].length, chapter[1].length, chapter[2].length, 10 + 90 * c, 10 + 40 * c, c, c};
            for (int v : index) {
                u16(body, v);
            }
            for (byte[] part : chapter) {
                body.write(part);
            }
        }
        for (byte[] part : new byte[][] {map, sheet, intro, ending}) {
            body.write(part);
        }
        u16(body, strip.length);
        body.write(strip);
        for (int c = 0; c < n; c++) {
            dialogue.writeTo(body);
        }
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        u16(file, body.size());
        body.writeTo(file);
        return file.toByteArray();
    }

    private static byte[] utf16(String s) {
        return s.getBytes(StandardCharsets.UTF_16BE);
    }

    private static void u16(ByteArrayOutputStream out, int v) {
        out.write(v);
        out.write(v >> 8);
    }
}
