// Stand-in for the game's server, which is not rebuilt: a plain HTTP server on 127.0.0.1 that
// answers the client's messages (SyncClient's framing) from what it was sent, keeping accounts and
// their characters in memory while it runs. It answers any URL it is asked for, so the client
// reaches it through Java's HTTP proxy setting in both connection modes.
//
// java -cp target/classes server.GameServer <port> [--version V] [passport:password[:nickname] ...]
// Accounts given as arguments are known to it from the start; one without a nickname has not
// created its game character yet.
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
        // quests: the ids done and the ids under way
        List<Short> done = new ArrayList<Short>();
        List<Short> active = new ArrayList<Short>();
    }

    final int port;
    final String version;
    final Map<String, Account> accounts = new HashMap<String, Account>();
    final Map<Integer, Account> sessions = new HashMap<Integer, Account>();
    int nextSession = 1000;
    // messages waiting for a session's next request, which carries the reply
    final Map<Integer, java.util.List<byte[]>> waiting = new HashMap<Integer, java.util.List<byte[]>>();
    // the battle reports the client sent (steal 526, player-versus-player end 646), kept in order
    public final java.util.List<String> reports = new java.util.ArrayList<String>();
    ServerSocket socket;

    public GameServer(int port, String version) {
        this.port = port;
        this.version = version;
    }

    public static void main(String[] args) throws IOException {
        String version = "1.509";
        GameServer server;
        int port = Integer.parseInt(args[0]);
        for (int i = 1; i < args.length; i++) {
            if (args[i].equals("--version")) {
                version = args[++i];
            }
        }
        server = new GameServer(port, version);
        for (int i = 1; i < args.length; i++) {
            if (args[i].equals("--version")) {
                i++;
            } else {
                String[] parts = args[i].split(":");
                server.addAccount(parts[0], parts[1], parts.length > 2 ? parts[2] : null);
            }
        }
        server.socket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        System.out.println("game server stand-in on 127.0.0.1:" + port);
        server.run();
    }

    /** An account known from the start; without a nickname it has no game character yet. */
    public synchronized void addAccount(String passport, String password, String nickname) {
        Account account = new Account();
        account.passport = passport;
        account.password = password;
        account.nickname = nickname;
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
        for (int i = 0; i < count; i++) {
            int code = in.readUnsignedShort();
            byte[] data = new byte[in.readUnsignedShort()];
            in.readFully(data);
            handle(session, code, new DataInputStream(new ByteArrayInputStream(data)), reply);
        }
        java.util.List<byte[]> queued = waiting.remove(Integer.valueOf(session));
        for (int i = 0; queued != null && i < queued.size(); i++) {
            byte[] message = queued.get(i);
            reply.message((message[0] & 0xFF) << 8 | message[1] & 0xFF).write(message, 2, message.length - 2);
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
                    sessions.put(Integer.valueOf(id), account);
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
                in.readUTF();
                int gender = in.readByte();
                Account account = accounts.get(passport);
                if (account == null) {
                    reply.message(45).writeUTF("\u5e10\u53f7\u4e0d\u5b58\u5728\u3002");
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
                for (int b; (b = in.read()) != -1;) {
                    text.append(' ').append(b);
                }
                reports.add(text.toString());
                System.out.println("battle report " + text);
                break;
            }
            default:
                // 534 (keep-alive), 516 (leaving for an update) and the rest: nothing to answer
                break;
        }
    }

    /** Keeps a message for the session of a player, to go with the reply to its next request. */
    synchronized void push(String nickname, int code, byte[] data) {
        for (Map.Entry<Integer, Account> session : sessions.entrySet()) {
            if (nickname.equals(session.getValue().nickname)) {
                java.util.List<byte[]> queued = waiting.get(session.getKey());
                if (queued == null) {
                    queued = new java.util.ArrayList<byte[]>();
                    waiting.put(session.getKey(), queued);
                }
                byte[] message = new byte[data.length + 2];
                message[0] = (byte) (code >> 8);
                message[1] = (byte) code;
                System.arraycopy(data, 0, message, 2, data.length);
                queued.add(message);
            }
        }
    }

    /**
     * Another player challenges the named one: 646 with the duel's value and the challenger's two
     * units (type, name, hp, attack, defence, level and two more bytes each).
     */
    public void challenge(String nickname, String challenger, int value) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(value);
        out.writeByte(0);
        out.writeUTF(challenger);
        out.write(new byte[] { 0, 70, 0, 10, 0, 4, 1, 0, 0 });
        out.writeByte(1);
        out.writeUTF(challenger + "\u7684\u5ba0\u7269");
        out.write(new byte[] { 0, 50, 0, 8, 0, 3, 1, 0, 0 });
        push(nickname, 646, bytes.toByteArray());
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
        out.writeUTF("\u5c0f\u72d7");
        writeUnit(out, null, 1, 80, 30, 0, 0, 7, 0, hero.map, new byte[] { 3, 0, 0, 0 },
                new short[] { -1, -1, -1, -1, -1, -1 });
        for (int i = 0; i < 4; i++) {
            out.writeShort(0);
        }
        out.write(new byte[] { 2, 5, 5, 5, 5, 5, 5 });
        out.writeInt(0);
        out.writeInt(0);
        out.writeShort(0);
        out.writeShort(0);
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
