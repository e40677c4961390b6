import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/** The world screen: the map, the player, the in-game menus and battles. */
final class GameState extends Screen {
    // item kind that stacks in equipment slot 6 (ammunition)
    static final int DRUG_KIND = 6;

    // view mode 0..3, from the first character of the map name
    static byte viewMode;
    static int gameMode;

    GameView view;
    int tick;
    int frameCount;
    int frameCounter;
    Player[] soundPlayers;
    int musicMode;

    // ---- world: map, camera, other units ----
    short scrollX, scrollY;
    Image avatarImage;
    boolean flagEnabled;
    Vector eventList = new Vector();
    Vector messageList = new Vector();
    Vector messageQueue = new Vector();
    Object selectedNpc;
    int selectedTarget;
    String userName;
    EnemyConfig[] enemyConfigs;

    int npcCount;
    int[] npcIds;
    String[] npcNames;
    short[] npcX;
    short[] npcY;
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
    byte[] facing;
    byte[] pose;
    byte[] spriteSet;
    byte[][] statusIcons;
    byte[][] statusFrames;
    byte[][] slotIds;
    byte[][] slotLevels;
    byte[][] slotCounts;
    int[][][] animStates;
    short[][] partIds;
    String[] filterNames;
    byte disguiseMode;
    short disguiseTarget;
    short cursor;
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
    static byte[] eventSkill;
    static byte[] eventSkillRate;
    static byte[] eventElement;
    static byte[] eventBehavior;
    static byte[] eventRespawn;

    // monsters that roam the map (Actor.spawnWaves)
    static int enemyTypeCount;
    static String[] enemyNames;
    static short[] enemyHealth;
    static short[] enemySpawnTypes;
    static short[] enemyGifA;
    static byte[] enemySpeeds;
    static byte[] enemyLevels;
    static short[] enemyHitsUntilDrop;
    static short[] enemyMapIndices;
    static short[] enemyGroundX;
    static byte[] enemyGroundY;
    static byte[] enemyDirCycles;
    static byte[] enemyPowerPositions;
    static byte[] enemyDirChanges;
    static byte[] enemyNumMapPositions;
    static byte[] enemyCellSizes;
    static byte[] enemyColCounts;
    static byte[] enemyCostValues;
    static byte[] enemyWidths;
    static byte[] enemyHeights;
    static byte[] enemyTypes;
    static byte[] enemySubTypes;
    int effectValues;

    // ---- in-game menus, bag, status and equipment pages ----
    byte menuIndex;
    int subMenuIndex;
    boolean itemsLocked;
    boolean gmChannelOpen;
    boolean actionLocked;
    boolean optionEnabled;
    boolean allianceEnabled;
    boolean atHeadquarters;
    int gridRows;
    int gridColumns;
    int gridPage;
    int cursorRow;
    int cursorColumn;
    boolean cursorBlink;
    int selectedSlot;
    boolean itemMenuOpen;
    int itemMenuIndex;
    int partyCount;
    byte targetIndex;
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
    int[] statDeltas;

    // mall (商城)
    int shopId;
    short[] shopItems;
    String[] shopNames;
    short[] shopIcons;
    int[] shopPrices;
    String[] shopDescriptions;
    byte[] shopStocks;
    byte[] shopCounts;
    boolean[] shopSelected;
    byte[] shopIconTypes;
    byte[] shopIconLevels;
    int listScrollX;
    int money;

    // level-up popup and sparks
    String[] popupTexts;
    short[] popupX;
    short[] popupY;
    byte[] popupSpeed;
    int[] popupColors;
    short popupShown;
    boolean popupDone;
    byte nextState;
    short[] sparkX;
    short[] sparkY;
    byte[] sparkSize;
    int[] sparkColor;
    boolean sparksDone;
    boolean swayRight;

    // alliance fund
    int allianceFund;
    int transferMode;
    int transferAmount;
    boolean editing;
    String amountText;
    int amountLimit;
    int digitIndex;
    byte digitValue;
    byte buttonIndex;

