/*
 * Covers the world features that go through the server with a second player: chat channels, seeing
 * each other walk, teams, alliances and their fund, mercenaries. It also covers stat points, finds
 * on the field and the mall. The hero's client runs in the emulator, while Peer posts requests
 * straight to the GameServer over HTTP and keeps each message of the reply. Each request is a
 * session int followed by one framed message. Peer's received list grows across sends and last
 * searches it from the end, so a check reads the newest reply with that code. await clears the
 * list and then polls with code 534. The helpers drive menus by keys and wait on screen fields
 * read by name.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import server.GameServer;

/**
 * The world's jobs that go through the server, with a second player: a client written here that
 * speaks SyncClient's framing to the stand-in (the account GM, id 3 on the server; 游侠 is id 1).
 */
public class WorldServerTest {
    /**
     * The hero's player id, written into the team and alliance requests and compared against the
     * player data in 529.
     */
    private static final int HERO_ID = 1;
    // the objects of 卡姆村 that scripts open these screens from (column, row)
    private static final int[] FUND_BOX = { 24, 20 }, MERC_FLAG = { 26, 20 }, POINT_STONE = { 2, 20 };

    private GameServer server;
    private Emulator game;
    /**
     * Logs in after the hero's client has started, using the port in the http.proxyPort property,
     * so both players are on the server when a test begins.
     */
    private Peer peer;

    @Before
    public void logIn() throws Exception {
        server = Emulator.startServer("1.509");
        // The peer's account is added before the hero's client starts.
        server.addAccount("keeper", "secret3", "GM");
        game = Emulator.startInWorld();
        peer = new Peer(Integer.parseInt(System.getProperty("http.proxyPort")));
        peer.logIn("GM", "secret3");
    }

    @After
    public void stop() throws Exception {
        game.stop();
        server.stop();
    }

    /** The second player, talking to the stand-in as the game's client does. */
    static final class Peer {
        final int port;
        /**
         * Stays -1 until logIn reads the session from message 5; every request starts with it.
         */
        int session = -1;
        /**
         * Each reply message as {code, data} in the order it arrived; only await clears it.
         */
        final List<Object[]> received = new ArrayList<Object[]>();

        Peer(int port) {
            this.port = port;
        }

        void logIn(String nickname, String password) throws IOException {
            // Message 4 is the login: a byte 1, then the nickname and password written with
            // writeUTF.
            send(4, out -> {
                out.writeByte(1);
                out.writeUTF(nickname);
                out.writeUTF(password);
            });
            // The session is the first int of the newest message 5; without one, last returns null
            // and building the stream fails.
            session = new DataInputStream(new java.io.ByteArrayInputStream(last(5))).readInt();
            // 1001 then sends the version and nickname under the new session.
            send(1001, out -> {
                out.writeUTF("1.509");
                out.writeUTF(nickname);
            });
        }

        /**
         * Writes one message's data; send takes null for an empty body.
         */
        interface Body {
            void write(DataOutputStream out) throws IOException;
        }

        /** One request with one message; the reply's messages are kept in received. */
        void send(int code, Body body) throws IOException {
            // The data is built first because its size goes into two headers.
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            if (body != null) {
                body.write(new DataOutputStream(data));
            }
            ByteArrayOutputStream request = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(request);
            out.writeInt(session);
            // The frame length counts the count byte (1), the code and size shorts (4) and the
            // data; a 6-byte body gives 11.
            out.writeShort(1 + 4 + data.size());
            // Exactly one message per request.
            out.writeByte(1);
            out.writeShort(code);
            out.writeShort(data.size());
            out.write(data.toByteArray());
            HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/").openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            try (OutputStream stream = connection.getOutputStream()) {
                stream.write(request.toByteArray());
            }
            try (InputStream stream = connection.getInputStream()) {
                DataInputStream in = new DataInputStream(stream);
                // The reply starts with an unsigned short that is skipped, then a count byte and
                // that many triples of code, length and data.
                in.readUnsignedShort();
                int count = in.readByte();
                for (int i = 0; i < count; i++) {
                    int replyCode = in.readUnsignedShort();
                    byte[] reply = new byte[in.readUnsignedShort()];
                    in.readFully(reply);
                    received.add(new Object[] { replyCode, reply });
                }
            }
        }

