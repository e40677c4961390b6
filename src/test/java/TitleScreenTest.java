/*
 * Runs the title screen from a fresh start, driving its menu with key presses and checking state
 * codes and screen fields read by name. Record stores are cleared before each test, so a test
 * starts from the default settings; a restart within one test keeps what was saved. Two tests
 * cover the resource check on item.bin. One feeds the Md5 class a stream that arrives in two
 * pieces. The other changes one bit of a copy of the table and expects the MIDlet to end.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The title screen's jobs, run in MicroEmulator from the splash on. */
public class TitleScreenTest {
    private Emulator game;

    @Before
    public void startGame() {
        // Cleared so that settings saved by an earlier test cannot change the defaults checked
        // here, such as speed 10 and network 1.
        Emulator.clearRecordStores();
        game = Emulator.start();
    }

    @After
    public void stopGame() {
        game.stop();
    }

    private int actionIndex() {
        return Emulator.getInt(game.view(), "actionIndex");
    }

    private byte[] options() {
        return (byte[]) Emulator.get(game.screen(), "optionSelections");
    }

    @Test
    public void splashLeadsToTheTurningTitleMenu() {
        game.waitFor("the splash", () -> game.screenName().equals("SplashScreen"));
        game.waitForTitle();
        // The menu starts at action 0; each check waits for animating to turn false, since the
        // index is read only once a turn has ended.
        assertEquals(0, actionIndex());
        game.press(Emulator.RIGHT);
        game.waitFor("a turn", () -> !(Boolean) Emulator.get(game.view(), "animating"));
        int turned = actionIndex();
        assertNotEquals(0, turned);
        game.press(Emulator.LEFT);
        game.waitFor("a turn back", () -> !(Boolean) Emulator.get(game.view(), "animating"));
        assertEquals(0, actionIndex());
        // A tickCounter more than 5 higher shows that the title keeps drawing after the turns.
        int ticks = Emulator.getInt(game.screen(), "tickCounter");
        game.waitFor("the title to keep drawing", () -> Emulator.getInt(game.screen(), "tickCounter") > ticks + 5);
    }

    @Test
    public void settingsAreSavedAndComeBackAfterARestart() {
        game.choose(2);
        // Entry 2 opens state 5, the settings screen, which has five rows.
        assertEquals(5, game.state());
        game.press(Emulator.RIGHT);           // 信息速度: 中 -> 快
        game.press(Emulator.DOWN);
        game.press(Emulator.LEFT);            // 显示ID: 精致 -> 否
        game.press(Emulator.DOWN);
        game.press(Emulator.LEFT);            // 网络连接: 代理 -> 直连
        game.press(Emulator.DOWN);
        game.press(Emulator.RIGHT);           // 显示其他玩家: 否
        game.press(Emulator.DOWN);
        game.press(Emulator.RIGHT);           // 显示公聊信息: 否
        game.press(Emulator.FIRE);
        assertEquals(0, game.state());
        // Speed 15 after one RIGHT from the middle choice, against the default 10 that the cancel
        // test sees.
        assertEquals(15, Emulator.getInt(game.view(), "scrollSpeed"));

        game.stop();
        // The stores are not cleared on this restart, so the values below must come from the saved
        // record.
        game = Emulator.start();
        game.waitForTitle();
        Object view = game.view();
        assertEquals(15, Emulator.getInt(view, "scrollSpeed"));
        assertEquals(1, Emulator.getInt(view, "layoutMode"));
        assertEquals(0, Emulator.getInt(view, "networkMode"));
        assertEquals(1, Emulator.getInt(view, "otherPlayersOption"));
        assertEquals(1, Emulator.getInt(view, "worldChatOption"));
        game.choose(2);
        // Each row's selection on the screen matches the value read from the view: speed 2, layout
        // 1, network 0, other players 1, world chat 1.
        assertEquals("[2, 1, 0, 1, 1]", java.util.Arrays.toString(options()));
    }

    @Test
    public void cancellingSettingsChangesNothing() {
        game.choose(2);
        game.press(Emulator.RIGHT);
        game.press(Emulator.DOWN);
        game.press(Emulator.LEFT);
        // RIGHT_SOFT cancels, so the view keeps speed 10 and network 1 despite the edits.
        game.press(Emulator.RIGHT_SOFT);
        assertEquals(0, game.state());
        assertEquals(10, Emulator.getInt(game.view(), "scrollSpeed"));
        assertEquals(1, Emulator.getInt(game.view(), "networkMode"));
    }

    @Test
    public void helpPagesThroughItsText() {
        game.choose(3);
        assertEquals(6, game.state());
        // The help has two pages, and DOWN on the last page wraps back to page 0.
        assertEquals(2, Emulator.getInt(game.screen(), "pageCount"));
        game.press(Emulator.DOWN);
        assertEquals(1, Emulator.getInt(game.screen(), "pageIndex"));
        game.press(Emulator.DOWN);
        assertEquals(0, Emulator.getInt(game.screen(), "pageIndex"));
        game.press(Emulator.RIGHT_SOFT);
        assertEquals(0, game.state());
    }

    @Test
    public void aboutShowsTheVersion() {
        game.choose(4);
        assertEquals(7, game.state());
        String[] notices = (String[]) Emulator.get(game.screen(), "notices");
        // The version is the last notice.
        assertEquals("1.509", notices[notices.length - 1]);
        game.press(Emulator.RIGHT_SOFT);
        assertEquals(0, game.state());
    }

    @Test
    public void exitEntryEndsTheMidlet() {
        game.choose(5);
        // The view turning null is how these tests see that the MIDlet has ended.
        game.waitFor("the MIDlet to end", () -> game.view() == null);
    }

    @Test
    public void rightSoftKeyEndsTheMidlet() {
        game.waitForTitle();
        game.press(Emulator.RIGHT_SOFT);
        game.waitFor("the MIDlet to end", () -> game.view() == null);
    }

    @Test
    public void theResourceCheckReadsATableThatArrivesInPieces() throws Exception {
        byte[] items = Files.readAllBytes(new File("target/classes/item.bin").toPath());
        // available() counts only the first piece, as on a stream that is still arriving
        java.io.InputStream pieces = new java.io.SequenceInputStream(new java.io.ByteArrayInputStream(items, 0, 100),
                new java.io.ByteArrayInputStream(items, 100, items.length - 100));
        // The constructor is not public, so it is made accessible; verify has to read to the end
        // of the stream rather than stopping at what is available at first.
        java.lang.reflect.Constructor<?> md5 = game.gameClass("Md5").getDeclaredConstructor();
        md5.setAccessible(true);
        assertEquals(true, Emulator.call(md5.newInstance(), "verify", pieces));
    }

    @Test
    public void aChangedItemTableStopsTheGame() throws Exception {
        // The running client is stopped first so that a new one can start with the changed table.
        game.stop();
        File changed = Files.createTempDirectory("changed").toFile();
        byte[] items = Files.readAllBytes(new File("target/classes/item.bin").toPath());
        // Flipping the lowest bit of the last byte changes the table by one bit, and that alone
        // has to make the check fail.
        items[items.length - 1] ^= 1;
        Files.write(new File(changed, "item.bin").toPath(), items);
        // The temporary directory is passed as the application class path, so this copy of
        // item.bin is the one that gets read.
        game = Emulator.start("--appclasspath", changed.getPath());
        game.waitFor("the MIDlet to end", () -> game.view() == null);
    }
}
