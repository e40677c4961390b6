// Stand-in for the game's server, which is not rebuilt: a plain HTTP server on 127.0.0.1 that
// answers the client's messages (SyncClient's framing) from what it was sent, keeping accounts and
// their characters in memory while it runs. It answers any URL it is asked for, so the client
// reaches it through Java's HTTP proxy setting in both connection modes.
//
// java -cp target/classes server.GameServer <port> [--version V] [--operator] [passport:password[:nickname] ...]
// Accounts given as arguments are known to it from the start, with their characters; one without a
// nickname has not created its game character yet.
//
// The world's messages. Where the client's code names no answer, a reply carries the request's
// code plus one; the requests marked * have no sender in the game's code, so their codes are this
// stand-in's choice. Positions are in the server's units (GameView.scaleDown of pixels).
//   *528 byte map; short x; short y            (the world screen places its player; every 20 frames)
//    529 byte map; byte n; n x {int id; UTF name; short x; short y; byte look; UTF alliance}
//        (the other players on that map, online in the last 30 s)
//    504/508/544/548 UTF text: team, alliance, world and GM channel chat. Each line reaches the
//        other players of its channel as 505/509/545/549 UTF "<d|m|g|s><sender>|:|<text>" (the GM
//        channel reaches the players named GM)
//    526 byte 0; byte 0 (an item picked up on the map) -> 527 short item (one of the map's FINDS);
//        byte count. Two 526 in one request are a battle's steal: 526 byte 0; byte 0, then 526 byte
//        group; byte level of the monster (its /monster<map>_<group + 1>.evt on the player's map)
//        -> 527 its drop; byte 1
//   *572 byte action (0: the player's team, or into yours; 1: leave); int player id
//    573 byte in team; byte leader; byte n; n x {UTF name; byte map}; UTF text (also to teammates)
//    566 the party (GameView.sendPartyInfo) -> 567 the same layout for the whole team (to teammates)
//   *574 byte action (0: the player's alliance, or into yours, or a new one; 1: leave; 2: ask);
//        int player id
//    575 UTF alliance ("---" none); byte leader; byte n; n x UTF online member; UTF text
//    670 -> 671 int fund (-1: in no alliance)
//    666 int amount / 668 int -amount -> 667 / 669 int fund; int money back; UTF text. Only the
//        leader withdraws, and never more than the fund holds.
//    602 int fee -> 603 byte ok; UTF text          (offering oneself as a mercenary)
//    600 int first -> 601 short n; n x {UTF name; short level; byte job; int fee}
//    604 UTF name -> 605 byte 1 + the mercenary as GameView.loadUnit reads unit 2, or byte 0 +
//        UTF text. When a hired mercenary's player logs in, its hirer gets 605 byte 2.
//   *576 -> 577 the mall: int shop; short n; n x {short item; short count; short price (点券)}
//   *578 int shop; byte n; n x {short item; short count} -> 579 UTF text: the order's price; it
//        never grants 点券, so nothing is bought
// 1002's two shorts after the party are the hero's and the pet's stat points not yet spent.
//
// With --operator, a line on its standard input "<challenged> <challenger>" (two nicknames) pushes
// 646 to the challenged player: a fight with the challenger's hero and pet as the server keeps them.
package server;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public class GameServer implements Runnable {
    static class Account {
        String passport;
        String nickname;
        String password;
        int gender;
        Hero hero;
        // the player's id on the map, its session now, when that last asked and whether it was placed
        int id;
        int session = -1;
        long seen;
        boolean placed;
        Team team;
        Alliance alliance;
        // the party the client sent (566)
        byte[] party;
        // the fee asked as a mercenary (-1: not offered), and who hired it
        int offer = -1;
        Account hiredBy;
    }

    static class Team {
        final List<Account> members = new ArrayList<Account>();
    }

    static class Alliance {
        String name;
        int fund;
        final List<Account> members = new ArrayList<Account>();
    }

    /** The character the server keeps for an account. */
    static class Hero {
        int map = 1;
        int x = 160;
        int y = 128;
        int level = 1;
        int hp = 80;
        int mp = 30;
        int exp;
        int money = 200;
        int job = 5;
        short[] equipment = { 5, 7, -1, -1, -1, -1 };
        byte[] skills = { 1, 2, 0, 0 };
        short[] bagIds = { 0, 2, 11 };
        byte[] bagCounts = { 5, 3, 20 };
        // stat points not yet spent: the hero's and the pet's
        short[] points = { 10, 26 };
        // the pet: its name, level, hp and mp
        String pet = "\u5c0f\u72d7";
        int petLevel = 1;
        int petHp = 80;
        int petMp = 30;
        // quests: the ids done and the ids under way
        List<Short> done = new ArrayList<Short>();
        List<Short> active = new ArrayList<Short>();
    }

    // the mall (576): item, count, price in 点券
    static final short[][] MALL = { { 1, 10, 5 }, { 3, 5, 20 }, { 10, 1, 100 } };
    // what the gathering spots of each map give (527), by map id
    static final short[][] FINDS = { { 0 }, { 0 }, { 0, 2, 4 } };
    final java.util.Random random = new java.util.Random();

    final int port;
    final String version;
    final Map<String, Account> accounts = new HashMap<String, Account>();
    final Map<Integer, Account> sessions = new HashMap<Integer, Account>();
    // session ids are never given twice in one JVM: a client of a server stopped earlier (a test's)
    // goes on asking with its old id, and must not be taken for a player of this one
    static int nextSession = 1000;
    // messages waiting for a session's next request, which carries the reply
    final Map<Integer, java.util.List<byte[]>> waiting = new HashMap<Integer, java.util.List<byte[]>>();
    // the battle reports the client sent (steal 526, player-versus-player end 646), kept in order
    public final java.util.List<String> reports = new java.util.ArrayList<String>();
    ServerSocket socket;
    // the code of the message after the one handled, in the same request (-1: none)
    int nextCode;
    // the session whose steal's second 526 comes next (-1: none)
    int stealing = -1;

    public GameServer(int port, String version) {
        this.port = port;
        this.version = version;
    }

    public static void main(String[] args) throws IOException {
        String version = "1.509";
        GameServer server;
        int port = Integer.parseInt(args[0]);
        boolean operator = false;
        for (int i = 1; i < args.length; i++) {
            if (args[i].equals("--version")) {
                version = args[++i];
            }
            operator |= args[i].equals("--operator");
        }
        server = new GameServer(port, version);
        for (int i = 1; i < args.length; i++) {
            if (args[i].equals("--version")) {
                i++;
            } else if (!args[i].equals("--operator")) {
                String[] parts = args[i].split(":");
                server.addAccount(parts[0], parts[1], parts.length > 2 ? parts[2] : null);
            }
        }
        server.socket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        System.out.println("game server stand-in on 127.0.0.1:" + port);
        if (operator) {
            // only when asked: a server in a shell's background that reads the terminal is stopped
            final GameServer operated = server;
            Thread lines = new Thread("operator") {
                public void run() {
                    java.io.BufferedReader in = new java.io.BufferedReader(new java.io.InputStreamReader(System.in));
                    try {
                        // the end of standard input (closed, or /dev/null) ends this thread, not the server
                        for (String line; (line = in.readLine()) != null;) {
                            System.out.println(operated.command(line));
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            };
            lines.setDaemon(true);
            lines.start();
        }
        server.run();
    }

    /** An operator's line: "<challenged> <challenger>" starts a fight between the two players. */
    public synchronized String command(String line) throws IOException {
        String[] names = line.trim().split("\\s+");
        Account challenger = names.length == 2 ? findByNickname(names[1]) : null;
        if (challenger == null || challenger.hero == null || !sessions.containsValue(findByNickname(names[0]))) {
            return "usage: <challenged> <challenger>, two players' nicknames, the challenged one logged in";
        }
        challenge(names[0], challenger);
        return names[1] + " challenges " + names[0];
    }

    /** An account known from the start; without a nickname it has no game character yet. */
    public synchronized void addAccount(String passport, String password, String nickname) {
        Account account = new Account();
        account.id = accounts.size() + 1;
        account.passport = passport;
        account.password = password;
        account.nickname = nickname;
        account.hero = nickname == null ? null : new Hero();
        accounts.put(passport, account);
    }

    /** Serves on a daemon thread (for a test's own JVM). */
    public void start() throws IOException {
        socket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread thread = new Thread(this, "game server stand-in");
        thread.setDaemon(true);
        thread.start();
    }

    public void stop() throws IOException {
        socket.close();
    }

    public void run() {
        while (!socket.isClosed()) {
            try {
                Socket client = socket.accept();
                try {
                    serve(client);
                } finally {
                    client.close();
                }
            } catch (IOException e) {
                if (!socket.isClosed()) {
                    e.printStackTrace();
                }
            }
        }
    }

    /** One HTTP request: a POST whose body is the client's message block. */
    void serve(Socket client) throws IOException {
        InputStream in = client.getInputStream();
        int length = 0;
        String line;
        while ((line = readLine(in)).length() > 0) {
            if (line.toLowerCase().startsWith("content-length:")) {
                length = Integer.parseInt(line.substring(15).trim());
            }
        }
        byte[] body = new byte[length];
        new DataInputStream(in).readFully(body);
        byte[] reply = answer(body);
        OutputStream out = client.getOutputStream();
        out.write(("HTTP/1.1 200 OK\r\nContent-Type: application/octet-stream\r\nContent-Length: " + reply.length
                + "\r\nConnection: close\r\n\r\n").getBytes("ISO-8859-1"));
        out.write(reply);
        out.flush();
    }

    static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r') {
                line.append((char) c);
            }
        }
        return line.toString();
    }

    /** The reply to a request body: int session, short length, byte count, messages. */
    synchronized byte[] answer(byte[] body) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
        int session = in.readInt();
        in.readShort();
        int count = in.readUnsignedByte();
        Reply reply = new Reply();
        Account asking = sessions.get(Integer.valueOf(session));
        if (asking != null) {
            asking.seen = System.currentTimeMillis();
        }
        int[] codes = new int[count];
        byte[][] bodies = new byte[count][];
        for (int i = 0; i < count; i++) {
            codes[i] = in.readUnsignedShort();
            bodies[i] = new byte[in.readUnsignedShort()];
            in.readFully(bodies[i]);
        }
        // what was queued for the player came first, so it goes first
        java.util.List<byte[]> queued = waiting.remove(Integer.valueOf(session));
        for (int i = 0; queued != null && i < queued.size(); i++) {
            byte[] message = queued.get(i);
            reply.message((message[0] & 0xFF) << 8 | message[1] & 0xFF).write(message, 2, message.length - 2);
        }
        for (int i = 0; i < count; i++) {
            nextCode = i + 1 < count ? codes[i + 1] : -1;
            handle(session, codes[i], new DataInputStream(new ByteArrayInputStream(bodies[i])), reply);
        }
        return reply.bytes();
    }

    void handle(int session, int code, DataInputStream in, Reply reply) throws IOException {
        switch (code) {
            case 520: {
                DataOutputStream out = reply.message(521);
                out.writeByte(2);
                out.writeUTF("\u4e00\u533a");
                out.writeUTF("http://127.0.0.1:" + port + "/");
                out.writeShort(10);
                out.writeShort(100);
                out.writeUTF("\u4e8c\u533a");
                out.writeUTF("http://127.0.0.1:" + port + "/");
                out.writeShort(100);
                out.writeShort(100);
                break;
            }
            case 8: {
                in.readByte();
                String passport = in.readUTF();
                String nickname = in.readUTF();
                String password = in.readUTF();
                int gender = in.readByte();
                if (accounts.containsKey(passport)) {
                    reply.message(45).writeUTF("\u8be5\u5e10\u53f7\u5df2\u88ab\u6ce8\u518c\u3002");
                } else if (findByNickname(nickname) != null) {
                    reply.message(49).writeUTF("\u8be5\u6635\u79f0\u5df2\u88ab\u4f7f\u7528\u3002");
                } else {
                    Account account = new Account();
                    account.id = accounts.size() + 1;
                    account.passport = passport;
                    account.nickname = nickname;
                    account.password = password;
                    account.gender = gender;
                    accounts.put(passport, account);
                    reply.message(9).writeUTF("\u6ce8\u518c\u6210\u529f\uff0c\u8bf7\u767b\u5f55\u3002");
                }
                break;
            }
            case 4: {
                int type = in.readByte();
                String name = in.readUTF();
                String password = in.readUTF();
                Account account = type == 0 ? accounts.get(name) : findByNickname(name);
                if (account == null) {
                    reply.message(45).writeUTF("\u5e10\u53f7\u4e0d\u5b58\u5728\u3002");
                } else if (!account.password.equals(password)) {
                    reply.message(49).writeUTF("\u5bc6\u7801\u9519\u8bef\u3002");
                } else {
                    int id = nextSession++;
                    sessions.values().remove(account);
                    sessions.put(Integer.valueOf(id), account);
                    account.session = id;
                    account.placed = false;
                    if (account.nickname == null) {
                        reply.message(59).writeUTF(account.passport);
                    } else {
                        DataOutputStream out = reply.message(5);
                        out.writeInt(id);
                        out.writeUTF(account.passport);
                        out.writeUTF(account.nickname);
                    }
                }
                break;
            }
            case 684: {
                String passport = in.readUTF();
                String nickname = in.readUTF();
                String password = in.readUTF();
                int gender = in.readByte();
                Account account = accounts.get(passport);
                if (account == null) {
                    reply.message(45).writeUTF("\u5e10\u53f7\u4e0d\u5b58\u5728\u3002");
                } else if (!account.password.equals(password)) {
                    reply.message(49).writeUTF("\u5bc6\u7801\u9519\u8bef\u3002");
                } else if (findByNickname(nickname) != null) {
                    reply.message(49).writeUTF("\u8be5\u6635\u79f0\u5df2\u88ab\u4f7f\u7528\u3002");
                } else {
                    account.nickname = nickname;
                    account.gender = gender;
                    reply.message(685).writeUTF("\u89d2\u8272\u521b\u5efa\u6210\u529f\uff0c\u8bf7\u767b\u5f55\u3002");
                }
                break;
            }
            case 1001: {
                String clientVersion = in.readUTF();
                in.readUTF();
                Account account = sessions.get(Integer.valueOf(session));
                if (!clientVersion.equals(version)) {
                    reply.message(4000);
                } else if (account != null) {
                    if (account.hero == null) {
                        account.hero = new Hero();
                    }
                    // a player who enters the world again is in no team, and its mercenary leaves
                    leaveTeam(account);
                    if (account.hiredBy != null) {
                        push(account.hiredBy, 605, new byte[] { 2 });
                        account.hiredBy = null;
                    }
                    writeCharacter(account, reply.message(1002));
                }
                break;
            }
            case 524: {
                // a quest's state: 1 done, 2 not done, 3 taken on; any action ends it being under way
                Short id = Short.valueOf(in.readShort());
                int action = in.readByte();
                Account account = sessions.get(Integer.valueOf(session));
                if (account != null && account.hero != null) {
                    Hero hero = account.hero;
                    hero.active.remove(id);
                    if (action == 1 && !hero.done.contains(id)) {
                        hero.done.add(id);
                    } else if (action == 2) {
                        hero.done.remove(id);
                    } else if (action == 3 && !hero.done.contains(id)) {
                        hero.active.add(id);
                    }
                }
                break;
            }
            case 526:
            case 646: {
                StringBuilder text = new StringBuilder().append(code);
                byte[] data = new byte[in.available()];
                in.readFully(data);
                for (byte b : data) {
                    text.append(' ').append(b & 0xFF);
                }
                reports.add(text.toString());
                System.out.println("battle report " + text);
                Account account = sessions.get(Integer.valueOf(session));
                if (text.toString().equals("526 0 0") && nextCode != 526) {
                    // an item picked up on the map: one of the finds of the map the player is on (528)
                    short[] finds = FINDS[account == null ? 0 : Math.min(account.hero.map, FINDS.length - 1)];
                    DataOutputStream out = reply.message(527);
                    out.writeShort(finds[random.nextInt(finds.length)]);
                    out.writeByte(1);
                } else if (code == 526 && stealing == session && account != null && data.length == 2) {
                    // the steal: the drop of the monster of that group and level on the player's map
                    int drop = drop(account.hero.map, data[0], data[1]);
                    if (drop >= 0) {
                        DataOutputStream out = reply.message(527);
                        out.writeShort(drop);
                        out.writeByte(1);
                    }
                }
                stealing = text.toString().equals("526 0 0") && nextCode == 526 ? session : -1;
                break;
            }
            default:
                if (sessions.get(Integer.valueOf(session)) != null) {
                    world(sessions.get(Integer.valueOf(session)), code, in, reply);
                }
                break;
        }
    }

    /** The world's messages of a player who has entered it. */
    void world(Account account, int code, DataInputStream in, Reply reply) throws IOException {
        switch (code) {
            case 528: {
                int map = in.readByte();
                boolean moved = account.hero.map != map;
                account.hero.map = map;
                account.hero.x = in.readShort();
                account.hero.y = in.readShort();
                account.placed = true;
                List<Account> near = new ArrayList<Account>();
                for (Account other : accounts.values()) {
                    if (other != account && online(other) && other.hero.map == map) {
                        near.add(other);
                    }
                }
                DataOutputStream out = reply.message(529);
                out.writeByte(map);
                out.writeByte(near.size());
                for (Account other : near) {
                    out.writeInt(other.id);
                    out.writeUTF(other.nickname);
                    out.writeShort(other.hero.x);
                    out.writeShort(other.hero.y);
                    out.writeByte(other.gender);
                    out.writeUTF(other.alliance == null ? "" : other.alliance.name);
                }
                if (moved && account.team != null) {
                    tellTeam(account.team, null);
                }
                break;
            }
            case 504:
            case 508:
            case 544:
            case 548: {
                String text = in.readUTF();
                String tag = code == 504 ? "d" : code == 508 ? "m" : code == 544 ? "g" : "s";
                ByteArrayOutputStream line = new ByteArrayOutputStream();
                new DataOutputStream(line).writeUTF(tag + account.nickname + "|:|" + text);
                for (Account other : accounts.values()) {
                    boolean channel = code == 544 || code == 504 && other.team != null && other.team == account.team
                            || code == 508 && other.alliance != null && other.alliance == account.alliance
                            || code == 548 && "GM".equalsIgnoreCase(other.nickname);
                    if (other != account && channel && online(other)) {
                        push(other, code + 1, line.toByteArray());
                    }
                }
                break;
            }
            case 572: {
                int action = in.readByte();
                Account target = byId(in.readInt());
                Team before = account.team;
                String text = "";
                if (action == 1) {
                    leaveTeam(account);
                } else if (target == null || target == account || !online(target)) {
                    text = "\u627e\u4e0d\u5230\u8fd9\u4e2a\u73a9\u5bb6\u3002";
                } else if (account.team == null && target.team != null) {
                    join(target.team, account);
                } else if (account.team != null && target.team == null && account.team.members.get(0) == account) {
                    join(account.team, target);
                } else if (account.team == null && target.team == null) {
                    join(new Team(), account);
                    join(account.team, target);
                } else {
                    text = "\u4e0d\u80fd\u548c\u5bf9\u65b9\u7ec4\u961f\u3002";
                }
                writeTeam(account, reply.message(573), text);
                if (account.team != null) {
                    tellTeam(account.team, account);
                }
                if (before != null && before != account.team) {
                    tellTeam(before, account);
                }
                break;
            }
            case 566: {
                byte[] party = new byte[in.available()];
                in.readFully(party);
                account.party = party;
                byte[] all = teamParty(account);
                reply.message(567).write(all);
                for (int i = 0; account.team != null && i < account.team.members.size(); i++) {
                    if (account.team.members.get(i) != account) {
                        push(account.team.members.get(i), 567, all);
                    }
                }
                break;
            }
            case 574: {
                int action = in.readByte();
                Account target = byId(in.readInt());
                String text = "";
                Account told = null;
                if (action == 1) {
                    leaveAlliance(account);
                } else if (action == 2) {
                    // the alliance and its members online
                } else if (target == null || target == account || !online(target)) {
                    text = "\u627e\u4e0d\u5230\u8fd9\u4e2a\u73a9\u5bb6\u3002";
                } else if (account.alliance == null && target.alliance != null) {
                    join(target.alliance, account);
                } else if (account.alliance != null && target.alliance == null) {
                    join(account.alliance, target);
                    told = target;
                } else if (account.alliance == null) {
                    // a new alliance, led by the one who asked and named after it
                    Alliance alliance = new Alliance();
                    alliance.name = account.nickname + "\u76df";
                    join(alliance, account);
                    join(alliance, target);
                    told = target;
                } else {
                    text = "\u5bf9\u65b9\u5df2\u6709\u6218\u76df\u3002";
                }
                writeAlliance(account, reply.message(575), text);
                if (told != null) {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    writeAlliance(told, new DataOutputStream(bytes), "");
                    push(told, 575, bytes.toByteArray());
                }
                break;
            }
            case 670:
                reply.message(671).writeInt(account.alliance == null ? -1 : account.alliance.fund);
                break;
            case 666:
            case 668: {
                int amount = in.readInt();
                Alliance alliance = account.alliance;
                DataOutputStream out = reply.message(code + 1);
                if (alliance == null) {
                    // a donation's money, taken before it was sent, goes back
                    out.writeInt(-1);
                    out.writeInt(code == 666 ? amount : 0);
                    out.writeUTF("\u4f60\u8fd8\u6ca1\u6709\u52a0\u5165\u6218\u76df\u3002");
                } else if (code == 666) {
                    alliance.fund += amount;
                    out.writeInt(alliance.fund);
                    out.writeInt(0);
                    out.writeUTF("\u6350\u6b3e" + amount + "\u3002");
                } else if (alliance.members.get(0) != account || -amount > alliance.fund || amount > 0) {
                    out.writeInt(alliance.fund);
                    out.writeInt(0);
                    out.writeUTF(alliance.members.get(0) != account ? "\u53ea\u6709\u76df\u4e3b\u53ef\u4ee5\u53d6\u6b3e\u3002"
                            : "\u6218\u76df\u57fa\u91d1\u4e0d\u8db3\u3002");
                } else {
                    alliance.fund += amount;
                    out.writeInt(alliance.fund);
                    out.writeInt(-amount);
                    out.writeUTF("\u53d6\u6b3e" + -amount + "\u3002");
                }
                break;
            }
            case 602: {
                int fee = in.readInt();
                DataOutputStream out = reply.message(603);
                if (account.offer >= 0) {
                    out.writeByte(0);
                    out.writeUTF("\u4f60\u5df2\u7ecf\u662f\u4f63\u5175\u4e86\u3002");
                } else {
                    account.offer = fee;
                    out.writeByte(1);
                    out.writeUTF("\u4f60\u5df2\u6210\u4e3a\u4f63\u5175\uff0c\u4f63\u91d1" + fee + "\u3002");
                }
                break;
            }
            case 600: {
                int first = in.readInt();
                List<Account> offered = new ArrayList<Account>();
                for (int id = 1; id <= accounts.size(); id++) {
                    Account other = byId(id);
                    if (other != account && other.offer >= 0 && other.hero != null) {
                        offered.add(other);
                    }
                }
                DataOutputStream out = reply.message(601);
                out.writeShort(Math.max(0, offered.size() - first));
                for (int i = first; i < offered.size(); i++) {
                    Hero hero = offered.get(i).hero;
                    out.writeUTF(offered.get(i).nickname);
                    out.writeShort(hero.level);
                    out.writeByte(hero.job);
                    out.writeInt(offered.get(i).offer);
                }
                break;
            }
            case 604: {
                Account merc = findByNickname(in.readUTF());
                DataOutputStream out = reply.message(605);
                if (merc == null || merc.offer < 0 || merc == account) {
                    out.writeByte(0);
                    out.writeUTF("\u8fd9\u540d\u4f63\u5175\u5df2\u7ecf\u4e0d\u5728\u4e86\u3002");
                } else {
                    // the fee goes to the mercenary's player
                    merc.hero.money += merc.offer;
                    merc.offer = -1;
                    merc.hiredBy = account;
                    Hero hero = merc.hero;
                    out.writeByte(1);
                    writeUnit(out, merc.nickname, hero.level, hero.hp, hero.mp, hero.exp, 0, hero.job, merc.gender,
                            hero.map, hero.skills, hero.equipment);
                }
                break;
            }
            case 576: {
                DataOutputStream out = reply.message(577);
                out.writeInt(1);
                out.writeShort(MALL.length);
                for (short[] item : MALL) {
                    out.writeShort(item[0]);
                    out.writeShort(item[1]);
                    out.writeShort(item[2]);
                }
                break;
            }
            case 578: {
                in.readInt();
                int price = 0;
                for (int n = in.readByte(); n > 0; n--) {
                    short item = in.readShort();
                    short count = in.readShort();
                    for (short[] goods : MALL) {
                        price += goods[0] == item ? goods[2] * count : 0;
                    }
                }
                // "needs N 点券: not enough 点券, nothing bought"
                reply.message(579).writeUTF("\u9700\u8981" + price + "\u70b9\u5238\uff0c\u70b9\u5238\u4e0d\u8db3\uff0c\u4e0d\u80fd\u8d2d\u4e70\u3002");
                break;
            }
            default:
                // 534 (keep-alive), 516 (leaving for an update) and the rest: nothing to answer
                break;
        }
    }

    /** A player whose client asked within the last 30 s, after it placed itself on a map. */
    boolean online(Account account) {
        return account.placed && account.hero != null && System.currentTimeMillis() - account.seen < 30000
                && sessions.get(Integer.valueOf(account.session)) == account;
    }

    Account byId(int id) {
        for (Account account : accounts.values()) {
            if (account.id == id) {
                return account;
            }
        }
        return null;
    }

    void join(Team team, Account account) {
        account.team = team;
        team.members.add(account);
    }

    void join(Alliance alliance, Account account) {
        account.alliance = alliance;
        alliance.members.add(account);
    }

    /** Out of its team; a team of one is no team. */
    void leaveTeam(Account account) throws IOException {
        Team team = account.team;
        if (team != null) {
            team.members.remove(account);
            account.team = null;
            if (team.members.size() == 1) {
                team.members.get(0).team = null;
                tellTeam(team, null);
                team.members.clear();
            } else {
                tellTeam(team, null);
            }
        }
    }

    /** Out of its alliance; the next member leads it. */
    void leaveAlliance(Account account) {
        if (account.alliance != null) {
            account.alliance.members.remove(account);
            account.alliance = null;
        }
    }

    /** 573 to the members of the team but one (null: all). */
    void tellTeam(Team team, Account but) throws IOException {
        for (Account member : new ArrayList<Account>(team.members)) {
            if (member != but) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                writeTeam(member, new DataOutputStream(bytes), "");
                push(member, 573, bytes.toByteArray());
            }
        }
    }

    void writeTeam(Account account, DataOutputStream out, String text) throws IOException {
        Team team = account.team;
        out.writeByte(team == null ? 0 : 1);
        out.writeByte(team != null && team.members.get(0) == account ? 1 : 0);
        out.writeByte(team == null ? 0 : team.members.size());
        for (int i = 0; team != null && i < team.members.size(); i++) {
            out.writeUTF(team.members.get(i).nickname);
            out.writeByte(team.members.get(i).hero.map);
        }
        out.writeUTF(text);
    }

    /** The parties (566) of the player's team, or its own alone: byte n, then the records. */
    byte[] teamParty(Account account) {
        List<Account> members = new ArrayList<Account>();
        if (account.team == null) {
            members.add(account);
        } else {
            members.addAll(account.team.members);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int records = 0;
        for (Account member : members) {
            if (member.party != null && member.party.length > 0) {
                records += member.party[0];
                bytes.write(member.party, 1, member.party.length - 1);
            }
        }
        byte[] all = new byte[bytes.size() + 1];
        all[0] = (byte) records;
        System.arraycopy(bytes.toByteArray(), 0, all, 1, bytes.size());
        return all;
    }

    void writeAlliance(Account account, DataOutputStream out, String text) throws IOException {
        Alliance alliance = account.alliance;
        out.writeUTF(alliance == null ? "---" : alliance.name);
        out.writeByte(alliance != null && alliance.members.get(0) == account ? 1 : 0);
        List<String> online = new ArrayList<String>();
        for (int i = 0; alliance != null && i < alliance.members.size(); i++) {
            if (online(alliance.members.get(i)) || alliance.members.get(i) == account) {
                online.add(alliance.members.get(i).nickname);
            }
        }
        out.writeByte(online.size());
        for (String name : online) {
            out.writeUTF(name);
        }
        out.writeUTF(text);
    }

    /** Keeps a message for a player's session, to go with the reply to its next request. */
    synchronized void push(Account account, int code, byte[] data) {
        for (Map.Entry<Integer, Account> session : sessions.entrySet()) {
            if (session.getValue() == account) {
                push(session.getKey().intValue(), code, data);
            }
        }
    }

    void push(int session, int code, byte[] data) {
        java.util.List<byte[]> queued = waiting.get(Integer.valueOf(session));
        if (queued == null) {
            queued = new java.util.ArrayList<byte[]>();
            waiting.put(Integer.valueOf(session), queued);
        }
        byte[] message = new byte[data.length + 2];
        message[0] = (byte) (code >> 8);
        message[1] = (byte) code;
        System.arraycopy(data, 0, message, 2, data.length);
        queued.add(message);
    }

    /** Keeps a message for the session of a player, to go with the reply to its next request. */
    synchronized void push(String nickname, int code, byte[] data) {
        for (Map.Entry<Integer, Account> session : sessions.entrySet()) {
            if (nickname.equals(session.getValue().nickname)) {
                push(session.getKey().intValue(), code, data);
            }
        }
    }

    /**
     * Another player challenges the named one: 646 with the duel's value (the challenger's id) and
     * the challenger's hero and pet (type, name, hp, attack, defence, level and two more bytes each).
     */
    void challenge(String nickname, Account challenger) throws IOException {
        Hero hero = challenger.hero;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(challenger.id);
        writeFighter(out, challenger.gender, challenger.nickname, hero.hp, hero.level);
        writeFighter(out, 0, hero.pet, hero.petHp, hero.petLevel);
        push(nickname, 646, bytes.toByteArray());
    }

    /** One unit of a fight: attack and defence are the ones a unit of its level starts from. */
    static void writeFighter(DataOutputStream out, int type, String name, int hp, int level) throws IOException {
        out.writeByte(type);
        out.writeUTF(name);
        out.writeShort(hp);
        out.writeShort(17 + (level - 1) * (level - 1) / 5 + level * 3);
        out.writeShort(14 + (level - 1) * (level - 1) / 5 + level);
        out.write(new byte[] { (byte) level, 0, 0 });
    }

    /** The drop of the monster of a map's group with that level (-1: none). */
    static int drop(int map, int group, int level) throws IOException {
        InputStream file = GameServer.class.getResourceAsStream("/monster" + map + "_" + (group + 1) + ".evt");
        if (file == null) {
            return -1;
        }
        DataInputStream in = new DataInputStream(file);
        in.readUTF();
        // place, hp, attack, defence, speed, experience, money and sprite come before the level
        in.skipBytes(16);
        boolean same = in.readByte() == level;
        // type, range and delay, then the drop
        in.skipBytes(3);
        int drop = in.readByte();
        in.close();
        return same ? drop : -1;
    }

    Account findByNickname(String nickname) {
        for (Account account : accounts.values()) {
            if (nickname.equals(account.nickname)) {
                return account;
            }
        }
        return null;
    }

    /** Reply 1002: the account's character, as GameScreen.receiveData and GameView.loadUnit read it. */
    void writeCharacter(Account account, DataOutputStream out) throws IOException {
        Hero hero = account.hero;
        out.writeShort(1);
        out.writeByte(1);
        out.writeShort(0);
        out.writeByte(hero.map);
        out.writeShort(hero.x);
        out.writeShort(hero.y);
        out.writeInt(0);
        writeUnit(out, account.nickname, hero.level, hero.hp, hero.mp, hero.exp, hero.money, hero.job, account.gender,
                hero.map, hero.skills, hero.equipment);
        out.writeShort(hero.bagIds.length);
        for (int i = 0; i < hero.bagIds.length; i++) {
            out.writeShort(hero.bagIds[i]);
            out.writeByte(hero.bagCounts[i]);
        }
        byte[] avatar = blankPng(36, 36);
        out.writeShort(avatar.length);
        out.write(avatar);
        out.writeShort(hero.done.size());
        for (Short id : hero.done) {
            out.writeShort(id.shortValue());
        }
        // the quests under way, each as its header in /quest.dat
        Map<Short, byte[]> quests = quests();
        out.writeShort(hero.active.size());
        for (Short id : hero.active) {
            byte[] header = quests.get(id);
            out.writeShort(header.length);
            out.write(header);
        }
        // party: the pet as member 1
        out.writeByte(1);
        out.writeByte(1);
        out.writeUTF(hero.pet);
        writeUnit(out, null, hero.petLevel, hero.petHp, hero.petMp, 0, 0, 7, 0, hero.map, new byte[] { 3, 0, 0, 0 },
                new short[] { -1, -1, -1, -1, -1, -1 });
        for (int i = 0; i < 4; i++) {
            out.writeShort(0);
        }
        out.write(new byte[] { 2, 5, 5, 5, 5, 5, 5 });
        out.writeInt(0);
        out.writeInt(0);
        out.writeShort(hero.points[0]);
        out.writeShort(hero.points[1]);
        out.writeByte(0);
        out.writeByte(0);
    }

    /** The quest headers of the game's /quest.dat, by id (bytes 5-6 of a header). */
    static Map<Short, byte[]> quests() throws IOException {
        Map<Short, byte[]> quests = new HashMap<Short, byte[]>();
        InputStream file = GameServer.class.getResourceAsStream("/quest.dat");
        if (file == null) {
            return quests;
        }
        DataInputStream in = new DataInputStream(file);
        for (int n = in.readShort(); n > 0; n--) {
            byte[] header = new byte[in.readShort()];
            in.readFully(header);
            in.readUTF();
            quests.put(Short.valueOf((short) ((header[5] & 0xFF) << 8 | header[6] & 0xFF)), header);
        }
        in.close();
        return quests;
    }

    /** One unit as GameView.loadUnit reads it; a null name is the pet's, which carries none. */
    static void writeUnit(DataOutputStream out, String name, int level, int hp, int mp, int exp, int money, int job,
            int portrait, int map, byte[] skills, short[] equipment) throws IOException {
        if (name != null) {
            out.writeUTF(name);
        }
        out.writeByte(level);
        out.writeShort(hp);
        out.writeShort(hp);
        out.writeShort(mp);
        out.writeShort(mp);
        out.writeInt(exp);
        out.writeByte(money);
        out.writeByte(job);
        out.writeByte(portrait);
        out.writeShort(0);
        out.writeShort(0);
        // the map (low byte, layer 0 above it), then the four skills packed low byte first
        out.writeShort(map);
        out.writeInt((skills[0] & 0xFF) | (skills[1] & 0xFF) << 8 | (skills[2] & 0xFF) << 16 | skills[3] << 24);
        out.writeLong(0);
        for (int i = 0; i < 6; i++) {
            out.writeShort(equipment[i]);
        }
    }

    /** A blank (transparent) PNG image. */
    static byte[] blankPng(int width, int height) throws IOException {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(png);
        out.write(new byte[] { -119, 80, 78, 71, 13, 10, 26, 10 });
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream h = new DataOutputStream(header);
        h.writeInt(width);
        h.writeInt(height);
        h.write(new byte[] { 8, 6, 0, 0, 0 });
        chunk(out, "IHDR", header.toByteArray());
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        DeflaterOutputStream deflate = new DeflaterOutputStream(pixels);
        deflate.write(new byte[height * (1 + width * 4)]);
        deflate.close();
        chunk(out, "IDAT", pixels.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return png.toByteArray();
    }

    static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
        byte[] name = type.getBytes("ISO-8859-1");
        out.writeInt(data.length);
        out.write(name);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(data);
        out.writeInt((int) crc.getValue());
    }

    /** The messages of one reply: unsigned short length, byte count, then code, length, data each. */
    static class Reply {
        final ByteArrayOutputStream[] bodies = new ByteArrayOutputStream[127];
        final int[] codes = new int[127];
        int count;

        DataOutputStream message(int code) {
            codes[count] = code;
            bodies[count] = new ByteArrayOutputStream();
            return new DataOutputStream(bodies[count++]);
        }

        byte[] bytes() throws IOException {
            ByteArrayOutputStream block = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(block);
            out.writeByte(count);
            for (int i = 0; i < count; i++) {
                out.writeShort(codes[i]);
                out.writeShort(bodies[i].size());
                out.write(bodies[i].toByteArray());
            }
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            DataOutputStream framed = new DataOutputStream(reply);
            framed.writeShort(block.size());
            framed.write(block.toByteArray());
            return reply.toByteArray();
        }
    }
}
