/*
 * Drives the emulated client through the Emulator helpers against a GameServer started for each
 * test. Each test checks what the client shows: alert and message texts, state numbers, and fields
 * read from screens and statics. Every test gets a fresh server reporting version 1.509, cleared
 * record stores and a newly started client; afterwards the client stops before the server. A
 * listener added once for the class records each message title and text in requests, and the
 * update test reads that list to see the request that follows the update prompt.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.app.ui.Message;

import server.GameServer;

/** The account jobs, against the stand-in server reached through Java's HTTP proxy setting. */
public class AccountTest {
    /**
     * Static because the listener is added once for the class; a CopyOnWriteArrayList lets adds
     * from other threads and reads from the test thread run without locking.
     */
    private static final List<String> requests = new CopyOnWriteArrayList<String>();

    static {
        // Each entry is the title directly followed by the text, with no separator, so a check on
        // the end of an entry looks at the text.
        Message.addListener((level, title, text, throwable) -> requests.add(title + text));
    }

    private GameServer server;
    private Emulator game;

    @Before
    public void start() throws Exception {
        server = Emulator.startServer("1.509");
        // Record stores are cleared before the client starts, so no account or password saved by
        // an earlier test is present.
        Emulator.clearRecordStores();
        game = Emulator.start();
    }

    @After
    public void stop() throws Exception {
        game.stop();
        server.stop();
    }

    /**
     * Presses OK on the named form and reads the alert that follows. It then waits until a form
     * shows again, so the next typing lands on a form.
     */
    private String alertAfter(String formField) {
        game.command(formField, "okCommand");
        game.waitFor("an alert", () -> game.displayed() instanceof Alert);
        String text = ((Alert) game.displayed()).getString();
        game.waitFor("the form again", () -> game.displayed() instanceof Form);
        return text;
    }

    private String messageShown() {
        // Waits for state 11, then reads the message from the current screen's alertText field.
        game.waitFor("a message", () -> game.state() == 11);
        return (String) Emulator.get(game.screen(), "alertText");
    }

    @Test
    public void registerChecksTheFormThenCreatesTheAccount() {
        // In these tests zone 1 opens the register form and zone 0 the login form.
        game.enterZone(1);
        // The first submit has every field empty.
        assertEquals("\u4e0d\u80fd\u6709\u7a7a\u9879,\u8bf7\u91cd\u65b0\u8f93\u5165\u3002", alertAfter("registerForm"));
        game.type("passportField", "newbie");
        game.type("nicknameField", "\u65b0\u4eba");
        game.type("registerPasswordField", "abc");
        // The confirmation differs from the password by one letter.
        game.type("registerConfirmField", "abd");
        assertEquals("\u4e24\u6b21\u8f93\u5165\u7684\u5bc6\u7801\u4e0d\u540c,\u8bf7\u91cd\u65b0\u8f93\u5165\u3002",
                alertAfter("registerForm"));
        // A passport starting with a digit, this time with matching passwords.
        game.type("passportField", "1newbie");
        game.type("registerPasswordField", "abc");
        game.type("registerConfirmField", "abc");
        assertEquals("\u5e10\u53f7\u9996\u5b57\u6bcd\u9700\u4e3a\u5c0f\u5199\u82f1\u6587\u5b57\u6bcd\u3002",
                alertAfter("registerForm"));
        // Only the passport changes; the nickname and passwords typed above stay in their fields.
        game.type("passportField", "newbie");
        game.command("registerForm", "okCommand");
        assertEquals("\u6ce8\u518c\u6210\u529f\uff0c\u8bf7\u767b\u5f55\u3002", messageShown());

        // FIRE dismisses the message; registering the same passport again with another nickname
        // has to be refused.
        game.press(Emulator.FIRE);
        game.enterZone(1);
        game.type("passportField", "newbie");
        game.type("nicknameField", "\u53e6\u4e00\u4e2a");
        game.type("registerPasswordField", "abc");
        game.type("registerConfirmField", "abc");
        game.command("registerForm", "okCommand");
        assertEquals("\u8be5\u5e10\u53f7\u5df2\u88ab\u6ce8\u518c\u3002", messageShown());
    }