        /** The data of the last message with the code, or null. */
        byte[] last(int code) {
            // Searched from the end, so the newest message with the code wins.
            for (int i = received.size() - 1; i >= 0; i--) {
                if ((Integer) received.get(i)[0] == code) {
                    return (byte[]) received.get(i)[1];
                }
            }
            return null;
        }

        /** Places itself on 卡姆村 (server units, 2/3 of pixels). */
        void place(int x, int y) throws IOException {
            // 528 places the peer with a byte 1 and x, y; its reply carries 529, the players the
            // server sees near it.
            send(528, out -> {
                out.writeByte(1);
                out.writeShort(x);
                out.writeShort(y);
            });
        }

        /** Asks the server until a message with the code arrives; its data. */
        byte[] await(int code) throws IOException {
            // Cleared so that only the replies to these polls count, not older messages with the
            // same code.
            received.clear();
            // Up to 40 polls 250 ms apart, about ten seconds, before the test fails.
            for (int i = 0; i < 40; i++) {
                // 534 with no body asks for whatever messages are waiting on the server.
                send(534, null);
                if (last(code) != null) {
                    return last(code);
                }
                Emulator.sleep(250);
            }
            throw new AssertionError("no message " + code);
        }
    }

    private static String utf(byte[] data) throws IOException {
        // The data's first string, as written with writeUTF.
        return new DataInputStream(new java.io.ByteArrayInputStream(data)).readUTF();
    }

    private Object world() {
        return game.screen();
    }

    private int value(Object target, String field) {
        return Emulator.getInt(target, field);
    }

    /** Writes a chat line into the text box that is open and sends it. */
    private void say(String text) {
        // The text is set only once the TextBox is displayed; the send command then closes it, and
        // the wait for the map keeps the next key press off the box.
        game.waitFor("the chat text box", () -> game.displayed() instanceof javax.microedition.lcdui.TextBox);
        ((javax.microedition.lcdui.TextBox) Emulator.get(world(), "chatBox")).setString(text);
        game.command("chatBox", "sendCommand");
        game.waitFor("the map", () -> !(game.displayed() instanceof javax.microedition.lcdui.TextBox));
    }

    /** The peer stands near the hero, and the hero's client shows it. */
    private void peerNearby() throws IOException {
        // Server units 160, 96 show as 240, 144 on the hero's map (times 3/2), as
        // playersOnOneMapSeeEachOtherWalk checks.
        peer.place(160, 96);
        // An npcCount of 1 means the client now lists the peer as its only other player.
        game.waitFor("the other player on the map", () -> value(world(), "npcCount") == 1);
    }

    /** 附近玩家, the other player, then an entry of its popup: 0 组队, 1 入盟. */
    private void actOnPeer(int entry) {
        // Menu 2, entry 0 opens 35, the nearby list; FIRE on its only entry opens the popup in 17,
        // with target 3, the peer's id.
        game.openMenu(2, 0);
        assertEquals(35, game.state());
        game.press(Emulator.FIRE);
        assertEquals(17, game.state());
        assertEquals(3, value(world(), "selectedTarget"));
        for (int i = 0; i < entry; i++) {
            game.press(Emulator.DOWN);
        }
        game.press(Emulator.FIRE);
        assertEquals(0, game.state());
    }

    /** Stands the hero on the tile below a town object, facing it, and searches it. */
    private void useObject(int[] tile) {
        // x is the column times 24, and y lands halfway into the row below ((row + 1) * 24 - 12);
        // for FUND_BOX {24, 20} that is 576, 492; direction 0 faces the object.
        Emulator.call(game.player(0), "setPosition", (short) (tile[0] * 24), (short) ((tile[1] + 1) * 24 - 12));
        Emulator.set(game.player(0), "direction", (byte) 0);
        // The pause lets the new position and facing take effect before FIRE searches.
        Emulator.sleep(300);
        game.press(Emulator.FIRE);
    }

    private void pressUntil(int key, String what, java.util.function.BooleanSupplier condition) {
        // A press followed by a wait, for steps whose result shows up only after the key has been
        // handled.
        game.press(key);
        game.waitFor(what, condition);
    }

    @Test
    public void chatLinesReachTheOtherPlayersOfEachChannel() throws IOException {
        // the peer sees the hero on the map once the hero's client has placed it there (528)
        for (int i = 0; i < 40 && (peer.last(529) == null || peer.last(529)[1] == 0); i++) {
            Emulator.sleep(250);
            peer.place(160, 96);
        }
        // the peer teams up and founds an alliance with the hero
        peer.send(572, out -> {
            // Both requests take a byte 0 and the hero's id; the client shows the team as inTeam
            // and the alliance as a label that begins with the peer's name.
            out.writeByte(0);
            out.writeInt(HERO_ID);
        });
        peer.send(574, out -> {
            out.writeByte(0);
            out.writeInt(HERO_ID);
        });
        game.waitFor("the team and the alliance", () -> (Boolean) Emulator.get(game.player(0), "inTeam")
                && Emulator.get(game.player(0), "label").equals("GM\u76df"));

        // Each channel reaches the peer as one string: a one-letter channel prefix, the sender, a
        // separator and the text, coming as 545, 509, 505 or 549 by channel.
        game.openMenu(3, 0);
        say("\u5927\u5bb6\u597d");
        assertEquals("g\u6e38\u4fa0|:|\u5927\u5bb6\u597d", utf(peer.await(545)));
        game.openMenu(3, 1);
        say("\u76df\u53cb\u597d");
        assertEquals("m\u6e38\u4fa0|:|\u76df\u53cb\u597d", utf(peer.await(509)));
        // This time the team channel is reached through the second entry of state 26 rather than a
        // menu.
        game.press(Emulator.RIGHT_SOFT);
        assertEquals(26, game.state());
        game.press(Emulator.DOWN);
        game.press(Emulator.FIRE);
        say("\u961f\u53cb\u597d");
        assertEquals("d\u6e38\u4fa0|:|\u961f\u53cb\u597d", utf(peer.await(505)));
        game.openMenu(5, 1);
        say("\u6709\u95ee\u9898");
        assertEquals("s\u6e38\u4fa0|:|\u6709\u95ee\u9898", utf(peer.await(549)));

        for (int code : new int[] { 544, 504, 508 }) {
            // The peer sends on 544, 504 and 508, and each line lands in messageList tagged by its
            // channel with the sender GM.
            peer.send(code, out -> out.writeUTF("\u4f60\u597d" + code));
        }
        java.util.Vector<?> lines = (java.util.Vector<?>) Emulator.get(world(), "messageList");
        game.waitFor("the peer's lines", () -> lines.contains("[\u516c]GM:\u4f60\u597d544")
                && lines.contains("[\u961f]GM:\u4f60\u597d504") && lines.contains("[\u76df]GM:\u4f60\u597d508"));
        // The hero's own public line is in the list as well.
        assertTrue(lines.contains("[\u516c]\u6e38\u4fa0:\u5927\u5bb6\u597d"));
    }

    @Test
    public void playersOnOneMapSeeEachOtherWalk() throws IOException {
        peerNearby();
        Object world = world();
        // The peer's server position 160, 96 shows as 240, 144.
        assertEquals("GM", ((String[]) Emulator.get(world, "npcNames"))[0]);
        assertEquals(240, ((short[]) Emulator.get(world, "npcX"))[0]);
        assertEquals(144, ((short[]) Emulator.get(world, "npcY"))[0]);
        peer.place(176, 96);
        // Moving to 176 shows as 264 (176 * 3/2), and the facing byte turns to 6.
        game.waitFor("the other player to walk there", () -> ((short[]) Emulator.get(world, "npcX"))[0] == 264);
        // it walked toward +x
        assertEquals(6, ((byte[]) Emulator.get(world, "facing"))[0]);

        // one step of the hero (two tiles) reaches the peer with its next answer
        game.press(Emulator.RIGHT);
        // posX 288 is 192 in server units, the x the peer expects below; the hero's state must
        // also be back at 0 so the step is complete.
        game.waitFor("the hero's step", () -> value(game.player(0), "posX") == 288 && value(game.player(0), "state") == 0);
        for (int i = 0; i < 40; i++) {
            peer.place(176, 96);
            DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(peer.last(529)));
            // In 529 a byte is skipped, then the count, and for the first player its id, name and
            // x, y shorts; only the first listed player is checked.
            in.readByte();
            if (in.readByte() == 1 && in.readInt() == HERO_ID && in.readUTF().equals("\u6e38\u4fa0") && in.readShort() == 192) {
                assertEquals(128, in.readShort());
                return;
            }
            Emulator.sleep(250);
        }
        throw new AssertionError("the peer did not see the hero walk");
    }

    @Test
    public void aTeamIsFormedWithAPlayerNearby() throws IOException {
        peerNearby();
        actOnPeer(0);
        game.waitFor("the team", () -> (Boolean) Emulator.get(game.player(0), "inTeam"));
        assertTrue((Boolean) Emulator.get(game.player(0), "isTeamLeader"));
        // The team data the peer receives in 573 starts with the bytes 1, 0, 2 and then the hero's
        // name.
        DataInputStream team = new DataInputStream(new java.io.ByteArrayInputStream(peer.await(573)));
        assertEquals(1, team.readByte());
        assertEquals(0, team.readByte());
        assertEquals(2, team.readByte());
        assertEquals("\u6e38\u4fa0", team.readUTF());
        // the hero's party (566) came back as the team's (567)
        game.waitFor("the party information", () -> teamList()[0].contains(" Lv."));
        // The peer's own party makes the list three rows: two for the hero's side, shown at Lv.1,
        // and the peer at Lv.3.
        peerParty();
        game.waitFor("the team's parties", () -> teamList().length == 3);

        // Menu 2, entry 1 opens -5; its fourth entry (three DOWNs) opens 31, the team list, and
        // RIGHT_SOFT returns to -5.
        game.openMenu(2, 1);
        assertEquals(-5, game.state());
        for (int i = 0; i < 3; i++) {
            game.press(Emulator.DOWN);
        }
        game.press(Emulator.FIRE);
        assertEquals(31, game.state());
        String[] list = teamList();
        assertEquals("\u6e38\u4fa0 Lv.1 \u8d22\u5b9d\u730e\u4eba", list[0]);
        assertEquals("\u6e38\u4fa0 Lv.1 \u5e7c\u4f53", list[1]);
        assertEquals("GM Lv.3 \u8d22\u5b9d\u730e\u4eba", list[2]);
        game.press(Emulator.RIGHT_SOFT);
        assertEquals(-5, game.state());
    }

    /** From the fund box: 0 donate or 1 withdraw, the amount typed digit by digit (tens, ones). */
    private String[] teamList() {
        // Read again on each call, so the waits always see the world screen's current array.
        return (String[]) Emulator.get(world(), "teamList");
    }

    /** The peer's party (566): itself, job 5 at level 3. */
    private void peerParty() throws IOException {
        // The 566 data holds a count of 1, the name, job and level packed into one short (5 | 3 <<
        // 8 = 773, job in the low byte), then an int and a long of zeros.
        peer.send(566, out -> {
            out.writeByte(1);
            out.writeUTF("GM");
            out.writeShort(5 | 3 << 8);
            out.writeInt(0);
            out.writeLong(0);
        });
    }

    @Test
    public void theInvitedPlayersTeamListHasEveryParty() throws IOException {
        peerNearby();
        peer.send(572, out -> {
            out.writeByte(0);
            out.writeInt(HERO_ID);
        });
        game.waitFor("the team", () -> (Boolean) Emulator.get(game.player(0), "inTeam"));
        // the inviter's party goes out before the hero's, and its 567 waits for the hero's client
        peerParty();
        peer.await(567);
        game.waitFor("the team's parties", () -> teamList().length == 3);
        // The pause gives any later update time to change the list before it is checked at three
        // once more.
        Emulator.sleep(300);
        assertEquals(3, teamList().length);
    }

    /**
     * FIRE on -31 reaches -33, and another FIRE starts the amount: DOWNs set the ones digit, LEFT
     * moves to the tens, and more DOWNs set that digit; for 50 that is no ones and five tens.
     */
    private void fundAmount(int choice, int tens, int ones) {
        useObject(FUND_BOX);
        game.waitFor("the fund's choice", () -> game.state() == -31);
        if (choice == 1) {
            game.press(Emulator.DOWN);
        }
        pressUntil(Emulator.FIRE, "the fund", () -> game.state() == -33);
        game.press(Emulator.FIRE);
        for (int i = 0; i < ones; i++) {
            game.press(Emulator.DOWN);
        }
        game.press(Emulator.LEFT);
        for (int i = 0; i < tens; i++) {
            game.press(Emulator.DOWN);
        }
    }

    private void confirmAmount(String answer) {
        // FIRE ends the entry, LEFT_SOFT asks for confirmation in -34, and FIRE sends it; the
        // answer is the result text of 107.
        game.press(Emulator.FIRE);
        game.press(Emulator.LEFT_SOFT);
        assertEquals(-34, game.state());
        pressUntil(Emulator.FIRE, answer, () -> game.state() == 107 && answer.equals(Emulator.get(world(), "resultText")));
        game.press(Emulator.FIRE);
    }

    private int fund() {
        return value(world(), "allianceFund");
    }

    @Test
    public void theAllianceFundTakesDonationsAndWithdrawals() throws IOException {
        peerNearby();
        actOnPeer(1);
        game.waitFor("the alliance", () -> Emulator.get(game.player(0), "label").equals("\u6e38\u4fa0\u76df"));
        assertTrue((Boolean) Emulator.get(game.player(0), "isLeader"));

        // Donating 50 out of 200 leaves money 150 and a fund of 50; withdrawing 20 leaves 30 and
        // 170, with the client's limit at 50, the size of the fund.
        fundAmount(0, 5, 0);
        confirmAmount("\u6350\u6b3e50\u3002");
        assertEquals(50, fund());
        assertEquals(150, value(game.player(0), "money"));

        fundAmount(1, 2, 0);
        assertEquals(50, value(world(), "amountLimit"));
        confirmAmount("\u53d6\u6b3e20\u3002");
        assertEquals(30, fund());
        assertEquals(170, value(game.player(0), "money"));

        // more than the fund holds, past the client's own limit, is refused
        fundAmount(1, 4, 0);
        // The limit is raised by hand so the 40 reaches the server, which refuses it because the
        // fund holds only 30.
        Emulator.set(world(), "amountLimit", 1000);
        confirmAmount("\u6218\u76df\u57fa\u91d1\u4e0d\u8db3\u3002");
        assertEquals(30, fund());
        assertEquals(170, value(game.player(0), "money"));
    }

    /** The mercenary flag's page, and its choice: 0 成为佣兵, 1 雇佣佣兵. */
    private void hirePage(int choice) {
        useObject(MERC_FLAG);
        // The flag opens 36 with hireState 5, and FIRE shows the two choices in 6.
        game.waitFor("the hire page", () -> game.state() == 36 && value(world(), "hireState") == 5);
        pressUntil(Emulator.FIRE, "the choice", () -> value(world(), "hireState") == 6);
        if (choice == 1) {
            game.press(Emulator.DOWN);
        }
        game.press(Emulator.FIRE);
    }

    @Test
    public void aMercenaryIsOfferedAndHiredForItsFee() throws IOException {
        hirePage(0);
        game.waitFor("the price page", () -> value(world(), "hireState") == 10);
        // the price 1000 as it stands: the deposit is a tenth
        pressUntil(Emulator.FIRE, "the server's answer", () -> value(world(), "hireState") == 13);
        // The deposit, a tenth of 1000, brings money from 200 down to 100.
        assertEquals(100, value(game.player(0), "money"));
        // the other player's list shows the offer: name, level, job, fee
        peer.send(600, out -> out.writeInt(0));
        DataInputStream offers = new DataInputStream(new java.io.ByteArrayInputStream(peer.last(601)));
        assertEquals(1, offers.readShort());
        assertEquals("\u6e38\u4fa0", offers.readUTF());
        offers.skipBytes(3);
        assertEquals(1000, offers.readInt());
        pressUntil(Emulator.FIRE, "the question", () -> value(world(), "hireState") == 15);
        // DOWN picks the second answer at 15, which leads back to the map.
        game.press(Emulator.DOWN);
        pressUntil(Emulator.FIRE, "the map", () -> game.state() == 0);

        // The 60 sent here is what hiring the peer costs below: money goes from 100 to 40.
        peer.send(602, out -> out.writeInt(60));
        hirePage(1);
        game.waitFor("the list", () -> value(world(), "hireState") == 32);
        assertEquals(1, value(world(), "listSize"));
        assertEquals("GM", ((String[]) Emulator.get(world(), "mercNames"))[0]);
        pressUntil(Emulator.FIRE, "the mercenary", () -> value(world(), "hireState") == 35);
        // The mercenary takes player slot 2.
        assertTrue((Boolean) Emulator.get(game.player(2), "isActive"));
        assertEquals("GM", Emulator.get(game.player(2), "name"));
        assertEquals(40, value(game.player(0), "money"));
        pressUntil(Emulator.FIRE, "the map", () -> game.state() == 0);

        // the mercenary's player comes online: it leaves the party
        peer.logIn("GM", "secret3");
        // Logging the peer in again makes the client show hireState 80 and end slot 2.
        game.waitFor("the mercenary leaving", () -> game.state() == 36 && value(world(), "hireState") == 80);
        game.press(Emulator.FIRE);
        game.waitFor("the map", () -> game.state() == 0);
        assertFalse((Boolean) Emulator.get(game.player(2), "isActive"));
    }

    @Test
    public void statPointsAreSpentOnTheHeroAndThePet() {
        Object hero = game.player(0);
        Object pet = game.player(1);
        int heroHp = ((Number) Emulator.call(hero, "maxHp")).intValue();
        int hp = value(hero, "hp"), mp = value(hero, "mp");
        // The pet's hp and mp are kept as gaps below their maxima, so the last checks hold
        // whatever the maxima become.
        int petHp = value(pet, "hp") - ((Number) Emulator.call(pet, "maxHp")).intValue();
        int petMp = value(pet, "mp") - ((Number) Emulator.call(pet, "maxMp")).intValue();
        useObject(POINT_STONE);
        // The stone opens 40 with the hero's rows in statState 20 and 10 points to spend.
        game.waitFor("the hero's points", () -> game.state() == 40 && value(world(), "statState") == 20);
        assertEquals(10, value(world(), "remainingPoints"));
        pressUntil(Emulator.FIRE, "a digit", () -> value(world(), "statState") == 21);
        // LEFT moves to the tens digit, so one UP spends all ten points.
        pressUntil(Emulator.LEFT, "the tens", () -> value(world(), "statDigit") == 1);
        pressUntil(Emulator.UP, "ten points spent", () -> value(world(), "remainingPoints") == 0);
        pressUntil(Emulator.FIRE, "the rows", () -> value(world(), "statState") == 20);
        // LEFT_SOFT ends the hero's rows and opens the pet's, also in state 40, with 26 points.
        pressUntil(Emulator.LEFT_SOFT, "the pet's points", () -> value(world(), "statState") == 40);
        // Ten points of hpGrowth add ten to both maximum and current hp and leave mp as it was.
        assertEquals(10, value(hero, "hpGrowth"));
        assertEquals(heroHp + 10, ((Number) Emulator.call(hero, "maxHp")).intValue());
        assertEquals(hp + 10, value(hero, "hp"));
        assertEquals(mp, value(hero, "mp"));
        assertEquals(26, value(world(), "remainingPoints"));

        // one point of 幻防 (6), then twenty of 活力 (1 each)
        for (int row = 1; row <= 5; row++) {
            int next = row;
            pressUntil(Emulator.DOWN, "row " + row, () -> value(world(), "statRow") == next);
        }
        pressUntil(Emulator.FIRE, "a digit", () -> value(world(), "statState") == 41);
        // On row 5 one UP of the ones digit spends 6 points, taking 26 to 20.
        pressUntil(Emulator.UP, "six points spent", () -> value(world(), "remainingPoints") == 20);
        pressUntil(Emulator.FIRE, "the rows", () -> value(world(), "statState") == 40);
        for (int row = 4; row >= 0; row--) {
            int next = row;
            pressUntil(Emulator.UP, "row " + row, () -> value(world(), "statRow") == next);
        }
        // Back on row 0, two UPs of the tens digit spend the last 20 points.
        pressUntil(Emulator.FIRE, "a digit", () -> value(world(), "statState") == 41);
        pressUntil(Emulator.LEFT, "the tens", () -> value(world(), "statDigit") == 1);
        pressUntil(Emulator.UP, "ten points spent", () -> value(world(), "remainingPoints") == 10);
        pressUntil(Emulator.UP, "ten more", () -> value(world(), "remainingPoints") == 0);
        pressUntil(Emulator.FIRE, "the rows", () -> value(world(), "statState") == 40);
        pressUntil(Emulator.LEFT_SOFT, "the map", () -> game.state() == 0);
        // Row 0 ends at hpGrowth 20, row 5 at luckGrowth 1, and stats[0] stays 0.
        assertEquals(20, value(pet, "hpGrowth"));
        assertEquals(1, value(pet, "luckGrowth"));
        assertEquals(0, ((int[]) Emulator.get(pet, "stats"))[0]);
        // life and magic keep what they had and gain what the points add
        assertEquals(petHp, value(pet, "hp") - ((Number) Emulator.call(pet, "maxHp")).intValue());
        assertEquals(petMp, value(pet, "mp") - ((Number) Emulator.call(pet, "maxMp")).intValue());
    }

    @Test
    public void aFindOnTheFieldIsPickedUp() {
        game.goToTheField();
        // Items 0, 2 and 4 are added together, so a find of any of them raises the sum.
        int before = game.bagCount(0) + game.bagCount(2) + game.bagCount(4);
        // while the hero searches the gathering spot before him, every roll finds something
        Object chance = game.rigDice(0);
        game.press(Emulator.FIRE);
        int[] timers = (int[]) game.getStatic("GameState", "dropTimers");
        // dropTimers[0] becomes non-negative once a find lies on the ground.
        game.waitFor("a find on the ground", () -> timers[0] >= 0);
        game.setRandom(chance);
        // Holding LEFT walks the hero onto the find.
        game.hold(Emulator.LEFT, 300);
        game.waitFor("the find in the bag", () -> game.bagCount(0) + game.bagCount(2) + game.bagCount(4) > before);
    }

    @Test
    public void theMallListsItsGoodsPricedInCoupons() {
        game.press(Emulator.LEFT_SOFT);
        for (int i = 0; i < 4; i++) {
            game.press(Emulator.DOWN);
        }
        // LEFT_SOFT and then the fifth entry open the mall in -39.
        pressUntil(Emulator.FIRE, "the mall", () -> game.state() == -39);
        Object world = world();
        int price = ((int[]) Emulator.get(world, "shopPrices"))[0];
        // Each description ends with its price in coupons.
        assertTrue(((String[]) Emulator.get(world, "shopDescriptions"))[0].endsWith("\u4ef7\u683c:" + price + "\u70b9\u5238"));

        int item = ((short[]) Emulator.get(world, "shopItems"))[0];
        int before = game.bagCount(item);
        game.press(Emulator.FIRE);
        // FIRE adds one lot of the first goods, and LEFT_SOFT moves on to confirmation in 34.
        assertEquals(1, ((byte[]) Emulator.get(world, "shopCounts"))[0]);
        game.press(Emulator.LEFT_SOFT);
        assertEquals(34, game.state());
        pressUntil(Emulator.FIRE, "the answer", () -> game.state() == 107);
        // the answer prices the order: one lot of the first goods
        assertEquals("\u9700\u8981" + price + "\u70b9\u5238\uff0c\u70b9\u5238\u4e0d\u8db3\uff0c\u4e0d\u80fd\u8d2d\u4e70\u3002",
                Emulator.get(world, "resultText"));
        // The order is refused for lack of coupons, so the bag count stays the same.
        assertEquals(before, game.bagCount(item));
    }
}