    // mercenary hire
    // the two choices of the hire page (GameView.paintHireMenu draws entries 1 and 2)
    static String[] hireOptions = { "", "\u6210\u4e3a\u4f63\u5175", "\u96c7\u4f63\u4f63\u5175" };
    int hireState;
    int hireChoice;
    int hirePrice;
    int digitPos;
    int listSelection;
    int listStart;
    int listSize;
    String[] mercNames;
    int[] mercLevels;
    String[] mercJobs;
    int[] mercFees;
    int messageOffset;
    int requestDelay;
    String serverMessage;
    boolean redraw;
    int barX, barY, barWidth, barHeight;

    // stat points
    static String[] statNames = { "\u6d3b\u529b", "\u5e7b\u529b", "\u8155\u529b", "\u80f8\u529b", "\u5e7b\u653b", "\u5e7b\u9632" };
    int statState;
    int statRow;
    int statListTop;
    int statDigit;
    int[] statValues;
    int totalPoints;
    int remainingPoints;
    byte heroPointsPending;
    byte partnerPointsPending;
    boolean pointerBlink;

    // ---- event scripts ----
    boolean eventRunning;
    int selectedIndex;
    int selectionIndex;
    int selectionRow;
    int menuCursor;
    int cursorPos;
    int selection;
    String resultText;
    String message;
    String statusMessage;
    int lastStatus;
    byte scriptByte;
    short scriptShort;
    short[] itemCosts;
    String[] menuLabels;
    Vector[] learnLists;
    byte[] skillIds;
    byte[] partyMembers;
    short monsterYy;
    boolean battleStarting;
    int[] damageSlots;
    int damageCount;
    boolean leaving, forceRefresh, hasSave;
    boolean confirmed;
    int[][] unitStats;
    int[][] unitLimits;
    AnimationPlayer[] unitAnims;
    String[] unitNames;
    byte[] unitTypes;

    // ---- battle ----
    static String[] commandLabels;
    static String[] actionLabels;
    static int backgroundIndex;
    static byte targetLevel;
    static byte targetGroup;
    static int areaLevel;
    static byte bonusElement;
    static int weaponItemType;
    static int spellItemType;

    boolean battleMode;
    boolean battleOver;
    Object inBattle;
    Unit[] slotUnits;
    Actor[] enemies;
    Unit[] opponentUnits;
    boolean versusPlayers;
    short[] partyX, partyY;
    short[] enemyX, enemyY;
    int enemyBarOffset;
    byte enemyCount;
    byte partySize;
    byte playerCount;
    int[] turnOrder;
    byte[] versusTurnOrder;
    int turnCount;
    int turnIndex;
    byte[] unitFlags = new byte[3];
    byte[] defendFlags = new byte[3];
    int[] unitCounters;
    byte actorIndex;
    byte targetAllyIndex;
    byte currentEnemy;
    byte[] targetRefs;
    boolean actionChosen;
    byte targetCursor;
    byte slotIndex;
    int phase;
    boolean criticalHit;
    boolean attackHits;
    int pendingDamage;
    boolean damageShown;
    int damageAmount, damageColor, damageLife;
    short damageX, damageY;
    String bannerText;
    int bannerTimer;
    byte commandIndex;
    short menuTop;
    byte skillCursor, skillScroll;
    byte[] spellCounts;
    int skillVisible;
    byte skillPhase, skillIndex;
    byte[] sequence;
    int sequencePos;
    int waitTimer;
    byte animStart, animEnd;
    byte pressedDirection;
    int weaponId;
    boolean itemMenuActive, itemSelected;
    int itemScroll, itemCursor, itemPage, itemTimer;
    short targetX, targetY;
    Unit actor;
    Unit targetUnit;
    int hpChange;
    int[] hpChanges;
    short[] effectX, effectY;
    byte effectType;
    byte attackType;
    int labelX, labelY;
    AnimationPlayer effectPlayer;
    int[] effectState;
    Image effectSprites;
    int effectOffsetX, effectOffsetY;
    int effectStep;
    boolean effectDone;
    Image effectImage;
    short[] effectFrames, effectOffsetsX, effectOffsetsY;
    byte[] effectDurations, effectLayers, effectSequence, effectScript;
    int[] effectColors;
    int progress, progressMax;
    int[] progressIcons, progressValues;
    byte[] progressStates;
    int progressStart;
    int waitTicks;
    byte animFrame;
    byte[] comboSlots = new byte[5];
    boolean inputLocked;
    boolean capturing;
    byte captureResult;
    boolean isMultiplayer, isServer, ended, finished, pendingEnd, canRun, hasReserve, blockA, blockB, playerFirst,
            turnEnded, autoMode;
    int fadeStep, fadeSpeed;
    short fadeLimit;
    int lastAction;
    String popup;
    short stolenItem;
    // value the server sent for the player-versus-player battle, sent back with 646
    short syncValue;

