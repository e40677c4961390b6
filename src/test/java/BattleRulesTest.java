import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The hit and damage rules of BattleController, on units whose numbers are known. */
public class BattleRulesTest {
    private static Emulator game;

    @BeforeClass
    public static void start() {
        Emulator.clearRecordStores();
        game = Emulator.start();
    }

    @AfterClass
    public static void stop() {
        game.stop();
    }

    private static int clampRate(int evasion, int hitRate) throws Exception {
        Method clamp = game.gameClass("BattleController").getMethod("clampRate", byte.class, byte.class);
        return ((Number) clamp.invoke(null, (byte) evasion, (byte) hitRate)).intValue();
    }

    private static Object unit(int level) throws Exception {
        java.lang.reflect.Constructor<?> make = game.gameClass("Unit").getDeclaredConstructor();
        make.setAccessible(true);
        Object unit = make.newInstance();
        Emulator.set(unit, "level", (short) level);
        return unit;
    }

    /** BattleController.computeDamage(attacker, defender) for units set up as the test says. */
    private static int damage(Object attacker, Object defender) throws Exception {
        java.lang.reflect.Constructor<?> make = game.gameClass("BattleController").getDeclaredConstructors()[0];
        make.setAccessible(true);
        Object engine = make.newInstance(new Object[] { null });
        Method compute = engine.getClass().getDeclaredMethod("computeDamage", attacker.getClass(), defender.getClass());
        compute.setAccessible(true);
        return ((Number) compute.invoke(engine, attacker, defender)).intValue();
    }

    private static int stat(Object unit, String name) {
        return ((Number) Emulator.call(unit, name)).intValue();
    }

    @Test
    public void theHitRateLeansOnTheGapAndStaysWithinAHundred() throws Exception {
        assertEquals(100, clampRate(40, 80));
        assertEquals(45, clampRate(90, 60));
        assertEquals(0, clampRate(120, 10));
        assertEquals(70, clampRate(70, 70));
    }

    @Test
    public void aMissDealsOneAndAHitDealsAttackLessDefenceAtLeastTheLevel() throws Exception {
        Object attacker = unit(10);
        Object defender = unit(1);
        Emulator.set(attacker, "hitRate", (byte) 10);
        Emulator.set(defender, "hitRate", (byte) 10);
        Emulator.set(attacker, "missRoll", (byte) 100);
        assertEquals(1, damage(attacker, defender));

        Emulator.set(attacker, "missRoll", (byte) 1);
        Emulator.set(attacker, "hitRate", (byte) 100);
        Emulator.set(attacker, "damageRate", (byte) 100);
        int raw = stat(attacker, "attack") - stat(defender, "defense");
        assertEquals(Math.max(raw, 10) + 2, damage(attacker, defender));

        Emulator.set(attacker, "critFlag", (byte) 1);
        Emulator.set(attacker, "missRoll", (byte) 100);
        assertEquals(Math.max(raw * 2, 10) + 2, damage(attacker, defender));

        Emulator.set(defender, "guardFlag", (byte) 1);
        assertEquals(Math.max(1, (Math.max(raw * 2, 10) + 2) / 3), damage(attacker, defender));
    }
}
