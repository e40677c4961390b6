/*
 * Drives the village's people and objects through key presses on a client that is logged in to a
 * GameServer started before each test. After each step it checks numeric screen states, message
 * texts, bag counts, skill slots and quest records. Most tests stand the hero below a person's
 * tile and press FIRE to start that person's script. They then step through it with press and
 * pressFor until state 0 hands control back to the map. Game fields are read by their names, so
 * renaming one of those fields breaks the lookups here. One test restarts the client to show that
 * a finished quest comes back from the server.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import server.GameServer;

/** The jobs of the event scripts and quests in 卡姆村, after logging in to the stand-in server. */
public class EventTest {
    // the map people's tiles (column, row)
    private static final int[] MAYOR = { 12, 2 }, MERCHANT = { 14, 2 }, TEACHER = { 20, 2 }, STRANGER = { 22, 2 },
            SMITH = { 10, 20 }, INSIGHT_STONE = { 16, 20 };

    /**
     * Created fresh in logIn and stopped in stop, so no quest, bag or slot state carries from one
     * test to the next.
     */
    private GameServer server;
    private Emulator game;

    @Before
    public void logIn() throws Exception {
        // The server has to be running before the client starts, because startInWorld brings the
        // client all the way into the world.
        server = Emulator.startServer("1.509");
        game = Emulator.startInWorld();
    }

    @After
    public void stop() throws Exception {
        // Shut down in the reverse order of logIn.
        game.stop();
        server.stop();
    }

    /**
     * The current message text; pressFor compares against it, and the tests read it in states 43
     * and 99.
     */
    private String message() {
        return (String) Emulator.get(game.screen(), "message");
    }

    /** Presses a key and waits for the state it leads to; for 0, also for the walking frame that ends the script. */
    private void press(int key, int state) {
        // For state 0 the eventRunning flag must also be false, so the next key reaches the map
        // and not the end of the script.
        game.press(key);
        game.waitFor("state " + state, () -> game.state() == state
                && (state != 0 || !(Boolean) Emulator.get(game.screen(), "eventRunning")));
    }

    /** Presses a key and waits for the message of state 43 or 97 it leads to. */
    private void pressFor(int key, int state, String text) {
        // Checking both the state and the exact text tells apart two messages in a row that share
        // one state, such as two 43 screens.
        game.press(key);
        game.waitFor(text, () -> game.state() == state && text.equals(message()));
    }

    /**
     * The view's quest book, which holds the activeEvents and doneIds vectors.
     */
    private Object quests() {
        return Emulator.get(game.view(), "questBook");
    }

    private Object script() {
        return Emulator.get(game.view(), "scriptPlayer");
    }

    /** The quest ids the stand-in server keeps as done for the account. */
    private Object serverDone() {
        // The account is looked up by its nickname in the server's accounts map, and its hero's
        // done list is returned; the callers cast it to List.
        Object account = ((java.util.Map<?, ?>) Emulator.get(server, "accounts")).get("wanderer");
        return Emulator.get(Emulator.get(account, "hero"), "done");
    }

    @Test
    public void fireOnAnEmptyTileFindsNothing() {
        // The hero starts facing a tile with nothing on it, so FIRE goes straight to result state
        // 107 and no script runs.
        game.press(Emulator.FIRE);
        assertEquals(107, game.state());
        assertEquals("\u4ec0\u4e48\u4e5f\u6ca1\u6709\u53d1\u73b0\u3002", Emulator.get(game.screen(), "resultText"));
        // Dismissing the result returns to the map.
        press(Emulator.FIRE, 0);
    }

    @Test
    public void talkingToAPerson() {
        game.standBelow(MAYOR);
        // The mayor opens message state 43, and the next FIRE reaches 58, where the script shows
        // its question.
        game.press(Emulator.FIRE);
        assertEquals(43, game.state());
        assertEquals("\u4f60\u597d\uff0c\u6211\u662f\u5361\u59c6\u6751\u7684\u6751\u957f\u3002", message());
        press(Emulator.FIRE, 58);
        assertEquals("\u6751\u5916\u6709\u602a\u7269\u51fa\u6ca1\uff0c\u4f60\u613f\u610f\u5e2e\u5fd9\u5417\uff1f",
                Emulator.get(script(), "text"));
    }

    @Test
    public void aChoiceBranches() {
        game.standBelow(MAYOR);
        game.press(Emulator.FIRE);
        press(Emulator.FIRE, 58);
        // DOWN picks the second answer, which the script answers with its own line before it ends.
        game.press(Emulator.DOWN);
        pressFor(Emulator.FIRE, 43, "\u771f\u53ef\u60dc\u3002");
        press(Emulator.FIRE, 0);

        // The same talk again, this time with the first answer, reaches 99, which shows the
        // quest's title and task.
        game.press(Emulator.FIRE);
        press(Emulator.FIRE, 58);
        press(Emulator.FIRE, 99);
        assertEquals("\u6751\u957f\u7684\u59d4\u6258\uff1a\u5411\u795e\u79d8\u4eba\u8981\u4efb\u52a1\u4fe1\u7269\uff0c\u4ea4\u7ed9\u6751\u957f\u3002",
                message());
    }

