/*
 * Plays battles end to end: each test drives the game's MIDlet by key presses through Emulator,
 * polls the current screen's state number, and checks fields read by reflection, while a local
 * GameServer answers the client. logIn starts the server and a fresh, logged-in client before each
 * test, and stop ends both after it. The helpers walk the hero to the field, move him onto a
 * roaming monster to start a battle, and work the command menu with DOWN and FIRE. Tests set
 * fields such as hp, attack and dropRate, and fix the random rolls with rigDice, so that each
 * outcome is certain. The battle data is read from the world screen captured at login, which must
 * be read again whenever the client is restarted.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import server.GameServer;

/** Battles on the field map against the monsters that roam it. */
public class BattleTest {
    /**
     * Started before each test on a free port; the player-against-player tests also give it
     * accounts and operator commands and read its reports.
     */
    private GameServer server;
    /**
     * Replaced in the test that restarts the client, so stop() always ends the instance that is
     * running.
     */
    private Emulator game;
    /**
     * The screen that was active once the world appeared; the helpers read battleMode, enemies,
     * actors, state fields and messages from it.
     */
    private Object world;

    @Before
    public void logIn() throws Exception {
        // The server has to run first: startServer points the HTTP proxy at it and creates the
        // wanderer account that startInWorld logs in with.
        server = Emulator.startServer("1.509");
        game = Emulator.startInWorld();
        world = game.screen();
    }

    @After
    public void stop() throws Exception {
        game.stop();
        server.stop();
    }

    private int value(Object target, String field) {
        // Reads any Number field as an int, so byte, short and int fields compare alike in the
        // tests.
        return Emulator.getInt(target, field);
    }

    private boolean inBattle() {
        return (Boolean) Emulator.get(world, "battleMode");
    }

    private Object monster(int index) {
        // Indexes the battle's enemy array directly, so an index beyond the number of enemies
        // throws.
        return ((Object[]) Emulator.get(world, "enemies"))[index];
    }

    /** Walks into a monster of the field and waits for the party's first command. */
    private void meetAMonster() {
        game.goToTheField();
        meet();
    }

    private void meet() {
        meet(null);
    }

    /** Walks into a roaming monster of that name (null: any). */
    private void meet(String name) {
        // waitFor polls every 50 ms for at most 400 tries; when a name is asked for, every poll
        // that finds none of that kind clears all actors again until one of that kind shows up.
        game.waitFor("a monster on the map", () -> {
            if (name != null && roaming(name) == null) {
                // none of that kind roams: the others leave, and come again as kinds drawn anew
                for (Object monster : (Object[]) Emulator.get(world, "actors")) {
                    Emulator.set(monster, "active", false);
                }
            }
            return roaming(name) != null;
        });
        // Looked up again because the lambda cannot hand back the actor; with the same scan order
        // it finds the same first match.
        Object monster = roaming(name);
        // Zeroing the timer and the speed keeps the monster in place, so moving the hero onto its
        // position starts the contact.
        Emulator.set(monster, "timer", (short) 0);
        Emulator.set(monster, "speed", (byte) 0);
        Emulator.call(game.player(0), "setPosition", Emulator.get(monster, "posX"), Emulator.get(monster, "posY"));
        game.waitFor("the battle", this::inBattle);
        awaitCommand();
    }

    private Object roaming(String name) {
        for (Object monster : (Object[]) Emulator.get(world, "actors")) {
            if ((Boolean) Emulator.get(monster, "active") && !(Boolean) Emulator.get(monster, "dying")
                    && (name == null || name.equals(Emulator.get(monster, "label")))) {
                return monster;
            }
        }
        return null;
    }

    /** Waits until a party member can be given a command, or the battle shows its result. */
    private void awaitCommand() {
        // 27 lets a member be given a command, 116 is the result of a won or escaped battle and 19
        // that of a lost one, as the tests below expect.
        game.waitFor("a command", () -> game.state() == 27 || game.state() == 116 || game.state() == 19);
    }

