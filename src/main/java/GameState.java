/*
 * The world screen's state machine: update runs once a frame and first handles the server replies
 * that receiveData queued on the network thread. It then sends the hero's place every 20 frames
 * outside battle, starts a pending challenge or encounter, and finally dispatches on state to draw
 * and run walking, the menus, event script states or battle states. keyPressed only routes keys:
 * battle keys and script keys go into vectors that the next frame consumes, so script and battle
 * logic always run on the drawing thread. enter must run before the first update, since it sets
 * view, loads the two hero sheets, places the hero and builds the roaming monsters. Most data is
 * shared through GameView's statics (players, map) and the fields below, which battles and scripts
 * reset as they start.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.media.Player;

/** The world screen: the map, the player, the in-game menus and battles. */
final class GameState extends Screen implements CommandListener {
    // item kind that stacks in equipment slot 6 (ammunition)
    static final int DRUG_KIND = 6;

    // view mode 0..3, from the first character of the map name
    static byte viewMode;
    /**
     * In panelEnabled, a value of 3 greys out entry 2 of the team panel.
     */
    static int gameMode;

    /**
     * Set by enter; every drawing, network and script call goes through it, so nothing here works
     * before enter has run.
     */
    GameView view;
    /**
     * Counts frames in update, but battles and some menus reset it to 0 (preparePartyAndEngine,
     * finishCommand, openEntry); updateScript compares it with scriptTick to find the first frame
     * of a script state.
     */
    int tick;
    /**
     * Counted every frame and reset to 0 when the bag cursor moves or the bag opens.
     */
    int frameCount;
    int frameCounter;
    Player[] soundPlayers;
    int musicMode;

    // ---- world: map, camera, other units ----
    short scrollX, scrollY;
    /**
     * Becomes heroPortrait when enter sets up the party.
     */
    Image avatarImage;
    boolean flagEnabled;
    Vector eventList = new Vector();
    /**
     * Chat lines as shown, at most 20, with the oldest dropped first by showChat; it is
     * synchronized on itself because drawList copies it.
     */
    Vector messageList = new Vector();
    /**
     * Lines flashed over the map one at a time, each for 40 frames by drawMessageQueue; replies,
     * scripts and EventManager.refresh all add to it, so every access synchronizes on it.
     */
    Vector messageQueue = new Vector();
    Object selectedNpc;
    /**
     * Id of the nearby player chosen in state 35, taken from visibleIds at the list cursor; the
     * team and alliance requests of state 17 send it.
     */
    int selectedTarget;
    /**
     * The hero's name as enter sets up the party; it prefixes the hero's own chat lines in
     * commandAction.
     */
    String userName;
    EnemyConfig[] enemyConfigs;

    /**
     * How many of the 30 npc slots hold players from the last 529 reply; placePlayers rewrites
     * slots 0..count-1 and leaves the others as they were.
     */
    int npcCount;
    int[] npcIds;
    String[] npcNames;
    /**
     * placePlayers synchronizes on this array while it rewrites the npc slots.
     */
    short[] npcX;
    short[] npcY;
    /**
     * Where the last 529 put each player; npcX and npcY keep the previous place of a player
     * already listed, so the distance between the two is what remains to be walked.
     */
    short[] npcTargetX;
    short[] npcTargetY;
    byte[] npcDirection;
    byte[] npcFrame;
    int[] npcFlags;
    Object[] npcTitles;
    String[] npcGuilds;
    Object[] npcTeams;
    Object[] npcHeads;
    Object[] npcBodies;
    Object[] npcWeapons;
    Object[] npcWings;
    Object[] npcMounts;
    Object[] npcPets;
    Object[] npcEffects;
    Object[] npcEquips;
    Object[] npcBuffs;
    String[] npcMessages;
    /**
     * Kept across 529 replies for a player already listed, 0 for a new one.
     */
    byte[] facing;
    byte[] pose;
    /**
     * The low bit of the look byte that 529 sends for the player.
     */
    byte[] spriteSet;
    byte[][] statusIcons;
    byte[][] statusFrames;
    byte[][] slotIds;
    byte[][] slotLevels;
    byte[][] slotCounts;
    /**
     * [hero sheet][entry 0..12][five-int AnimationPlayer state]; enter resets every entry of both
     * sheets to frame 0 of a sequence picked from the entry index.
     */
    int[][][] animStates;
    short[][] partIds;
    String[] filterNames;
    byte disguiseMode;
    short disguiseTarget;
    short cursor;
    /**
     * Ids of the nearby players, indexed like the names openNearby lists; state 35 reads the one
     * at listCursor.
     */
    int[] visibleIds;

    // drops on the map
    static int[] dropTimers;
    static byte[] dropTypes;
    int[] dropTiles;

    // monster tables of the map (/monster<map>_<n>.evt)
    static int monsterCount;
    static String[] eventNames;
    static short[] eventX;
    static short[] eventY;
    static short[] eventHp;
    static short[] eventAttack;
    static byte[] eventDefense;
    static byte[] eventSpeed;
    static short[] eventExp;
    static short[] eventGold;
    static byte[] eventSprite;
    static byte[] eventLevel;
    static byte[] eventType;
    static byte[] eventRange;
    static byte[] eventDelay;
    static byte[] eventDrop;
    static byte[] eventDropRate;
    /**
     * fighter reads this at the groupId found from the monster's name, so a row with a non-zero
     * skill gives the battle monster that status effect.
     */
    static byte[] eventSkill;
    static byte[] eventSkillRate;
    static byte[] eventElement;
    static byte[] eventBehavior;
    static byte[] eventRespawn;

    // monsters that roam the map (Actor.tryRespawn)
    static int enemyTypeCount;
    static String[] enemyNames;
    static short[] enemyHealth;
    static short[] enemyAttacks;
    static short[] enemyDefenses;
    static byte[] enemySpeeds;
    static byte[] enemyLevels;
    static short[] enemyExp;
    static short[] enemyGold;
    static short[] enemyDrops;
    static byte[] enemySpriteSets;
    static byte[] enemyBattleSpeeds;
    static byte[] enemyCatchables;
    static byte[] enemyDropRates;
    static byte[] enemyGroupSizes;
    static byte[] enemyHitRates;
    static byte[] enemyEvasionRates;
    static byte[] enemyElements;
    static byte[] enemyWidths;
    static byte[] enemyHeights;
    static byte[] enemySkillRates;
    static byte[] enemyLuck;
    int monsterImageOffset;

    // ---- in-game menus, bag, status and equipment pages ----
    byte menuIndex;
    /**
     * Row of the submenu; openEntry combines it as menuIndex * 10 + subMenuIndex, so menu 2 row 1
     * is entry 21.
     */
    int subMenuIndex;
    /**
     * While set, openEntry leaves the bag (entry 0) closed.
     */
    boolean itemsLocked;
    boolean gmChannelOpen;
    boolean actionLocked;
    boolean optionEnabled;
    boolean allianceEnabled;
    boolean atHeadquarters;
    /**
     * Size of the bag and shop grid; fillShop and openEntry both set 6 columns by 4 rows, and a
     * cell's index is row * gridColumns + column.
     */
    int gridRows;
    int gridColumns;
    int gridPage;
    int cursorRow;
    int cursorColumn;
    /**
     * Toggled every second frame by cursorAt, so the pointer bobs one pixel up and down.
     */
    boolean cursorBlink;
    /**
     * The bag slot under the cursor in state 3 (-1 keeps the item menu shut); in state 14 it is
     * the equipment slot, kept within 1..6.
     */
    int selectedSlot;
    /**
     * The four-entry menu over a bag item: by keyInBag, entry 0 closes it, 1 uses, 2 equips and 3
     * discards the stack.
     */
    boolean itemMenuOpen;
    int itemMenuIndex;
    /**
     * Rows of the target choice of states 123 and -11; targetIndex cycles modulo it, so it must
     * not be 0 there.
     */
    int partyCount;
    /**
     * In a battle the monster aimed at, from 0; on the map the row of the member choice.
     */
    byte targetIndex;
    /**
     * Set back to 4 whenever the shop or bag cursor moves or a shop list is rebuilt.
     */
    short tickerOffset;
    int tickerPause;
    int selectedMember;
    Image heroPortrait;
    Image viewedPortrait;
    String viewedName;
    int viewedLevel;
    int viewedJob;
    String viewedGuild;
    int viewedGold;
    int regionMapId;
    byte[] regionStates;
    byte[] memberGrades;
    byte[][] memberSkills;
    // the four skills of each party member (0 = none), as 1002 and the scripts give them
    byte[][] skillSlots = new byte[3][4];
    /**
     * Six entries, made in the constructor.
     */
    int[] statDeltas;

    // mall (商城)
    int shopId;
    /**
     * fillShop rebuilds these parallel arrays together, one entry per shop good or bag slot, so
     * they always share a length.
     */
    short[] shopItems;
    String[] shopNames;
    short[] shopIcons;
    int[] shopPrices;
    String[] shopDescriptions;
    /**
     * The most of an entry that can be chosen: 30 for a shop good and the bag count when selling;
     * in the mall the chosen count cycles from 0 to this.
     */
    byte[] shopStocks;
    /**
     * Mall count chosen for each entry; keyInServerJob sets shopSelected true exactly when this is
     * above 0.
     */
    byte[] shopCounts;
    boolean[] shopSelected;
    byte[] shopIconTypes;
    byte[] shopIconLevels;
    int listScrollX;
    /**
     * Money shown on the shop panel, copied from the hero by fillShop and buy; the mall sets it to
     * 0.
     */
    int money;

    // level-up popup and sparks
    String[] popupTexts;
    short[] popupX;
    short[] popupY;
    byte[] popupSpeed;
    int[] popupColors;
    short popupShown;
    /**
     * States 72 and the duel item states wait for this before applying what the popup announced.
     */
    boolean popupDone;
    /**
     * The state a battle popup moves to, taken by watchPopup and nextLevelUp.
     */
    byte nextState;
    short[] sparkX;
    short[] sparkY;
    byte[] sparkSize;
    int[] sparkColor;
    boolean sparksDone;
    boolean swayRight;

    // alliance fund
    int allianceFund;
    /**
     * 0 donates, any other value withdraws: it picks the confirmation text of state -34 and, in
     * 671, whether the limit is the hero's money or the fund.
     */
    int transferMode;
    int transferAmount;
    boolean editing;
    /**
     * Fourteen digit characters of the amount being typed; 671, 667 and 669 reset it to all zeros.
     */
    String amountText;
    int amountLimit;
    /**
     * 671 starts it at 13, the last of amountText's fourteen digits.
     */
    int digitIndex;
    byte digitValue;
    byte buttonIndex;

    // mercenary hire
    // the two choices of the hire page (GameView.paintHireMenu draws entries 1 and 2)
    static String[] hireOptions = { "", "\u6210\u4e3a\u4f63\u5175", "\u96c7\u4f63\u4f63\u5175" };
    /**
     * Sub-state of the hire page (state 36). Replies move it on: 12 to 13 or 14 (offer answered by
     * 603), 30 to 32 (list from 601), 34 to 35 or 14 (hire answered by 605), and 80 for a
     * mercenary leaving; enterScriptState keeps 80 and resets any other value to 0.
     */
    int hireState;
    int hireChoice;
    /**
     * Price of the hire offer; a refused offer (603) gives back 100 when this is under 1000,
     * otherwise a tenth of it.
     */
    int hirePrice;
    int digitPos;
    /**
     * Row chosen in the mercenary list; a failed hire (605) refunds mercFees at this row.
     */
    int listSelection;
    int listStart;
    int listSize;
    String[] mercNames;
    int[] mercLevels;
    String[] mercJobs;
    int[] mercFees;
    int messageOffset;
    /**
     * Set back to 0 by each hire reply (601, 603, 605) and on entering state 36.
     */
    int requestDelay;
    /**
     * The text of the last 603 or 605 reply, queued when the hire page is not waiting for it.
     */
    String serverMessage;
    boolean redraw;
    int barX, barY, barWidth, barHeight;

    // stat points
    static String[] statNames = { "\u6d3b\u529b", "\u5e7b\u529b", "\u8155\u529b", "\u80f8\u529b", "\u5e7b\u653b", "\u5e7b\u9632" };
    /**
     * enterScriptState sets 5 when state 40 starts.
     */
    int statState;
    int statRow;
    int statListTop;
    int statDigit;
    int[] statValues;
    int totalPoints;
    int remainingPoints;
    /**
     * Both set when state 40 starts: 1 for the hero, and for member 1 only if it is active.
     */
    byte heroPointsPending;
    byte partnerPointsPending;
    boolean pointerBlink;

    // ---- event scripts ----
    boolean eventRunning;
    /**
     * Page of the text box being shown (showText's page index): each key of a text state adds one,
     * and turnPage weighs it against pages().
     */
    int selectedIndex;
    /**
     * Cursor of the script menus: three rows in state 94, two in state 101.
     */
    int selectionIndex;
    /**
     * Job row 0..3 of state 88; changeJob stores it plus one as the job.
     */
    int selectionRow;
    int menuCursor;
    int cursorPos;
    int selection;
    /**
     * Text of state 107, set by showResult.
     */
    String resultText;
    String message;
    /**
     * Text of state -19, which returns to walking at its end.
     */
    String statusMessage;
    int lastStatus;
    /**
     * State 93 and askTravel read this as the map and scriptShort as the tile.
     */
    byte scriptByte;
    short scriptShort;
    /**
     * Item ids of the script's shop; fillShop lists them when buying.
     */
    short[] shopGoods;
    String[] menuLabels;
    /**
     * For each party member, the ids (as strings) of the skills still to learn; learn removes the
     * row learnt, and state 98 switches between members only when there are two lists.
     */
    Vector[] learnLists;
    /**
     * The skills refreshSkills gives the hero; only the first four are used.
     */
    byte[] skillIds;
    /**
     * The map byte of each team member from 573, parallel to teamList as 573 set it.
     */
    byte[] partyMembers;
    short monsterYy;
    boolean battleStarting;
    /**
     * One screen-wide row of pixels; state 37 draws it over a growing height as the curtain.
     */
    int[] curtainPixels;
    /**
     * Grows 12 pixels each frame of state 37; the script goes on once it reaches the screen's
     * height plus 36, so the covered screen lingers a few frames.
     */
    int curtainHeight;
    boolean leaving, forceRefresh, hasSave;
    boolean confirmed;
    /**
     * Six values per duel opponent: [0..2] arrive as shorts and [3..5] as bytes; startDuel takes
     * [0] as life, [1] attack, [2] defense and [3] level.
     */
    int[][] unitStats;
    /**
     * A copy of each opponent's unitStats, made by startDuel.
     */
    int[][] unitLimits;
    AnimationPlayer[] unitAnims;
    String[] unitNames;
    byte[] unitTypes;

    // ---- battle ----
    static String[] commandLabels;
    static String[] actionLabels;
    /**
     * Image slot of the battle background; the constructor sets TILESET.
     */
    static int backgroundIndex;
    /**
     * Level of the monster met; areaLevel gets the same value in startEncounter.
     */
    static byte targetLevel;
    static byte targetGroup;
    static int areaLevel;
    static byte bonusElement;
    static int weaponItemType;
    static int spellItemType;

    /**
     * True from preparePartyAndEngine until leaveBattle; while it holds, updateBattle draws every
     * frame, keyInBattle takes every key and the hero's place is not sent.
     */
    boolean battleMode;
    boolean battleOver;
    /**
     * The battle engine while a battle runs, null after leaveBattle.
     */
    Object inBattle;
    /**
     * Eight entries, each set to the hero by preparePartyAndEngine.
     */
    Unit[] slotUnits;
    /**
     * Monsters of a field battle; a duel leaves it empty.
     */
    Actor[] enemies;
    /**
     * Units of a duel; a field battle leaves it empty.
     */
    Unit[] opponentUnits;
    /**
     * True from startDuel until leaveBattle restores the party's saved life and magic.
     */
    boolean versusPlayers;
    /**
     * Battle places, set from the PARTY and ENEMY tables and indexed by party member or monster
     * index.
     */
    short[] partyX, partyY;
    short[] enemyX, enemyY;
    /**
     * Set to 24 for each battle; added to a monster's y to place its damage number.
     */
    int enemyBarOffset;
    byte enemyCount;
    byte partySize;
    byte playerCount;
    /**
     * Unit codes in acting order, partySize + enemyCount long: 0..2 party members, 10 + i monster
     * i, and 20 a defeated monster.
     */
    int[] turnOrder;
    /**
     * Acting order of a duel: entries of 10 and up are opponents (10 + index), lower ones party
     * members; the duel item branch reads the entry just before turnIndex.
     */
    byte[] versusTurnOrder;
    int turnCount;
    int turnIndex;
    /**
     * Per party member, set back to 0 once that member has acted.
     */
    byte[] unitFlags = new byte[3];
    /**
     * Set to 1 for the member a guard skill (category 3 or 4) targets.
     */
    byte[] defendFlags = new byte[3];
    int[] unitCounters;
    /**
     * The member acting now; it also picks its four skill rows, as row = skillScroll + skillCursor
     * + actorIndex * 4.
     */
    byte actorIndex;
    byte targetAllyIndex;
    byte currentEnemy;
    /**
     * Codes that can be chosen as target in a duel (states -1 and 117): active party members, then
     * standing opponents as 10 + index.
     */
    byte[] targetRefs;
    boolean actionChosen;
    /**
     * Index into turnOrder of a skill's target; finishCommand and applySkill read turnOrder there.
     */
    byte targetCursor;
    byte slotIndex;
    /**
     * Step within a battle state: in state 75, 0 and 2 are the key sequence, 101 the effect
     * animation, 102 the wait for the number, and other values the target choice; states -9/-10,
     * 23 and 24 use 101 to 103 too.
     */
    int phase;
    boolean criticalHit;
    boolean attackHits;
    int pendingDamage;
    /**
     * True while a damage number is on screen; many states wait for it to clear before going on.
     */
    boolean damageShown;
    int damageAmount, damageColor, damageLife;
    short damageX, damageY;
    String bannerText;
    int bannerTimer;
    /**
     * Set to -1 as each battle starts.
     */
    byte commandIndex;
    /**
     * Top of the command menu: state 29 slides it from fadeLimit up to screenHeight - 96 and state
     * 30 slides it back down.
     */
    short menuTop;
    byte skillCursor, skillScroll;
    /**
     * Per member, the index of its last non-empty skill slot, -1 when it has none.
     */
    byte[] spellCounts;
    int skillVisible;
    byte skillPhase, skillIndex;
    /**
     * Keys of the skill's key sequence; placeSequence lays out one icon per entry.
     */
    byte[] sequence;
    int sequencePos;
    int waitTimer;
    /**
     * Frames left for the key sequence of state 75; at 0 finishCommand fires the skill.
     */
    byte animStart, animEnd;
    byte pressedDirection;
    /**
     * Bag slot of the item chosen in battle, used once its target is known.
     */
    int bagSlot;
    boolean itemMenuActive, itemSelected;
    int itemScroll, itemCursor, itemPage, itemTimer;
    short targetX, targetY;
    Unit actor;
    Unit targetUnit;
    int hpChange;
    /**
     * isReady shows entry 0 at effectX[0], effectY[0].
     */
    int[] hpChanges;
    short[] effectX, effectY;
    byte effectType;
    byte attackType;
    int labelX, labelY;
    /**
     * Loaded from /skill.dat, with its sprites from /skill.yy, the first time a battle is
     * prepared, then kept for later battles.
     */
    AnimationPlayer effectPlayer;
    /**
     * AnimationPlayer state of the skill effect; [1] = -1 keeps the effect from drawing until
     * finishCommand resets it.
     */
    int[] effectState;
    Image effectSprites;
    int effectOffsetX, effectOffsetY;
    int effectStep;
    boolean effectDone;
    Image effectImage;
    short[] effectFrames, effectOffsetsX, effectOffsetsY;
    byte[] effectDurations, effectLayers, effectSequence, effectScript;
    int[] effectColors;
    // where the icons of the key sequence are drawn
    int[] progressIcons, progressValues;
    byte animFrame;
    byte[] comboSlots = new byte[5];
    boolean inputLocked;
    boolean capturing;
    /**
     * Index into CAPTURE_TEXTS, shown by state -25.
     */
    byte captureResult;
    /**
     * isServer marks a fight another player started with 646: when won it ends through the victory
     * fade instead of the result text, and leaveBattle does not run a script after it.
     */
    boolean isMultiplayer, isServer, ended, finished, pendingEnd, canRun, hasReserve, scriptedBattle, blockB, playerFirst,
            turnEnded, autoMode;
    int fadeStep, fadeSpeed;
    short fadeLimit;
    int lastAction;
    String popup;
    /**
     * -1 for none; a 527 reply during state -12 sets it, and the end of that popup adds it to the
     * bag.
     */
    short stolenItem;
    // value the server sent for the player-versus-player battle, sent back with 646
    short syncValue;