    @Test
    public void aQuestIsTakenFinishedAndStaysDoneAfterLoggingInAgain() {
        game.standBelow(MAYOR);
        game.press(Emulator.FIRE);
        press(Emulator.FIRE, 58);
        press(Emulator.FIRE, 99);
        pressFor(Emulator.FIRE, 43, "\u53bb\u627e\u795e\u79d8\u4eba\u8981\u4efb\u52a1\u4fe1\u7269\uff0c\u518d\u5e26\u56de\u6765\u7ed9\u6211\u3002");
        // The vector is kept and checked again after the quest ends, so the quest book empties
        // this same object rather than replacing it.
        Vector<?> active = (Vector<?>) Emulator.get(quests(), "activeEvents");
        assertEquals(1, active.size());
        assertEquals("\u6751\u957f\u7684\u59d4\u6258", Emulator.get(active.elementAt(0), "title"));
        press(Emulator.FIRE, 0);

        game.standBelow(STRANGER);
        game.press(Emulator.FIRE);
        assertEquals(43, game.state());
        // The stranger's script puts item 12, the item the quest asks for, into the bag.
        assertEquals(1, game.bagCount(12));
        press(Emulator.FIRE, 0);

        game.standBelow(MAYOR);
        game.press(Emulator.FIRE);
        // With item 12 in the bag, the mayor's script passes through 77 for the finish message and
        // then 43 for the reward, and it takes the item back.
        pressFor(Emulator.FIRE, 77, "\u5b8c\u6210\u4e86\u4efb\u52a1\uff1a\u6751\u957f\u7684\u59d4\u6258");
        pressFor(Emulator.FIRE, 43, "\u7ecf\u9a8c\u503c\u589e\u52a050");
        assertEquals(0, game.bagCount(12));
        assertEquals(0, active.size());
        assertEquals(1, ((Vector<?>) Emulator.get(quests(), "doneIds")).size());
        press(Emulator.FIRE, 0);
        // The server's list is polled because it fills only after the client reports the finish;
        // stopping the client earlier could leave it empty.
        game.waitFor("the server to keep the quest", () -> ((java.util.List<?>) serverDone()).size() == 1);

        game.stop();
        // A new client logs in with the same account, so doneIds holding one entry shows the list
        // came back from the server, and the mayor now gives his thanks line instead of the quest.
        game = Emulator.start();
        game.logIn("wanderer", "secret2");
        game.waitForWorld();
        assertEquals(1, ((Vector<?>) Emulator.get(quests(), "doneIds")).size());
        game.standBelow(MAYOR);
        game.press(Emulator.FIRE);
        pressFor(Emulator.FIRE, 43, "\u8c22\u8c22\u4f60\u9001\u6765\u7684\u4fe1\u7269\uff01");
    }

    @Test
    public void aScriptGivesAnItemAndAnotherTakesOne() {
        // The stranger hands over item 12 even when no quest has been taken.
        game.standBelow(STRANGER);
        game.press(Emulator.FIRE);
        assertEquals("\u8fd9\u662f\u4efb\u52a1\u4fe1\u7269\uff0c\u62ff\u53bb\u5427\u3002", message());
        assertEquals(1, game.bagCount(12));
        press(Emulator.FIRE, 0);

        // the smith takes the sword the hero holds and gives a staff for it
        short[] equipped = (short[]) Emulator.get(game.player(0), "skillIds");
        // The array is read once, before the trade, and checked again after it, so the smith's
        // script changes index 1 in place: 5 before, 6 after.
        assertEquals(5, equipped[1]);
        game.standBelow(SMITH);
        game.press(Emulator.FIRE);
        assertEquals(58, game.state());
        pressFor(Emulator.FIRE, 43, "\u6362\u597d\u4e86\uff0c\u8fd9\u662f\u6728\u6756\u3002");
        assertEquals(6, equipped[1]);
        // No item 5 is left in the bag, so the sword was taken from the hero and not moved into
        // the bag.
        assertEquals(0, game.bagCount(5));
        press(Emulator.FIRE, 0);
    }