    /** From the command menu: 0 攻击, 1 道具, 2 技能, 3 其他. */
    private void command(int entry) {
        // Counts DOWN presses from the top entry, so it relies on the menu cursor starting at
        // entry 0.
        for (int i = 0; i < entry; i++) {
            game.press(Emulator.DOWN);
        }
        game.press(Emulator.FIRE);
    }

    /** The member acting now attacks the first monster, or defends when it is the pet. */
    private void attack() {
        command(0);
        // State 42 is target choice; FIRE takes the target already selected, which this helper
        // treats as the first monster.
        game.waitFor("the target", () -> game.state() == 42);
        game.press(Emulator.FIRE);
        awaitCommand();
    }

    private int enemiesHealth() {
        int sum = 0;
        for (Object monster : (Object[]) Emulator.get(world, "enemies")) {
            // Negative health counts as 0, so a monster pushed below zero doesn't cancel another's
            // damage: healths 5 and -3 give 5, not 2.
            sum += Math.max(0, value(monster, "health"));
        }
        return sum;
    }

    private void fightToTheResult() {
        // Stops on any state other than 27, such as 116 after a win or 19 after a loss; each
        // attack waits for the next command first.
        while (game.state() == 27) {
            attack();
        }
    }

    @Test
    public void aWonBattleGivesExperienceMoneyADropAndTheLevelUp() {
        meetAMonster();
        for (int i = 0; i < ((Object[]) Emulator.get(world, "enemies")).length; i++) {
            // Set on every enemy before the fight, so the result message checked below has
            // something to report as received.
            Emulator.set(monster(i), "dropRate", (byte) 100);
        }
        int money = value(game.player(0), "money");
        fightToTheResult();
        assertEquals(116, game.state());
        String message = (String) Emulator.get(world, "message");
        assertTrue(message, message.startsWith("\u6218\u6597\u80dc\u5229!"));
        assertTrue(message, message.contains("\u5f97\u5230"));
        assertTrue(value(game.player(0), "money") > money);
        // FIRE closes the result; the level-up popup (state 72) has to appear before the map
        // returns.
        game.press(Emulator.FIRE);
        game.waitFor("the level-up popup", () -> game.state() == 72);
        game.waitFor("the map", () -> game.state() == 0 && !inBattle());
        // The record stores are cleared before every start, so one won battle takes the new hero
        // from level 1 to 2.
        assertEquals(2, value(game.player(0), "level"));
        assertTrue(game.mapName().startsWith("0"));
    }

    @Test
    public void aSkillSpendsMpAndHurtsTheMonster() {
        meetAMonster();
        int mp = value(game.player(0), "mp");
        int health = enemiesHealth();
        command(2);
        // State 74 is the skill list and 75 the chosen skill's confirmation; the second FIRE casts
        // it.
        assertEquals(74, game.state());
        game.press(Emulator.FIRE);
        assertEquals(75, game.state());
        game.press(Emulator.FIRE);
        game.waitFor("the skill to end", () -> game.state() != 75);
        // The cost of the first skill, read after the cast and compared with the MP the hero had
        // before the command.
        short cost = ((short[]) Emulator.get(game.view(), "mpCosts"))[0];
        assertEquals(mp - cost, value(game.player(0), "mp"));
        assertTrue(enemiesHealth() < health);
    }

