/*
 * Swaps screens in a fixed order. enter(GameView) stores the view first. The four-argument enter
 * then marks this screen active, makes the old screen leave, and loads each path in the new
 * screen's imagePaths through view.loadImage. If asked, it builds the world for the new screen's
 * currentMap, and only then enters the new screen and makes it active. The world build fills
 * shared static tables in GameState and GameView from resources named after the map id: the map
 * layer and tileset, monster tables and animation, skill data, event script records and the map's
 * people. While this screen is active, update draws the loading bar and key input does nothing.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Switches from one screen to another: leaves the old one, loads the images the new one lists in
 * its imagePaths, in order, into GameView.images, then enters it. It is the active screen while it
 * loads.
 */
final class LoadingScreen extends Screen {
    /**
     * Set only by enter(GameView), which has to run before the four-argument enter, since that
     * method and update both read it.
     */
    GameView view;

    public void enter(GameView view) {
        this.view = view;
        view.activeMenu = this;
    }

    public void enter(Screen from, Screen to, boolean unused, boolean loadWorld) {
        // Set before any loading, so code that reads activeMenu during the switch finds this
        // screen, not the old one being left or the new one not yet entered.
        view.activeMenu = this;
        // A null from skips only the leave step; the rest of the switch still runs.
        if (from != null) {
            from.leave();
        }
        Vector paths = to.imagePaths;
        // A null list loads nothing; the paths load in list order.
        for (int i = 0; paths != null && i < paths.size(); i++) {
            view.loadImage((String) paths.elementAt(i));
        }
        // Runs before to.enter, so the new screen enters with the map and its tables already in
        // place.
        if (loadWorld) {
            loadWorld(to.currentMap);
        }
        to.enter(view);
        view.activeMenu = to;
    }

