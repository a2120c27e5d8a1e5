/*
 * Runs the registration service on port 8889, the list service on port 2222 and one service per
 * room that has a port in sites.txt, each accepting connections on its own thread, with all shared
 * accounts, rooms, tables and players changed only under the one static lock. Registration and
 * list connections carry one request and one answer and then close; list requests come with a
 * four-byte length header, and fields in answers are split by \1. On a room connection every
 * message before a successful Login is ignored, and later messages are handled only while that
 * socket is still the player's current one, so an older connection of the same name goes quiet
 * once replaced. A player whose connection fails mid-game is kept and marked dropped, and a later
 * Login of that name resumes the game with Continue and the table state, while any other failure
 * or Stop takes the player out of the room. Lines typed on the console reach clients through
 * announce.
 */
package stubs;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the game's servers, which can't be had: registration (8889), the site and room
 * lists (2222) and the game rooms (each open room's port), as ../shared/protocol.md describes the
 * wire. It keeps accounts, rooms, seats and games in memory and logs every message it reads and
 * sends. A line typed on its standard input goes to every client, or "@name message" to one.
 * Usage: GoServer [host] (default 127.0.0.1).
 */
public class GoServer {
    static final String SEP = "\1";
    static final int TABLES = 40;
    static final String DEFAULT_TIMES = "20" + SEP + "30" + SEP + "1" + SEP + "1" + SEP;
    static final Object lock = new Object();
    static final Map<String, String> accounts = new HashMap<>();
    static final List<Site> sites = new ArrayList<>();
    static String host;

    static class Site {
        String name;
        int capacity;
        List<Room> rooms = new ArrayList<>();
    }

    static class Room {
        String name;
        int capacity;
        int port;
        List<Player> players = new ArrayList<>();
        Table[] tables = new Table[TABLES];

        Room() {
            for (int i = 0; i < TABLES; i++)
                tables[i] = new Table(this, i);
        }

        int online() {
            return port == 0 ? -1 : players.size();
        }
    }

    static class Table {
        Room room;
        int index;
        String[] seats = new String[2]; // by seat side; null is empty
        boolean[] seated = new boolean[2];
        boolean playing;
        String[] names = new String[2]; // by colour of the current round
        int[] wins = new int[2];
        boolean[] ready = new boolean[2];
        String times = DEFAULT_TIMES;
        String proposal = DEFAULT_TIMES;
        List<String> moves = new ArrayList<>();
        List<Player> watchers = new ArrayList<>();

        Table(Room room, int index) {
            this.room = room;
            this.index = index;
        }
    }

    static class Player {
        String name;
        Room room;
        Socket socket;
        DataOutputStream out;
        Table table; // seated or booked at
        int side = -1;
        Table watching;
        boolean dropped;

        void send(String message) {
            if (dropped)
                return;
            System.out.println(room.port + " < " + name + ": " + message);
            try {
                out.writeUTF(message);
                out.flush();
            } catch (IOException e) {
                System.out.println(room.port + " ! " + name + ": " + e.getMessage());
            }
        }

        String record() {
            return name + SEP + "Moto" + SEP + "本地" + SEP + (table == null ? "空闲" : "在座") + SEP + "1" + SEP
                    + "" + SEP + (table == null ? -1 : table.index) + SEP + side + SEP;
        }
    }

    public static void main(String[] args) throws Exception {
        host = args.length > 0 ? args[0] : "127.0.0.1";
        loadSites();
        listen(8889, GoServer::register);
        listen(2222, GoServer::lists);
        for (Site site : sites)
            for (Room room : site.rooms)
                if (room.port != 0)
                    listen(room.port, socket -> serveRoom(room, socket));
        System.out.println("stand-in servers on " + host);
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        for (String line; (line = console.readLine()) != null;)
            if (!line.trim().isEmpty())
                announce(line.trim());
    }

    static void loadSites() throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(
                GoServer.class.getResourceAsStream("/sites.txt"), "UTF-8"));
        for (String line; (line = in.readLine()) != null;) {
            String[] f = line.split("\t");
            if (f[0].equals("site")) {
                Site site = new Site();
                site.name = f[1];
                site.capacity = Integer.parseInt(f[2]);
                sites.add(site);
            } else if (f[0].equals("room")) {
                Room room = new Room();
                room.name = f[1];
                room.capacity = Integer.parseInt(f[2]);
                room.port = f.length > 3 ? Integer.parseInt(f[3]) : 0;
                sites.get(sites.size() - 1).rooms.add(room);
            }
        }
    }

    interface Handler {
        void serve(Socket socket) throws IOException;
    }

    static void listen(int port, Handler handler) throws IOException {
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName(host));
        Thread acceptor = new Thread(() -> {
            while (true) {
                try {
                    Socket socket = server.accept();
                    new Thread(() -> {
                        try {
                            handler.serve(socket);
                        } catch (IOException e) {
                            System.out.println(port + " ! " + e.getMessage());
                        }
                    }).start();
                } catch (IOException e) {
                    return;
                }
            }
        });
        acceptor.start();
    }

    // a typed line goes to every client, or "@name message" to that player alone
    static void announce(String line) {
        synchronized (lock) {
            String to = null;
            if (line.startsWith("@") && line.indexOf(' ') > 0) {
                to = line.substring(1, line.indexOf(' '));
                line = line.substring(line.indexOf(' ') + 1);
            }
            for (Site site : sites)
                for (Room room : site.rooms)
                    for (Player p : room.players)
                        if (to == null || to.equals(p.name))
                            p.send(line);
        }
    }

    static void register(Socket socket) throws IOException {
        try (Socket s = socket) {
            String request = new DataInputStream(s.getInputStream()).readUTF();
            System.out.println("8889 > " + request.trim());
            String[] f = request.substring(request.indexOf(' ') + 1).split(SEP);
            String answer;
            synchronized (lock) {
                if (!request.startsWith("REG ") || f.length < 2 || f[0].isEmpty())
                    answer = "Again";
                else if (accounts.containsKey(f[0]))
                    answer = "Repeat";
                else {
                    accounts.put(f[0], f[1]);
                    answer = "OK";
                }
            }
            System.out.println("8889 < " + answer);
            new DataOutputStream(s.getOutputStream()).writeUTF(answer);
        }
    }

    static void lists(Socket socket) throws IOException {
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            byte[] request = new byte[in.readInt()];
            in.readFully(request);
            String[] f = new String(request).split(" ");
            System.out.println("2222 > " + new String(request));
            StringBuilder answer = new StringBuilder();
            synchronized (lock) {
                if (f[0].equals("GetZhanDList")) {
                    int total = 0;
                    StringBuilder list = new StringBuilder();
                    for (Site site : sites) {
                        int online = -1;
                        for (Room room : site.rooms)
                            if (room.port != 0)
                                online = Math.max(online, 0) + room.players.size();
                        total += Math.max(online, 0);
                        list.append(site.name + SEP + online + SEP + site.capacity + SEP + host + SEP);
                    }
                    answer.append("ZhanDList " + total + SEP + list);
                } else {
                    answer.append("RoomList ");
                    int page = Integer.parseInt(f[2]);
                    if (page >= 0 && page < sites.size())
                        for (Room room : sites.get(page).rooms)
                            answer.append(room.name + SEP + room.online() + SEP + room.capacity + SEP
                                    + host + ":" + room.port + SEP);
                }
            }
            System.out.println("2222 < " + answer);
            new DataOutputStream(s.getOutputStream()).writeUTF(answer.toString());
        }
    }

    static void serveRoom(Room room, Socket socket) throws IOException {
        DataInputStream in = new DataInputStream(socket.getInputStream());
        DataOutputStream out = new DataOutputStream(socket.getOutputStream());
        Player me = null;
        try {
            while (true) {
                String message = in.readUTF();
                System.out.println(room.port + " > " + (me == null ? "?" : me.name) + ": " + message);
                int space = message.indexOf(' ');
                String word = space < 0 ? message : message.substring(0, space);
                String rest = space < 0 ? "" : message.substring(space + 1);
                synchronized (lock) {
                    if (word.equals("Login")) {
                        me = login(room, socket, out, rest);
                        if (me == null)
                            return;
                    } else if (me != null && me.socket == socket) {
                        if (!handle(me, word, rest))
                            return;
                    }
                }
            }
        } catch (IOException e) {
            synchronized (lock) {
                if (me != null && me.socket == socket)
                    drop(me);
            }
        } finally {
            socket.close();
        }
    }

    static Player login(Room room, Socket socket, DataOutputStream out, String rest) throws IOException {
        String[] f = rest.split(SEP);
        String name = f[0];
        String error = null;
        if (f.length < 2 || !f[1].equals(accounts.get(name)))
            error = "用户名或口令不对！";
        Player me = null;
        for (Player p : room.players)
            if (p.name.equals(name))
                me = p;
        if (error == null && me == null && room.players.size() >= room.capacity)
            error = "棋室人数已满！";
        if (error != null) {
            System.out.println(room.port + " < " + name + ": ERRLOGIN " + error);
            out.writeUTF("ERRLOGIN " + error);
            return null;
        }
        boolean back = me != null;
        if (back) { // the earlier connection of this name gives way
            if (!me.dropped)
                me.socket.close();
            me.dropped = false;
        } else {
            me = new Player();
            me.name = name;
            me.room = room;
        }
        me.socket = socket;
        me.out = out;
        me.send("Logined 1.25" + SEP + TABLES + SEP + "欢迎来到" + room.name + "！" + SEP);
        for (Player p : room.players)
            me.send("UR " + p.record());
        if (!back) {
            me.send("UR " + me.record());
            for (Player p : room.players) {
                p.send("Join x");
                p.send(me.record());
            }
            room.players.add(me);
        }
        StringBuilder inGame = new StringBuilder();
        for (Table t : room.tables)
            if (t.playing)
                inGame.append(t.index + SEP + "0" + SEP + t.index + SEP + "1" + SEP);
        me.send("MST " + inGame);
        me.send("EUR x");
        if (back && me.table != null && me.table.playing) {
            Table t = me.table;
            me.send("Continue " + gameHeader(t, colourOf(t, me.name)));
            me.send(state(t));
            toTable(t, me, "Resumed " + colourOf(t, me.name));
        }
        return me;
    }

    static int colourOf(Table t, String name) {
        return name.equals(t.names[0]) ? 0 : 1;
    }

    static String gameHeader(Table t, int side) {
        return t.wins[0] + SEP + t.wins[1] + SEP + side + SEP + t.names[0] + SEP + t.names[1] + SEP;
    }

    static String state(Table t) {
        StringBuilder s = new StringBuilder((t.ready[0] ? "1" : "0") + SEP + (t.ready[1] ? "1" : "0") + SEP + t.times);
        for (String move : t.moves)
            s.append(move);
        return s.toString();
    }

    // the players and watchers of a table
    static List<Player> atTable(Table t) {
        List<Player> all = new ArrayList<>(t.watchers);
        for (Player p : t.room.players)
            if (p.table == t)
                all.add(p);
        return all;
    }

    // to everyone at the table but the sender
    static void toTable(Table t, Player sender, String message) {
        for (Player p : atTable(t))
            if (p != sender)
                p.send(message);
    }

    static void toRoom(Room room, String message) {
        for (Player p : room.players)
            p.send(message);
    }

    static Player opponent(Player me) {
        for (Player p : me.room.players)
            if (p != me && p.table == me.table && p.table != null)
                return p;
        return null;
    }

    static void roundOver(Table t, int result) {
        if (result == 0) {
            t.wins[0]++;
            t.wins[1]++;
        } else
            t.wins[result - 1] += 2;
        String name = t.names[0];
        t.names[0] = t.names[1];
        t.names[1] = name;
        int wins = t.wins[0];
        t.wins[0] = t.wins[1];
        t.wins[1] = wins;
        t.ready[0] = t.ready[1] = false;
        t.moves.clear();
    }

    static void leaveSeat(Player me) {
        Table t = me.table;
        if (t == null)
            return;
        t.seats[me.side] = null;
        t.seated[me.side] = false;
        toRoom(me.room, "LeftTable " + t.index + SEP + me.side + SEP + me.name + SEP);
        me.table = null;
        me.side = -1;
    }

    // the players leave the table, which is emptied for the room
    static void clearTable(Player me, Table t) {
        toTable(t, me, "TableOver " + colourOf(t, me.name));
        for (Player p : me.room.players)
            if (p.table == t) {
                p.table = null;
                p.side = -1;
            }
        for (Player p : t.watchers)
            p.watching = null;
        me.room.tables[t.index] = new Table(me.room, t.index);
        toRoom(me.room, "ClearTable " + t.index);
    }

    static void leaveRoom(Player me) {
        if (me.table != null && me.table.playing)
            clearTable(me, me.table);
        else
            leaveSeat(me);
        if (me.watching != null)
            me.watching.watchers.remove(me);
        me.room.players.remove(me);
        toRoom(me.room, "Left " + me.name);
    }

    static void drop(Player me) {
        if (me.table != null && me.table.playing) {
            me.dropped = true;
            toTable(me.table, me, "RemoveObserver " + me.name);
        } else
            leaveRoom(me);
    }

    static boolean handle(Player me, String word, String rest) {
        Room room = me.room;
        Table t = me.table;
        String[] f = rest.split(" ");
        if (word.equals("Book") || word.equals("SitDown") || word.equals("Leave")) {
            int index = Integer.parseInt(f[0]);
            int side = Integer.parseInt(f[1]);
            Table at = room.tables[index];
            if (at.playing)
                return true;
            if (word.equals("Book") && at.seats[side] == null) {
                leaveSeat(me);
                at.seats[side] = me.name;
                me.table = at;
                me.side = side;
                toRoom(room, "Booked " + index + SEP + side + SEP + me.name + SEP);
            } else if (word.equals("SitDown") && me.name.equals(at.seats[side])) {
                at.seated[side] = true;
                toRoom(room, "SitTable " + index + SEP + side + SEP + me.name + SEP);
                if (at.seated[0] && at.seated[1]) {
                    at.playing = true;
                    at.names[0] = at.seats[0];
                    at.names[1] = at.seats[1];
                    toRoom(room, "MST " + index + SEP + "0" + SEP + index + SEP + "1" + SEP);
                    for (Player p : atTable(at))
                        p.send("Matched " + p.side + SEP + at.names[0] + SEP + at.names[1] + SEP);
                }
            } else if (word.equals("Leave") && me.name.equals(at.seats[side]))
                leaveSeat(me);
        } else if (word.equals("Look")) {
            Table at = room.tables[Integer.parseInt(f[0])];
            if (at.playing && t == null) {
                at.watchers.add(me);
                me.watching = at;
                me.send("OnLook " + gameHeader(at, 1));
                me.send(state(at));
            }
        } else if (word.equals("Stop")) {
            leaveRoom(me);
            return false;
        } else if (word.equals("Quit")) {
            if (t != null && t.playing)
                clearTable(me, t);
            else if (me.watching != null) {
                me.watching.watchers.remove(me);
                me.watching = null;
            }
        } else if (t != null && t.playing)
            game(me, t, word, rest);
        return true;
    }

    static void game(Player me, Table t, String word, String rest) {
        String arg = rest.substring(rest.lastIndexOf(' ') + 1);
        Player opponent = opponent(me);
        if (word.equals("Begin")) {
            t.ready[Integer.parseInt(arg)] = true;
            if (t.ready[0] && t.ready[1])
                t.moves.clear();
            toTable(t, null, "Beginned " + arg);
        } else if (word.equals("SetTime") || word.equals("Regret") || word.equals("Draw")
                || word.equals("QQDM") || word.equals("DM")) {
            if (word.equals("SetTime"))
                t.proposal = rest.substring(0, rest.lastIndexOf(' '));
            if (opponent != null)
                opponent.send(word + "ed " + rest);
        } else if (word.equals("Move")) {
            t.moves.add(rest);
            toTable(t, me, "Moved " + rest);
        } else if (word.equals("GiveUp")) {
            toTable(t, me, "GiveUped " + rest);
            roundOver(t, 2 - Integer.parseInt(arg));
        } else if (word.equals("OverTime")) {
            toTable(t, null, "OverTimeed " + rest);
            roundOver(t, 2 - Integer.parseInt(arg));
        } else if (word.equals("TableChat")) {
            toTable(t, null, "TableChatted " + rest);
        } else if (word.equals("Agree") || word.equals("DisAgree")) {
            toTable(t, me, word + "ed " + rest);
            if (word.equals("Agree")) {
                if (rest.startsWith("SetTime "))
                    t.times = t.proposal;
                else if (rest.startsWith("Regret ")) {
                    int n = Integer.parseInt(rest.substring(rest.indexOf('!') + 1));
                    while (t.moves.size() > n)
                        t.moves.remove(t.moves.size() - 1);
                } else if (rest.startsWith("Draw "))
                    roundOver(t, 0);
                else if (rest.startsWith("DM"))
                    roundOver(t, Integer.parseInt(rest.substring(2, rest.indexOf(' '))));
            }
        }
    }
}