    // the images the world screen draws, loaded in this order into GameView.images; the slots left
    // to frame.png are filled when the world is entered (sprites, tileset, monsters)
    private static final String[] IMAGES = { "/frame.png", "/frame.png", "/cursor.png", "/frame.png",
            "/frame.png", "/digits.png", "/pointer.png", "/attr.png", "/items.png", "/frame.png", "/frame.png",
            "/frame.png", "/slot.png", "/updown.png" };

    /**
     * Image slots: TILESET for the map's tiles, MONSTER_IMAGE for the sheet loadImage decodes,
     * ARROW for the arrow the constructor puts there.
     */
    static final int TILESET = 14, MONSTER_IMAGE = 15, ARROW = 41;

    // the direction of each arrow key: up, +x, down, -x
    private static final int[] KEYS = { -1, -4, -2, -3 };

    // the tile the player stood on last frame, for the tiles that act when stepped on
    private int standingTile = -1;

    // the direction key held down, -1 for none
    private int heldKey = -1;

    // settings page: names, values and the choice of each
    private String[] optionNames;
    private String[][] optionValues;
    private byte[] optionSelections;
    private int optionRow;

    /**
     * Builds 51 image paths: the fourteen of IMAGES, frame.png in every other slot, then the five
     * fixed slots 41 and 47..50; the npc arrays hold 30 players, the cap placePlayers keeps to.
     */
    GameState() {
        imagePaths = new Vector();
        for (int i = 0; i < 51; i++) {
            imagePaths.addElement(i < IMAGES.length ? IMAGES[i] : "/frame.png");
        }
        imagePaths.setElementAt("/arrow.png", ARROW);
        imagePaths.setElementAt("/action.png", 47);
        imagePaths.setElementAt("/actionbg.png", 48);
        imagePaths.setElementAt("/effect.png", 49);
        imagePaths.setElementAt("/status.png", 50);
        npcIds = new int[30];
        npcNames = new String[30];
        npcX = new short[30];
        npcY = new short[30];
        npcTargetX = new short[30];
        npcTargetY = new short[30];
        npcDirection = new byte[30];
        npcFrame = new byte[30];
        npcFlags = new int[30];
        npcTitles = new Object[30];
        npcGuilds = new String[30];
        npcTeams = new Object[30];
        npcHeads = new Object[30];
        npcBodies = new Object[30];
        npcWeapons = new Object[30];
        npcWings = new Object[30];
        npcMounts = new Object[30];
        npcPets = new Object[30];
        npcEffects = new Object[30];
        npcEquips = new Object[30];
        npcBuffs = new Object[30];
        npcMessages = new String[30];
        facing = new byte[30];
        pose = new byte[30];
        spriteSet = new byte[30];
        statusIcons = new byte[30][4];
        statusFrames = new byte[30][3];
        slotIds = new byte[30][];
        slotLevels = new byte[30][];
        slotCounts = new byte[30][];
        animStates = new int[3][13][5];
        partIds = new short[2][13];
        filterNames = new String[0];
        dropTimers = new int[5];
        dropTypes = new byte[5];
        dropTiles = new int[5];
        regionStates = new byte[64];
        statDeltas = new int[6];
        statValues = new int[6];
        // One pixel row of the screen's width, so GameView.screenWidth must be known before a
        // GameState is made.
        curtainPixels = new int[GameView.screenWidth];
        partyMembers = new byte[0];
        // Fourteen zeros, the digit count of the fund amount.
        amountText = "00000000000000";
        backgroundIndex = TILESET;
    }

    /** The bytes of a resource, or null when there is none. */
    byte[] loadResource(String path) {
        // A missing resource gives null, so callers must check it before decoding.
        java.io.InputStream in = getClass().getResourceAsStream(path);
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            // Reads 1024-byte chunks until read returns 0 or less; an IOException part way gives
            // null instead of part of the data.
            for (int n; (n = in.read(buffer)) > 0;) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (java.io.IOException e) {
            return null;
        }
    }

    /** Loads a .yy sprite sheet into the monster slot and returns the slot. */
    int loadImage(String path) {
        // Always replaces slot MONSTER_IMAGE, so a second call drops the sheet the first one
        // loaded.
        view.images[MONSTER_IMAGE] = GameView.decodeImage(loadResource(path));
        return MONSTER_IMAGE;
    }