    @Test
    public void aPassportWithoutNicknameCreatesItsRoleThenPlays() {
        game.logIn("passer", "secret1");
        // This passport has no role yet, so the client asks for a nickname. FIRE then leads to the
        // create-role form, matched by identity with the screen's createRoleForm.
        game.waitFor("the nickname request", () -> game.state() == 23);
        game.press(Emulator.FIRE);
        game.waitFor("the create-role form", () -> game.displayed() == Emulator.get(game.screen(), "createRoleForm"));
        game.type("nicknameField", "\u884c\u8005");
        game.command("createRoleForm", "okCommand");
        assertEquals("\u89d2\u8272\u521b\u5efa\u6210\u529f\uff0c\u8bf7\u767b\u5f55\u3002", messageShown());
        game.press(Emulator.FIRE);
        // Logging in again after the role exists enters the world with that role as the first
        // player.
        game.logIn("passer", "secret1");
        game.waitForWorld();
        Object[] players = (Object[]) game.getStatic("GameView", "players");
        assertEquals("\u884c\u8005", Emulator.get(players[0], "name"));
    }

    @Test
    public void logInEntersTheWorldWithTheCharacterOf1002() {
        game.logIn("wanderer", "secret2");
        game.waitForWorld();
        Object[] players = (Object[]) game.getStatic("GameView", "players");
        assertEquals("\u6e38\u4fa0", Emulator.get(players[0], "name"));
        // The expected values are the character the server returns for this account: hp, money,
        // second skill id, the second player's type, the slot count and map 1.
        assertEquals(80, Emulator.getInt(players[0], "hp"));
        assertEquals(200, Emulator.getInt(players[0], "money"));
        assertEquals(5, ((short[]) Emulator.get(players[0], "skillIds"))[1]);
        assertEquals(7, Emulator.getInt(players[1], "typeIdx"));
        assertEquals(3, ((Number) game.getStatic("Unit", "slotCount")).intValue());
        assertEquals(1, Emulator.getInt(game.screen(), "currentMap"));
    }

    @Test
    public void rememberedPasswordIsThereAtTheNextStart() {
        game.enterZone(0);
        // With cleared stores, the remember option starts out selected.
        assertTrue(((ChoiceGroup) Emulator.get(game.screen(), "rememberGroup")).isSelected(0));
        game.type("accountField", "wanderer");
        game.type("passwordField", "secret2");
        game.command("loginForm", "okCommand");
        game.waitForWorld();

        // Restarting the client without the @Before step keeps the record stores, so the saved
        // account and password fill the login form.
        game.stop();
        game = Emulator.start();
        game.enterZone(0);
        assertEquals("wanderer", ((TextField) Emulator.get(game.screen(), "accountField")).getString());
        assertEquals("secret2", ((TextField) Emulator.get(game.screen(), "passwordField")).getString());
    }

    @Test
    public void aWrongPasswordIsRefused() {
        game.logIn("wanderer", "nope");
        assertEquals("\u5bc6\u7801\u9519\u8bef\u3002", messageShown());
    }

    @Test
    public void aFullZoneShowsItsMessage() {
        game.choose(0);
        game.waitFor("the zone list", () -> game.state() == 17);
        // DOWN then FIRE picks the second zone, which the server reports as full; state 18 shows
        // at once, and then the zone list comes back.
        game.press(Emulator.DOWN);
        game.press(Emulator.FIRE);
        assertEquals(18, game.state());
        game.waitFor("the zone list again", () -> game.state() == 17);
    }

    @Test
    public void aStoppedServerGivesNetworkTimeout() throws Exception {
        server.stop();
        // With the server down, the client stays in state 16 and is still there after three
        // seconds.
        game.choose(0);
        assertEquals(16, game.state());
        Emulator.sleep(3000);
        assertEquals(16, game.state());
        // the client waits two minutes for the zone list; skip the wait
        Emulator.set(game.screen(), "tickCounter", 120000 / 70 - 1);
        game.waitFor("the timeout message", () -> game.state() == 4);
        // FIRE on the timeout message returns the client to state 0.
        game.press(Emulator.FIRE);
        assertEquals(0, game.state());
    }

    @Test
    public void aRefusedVersionOffersTheUpdateThenEnds() throws Exception {
        // Both restart so that the client meets a server reporting 2.000 instead of 1.509, which
        // leads to the update prompt.
        game.stop();
        server.stop();
        server = Emulator.startServer("2.000");
        game = Emulator.start();
        game.logIn("wanderer", "secret2");
        game.waitFor("the update prompt", () -> game.state() == 14);
        // Cleared just before the soft key, so the first entry afterwards is the update request.
        requests.clear();
        game.press(Emulator.LEFT_SOFT);
        game.waitFor("the MIDlet to end", () -> game.view() == null);
        game.waitFor("the update request", () -> !requests.isEmpty());
        // The MIDlet has ended by this point, and the recorded request has to end with the
        // client's GameView.jadUrl.
        assertTrue(requests.get(0).endsWith((String) game.getStatic("GameView", "jadUrl")));
    }
}