    @Test
    public void aWarriorsSkillAsksForItsKeySequence() {
        meetAMonster();
        // typeIdx 1 puts the hero on the path where a skill asks for a key sequence; the value 100
        // keeps the input from running out.
        Emulator.set(game.player(0), "typeIdx", (byte) 1);
        ((int[]) Emulator.get(game.view(), "effectValues"))[0] = 100; // the time for the keys
        int health = enemiesHealth();
        command(2);
        game.press(Emulator.FIRE);
        game.press(Emulator.FIRE);
        // Phase 2 is the key-input step; each sequence byte indexes the array below, so a 2
        // presses DOWN and a 3 presses LEFT.
        assertEquals(2, value(world, "phase"));
        for (byte key : (byte[]) Emulator.get(world, "sequence")) {
            game.press(new int[] { Emulator.UP, Emulator.RIGHT, Emulator.DOWN, Emulator.LEFT }[key]);
        }
        // A positive animStart shows that the correct sequence started the skill's animation.
        assertTrue(value(world, "animStart") > 0);
        game.waitFor("the skill to end", () -> game.state() != 75);
        assertTrue(enemiesHealth() < health);
    }

    @Test
    public void aRangedAttackSpendsARoundOfTheAmmunition() {
        // Item 13 is added and used, then item 11 is used, before itemUses is taken as the number
        // of rounds left.
        Emulator.call(game.player(0), "addItem", (short) 13, 1);
        Emulator.call(game.player(0), "useItemText", 13, 0);
        Emulator.call(game.player(0), "useItemText", 11, 0);
        int rounds = value(game.player(0), "itemUses");
        meetAMonster();
        int health = enemiesHealth();
        attack();
        // One ordinary attack uses exactly one round.
        assertEquals(rounds - 1, value(game.player(0), "itemUses"));
        assertTrue(enemiesHealth() < health);
    }

    /** Meets the field's 野狼, whose special attack (at every roll) poisons, and lets only it hit softly. */
    private void meetTheWolf() {
        game.goToTheField();
        meet("\u91ce\u72fc");
        // Every randomInRange roll now lands on its minimum, which the doc comment above counts on
        // for the special attack.
        game.rigDice(0);
        for (int i = 0; i < ((Object[]) Emulator.get(world, "enemies")).length; i++) {
            // Attack 1 keeps the defending party alive through many rounds.
            Emulator.set(monster(i), "attack", (short) 1);
            Emulator.set(monster(i), "health", 9999); // no counter-attack ends the battle
        }
    }

    @Test
    public void theWolfsSpecialAttackPoisons() {
        meetTheWolf();
        // Condition 3 is the poisoned state, the same value the player-against-player test expects
        // from its poison skill.
        defendUntil(() -> value(game.player(0), "condition") == 3);
    }

    @Test
    public void theAmuletFromTheVillageShopKeepsThePoisonOff() {
        // The person at tile (14, 2) runs the shop; two FIREs open it as state 95, and three
        // RIGHTs reach item 10, bought once.
        game.standBelow(new int[] { 14, 2 });
        game.press(Emulator.FIRE);
        game.press(Emulator.FIRE);
        game.waitFor("the shop", () -> game.state() == 95);
        for (int i = 0; i < 3; i++) {
            game.press(Emulator.RIGHT);
        }
        game.press(Emulator.FIRE);
        game.waitFor("the purchase", () -> game.bagCount(10) == 1);
        game.press(Emulator.FIRE);
        game.press(Emulator.RIGHT_SOFT);
        game.press(Emulator.RIGHT_SOFT);
        game.press(Emulator.FIRE);
        game.waitFor("the map", () -> game.state() == 0);
        // 自身 → 道具, the amulet (the bag's fourth item) → 装备 on the hero
        game.openMenu(0, 0);
        for (int i = 0; i < 3; i++) {
            game.press(Emulator.RIGHT);
        }
        game.press(Emulator.FIRE);
        game.press(Emulator.DOWN);
        game.press(Emulator.DOWN);
        game.press(Emulator.FIRE);
        game.press(Emulator.FIRE);
        // The bag count drops to 0 once the amulet leaves the bag to be worn.
        game.waitFor("the amulet worn", () -> game.bagCount(10) == 0);
        game.press(Emulator.FIRE);
        game.press(Emulator.RIGHT_SOFT);
        game.press(Emulator.RIGHT_SOFT);
        game.press(Emulator.RIGHT_SOFT);
        game.waitFor("the map", () -> game.state() == 0);

        meetTheWolf();
        Object hero = game.player(0);
        int hits = value(hero, "hitCount");
        // Waiting for more than one extra hit gives the wolf at least two attacks, each a chance
        // to poison, before condition 1 is checked.
        defendUntil(() -> value(hero, "hitCount") > hits + 1);
        assertEquals(1, value(hero, "condition"));
    }

