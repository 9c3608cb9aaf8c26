/*
 * STAND-IN GAME SERVER. The real game server of the hall cannot be had, so this small JDK-only
 * replacement plays its part on a loopback port: users, the game list of two groups (Liar's dice
 * and rock-paper-scissors) with their tables, seating, chat and message queues, and the referee of
 * both games. All state lives in memory and every answer is computed from it.
 *
 * Run: java stubs/GameServer.java PORT [FOLDER]   (FOLDER holds hall.png and *.mid, default stubs)
 * Protocol: GET /?u=USER&c=NAME+arg+arg[&r=NAME+arg] ; reply fields each followed by '|'.
 */

package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class GameServer {
    static class User {
        String id, nick, pass, region = "-", gender = "0";
        int head, points = 100, wins, losses;
        boolean online, ready;
        Group group;
        Table table;
        List<String> inbox = new ArrayList<>();

        String entry() {
            return id + "," + nick + "," + head + "," + gender + "," + points;
        }

        String block() {
            return id + " " + nick + " " + head + " " + gender + " " + region;
        }
    }

    static class Group {
        final String id, name;
        final int stake, mode;
        final List<Table> tables = new ArrayList<>();

        Group(String id, String name, int stake, int mode, int seats) {
            this.id = id;
            this.name = name;
            this.stake = stake;
            this.mode = mode;
            for (int i = 1; i <= 3; i++) tables.add(new Table(this, String.valueOf(i), seats));
        }
    }

    static class Table {
        final Group group;
        final String id;
        final User[] seats;
        Object game; // Dice or Rps while in play

        Table(Group group, String id, int seats) {
            this.group = group;
            this.id = id;
            this.seats = new User[seats];
        }

        List<User> seated() {
            List<User> list = new ArrayList<>();
            for (User u : seats) if (u != null) list.add(u);
            return list;
        }

        int free() {
            for (int i = 0; i < seats.length; i++) if (seats[i] == null) return i;
            return -1;
        }

        boolean open() {
            return game == null && free() >= 0;
        }
    }

    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, Group> groups = new LinkedHashMap<>();
    private final Map<String, List<String>> lists = new HashMap<>();
    private final Map<String, List<String>> notes = new HashMap<>();
    private final Random random = new Random();
    private final File folder;
    private int nextId = 10001;

    GameServer(File folder) {
        this.folder = folder;
        groups.put("1", new Group("1", "LiarsDice", 1, 1, 4));
        groups.put("2", new Group("2", "RockPaperScissors", 1, 2, 2));
        lists.put("submit", new ArrayList<>());
        lists.put("report", new ArrayList<>());
    }

    public static HttpServer start(int port, File folder) throws IOException {
        GameServer game = new GameServer(folder);
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", game::handle);
        http.start();
        return http;
    }

    public static void main(String[] args) throws IOException {
        HttpServer http = start(Integer.parseInt(args[0]), new File(args.length > 1 ? args[1] : "stubs"));
        System.out.println("Stand-in game server on http://127.0.0.1:" + http.getAddress().getPort() + "/");
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) query.put(pair.substring(0, eq), pair.substring(eq + 1));
        }
        byte[] body;
        synchronized (this) {
            String u = decode(query.getOrDefault("u", ""));
            Object reply = run(u, query.getOrDefault("c", ""), query.get("r"));
            body = reply instanceof byte[] ? (byte[]) reply : ((String) reply).getBytes(StandardCharsets.UTF_8);
        }
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    /** The client's escaping: UTF-8 percent-encoding of all but ASCII letters and digits. */
    static String escape(String s) {
        StringBuilder b = new StringBuilder();
        for (byte x : s.getBytes(StandardCharsets.UTF_8)) {
            int c = x & 0xff;
            if (Character.isLetterOrDigit(c) && c < 128) b.append((char) c);
            else b.append('%').append(String.format("%02X", c));
        }
        return b.toString();
    }

    static String fields(Object... values) {
        StringBuilder b = new StringBuilder();
        for (Object v : values) b.append(v).append('|');
        return b.toString();
    }

    static String error(String reason) {
        return fields("ERROR", reason);
    }

    static String entries(List<User> list) {
        StringBuilder b = new StringBuilder();
        for (User u : list) b.append(u.entry()).append('|');
        return b.append("OK|").toString();
    }

    /** Queues lines for a user as one batch, so one poll hands them over together. */
    static void tell(User u, String... lines) {
        Collections.addAll(u.inbox, lines);
    }

    Object run(String userId, String command, String pending) throws IOException {
        String[] parts = command.split("\\+", -1);
        String name = parts[0];
        String[] a = new String[parts.length - 1];
        for (int i = 1; i < parts.length; i++) a[i - 1] = decode(parts[i]);
        try {
            if (name.equals("REG")) return register(a);
            if (name.equals("LOGIN")) return login(a);
            User me = users.get(userId);
            if (me == null || !me.online) return error("not logged in");
            if (name.equals("RECV")) return receive(me, pending);
            if (name.startsWith("CN-")) return dice(me, name, a);
            if (name.startsWith("CQ-")) return rps(me, name, a);
            return hall(me, name, a);
        } catch (ArrayIndexOutOfBoundsException | NumberFormatException e) {
            return error("bad arguments");
        }
    }

    static String clean(String nick) {
        return nick.replaceAll("[\\s,|]", "_");
    }

    private Object register(String[] a) {
        if (a[0].trim().isEmpty()) return error("nickname is empty");
        User u = new User();
        u.id = String.valueOf(nextId++);
        u.nick = clean(a[0]);
        u.pass = a[1];
        u.head = a[2].matches("\\d+") ? Integer.parseInt(a[2]) : 0;
        if (!a[3].isEmpty()) u.region = clean(a[3]);
        users.put(u.id, u);
        return fields("OK", u.id, "registered as " + u.nick);
    }

    private Object login(String[] a) {
        User u = users.get(a[0]);
        if (u == null || !u.pass.equals(a[1])) return error("wrong user id or password");
        u.online = true;
        return fields("OK", "welcome " + u.nick);
    }

    private Object receive(User me, String pending) throws IOException {
        StringBuilder b = new StringBuilder();
        if (pending != null) b.append(run(me.id, pending, null));
        for (String line : me.inbox) b.append(line).append('|');
        me.inbox.clear();
        return b.append("OK|").toString();
    }

    private List<User> online() {
        List<User> list = new ArrayList<>();
        for (User u : users.values()) if (u.online) list.add(u);
        return list;
    }

    private Object hall(User me, String name, String[] a) throws IOException {
        switch (name) {
            case "EDIT":
                me.nick = clean(a[0]);
                me.pass = a[1];
                if (a[2].matches("\\d+")) me.head = Integer.parseInt(a[2]);
                if (!a[3].isEmpty()) me.region = clean(a[3]);
                return "OK|";
            case "LOGOUT":
                if (me.table != null) quit(me);
                me.group = null;
                me.online = false;
                return "OK|";
            case "TABLE": {
                StringBuilder b = new StringBuilder("OK|T" + me.id + "|");
                for (Group g : groups.values()) b.append(g.id + "," + g.name + "," + g.stake + "," + g.mode + "|");
                return b.toString();
            }
            case "GROUP":
                return tables(groups.get(a[0]));
            case "ROWS":
                return me.group == null ? error("not in a group") : tables(me.group);
            case "JOIN": {
                Group g = groups.get(a[0]);
                if (g == null) return error("no such group");
                if (inGame(me)) return error("in a game");
                for (Table t : g.tables) {
                    if (t.open()) {
                        sit(me, t);
                        return fields("OK", g.id, t.id);
                    }
                }
                return error("no free seat");
            }
            case "SIT": {
                Table t = table(a[0], a[1]);
                if (t == null || !t.open()) return error("no free seat");
                if (inGame(me)) return error("in a game");
                sit(me, t);
                return "OK|";
            }
            case "AUTOSIT":
                if (inGame(me)) return error("in a game");
                for (Group g : groups.values()) {
                    for (Table t : g.tables) {
                        if (t.open()) {
                            sit(me, t);
                            return fields("OK", g.id, t.id, g.stake, g.mode);
                        }
                    }
                }
                return error("no free seat");
            case "READY": {
                Table t = me.table;
                if (t == null) return error("not seated");
                me.ready = true;
                List<User> seated = t.seated();
                if (t.game == null && seated.size() >= 2 && seated.stream().allMatch(u -> u.ready)) begin(t);
                return "OK|";
            }
            case "STAND":
                if (inGame(me)) return error("in a game");
                unseat(me);
                return "OK|";
            case "LEAVE":
                if (inGame(me)) return error("in a game");
                unseat(me);
                me.group = null;
                return "OK|";
            case "USERS": {
                List<User> list = new ArrayList<>();
                for (User u : online()) if (u.group != null && u.group.id.equals(a[0])) list.add(u);
                return entries(list);
            }
            case "SEATS": {
                Table t = table(a[0], a[1]);
                return t == null ? error("no such table") : entries(t.seated());
            }
            case "USER": {
                User u = users.get(a[0]);
                return u == null ? error("no such user") : entries(List.of(u));
            }
            case "FIND":
                for (User u : users.values()) if (u.nick.equals(clean(a[0]))) return entries(List.of(u));
                return error("no such user");
            case "SEARCH": {
                List<User> list = new ArrayList<>();
                for (User u : users.values()) if (u.nick.contains(a[0])) list.add(u);
                return entries(list);
            }
            case "REFRESH":
                return entries(List.of(me));
            case "WHISPER": {
                User u = users.get(a[0]);
                if (u == null) return error("no such user");
                tell(u, hear(1, me, a[1]));
                return "OK|";
            }
            case "TALK":
                if (me.group == null) return error("not in a group");
                for (User u : online()) if (u.group == me.group) tell(u, hear(2, me, a[0]));
                return "OK|";
            case "SPEAKER":
                for (User u : online()) tell(u, hear(0, me, a[0]));
                return "OK|";
            case "TALKTABLE":
                if (me.table == null) return error("not seated");
                for (User u : me.table.seated()) tell(u, hear(2, me, a[0]));
                return "OK|";
            case "SUBMIT":
            case "REPORT":
                lists.get(name.toLowerCase()).add(a[0]);
                return "OK|";
            case "LIST": {
                List<String> items = new ArrayList<>();
                if (a[0].equals("online")) for (User u : online()) items.add(u.nick);
                else if (lists.containsKey(a[0])) items.addAll(lists.get(a[0]));
                else return error("no such list");
                return "OK|" + fields(items.toArray());
            }
            case "TOP": {
                List<User> list = new ArrayList<>(users.values());
                list.sort((x, y) -> y.points - x.points);
                StringBuilder b = new StringBuilder("OK|");
                for (User u : list.subList(0, Math.min(Integer.parseInt(a[0]), list.size()))) {
                    b.append(u.id + "," + u.nick + "," + u.points + "|");
                }
                return b.toString();
            }
            case "RSET":
                notes.computeIfAbsent(a[0], k -> new ArrayList<>()).add(a[1]);
                return "OK|" + fields(notes.get(a[0]).toArray());
            case "RGET": {
                List<String> found = new ArrayList<>();
                for (String note : notes.getOrDefault(a[0], List.of())) if (note.contains(a[1])) found.add(note);
                return "OK|" + fields(found.toArray());
            }
            case "QUERY": {
                User u = users.get(a[0]);
                if (u == null) return error("no such user");
                return fields("OK", u.id, u.nick, u.head, u.gender, u.region, u.points, u.wins, u.losses);
            }
            case "IMAGE":
                return file((a.length == 0 ? "hall" : a[0]) + ".png");
            case "MUSIC":
                return file(a[0] + ".mid");
            default:
                return error("unknown command " + name);
        }
    }

    static boolean inGame(User u) {
        return u.table != null && u.table.game != null;
    }

    /** Moves the stake, or all the loser has if less, to the winner; returns the amount. */
    static int settle(User winner, User loser, int stake) {
        int amount = Math.min(stake, loser.points);
        winner.points += amount;
        loser.points -= amount;
        winner.wins++;
        loser.losses++;
        return amount;
    }

    private Object file(String name) throws IOException {
        File f = new File(folder, name);
        return name.matches("[A-Za-z0-9]+\\.(png|mid)") && f.isFile() ? Files.readAllBytes(f.toPath()) : error("no such file");
    }

    static String hear(int kind, User from, String text) {
        return "HEAR " + kind + " " + from.id + " " + from.nick + " " + escape(text);
    }

    private Object tables(Group g) {
        if (g == null) return error("no such group");
        StringBuilder b = new StringBuilder("OK|");
        for (Table t : g.tables) b.append(t.id + "," + t.seated().size() + "," + t.seats.length + "|");
        return b.toString();
    }

    private Table table(String group, String id) {
        Group g = groups.get(group);
        if (g != null) for (Table t : g.tables) if (t.id.equals(id)) return t;
        return null;
    }

    private void sit(User me, Table t) {
        unseat(me);
        me.group = t.group;
        me.table = t;
        t.seats[t.free()] = me;
        for (User u : t.seated()) if (u != me) tell(u, "NOTICE " + me.nick + " sat down");
    }

    private void unseat(User me) {
        Table t = me.table;
        if (t == null) return;
        for (int i = 0; i < t.seats.length; i++) if (t.seats[i] == me) t.seats[i] = null;
        me.table = null;
        me.ready = false;
        for (User u : t.seated()) tell(u, "NOTICE " + me.nick + " left");
    }

    private void begin(Table t) {
        List<User> players = t.seated();
        for (User u : players) tell(u, "BEGIN");
        if (t.group.mode == 1) {
            Dice d = new Dice(players);
            t.game = d;
            d.deal();
        } else {
            Rps r = new Rps(players);
            t.game = r;
            r.deal();
        }
    }

    /** A quit: the quitter's seat is gone; a game at that table ends and the others are told. */
    private void quit(User me) {
        Table t = me.table;
        Object game = t.game;
        t.game = null;
        unseat(me);
        tell(me, "END");
        for (User u : t.seated()) {
            u.ready = false;
            if (game instanceof Dice) tell(u, "CN-MISS " + ((Dice) game).players.indexOf(me));
            else if (game instanceof Rps) tell(u, "CQ-MISS", ((Rps) game).score(), ((Rps) game).para());
        }
    }

    // ---- Liar's dice ----
    class Dice {
        final List<User> players;
        int[][] dice;
        int round, turn, bidder = -1, count, face;
        boolean onesNamed, called;
        boolean[] next;

        Dice(List<User> players) {
            this.players = players;
        }

        void deal() {
            int n = players.size();
            dice = new int[n][5];
            next = new boolean[n];
            bidder = -1;
            called = onesNamed = false;
            count = face = 0;
            turn = round++ % n;
            StringBuilder begin = new StringBuilder("CN-BEGIN");
            StringBuilder para = new StringBuilder();
            for (User u : players) {
                begin.append(' ').append(u.block());
                para.append(para.length() == 0 ? "" : ",").append(u.points + "," + u.wins + "," + u.losses);
            }
            for (int i = 0; i < n; i++) {
                StringBuilder own = new StringBuilder("CN-DICE");
                for (int j = 0; j < 5; j++) own.append(' ').append(dice[i][j] = 1 + random.nextInt(6));
                tell(players.get(i), begin.toString(), "CN-PARA " + para, own.toString(), "CN-TURN " + turn);
            }
        }

        void all(String line) {
            for (User u : players) tell(u, line);
        }
    }

    private Object dice(User me, String name, String[] a) {
        if (name.equals("CN-QUIT")) {
            if (me.table == null) return error("not seated");
            quit(me);
            return "CN-OK|";
        }
        if (me.table == null || !(me.table.game instanceof Dice)) return error("no game");
        Dice d = (Dice) me.table.game;
        int seat = d.players.indexOf(me), n = d.players.size();
        switch (name) {
            case "CN-OUT": {
                int count = Integer.parseInt(a[0]), face = Integer.parseInt(a[1]);
                if (d.called || seat != d.turn || face < 1 || face > 6 || count * face <= d.count * d.face) {
                    return error("bid not allowed");
                }
                d.bidder = seat;
                d.turn = -1;
                d.count = count;
                d.face = face;
                d.onesNamed |= face == 1;
                for (User u : d.players) if (u != me) tell(u, "CN-HIM " + seat + " " + count + " " + face);
                return "CN-OK|";
            }
            case "CN-PASS":
                if (!d.called && d.bidder >= 0 && seat == (d.bidder + 1) % n) {
                    d.turn = seat;
                    d.bidder = -1;
                    d.all("CN-TURN " + seat);
                }
                return "CN-OK|";
            case "CN-CALL": {
                if (d.called || d.bidder < 0 || seat == d.bidder) return "CN-OK|";
                d.called = true;
                int found = 0;
                StringBuilder show = new StringBuilder();
                for (int[] hand : d.dice) {
                    for (int x : hand) {
                        if (x == d.face || x == 1 && !d.onesNamed) found++;
                        show.append(show.length() == 0 ? "" : ",").append(x);
                    }
                }
                User bidder = d.players.get(d.bidder);
                User winner = found >= d.count ? bidder : me, loser = winner == me ? bidder : me;
                int amount = settle(winner, loser, d.count * d.face);
                StringBuilder result = new StringBuilder("CN-WINLOSE ");
                for (User u : d.players) {
                    result.append(u == winner ? "2," + amount : u == loser ? "1," + amount : "0,0").append(',');
                }
                result.setLength(result.length() - 1);
                for (User u : d.players) tell(u, "CN-SHOW " + show, result.toString());
                return "CN-OK|";
            }
            case "CN-NEXT":
                if (!d.called) return error("round not over");
                d.next[seat] = true;
                for (boolean b : d.next) if (!b) return "CN-OK|";
                d.deal();
                return "CN-OK|";
            default:
                return error("unknown command " + name);
        }
    }

    // ---- Rock-paper-scissors ----
    class Rps {
        final List<User> players;
        final int[] bet = new int[2], hand = new int[2], draws = new int[2], rounds = new int[2];
        boolean betting, throwing, done;
        boolean[] cont = new boolean[2];
        int stake;

        Rps(List<User> players) {
            this.players = players;
        }

        void deal() {
            betting = true;
            throwing = done = false;
            Arrays.fill(bet, -1);
            Arrays.fill(hand, -1);
            Arrays.fill(cont, false);
            String begin = "CQ-BEGIN " + players.get(0).block() + " " + players.get(1).block();
            tell(players.get(0), begin, score(), para(), "CQ-YOUBET 0");
            tell(players.get(1), begin, score(), para());
        }

        String score() {
            return "CQ-SCORE " + players.get(0).points + "," + players.get(1).points;
        }

        String para() {
            StringBuilder b = new StringBuilder("CQ-PARA ");
            for (int i = 0; i < 2; i++) {
                User u = players.get(i);
                b.append(i == 0 ? "" : ",").append(u.wins + "," + u.losses + "," + draws[i] + "," + rounds[i]);
            }
            return b.toString();
        }
    }

    /** Hand a loses to hand b: 0 to 2, 1 to 0, 2 to 1. */
    static boolean loses(int a, int b) {
        return a == 0 && b == 2 || a == 1 && b == 0 || a == 2 && b == 1;
    }

    private Object rps(User me, String name, String[] a) {
        if (name.equals("CQ-QUIT")) {
            if (me.table == null) return "CQ-ERR|";
            quit(me);
            return "CQ-OK|";
        }
        if (me.table == null || !(me.table.game instanceof Rps)) return "CQ-ERR|";
        Rps r = (Rps) me.table.game;
        int seat = r.players.indexOf(me);
        User rival = r.players.get(1 - seat);
        switch (name) {
            case "CQ-BET": {
                int n = Integer.parseInt(a[0]);
                if (!r.betting || n <= 0) return "CQ-ERR|";
                if (n > me.points) return "CQ-NOT|";
                r.bet[seat] = n;
                if (r.bet[1 - seat] == n) {
                    r.betting = false;
                    r.throwing = true;
                    r.stake = n;
                    tell(me, "CQ-BETDONE");
                    tell(rival, "CQ-BETDONE");
                } else {
                    tell(rival, "CQ-YOUBET " + n);
                }
                return "CQ-OK|";
            }
            case "CQ-OUT": {
                int h = Integer.parseInt(a[0]);
                if (!r.throwing || h < 0 || h > 2 || r.hand[seat] >= 0) return "CQ-ERR|";
                r.hand[seat] = h;
                if (r.hand[1 - seat] < 0) return "CQ-OK|";
                int h0 = r.hand[0], h1 = r.hand[1];
                r.rounds[0]++;
                r.rounds[1]++;
                if (h0 == h1) {
                    r.draws[0]++;
                    r.draws[1]++;
                    r.hand[0] = r.hand[1] = -1;
                    tell(r.players.get(0), "CQ-HIM " + h1, "CQ-DEUCE");
                    tell(r.players.get(1), "CQ-HIM " + h0, "CQ-DEUCE");
                    return "CQ-OK|";
                }
                int win = loses(h1, h0) ? 0 : 1;
                User winner = r.players.get(win), loser = r.players.get(1 - win);
                settle(winner, loser, r.stake);
                r.throwing = false;
                r.done = true;
                tell(winner, "CQ-HIM " + r.hand[1 - win], "CQ-YOUWIN", r.score(), r.para());
                tell(loser, "CQ-HIM " + r.hand[win], "CQ-YOULOSE", r.score(), r.para());
                return "CQ-OK|";
            }
            case "CQ-CONT":
                if (!r.done) return "CQ-ERR|";
                r.cont[seat] = true;
                if (r.cont[1 - seat]) r.deal();
                return "CQ-OK|";
            default:
                return "CQ-ERR|";
        }
    }
}
