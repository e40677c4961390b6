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
    byte[][] equipment;
    byte[][] unitCodes = new byte[3][4];
    short[][] memberIds;
    byte[] memberGrades;
    byte[][] memberSkills;
    byte[][] skillSlots;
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
    static String[] hireOptions;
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
    static String[] statNames;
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

    public void enter(GameView view) {
    }

    public void leave() {
    }

    public void keyPressed(int key) {
    }

    public void keyReleased(int key) {
    }

    public void update() {
    }

    public void receiveData(int code, byte[] data) {
    }

    int tileIndexAt(int px, int py) {
        return py / TileLayer.tileHeight * GameView.map.cols + px / TileLayer.tileWidth;
    }

    void drawArrow(int x, int y, int dir) {
    }

    void drawCursor(int x, int y) {
    }

    void drawPointer(int x, int y) {
    }

    void resetKeys() {
    }

    void showConfirm(String text, String yes, String no) {
    }

    void startWaiting() {
    }

    void confirmEntry() {
    }

    byte[] loadResource(String path) {
        return null;
    }

    int loadImage(String path) {
        return 0;
    }

    void addActor(Actor actor, boolean battle, boolean teamBattle) {
    }

    void setAnim(int slot, int anim, byte kind) {
    }

    void refreshSkills() {
    }

    void clearState() {
    }

    void resetCursor() {
    }

    int findPetIndex(byte type) {
        return 0;
    }

    void refreshAll() {
    }

    void openMenu() {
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