    // the images the world screen draws, loaded in this order into GameView.images; the slots left
    // to frame.png are filled when the world is entered (sprites, tileset, monsters)
    private static final String[] IMAGES = { "/frame.png", "/frame.png", "/cursor.png", "/frame.png",
            "/frame.png", "/digits.png", "/pointer.png", "/attr.png", "/items.png", "/frame.png", "/frame.png",
            "/frame.png", "/slot.png", "/updown.png" };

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

    GameState() {
        items = new Vector();
        for (int i = 0; i < 51; i++) {
            items.addElement(i < IMAGES.length ? IMAGES[i] : "/frame.png");
        }
        items.setElementAt("/arrow.png", ARROW);
        items.setElementAt("/action.png", 47);
        items.setElementAt("/actionbg.png", 48);
        items.setElementAt("/effect.png", 49);
        items.setElementAt("/status.png", 50);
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
        damageSlots = new int[GameView.screenWidth];
        partyMembers = new byte[0];
        amountText = "00000000000000";
        backgroundIndex = TILESET;
    }

    /** The bytes of a resource, or null when there is none. */
    byte[] loadResource(String path) {
        java.io.InputStream in = getClass().getResourceAsStream(path);
        if (in == null) {
            return null;
        }
        try {
            ByteBufferStream out = new ByteBufferStream();
            byte[] buffer = new byte[1024];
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
        view.images[MONSTER_IMAGE] = GameView.decodeImage(loadResource(path));
        return MONSTER_IMAGE;
    }

    public void enter(GameView view) {
        this.view = view;
        state = 0;
        tick = 0;
        eventRunning = false;
        for (int i = 0; i < 2; i++) {
            String who = i == 0 ? "/boy" : "/girl";
            view.animations[i] = new AnimationPlayer(view);
            try {
                view.animations[i].load(new java.io.DataInputStream(getClass().getResourceAsStream(who + ".dat")));
                view.images[i] = view.loadImage2(who + ".yy");
            } catch (Exception e) {
                e.printStackTrace();
            }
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
                        GameView.players[i].flagBits |= 1L << skillSlots[i][slot];
                    }
                }
            }
            player.slot = player.portrait;
            player.refreshEquipBonuses();
        }
        if (view.isLocked) {
            player.setPosition(view.zoneX, view.zoneY);
            view.isLocked = false;
        } else {
            player.setPosition((short) (posZ % GameView.map.cols * TileLayer.tileWidth),
                    (short) (posZ / GameView.map.cols * TileLayer.tileHeight));
        }
        player.stopAction();
        player.clearCounters();
        player.isCasting = false;
        player.direction = 2;
        standingTile = tileIndexAt(player.posX + 12, player.posY + 20);
        GameView.scrollMap();
        scrollX = player.scrollX;
        scrollY = player.scrollY;
    }

    public void leave() {
        GameView.players[0].stopAction();
        view.releaseImages();
    }

    public void update() {
        tick++;
        frameCount++;
        frameCounter++;
        try {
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
                    view.graphics.fillRoundRect(8, optionRow * 34 + 20, GameView.screenWidth - 14, 17, 10, 10);
                    view.drawOptionList((byte) 0, (byte) optionNames.length, (byte) optionNames.length, optionNames,
                            optionValues, optionSelections);
                    break;
                case 22:
                    drawWorld();
                    showConfirm("\u662f\u5426\u9000\u51fa\u6e38\u620f?", "\u662f", "\u5426");
                    break;
                case 25:
                    view.drawMainScreen();
                    if (view.showText(message, selectedIndex, (byte) ARROW)) {
                        state = 3;
                    }
                    break;
                case 93:
                    // a script moves the player to another map: scriptByte is the map, scriptShort the tile
                    posY = scriptByte;
                    posZ = scriptShort;
                    view.loader.enter(this, this, false, true);
                    break;
                case 107:
                    drawWorld();
                    if (view.showText(resultText, selectedIndex, (byte) ARROW)) {
                        state = 0;
                    }
                    break;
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

    private static final String[] QUEST_ANSWERS = { "\u63a5\u53d7", "\u62d2\u7edd" };
    private static final String[] TRAVEL_ANSWERS = { "\u51fa\u53d1", "\u53d6\u6d88" };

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
        if (state != scriptState || tick != scriptTick + 1) {
            enterScriptState();
        }
        scriptState = state;
        scriptTick = tick;
        while (scriptKeys.size() > 0 && state == scriptState) {
            int[] key = (int[]) scriptKeys.elementAt(0);
            scriptKeys.removeElementAt(0);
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
        scriptKeys.addElement(new int[] { key, tick });
        return true;
    }

    /** The first frame of a script state. */
    private void enterScriptState() {
        moved = 0;
        switch (state) {
            case 36:
                hireState = 0;
                requestDelay = 0;
                break;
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
        moved = 0;
        view.resources.runCurrent();
    }

    /** One frame of a script state: draws it and, when it is done, goes on. */
    private void runScriptState() {
        EventScriptPlayer script = view.resources;
        Unit player = GameView.players[0];
        switch (state) {
            case 43:
            case 76:
            case 77:
            case 121:
                drawWorld();
                if (view.showText(message, selectedIndex, (byte) ARROW)) {
                    runNext();
                }
                break;
            case -19:
                drawWorld();
                if (view.showText(statusMessage, selectedIndex, (byte) ARROW)) {
                    state = 0;
                }
                break;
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
                view.paintBattleMenu();
                break;
            case -31:
            case -32:
                drawWorld();
                showConfirm("\u6218\u76df\u57fa\u91d1", "\u6350\u6b3e", state == -31 ? "\u53d6\u6b3e" : "\u79bb\u5f00");
                break;
            case -7:
                // nothing here answers the alliance fund's messages, so the wait ends after 100 frames
                view.drawLoadingBar("\u8f7d\u5165\u4e2d");
                if (++moved >= 100) {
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
                player.clearCounters();
                if (moved == 0) {
                    player.animFrame = 0;
                }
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
                player.clearCounters();
                step(player);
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
                player.isBlocked = true;
                drawWorld();
                if (++script.waitCounter >= script.waitFrames) {
                    player.isBlocked = false;
                    runNext();
                }
                break;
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
                EnemyConfig npc = script.slotObject;
                int speed = script.enemyEffect > 0 ? script.enemyEffect : 3;
                npc.width = (short) (npc.width + Unit.DELTA_X[script.enemyOption] * speed);
                npc.height = (short) (npc.height + Unit.DELTA_Y[script.enemyOption] * speed);
                moved += speed;
                drawWorld();
                if (moved >= script.enemyAmount) {
                    if (state == 79 && script.enemyExtra == 1) {
                        npc.loop = false;
                    } else {
                        restoreNpc(script);
                    }
                    runNext();
                }
                break;
            case 37:
                // paid: a curtain falls over the map
                drawWorld();
                damageCount += 12;
                view.drawRgbRegion(damageSlots, 0, 0, GameView.screenWidth, Math.min(damageCount, GameView.screenHeight));
                if (damageCount >= GameView.screenHeight + 36) {
                    runNext();
                }
                break;
            case 125:
                // a rest: the party's life and magic are full again, then the script goes on after
                // the message
                for (int member = 0; member < 3; member++) {
                    Unit unit = GameView.players[member];
                    if (unit.isActive) {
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
        EventScriptPlayer script = view.resources;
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
            case 99:
                if (turnPage(message)) {
                    break;
                }
                if (move) {
                    menuCursor ^= 1;
                } else if (choose || key == -7) {
                    if (choose && menuCursor == 0) {
                        view.connection.acceptEvent();
                    }
                    runNext();
                }
                break;
            case 100:
                if (move) {
                    menuCursor ^= 1;
                } else if (choose && menuCursor == 0) {
                    state = 93;
                } else if (choose || key == -7) {
                    state = 0;
                }
                break;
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
                if (move) {
                    selectionRow = (selectionRow + (key == -1 ? 3 : 1)) % 4;
                } else if (choose) {
                    changeJob();
                } else if (key == -7) {
                    state = 0;
                }
                break;
            case 36:
                // the replies to the hire requests are not known, so their waits end with the key
                if (key == -7 && (hireState == 12 || hireState == 30 || hireState == 34)) {
                    state = 0;
                } else {
                    GameView.drawRowFrame(key);
                }
                break;
            case 40:
                GameView.handleKey(key);
                break;
            case -31:
            case -32:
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
        int perLine = (GameView.screenWidth * 6 / 8 - 10)
                / javax.microedition.lcdui.Font.getFont(0, 0, 8).stringWidth("\u6d4b");
        return ((text.length() + perLine - 1) / perLine + 2) / 3;
    }

    /** A key before a question's last page turns the page. */
    private boolean turnPage(String text) {
        if (selectedIndex < pages(text) - 1) {
            selectedIndex++;
            return true;
        }
        return false;
    }

    /** A question and, on its last page, the answers with the cursor. */
    private void drawQuestion(String text, String[] answers, int cursor) {
        view.showText(text, selectedIndex, (byte) ARROW);
        if (selectedIndex >= pages(text) - 1) {
            view.drawPopupMenu(GameView.screenWidth - 70, GameView.screenHeight / 2, (byte) cursor, answers);
        }
    }

    /** A message over a script state, which then comes back. */
    private void showScriptMessage(String text, int then) {
        message = text;
        selectedIndex = 0;
        afterMessage = then;
        state = 97;
    }

    /** A step of 6 pixels of a script's walk, the view following. */
    private void step(Unit player) {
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
        EnemyConfig npc = script.slotObject;
        npc.frameIndex = script.savedFrame;
        view.animations[npc.frameDelay].reset(npc.frameIndex, 0, npc.ticks);
    }

    /** The shop's goods (itemCosts holds their ids) to buy, or the bag to sell, on drawBagPanel. */
    private void openShop(boolean sell) {
        cursorRow = 0;
        cursorColumn = 0;
        fillShop(sell);
        state = (byte) (sell ? 96 : 95);
    }

    private void fillShop(boolean sell) {
        Unit player = GameView.players[0];
        int count = sell ? Unit.slotCount : itemCosts.length;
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
            short id = sell ? Unit.slotIds[i] : itemCosts[i];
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
        if (cursorRow * gridColumns + cursorColumn >= count) {
            cursorRow = Math.max(0, count - 1) / gridColumns;
            cursorColumn = Math.max(0, count - 1) % gridColumns;
        }
    }

    private void moveShopCursor(int row, int column) {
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
        if (shopPrices[index] == 0) {
            showScriptMessage("\u8fd9\u4e2a\u7269\u54c1\u4e0d\u80fd\u51fa\u552e\u3002", 96);
            return;
        }
        Unit.removeFromBag(shopItems[index]);
        player.money += shopPrices[index];
        String text = "\u5356\u51fa\u4e86" + shopNames[index] + "\uff0c\u5f97\u5230" + shopPrices[index] + "\u91d1\u3002";
        fillShop(true);
        showScriptMessage(text, Unit.slotCount == 0 ? 94 : 96);
    }

    /** Names and required levels of the skills learnLists offers the member (from /m<id>.m). */
    private void loadLearnRows() {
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
        learnRow = Math.max(0, Math.min(learnRow, list.size() - 1));
    }

    private void drawLearnList() {
        view.drawTitle(view.resources.menuTitle);
        view.graphics.setColor(GameView.colorTable[5][0]);
        view.graphics.drawString(GameView.players[learnMember].name, 8, 32, 20);
        for (int k = 0; k < learnNames.length; k++) {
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
        if (member.level < learnLevels[learnRow]) {
            text = "\u7b49\u7ea7\u4e0d\u8db3\u3002";
        } else if (filled == 4) {
            text = "\u6280\u80fd\u680f\u5df2\u6ee1\u3002";
        } else {
            text = member.name + "\u5b66\u4f1a\u4e86" + learnNames[learnRow] + "\u3002";
            member.learnFlag((byte) learnMember, Byte.parseByte((String) learnLists[learnMember].elementAt(learnRow)));
            learnLists[learnMember].removeElementAt(learnRow);
            view.loadMonsterData();
            loadLearnRows();
        }
        showScriptMessage(text, 98);
    }

    /** The job of the row chosen, and the look (slot) that op 47 asked for. */
    private void changeJob() {
        Unit player = GameView.players[0];
        player.typeIdx = (byte) (selectionRow + 1);
        player.classType = player.typeIdx;
        player.slot = view.resources.requiredIndex;
        player.maxHp = player.maxHp();
        player.maxMp = player.maxMp();
        player.hp = (short) Math.min(player.hp, player.maxHp);
        player.mp = (short) Math.min(player.mp, player.maxMp);
        player.refreshEquipBonuses();
        runNext();
    }

    /** The head line of messageQueue over the map, for 40 frames each. */
    private void drawMessageQueue() {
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

    /** Draws and runs a battle state; false when the state is not a battle's. */
    private boolean updateBattle() {
        return false;
    }

    /** A key in a battle state; false when the state is not a battle's. */
    private boolean keyInBattle(int key) {
        return false;
    }

    /** One step of the player: collisions, the move, the view following, tiles stepped on. */
    private void walk() {
        Unit player = GameView.players[0];
        eventRunning = false;
        if (player.state == 1) {
            GameView.movePlayer();
        }
        player.updateMood();
        GameView.scrollMap();
        scrollX = player.scrollX;
        scrollY = player.scrollY;
        view.checkTriggerHit();
        int tile = tileIndexAt(player.posX + 12, player.posY + 20);
        if (tile != standingTile) {
            standingTile = tile;
            view.resources.applySearchResult(tile, this, false);
        }
    }

    /** The map, what stands on it, the player and the status bars. */
    private void drawWorld() {
        Unit player = GameView.players[0];
        view.fillBackground(0);
        GameView.map.drawAll(view, view.images[TILESET], false);
        view.drawBlasts();
        view.drawItemOverlays();
        view.drawMonsters();
        player.draw(view, view.images[player.slot], false);
        player.drawLabel(view);
        GameView.map.drawObjects(view, view.images[TILESET], false);
        view.drawPlayerStats();
        view.drawHeaderInfo();
        drawMessageQueue();
        view.drawFooterIcon();
        view.drawCursor();
    }

    private void drawSkills() {
        view.drawTitle("\u6280\u80fd");
        int row = 0;
        for (int member = 0; member < 3; member++) {
            for (int slot = 0; GameView.players[member].isActive && slot < 4; slot++) {
                if (skillSlots[member][slot] != 0) {
                    view.graphics.setColor(GameView.colorTable[5][0]);
                    view.graphics.drawString(GameView.players[member].name + " " + view.names[member * 4 + slot], 8,
                            32 + row * 18, 20);
                    view.graphics.drawString(String.valueOf(view.iconIds[member * 4 + slot]),
                            GameView.screenWidth - 8, 32 + row++ * 18, 24);
                }
            }
        }
    }

    private void drawEvents() {
        view.drawTitle("\u4e8b\u4ef6");
        view.graphics.setColor(GameView.colorTable[5][0]);
        Vector quests = view.connection.activeEvents;
        for (int i = 0; i < quests.size(); i++) {
            view.graphics.drawString(((ResourceHeader) quests.elementAt(i)).title, 8, 32 + i * 18, 20);
        }
    }

    public void keyPressed(int key) {
        Unit player = GameView.players[0];
        switch (state) {
            case 0:
                for (int d = 0; d < 4; d++) {
                    if (key == KEYS[d]) {
                        heldKey = key;
                        player.direction = (byte) d;
                        player.clearCounters();
                        player.animFrame = 0;
                        player.isCasting = false;
                        player.startAction();
                    }
                }
                if (key == -5) {
                    // search the tile in front of the player
                    player.stopAction();
                    player.isCasting = true;
                    view.resources.applySearchResult(tileIndexAt(player.posX + 12 + Unit.DELTA_X[player.direction] * 24,
                            player.posY + 20 + Unit.DELTA_Y[player.direction] * 24), this, true);
                } else if (key == -6) {
                    player.stopAction();
                    menuIndex = 0;
                    state = 1;
                }
                break;
            case 1:
                if (key == -1 || key == -2) {
                    menuIndex = (byte) ((menuIndex + (key == -1 ? 5 : 1)) % 6);
                } else if ((key == -5 || key == -6 || key == -4) && menuIndex != 4) {
                    subMenuIndex = 0;
                    state = 2;
                } else if (key == -7 || key == -3) {
                    state = 0;
                }
                break;
            case 2:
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
                    targetIndex = (byte) ((targetIndex + (key == -1 ? partyCount - 1 : 1)) % partyCount);
                } else if (key == -7) {
                    state = 3;
                } else if (key == -5 || key == -6) {
                    useOn(targetMember());
                }
                break;
            case 13:
                if (key == -3 || key == -4) {
                    for (int m = view.rowTotal + (key == -4 ? 1 : -1); m >= 0 && m < 3; m += key == -4 ? 1 : -1) {
                        if (GameView.players[m].isActive) {
                            view.rowTotal = m;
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
                if (key == -1 || key == -2) {
                    buttonIndex = (byte) (key == -1 ? 0 : 1);
                } else if (key == -5 || key == -6) {
                    if (buttonIndex == 0) {
                        view.network.post(516, null);
                        view.isSelecting = true;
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
            default:
                if (!keyInScript(key)) {
                    keyInBattle(key);
                }
                break;
        }
    }

    /** An entry of the in-game menu, chosen in its submenu. */
    private void openEntry() {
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
                if (GameView.players[0].mapType != 10) {
                    tick = 0;
                    state = 18;
                }
                break;
            case 50:
                view.bagPanel.initOptions();
                optionNames = view.bagPanel.optionNames;
                optionValues = view.bagPanel.optionValues;
                optionSelections = view.bagPanel.optionSelections;
                if (GameView.drawEnabled) {
                    optionSelections[5] = view.chatMode;
                }
                optionSelections[0] = (byte) (view.cursorFrames / 5 - 1);
                optionSelections[1] = view.layoutMode;
                optionSelections[2] = view.mode;
                optionSelections[3] = view.optionLanguage;
                optionSelections[4] = view.selectedItem;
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
            itemMenuIndex = (itemMenuIndex + (key == -1 ? 3 : 1)) % 4;
        } else if (key == -7 || (key == -5 || key == -6) && itemMenuIndex == 0) {
            itemMenuOpen = false;
        } else if (key == -5 || key == -6) {
            boolean pet = Unit.hasCustomName && selectedSlot == Unit.slotCount;
            short id = pet ? -1 : Unit.slotIds[selectedSlot];
            if (itemMenuIndex == 3) {
                if (pet) {
                    Unit.hasCustomName = false;
                    Unit.growCap();
                } else {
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
        int last = optionValues[optionRow].length - 1;
        if (key == -1 || key == -2) {
            optionRow = Math.max(0, Math.min(optionNames.length - 1, optionRow + (key == -2 ? 1 : -1)));
        } else if (key == -3 || key == -4) {
            optionSelections[optionRow] = (byte) Math.max(0, Math.min(last, optionSelections[optionRow] + (key == -4 ? 1 : -1)));
        } else if (key == -5 || key == -6) {
            if (GameView.drawEnabled) {
                view.chatMode = optionSelections[5];
            }
            view.mode = optionSelections[2];
            view.cursorFrames = (byte) ((optionSelections[0] + 1) * 5);
            view.layoutMode = optionSelections[1];
            GameView.isRunning = view.layoutMode == 2;
            view.optionLanguage = optionSelections[3];
            view.selectedItem = optionSelections[4];
            view.saveOptions();
            state = 2;
        } else if (key == -7) {
            state = 2;
        }
    }

    public void keyReleased(int key) {
        if (key == heldKey) {
            // the step under way is finished, so the player stops on the tile grid
            GameView.players[0].attacking = false;
            heldKey = -1;
        }
    }

    public void receiveData(int code, byte[] data) {
    }

    int tileIndexAt(int px, int py) {
        return py / TileLayer.tileHeight * GameView.map.cols + px / TileLayer.tileWidth;
    }

    /** The arrow image turned by a Sprite transform (0 up, 1/3 down, 5 right, 6 left). */
    void drawArrow(int x, int y, int dir) {
        view.drawImageRegionOnCanvas(x, y, 14, 8, 0, 0, view.images[ARROW], dir);
    }

    /** The pointer of popup menus. */
    void drawCursor(int x, int y) {
        view.drawImageRegionOnCanvas(x, y, view.images[6].getWidth(), view.images[6].getHeight(), 0, 0, view.images[6], 0);
    }

    /** The pointer of the stat point rows. */
    void drawPointer(int x, int y) {
        drawCursor(x, y);
    }

    void resetKeys() {
    }

    /** A question with two answers; buttonIndex is the one chosen. */
    void showConfirm(String text, String yes, String no) {
        view.showText(text, 0, (byte) ARROW);
        view.drawPopupMenu(GameView.screenWidth - 70, GameView.screenHeight / 2, buttonIndex, new String[] { yes, no });
    }

    void startWaiting() {
    }

    void confirmEntry() {
    }

    void addActor(Actor actor, boolean battle, boolean teamBattle) {
    }

    void setAnim(int slot, int anim, byte kind) {
    }

    /** Op 3 mode 2: the hero's skills become skillIds (the first four), and it says so. */
    void refreshSkills() {
        Unit player = GameView.players[0];
        player.flagBits = 0;
        for (int slot = 0; slot < 4; slot++) {
            skillSlots[0][slot] = slot < skillIds.length ? skillIds[slot] : 0;
            if (skillSlots[0][slot] != 0) {
                player.flagBits |= 1L << skillSlots[0][slot];
            }
        }
        view.loadMonsterData();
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
        message = view.resources.partnerMode == 1 ? "\u4f60\u8fd8\u6ca1\u6709\u5ba0\u7269\u3002"
                : "\u5ba0\u7269\u79bb\u5f00\u4e86\u4f60\u3002";
        selectedIndex = 0;
        view.loadMonsterData();
    }

    int findPetIndex(byte type) {
        return 0;
    }

    void refreshAll() {
    }

    /** Op 52: asks whether to travel to map scriptByte, tile scriptShort (state 100). */
    void openMenu() {
        menuCursor = 0;
        selectedIndex = 0;
        state = 100;
    }

    void endBattle() {
    }

    void endRound() {
    }

    void beginSkill() {
    }

    void finishCommand() {
    }

    void queueAction(byte action) {
    }

    void endTurn() {
    }

    boolean isReady() {
        return false;
    }

    void showMessage(String text) {
    }

    void showMessage(String text, int kind) {
    }

    void recordDamage(int amount) {
    }

    void startBattle(byte count, byte level, int group, short[] levelIds, byte[] statusData, boolean flag) {
    }
}