    public void enter(GameView view) {
        // Sets the view and state 0 before anything else, since every later call here goes through
        // view.
        this.view = view;
        state = 0;
        tick = 0;
        eventRunning = false;
        // Sheet 0 is /boy and sheet 1 /girl, each an animation file and its sprite sheet; a load
        // failure is printed and enter carries on.
        for (int i = 0; i < 2; i++) {
            String who = i == 0 ? "/boy" : "/girl";
            view.animations[i] = new AnimationPlayer(view);
            try {
                view.animations[i].load(new java.io.DataInputStream(getClass().getResourceAsStream(who + ".dat")));
                view.images[i] = view.loadSpriteSheet(who + ".yy");
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Maps each of the 13 entries to a sequence: 0 and 12 to 6, 9..11 to 4..6, 5 to 1, 6
            // to 0, 7 to 3, 8 to 2, and 1..4 to 8; entry 10, for example, gets sequence 5.
            for (int d = 0; d < 13; d++) {
                view.animations[i].reset(d == 0 || d == 12 ? 6 : d >= 9 ? d - 5 : d == 5 ? 1 : d == 6 ? 0 : d == 7 ? 3
                        : d == 8 ? 2 : 8, 0, animStates[i][d]);
            }
        }
        GameView.resetMonsterSlots();
        for (int i = 0; i < dropTimers.length; i++) {
            dropTimers[i] = -1;
        }
        regionStates[0] = -1;
        Unit player = GameView.players[0];
        // The party setup below runs while heroPortrait is null; once avatarImage has given it a
        // value, later calls to enter skip it.
        if (heroPortrait == null) {
            heroPortrait = avatarImage;
            userName = player.name;
            for (int i = 0; i < 3; i++) {
                GameView.players[i].setView(view);
                if (GameView.players[i].nickname == null) {
                    GameView.players[i].nickname = "";
                }
                if (GameView.players[i].isActive) {
                    GameView.players[i].recalcEquips(view);
                }
                // the skills 1002 gave are learnt (flagBits), for the scripts that teach skills
                for (int slot = 0; slot < 4; slot++) {
                    if (skillSlots[i][slot] != 0) {
                        // A skill id n sets bit n of flagBits; 1L makes the shift 64-bit, so ids
                        // 32 to 63 get their own bit too.
                        GameView.players[i].flagBits |= 1L << skillSlots[i][slot];
                    }
                }
            }
            player.slot = player.portrait;
            player.refreshEquipBonuses();
            // the stat points 1002 gives as not yet spent, the hero's and the pet's
            player.stats[0] = player.primaryPoints;
            GameView.players[1].stats[0] = player.secondaryPoints;
            // the server says which alliance the player is in
            sendAlliance(2, 0);
        }
        // After a locked move the hero returns to the zone place kept in view; otherwise it stands
        // on the entry tile, turned from index to pixels: with 30 columns, tile 65 is column 5 and
        // row 2, placed at (5 × tileWidth, 2 × tileHeight).
        if (view.isLocked) {
            player.setPosition(view.zoneX, view.zoneY);
            view.isLocked = false;
        } else {
            player.setPosition((short) (entryTile % GameView.map.cols * TileLayer.tileWidth),
                    (short) (entryTile / GameView.map.cols * TileLayer.tileHeight));
        }
        // Clears any move or cast left from before the map change and faces direction 2, down in
        // KEYS order.
        player.stopAction();
        player.clearMoveLocks();
        player.isCasting = false;
        player.direction = 2;
        // the map's monsters: each finds its own free place on the next frames
        actors = new Actor[enemyTypeCount == 0 ? 0 : Math.min(4, 2 * monsterCount)];
        for (int i = 0; i < actors.length; i++) {
            actors[i] = new Actor();
            actors[i].active = false;
            actors[i].stepCounter = 1;
        }
        // Taken before the first walk, so the tile the hero arrives on does not fire its script at
        // once; (12, 20) inside the sprite is the foot point walk uses too.
        standingTile = tileIndexAt(player.posX + 12, player.posY + 20);
        GameView.scrollMap();
        scrollX = player.scrollX;
        scrollY = player.scrollY;
        // Tells the server the new place now rather than after the 20 frames of update.
        sendPosition();
    }

    public void leave() {
        // Stops any walk so the hero is not still moving when this screen comes back.
        GameView.players[0].stopAction();
        view.releaseImages();
    }

    /**
     * An exception anywhere in the frame is printed and the rest of that frame is dropped; the
     * next frame starts over from the top.
     */
    public void update() {
        tick++;
        frameCount++;
        frameCounter++;
        try {
            handleReplies();
            // Every 20th frame outside battle the hero's place goes to the server (528).
            if (!battleMode && ++positionFrames >= 20) {
                positionFrames = 0;
                sendPosition();
            }
            // A 646 challenge waits in challenge until the hero is walking (state 0) and no battle
            // runs.
            if (challenge != null && state == 0 && !battleMode) {
                startChallenge();
            }
            // A pending encounter starts its battle here even before battleMode is set;
            // updateBattle returns true whenever a battle runs, and then the state switch below is
            // skipped.
            if ((battleMode || encounter != null) && updateBattle()) {
                return;
            }
            switch (state) {
                case 0:
                    walk();
                    drawWorld();
                    break;
                case 1:
                    drawWorld();
                    view.drawMainMenu();
                    break;
                case 2:
                    drawWorld();
                    view.drawMainMenu();
                    view.drawSubMenu();
                    break;
                // The bag and its two member choices (use 123, equip -11) share the main screen
                // drawing.
                case 3:
                case 123:
                case -11:
                    view.drawMainScreen();
                    break;
                case 13:
                    view.drawInfoPage();
                    break;
                case 14:
                    view.drawSelection();
                    break;
                case 15:
                    drawSkills();
                    break;
                case 16:
                    drawEvents();
                    break;
                case 18:
                    view.drawMiniMap();
                    break;
                case 20:
                    view.drawFrame((byte) 9, 0, 0, GameView.screenWidth, GameView.screenHeight, true);
                    view.graphics.setColor(7702443);
                    // Highlights the row optionRow, 34 pixels per row.
                    view.graphics.fillRoundRect(8, optionRow * 34 + 20, GameView.screenWidth - 14, 17, 10, 10);
                    view.drawOptionList((byte) 0, (byte) optionNames.length, (byte) optionNames.length, optionNames,
                            optionValues, optionSelections);
                    break;
                case 22:
                    drawWorld();
                    showConfirm("\u662f\u5426\u9000\u51fa\u6e38\u620f?", "\u662f", "\u5426");
                    break;
                // A message about a bag item; past its last page it goes back to the bag (state
                // 3).
                case 25:
                    view.drawMainScreen();
                    if (view.showText(message, selectedIndex, (byte) ARROW)) {
                        state = 3;
                    }
                    break;
                case 93:
                    // a script moves the player to another map: scriptByte is the map, scriptShort the tile
                    currentMap = scriptByte;
                    entryTile = scriptShort;
                    // Hands this screen to the loader with the new map and tile just set.
                    view.loader.enter(this, this, false, true);
                    break;
                case 107:
                    drawWorld();
                    if (view.showText(resultText, selectedIndex, (byte) ARROW)) {
                        state = 0;
                    }
                    break;
                // The team and alliance panel over the submenu: drawMenuPanel reads menuIndex, so
                // the panel's cursor is put there for the call and the main menu row restored
                // right after.
                case -5:
                    drawWorld();
                    view.drawMainMenu();
                    view.drawSubMenu();
                    byte mainIndex = menuIndex;
                    menuIndex = (byte) panelCursor;
                    view.drawMenuPanel();
                    menuIndex = mainIndex;
                    break;
                case 26:
                    drawWorld();
                    view.drawSideMenu();
                    break;
                case 35:
                    drawWorld();
                    // Shows at most six names, the window starting five above the cursor: with
                    // cursor 8, names 3..8 are listed and row 5 is highlighted.
                    int first = Math.max(0, listCursor - 5);
                    String[] names = new String[Math.min(6, nearby.length - first)];
                    System.arraycopy(nearby, first, names, 0, names.length);
                    view.drawPopupMenu(20, 30, (byte) (listCursor - first), names);
                    break;
                case 17:
                    drawWorld();
                    view.drawPopupMenu(GameView.screenWidth - 70, 40, (byte) listCursor, PLAYER_ACTIONS);
                    break;
                case 31:
                    drawList();
                    break;
                case -33:
                    view.paintFundPanel();
                    break;
                case -34:
                    view.paintFundPanel();
                    showConfirm(transferMode == 0 ? "\u786e\u5b9a\u6350\u6b3e\u5417?" : "\u786e\u5b9a\u53d6\u6b3e\u5417?",
                            "\u786e\u5b9a", "\u53d6\u6d88");
                    break;
                case -39:
                    view.drawBagPanel();
                    break;
                case 34:
                    view.drawShopPanel();
                    break;
                // Any other state belongs to a script or a battle; when neither claims it the
                // world is drawn, so the frame is never left blank.
                default:
                    if (!updateScript() && !updateBattle()) {
                        drawWorld();
                    }
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // ---- the states event scripts set ----

    // keys pressed in script states, each {key, tick}: the frames handle them, so that scripts run on
    // the thread that draws. A key older than the last frame was left by a state that has ended.
    private final Vector scriptKeys = new Vector();

    // the script state the last script frame began in, and that frame's tick: a state's first frame
    // is one where either differs
    private int scriptState;
    private int scriptTick;

    // pixels moved or frames waited in a script state; runNext starts it again
    private int moved;

    // the state message state 97 goes back to after its text
    private int afterMessage;

    // learning page: the party member, the row chosen, and the names and levels of the skills listed
    private int learnMember;
    private int learnRow;
    private String[] learnNames;
    private short[] learnLevels;

    // frames the head line of messageQueue has been shown
    private int queueFrames;

    /**
     * Answers of state 99: only row 0 accepts the quest.
     */
    private static final String[] QUEST_ANSWERS = { "\u63a5\u53d7", "\u62d2\u7edd" };
    /**
     * Answers of state 100: only row 0 travels.
     */
    private static final String[] TRAVEL_ANSWERS = { "\u51fa\u53d1", "\u53d6\u6d88" };

    /**
     * The states updateScript runs and keyInScript queues keys for; a state not listed here falls
     * through to updateBattle.
     */
    private boolean isScriptState() {
        switch (state) {
            case 43:
            case 76:
            case 77:
            case -19:
            case 121:
            case 125:
            case 58:
            case 99:
            case 100:
            case 94:
            case 95:
            case 96:
            case 97:
            case 98:
            case 101:
            case 36:
            case 40:
            case -31:
            case -32:
            case -7:
            case 57:
            case 59:
            case 60:
            case 61:
            case 62:
            case 78:
            case 79:
            case 37:
            case 88:
                return true;
            default:
                return false;
        }
    }

    /** Draws and runs a state an event script set; false when the state is not a script's. */
    private boolean updateScript() {
        if (!isScriptState()) {
            return false;
        }
        // A state's first frame is one where the state differs from the last script frame's or
        // that frame was not the tick before: state 99 at tick 41 after 99 at tick 40 continues,
        // while a return to 99 at tick 60 starts it again.
        if (state != scriptState || tick != scriptTick + 1) {
            enterScriptState();
        }
        scriptState = state;
        scriptTick = tick;
        // Keys are handled only while the state is the one this frame began in; once a key changes
        // it, the remaining keys stay queued for the next frame.
        while (scriptKeys.size() > 0 && state == scriptState) {
            int[] key = (int[]) scriptKeys.elementAt(0);
            scriptKeys.removeElementAt(0);
            // A key counts only if pressed this tick or the one before, so keys queued while some
            // other state ran are dropped here.
            if (key[1] >= tick - 1 && key[1] <= tick) {
                keyInScriptState(key[0]);
            }
        }
        if (state == scriptState) {
            runScriptState();
        } else {
            // a key changed the state: the next frame begins the new one
            drawWorld();
        }
        return true;
    }

    /** A key in a state an event script set; false when the state is not a script's. */
    private boolean keyInScript(int key) {
        if (!isScriptState()) {
            return false;
        }
        // The tick is kept with the key so that updateScript can drop keys left from an earlier
        // state.
        scriptKeys.addElement(new int[] { key, tick });
        return true;
    }

    /** The first frame of a script state. */
    private void enterScriptState() {
        // moved counts pixels or frames within one state, so every new script state starts it at
        // 0.
        moved = 0;
        switch (state) {
            case 36:
                // a mercenary leaving (hireState 80, told by the server) is shown from its state
                if (hireState != 80) {
                    hireState = 0;
                }
                requestDelay = 0;
                break;
            // The stat point page starts at statState 5, with points pending for the hero and,
            // when member 1 is active, for it too.
            case 40:
                statState = 5;
                heroPointsPending = 1;
                partnerPointsPending = (byte) (GameView.players[1].isActive ? 1 : 0);
                break;
            case -31:
            case -32:
                buttonIndex = 0;
                break;
            default:
                break;
        }
    }

    /** Goes on with the script after the record that set the state. */
    private void runNext() {
        // moved is reset before the script runs, since the record the script reaches next may set
        // a state that counts with it.
        moved = 0;
        view.scriptPlayer.runCurrent();
    }

    /** One frame of a script state: draws it and, when it is done, goes on. */
    private void runScriptState() {
        EventScriptPlayer script = view.scriptPlayer;
        Unit player = GameView.players[0];
        switch (state) {
            // Message states: each key turns a page in keyInScriptState, and once showText reports
            // the last page passed, the script goes on.
            case 43:
            case 76:
            case 77:
            case 121:
                drawWorld();
                if (view.showText(message, selectedIndex, (byte) ARROW)) {
                    runNext();
                }
                break;
            // A status text that returns to walking instead of going on with the script.
            case -19:
                drawWorld();
                if (view.showText(statusMessage, selectedIndex, (byte) ARROW)) {
                    state = 0;
                }
                break;
            // A message shown over the page afterMessage names, then back to that state:
            // showScriptMessage(text, 96) shows the text over the bag and returns to selling.
            case 97:
                if (afterMessage == 95 || afterMessage == 96) {
                    view.drawBagPanel();
                } else if (afterMessage == 98) {
                    drawLearnList();
                } else {
                    drawWorld();
                }
                if (view.showText(message, selectedIndex, (byte) ARROW)) {
                    selectedIndex = 0;
                    state = (byte) afterMessage;
                }
                break;
            // The script's question, with its answers only on the last page (drawQuestion).
            case 58:
                drawWorld();
                drawQuestion(script.text, script.textArray, script.choiceCursor);
                break;
            case 99:
                drawWorld();
                drawQuestion(message, QUEST_ANSWERS, menuCursor);
                break;
            case 100:
                drawWorld();
                drawQuestion("\u8981\u51fa\u53d1\u5417\uff1f", TRAVEL_ANSWERS, menuCursor);
                break;
            case 94:
            case 101:
                drawWorld();
                drawQuestion(script.menuTitle, menuLabels, selectionIndex);
                break;
            case 88:
                drawWorld();
                // Jobs 1..4 of Unit.jobNames, so row r is job r + 1.
                String[] jobs = new String[4];
                System.arraycopy(Unit.jobNames, 1, jobs, 0, 4);
                drawQuestion("\u8bf7\u9009\u62e9\u804c\u4e1a\u3002", jobs, selectionRow);
                break;
            case 95:
            case 96:
                view.drawBagPanel();
                break;
            case 98:
                drawLearnList();
                break;
            case 36:
                drawWorld();
                view.paintHireMenu();
                break;
            case 40:
                drawWorld();
                view.paintStatMenu();
                break;
            case -31:
            case -32:
                drawWorld();
                showConfirm("\u6218\u76df\u57fa\u91d1", "\u6350\u6b3e", state == -31 ? "\u53d6\u6b3e" : "\u79bb\u5f00");
                break;
            case -7:
                // waiting for the server's answer (the alliance fund, the mall), which ends the wait;
                // without one it ends after 300 frames
                view.drawLoadingBar("\u8f7d\u5165\u4e2d");
                if (++moved >= 300) {
                    synchronized (messageQueue) {
                        messageQueue.addElement("\u7f51\u7edc\u8d85\u65f6!\u8bf7\u91cd\u8bd5.");
                    }
                    state = 0;
                }
                break;
            case 57:
                // the player turns to equipSlot (0 up, 1 +x, 2 down, 3 -x) and, in mode 1, walks
                // scaledValue pixels that way, through walls
                player.isCasting = false;
                player.direction = script.equipSlot;
                player.clearMoveLocks();
                // Frame 0 of the walk on the state's first frame only, so later frames keep
                // animating.
                if (moved == 0) {
                    player.animFrame = 0;
                }
                // Each step adds 6 to moved, so a walk of scaledValue 30 takes five frames and one
                // of 31 takes six.
                if (script.equipMode == 1) {
                    step(player);
                }
                drawWorld();
                if (script.equipMode != 1 || moved >= script.scaledValue) {
                    player.stopAction();
                    player.animFrame = 0;
                    runNext();
                }
                break;
            case 78:
                // stepsLeft steps of scaledAmount pixels each toward slotType
                player.isCasting = false;
                player.direction = script.slotType;
                player.clearMoveLocks();
                step(player);
                // Each step of scaledAmount pixels uses up one of stepsLeft: with scaledAmount 24
                // and stepsLeft 3, four frames a step and twelve in all.
                if (moved >= script.scaledAmount) {
                    moved = 0;
                    script.stepsLeft--;
                }
                drawWorld();
                if (script.stepsLeft <= 0) {
                    player.stopAction();
                    player.animFrame = 0;
                    runNext();
                }
                break;
            case 59:
                // the player faces slotType for slotValue frames
                player.direction = script.slotType;
                drawWorld();
                if (++moved >= script.slotValue) {
                    runNext();
                }
                break;
            case 60:
                // the player's sequence that the script set plays for waitFrames frames
                player.isCasting = false;
                // isBlocked holds the hero still while the script's sequence plays, and is cleared
                // before the script goes on.
                player.isBlocked = true;
                drawWorld();
                if (++script.waitCounter >= script.waitFrames) {
                    player.isBlocked = false;
                    runNext();
                }
                break;
            // Waits enemyWaitFrames frames with the map person animating, then puts back its saved
            // sequence.
            case 61:
                drawWorld();
                if (++script.enemyWaitCounter >= script.enemyWaitFrames) {
                    restoreNpc(script);
                    runNext();
                }
                break;
            case 62:
            case 79:
                // the map person walks enemyAmount pixels toward enemyOption, enemyEffect pixels a
                // frame; with enemyExtra 1 it then leaves the map
                EnemyConfig npc = script.enemy;
                // A speed of 0 or less means 3 pixels a frame; with enemyAmount 30 at speed 3, the
                // walk lasts ten frames.
                int speed = script.enemyEffect > 0 ? script.enemyEffect : 3;
                npc.posX = (short) (npc.posX + Unit.DELTA_X[script.enemyOption] * speed);
                npc.posY = (short) (npc.posY + Unit.DELTA_Y[script.enemyOption] * speed);
                moved += speed;
                drawWorld();
                if (moved >= script.enemyAmount) {
                    // Only state 79 with enemyExtra 1 hides the person; in every other case its
                    // earlier sequence comes back.
                    if (state == 79 && script.enemyExtra == 1) {
                        npc.visible = false;
                    } else {
                        restoreNpc(script);
                    }
                    runNext();
                }
                break;
            case 37:
                // paid: a curtain falls over the map
                drawWorld();
                curtainHeight += 12;
                view.drawRgbRegion(curtainPixels, 0, 0, GameView.screenWidth, Math.min(curtainHeight, GameView.screenHeight));
                if (curtainHeight >= GameView.screenHeight + 36) {
                    runNext();
                }
                break;
            case 125:
                // a rest: the party's life and magic are full again, then the script goes on after
                // the message
                for (int member = 0; member < 3; member++) {
                    Unit unit = GameView.players[member];
                    if (unit.isActive) {
                        // maxHp() and maxMp() recompute the caps before life and magic are set to
                        // them.
                        unit.maxHp = unit.maxHp();
                        unit.hp = unit.maxHp;
                        unit.maxMp = unit.maxMp();
                        unit.mp = unit.maxMp;
                        unit.condition = 1;
                        unit.refreshCondition();
                    }
                }
                message = "\u6d3b\u529b\u548c\u5e7b\u529b\u5b8c\u5168\u6062\u590d\u4e86\u3002";
                selectedIndex = 0;
                // State 43 shows the message and then runs the script on, so this state lasts one
                // frame.
                state = 43;
                drawWorld();
                break;
            default:
                drawWorld();
                break;
        }
    }

    /** A key in a script state, on the frame after it was pressed. */
    private void keyInScriptState(int key) {
        EventScriptPlayer script = view.scriptPlayer;
        // choose is key -5 or -6, move key -1 or -2 (up or down in KEYS); -7 backs out in most
        // states.
        boolean choose = key == -5 || key == -6;
        boolean move = key == -1 || key == -2;
        switch (state) {
            case 43:
            case 76:
            case 77:
            case 121:
            case -19:
            case 97:
                selectedIndex++;
                break;
            case 58:
                // Keys before the last page only turn pages; on the last page a move flips between
                // two answers and a choice runs the script entry bound to that answer in textKeys.
                if (turnPage(script.text)) {
                    break;
                }
                if (move) {
                    script.choiceCursor ^= 1;
                } else if (choose) {
                    moved = 0;
                    script.runScript(script.textKeys[script.choiceCursor], this);
                } else if (key == -7) {
                    state = 0;
                }
                break;
            // Only choosing row 0 accepts the quest; -7 or choosing row 1 declines it, and either
            // way the script goes on.
            case 99:
                if (turnPage(message)) {
                    break;
                }
                if (move) {
                    menuCursor ^= 1;
                } else if (choose || key == -7) {
                    if (choose && menuCursor == 0) {
                        view.questBook.acceptEvent();
                    }
                    runNext();
                }
                break;
            // Row 0 chosen travels, through state 93 on the next frame; any other choice or -7
            // goes back to walking without running the script on.
            case 100:
                if (move) {
                    menuCursor ^= 1;
                } else if (choose && menuCursor == 0) {
                    state = 93;
                } else if (choose || key == -7) {
                    state = 0;
                }
                break;
            // Three rows that wrap: up adds 2 modulo 3, so row 0 goes to 2. Row 0 buys, row 1
            // sells unless the bag is empty, and row 2 or -7 leaves the shop and goes on with the
            // script.
            case 94:
                if (move) {
                    selectionIndex = (selectionIndex + (key == -1 ? 2 : 1)) % 3;
                } else if (choose && selectionIndex == 0) {
                    openShop(false);
                } else if (choose && selectionIndex == 1) {
                    if (Unit.slotCount == 0) {
                        showScriptMessage("\u6ca1\u6709\u53ef\u4ee5\u51fa\u552e\u7684\u7269\u54c1\u3002", 94);
                    } else {
                        openShop(true);
                    }
                } else if (choose || key == -7) {
                    runNext();
                }
                break;
            case 95:
            case 96:
                // Up and down move a row, -4 and -3 a column; moveShopCursor ignores a move that
                // would leave the grid or the list.
                if (move) {
                    moveShopCursor(cursorRow + (key == -2 ? 1 : -1), cursorColumn);
                } else if (key == -3 || key == -4) {
                    moveShopCursor(cursorRow, cursorColumn + (key == -4 ? 1 : -1));
                } else if (choose && state == 95) {
                    buy();
                } else if (choose) {
                    sell();
                } else if (key == -7) {
                    state = 94;
                }
                break;
            // Row 0 opens the learning page for member 0; row 1 or -7 goes on with the script.
            case 101:
                if (move) {
                    selectionIndex ^= 1;
                } else if (choose && selectionIndex == 0) {
                    learnMember = 0;
                    learnRow = 0;
                    loadLearnRows();
                    state = 98;
                } else if (choose || key == -7) {
                    runNext();
                }
                break;
            case 98:
                // Up and down wrap: with 3 rows, up from 0 gives 2. Left and right switch the
                // member only when two lists exist, starting again at its first row.
                int rows = learnNames.length;
                if (move && rows > 0) {
                    learnRow = (learnRow + (key == -1 ? rows - 1 : 1)) % rows;
                } else if ((key == -3 || key == -4) && learnLists.length == 2) {
                    learnMember = 1 - learnMember;
                    learnRow = 0;
                    loadLearnRows();
                } else if (choose && rows > 0) {
                    learn();
                } else if (key == -7) {
                    runNext();
                }
                break;
            case 88:
                // Four jobs that wrap: up adds 3 modulo 4.
                if (move) {
                    selectionRow = (selectionRow + (key == -1 ? 3 : 1)) % 4;
                } else if (choose) {
                    changeJob();
                } else if (key == -7) {
                    state = 0;
                }
                break;
            case 36:
                // a wait for the server's answer to a hire request can be left with the key
                if (key == -7 && (hireState == 12 || hireState == 30 || hireState == 34)) {
                    state = 0;
                } else {
                    GameView.handleHireKey(key);
                }
                break;
            case 40:
                // The stat point page takes its keys through GameView.handleKey.
                GameView.handleKey(key);
                break;
            case -31:
            case -32:
                // -7 leaves the fund question; any other key goes to view.handleCommand.
                if (key == -7) {
                    state = 0;
                } else {
                    view.handleCommand(key);
                }
                break;
            default:
                break;
        }
    }

    /** Pages of a text box, as GameView.showText counts them. */
    private static int pages(String text) {
        // Counts pages as showText does: characters per line fit three quarters of the screen less
        // 10 pixels, three lines a page. With width 176 that is 122 pixels; at 12 pixels a
        // character, 10 per line, so 45 characters make 5 lines and 2 pages.
        int perLine = (GameView.screenWidth * 6 / 8 - 10)
                / javax.microedition.lcdui.Font.getFont(0, 0, 8).stringWidth("\u6d4b");
        return ((text.length() + perLine - 1) / perLine + 2) / 3;
    }

    /** A key before a question's last page turns the page. */
    private boolean turnPage(String text) {
        // While pages remain, a key turns one and returns true; on the last page it returns false
        // so the key goes to the answers.
        if (selectedIndex < pages(text) - 1) {
            selectedIndex++;
            return true;
        }
        return false;
    }

    /** A question and, on its last page, the answers with the cursor. */
    private void drawQuestion(String text, String[] answers, int cursor) {
        // Drawn every frame; the answers appear only once the last page is shown.
        view.showText(text, selectedIndex, (byte) ARROW);
        if (selectedIndex >= pages(text) - 1) {
            view.drawPopupMenu(GameView.screenWidth - 70, GameView.screenHeight / 2, (byte) cursor, answers);
        }
    }

    /** A message over a script state, which then comes back. */
    void showScriptMessage(String text, int then) {
        // State 97 shows the text over the page afterMessage names and then returns to that state.
        message = text;
        selectedIndex = 0;
        afterMessage = then;
        state = 97;
    }

    /** A step of 6 pixels of a script's walk, the view following. */
    private void step(Unit player) {
        // Sets the hero walking (state 1, attacking) and updates it, then moves the camera after
        // it; moved grows by 6 each call, and the script states compare it with their distances.
        player.state = 1;
        player.attacking = true;
        player.updateMood();
        GameView.scrollMap();
        scrollX = player.scrollX;
        scrollY = player.scrollY;
        moved += 6;
    }

    /** The map person a script moved or animated takes its sequence from before. */
    private void restoreNpc(EventScriptPlayer script) {
        EnemyConfig npc = script.enemy;
        // savedFrame is the sequence kept before the script changed it; resetting at frame 0
        // restarts that sequence.
        npc.sequence = script.savedFrame;
        view.animations[npc.animIndex].reset(npc.sequence, 0, npc.frameState);
    }

    /** The shop's goods (shopGoods holds their ids) to buy, or the bag to sell, on drawBagPanel. */
    private void openShop(boolean sell) {
        // The cursor starts at the top left; the lists are filled before the state changes, since
        // drawBagPanel reads them.
        cursorRow = 0;
        cursorColumn = 0;
        fillShop(sell);
        state = (byte) (sell ? 96 : 95);
    }

    /**
     * loadItemData fills Unit's static item fields for one id, so they are copied right after each
     * call, before the next id overwrites them.
     */
    private void fillShop(boolean sell) {
        Unit player = GameView.players[0];
        int count = sell ? Unit.slotCount : shopGoods.length;
        shopItems = new short[count];
        shopNames = new String[count];
        shopIcons = new short[count];
        shopPrices = new int[count];
        shopDescriptions = new String[count];
        shopStocks = new byte[count];
        shopCounts = new byte[count];
        shopSelected = new boolean[count];
        shopIconTypes = new byte[count];
        shopIconLevels = new byte[count];
        for (int i = 0; i < count; i++) {
            short id = sell ? Unit.slotIds[i] : shopGoods[i];
            player.loadItemData(id);
            shopItems[i] = id;
            shopNames[i] = Unit.itemName;
            shopIcons[i] = Unit.slotKind;
            shopIconTypes[i] = Unit.subKind;
            shopIconLevels[i] = Unit.elemType;
            shopDescriptions[i] = Unit.itemStatText;
            // the bag buys back at half the price
            shopPrices[i] = sell ? player.itemValue(id) / 2 : player.itemValue(id);
            shopStocks[i] = sell ? Unit.slotCounts[i] : 30;
        }
        gridColumns = 6;
        gridRows = 4;
        tickerOffset = 4;
        money = player.money;
        // Keeps the cursor on an existing cell after the list shrank: with 7 entries and the
        // cursor at row 1, column 3 (index 9), it moves to index 6, row 1, column 0; an empty list
        // puts it at 0, 0.
        if (cursorRow * gridColumns + cursorColumn >= count) {
            cursorRow = Math.max(0, count - 1) / gridColumns;
            cursorColumn = Math.max(0, count - 1) % gridColumns;
        }
    }

    private void moveShopCursor(int row, int column) {
        // A move leaving the grid or past the last entry is ignored, and the cursor stays;
        // tickerOffset restarts the item's scrolling text.
        if (row >= 0 && column >= 0 && column < gridColumns && row * gridColumns + column < shopItems.length) {
            cursorRow = row;
            cursorColumn = column;
            tickerOffset = 4;
        }
    }

    private void buy() {
        Unit player = GameView.players[0];
        int index = cursorRow * gridColumns + cursorColumn;
        String text;
        // Room in the bag is checked before money; either way the message returns to buying.
        if (!player.canAddItem(shopItems[index], 1)) {
            text = "\u60a8\u7684\u80cc\u5305\u5df2\u6ee1\u3002";
        } else if (player.money < shopPrices[index]) {
            text = "\u4f60\u5e26\u7684\u94b1\u4e0d\u591f\u3002";
        } else {
            Unit.addToBag(shopItems[index]);
            player.money -= shopPrices[index];
            text = "\u8d2d\u4e70\u4e86" + shopNames[index] + "\u3002";
        }
        money = player.money;
        showScriptMessage(text, 95);
    }

    private void sell() {
        Unit player = GameView.players[0];
        int index = cursorRow * gridColumns + cursorColumn;
        // A price of 0 (an item worth 0 or 1 halved to 0) cannot be sold.
        if (shopPrices[index] == 0) {
            showScriptMessage("\u8fd9\u4e2a\u7269\u54c1\u4e0d\u80fd\u51fa\u552e\u3002", 96);
            return;
        }
        // removeFromBag is called once per sale; the list is rebuilt so counts and indices match
        // the bag again, and an emptied bag returns to the shop menu (94).
        Unit.removeFromBag(shopItems[index]);
        player.money += shopPrices[index];
        String text = "\u5356\u51fa\u4e86" + shopNames[index] + "\uff0c\u5f97\u5230" + shopPrices[index] + "\u91d1\u3002";
        fillShop(true);
        showScriptMessage(text, Unit.slotCount == 0 ? 94 : 96);
    }

    /** Names and required levels of the skills learnLists offers the member (from /m<id>.m). */
    private void loadLearnRows() {
        // Each skill's /m<id>.m file is read field by field; only the fourth field (name) and the
        // tenth (required level) are kept, the others read and skipped in order. A file that fails
        // shows the id as its name, with level 0.
        Vector list = learnLists[learnMember];
        learnNames = new String[list.size()];
        learnLevels = new short[list.size()];
        for (int k = 0; k < list.size(); k++) {
            try {
                java.io.DataInputStream in = new java.io.DataInputStream(
                        getClass().getResourceAsStream("/m" + list.elementAt(k) + ".m"));
                in.readUTF();
                in.readByte();
                in.readInt();
                learnNames[k] = in.readUTF();
                in.readUTF();
                in.readShort();
                in.readInt();
                in.readByte();
                in.readByte();
                learnLevels[k] = in.readShort();
                in.close();
            } catch (Exception e) {
                e.printStackTrace();
                learnNames[k] = String.valueOf(list.elementAt(k));
            }
        }
        // Keeps the row within the list after it shrank; an empty list gives row 0.
        learnRow = Math.max(0, Math.min(learnRow, list.size() - 1));
    }

    private void drawLearnList() {
        view.drawTitle(view.scriptPlayer.menuTitle);
        view.graphics.setColor(GameView.colorTable[5][0]);
        view.graphics.drawString(GameView.players[learnMember].name, 8, 32, 20);
        for (int k = 0; k < learnNames.length; k++) {
            // Rows are 18 pixels apart, the chosen one on a highlight.
            if (k == learnRow) {
                view.graphics.setColor(7702443);
                view.graphics.fillRoundRect(4, 50 + k * 18, GameView.screenWidth - 8, 17, 10, 10);
            }
            view.graphics.setColor(GameView.colorTable[5][0]);
            view.graphics.drawString(learnNames[k] + " Lv." + learnLevels[k], 8, 51 + k * 18, 20);
        }
    }

    /** Learning the skill of the row chosen: free, for a member of its level with a skill slot free. */
    private void learn() {
        Unit member = GameView.players[learnMember];
        int filled = 0;
        for (int slot = 0; slot < 4; slot++) {
            if (skillSlots[learnMember][slot] != 0) {
                filled++;
            }
        }
        String text;
        // Level is checked before slot room; only when both pass is the skill learnt, and the
        // message then returns to the learning page.
        if (member.level < learnLevels[learnRow]) {
            text = "\u7b49\u7ea7\u4e0d\u8db3\u3002";
        } else if (filled == 4) {
            text = "\u6280\u80fd\u680f\u5df2\u6ee1\u3002";
        } else {
            text = member.name + "\u5b66\u4f1a\u4e86" + learnNames[learnRow] + "\u3002";
            // The lists hold ids as strings, so Byte.parseByte turns the row's entry back into the
            // skill id.
            member.learnFlag((byte) learnMember, Byte.parseByte((String) learnLists[learnMember].elementAt(learnRow)));
            learnLists[learnMember].removeElementAt(learnRow);
            view.loadSkillData();
            // Skill data and rows are reloaded, so the same row index now shows the skill that
            // followed the one learnt.
            loadLearnRows();
        }
        showScriptMessage(text, 98);
    }

    /** The job of the row chosen, and the look (slot) that op 47 asked for. */
    private void changeJob() {
        Unit player = GameView.players[0];
        // The job is the row plus one; max life and magic follow the new job, and current values
        // are cut down to them, never raised.
        player.typeIdx = (byte) (selectionRow + 1);
        player.classType = player.typeIdx;
        player.slot = view.scriptPlayer.requiredIndex;
        player.maxHp = player.maxHp();
        player.maxMp = player.maxMp();
        player.hp = (short) Math.min(player.hp, player.maxHp);
        player.mp = (short) Math.min(player.mp, player.maxMp);
        player.refreshEquipBonuses();
        runNext();
    }

    /** The head line of messageQueue over the map, for 40 frames each. */
    private void drawMessageQueue() {
        // Called once a frame by drawWorld; synchronized because the network thread and scripts
        // append to the queue.
        synchronized (messageQueue) {
            if (messageQueue.size() > 0) {
                view.drawShadowText((String) messageQueue.elementAt(0), GameView.screenWidth / 2,
                        GameView.screenHeight - 40, 17, 0, 0);
                if (++queueFrames >= 40) {
                    queueFrames = 0;
                    messageQueue.removeElementAt(0);
                }
            }
        }
    }

    // ---- battles ----

    static final int WON = 1, LOST = 2, ESCAPED = 3;

    // battle places on the screen: the party on the right, the monsters on the left
    private static final short[] PARTY_X = { 136, 112, 136 }, PARTY_Y = { 36, 62, 88 };
    private static final short[] ENEMY_X = { 24, 48, 24 }, ENEMY_Y = { 40, 66, 92 };

    // the monsters that roam the map
    Actor[] actors = new Actor[0];

    // the monster met; the battle starts at the next frame
    private Actor encounter;
    /**
     * Whether the pending encounter is a team battle; startEncounter copies it into isMultiplayer.
     */
    private boolean encounterTeam;
    /**
     * The monster of the last field battle; leaveBattle marks it dying so it leaves the map. A
     * duel sets it to null.
     */
    private Actor metActor;
    private int outcome;
    /**
     * Page of the battle's texts, turned by keys in states 19, 116, -12 and -25.
     */
    private int textPage;
    /**
     * The popupTexts reference last handled; any other reference means a new popup.
     */
    private String[] seenPopup;
    /**
     * Whether the popup running is a level-up's: state 72 then raises the next member instead of
     * using an item.
     */
    private boolean levelPopup;
    /**
     * State of the previous battle frame; preparePartyAndEngine sets -1000 so that the first
     * battle frame counts as entered.
     */
    private int lastState;
    /**
     * Map place and direction of each member before the battle, which leaveBattle puts back.
     */
    private final short[][] savedPlaces = new short[3][3];
    private short savedScrollX, savedScrollY;
    /**
     * Life and magic of each member before a duel, which leaveBattle puts back.
     */
    private final short[][] savedHealth = new short[3][2];
    private boolean readyShown;
    /**
     * Keys pressed during a battle, taken one per frame by updateBattle; synchronized on itself.
     */
    private final Vector battleKeys = new Vector();
    int damageTotal;

    /** Draws and runs a battle state; false when the state is not a battle's. */
    private boolean updateBattle() {
        // Starts a pending encounter first, so its battle runs in this same frame.
        if (encounter != null) {
            startEncounter();
        }
        if (!battleMode) {
            return false;
        }
        BattleController engine = view.engine;
        // entered is true on the first frame of a state; only one queued key is handled each
        // frame, so quick presses spread over frames.
        boolean entered = state != lastState;
        lastState = state;
        int key = 0;
        synchronized (battleKeys) {
            if (!battleKeys.isEmpty()) {
                key = ((Integer) battleKeys.elementAt(0)).intValue();
                battleKeys.removeElementAt(0);
            }
        }
        Unit actor = GameView.players[actorIndex];
        switch (state) {
            case 28:
                engine.drawVictoryFade();
                break;
            // The command menu slides up by fadeSpeed each frame from fadeLimit until it reaches
            // screenHeight - 96, where state 27 takes keys; if every monster is already down on
            // entering, the battle is won instead.
            case 29:
                if (entered) {
                    menuTop = fadeLimit;
                    if (allEnemiesDead()) {
                        win();
                        break;
                    }
                }
                menuTop -= fadeSpeed;
                engine.drawCommandMenu(0, menuTop, false);
                if (menuTop <= GameView.screenHeight - 96) {
                    menuTop = (short) (GameView.screenHeight - 96);
                    state = 27;
                }
                break;
            case 27:
                menuTop = (short) (GameView.screenHeight - 96);
                engine.drawCommandMenu(0, menuTop, true);
                engine.drawThiefMenu();
                engine.drawRageMenu();
                engine.drawDamage();
                if (key != 0) {
                    engine.handleKey(state, key);
                }
                break;
            // The menu slides down with fadeSpeed doubling each frame: starting at 4 it moves 4,
            // 8, 16, so it leaves fast.
            case 30:
                menuTop += fadeSpeed;
                fadeSpeed += fadeSpeed;
                engine.drawCommandMenu(0, menuTop, false);
                if (menuTop >= fadeLimit && versusPlayers) {
                    // the attack of a duel: the opponent is chosen, the action waits for the round
                    targetRefs = livingOpponents();
                    targetIndex = 0;
                    // The duel's critical roll is out of 1280: luck 20 plus hitRate 30 minus
                    // agility 10 gives 40 in 1280, about 3%.
                    criticalHit = GameView.randomInRange(1, 1280) <= actor.luck() + actor.hitRate
                            - opponentUnits[targetRefs[0] - 10].agility();
                    state = -1;
                } else if (menuTop >= fadeLimit) {
                    // the attack: the first monster still standing, then the target choice
                    targetIndex = 0;
                    // Skips down to the first monster still standing.
                    while (enemies[targetIndex].health <= 0) {
                        targetIndex++;
                    }
                    phase = 101;
                    tick = 0;
                    // Against monsters the roll is out of 640: agility 30 plus hitRate 20 minus
                    // the monster's rate 10 gives 40 in 640, one in 16.
                    criticalHit = GameView.randomInRange(1, 640) <= actor.agility() + actor.hitRate
                            - enemies[targetIndex].rate;
                    state = 42;
                    // In auto mode the hit is rolled now and the target confirmed at once, as key
                    // -5 would.
                    if (autoMode) {
                        attackHits = GameView.randomInRange(1, 100) <= BattleController.clampRate(
                                enemies[targetIndex].rate, actor.hitRate);
                        engine.handleKey((byte) 42, -5);
                    }
                }
                break;
            case 42:
                scene();
                cursorAt(10 + targetIndex);
                if (key != 0) {
                    engine.handleKey(state, key);
                }
                break;
            case 23:
                // A hit that downed the last monster wins once its number has gone.
                if (phase == 102 && !damageShown && allEnemiesDead()) {
                    win();
                    break;
                }
                engine.updateTurn();
                break;
            case 24:
            case 82:
                if (state == 82) {
                    engine.drawEnemyTurn();
                } else {
                    engine.updateBattle();
                }
                // During phase 103 any key advances bannerTimer.
                if (key != 0 && phase == 103) {
                    bannerTimer++;
                }
                break;
            // Result text: keys turn pages, and its end finishes the battle, 19 as lost and 116
            // with the outcome set before.
            case 19:
            case 116:
                scene();
                if (key != 0) {
                    textPage++;
                }
                if (view.showText(message, textPage, (byte) ARROW)) {
                    finishBattle(state == 19 ? LOST : outcome);
                }
                break;
            case 120:
                if (entered && allEnemiesDead()) {
                    win();
                    break;
                }
                scene();
                cursorAt(turnOrder[slotIndex]);
                if (key != 0) {
                    engine.handleKey(state, key);
                    // A choice (-5 or -6) marks the actor as having acted.
                    if (key == -5 || key == -6) {
                        unitFlags[actorIndex] = 0;
                    }
                }
                break;
            case 11:
                engine.drawCommandMenu(0, menuTop, false);
                drawBattleItems();
                if (key != 0) {
                    keyInBattleItems(key);
                }
                break;
            case 32:
                // Any key confirms the message, passed to the engine as -5.
                scene();
                view.showText("\u6ca1\u6709\u53ef\u4ee5\u4f7f\u7528\u7684\u9053\u5177\u3002", 0, (byte) ARROW);
                if (key != 0) {
                    engine.handleKey(state, -5);
                }
                break;
            // Item target choice; once the engine sets up a popup, watchPopup moves on to its
            // state.
            case 71:
                scene();
                cursorAt(turnOrder[slotIndex]);
                if (key != 0) {
                    engine.handleKey(state, key);
                    watchPopup(false);
                }
                break;
            // Waits for the popup, then raises the next member or applies the item, by levelPopup.
            case 72:
                scene();
                view.updateParticles();
                if (popupDone) {
                    if (levelPopup) {
                        nextLevelUp();
                    } else {
                        useBattleItem();
                    }
                }
                break;
            case 74:
                engine.drawCommandMenu(0, menuTop, false);
                engine.drawSkillMenu();
                if (key != 0) {
                    engine.handleKey(state, key);
                }
                break;
            case 75:
                updateSkill(key);
                break;
            case 119:
                engine.drawCommandMenu(0, menuTop, false);
                engine.drawActionMenu();
                if (key != 0) {
                    engine.handleKey(state, key);
                }
                break;
            case 33:
                scene();
                view.showText("\u9003\u8dd1\u5931\u8d25!", 0, (byte) ARROW);
                if (key != 0) {
                    engine.handleKey(state, -5);
                }
                break;
            // Once the number has gone, a party with no active member standing loses (state 19);
            // otherwise the turn passes.
            case 83:
                scene();
                if (!damageShown) {
                    if (partyDown()) {
                        message = "\u6218\u6597\u5931\u8d25!";
                        textPage = 0;
                        state = 19;
                    } else {
                        engine.skipTurn();
                    }
                }
                break;
            // The steal popup (-12) or capture result (-25): at its end a stolen item enters the
            // bag, the actor is marked as having acted, and the next turn or the win follows.
            case -12:
            case -25:
                scene();
                if (key != 0) {
                    textPage++;
                }
                if (view.showText(state == -12 ? popup : CAPTURE_TEXTS[captureResult], textPage, (byte) ARROW)) {
                    if (state == -12 && stolenItem >= 0) {
                        GameView.players[0].addItem(stolenItem, 1);
                        stolenItem = -1;
                    }
                    actor.state = 0;
                    unitFlags[actorIndex] = 0;
                    textPage = 0;
                    nextTurnOrWin();
                }
                break;
            case -35:
                // On entering, targetIndex wraps forward until it rests on a standing monster.
                if (entered) {
                    capturing = true;
                    while (enemies[targetIndex].health <= 0) {
                        targetIndex = (byte) ((targetIndex + 1) % enemies.length);
                    }
                }
                engine.updateTurn();
                break;
            case -9:
            case -10:
                // the weapon fires a round of the ammunition in slot 6: the hit lands, the round is spent
                scene();
                // Phase 101 applies the shot once and moves to 102, where the state waits for the
                // number to clear; -9 hits a monster with the actor's pendingDamage, -10 the duel
                // target with skillLevels[0].
                if (phase == 101) {
                    actor.decrementUses();
                    if (state == -9) {
                        enemies[targetIndex].health -= actor.pendingDamage;
                        engine.showDamage(enemyX[targetIndex], (short) (enemyY[targetIndex] + enemyBarOffset - 40),
                                -actor.pendingDamage, GameView.colorTable[4][0]);
                        if (enemies[targetIndex].health <= 0) {
                            defeat(targetIndex);
                        }
                    } else {
                        targetUnit.damageHp(actor.skillLevels[0]);
                        engine.showDamage(targetX, targetY, -actor.skillLevels[0], GameView.colorTable[4][0]);
                    }
                    phase = 102;
                } else if (!damageShown) {
                    actor.state = 0;
                    if (state == -9) {
                        nextTurnOrWin();
                    } else {
                        engine.nextTurn();
                    }
                }
                break;
            // A monster's curse (-36) or status (-38) damage, applied once the number has gone,
            // then the next turn or the win.
            case -36:
            case -38:
                scene();
                if (!damageShown) {
                    Actor monster = enemies[currentEnemy];
                    monster.health -= state == -36 ? monster.curseDamage : monster.statusDamage;
                    if (monster.health <= 0) {
                        defeat(currentEnemy);
                    }
                    nextTurnOrWin();
                }
                break;
            default:
                if (!updateVersus(engine, key, entered)) {
                    scene();
                }
                break;
        }
        return true;
    }

    // another player's challenge (646): the duel's value, then two units as script op 51 gives them
    private byte[] challenge;

    /** A fight with another player: a duel whose end this client reports to the server with 646. */
    private void startChallenge() {
        // challenge is cleared first, so a read that fails is not tried again on the next frame.
        byte[] data = challenge;
        challenge = null;
        try {
            java.io.DataInputStream in = new java.io.DataInputStream(new ByteArrayInputStream(data));
            // The first short is kept as syncValue; then each of two units has a type byte, a
            // name, three shorts and three bytes.
            short value = in.readShort();
            unitStats = new int[2][6];
            unitLimits = new int[2][6];
            unitNames = new String[2];
            unitTypes = new byte[2];
            for (int i = 0; i < 2; i++) {
                unitTypes[i] = in.readByte();
                unitNames[i] = in.readUTF();
                for (int k = 0; k < 6; k++) {
                    unitStats[i][k] = k < 3 ? in.readShort() : in.readByte();
                }
            }
            GameView.players[0].stopAction();
            startDuel();
            isServer = true;
            syncValue = value;
            // State 122 opens the duel.
            state = 122;
        } catch (java.io.IOException e) {
            e.printStackTrace();
        }
    }

    /** The states of a duel between units (the pet duel of script op 51). */
    private boolean updateVersus(BattleController engine, int key, boolean entered) {
        Unit actor = GameView.players[actorIndex];
        // An item of the round: this branch runs first for any round state while a popup is new,
        // and ends with the next turn.
        if ((state == 113 || state == 114 || state == 115 || state == -2 || state == -13) && popupTexts != seenPopup) {
            // an item of the round (performAction or performOpponentAction left the state as it was):
            // its popup, then its effect on the unit it was used on, and a party item leaves the bag
            scene();
            view.updateParticles();
            if (popupDone) {
                seenPopup = popupTexts;
                // turnIndex has already moved past the unit that acted, so the entry before it is
                // the item's user.
                byte slot = versusTurnOrder[turnIndex - 1];
                Unit user = slot >= 10 ? opponentUnits[slot - 10] : GameView.players[slot];
                targetUnit.applyEffectResult(user.skillLevels);
                if (slot < 10) {
                    Unit.removeFromBag(user.actionPower);
                }
                engine.nextTurn();
            }
            return true;
        }
        switch (state) {
            case 122:
                scene();
                // The opening text ends at its last page or any key; the hero acts first unless
                // its life is 0, then member 1.
                if (view.showText("\u5ba0\u7269\u5bf9\u6218", 0, (byte) ARROW) || key != 0) {
                    actorIndex = (byte) (GameView.players[0].hp > 0 ? 0 : 1);
                    engine.startMenuOpen();
                }
                break;
            case -1:
                scene();
                cursorAt(targetRefs[targetIndex]);
                if (key != 0) {
                    engine.handleKey(state, key);
                }
                break;
            case 117:
                scene();
                cursorAt(targetRefs[slotIndex]);
                if (key != 0) {
                    engine.handleKey(state, key);
                }
                break;
            case 118:
                // FIRE on the target confirms the skill: each member pays its MP then, as in state 75
                boolean confirmed = phase == 4 && key == -5;
                // The skill's row in the four-per-member tables: member 1 with scroll 0 and cursor
                // 2 is row 6.
                int row = skillScroll + skillCursor + actorIndex * 4;
                if (phase <= 2) {
                    placeSequence();
                }
                engine.updateCombat();
                engine.drawDamage();
                if (key != 0) {
                    engine.handleKey(state, key);
                    if (confirmed) {
                        actor.spendMp(view.mpCosts[row]);
                    }
                }
                break;
            // Builds the round's order and starts its first turn.
            case 113:
                engine.buildTurnOrder();
                engine.nextTurn();
                break;
            case 114:
            case 115:
                // An opponent with actionMode 1 (state 115) fights through updateCombatEnemyFirst;
                // otherwise the attack is animated, 114 for the party's side.
                if (state == 115 && opponentUnits[currentEnemy].actionMode == 1) {
                    engine.updateCombatEnemyFirst();
                    engine.drawDamage();
                } else {
                    engine.animateAttack(state == 114);
                }
                break;
            case -2:
                scene();
                if (!damageShown) {
                    engine.nextTurn();
                }
                break;
            case -13:
                scene();
                // Waits for the actor's animation to end (no frames left), then for the text's end
                // or a key.
                if (actor.frameState[4] == 0 && (view.showText(message, textPage, (byte) ARROW) || key != 0)) {
                    textPage = 0;
                    engine.nextTurn();
                }
                break;
            case -22:
                finishBattle(outcome);
                break;
            default:
                return false;
        }
        return true;
    }

    /** The target codes of the opponents still standing. */
    private byte[] livingOpponents() {
        // Codes 10 + i of the opponents with life left, in index order: opponent 0 down and
        // opponent 1 standing give {11}.
        byte[] codes = new byte[opponentUnits.length];
        int count = 0;
        for (int i = 0; i < opponentUnits.length; i++) {
            if (opponentUnits[i].hp > 0) {
                codes[count++] = (byte) (10 + i);
            }
        }
        byte[] living = new byte[count];
        System.arraycopy(codes, 0, living, 0, count);
        return living;
    }

    private static final String[] CAPTURE_TEXTS = { "\u6355\u6349\u6210\u529f!", "\u6355\u6349\u5931\u8d25!",
            "\u8fd9\u4e2a\u602a\u7269\u4e0d\u80fd\u6355\u6349\u3002", "\u602a\u7269\u8fd8\u592a\u5f3a\uff0c\u4e0d\u80fd\u6355\u6349\u3002" };

    /** A key in a battle state: kept for the next frame, which handles it. */
    private boolean keyInBattle(int key) {
        // While battleMode holds every key is queued here, so map and menu key handling never runs
        // in battle.
        if (!battleMode) {
            return false;
        }
        synchronized (battleKeys) {
            battleKeys.addElement(new Integer(key));
        }
        return true;
    }

    /** The battle field with the party, the monsters and the damage number. */
    private void scene() {
        view.fillBackground(0);
        view.engine.drawBackground();
        view.engine.drawUnits();
        view.engine.drawDamage();
    }

    /** The pointer and the name of a unit: 0-2 and 30-32 party members, 10-12 monsters. */
    private void cursorAt(int code) {
        // Codes 10..19 are monsters (index code - 10); any other code is party member code % 10,
        // so 30 and 0 point at the same place.
        if (tick % 2 == 0) {
            cursorBlink = !cursorBlink;
        }
        int x = code >= 10 && code < 20 ? enemyX[code - 10] : partyX[code % 10];
        int y = code >= 10 && code < 20 ? enemyY[code - 10] : partyY[code % 10];
        drawCursor(x + 5, y - 20 + (cursorBlink ? 1 : -1));
        view.drawNameTag((byte) code);
    }

    private boolean allEnemiesDead() {
        for (int i = 0; i < enemies.length; i++) {
            if (enemies[i].health > 0) {
                return false;
            }
        }
        // False when there are no monsters, so a duel, with none, is never won here.
        return enemies.length > 0;
    }

    private boolean partyDown() {
        for (int i = 0; i < 3; i++) {
            // Inactive members do not count: the party is down when no active member has life
            // left.
            if (GameView.players[i].isActive && GameView.players[i].hp > 0) {
                return false;
            }
        }
        return true;
    }

    /** A monster is dead: it acts no more. */
    private void defeat(int index) {
        // Life to 0, and each turn entry of the monster becomes 20, a code no unit has, so it does
        // not act again.
        enemies[index].health = 0;
        enemies[index].dead = true;
        for (int i = 0; i < turnCount; i++) {
            if (turnOrder[i] == 10 + index) {
                turnOrder[i] = 20;
            }
        }
    }

    private void nextTurnOrWin() {
        if (allEnemiesDead()) {
            win();
        } else {
            view.engine.pickNextActor();
        }
    }

    /** The monster met (or the one a script spawned) starts a battle against the party. */
    private void startEncounter() {
        // The encounter is cleared first, so the battle is set up once even though updateBattle
        // runs every frame.
        Actor met = encounter;
        encounter = null;
        metActor = met;
        if (view.engine == null) {
            view.engine = new BattleController(this);
        }
        BattleController engine = view.engine;
        // Clears the engine's flags left from the last battle.
        engine.actionPending = engine.armed = engine.subMenuOpen = engine.hasStolen = false;
        engine.subMenuCursor = 0;
        Unit player = GameView.players[0];
        player.stopAction();
        // A held walking key would keep the hero moving after the battle, so it is forgotten.
        heldKey = -1;
        savedScrollX = player.scrollX;
        savedScrollY = player.scrollY;
        partyX = PARTY_X;
        partyY = PARTY_Y;
        enemyX = ENEMY_X;
        enemyY = ENEMY_Y;
        // A scripted monster fights alone; otherwise 1 to min(3, maxGroupSize) monsters, at least
        // 1: maxGroupSize 5 gives 1..3, 0 gives 1. The first is the one met, the rest random rows.
        int count = met.scripted == 1 ? 1 : GameView.randomInRange(1, Math.max(1, Math.min(3, met.maxGroupSize)));
        enemies = new Actor[count];
        for (int k = 0; k < count; k++) {
            enemies[k] = fighter(k == 0 ? met : fromRow(GameView.randomInRange(0, enemyTypeCount - 1)), k);
        }
        enemyCount = (byte) count;
        opponentUnits = new Unit[0];
        versusPlayers = false;
        preparePartyAndEngine();
        targetLevel = met.level;
        targetGroup = (byte) enemies[0].groupId;
        areaLevel = met.level;
        scriptedBattle = met.scripted == 1;
        isMultiplayer = encounterTeam;
        // Sized for the party preparePartyAndEngine counted plus the monsters, then ordered by the
        // engine.
        turnOrder = new int[partySize + enemyCount];
        engine.sortTurnOrder();
        fadeStep = 0;
        state = 28;
    }

    /** Party places, battle tables and flags, for field and versus battles alike. */
    private void preparePartyAndEngine() {
        // Needs partyX and partyY set first, as active members move there; every member's place is
        // saved, active or not, so leaveBattle restores them all.
        partySize = 0;
        for (int i = 0; i < 3; i++) {
            Unit unit = GameView.players[i];
            savedPlaces[i][0] = unit.posX;
            savedPlaces[i][1] = unit.posY;
            savedPlaces[i][2] = unit.direction;
            if (unit.isActive) {
                partySize++;
                unit.posX = partyX[i];
                unit.posY = partyY[i];
                // Direction 3 is -x in KEYS, toward the monsters on the left.
                unit.direction = 3;
                unit.state = 0;
                unit.isGuarding = false;
                unit.isCasting = false;
                unit.reaction = -1;
                unit.lastFrame = 12;
                unit.frameState[1] = -1;
            }
        }
        // The camera is at 0, 0 during the battle; savedScrollX and savedScrollY hold the map's.
        GameView.players[0].scrollX = 0;
        GameView.players[0].scrollY = 0;
        playerCount = partySize;
        spellCounts = new byte[3];
        // Index of the last non-empty skill slot: slots {5, 0, 7, 0} give 2, and none gives -1.
        for (int m = 0; m < 3; m++) {
            spellCounts[m] = -1;
            for (int i = 0; i < 4; i++) {
                if (skillSlots[m][i] != 0) {
                    spellCounts[m] = (byte) i;
                }
            }
        }
        skillVisible = 4;
        unitCounters = new int[4];
        slotUnits = new Unit[8];
        for (int i = 0; i < slotUnits.length; i++) {
            slotUnits[i] = GameView.players[0];
        }
        // Empty, so placeSequence builds them for the first key sequence.
        progressIcons = progressValues = new int[0];
        enemyBarOffset = 24;
        menuTop = (short) (GameView.screenHeight - 96);
        if (effectPlayer == null) {
            effectPlayer = new AnimationPlayer(view);
            try {
                effectPlayer.load(new java.io.DataInputStream(new ByteArrayInputStream(loadResource("/skill.dat"))));
            } catch (Exception e) {
                e.printStackTrace();
            }
            effectSprites = GameView.decodeImage(loadResource("/skill.yy"));
        }
        // [1] = -1 keeps the effect undrawn until finishCommand resets it.
        effectState = new int[5];
        effectState[1] = -1;
        commandLabels = new String[] { "\u653b\u51fb", "\u9053\u5177", "\u6280\u80fd", "\u5176\u4ed6" };
        actionLabels = new String[] { "\u9632\u5fa1", "\u7b49\u5f85", "\u81ea\u52a8", "\u9003\u8dd1" };
        // jobs 5 and 6 strike harder with a weapon of no element; 15 is the kind of the weapon
        // that fires the ammunition (slot 6, of DRUG_KIND)
        bonusElement = 0;
        weaponItemType = 15;
        spellItemType = DRUG_KIND;
        battleMode = true;
        inBattle = view.engine;
        battleOver = false;
        isServer = false;
        autoMode = false;
        canRun = hasReserve = false;
        blockB = capturing = turnEnded = actionChosen = damageShown = false;
        bannerText = "";
        bannerTimer = textPage = damageTotal = 0;
        phase = tick = 0;
        menuIndex = 0;
        commandIndex = -1;
        skillCursor = -1;
        skillScroll = targetIndex = currentEnemy = targetAllyIndex = actorIndex = slotIndex = 0;
        targetCursor = 0;
        stolenItem = -1;
        outcome = 0;
        levelPopup = false;
        // Counts any popup already set up as seen, so only a new one changes the state.
        seenPopup = popupTexts;
        // No state is -1000, so the first battle frame counts as entered.
        lastState = -1000;
        // Keys pressed before the battle began must not act in it.
        battleKeys.removeAllElements();
    }

    /** A monster of the battle, from one that roams the map or a row of the map's monster tables. */
    private Actor fighter(Actor source, int index) {
        // Copies the source's base values into a fresh monster at battle place index; groupId is
        // the last table row whose name matches the label, 0 when none does.
        Actor monster = new Actor();
        monster.label = source.label;
        monster.health = monster.maxHealth = source.maxHealth;
        monster.attack = source.baseAttack;
        monster.defense = source.baseDefense;
        monster.speed = source.baseSpeed;
        monster.level = source.level;
        monster.hitRate = source.baseHitRate;
        monster.rate = source.baseEvasionRate;
        monster.elementType = source.baseElement;
        monster.specialRate = source.skillRate;
        monster.luck = source.baseLuck;
        monster.catchable = source.baseCatchable;
        monster.exp = source.exp;
        monster.gold = source.gold;
        monster.dropItem = source.dropItem;
        monster.dropRate = source.dropRate;
        monster.scripted = source.scripted;
        // Sprite sets above 0 use sequences 3, 4 and 5 for the two moves and the attack.
        if (source.spriteSet > 0) {
            monster.downLeftSequence = 3;
            monster.upRightSequence = 4;
            monster.attackSequence = 5;
        }
        for (int j = 0; j < enemyTypeCount; j++) {
            if (enemyNames[j].equals(source.label)) {
                monster.groupId = j;
            }
        }
        // the special attack inflicts the condition of the row's skill, at the row's skill rate (skillRate)
        if (eventSkill[monster.groupId] != 0) {
            monster.statusEffect = eventSkill[monster.groupId];
            monster.statusChance = source.skillRate;
        }
        monster.direction = 1;
        monster.posX = enemyX[index];
        monster.posY = enemyY[index];
        return monster;
    }

    /** A monster as the map's tables describe row j, without a place on the map. */
    private static Actor fromRow(int j) {
        // Base values only; fighter copies them into the battle monster, so the row data itself is
        // never changed.
        Actor monster = new Actor();
        monster.label = enemyNames[j];
        monster.maxHealth = enemyHealth[j];
        monster.baseAttack = enemyAttacks[j];
        monster.baseDefense = enemyDefenses[j];
        monster.level = enemyLevels[j];
        monster.exp = enemyExp[j];
        monster.gold = enemyGold[j];
        monster.dropItem = enemyDrops[j];
        monster.spriteSet = enemySpriteSets[j];
        monster.baseSpeed = enemyBattleSpeeds[j];
        monster.baseCatchable = enemyCatchables[j];
        monster.dropRate = enemyDropRates[j];
        monster.baseHitRate = enemyHitRates[j];
        monster.baseEvasionRate = enemyEvasionRates[j];
        monster.baseElement = enemyElements[j];
        monster.skillRate = enemySkillRates[j];
        monster.baseLuck = enemyLuck[j];
        return monster;
    }

    /** All monsters are down: experience to the party, money and drops to the hero. */
    private void win() {
        // Experience and money are sums over every monster of the battle: monsters of 10 and 15
        // experience give 25 to each active member still standing, not split. Money goes to the
        // hero; each drop is rolled against its rate and named only when the bag takes it.
        int exp = 0;
        int gold = 0;
        StringBuffer text = new StringBuffer("\u6218\u6597\u80dc\u5229!");
        for (int i = 0; i < enemies.length; i++) {
            exp += enemies[i].exp;
            gold += enemies[i].gold;
        }
        text.append(" \u7ecf\u9a8c+").append(exp).append(" \u91d1\u94b1+").append(gold);
        GameView.players[0].money += gold;
        for (int i = 0; i < 3; i++) {
            if (GameView.players[i].isActive && GameView.players[i].hp > 0) {
                GameView.players[i].addExp(exp);
            }
        }
        for (int i = 0; i < enemies.length; i++) {
            if (enemies[i].dropItem >= 0 && GameView.randomInRange(1, 100) <= enemies[i].dropRate
                    && GameView.players[0].addItem(enemies[i].dropItem, 1)) {
                text.append(" \u5f97\u5230").append(Unit.names[enemies[i].dropItem]);
            }
        }
        message = text.toString();
        outcome = WON;
        textPage = 0;
        // The result text (state 116) leads on to finishBattle.
        state = 116;
    }

    /** After the result text: the level-up popups of a won battle, then back to the map. */
    private void finishBattle(int result) {
        // Only a win can bring level-ups; any other outcome returns to the map at once.
        outcome = result;
        if (result == WON) {
            nextLevelUp();
        } else {
            leaveBattle();
        }
    }

    /** Raises the next party member that has the experience for it, with its popup; else leaves. */
    private void nextLevelUp() {
        // One member at a time: it levels up and shows its gains as a popup, e.g. max life 120 to
        // 135 shows 15; the popup's end (state 72 with levelPopup) calls this again for the next
        // one. With none left the battle ends.
        for (int i = 0; i < 3; i++) {
            Unit unit = GameView.players[i];
            if (unit.isActive && unit.hp > 0 && unit.canLevelUp()) {
                int hp = unit.maxHp();
                int mp = unit.maxMp();
                unit.levelUp();
                GameView.setupStatPopup(new short[] { (short) (unit.maxHp() - hp), (short) (unit.maxMp() - mp), 0, 1,
                        0, 0 }, partyX[i], partyY[i], true);
                seenPopup = popupTexts;
                levelPopup = true;
                state = nextState;
                return;
            }
        }
        leaveBattle();
    }

    /** Back to the map; a lost battle wakes the party in town. */
    private void leaveBattle() {
        // Places, directions and camera come back; after a loss each active member wakes with half
        // its max life, at least 1, and condition 1.
        for (int i = 0; i < 3; i++) {
            Unit unit = GameView.players[i];
            unit.posX = savedPlaces[i][0];
            unit.posY = savedPlaces[i][1];
            unit.direction = (byte) savedPlaces[i][2];
            unit.state = 0;
            if (outcome == LOST && unit.isActive) {
                // Half of max life, rounded down: 75 gives 37, and 1 gives 1.
                unit.hp = (short) Math.max(1, unit.maxHp() / 2);
                unit.condition = 1;
                unit.refreshCondition();
            }
        }
        GameView.players[0].scrollX = savedScrollX;
        GameView.players[0].scrollY = savedScrollY;
        boolean duel = versusPlayers;
        if (duel) {
            // a duel is friendly: the party is as it was before
            for (int i = 0; i < 3; i++) {
                GameView.players[i].hp = savedHealth[i][0];
                GameView.players[i].mp = savedHealth[i][1];
            }
            versusPlayers = false;
        }
        battleMode = false;
        inBattle = null;
        battleOver = true;
        // The monster that was fought starts dying so that it leaves the map.
        if (metActor != null) {
            metActor.dying = true;
            metActor.deathTimer = 0;
        }
        state = 0;
        if (duel) {
            // a won duel goes on with its script; a fight with another player has none
            if (outcome == WON && !isServer) {
                view.scriptPlayer.runCurrent();
            }
            isServer = false;
        } else if (outcome == LOST) {
            eventRunning = false;
            if (view.townTile >= GameView.map.tiles.length && view.townMapId == 1) {
                view.townTile = 12 * 30 + 27;
            }
            view.startLoadingScreen();
        } else if (metActor != null && metActor.scripted == 1 && outcome == WON) {
            view.scriptPlayer.runCurrent();
        }
    }

    /** The usable bag items, as a list like the skill list. */
    private void drawBattleItems() {
        // Lists only items with itemFlagA 0, four rows from itemScroll; the row at itemCursor, by
        // bag index, is drawn in colour 1.
        view.drawFrame((byte) 9, 40, menuTop + 4, 85, 90, true);
        int row = 0;
        for (int i = itemScroll; i < Unit.slotCount && row < 4; i++) {
            if (Unit.itemFlagA(Unit.slotIds[i]) == 0) {
                view.graphics.setColor(GameView.colorTable[i == itemCursor ? 1 : 5][0]);
                view.graphics.drawString(Unit.names[Unit.slotIds[i]], 50, menuTop + 9 + row * 20, 0);
                view.graphics.drawString(String.valueOf(Unit.slotCounts[i]), 120, menuTop + 9 + row++ * 20, 24);
            }
        }
    }

    private void keyInBattleItems(int key) {
        if (key == -1 || key == -2) {
            // Up and down search that way for the next usable item and stop at the bag's ends
            // without wrapping; itemScroll follows the cursor upward only.
            for (int i = itemCursor + (key == -2 ? 1 : -1); i >= 0 && i < Unit.slotCount; i += key == -2 ? 1 : -1) {
                if (Unit.itemFlagA(Unit.slotIds[i]) == 0) {
                    itemCursor = i;
                    itemScroll = Math.max(0, Math.min(itemScroll, i));
                    break;
                }
            }
        } else if (key == -5 || key == -6) {
            // A cursor past the bag or on an unusable item gives the no-item message (state 32).
            if (itemCursor >= Unit.slotCount || Unit.itemFlagA(Unit.slotIds[itemCursor]) != 0) {
                state = 32;
                return;
            }
            bagSlot = itemCursor;
            if (versusPlayers) {
                // a duel: the target is a party member or a standing opponent, chosen in state 117
                byte[] foes = livingOpponents();
                byte[] codes = new byte[3 + foes.length];
                int count = 0;
                for (byte member = 0; member < 3; member++) {
                    if (GameView.players[member].isActive) {
                        codes[count++] = member;
                    }
                }
                System.arraycopy(foes, 0, codes, count, foes.length);
                targetRefs = new byte[count + foes.length];
                System.arraycopy(codes, 0, targetRefs, 0, targetRefs.length);
                slotIndex = 0;
                state = 117;
                return;
            }
            // A field battle's target choice starts at the actor's own turn entry.
            for (int i = 0; i < turnCount; i++) {
                if (turnOrder[i] == actorIndex) {
                    slotIndex = (byte) i;
                }
            }
            state = 71;
        } else if (key == -7 || key == -3) {
            state = 27;
        }
    }

    /** A popup set up by the battle takes the screen to the state it names. */
    private void watchPopup(boolean level) {
        // Only a popup set up since the last look moves the battle on, to nextState.
        if (popupTexts != seenPopup) {
            seenPopup = popupTexts;
            levelPopup = level;
            state = nextState;
        }
    }

    /** The item's popup is over: its effect on the unit it was used on. */
    private void useBattleItem() {
        // On a monster the item's first effect value is added to its life and one is removed from
        // the bag here; a party member takes it through applyItemEffect.
        int code = turnOrder[slotIndex];
        if (code >= 10 && code < 20) {
            enemies[code - 10].addHealth(GameView.players[0].itemEffects(bagSlot)[0]);
            Unit.removeFromBag(Unit.slotIds[bagSlot]);
            if (enemies[code - 10].health <= 0) {
                defeat(code - 10);
            }
        } else {
            GameView.players[code % 10].applyItemEffect(bagSlot);
        }
        unitFlags[actorIndex] = 0;
        nextTurnOrWin();
    }

    /** State 75: choosing the skill's target, then its effect and its result. */
    private void updateSkill(int key) {
        // The row of the chosen skill; scene is drawn under every phase.
        int row = skillScroll + skillCursor + actorIndex * 4;
        scene();
        switch (phase) {
            case 0:
            case 2:
                // the key sequence (phase 2 of state 75) while the skill's time lasts, shown by its
                // bar; its icons show until the first key
                placeSequence();
                view.engine.drawHpBar(2, 15);
                // The sequence's icons show only until the first key (sequencePos 0).
                for (int i = 0; sequencePos == 0 && i < sequence.length; i++) {
                    view.engine.drawActionIcon(progressIcons[i], progressValues[i], sequence[i]);
                }
                phase = 2;
                // animStart falls by one each frame; at 0 the skill fires whatever keys were
                // pressed.
                if (--animStart <= 0) {
                    finishCommand();
                } else if (key != 0) {
                    view.engine.handleKey((byte) 75, key);
                }
                break;
            // Plays the effect at its target; when the animation ends (no frames left) the skill
            // is applied once and the number is awaited.
            case 101:
                effectPlayer.draw(view.graphics, effectOffsetX, effectOffsetY, effectSprites, effectState, false, false);
                effectPlayer.advance(effectState);
                if (effectState[4] == 0) {
                    applySkill(row);
                    GameView.players[actorIndex].state = 0;
                    phase = 102;
                }
                break;
            case 102:
                if (!damageShown) {
                    unitFlags[actorIndex] = 0;
                    nextTurnOrWin();
                }
                break;
            // Target choice: category 2 hits every standing monster and category 5 both first
            // members, so each of them gets a pointer.
            default:
                int code = turnOrder[targetCursor];
                if (view.categories[row] == 2) {
                    for (int i = 0; i < enemies.length; i++) {
                        if (enemies[i].health > 0) {
                            cursorAt(10 + i);
                        }
                    }
                } else if (view.categories[row] == 5) {
                    cursorAt(0);
                    cursorAt(1);
                } else {
                    cursorAt(code);
                }
                if (key != 0) {
                    view.engine.handleKey((byte) 75, key);
                }
                break;
        }
    }

    /** The key sequence's icons in a row at the top, one for each key. */
    private void placeSequence() {
        // Rebuilt only when the length changes; icons sit 20 pixels apart around the screen's
        // middle: width 176 with 3 keys gives x = 58, 78, 98.
        if (progressIcons.length != sequence.length) {
            progressIcons = new int[sequence.length];
            progressValues = new int[sequence.length];
            for (int i = 0; i < sequence.length; i++) {
                progressIcons[i] = GameView.screenWidth / 2 + (2 * i - sequence.length) * 10;
                progressValues[i] = 16;
            }
        }
    }

    /** The skill's effect: damage to monsters, or healing or guard for the party. */
    private void applySkill(int row) {
        // Category 0 hits the monster targeted, 2 every standing monster: damage is power + half
        // attack - half defense, at least 1, times 95..105%. Power 20, attack 30, defense 10 give
        // 30, from 28 to 31. Categories 3 and 4 guard; others heal power × 2 + level × 2.
        Unit caster = GameView.players[actorIndex];
        int power = view.effectValues[row];
        int code = turnOrder[targetCursor];
        int shown = 0;
        switch (view.categories[row]) {
            case 0:
            case 2:
                for (int i = 0; i < enemies.length; i++) {
                    if (enemies[i].health > 0 && (view.categories[row] == 2 || code == 10 + i)) {
                        int damage = Math.max(1, power + caster.attack() / 2 - enemies[i].defense / 2)
                                * GameView.randomInRange(95, 105) / 100;
                        enemies[i].health -= damage;
                        shown = -damage;
                        if (enemies[i].health <= 0) {
                            defeat(i);
                        }
                    }
                }
                break;
            case 3:
            case 4:
                defendFlags[code % 10] = 1;
                break;
            default:
                for (int i = 0; i < 3; i++) {
                    // Category 5 heals members 0 and 1 whoever is targeted; power 10 at level 5
                    // heals 30.
                    if (i == code % 10 || view.categories[row] == 5 && i < 2) {
                        GameView.players[i].healHp(power * 2 + caster.level * 2);
                        shown = power * 2 + caster.level * 2;
                    }
                }
                break;
        }
        // Only the last number computed is shown, and nothing when it is 0.
        if (shown != 0) {
            view.engine.showDamage((short) effectOffsetX, (short) effectOffsetY, shown,
                    GameView.colorTable[shown < 0 ? 4 : 1][0]);
        }
    }

    /** One step of the player: collisions, the move, the view following, tiles stepped on. */
    private void walk() {
        // One walking frame: move when walking, scroll, pick up drops, update each roaming monster
        // and test it against the hero, then run the tile's script when the foot tile changes.
        Unit player = GameView.players[0];
        eventRunning = false;
        if (player.state == 1) {
            GameView.movePlayer();
        }
        player.updateMood();
        GameView.scrollMap();
        scrollX = player.scrollX;
        scrollY = player.scrollY;
        view.pickUpDrop();
        for (int i = 0; i < actors.length; i++) {
            Actor monster = actors[i];
            if (monster.timer > 0) {
                monster.timer--;
            }
            if (monster.dying) {
                monster.deathTimer++;
            }
            monster.update();
            // a monster met starts a battle; one just spawned or just fought leaves the player be
            if (monster.active && !monster.dying && monster.timer <= 0 && encounter == null
                    && player.posX + 4 < monster.posX + monster.width && monster.posX < player.posX + 20
                    && player.posY + 12 < monster.posY + monster.height && monster.posY < player.posY + 32) {
                // The hero's box is x+4..x+20 by y+12..y+32; the first monster touching it in a
                // frame is kept, as encounter then stops the test for the rest.
                encounter = monster;
                encounterTeam = false;
            }
        }
        // Only a change of foot tile runs the tile's script, so standing still does not fire it
        // every frame.
        int tile = tileIndexAt(player.posX + 12, player.posY + 20);
        if (tile != standingTile) {
            standingTile = tile;
            view.scriptPlayer.applySearchResult(tile, this, false);
        }
    }

    /** The map, what stands on it, the player and the status bars. */
    private void drawWorld() {
        // Layers from the back: tiles, drops, overlays, roaming monsters, map monsters, the hero,
        // then objects over it, status bars and the message queue.
        Unit player = GameView.players[0];
        view.fillBackground(0);
        GameView.map.drawAll(view, view.images[TILESET], false);
        view.drawDrops();
        view.drawItemOverlays();
        for (int i = 0; i < actors.length; i++) {
            if (actors[i].active && !actors[i].dying) {
                actors[i].draw(view);
                actors[i].drawLabel(view);
            }
        }
        view.drawMonsters();
        player.draw(view, view.images[player.slot], false);
        player.drawLabel(view);
        // Objects are drawn after the hero, so they cover it.
        GameView.map.drawObjects(view, view.images[TILESET], false);
        view.drawPlayerStats();
        view.drawHeaderInfo();
        drawMessageQueue();
        view.drawFooterIcon();
        view.drawRightFooterIcon();
    }

    private void drawSkills() {
        // One row per filled skill slot of each active member; the name and MP tables are indexed
        // member * 4 + slot.
        view.drawTitle("\u6280\u80fd");
        int row = 0;
        for (int member = 0; member < 3; member++) {
            for (int slot = 0; GameView.players[member].isActive && slot < 4; slot++) {
                if (skillSlots[member][slot] != 0) {
                    view.graphics.setColor(GameView.colorTable[5][0]);
                    view.graphics.drawString(GameView.players[member].name + " " + view.names[member * 4 + slot], 8,
                            32 + row * 18, 20);
                    view.graphics.drawString(String.valueOf(view.mpCosts[member * 4 + slot]),
                            GameView.screenWidth - 8, 32 + row++ * 18, 24);
                }
            }
        }
    }

    private void drawEvents() {
        view.drawTitle("\u4e8b\u4ef6");
        view.graphics.setColor(GameView.colorTable[5][0]);
        Vector quests = view.questBook.activeEvents;
        for (int i = 0; i < quests.size(); i++) {
            // One row per quest under way, 18 pixels apart.
            view.graphics.drawString(((ResourceHeader) quests.elementAt(i)).title, 8, 32 + i * 18, 20);
        }
    }

    public void keyPressed(int key) {
        Unit player = GameView.players[0];
        // In battle every key is queued for the battle; otherwise the state decides, and script
        // states queue the key for their next frame.
        if (keyInBattle(key)) {
            return;
        }
        switch (state) {
            case 0:
                // A direction key starts walking that way and becomes heldKey, which keyReleased
                // ends.
                for (int d = 0; d < 4; d++) {
                    if (key == KEYS[d]) {
                        heldKey = key;
                        player.direction = (byte) d;
                        player.clearMoveLocks();
                        player.animFrame = 0;
                        player.isCasting = false;
                        player.startAction();
                    }
                }
                if (key == -5) {
                    // search the tile in front of the player
                    player.stopAction();
                    player.isCasting = true;
                    view.scriptPlayer.applySearchResult(tileIndexAt(player.posX + 12 + Unit.DELTA_X[player.direction] * 24,
                            player.posY + 20 + Unit.DELTA_Y[player.direction] * 24), this, true);
                } else if (key == -6) {
                    player.stopAction();
                    menuIndex = 0;
                    state = 1;
                } else if (key == -7) {
                    // the chat channels at the right edge
                    player.stopAction();
                    menuIndex = 0;
                    state = 26;
                }
                break;
            case 1:
                // Six rows that wrap: up adds 5 modulo 6. Row 4 asks the server for the mall (576)
                // and waits in -7; any other row opens its submenu.
                if (key == -1 || key == -2) {
                    menuIndex = (byte) ((menuIndex + (key == -1 ? 5 : 1)) % 6);
                } else if ((key == -5 || key == -6 || key == -4) && menuIndex != 4) {
                    subMenuIndex = 0;
                    state = 2;
                } else if (key == -5 || key == -6 || key == -4) {
                    // 商城: the mall's list comes from the server
                    view.network.post(576, null);
                    state = -7;
                } else if (key == -7 || key == -3) {
                    state = 0;
                }
                break;
            case 2:
                // The submenu's rows wrap at its length.
                int entries = GameView.subMenuLabels[menuIndex].length;
                if (key == -1 || key == -2) {
                    subMenuIndex = (subMenuIndex + (key == -1 ? entries - 1 : 1)) % entries;
                } else if (key == -7 || key == -3) {
                    state = 1;
                } else if (key == -5 || key == -6) {
                    openEntry();
                }
                break;
            case 3:
                keyInBag(key);
                break;
            case 123:
            case -11:
                if (key == -1 || key == -2) {
                    // Cycles the rows of the active members, up adding partyCount - 1.
                    targetIndex = (byte) ((targetIndex + (key == -1 ? partyCount - 1 : 1)) % partyCount);
                } else if (key == -7) {
                    state = 3;
                } else if (key == -5 || key == -6) {
                    useOn(targetMember());
                }
                break;
            case 13:
                // Left and right move to the next active member that way and stay put at the ends.
                if (key == -3 || key == -4) {
                    for (int m = view.statusMember + (key == -4 ? 1 : -1); m >= 0 && m < 3; m += key == -4 ? 1 : -1) {
                        if (GameView.players[m].isActive) {
                            view.statusMember = m;
                            break;
                        }
                    }
                } else if (key == -1 || key == -2) {
                    view.pageIndex = (byte) (key == -2 ? 1 : 0);
                } else if (key == -7) {
                    view.releaseStatusTexts();
                    state = 2;
                }
                break;
            case 14:
                if (key == -1 || key == -2) {
                    // Down lowers the slot and up raises it, kept within 1..6.
                    selectedSlot = Math.max(1, Math.min(6, selectedSlot + (key == -2 ? -1 : 1)));
                } else if ((key == -3 || key == -4) && GameView.players[1].isActive) {
                    selectedMember = 1 - selectedMember;
                } else if (key == -5 && GameView.players[selectedMember].skillIds[selectedSlot] != -1) {
                    GameView.players[selectedMember].removeItem((byte) selectedSlot, selectedSlot == 6);
                    GameView.players[selectedMember].recalcEquips(view);
                    GameView.players[selectedMember].refreshEquipBonuses();
                } else if (key == -7) {
                    view.clearData();
                    state = 2;
                }
                break;
            case 15:
            case 16:
            case 18:
                if (key == -7 || key == -5 || key == -6) {
                    state = 2;
                }
                break;
            case 20:
                keyInSettings(key);
                break;
            case 22:
                // Up picks row 0, down row 1; row 0 tells the server (516) and asks to exit, row 1
                // or -7 goes back.
                if (key == -1 || key == -2) {
                    buttonIndex = (byte) (key == -1 ? 0 : 1);
                } else if (key == -5 || key == -6) {
                    if (buttonIndex == 0) {
                        view.network.post(516, null);
                        view.exitRequested = true;
                    } else {
                        state = 2;
                    }
                } else if (key == -7) {
                    state = 2;
                }
                break;
            case 25:
            case 107:
                selectedIndex++;
                break;
            case -5:
            case 26:
            case 35:
            case 17:
            case 31:
            case -39:
            case 34:
                keyInServerJob(key);
                break;
            case -33:
            case -34:
                view.handleCommand(key);
                break;
            default:
                if (!keyInScript(key)) {
                    keyInBattle(key);
                }
                break;
        }
    }

    /** An entry of the in-game menu, chosen in its submenu. */
    private void openEntry() {
        // The entry is menuIndex * 10 + subMenuIndex: menu 5 row 0 is 50, the settings page.
        switch (menuIndex * 10 + subMenuIndex) {
            case 0:
                if (!itemsLocked) {
                    gridColumns = 6;
                    gridRows = 4;
                    gridPage = 0;
                    cursorRow = 0;
                    cursorColumn = 0;
                    itemMenuOpen = false;
                    frameCount = 0;
                    tickerOffset = 4;
                    state = 3;
                }
                break;
            case 1:
                view.initStatusTexts();
                break;
            case 2:
                view.initNames();
                tick = 0;
                state = 14;
                break;
            case 4:
                state = 15;
                break;
            case 10:
                state = 16;
                break;
            case 11:
                // Map type 10 has no mini map.
                if (GameView.players[0].mapType != 10) {
                    tick = 0;
                    state = 18;
                }
                break;
            case 20:
                openNearby();
                break;
            case 21:
            case 22:
                // 队伍 and 战盟: their panel over the menu
                view.labelMode = (byte) (subMenuIndex == 1 ? 2 : 0);
                panelCursor = 0;
                state = -5;
                break;
            case 30:
                openChat(544, GameView.subMenuLabels[3][0]);
                break;
            case 31:
                // An alliance is needed for its chat: the label --- means none.
                if (!GameView.players[0].label.equals("---")) {
                    openChat(508, GameView.subMenuLabels[3][1]);
                }
                break;
            case 34:
                showList(GameView.subMenuLabels[3][4], 2, 2);
                break;
            case 51:
                openChat(548, GameView.subMenuLabels[5][1]);
                break;
            case 50:
                view.titleScreen.initOptions();
                optionNames = view.titleScreen.optionNames;
                optionValues = view.titleScreen.optionValues;
                optionSelections = view.titleScreen.optionSelections;
                // Copies the current settings into the page: scroll speed counts 5 per choice, so
                // 10 shows choice 1.
                if (GameView.soundEnabled) {
                    optionSelections[5] = view.volume;
                }
                optionSelections[0] = (byte) (view.scrollSpeed / 5 - 1);
                optionSelections[1] = view.layoutMode;
                optionSelections[2] = view.networkMode;
                optionSelections[3] = view.otherPlayersOption;
                optionSelections[4] = view.worldChatOption;
                optionRow = 0;
                state = 20;
                break;
            case 52:
                buttonIndex = 1;
                state = 22;
                break;
            default:
                break;
        }
    }

    private void keyInBag(int key) {
        // Two modes: moving the grid cursor, and the four-entry menu over one item.
        if (!itemMenuOpen) {
            if (key == -1 || key == -2) {
                cursorRow = Math.max(0, Math.min(gridRows - 1, cursorRow + (key == -2 ? 1 : -1)));
                frameCount = 0;
                tickerOffset = 4;
            } else if (key == -3 || key == -4) {
                cursorColumn = Math.max(0, Math.min(gridColumns - 1, cursorColumn + (key == -4 ? 1 : -1)));
                frameCount = 0;
                tickerOffset = 4;
            } else if ((key == -5 || key == -6) && selectedSlot != -1) {
                itemMenuIndex = 0;
                itemMenuOpen = true;
            } else if (key == -7) {
                state = 2;
            }
            return;
        }
        if (key == -1 || key == -2) {
            // Four entries that wrap: up adds 3 modulo 4.
            itemMenuIndex = (itemMenuIndex + (key == -1 ? 3 : 1)) % 4;
        } else if (key == -7 || (key == -5 || key == -6) && itemMenuIndex == 0) {
            itemMenuOpen = false;
        } else if (key == -5 || key == -6) {
            // With a custom-named pet, the cell after the last bag slot is the pet, with id -1.
            boolean pet = Unit.hasCustomName && selectedSlot == Unit.slotCount;
            short id = pet ? -1 : Unit.slotIds[selectedSlot];
            if (itemMenuIndex == 3) {
                if (pet) {
                    Unit.hasCustomName = false;
                    Unit.growCap();
                } else {
                    // Discards the whole stack one at a time.
                    for (int n = Unit.slotCounts[selectedSlot]; n > 0; n--) {
                        Unit.removeFromBag(id);
                    }
                }
                itemMenuOpen = false;
            } else if (itemMenuIndex == 1 && pet) {
                GameView.players[1].savePet();
                Unit.hasCustomName = false;
                itemMenuOpen = false;
            } else if (!pet && Unit.itemFlagA(id) == itemMenuIndex - 1) {
                targetIndex = 0;
                state = (byte) (itemMenuIndex == 1 ? 123 : -11);
            } else if (!pet) {
                showItemMessage(itemMenuIndex == 1 ? "\u8fd9\u4e2a\u7269\u54c1\u4e0d\u80fd\u4f7f\u7528\u3002"
                        : "\u8fd9\u4e2a\u7269\u54c1\u4e0d\u80fd\u88c5\u5907\u3002");
            }
        }
    }

    /** The party member of the target row: the row counts active members only. */
    private int targetMember() {
        // Row r is the r-th active member: with members 0 and 2 active, row 1 is member 2; a row
        // past them falls back to 0.
        int row = 0;
        for (int member = 0; member < 3; member++) {
            if (GameView.players[member].isActive && row++ == targetIndex) {
                return member;
            }
        }
        return 0;
    }

    /** Uses or equips the chosen bag item on a party member. */
    private void useOn(int member) {
        Unit unit = GameView.players[member];
        // Equipping is refused for member 2, for a look the item does not fit, and for an
        // overload.
        if (state == 123) {
            showItemMessage(unit.applyItemEffect(selectedSlot));
        } else if (member != 2 && Unit.canUseItem(selectedSlot, unit.slot)
                && !unit.wouldOverload(selectedSlot, (byte) member)) {
            showItemMessage(unit.applyItemText(selectedSlot, member));
        } else {
            showItemMessage("\u4e0d\u80fd\u88c5\u5907\u3002");
        }
    }

    private void showItemMessage(String text) {
        itemMenuOpen = false;
        message = text;
        selectedIndex = 0;
        state = 25;
    }

    private void keyInSettings(int key) {
        // Left and right change the row's choice within its values; a choice applies them all and
        // saves, while -7 leaves without applying.
        int last = optionValues[optionRow].length - 1;
        if (key == -1 || key == -2) {
            optionRow = Math.max(0, Math.min(optionNames.length - 1, optionRow + (key == -2 ? 1 : -1)));
        } else if (key == -3 || key == -4) {
            optionSelections[optionRow] = (byte) Math.max(0, Math.min(last, optionSelections[optionRow] + (key == -4 ? 1 : -1)));
        } else if (key == -5 || key == -6) {
            if (GameView.soundEnabled) {
                view.volume = optionSelections[5];
            }
            view.networkMode = optionSelections[2];
            // Scroll speed is (choice + 1) × 5, the inverse of openEntry's mapping.
            view.scrollSpeed = (byte) ((optionSelections[0] + 1) * 5);
            view.layoutMode = optionSelections[1];
            GameView.textShadows = view.layoutMode == 2;
            view.otherPlayersOption = optionSelections[3];
            view.worldChatOption = optionSelections[4];
            view.saveOptions();
            state = 2;
        } else if (key == -7) {
            state = 2;
        }
    }

    public void keyReleased(int key) {
        // Only releasing the key that started the walk stops it.
        if (key == heldKey) {
            // the step under way is finished, so the player stops on the tile grid
            GameView.players[0].attacking = false;
            heldKey = -1;
        }
    }

    public void receiveData(int code, byte[] data) {
        // Runs on the network worker thread, so it only stores: a challenge in its field, and the
        // listed codes in replies for the next frame; other codes are dropped here.
        switch (code) {
            case 646:
                // another player's challenge, taken on the map at the next frame
                challenge = data;
                break;
            case 529:
            case 505:
            case 509:
            case 545:
            case 549:
            case 527:
            case 573:
            case 567:
            case 575:
            case 671:
            case 667:
            case 669:
            case 601:
            case 603:
            case 605:
            case 577:
            case 579:
                // the server's answers to the world's jobs, handled by the next frame
                synchronized (replies) {
                    replies.addElement(new Object[] { new Integer(code), data });
                }
                break;
            default:
                break;
        }
    }

    // ---- the server's jobs: other players, chat, team, alliance, fund, hire, pickups, mall ----

    // the server's answers, in the order they came, for the frames to handle
    private final Vector replies = new Vector();

    // frames since the player's place was last sent
    private int positionFrames;

    // the cursors of the team and alliance panel (state -5), of the nearby players (35) and of the
    // popup on one of them (17), and the names listed
    private int panelCursor;
    private int listCursor;
    private String[] nearby = new String[0];

    /**
     * The two rows of state 17: row 0 sends a team request, row 1 an alliance request.
     */
    private static final String[] PLAYER_ACTIONS = { "\u7ec4  \u961f", "\u5165  \u76df" };

    // the chat line being written: its channel's message code, and the text box
    private int chatCode;
    TextBox chatBox;
    Command sendCommand, backCommand;

    // the members of the team (with their level and job once their parties are known) and the
    // alliance's members online, as the server last told
    String[] teamList = new String[0];
    String[] allianceMembers = new String[0];

    // the list page (state 31): its title, what it lists (0 team, 1 alliance, 2 chat lines) and the
    // state it goes back to
    private String listTitle;
    private int listKind;
    private int listBack;

    /** The player's map and place, so that the server can show it to the others there (528). */
    private void sendPosition() {
        // The map byte and two shorts of the place, scaled down for the server; placePlayers
        // scales the other players' places back up.
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            java.io.DataOutputStream out = new java.io.DataOutputStream(bytes);
            out.writeByte(currentMap);
            out.writeShort(GameView.scaleDown(GameView.players[0].posX));
            out.writeShort(GameView.scaleDown(GameView.players[0].posY));
            out.close();
            view.network.post(528, bytes.toByteArray());
        } catch (java.io.IOException e) {
            e.printStackTrace();
        }
    }

    /** 572 (team) or 574 (alliance): the action and the other player's id. */
    private void sendAction(int code, int action, int id) {
        // A byte action, then the other player's int id.
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            java.io.DataOutputStream out = new java.io.DataOutputStream(bytes);
            out.writeByte(action);
            out.writeInt(id);
            out.close();
            view.network.post(code, bytes.toByteArray());
        } catch (java.io.IOException e) {
            e.printStackTrace();
        }
    }

    /** 0: the player's team, or into the player's; 1: leave the team. */
    private void sendTeam(int action, int id) {
        sendAction(572, action, id);
    }

    /** 0: the player's alliance, or into the player's; 1: leave it; 2: ask for it and its members. */
    private void sendAlliance(int action, int id) {
        sendAction(574, action, id);
    }

    /** 附近玩家: the other players in view, to choose one. */
    private void openNearby() {
        // Names drop their first character, the flag digit; with no one in view a message is
        // queued and the hero walks again.
        Vector entries = GameView.collectVisibleEntries();
        if (entries.size() == 0) {
            queue("\u9644\u8fd1\u6ca1\u6709\u5176\u4ed6\u73a9\u5bb6\u3002");
            state = 0;
            return;
        }
        nearby = new String[entries.size()];
        for (int i = 0; i < nearby.length; i++) {
            // each entry is the stall flag digit, then the name
            nearby[i] = ((String) entries.elementAt(i)).substring(1);
        }
        listCursor = 0;
        state = 35;
    }

    /** A text box for a chat line of the channel whose message is code. */
    private void openChat(int code, String title) {
        // Shows a 40-character text box in place of the game, its commands coming to
        // commandAction; state 0 means the map is there on return.
        chatCode = code;
        chatBox = new TextBox(title, "", 40, 0);
        sendCommand = new Command("\u53d1\u9001", Command.OK, 0);
        backCommand = new Command("\u8fd4\u56de", Command.BACK, 1);
        chatBox.addCommand(sendCommand);
        chatBox.addCommand(backCommand);
        chatBox.setCommandListener(this);
        state = 0;
        Display.getDisplay(view.app).setCurrent(chatBox);
    }

    /** The chat text box's commands: send the line, or not, and back to the map. */
    public void commandAction(Command command, Displayable displayable) {
        // A non-blank line goes out on the channel's sender and is shown here with the channel
        // letter; back or blank text just returns to the game.
        String text = chatBox.getString().trim();
        if (command == sendCommand && text.length() > 0) {
            String tag;
            if (chatCode == 544) {
                view.sendWorldChat(text);
                tag = "g";
            } else if (chatCode == 508) {
                view.sendAllianceChat(text);
                tag = "m";
            } else if (chatCode == 504) {
                view.sendTeamChat(text);
                tag = "d";
            } else {
                // 548 carries the GM channel
                view.sendGuildChat(text);
                tag = "s";
            }
            showChat(tag + userName + "|:|" + text);
        }
        Display.getDisplay(view.app).setCurrent(view);
    }

    /** A chat line "<channel letter><sender>|:|<text>": kept for 聊天记录 and shown over the map. */
    private void showChat(String line) {
        // Every line is kept; only non-world lines, or world lines with worldChatOption 0, are
        // also flashed over the map.
        String shown = GameView.getChannelTag(line) + GameView.getSenderName(line) + ":"
                + GameView.getMessageContent(line);
        synchronized (messageList) {
            messageList.addElement(shown);
            if (messageList.size() > 20) {
                messageList.removeElementAt(0);
            }
        }
        // 显示公聊信息 (worldChatOption 0 = 是) decides whether world chat is shown
        if (!GameView.isAllianceChannel(line) && !GameView.isTeamChannel(line) && !GameView.isPrivateChannel(line)
                && view.worldChatOption != 0) {
            return;
        }
        queue(shown);
    }

    private void queue(String text) {
        // Synchronized, like every use of messageQueue, as several threads add to it.
        synchronized (messageQueue) {
            messageQueue.addElement(text);
        }
    }

    /** A text of the server over the map; a key goes back to walking. */
    private void showResult(String text) {
        // State 107 shows the text over the map and returns to walking at its end.
        resultText = text;
        selectedIndex = 0;
        state = 107;
    }

    private void showList(String title, int kind, int back) {
        // The list returns to state back when chosen or left.
        listTitle = title;
        listKind = kind;
        listBack = back;
        state = 31;
    }

    private void drawList() {
        view.drawTitle(listTitle);
        String[] lines;
        if (listKind == 0) {
            lines = teamList;
        } else if (listKind == 1) {
            lines = allianceMembers;
        } else {
            synchronized (messageList) {
                lines = new String[messageList.size()];
                messageList.copyInto(lines);
            }
        }
        int rows = (GameView.screenHeight - 40) / 18;
        view.graphics.setColor(GameView.colorTable[5][0]);
        for (int i = Math.max(0, lines.length - rows); i < lines.length; i++) {
            view.graphics.drawString(lines[i], 8, 32 + (i - Math.max(0, lines.length - rows)) * 18, 20);
        }
    }

    /** Whether an entry of the team or alliance panel is open, as drawMenuPanel greys them. */
    private boolean panelEnabled(int item) {
        // Alliance panel (labelMode 0): nothing without an alliance, entries 0 and 1 need
        // allianceEnabled, entry 3 is greyed at headquarters. Team panel: 0 and 3 need a team, 1
        // is greyed for a member who is not leader, 2 needs a team and gameMode other than 3.
        Unit player = GameView.players[0];
        if (view.labelMode == 0) {
            return !(item == 3 && atHeadquarters || player.label.equals("---")) && !(item < 2 && !player.allianceEnabled);
        }
        return !(item == 0 && !player.inTeam || item == 3 && !player.inTeam || item == 1 && player.inTeam
                && !player.isTeamLeader || item == 2 && (gameMode == 3 || !player.inTeam));
    }

    /** An entry of the team panel (队聊, 入队, 退队, 队友列表) or the alliance panel (入盟, 退盟, 在线成员, 回大本营). */
    private void panelAction(int item) {
        // labelMode 2 is the team panel; the alliance panel has no action for entry 3.
        if (view.labelMode == 2) {
            if (item == 0) {
                openChat(504, GameView.teamActionLabels[0]);
            } else if (item == 1) {
                openNearby();
            } else if (item == 2) {
                sendTeam(1, 0);
                state = 0;
            } else {
                showList(GameView.teamActionLabels[3], 0, -5);
            }
        } else if (item == 0) {
            openNearby();
        } else if (item == 1) {
            sendAlliance(1, 0);
            state = 0;
        } else if (item == 2) {
            sendAlliance(2, 0);
            showList(GameView.guildActionLabels[2], 1, -5);
        }
        // 回大本营: no message tells where the alliance's headquarters are
    }

    /** Keys of the screens of the server's jobs. */
    private void keyInServerJob(int key) {
        boolean choose = key == -5 || key == -6;
        boolean move = key == -1 || key == -2;
        Unit player = GameView.players[0];
        switch (state) {
            case -5:
                if (move) {
                    // Four entries that wrap; only enabled ones act.
                    panelCursor = (panelCursor + (key == -1 ? 3 : 1)) % 4;
                } else if (choose && panelEnabled(panelCursor)) {
                    panelAction(panelCursor);
                } else if (key == -7 || key == -3) {
                    state = 2;
                }
                break;
            case 26:
                if (move) {
                    // Two channels: alliance chat needs an alliance, team chat a team.
                    menuIndex = (byte) (1 - menuIndex);
                } else if (choose && menuIndex == 0 && !player.label.equals("---")) {
                    openChat(508, GameView.chatTypeNames[0]);
                } else if (choose && menuIndex == 1 && player.inTeam) {
                    openChat(504, GameView.chatTypeNames[1]);
                } else if (key == -7) {
                    state = 0;
                }
                break;
            case 35:
                if (move) {
                    // The nearby names wrap at their count.
                    listCursor = (listCursor + (key == -1 ? nearby.length - 1 : 1)) % nearby.length;
                } else if (choose) {
                    selectedTarget = visibleIds[listCursor];
                    listCursor = 0;
                    state = 17;
                } else if (key == -7) {
                    state = 2;
                }
                break;
            case 17:
                if (move) {
                    listCursor ^= 1;
                } else if (choose && listCursor == 0) {
                    sendTeam(0, selectedTarget);
                    state = 0;
                } else if (choose && !player.locked && selectedTarget >= 0) {
                    sendAlliance(0, selectedTarget);
                    state = 0;
                } else if (key == -7) {
                    listCursor = 0;
                    state = 35;
                }
                break;
            case 31:
                if (choose || key == -7) {
                    state = (byte) listBack;
                }
                break;
            case -39:
                // the mall: the cursor, and how many of the goods under it are chosen
                if (move) {
                    moveShopCursor(cursorRow + (key == -2 ? 1 : -1), cursorColumn);
                } else if (key == -3 || key == -4) {
                    moveShopCursor(cursorRow, cursorColumn + (key == -4 ? 1 : -1));
                } else if (key == -5) {
                    int index = cursorRow * gridColumns + cursorColumn;
                    // -5 raises the count, wrapping to 0 past the stock: a stock of 3 cycles 0, 1,
                    // 2, 3, 0.
                    shopCounts[index] = (byte) ((shopCounts[index] + 1) % (shopStocks[index] + 1));
                    shopSelected[index] = shopCounts[index] > 0;
                } else if (key == -6) {
                    for (int i = 0; i < shopSelected.length; i++) {
                        if (shopSelected[i]) {
                            listSelection = 0;
                            listScrollX = 6;
                            tick = 0;
                            state = 34;
                        }
                    }
                } else if (key == -7) {
                    state = 0;
                }
                break;
            case 34:
                if (choose) {
                    // A choice sends the order; -7 goes back to choosing goods.
                    buyFromMall();
                } else if (key == -7) {
                    state = -39;
                }
                break;
            default:
                break;
        }
    }

    /** The goods chosen in the mall, each with its count (578). */
    private void buyFromMall() {
        // An int shop id, a byte count of chosen entries, then for each a short item and a short
        // count; the wait (-7) ends with 579.
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            java.io.DataOutputStream out = new java.io.DataOutputStream(bytes);
            int count = 0;
            for (int i = 0; i < shopSelected.length; i++) {
                count += shopSelected[i] ? 1 : 0;
            }
            out.writeInt(shopId);
            out.writeByte(count);
            for (int i = 0; i < shopSelected.length; i++) {
                if (shopSelected[i]) {
                    out.writeShort(shopItems[i]);
                    out.writeShort(shopCounts[i]);
                }
            }
            out.close();
            view.network.post(578, bytes.toByteArray());
            state = -7;
        } catch (java.io.IOException e) {
            e.printStackTrace();
        }
    }

    /** The answers the server sent since the last frame; one that must wait stays for a later one. */
    private void handleReplies() {
        // Replies are taken one at a time under the lock so the network thread can add meanwhile;
        // an exception drops that reply, while one that must wait is put back.
        Vector later = new Vector();
        while (true) {
            Object[] reply;
            synchronized (replies) {
                if (replies.isEmpty()) {
                    break;
                }
                reply = (Object[]) replies.elementAt(0);
                replies.removeElementAt(0);
            }
            try {
                if (!handleReply(((Integer) reply[0]).intValue(), (byte[]) reply[1])) {
                    later.addElement(reply);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        synchronized (replies) {
            // Inserting from the last to the first at index 0 keeps the waiting replies in their
            // order, ahead of any that came during the loop.
            for (int i = later.size() - 1; i >= 0; i--) {
                replies.insertElementAt(later.elementAt(i), 0);
            }
        }
    }

    /** One answer of the server; false when it must wait for the map (state 0). */
    private boolean handleReply(int code, byte[] data) throws Exception {
        // An empty message reads from an empty stream, so a reply that expects data throws
        // EOFException and handleReplies drops it.
        java.io.DataInputStream in = new java.io.DataInputStream(new ByteArrayInputStream(data == null ? new byte[0] : data));
        Unit player = GameView.players[0];
        switch (code) {
            case 529:
                placePlayers(in);
                break;
            case 505:
            case 509:
            case 545:
            case 549:
                showChat(in.readUTF());
                break;
            case 527: {
                // the item picked up on the map, or the stolen one, which the steal's popup names and keeps
                short id = in.readShort();
                byte count = in.readByte();
                if (state == -12) {
                    stolenItem = id;
                    popup = "\u5077\u5f97 " + Unit.names[id];
                    break;
                }
                queue(player.addItem(id, count) ? "\u5f97\u5230\u4e86" + Unit.names[id] + "\u3002"
                        : "\u80cc\u5305\u5df2\u6ee1\uff0c" + Unit.names[id] + "\u653e\u4e0d\u4e0b\u4e86\u3002");
                break;
            }
            case 573: {
                // Team state and members, each with a map byte; a text, when not empty, is queued,
                // and a member tells its teammates this party (566).
                player.inTeam = in.readByte() == 1;
                player.isTeamLeader = in.readByte() == 1;
                int count = in.readByte();
                String[] names = new String[count];
                byte[] maps = new byte[count];
                for (int i = 0; i < count; i++) {
                    names[i] = in.readUTF();
                    maps[i] = in.readByte();
                }
                teamList = names;
                partyMembers = maps;
                String text = in.readUTF();
                if (text.length() > 0) {
                    queue(text);
                }
                if (player.inTeam) {
                    // the teammates learn this party (566)
                    view.sendPartyInfo();
                }
                break;
            }
            case 567: {
                // the parties of the team: name, job and level of each unit
                int count = in.readByte();
                String[] list = new String[count];
                for (int i = 0; i < count; i++) {
                    String name = in.readUTF();
                    int packed = in.readShort();
                    in.readInt();
                    in.readLong();
                    // The packed short has the level in its high byte and the job in its low byte:
                    // 0x0A02 is level 10, job 2.
                    int job = packed & 0xFF;
                    list[i] = name + " Lv." + (packed >> 8 & 0xFF) + " " + (job < Unit.jobNames.length ? Unit.jobNames[job] : "");
                }
                teamList = list;
                break;
            }
            case 575: {
                // The alliance label, --- for none, the leader flag and the members online.
                player.label = in.readUTF();
                player.isLeader = in.readByte() == 1;
                player.allianceEnabled = !player.label.equals("---");
                int count = in.readByte();
                String[] names = new String[count];
                for (int i = 0; i < count; i++) {
                    names[i] = in.readUTF();
                }
                allianceMembers = names;
                String text = in.readUTF();
                if (text.length() > 0) {
                    queue(text);
                }
                break;
            }
            case 671: {
                // the fund, for the amount to donate (up to the money held) or to withdraw
                int fund = in.readInt();
                // Only a fund asked for in the wait state opens the fund page; a negative fund
                // means no alliance.
                if (state != -7) {
                    break;
                }
                if (fund < 0) {
                    showResult("\u4f60\u8fd8\u6ca1\u6709\u52a0\u5165\u6218\u76df\u3002");
                    break;
                }
                allianceFund = fund;
                amountLimit = transferMode == 0 ? player.money : fund;
                amountText = "00000000000000";
                transferAmount = 0;
                editing = false;
                digitIndex = 13;
                buttonIndex = 0;
                state = -33;
                break;
            }
            case 667:
            case 669: {
                // The new fund, then a signed amount added to the hero's money; the text ends the
                // wait or is queued.
                allianceFund = in.readInt();
                player.money += in.readInt();
                String text = in.readUTF();
                transferAmount = 0;
                amountText = "00000000000000";
                if (state == -7) {
                    showResult(text);
                } else {
                    queue(text);
                }
                break;
            }
            case 601: {
                int count = in.readShort();
                mercNames = new String[count];
                mercLevels = new int[count];
                mercJobs = new String[count];
                mercFees = new int[count];
                for (int i = 0; i < count; i++) {
                    mercNames[i] = in.readUTF();
                    mercLevels[i] = in.readShort();
                    int job = in.readByte();
                    mercJobs[i] = job >= 0 && job < Unit.jobNames.length ? Unit.jobNames[job] : "";
                    mercFees[i] = in.readInt();
                }
                listSize = count;
                listStart = 0;
                listSelection = 0;
                // answered: the next hire request may go
                requestDelay = 0;
                tickerPause = 15;
                tickerOffset = 0;
                if (state == 36 && hireState == 30) {
                    hireState = 32;
                }
                break;
            }
            case 603: {
                boolean offered = in.readByte() == 1;
                serverMessage = in.readUTF();
                messageOffset = 0;
                requestDelay = 0;
                // A refused offer refunds the deposit: price 500 gives back 100, 5000 gives back
                // 500.
                if (!offered) {
                    // the deposit taken on the price page comes back
                    player.money += hirePrice < 1000 ? 100 : hirePrice / 10;
                }
                if (state == 36 && hireState == 12) {
                    hireState = offered ? 13 : 14;
                } else {
                    queue(serverMessage);
                }
                break;
            }
            case 605: {
                int result = in.readByte();
                messageOffset = 0;
                requestDelay = 0;
                // Result 2 is handled only on the map outside battle; returning false keeps it
                // queued until then.
                if (result == 2) {
                    // the mercenary's player came online: it leaves the party (hire states 80, 81)
                    if (state != 0 || battleMode) {
                        return false;
                    }
                    hireState = 80;
                    state = 36;
                    break;
                }
                // Result 1 loads the mercenary into member 2 and makes it active; any other result
                // refunds the fee and reads a text.
                if (result == 1) {
                    GameView.loadUnit(in, 2);
                    Unit merc = GameView.players[2];
                    merc.isActive = true;
                    merc.setView(view);
                    merc.slot = merc.portrait;
                    merc.recalcEquips(view);
                    view.loadSkillData();
                } else {
                    // the fee paid on the list comes back
                    player.money += mercFees[listSelection];
                    serverMessage = in.readUTF();
                }
                if (state == 36 && hireState == 34) {
                    hireState = result == 1 ? 35 : 14;
                } else if (result != 1) {
                    queue(serverMessage);
                }
                break;
            }
            case 577:
                // Outside the wait state the mall's list is ignored.
                if (state == -7) {
                    GameView.loadShopData(in);
                    gridColumns = 6;
                    // 点券 the player holds: no message gives any
                    money = 0;
                    tick = 0;
                    state = -39;
                }
                break;
            case 579: {
                String text = in.readUTF();
                if (state == -7) {
                    showResult(text);
                } else {
                    queue(text);
                }
                break;
            }
            default:
                break;
        }
        return true;
    }

    /**
     * 529: the other players on the map. One already shown walks to its new place, one new appears
     * at its place, and one no longer listed is gone.
     */
    private void placePlayers(java.io.DataInputStream in) throws java.io.IOException {
        // All entries are read before the map is checked, so a reply for another map is still
        // consumed whole; at most 30 are read.
        int map = in.readByte();
        int count = Math.min(30, in.readByte());
        int[] ids = new int[count];
        String[] names = new String[count];
        short[] x = new short[count];
        short[] y = new short[count];
        byte[] looks = new byte[count];
        String[] alliances = new String[count];
        for (int i = 0; i < count; i++) {
            ids[i] = in.readInt();
            names[i] = in.readUTF();
            x[i] = GameView.scaleUp(in.readShort());
            y[i] = GameView.scaleUp(in.readShort());
            // Only the low bit of the look byte is kept.
            looks[i] = (byte) (in.readByte() & 1);
            alliances[i] = in.readUTF();
        }
        if (map != currentMap) {
            return;
        }
        // Synchronized on npcX while the slots are rewritten.
        synchronized (npcX) {
            short[] fromX = new short[count];
            short[] fromY = new short[count];
            byte[] faced = new byte[count];
            for (int i = 0; i < count; i++) {
                fromX[i] = x[i];
                fromY[i] = y[i];
                // A player already listed starts from its old place and facing; a new one starts
                // at its new place.
                for (int k = 0; k < npcCount; k++) {
                    if (npcIds[k] == ids[i]) {
                        fromX[i] = npcX[k];
                        fromY[i] = npcY[k];
                        faced[i] = facing[k];
                    }
                }
            }
            for (int i = 0; i < count; i++) {
                npcIds[i] = ids[i];
                npcNames[i] = names[i];
                npcX[i] = fromX[i];
                npcY[i] = fromY[i];
                npcTargetX[i] = x[i];
                npcTargetY[i] = y[i];
                facing[i] = faced[i];
                pose[i] = 0;
                spriteSet[i] = looks[i];
                npcGuilds[i] = alliances[i];
                npcFlags[i] = 0;
            }
            npcCount = count;
        }
    }

    int tileIndexAt(int px, int py) {
        // Row-major index of the tile under a pixel: with 24 × 24 tiles and 30 columns, (60, 50)
        // is row 2, column 2, tile 62.
        return py / TileLayer.tileHeight * GameView.map.cols + px / TileLayer.tileWidth;
    }

    /** The arrow image turned by a Sprite transform (0 up, 1/3 down, 5 right, 6 left). */
    void drawArrow(int x, int y, int dir) {
        // A 14 × 8 region of the arrow image.
        view.drawImageRegionOnCanvas(x, y, 14, 8, 0, 0, view.images[ARROW], dir);
    }

    /** The pointer of popup menus. */
    void drawCursor(int x, int y) {
        view.drawImageRegionOnCanvas(x, y, view.images[6].getWidth(), view.images[6].getHeight(), 0, 0,
                view.images[6], 1);
    }

    /** The pointer of the stat point rows. */
    void drawPointer(int x, int y) {
        drawCursor(x, y);
    }

    /** The hire and stat point screens take the keys: the player stops walking. */
    void resetKeys() {
        // The hero stops at the end of its current step, as in keyReleased.
        heldKey = -1;
        GameView.players[0].attacking = false;
    }

    /** A question with two answers; buttonIndex is the one chosen. */
    void showConfirm(String text, String yes, String no) {
        view.showText(text, 0, (byte) ARROW);
        // The two answers sit to the right at mid-height, buttonIndex highlighted.
        view.drawPopupMenu(GameView.screenWidth - 70, GameView.screenHeight / 2, buttonIndex, new String[] { yes, no });
    }

    /** The wait for the server's answer (state -7) counts its frames again. */
    void startWaiting() {
        moved = 0;
    }

    /** Now a mercenary, the player chose to leave the game (as 系统/退出 does). */
    void confirmEntry() {
        view.network.post(516, null);
        view.exitRequested = true;
    }

    /** A monster a script spawned: it fights the party at once, or joins the ones that roam. */
    void addActor(Actor actor, boolean battle, boolean teamBattle) {
        // A battle monster becomes the encounter of the next frame; otherwise the roaming monsters
        // grow by one.
        if (battle) {
            encounter = actor;
            encounterTeam = teamBattle;
        } else {
            Actor[] more = new Actor[actors.length + 1];
            System.arraycopy(actors, 0, more, 0, actors.length);
            more[actors.length] = actor;
            actors = more;
        }
    }

    void setAnim(int slot, int anim, byte kind) {
    }

    /** Op 3 mode 2: the hero's skills become skillIds (the first four), and it says so. */
    void refreshSkills() {
        Unit player = GameView.players[0];
        // flagBits is cleared and rebuilt from the new slots, so skills outside them are
        // forgotten.
        player.flagBits = 0;
        for (int slot = 0; slot < 4; slot++) {
            skillSlots[0][slot] = slot < skillIds.length ? skillIds[slot] : 0;
            if (skillSlots[0][slot] != 0) {
                player.flagBits |= 1L << skillSlots[0][slot];
            }
        }
        view.loadSkillData();
        message = "\u6280\u80fd\u5df2\u6062\u590d\u3002";
        selectedIndex = 0;
        state = 43;
    }

    /** Op 47, before the job page (state 88). */
    void clearState() {
        selectedIndex = 0;
    }

    /** Op 48, before its message (state 121): the pet was released, or there is none. */
    void resetCursor() {
        message = view.scriptPlayer.partnerMode == 1 ? "\u4f60\u8fd8\u6ca1\u6709\u5ba0\u7269\u3002"
                : "\u5ba0\u7269\u79bb\u5f00\u4e86\u4f60\u3002";
        selectedIndex = 0;
        view.loadSkillData();
    }

    /** The animation slot of a unit type: the two hero sheets. */
    int animationSlot(byte type) {
        return type & 1;
    }

    /** The pet duel of script op 51: the party against the two units the script describes. */
    void startDuel() {
        opponentUnits = new Unit[2];
        for (int i = 0; i < 2; i++) {
            Unit unit = new Unit();
            unit.setView(view);
            unit.name = unitNames[i];
            unit.isActive = true;
            unit.typeIdx = 7;
            unit.level = (short) Math.max(1, unitStats[i][3]);
            // Each growth is the given value minus what the unit's level alone gives, set in turn
            // for life, attack and defense.
            unit.hpGrowth = (short) (unitStats[i][0] - unit.maxHp());
            unit.atkGrowth = (short) (unitStats[i][1] - unit.attack());
            unit.defGrowth = (short) (unitStats[i][2] - unit.defense());
            unit.hp = unit.maxHp = unit.maxHp();
            unit.mp = unit.maxMp = unit.maxMp();
            unit.slot = (byte) animationSlot(unitTypes[i]);
            unit.posX = ENEMY_X[i];
            unit.posY = ENEMY_Y[i];
            unit.direction = 1;
            unit.lastFrame = 12;
            unitLimits[i] = (int[]) unitStats[i].clone();
            opponentUnits[i] = unit;
        }
        metActor = null;
        partyX = PARTY_X;
        partyY = PARTY_Y;
        enemyX = ENEMY_X;
        enemyY = ENEMY_Y;
        enemies = new Actor[0];
        enemyCount = 0;
        versusPlayers = true;
        savedScrollX = GameView.players[0].scrollX;
        savedScrollY = GameView.players[0].scrollY;
        for (int i = 0; i < 3; i++) {
            savedHealth[i][0] = GameView.players[i].hp;
            savedHealth[i][1] = GameView.players[i].mp;
        }
        preparePartyAndEngine();
        // endRound picks targets below playerCount, so opponents attack only members 0 and 1.
        playerCount = (byte) (GameView.players[1].isActive ? 2 : 1);
    }

    /** Op 52: asks whether to travel to map scriptByte, tile scriptShort (state 100). */
    void askTravel() {
        menuCursor = 0;
        selectedIndex = 0;
        state = 100;
    }

    /** The party is down: the defeat text comes next (state 19). */
    void endBattle() {
        outcome = LOST;
        textPage = 0;
        battleOver = true;
    }

    /** Every member has chosen: the opponents choose theirs, and the round's guards are reset. */
    void endRound() {
        for (int i = 0; i < opponentUnits.length; i++) {
            Unit unit = opponentUnits[i];
            unit.attacked = unit.countered = false;
            if (unit.hp > 0) {
                int member;
                // Retries until it picks a member with life left, so at least one below
                // playerCount must stand.
                do {
                    member = GameView.randomInRange(0, playerCount - 1);
                } while (GameView.players[member].hp <= 0);
                unit.actionMode = 0;
                // seen from the opponents, the party's codes are 10 and up
                unit.targetId = (byte) (10 + member);
                // The same critical roll as the party's duel attack, out of 1280.
                unit.critFlag = (byte) (GameView.randomInRange(1, 1280) <= unit.luck() + unit.hitRate
                        - GameView.players[member].agility() ? 1 : 0);
                unit.missRoll = (byte) GameView.randomInRange(1, 100);
                unit.damageRate = (byte) GameView.randomInRange(90, 110);
            }
        }
        for (int i = 0; i < 3; i++) {
            GameView.players[i].guardFlag = 0;
            GameView.players[i].attacked = GameView.players[i].countered = false;
        }
        actionChosen = false;
    }

    /** Member 1's own skill: its effect, as a chosen skill. */
    void beginSkill() {
        skillScroll = 0;
        skillCursor = skillIndex;
        finishCommand();
    }

    /** The chosen skill (its mp already spent) starts its effect on its target. */
    void finishCommand() {
        int row = skillScroll + skillCursor + actorIndex * 4;
        int code = turnOrder[targetCursor];
        // Category 2 hits every monster, so the effect is centred on the first standing one.
        if (view.categories[row] == 2) {
            for (code = 10; enemies[code - 10].health <= 0; code++) {
            }
        }
        GameView.players[actorIndex].state = 3;
        GameView.players[actorIndex].frameType = 12;
        // The effect sits 4 pixels up and left of the target's place, and its sequence is barValue
        // clamped to 0..4.
        effectOffsetX = (code >= 10 && code < 20 ? enemyX[code - 10] : partyX[code % 10]) - 4;
        effectOffsetY = (code >= 10 && code < 20 ? enemyY[code - 10] : partyY[code % 10]) - 4;
        effectState = new int[5];
        effectPlayer.reset(Math.max(0, Math.min(4, view.barValue[row])), 0, effectState);
        phase = 101;
        tick = 0;
    }

    /** A way out of the battle was taken (0: the party escaped). */
    void queueAction(byte action) {
        // Any other action leaves outcome as it was.
        outcome = action == 0 ? ESCAPED : outcome;
    }

    void endTurn() {
        showMessage("\u9003\u8dd1\u6210\u529f!", 2);
    }

    /** A duel skill's result waits until its number has been shown. */
    boolean isReady() {
        // The first call shows the number and returns false; later calls return false while it is
        // on screen, and the first after it clears returns true and rearms.
        if (!readyShown) {
            readyShown = true;
            view.engine.showDamage(effectX[0], effectY[0], hpChanges[0],
                    GameView.colorTable[effectType == 1 ? 1 : 4][0]);
            return false;
        }
        if (damageShown) {
            return false;
        }
        readyShown = false;
        return true;
    }

    /** The duel is won. */
    void showMessage(String text) {
        message = text;
        outcome = WON;
        textPage = 0;
        // A fight another player started ends through the victory fade (28); otherwise through the
        // result text.
        if (isServer) {
            fadeStep = 0;
            state = 28;
        } else {
            state = 116;
        }
    }

    /** The battle ends another way: 1 lost, 2 escaped. */
    void showMessage(String text, int kind) {
        message = text;
        outcome = kind == 1 ? LOST : ESCAPED;
        textPage = 0;
        state = 116;
    }

    /** The damage the party dealt (given negative). */
    void recordDamage(int amount) {
        // Amounts come negative, so -30 adds 30 to the total.
        damageTotal -= amount;
    }

    /** A new wave: count monsters of the table row group. */
    void startBattle(byte count, byte level, int group, short[] levelIds, byte[] statusData, boolean flag) {
        // Replaces the monsters with count copies of table row group at the given level, then
        // rebuilds the turn order for them.
        enemies = new Actor[count];
        for (int k = 0; k < count; k++) {
            enemies[k] = fighter(fromRow(group), k);
            enemies[k].level = level;
        }
        enemyCount = count;
        turnOrder = new int[partySize + enemyCount];
        view.engine.sortTurnOrder();
    }
}