    /**
     * The map of the world screen: its layer, tileset, monster tables, party skills, event scripts
     * and the people on it.
     */
    private void loadWorld(int id) {
        // The view is handed to the game state before any map resource is read.
        GameState world = GameView.game;
        world.view = view;
        // The map id picks the resource name, for example id 3 reads /map3.dat, which the map
        // parses with the view.
        GameView.map.load(new DataInputStream(new ByteArrayInputStream(world.loadResource("/map" + id + ".dat"))), view);
        // The map's init runs only when GameView.useMapBuffer is set.
        if (GameView.useMapBuffer) {
            GameView.map.init(view);
        }
        try {
            // On an IOException the trace is printed and the tileset slot keeps its previous
            // image.
            view.images[GameState.TILESET] = Image.createImage("/map" + id + ".png");
        } catch (java.io.IOException e) {
            e.printStackTrace();
        }
        // Probes /monster<id>_1.evt, then _2 and so on, and stops at the first missing file, so
        // count is the run of consecutive files from 1: if _1 and _2 exist and _3 does not, count
        // is 2, and any file after a gap is not counted.
        int count = 0;
        while (world.loadResource("/monster" + id + "_" + (count + 1) + ".evt") != null) {
            count++;
        }
        GameState.monsterCount = count;
        // Every event table gets count entries before GameView.loadMonsterEvents is called, so
        // index j stands for file j + 1.
        GameState.eventNames = new String[count];
        GameState.eventX = new short[count];
        GameState.eventY = new short[count];
        GameState.eventHp = new short[count];
        GameState.eventAttack = new short[count];
        GameState.eventDefense = new byte[count];
        GameState.eventSpeed = new byte[count];
        GameState.eventExp = new short[count];
        GameState.eventGold = new short[count];
        GameState.eventSprite = new byte[count];
        GameState.eventLevel = new byte[count];
        GameState.eventType = new byte[count];
        GameState.eventRange = new byte[count];
        GameState.eventDelay = new byte[count];
        GameState.eventDrop = new byte[count];
        GameState.eventDropRate = new byte[count];
        GameState.eventSkill = new byte[count];
        GameState.eventSkillRate = new byte[count];
        GameState.eventElement = new byte[count];
        GameState.eventBehavior = new byte[count];
        GameState.eventRespawn = new byte[count];
        GameView.loadMonsterEvents();
        // the monsters that roam the map come from the same tables
        GameState.enemyTypeCount = count;
        // These assignments share the event arrays rather than copying them, so a write through an
        // enemy table shows in the matching event table and the reverse.
        GameState.enemyNames = GameState.eventNames;
        GameState.enemyHealth = GameState.eventHp;
        GameState.enemyAttacks = GameState.eventAttack;
        GameState.enemyLevels = GameState.eventLevel;
        GameState.enemyExp = GameState.eventExp;
        GameState.enemyGold = GameState.eventGold;
        GameState.enemySpriteSets = GameState.eventSprite;
        GameState.enemyBattleSpeeds = GameState.eventSpeed;
        GameState.enemyCatchables = GameState.eventType;
        GameState.enemyDropRates = GameState.eventDropRate;
        GameState.enemyGroupSizes = GameState.eventRespawn;
        GameState.enemyHitRates = GameState.eventDelay;
        GameState.enemyEvasionRates = GameState.eventRange;
        GameState.enemyElements = GameState.eventElement;
        GameState.enemySkillRates = GameState.eventSkillRate;
        GameState.enemyLuck = GameState.eventBehavior;
        // These five get arrays of their own because their element types differ from the event
        // tables or their values are fixed; byte defenses and drops widen to short and keep their
        // sign, so a byte -1 stays -1.
        GameState.enemyDefenses = new short[count];
        GameState.enemyDrops = new short[count];
        GameState.enemySpeeds = new byte[count];
        GameState.enemyWidths = new byte[count];
        GameState.enemyHeights = new byte[count];
        for (int j = 0; j < count; j++) {
            GameState.enemyDefenses[j] = GameState.eventDefense[j];
            GameState.enemyDrops[j] = GameState.eventDrop[j];
            // Every monster type gets speed 2 and a 24 by 24 size, whatever its event file holds.
            GameState.enemySpeeds[j] = 2;
            GameState.enemyWidths[j] = 24;
            GameState.enemyHeights[j] = 24;
        }
        // With no monster files, animation slot 2 keeps whatever it held before. Any exception
        // while loading the monster animation or image is printed, and the rest of the map still
        // loads.
        if (count > 0) {
            view.animations[2] = new AnimationPlayer(view);
            try {
                view.animations[2].load(new DataInputStream(new ByteArrayInputStream(world.loadResource("/monster" + id + ".dat"))));
                world.loadImage("/monster" + id + ".yy");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Skill data is reloaded on every world load, after the monster tables are in place.
        view.loadSkillData();
        // the map's scripts become the event records, in order: record n is script n
        view.scriptPlayer.clearRecords();
        byte[] scripts = world.loadResource("/event" + id + ".dat");
        if (scripts != null) {
            try {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(scripts));
                // A count of zero or less saves no records, and a missing file leaves the records
                // empty.
                for (int n = in.readShort(); n > 0; n--) {
                    byte[] record = new byte[in.readShort()];
                    in.readFully(record);
                    EventScriptPlayer.saveRecord(record);
                }
                in.close();
            } catch (java.io.IOException e) {
                e.printStackTrace();
            }
        }
        // the map's people, /npc<map>.dat: byte n, then n x {UTF name; short x, y (the sprite's top
        // left in map pixels); byte look (0 boy, 1 girl); byte sequence}. Look k draws with animation
        // 5 + k and image 16 + k.
        world.enemyConfigs = null;
        byte[] people = world.loadResource("/npc" + id + ".dat");
        if (people != null) {
            try {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(people));
                world.enemyConfigs = new EnemyConfig[in.readByte()];
                for (int i = 0; i < world.enemyConfigs.length; i++) {
                    EnemyConfig person = new EnemyConfig();
                    person.name = in.readUTF();
                    person.posX = in.readShort();
                    person.posY = in.readShort();
                    byte look = in.readByte();
                    person.animIndex = (byte) (5 + look);
                    person.imageIndex = (byte) (16 + look);
                    person.sequence = in.readByte();
                    // Each look's animation and sprite sheet load once and are then shared by
                    // everyone with that look, on this map and on later ones; any look other than
                    // 0 loads the /girl files.
                    if (view.animations[person.animIndex] == null) {
                        String sprite = look == 0 ? "/boy" : "/girl";
                        view.animations[person.animIndex] = new AnimationPlayer(view);
                        view.animations[person.animIndex].load(
                                new DataInputStream(new ByteArrayInputStream(world.loadResource(sprite + ".dat"))));
                        view.images[person.imageIndex] = view.loadSpriteSheet(sprite + ".yy");
                    }
                    // The shared player is reset once per person, with that person's sequence and
                    // that person's own frameState.
                    view.animations[person.animIndex].reset(person.sequence, 0, person.frameState);
                    world.enemyConfigs[i] = person;
                }
                in.close();
            } catch (java.io.IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void leave() {
    }

    /**
     * Key presses and releases have no effect while loading.
     */
    public void keyPressed(int key) {
    }

    public void keyReleased(int key) {
    }

    public void update() {
        // Called on each update, so the bar is redrawn for as long as this screen stays active.
        view.drawLoadingBar("\u8f7d\u5165\u4e2d");
    }

    public void receiveData(int code, byte[] data) {
    }
}