    /** The party defends until the condition holds (a few rounds at most) or the battle ends. */
    private void defendUntil(java.util.function.BooleanSupplier condition) {
        // At most 12 rounds; the loop also stops when the battle leaves state 27, and the
        // assertion below then fails unless the condition came true.
        for (int round = 0; round < 12 && game.state() == 27 && !condition.getAsBoolean(); round++) {
            // Entry 3 and then FIRE choose the defend action, which defendingGuardsTheMember shows
            // setting the member's defend flag.
            command(3);
            game.press(Emulator.FIRE);
            awaitCommand();
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void anItemHealsTheMemberItIsUsedOn() {
        meetAMonster();
        Emulator.set(game.player(0), "hp", (short) 10);
        // The test keeps the array reference, so counts[0] is read again after the item is used;
        // the check only works while the game changes this array in place.
        byte[] counts = (byte[]) game.getStatic("Unit", "slotCounts");
        int potions = counts[0];
        command(1);
        // State 11 is the item list; after FIRE, 71 asks for the member; then the item acts, with
        // 72 shown along the way.
        assertEquals(11, game.state());
        game.press(Emulator.FIRE);
        assertEquals(71, game.state());
        game.press(Emulator.FIRE);
        game.waitFor("the item to act", () -> game.state() != 72 && game.state() != 71);
        assertEquals(potions - 1, counts[0]);
        assertTrue(value(game.player(0), "hp") > 10);

        // 任务信物 changes no stat: its popup has no line and no spark, and the battle goes on
        awaitCommand();
        ((short[]) game.getStatic("Unit", "slotIds"))[0] = 12;
        command(1);
        game.press(Emulator.FIRE);
        game.press(Emulator.FIRE);
        game.waitFor("the item to act", () -> game.state() != 72 && game.state() != 71);
        awaitCommand();
    }

    @Test
    public void defendingGuardsTheMember() {
        meetAMonster();
        // The index of the member acting now, also used to index defendFlags below.
        int member = value(world, "actorIndex");
        command(3);
        assertEquals(119, game.state());
        game.press(Emulator.FIRE);
        assertEquals(1, ((byte[]) Emulator.get(world, "defendFlags"))[member]);
    }

    @Test
    public void escapingEndsTheBattle() {
        meetAMonster();
        // The fixed roll makes the escape succeed; three DOWNs move from defend to the escape
        // entry of the same submenu.
        game.rigDice(0);
        command(3);
        game.press(Emulator.DOWN);
        game.press(Emulator.DOWN);
        game.press(Emulator.DOWN);
        game.press(Emulator.FIRE);
        game.waitFor("the result", () -> game.state() == 116);
        assertEquals("\u9003\u8dd1\u6210\u529f!", Emulator.get(world, "message"));
        game.press(Emulator.FIRE);
        game.waitFor("the map", () -> game.state() == 0 && !inBattle());
        assertTrue(game.mapName().startsWith("0"));
    }

    @Test
    public void aLostBattleWakesThePartyInTown() {
        meetAMonster();
        // Both party members at 1 HP against attack 900 lose within a round while they only
        // defend.
        Emulator.set(game.player(0), "hp", (short) 1);
        Emulator.set(game.player(1), "hp", (short) 1);
        for (Object monster : (Object[]) Emulator.get(world, "enemies")) {
            Emulator.set(monster, "attack", (short) 900);
        }
        while (game.state() == 27) {
            command(3);
            game.press(Emulator.FIRE);
            awaitCommand();
        }
        assertEquals(19, game.state());
        assertEquals("\u6218\u6597\u5931\u8d25!", Emulator.get(world, "message"));
        game.press(Emulator.FIRE);
        // The map names start with "1" in town and "0" on the field.
        game.waitFor("the town", () -> game.mapName().startsWith("1") && game.state() == 0);
        assertFalse(inBattle());
        assertTrue(value(game.player(0), "hp") > 1);
    }

    @Test
    public void aHeroAloneWhoseActionLeavesHimNoHpLosesBeforeTheMonstersAct() {
        // With the pet inactive before the battle, the hero fights alone; at 0 HP his defend
        // should end the battle with 19 before any monster acts.
        Emulator.set(game.player(1), "isActive", false);
        meetAMonster();
        Emulator.set(game.player(0), "hp", (short) 0);
        command(3);
        game.press(Emulator.FIRE);
        awaitCommand();
        assertEquals(19, game.state());
    }

    @Test
    public void aStolenItemReachesTheBag() {
        meetAMonster();
        game.rigDice(0);
        int drop = value(monster(0), "dropItem");
        int held = game.bagCount(drop);
        // RIGHT then FIRE from the command menu picks the steal action, whose popup state is -12.
        game.press(Emulator.RIGHT);
        game.press(Emulator.FIRE);
        assertEquals(-12, game.state());
        assertEquals("\u5077\u76d7\u6210\u529f\uff01", Emulator.get(world, "popup"));
        // The expected popup line joins a prefix with the name of the monster's drop item, taken
        // from Unit.names by item id.
        String stolen = "\u5077\u5f97 " + ((String[]) game.getStatic("Unit", "names"))[drop];
        game.waitFor("the stolen item", () -> stolen.equals(Emulator.get(world, "popup")));
        game.press(Emulator.FIRE);
        game.waitFor("the popup to close", () -> game.state() != -12);
        assertEquals(held + 1, game.bagCount(drop));
        // a battle's second steal fails, and adds nothing
        awaitCommand();
        // The others defend until the hero (actor 0) gets the command again for the second steal.
        while (value(world, "actorIndex") != 0) {
            command(3);
            game.press(Emulator.FIRE);
            awaitCommand();
        }
        game.press(Emulator.RIGHT);
        game.press(Emulator.FIRE);
        assertEquals("\u5077\u76d7\u5931\u8d25\uff01", Emulator.get(world, "popup"));
        game.press(Emulator.FIRE);
        game.waitFor("the popup to close", () -> game.state() != -12);
        assertEquals(held + 1, game.bagCount(drop));
    }

    @Test
    public void tamingCatchesThePetThatThenJoins() {
        meetAMonster();
        // Rolls now land on their minimum plus 1; health is set to a fifth of the maximum by
        // integer division, so a maxHealth of 52 gives 10.
        game.rigDice(1);
        Object target = monster(0);
        Emulator.set(target, "catchable", 1);
        Emulator.set(target, "health", value(target, "maxHealth") / 5);
        game.press(Emulator.RIGHT);
        game.press(Emulator.DOWN);
        game.press(Emulator.FIRE);
        game.waitFor("the capture", () -> game.state() == -25);
        assertEquals(0, value(world, "captureResult"));
        assertTrue((Boolean) game.getStatic("Unit", "hasCustomName"));
        String name = (String) Emulator.get(target, "label");
        // Attacks at each command and dismisses anything else with FIRE until the battle ends.
        while (inBattle()) {
            if (game.state() == 27) {
                attack();
            } else {
                game.press(Emulator.FIRE);
            }
        }
        game.waitFor("the map", () -> game.state() == 0);
        game.press(Emulator.LEFT_SOFT);
        game.press(Emulator.FIRE);
        game.press(Emulator.FIRE);
        // Moves the cursor to column slotCount % 6; with 8 slots it stops at column 2.
        while (value(world, "cursorColumn") < ((Number) game.getStatic("Unit", "slotCount")).intValue() % 6) {
            game.press(Emulator.RIGHT);
        }
        game.press(Emulator.FIRE);
        game.press(Emulator.DOWN);
        game.press(Emulator.FIRE);
        // The captured monster joins as the pet, player 1, under the monster's own label.
        assertEquals(name, Emulator.get(game.player(1), "name"));
    }

    @Test
    public void thePetDuelOfTheTamerIsFoughtAndTheScriptGoesOn() {
        // The tamer stands at tile (26, 2); state 58 is his question and 122 the duel's banner.
        game.standBelow(new int[] { 26, 2 });
        game.press(Emulator.FIRE);
        game.waitFor("the tamer's question", () -> game.state() == 58);
        game.press(Emulator.FIRE);
        game.waitFor("the duel", () -> game.state() == 122);
        fightTheDuel();
        assertEquals(116, game.state());
        assertEquals("\u6218\u6597\u80dc\u5229!", Emulator.get(world, "message"));
        game.press(Emulator.FIRE);
        // Once the battle ends, the script goes on, shown by state 43 and its message.
        game.waitFor("the script after the duel", () -> !inBattle() && game.state() == 43);
        assertEquals("\u8363\u8a89\u589e\u52a010", Emulator.get(world, "message"));
    }

    /** Attacks with every member until the duel's result shows. */
    private void fightTheDuel() {
        // The first FIRE passes the banner; then FIRE answers each command (27) or state -1, for
        // up to two minutes, until result state 116 or state 28 appears.
        game.press(Emulator.FIRE);
        for (long end = System.currentTimeMillis() + 120000; System.currentTimeMillis() < end
                && game.state() != 116 && game.state() != 28;) {
            int state = game.state();
            if (state == 27 || state == -1) {
                game.press(Emulator.FIRE);
            } else {
                Emulator.sleep(100);
            }
        }
    }

    /** 旅人 is challenged by the hero through the operator's line, up to the fight's banner. */
    private void challenge() throws Exception {
        // The account of the challenging player; the operator command that follows names it.
        server.addAccount("ranger", "secret3", "\u65c5\u4eba");
        server.command("\u6e38\u4fa0 \u65c5\u4eba");
        // the challenge comes with the reply to the client's next request: skip the keep-alive's wait
        Emulator.set(Emulator.get(game.view(), "network"), "idleCount", 49);
        game.waitFor("the challenge", () -> game.state() == 122);
    }

    @Test
    public void aSkillInAFightWithAnotherPlayerInflictsItsCondition() throws Exception {
        // the hero as the server keeps him after some play: level 3 (the MP that 毒雾 asks) and 毒雾 learnt
        Object stored = Emulator.get(((java.util.Map<?, ?>) Emulator.get(server, "accounts")).get("wanderer"), "hero");
        Emulator.set(stored, "level", 3);
        Emulator.set(stored, "skills", new byte[] { 5, 0, 0, 0 });
        game.stop();
        game = Emulator.start();
        game.logIn("wanderer", "secret2");
        game.waitForWorld();
        // The restarted client has a new screen, so world must be read again.
        world = game.screen();
        Emulator.set(world, "targetCursor", (byte) 2); // as a field battle's skill on a third monster leaves it
        challenge();
        game.rigDice(0);
        game.press(Emulator.FIRE);
        game.waitFor("a command", () -> game.state() == 27);
        Object opponent = ((Object[]) Emulator.get(world, "opponentUnits"))[0];
        int hp = value(opponent, "hp");
        command(2);
        game.press(Emulator.FIRE);
        game.press(Emulator.FIRE);
        // For up to 60 s, FIRE answers commands until the opponent is both poisoned and below the
        // HP he had before.
        for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end
                && (value(opponent, "condition") != 3 || value(opponent, "hp") >= hp);) {
            if (game.state() == 27 || game.state() == -1) {
                game.press(Emulator.FIRE);
            } else {
                Emulator.sleep(100);
            }
        }
        assertEquals(3, value(opponent, "condition"));
        assertTrue(value(opponent, "hp") < hp);
        // from then on the poison takes its share at each of his turns, while the party defends
        for (int round = 0; round < 2; round++) {
            // Every round has the hero defend and then the pet; the round's end shows as the
            // hero's command again, and the opponent must have lost exactly poisonDamage.
            game.waitFor("the hero's command", () -> game.state() == 27 && value(world, "actorIndex") == 0);
            hp = value(opponent, "hp");
            command(3);
            game.press(Emulator.FIRE);
            game.waitFor("the pet's command", () -> game.state() == 27 && value(world, "actorIndex") == 1);
            command(3);
            game.press(Emulator.FIRE);
            game.waitFor("the next round", () -> game.state() == 27 && value(world, "actorIndex") == 0);
            assertEquals(hp - value(opponent, "poisonDamage"), value(opponent, "hp"));
        }
    }

    @Test
    public void thePetPaysForEachSkillInAFightWithAnotherPlayer() throws Exception {
        challenge();
        game.press(Emulator.FIRE);
        Object pet = game.player(1);
        // Each cast takes this cost; with 25 MP and a cost of 10, the pet casts at 25 and 15, and
        // at 5 the FIRE leaves the skill list (74) open.
        short cost = ((short[]) Emulator.get(game.view(), "mpCosts"))[4];
        for (int mp = value(pet, "mp");; mp -= cost) {
            // the hero defends, and the pet, the last to choose, casts its first skill while it can pay
            game.waitFor("the hero's command", () -> game.state() == 27 && value(world, "actorIndex") == 0);
            command(3);
            game.press(Emulator.FIRE);
            game.waitFor("the pet's command", () -> game.state() == 27 && value(world, "actorIndex") == 1);
            command(2);
            game.press(Emulator.FIRE);
            if (mp < cost) {
                assertEquals(74, game.state());
                break;
            }
            game.press(Emulator.FIRE);
            assertEquals(mp - cost, value(pet, "mp"));
        }
    }

    @Test
    public void aFightWithAnotherPlayerStartedByTheOperatorEndsWith646ToTheServer() throws Exception {
        challenge();
        // A fight started by the operator marks the world as the server's side, and its opponent
        // is the account added by challenge().
        assertTrue((Boolean) Emulator.get(world, "isServer"));
        assertEquals("\u65c5\u4eba", Emulator.get(((Object[]) Emulator.get(world, "opponentUnits"))[0], "name"));
        fightTheDuel();
        game.waitFor("the map", () -> !inBattle() && game.state() == 0);
        // After the map returns, the server must have received the result report.
        game.waitFor("the report to reach the server", () -> server.reports.contains("646 0 3"));
    }

    @Test
    public void anItemInAFightWithAnotherPlayerHealsAndLeavesTheBag() throws Exception {
        challenge();
        game.press(Emulator.FIRE);
        game.waitFor("the hero's command", () -> game.state() == 27 && value(world, "actorIndex") == 0);
        Emulator.set(game.player(0), "hp", (short) 10);
        // Bag slot id 0 counts the potions; 117 is the state after choosing the item in this kind
        // of fight.
        int potions = game.bagCount(0);
        command(1);
        game.press(Emulator.FIRE);
        assertEquals(117, game.state());
        game.press(Emulator.FIRE);
        game.waitFor("the pet's command", () -> game.state() == 27 && value(world, "actorIndex") == 1);
        command(3);
        game.press(Emulator.FIRE);
        // The potion leaves the bag and heals only when the round is resolved, so both checks come
        // after the next round begins.
        game.waitFor("the next round", () -> game.state() == 27 && value(world, "actorIndex") == 0);
        assertEquals(potions - 1, game.bagCount(0));
        assertTrue(value(game.player(0), "hp") > 10);
    }
}