    @Test
    public void buyingAndSellingInAShop() {
        game.standBelow(MERCHANT);
        game.press(Emulator.FIRE);
        // The merchant opens 94, the shop's menu; FIRE on its first entry reaches 95, the buying
        // list.
        assertEquals(94, game.state());
        press(Emulator.FIRE, 95);
        for (int i = 0; i < 4; i++) {
            game.press(Emulator.RIGHT);
        }
        // All four RIGHT presses must have landed before the first buy, so the test waits for
        // column 4.
        game.waitFor("the cursor on 飞镖", () -> Emulator.getInt(game.screen(), "cursorColumn") == 4);
        // 20 each: the 200 the hero has buy ten, and then the stack of 30 is full
        for (int i = 0; i < 10; i++) {
            pressFor(Emulator.FIRE, 97, "\u8d2d\u4e70\u4e86\u98de\u9556\u3002");
            press(Emulator.FIRE, 95);
        }
        // Money is 0 and the count is 30, and the next FIRE is refused with the full-bag message
        // rather than one about money, so the bag check comes first.
        assertEquals(0, Emulator.getInt(game.player(0), "money"));
        assertEquals(30, game.bagCount(11));
        pressFor(Emulator.FIRE, 97, "\u60a8\u7684\u80cc\u5305\u5df2\u6ee1\u3002");
        press(Emulator.FIRE, 95);

        // RIGHT_SOFT backs out to 94; DOWN and FIRE then open 96, the selling list, whose first
        // entry is item 0.
        press(Emulator.RIGHT_SOFT, 94);
        game.press(Emulator.DOWN);
        press(Emulator.FIRE, 96);
        pressFor(Emulator.FIRE, 97, "\u5356\u51fa\u4e86\u5c0f\u8fd8\u4e39\uff0c\u5f97\u523010\u91d1\u3002");
        // Selling one item 0 pays 10, so money goes from 0 to 10 and the count drops from 5 to 4.
        assertEquals(10, Emulator.getInt(game.player(0), "money"));
        assertEquals(4, game.bagCount(0));
        press(Emulator.FIRE, 96);
        press(Emulator.RIGHT_SOFT, 94);
        // RIGHT_SOFT on the shop's menu closes it with the goodbye line in 43.
        pressFor(Emulator.RIGHT_SOFT, 43, "\u6b22\u8fce\u518d\u6765\u3002");
        press(Emulator.FIRE, 0);
    }

    @Test
    public void learningASkill() {
        game.standBelow(TEACHER);
        game.press(Emulator.FIRE);
        // The teacher opens 101; FIRE reaches 98, the list of the three skills not yet learned.
        assertEquals(101, game.state());
        press(Emulator.FIRE, 98);
        assertArrayEquals(new String[] { "\u96f7\u51fb", "\u5b88\u62a4", "\u6bd2\u96fe" },
                (String[]) Emulator.get(game.screen(), "learnNames"));
        pressFor(Emulator.FIRE, 97, "\u6e38\u4fa0\u5b66\u4f1a\u4e86\u96f7\u51fb\u3002");
        // The learned skill's id 3 fills the first empty slot, index 2, and the hero gets flag 3;
        // the list then leaves it out, so two names remain.
        assertArrayEquals(new byte[] { 1, 2, 3, 0 }, ((byte[][]) Emulator.get(game.screen(), "skillSlots"))[0]);
        assertTrue((Boolean) Emulator.call(game.player(0), "hasFlag", (byte) 3));
        press(Emulator.FIRE, 98);
        assertArrayEquals(new String[] { "\u5b88\u62a4", "\u6bd2\u96fe" }, (String[]) Emulator.get(game.screen(), "learnNames"));

        // 毒雾 needs level 2
        game.press(Emulator.DOWN);
        // The refusal comes before anything is learned, and the list stays open in 98.
        pressFor(Emulator.FIRE, 97, "\u7b49\u7ea7\u4e0d\u8db3\u3002");
        press(Emulator.FIRE, 98);
        // RIGHT_SOFT on the list leaves the teacher with his parting line.
        pressFor(Emulator.RIGHT_SOFT, 43, "\u597d\u597d\u4fee\u70bc\u5427\u3002");
        press(Emulator.FIRE, 0);
    }

    @Test
    public void theInsightStoneTeachesItsSkillIntoAFreeSlot() {
        // The slot array is changed in place before the search, so filling indexes 2 and 3 leaves
        // no zero for the stone's script to use.
        byte[] slots = ((byte[][]) Emulator.get(game.screen(), "skillSlots"))[0];
        slots[2] = 3;
        slots[3] = 4;
        game.standBelow(INSIGHT_STONE);
        pressFor(Emulator.FIRE, 97, "\u6280\u80fd\u680f\u5df2\u6ee1\u3002");
        press(Emulator.FIRE, 0);
        // A refused teaching does not set flag 5.
        assertFalse((Boolean) Emulator.call(game.player(0), "hasFlag", (byte) 5));

        slots[1] = 0; // a gap before the last skill, as the server's packed codes may leave
        pressFor(Emulator.FIRE, 43, "\u4f60\u9886\u609f\u4e86\u65b0\u7684\u6280\u80fd\u3002");
        // The stone's skill 5 goes into the gap at index 1 rather than after the last skill, so
        // the script looks for any zero slot.
        assertArrayEquals(new byte[] { 1, 5, 3, 4 }, slots);
        press(Emulator.FIRE, 0);
        // A second search finds flag 5 already set, gives the already-learned line, and teaches
        // nothing.
        pressFor(Emulator.FIRE, 43, "\u4f60\u5df2\u7ecf\u9886\u609f\u4e86\u8fd9\u91cc\u7684\u6280\u80fd\u3002");
        press(Emulator.FIRE, 0);
    }
}
