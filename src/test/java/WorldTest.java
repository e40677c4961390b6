import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import server.GameServer;

/** The world screen's jobs, after logging in to the stand-in server. */
public class WorldTest {
    private GameServer server;
    private Emulator game;

    @Before
    public void logIn() throws Exception {
        // The server starts first so that the game's login finds it. The server compares this
        // version with the one the client sends and answers 4000 instead of the character when
        // they differ.
        server = Emulator.startServer("1.509");
        game = Emulator.startInWorld();
    }

    @After
    public void stop() throws Exception {
        game.stop();
        server.stop();
    }

    private int playerValue(String field) {
        return Emulator.getInt(game.player(0), field);
    }

    private short[] bagIds() {
        // The test's full-bag case writes into this array and into slotCounts, and the game sees
        // the change.
        return (short[]) game.getStatic("Unit", "slotIds");
    }

    private int bagIndexOf(int id) {
        // Only the first slotCount slots are searched, so stale ids past the used slots are
        // ignored. The first match wins, and -1 means the item is not in the bag.
        for (int i = 0; i < ((Number) game.getStatic("Unit", "slotCount")).intValue(); i++) {
            if (bagIds()[i] == id) {
                return i;
            }
        }
        return -1;
    }

    /** In the bag, moves the cursor onto an item, opens its menu and runs entry 1 使用, 2 装备 or 3 丢弃. */
    private void itemAction(int id, int entry) {
        int index = bagIndexOf(id);
        // Only the column is matched: an item at index 8 is reached at column 2, and the cursor
        // row is not moved.
        while (Emulator.getInt(game.screen(), "cursorColumn") != index % 6) {
            game.press(Emulator.getInt(game.screen(), "cursorColumn") < index % 6 ? Emulator.RIGHT : Emulator.LEFT);
        }
        game.press(Emulator.FIRE);
        // Entry N takes N DOWN presses from the menu's first line.
        for (int i = 0; i < entry; i++) {
            game.press(Emulator.DOWN);
        }
        game.press(Emulator.FIRE);
    }

    /** Targets the hero and pages through the message that follows. */
    private void onHero() {
        game.press(Emulator.FIRE);
        // State 25 is the message after the action, and FIRE pages through it until the game
        // leaves it. The bag's state, 3, must follow.
        assertEquals(25, game.state());
        while (game.state() == 25) {
            game.press(Emulator.FIRE);
        }
        assertEquals(3, game.state());
    }

    @Test
    public void theMapThePlayerAndTheHudAppear() {
        Object world = game.screen();
        int ticks = Emulator.getInt(world, "tick");
        // The redraw counter must pass 10 ticks beyond the value read here, which shows that
        // drawing goes on.
        game.waitFor("the world to keep drawing", () -> Emulator.getInt(world, "tick") > ticks + 10);
        assertEquals("1\u5361\u59c6\u6751", game.mapName());
        assertEquals(240, playerValue("posX"));
        assertEquals(192, playerValue("posY"));
        Object[] images = (Object[]) Emulator.get(game.view(), "images");
        assertNotNull(images[14]);
        assertNotNull(images[0]);
        int[] frame = game.frame();
        // The frame is 176 pixels wide, so index y * 176 + x reads the pixel at x 22 on rows 11
        // and 16. Alpha is masked off before comparing.
        assertEquals(0xFF0000, frame[11 * 176 + 22] & 0xFFFFFF);
        assertEquals(0x0099FF, frame[16 * 176 + 22] & 0xFFFFFF);
    }

    @Test
    public void walkingStopsAtWallsAndTheViewFollows() {
        // Three seconds of UP is long enough to reach the top wall: posY stops at 12, and the view
        // does not scroll above 0.
        game.hold(Emulator.UP, 3000);
        assertEquals(12, playerValue("posY"));
        assertEquals(0, playerValue("scrollY"));
        int x = playerValue("posX");
        int scroll = playerValue("scrollX");
        game.hold(Emulator.RIGHT, 1200);
        assertTrue(playerValue("posX") > x);
        assertTrue(playerValue("scrollX") > scroll);
        assertEquals(0, playerValue("state"));
    }

    @Test
    public void thePathEastLeadsToTheField() {
        // This position lies west of the east exit. After the map changes, the player enters the
        // field at posX 48.
        Emulator.call(game.player(0), "setPosition", (short) 576, (short) 288);
        game.hold(Emulator.RIGHT, 2000);
        game.waitFor("the field", () -> game.mapName().equals("0\u91ce\u5916") && game.state() == 0);
        assertEquals(48, playerValue("posX"));
    }

    @Test
    public void theBagUsesEquipsAndDropsItems() {
        // With hp lowered to 20, using item 0 must bring hp back to maxHp. The server's starting
        // bag holds 5 of item 0, so one use leaves 4.
        Emulator.set(game.player(0), "hp", (short) 20);
        game.openMenu(0, 0);
        assertEquals(3, game.state());
        itemAction(0, 1);
        assertEquals(123, game.state());
        onHero();
        assertEquals(((Number) Emulator.call(game.player(0), "maxHp")).intValue(), playerValue("hp"));
        assertEquals(4, ((byte[]) game.getStatic("Unit", "slotCounts"))[bagIndexOf(0)]);

        itemAction(11, 2);
        assertEquals(-11, game.state());
        onHero();
        // Equipping item 11 puts it in slot 6 of skillIds. Its bag count of 20 carries into
        // itemUses, and it leaves the bag.
        assertEquals(11, ((short[]) Emulator.get(game.player(0), "skillIds"))[6]);
        assertEquals(20, playerValue("itemUses"));
        assertEquals(-1, bagIndexOf(11));

        itemAction(2, 3);
        assertEquals(-1, bagIndexOf(2));
        assertFalse((Boolean) Emulator.get(game.screen(), "itemMenuOpen"));

        // a full bag, two 木杖 first: the worn 铁剑 has no place to go, so it stays worn
        short[] ids = bagIds();
        byte[] counts = (byte[]) game.getStatic("Unit", "slotCounts");
        for (int i = 0; i < ids.length; i++) {
            // Slot 0 gets two of item 6, and every other slot gets one of item 12. Setting
            // slotCount to maxSlots leaves no free slot.
            ids[i] = (short) (i == 0 ? 6 : 12);
            counts[i] = (byte) (i == 0 ? 2 : 1);
        }
        Emulator.set(game.player(0), "slotCount", game.getStatic("Unit", "maxSlots"));
        itemAction(6, 2);
        onHero();
        // Slot 1 still holds 5 and slot 0 still holds two, so the swap did not take place.
        assertEquals(5, ((short[]) Emulator.get(game.player(0), "skillIds"))[1]);
        assertEquals(2, counts[0]);
    }

    @Test
    public void statusPagesShowEachMember() {
        game.openMenu(0, 1);
        assertEquals(13, game.state());
        game.press(Emulator.RIGHT);
        assertEquals(1, Emulator.getInt(game.view(), "statusMember"));
        game.press(Emulator.DOWN);
        assertEquals(1, Emulator.getInt(game.view(), "pageIndex"));
        Emulator.sleep(300);
        game.press(Emulator.RIGHT_SOFT);
        assertEquals(2, game.state());
    }

    @Test
    public void equipmentPageTakesOffAnItem() {
        game.openMenu(0, 2);
        assertEquals(14, game.state());
        assertEquals(5, ((short[]) Emulator.get(game.player(0), "skillIds"))[1]);
        game.press(Emulator.FIRE);
        // Taking the item off clears its slot to -1 and returns item 5 to the bag.
        assertEquals(-1, ((short[]) Emulator.get(game.player(0), "skillIds"))[1]);
        assertTrue(bagIndexOf(5) >= 0);
        game.press(Emulator.RIGHT_SOFT);
        assertEquals(2, game.state());
    }

    @Test
    public void skillsPageListsThePartysSkills() {
        game.openMenu(0, 4);
        assertEquals(15, game.state());
        String[] names = (String[]) Emulator.get(game.view(), "names");
        assertEquals("\u706b\u7403\u672f", names[0]);
        assertEquals("\u6cbb\u6108\u672f", names[1]);
        assertEquals("\u96f7\u51fb", names[4]);
        Emulator.sleep(300);
        game.press(Emulator.RIGHT_SOFT);
        assertEquals(2, game.state());
    }

    @Test
    public void areaMenuListsEventsAndShowsTheMiniMap() {
        game.openMenu(1, 0);
        assertEquals(16, game.state());
        game.press(Emulator.RIGHT_SOFT);
        game.press(Emulator.DOWN);
        game.press(Emulator.FIRE);
        assertEquals(18, game.state());
        byte[] regions = (byte[]) Emulator.get(game.screen(), "regionStates");
        // The regions fill in after the screen opens, so the test waits for region 0 before it
        // checks region 1.
        game.waitFor("the regions of the mini-map", () -> regions[0] == 1);
        assertEquals(1, regions[1]);
        game.press(Emulator.RIGHT_SOFT);
        assertEquals(2, game.state());
    }

    @Test
    public void systemSettingsAreSavedForTheNextStart() {
        game.openMenu(5, 0);
        assertEquals(20, game.state());
        game.press(Emulator.RIGHT);
        game.press(Emulator.FIRE);
        assertEquals(2, game.state());
        assertEquals(15, Emulator.getInt(game.view(), "scrollSpeed"));
        // A fresh start that stops at the title still shows 15, so the speed was read back from
        // saved settings rather than kept in memory.
        game.stop();
        game = Emulator.start();
        game.waitForTitle();
        assertEquals(15, Emulator.getInt(game.view(), "scrollSpeed"));
    }

    @Test
    public void systemExitEndsTheGame() {
        game.openMenu(5, 2);
        assertEquals(22, game.state());
        game.press(Emulator.UP);
        game.press(Emulator.FIRE);
        // The view becomes null once the MIDlet has ended.
        game.waitFor("the MIDlet to end", () -> game.view() == null);
    }
}
