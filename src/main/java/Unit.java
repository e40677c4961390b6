import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class Unit {
    /**
     * Movement per direction: 0 is up, 1 is +x, 2 is down and 3 is -x.
     */
    public static final byte[] DELTA_X = new byte[]{0, 1, 0, -1};
    static final byte[] DELTA_Y = new byte[]{-1, 0, 1, 0};
    public byte[] moveLocks = new byte[4];
    public short scrollX;
    public short scrollY;
    public byte facing;
    public short clipX;
    public short clipY;
    public byte slot;
    public String name;
    public short posX;
    public short posY;
    public boolean visible;
    public short extraN;
    public int extraInt;
    public static boolean flagP;
    public short startX;
    public short startY;
    public byte state;
    public byte direction;
    public byte animFrame;
    public byte animSpeed;
    boolean flagW = false;
    boolean flagX = false;
    boolean flagY = false;
    public boolean attacking = false;
    public boolean flagA = false;
    public byte baseAgility;
    public boolean isActive = false;
    public boolean lowMorale;
    public byte frameType;
    public byte lastAction = -1;
    public short poisonDamage;
    public boolean isGuarding;
    public int tempCounter;
    public short maxHp = 100;
    public short maxMp = 30;
    public short level = 1;
    public short mood = 100;
    public short hp = 100;
    public int exp;
    public short mp = 30;
    public int wins;
    public int points;
    public String label = "---";
    public short extraT;
    public short extraU;
    public short bonusAtk = 0;
    public short bonusDef = 0;
    public short bonusHp = 0;
    public short bonusMp = 0;
    public byte bonusAgility = 0;
    public short bonusSpd = 0;
    public short bonusLuck = 0;
    public short hpGrowth = 0;
    public short mpGrowth = 0;
    public short atkGrowth = 0;
    public short defGrowth = 0;
    public short spdGrowth = 0;
    public short luckGrowth = 0;
    public byte hpRate = 1;
    public byte mpRate = 1;
    public byte atkRate = 1;
    public byte defRate = 1;
    public byte spdRate = 1;
    public byte luckRate = 1;
    static boolean hasCustomName;
    static boolean flagAp;
    static String petName = "宠物幻晶";
    static String statText;
    static byte petKind;
    static byte petSex;
    static byte petLevel;
    static byte rateHp;
    static byte rateMp;
    static byte rateAtk;
    static byte rateDef;
    static byte rateSpd;
    static byte rateLuck;
    public byte rateMode = 0;
    public byte genderType = 2;
    public boolean isFlipped = false;
    public int stamina;
    public byte typeIdx;
    byte flagG = 0;
    public static byte maxSlots = 24;
    public boolean pendingReset;
    public boolean isBlocked;
    public boolean isCasting = false;
    public boolean levelUpPending;
    public int[] frameState;
    public int itemUses;
    public int extraAO = 0;
    byte tmpP;
    byte tmpQ;
    byte tmpR;
    byte tmpS;
    byte tmpT;
    byte tmpU;
    byte tmpV;
    short[] skillLevels = new short[8];
    short currentItem;
    byte[] equipIds = new byte[6];
    byte[] equipKinds = new byte[6];
    byte buffA;
    byte buffB;
    byte buffC;
    byte buffD;
    byte buffE;
    byte buffF;
    byte buffG;
    byte buffH;
    short extraBi;
    byte extraBj;
    short extraBk;
    short extraBl;
    byte extraBm;
    short extraBn;
    byte extraBo;
    byte lastSkill;
    short extraBq;
    byte[] counters = new byte[4];
    byte equipSlot;
    boolean isDead;
    boolean flagBu;
    byte extraBv;
    byte rideTime = 0;
    byte animTick;
    boolean blinkOn = false;
    GameView view = null;
    /**
     * Base steps for loadCapacity: the first entries serve levels 1-10 after division by 6, and each
     * entry then scales by 6 for every ten levels.
     */
    public static byte[] loadSteps = new byte[]{6, 7, 8, 10, 12, 14, 17, 21, 25, 30};
    byte condition = 1;
    String conditionText = "正常";
    byte atkMul = 1;
    byte defMul = 1;
    byte agiMul = 1;
    byte intMul = 1;
    byte stMul = 1;
    byte fxMul = 1;
    byte spMul = 1;
    byte lkMul = 1;
    long flagBits = 0;
    byte conditionCode = 0;
    boolean flagBN = false;
    public short[] skillIds = new short[7];
    /**
     * Default hit rate. refreshEquipBonuses replaces it when the slot-1 item carries a hit value.
     */
    byte hitRate = 80;

    /**
     * Money of the unit (players[0] pays with it): drawn on the status page, read by
     * GameView.loadUnit, spent on the alliance fund and on hiring, paid and checked by event
     * opcodes 23 and 32.
     */
    int money;
    /** Written for each party member into message 566. */
    long accountId;
    /** Reply 1002: the int read just before unit 0. */
    int accountValue;
    /**
     * Reply 1002: two ints and two shorts for players[0], and the option byte. The shorts are the
     * hero's and the pet's stat points not yet spent (GameState.enter puts them into stats).
     */
    int primaryCounter;
    int secondaryCounter;
    short primaryPoints;
    short secondaryPoints;
    boolean optionFlag;
    /** The unit's own index 0..2, set after login. */
    byte slotIndex;
    boolean initialized;
    /** Shown on the status page of units 1 and 2, beside "昵称". */
    String nickname;
    byte portrait;
    /** Saved map and layer, and play time, read by GameView.loadUnit. */
    byte mapId;
    byte mapLayer;
    long playTime;
    /** Compared with 10 to grey main-menu entry 1/1. */
    byte mapType;
    /** Number drawn at the HUD's top left, before the percent glyph. */
    int grade;
    /** Bit index tested by GameView.hasFlagBit. */
    int flagIndex;
    /** Event opcode 55 compares it with a script byte. */
    byte classType;
    /** Event opcode 8 stores a script byte here before recalc(). */
    byte slotType;
    /**
     * Stat points not yet spent, by stat (活力, 幻力, 腕力, 胸力, 幻攻, 幻防), each counted at its
     * cost in points (1, 5, 4, 4, 4, 6 per stat point; see GameView.handleKey), as computeDefaults
     * gives them for the pet. Passed to calcPoints.
     */
    int[] stats = new int[6];
    /** maxHp() when the stat points being spent began: applyStats adds what the points gained. */
    short maxHpBefore;
    /** maxMp() when the stat points being spent began. */
    short maxMpBefore;
    boolean inTeam;
    boolean isTeamLeader;
    /** Event opcode 2 branches on it. */
    boolean isLeader;
    boolean allianceEnabled;
    boolean locked;
    boolean restricted;
    boolean stallOpen;
    boolean nameFilterOn;
    /** Lets movePlayer slide past a half-blocked corner. */
    boolean canSlide;

    // ---- Battle: the queued action and per-battle state (BattleController) ----
    /** Target of the queued action: 0-2 own side, 10-12 the other side, -1 none. */
    byte targetId;
    /** Target category of the queued skill (0 one enemy, 1 one ally, 2 all enemies, ...). */
    byte targetGroup;
    /** Queued action: 0 attack, 1 skill, 2 item, 3 equip, 4 defend, 5 escape, 6 none, 7 steal, 8 combo. */
    byte actionMode;
    /** Item: 0 acts at once; steal: 1 succeeded. */
    byte actionResult;
    /** Item id of a queued item. */
    short actionPower;
    /** Weapon item kind of a queued attack. */
    byte atkType;
    /** 0/1: critical hit (attack) or status chance passed (skill). */
    byte critFlag;
    /** Rolls of a queued attack: hit 1..100 and spread 90..110. */
    byte missRoll;
    byte damageRate;
    /** Rolls of a queued skill: 1..100 for the /3 cut, 95..105 spreads (first target, others). */
    byte dodgeRoll;
    byte spreadA;
    byte spreadB;
    /** Values copied by setupAction from the chosen skill row. */
    int animTicks;
    int pageIndex;
    int gridColor;
    String messageText;
    byte[] statValues = new byte[4];
    /**
     * The chosen skill as setupAction copies it and prepareAttack reads it: its kind (30 costs half
     * the hp, 36 leaves a shield), element, inflicted condition, label place, power in tenths, and
     * the key-sequence scaling (0 = scaled by the time left, scaleNum, over the key count).
     */
    byte attackKind;
    byte damage;
    byte elem;
    byte attackType;
    short attackPower;
    byte useScaling;
    byte scaleNum;
    byte scaleDen;
    /** The unit's own element 1-5. */
    byte element;
    /** Condition 16 is pending for the next applyElement. */
    boolean pendingFlag;
    /** Position code from toPositionCode, read by adjustDamage. */
    byte pendingEffect;
    /** 1 = defending this round. */
    byte guardFlag;
    /** Subtracted from a monster's hit. */
    short guard;
    /** -1 none, 0 defend, 1 pet block, 2 counter. */
    byte reaction;
    byte jobLevel;
    int rageCount;
    int hitCount;
    /** Damage over time set by skill 36, applied each turn up to 3 times. */
    boolean counterReady;
    short counterValue;
    int counterCount;
    boolean attacked;
    boolean countered;
    /** Saved before a stat change. */
    int displayIndex;
    int displayBase;
    int[] savedStats = new int[6];
    int[] baseStats = new int[6];
    /** Amount applied when the animated item or combo ends. */
    short pendingDamage;
    /** Frames of the attack animation and of its effect. */
    int hitFrameStart;
    int hitFrameEnd;
    int lastFrame;
    int effectId;
    int[] flashFrames = new int[4];
    boolean animPlaying;
    byte pose;
    short position;
    /** Entry 4 is set when the combo attack is cancelled. */
    byte[] moveOffsets = new byte[5];
    byte defaultTownName;
    /** Bag index the opponent steals. */
    byte menuIndex;
    /**
     * Bag storage as parallel arrays. Only the first slotCount entries are valid, and their length
     * bounds maxSlots.
     */
    static short[] slotIds = new short[24];
    static byte[] slotCounts = new byte[24];
    static byte slotCount = 0;

    /** Weight of each bag slot, summed by GameView.checkMoveBlocked. */
    static byte[] slotWeights = new byte[24];
    static boolean busy;
    /** Makes a capture four times likelier. */
    static boolean captureBoost;
    static boolean pendingHit;
    static String[] menuLabels = new String[]{"返 回", "使 用", "装 备", "丢 弃"};
    static String[] gainLabels = new String[]{"增加活力", "增加幻力", "增加饥饿", "增加活力上限", "增加幻力上限"};
    static String[] lossLabels = new String[]{"减少活力", "减少幻力", "减少饥饿", "减少活力上限", "减少幻力上限"};
    static String[] gainStatLabels = new String[]{"增加腕力", "增加胸力", "增加活力上限", "增加幻力上限", "增加敏捷上限", "增加幻攻", "增加幻防"};
    static String[] lossStatLabels = new String[]{"减少腕力", "减少胸力", "减少活力上限", "减少幻力上限", "减少敏捷上限", "减少幻攻", "减少幻防"};
    static String[] names;
    static long[] dataTable;
    static short itemCount;
    static String[] descTable;
    static byte elemType;
    static byte inflictedCondition;
    static byte conditionChance;
    static byte levelValue;
    static byte resistCondition;
    static byte hitOverride;
    static byte critValue;
    static byte kindValue;
    static byte subKind;
    static short itemId;
    static short slotKind;
    static short atkBonus;
    static short defBonus;
    static short maxHpBonus;
    static short maxMpBonus;
    static short agilityBonus;
    static short hpChange;
    static short mpChange;
    static short moodChange;
    static short magicAtk;
    static short magicDef;
    static short hpGrowthChange;
    static short mpGrowthChange;
    static String itemName;
    static String itemStatText;
    static int itemValue;
    static byte[] slotActions = new byte[3];
    static byte[] overlayFrames = new byte[]{0, 2, 4};
    static byte slotIcon;
    static final String[] jobNames = new String[]{"初学者", "战士", "魔导士", "吟游诗人", "舞蹈家", "财宝猎人", "流浪少女", "幼体"};
    static final String[] traitNames = new String[]{"", "狂暴", "聪慧", "谨慎", "谨慎", "机敏", "机敏", "幼体"};
    static final byte[] neighborOffsets = new byte[]{-1, -1, -1, 0, 1, 0, 1, -1};

    /**
     * Skill and equipment slots start at -1, which every loop here treats as empty.
     */
    public Unit() {
        this.flagBN = false;
        this.posX = 160;
        this.scrollY = 0;
        this.animFrame = 3;
        this.name = "GD6";
        this.direction = 2;
        this.extraAO = 0;
        this.mp = 30;
        this.frameState = new int[5];
        this.bonusAtk = 0;
        this.bonusDef = 0;
        this.bonusHp = 0;
        this.bonusMp = 0;
        this.bonusAgility = 0;
        for (int i = 0; i < this.skillIds.length; i++) {
            this.skillIds[i] = -1;
        }
        this.lastSkill = -1;
        this.equipSlot = -1;
        for (byte b = 0; b < 6; b = (byte) (b + 1)) {
            this.equipKinds[b] = -1;
            this.equipIds[b] = -1;
        }
    }

    public final String statText() {
        return buildStatText(petLevel, petKind, rateHp, rateMp, rateAtk, rateDef, rateSpd, rateLuck);
    }

    /**
     * kind indexes traitNames and must be 0..7.
     */
    public final String buildStatText(byte level, byte kind, byte rate1, byte rate2, byte rate3, byte rate4, byte rate5, byte rate6) {
        return new StringBuffer().append("  等级:").append(level).append("  类型:").append(traitNames[kind]).append("  活力:").append(String.valueOf(calcMaxHpSimple(level, kind, rate1))).append("  幻力:").append(String.valueOf(calcMaxMpSimple(level, kind, rate2))).append("  腕力:").append(String.valueOf(calcAtkSimple(level, kind, rate3))).append("  胸力:").append(String.valueOf(calcDefSimple(level, kind, rate4))).append("  幻攻:").append(String.valueOf(calcSpdSimple(level, kind, rate5))).append("  幻防:").append(String.valueOf(calcLukSimple(level, kind, rate6))).toString();
    }

    /**
     * Creates a newly caught pet at level 1 with freshly rolled rates. The level argument only
     * narrows the roll range in calcRate. The fourth argument is stored as petSex and is also the
     * species key for adjustRate, and later for petAgility in savePet. shrinkCap lowers the bag
     * cap to 23 while this pet is pending.
     */
    public final void setupPet(String newName, int kind, int level, int species) {
        shrinkCap();
        hasCustomName = true;
        petName = newName;
        petKind = (byte) kind;
        petSex = (byte) species;
        petLevel = 1;
        rateHp = calcRate(level);
        rateMp = calcRate(level);
        rateAtk = calcRate(level);
        rateDef = calcRate(level);
        rateSpd = calcRate(level);
        rateLuck = calcRate(level);
        rateHp = adjustRate(species, 1, rateHp);
        rateMp = adjustRate(species, 2, rateMp);
        rateAtk = adjustRate(species, 3, rateAtk);
        rateDef = adjustRate(species, 4, rateDef);
        rateSpd = adjustRate(species, 5, rateSpd);
        rateLuck = adjustRate(species, 6, rateLuck);
        statText = statText();
    }

    /**
     * Shifts a rolled rate by the per-species offset for one stat and clamps the result to 1..9.
     * Column 0 is the species id, and columns 1-6 are the offsets for HP, MP, attack, defence,
     * speed and luck. For example, base 5 with +3 gives 8, and base 8 with +5 clamps to 9. An id
     * not in the table leaves the rate unchanged and logs it. Column 7 is not read here.
     */
    private static byte adjustRate(int kind, int stat, byte baseRate) {
        int[][] table = new int[][]{new int[]{2, 1, -2, -2, 5, -2, 5, 82}, new int[]{3, -2, 0, -5, 1, 0, 2, 79}, new int[]{4, -3, 2, -4, -1, 1, 2, 75}, new int[]{10, 1, -3, 1, 0, -2, -3, 78}, new int[]{21, 0, -1, 3, -1, 0, -1, 85}, new int[]{23, 3, -3, 3, 2, -1, -2, 81}, new int[]{31, -1, 3, -3, 3, 1, 2, 80}, new int[]{36, -2, 4, -2, 0, 4, 2, 77}, new int[]{42, 4, -3, 5, 3, -2, 0, 80}, new int[]{47, 2, 0, 4, 0, 2, -1, 86}};
        int row = 0;
        while (row < table.length) {
            if (table[row][0] == kind) {
                if (baseRate + table[row][stat] < 1 || baseRate + table[row][stat] > 9) {
                    return baseRate + table[row][stat] >= 1 ? (byte) 9 : (byte) 1;
                }
                return (byte) (baseRate + table[row][stat]);
            }
            row++;
        }
        System.out.println(new StringBuffer().append("校正天赋时未找到怪物ID:").append(kind).toString());
        return baseRate;
    }

    /**
     * Restores a pet from stored values without rolling anything. Like setupPet, it lowers the bag
     * cap.
     */
    public final void loadPet(String newName, byte level, int kind, byte sex, byte rate1, byte rate2, byte rate3, byte rate4, byte rate5, byte rate6) {
        shrinkCap();
        hasCustomName = true;
        petName = newName;
        petKind = (byte) kind;
        petSex = sex;
        petLevel = level;
        rateHp = rate1;
        rateMp = rate2;
        rateAtk = rate3;
        rateDef = rate4;
        rateSpd = rate5;
        rateLuck = rate6;
        statText = statText();
    }

    /**
     * Reverse of savePet: copies the current players[1] into the static pet buffer so it can be shown
     * or stored. The bag cap is left unchanged.
     */
    public final void loadFromPlayer() {
        hasCustomName = true;
        petName = GameView.players[1].name;
        petKind = GameView.players[1].typeIdx;
        petSex = GameView.players[1].genderType;
        rateHp = GameView.players[1].hpRate;
        rateMp = GameView.players[1].mpRate;
        rateAtk = GameView.players[1].atkRate;
        rateDef = GameView.players[1].defRate;
        rateSpd = GameView.players[1].spdRate;
        rateLuck = GameView.players[1].luckRate;
        petLevel = (byte) GameView.players[1].level;
        statText = statText();
    }

    /**
     * Rolls one growth rate from 1 to 9. The result is 11 minus the smallest step from 2 to 10
     * whose cube exceeds the roll. A roll of 7 gives 9 (8 > 7), 100 gives 6 (125 > 100), and 999
     * or more gives 1. A higher level lowers the top of the roll range by 5 per level, which
     * favours higher rates.
     */
    private static byte calcRate(int level) {
        int roll = GameView.randomInRange(7, 1299 - ((level - 1) * 5));
        for (int step = 2; step <= 10; step++) {
            if ((step * step) * step > roll) {
                return (byte) (11 - step);
            }
        }
        return 1;
    }

    /**
     * Writes the static pet buffer into players[1] as a fresh level-1 companion. It clears growth,
     * equipment bonuses, skill slots 1-6, learned flags and its row of game.skillSlots, and
     * raises the bag cap back to 24. The sprite is reloaded only when genderType actually changed,
     * because reloading replaces animations[3] and images[3]. Any load error is printed after all
     * the stat fields have already been written.
     */
    public final void savePet() {
        growCap();
        GameView.players[1].level = petLevel;
        GameView.players[1].name = petName;
        GameView.players[1].isActive = true;
        GameView.players[1].typeIdx = petKind;
        byte oldSex = GameView.players[1].genderType;
        GameView.players[1].genderType = petSex;
        GameView.players[1].hpRate = rateHp;
        GameView.players[1].mpRate = rateMp;
        GameView.players[1].atkRate = rateAtk;
        GameView.players[1].defRate = rateDef;
        GameView.players[1].spdRate = rateSpd;
        GameView.players[1].luckRate = rateLuck;
        GameView.players[1].hpRate = rateHp;
        GameView.players[1].mpRate = rateMp;
        GameView.players[1].atkRate = rateAtk;
        GameView.players[1].defRate = rateDef;
        GameView.players[1].spdRate = rateSpd;
        GameView.players[1].luckRate = rateLuck;
        GameView.players[1].level = petLevel;
        GameView.players[1].itemUses = 0;
        GameView.players[1].slot = GameView.players[0].slot;
        GameView.players[1].hpGrowth = 0;
        GameView.players[1].mpGrowth = 0;
        GameView.players[1].atkGrowth = 0;
        GameView.players[1].defGrowth = 0;
        GameView.players[1].spdGrowth = 0;
        GameView.players[1].luckGrowth = 0;
        GameView.players[1].bonusAtk = 0;
        GameView.players[1].bonusDef = 0;
        GameView.players[1].bonusHp = 0;
        GameView.players[1].bonusMp = 0;
        GameView.players[1].bonusAgility = 0;
        GameView.players[1].bonusSpd = 0;
        GameView.players[1].bonusLuck = 0;
        GameView.players[1].condition = 1;
        GameView.players[1].conditionCode = 0;
        for (int i = 0; i < 4; i++) {
            GameView.game.skillSlots[1][i] = 0;
        }
        GameView.players[1].flagBits = 0;
        for (int i = 1; i <= 6; i++) {
            GameView.players[1].skillIds[i] = -1;
        }
        GameView.players[1].mp = calcMaxMp(1, petKind, 0, this.mpGrowth, (byte) 1);
        GameView.players[1].poisonDamage = 0;
        GameView.players[1].mood = 100;
        GameView.players[1].hp = calcMaxHp((short) 1, petKind, 0, this.hpGrowth, (byte) 1);
        GameView.players[1].exp = 0;
        GameView.players[1].baseAgility = petAgility(petSex);
        clampHpMp();
        GameView.players[1].refreshCondition();
        if (GameView.players[1].genderType != oldSex) {
            try {
                // With flagM set the sprite follows players[0].slot instead of the pet's genderType.
                // Gender values 0 and 1 load the paired files directly, and any other value goes
                // through setAnim.
                if (GameView.flagM) {
                    if (GameView.players[0].slot == 0) {
                        this.view.animations[3] = new AnimationPlayer(this.view);
                        this.view.animations[3].load(new DataInputStream(getClass().getResourceAsStream("/boy.dat")));
                        this.view.images[3] = this.view.loadSpriteSheet("/boy.yy");
                        return;
                    }
                    this.view.animations[3] = new AnimationPlayer(this.view);
                    this.view.animations[3].load(new DataInputStream(getClass().getResourceAsStream("/girl.dat")));
                    this.view.images[3] = this.view.loadSpriteSheet("/girl.yy");
                    return;
                }
                switch (GameView.players[1].genderType) {
                    case 0:
                        this.view.animations[3] = new AnimationPlayer(this.view);
                        this.view.animations[3].load(new DataInputStream(getClass().getResourceAsStream("/boy.dat")));
                        this.view.images[3] = this.view.loadSpriteSheet("/boy.yy");
                        return;
                    case 1:
                        this.view.animations[3] = new AnimationPlayer(this.view);
                        this.view.animations[3].load(new DataInputStream(getClass().getResourceAsStream("/girl.dat")));
                        this.view.images[3] = this.view.loadSpriteSheet("/girl.yy");
                        return;
                    default:
                        GameView.game.setAnim(3, 3, GameView.players[1].genderType);
                        return;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    private short calcMaxMp(int level, int kind, int equipBonus, int growth, byte applyRates) {
        int base = (15 + ((level * level) / 5)) + (level * 3);
        switch (kind) {
            case 5:
            case 6:
                if (applyRates == 0) {
                    base = (base * 4) / 5;
                    break;
                }
                break;
        }
        if (applyRates == 1) {
            // Same rate blend as calcMaxHp: 2/3 of the base, plus base × (7 + rate)/32, plus the
            // rate. The MP base at level 1 is 18.
            base = this.genderType >= 2 ? ((base * 2) / 3) + (((base * (7 + this.mpRate)) / 32) + this.mpRate) : (base * 3) / 4;
        }
        short result = (short) (base + mpAdjust(level, kind) + equipBonus + growth);
        return result <= 0 ? 1 : result;
    }

    /**
     * The Simple variants always use the rate blend and take no equipment or growth bonus. They
     * drive the stat preview text for a pet that has not been placed yet.
     */
    private short calcMaxMpSimple(int level, int kind, int rate) {
        int base = ((level * level) / 5) + (15 + (level * 3));
        short result = (short) (((((base * 2) / 3) + ((base * (7 + rate)) / 32)) + rate) + mpAdjust(level, kind));
        return result <= 0 ? 1 : result;
    }

    public final short maxMp() {
        return calcMaxMp(this.level, this.typeIdx, this.bonusMp, this.mpGrowth, this.rateMode);
    }

    public final void clampHpMp() {
        if (this.hp > maxHp()) {
            this.hp = maxHp();
        }
        if (this.mp > maxMp()) {
            this.mp = maxMp();
        }
    }

    public static short maxMorale() {
        return 100;
    }

    /**
     * Each public stat adds its own bonus field: attack adds bonusAtk, defense adds bonusDef, maxHp
     * adds bonusHp, maxMp adds bonusMp, speed adds bonusSpd and luck adds bonusLuck, each fed by
     * recalcEquips.
     */
    public final short attack() {
        return calcAtk(this.level, this.typeIdx, this.bonusAtk, this.atkGrowth, this.rateMode);
    }

    private short calcAtk(int level, int kind, int equipBonus, int growth, byte applyRates) {
        int base = ((17 + (((level - 1) * (level - 1)) / 5)) + (level * 3));
        if (applyRates == 1) {
            base = this.genderType >= 2 ? ((base * 2) / 3) + (((base * (7 + this.atkRate)) / 32) + this.atkRate) : (base * 3) / 4;
        }
        short result = (short) (base + atkAdjust(level, kind) + equipBonus + growth);
        return result <= 0 ? 1 : result;
    }

    private short calcAtkSimple(int level, int kind, int rate) {
        int base = (17 + (((level - 1) * (level - 1)) / 5)) + (level * 3);
        short result = (short) (((((base * 2) / 3) + ((base * (7 + rate)) / 32)) + rate) + atkAdjust(level, kind));
        return result <= 0 ? 1 : result;
    }

    /**
     * The values returned here repeat column 7 of adjustRate's table for the same ids, so the two
     * tables must change together. Unknown ids log a message and fall back to 80.
     */
    private static byte petAgility(int kind) {
        switch (kind) {
            case 2:
                return 82;
            case 3:
                return 79;
            case 4:
                return 75;
            case 10:
                return 78;
            case 21:
                return 85;
            case 23:
                return 81;
            case 31:
                return 80;
            case 36:
                return 77;
            case 42:
                return 80;
            case 47:
                return 86;
            default:
                System.out.println(new StringBuffer().append("未找到怪物ID: ").append(kind).append(" 对应的敏捷").toString());
                return 80;
        }
    }

    /**
     * Agility from the job index, plus bonusAgility, capped at 100. An index outside 0..7 keeps the
     * previous baseAgility.
     */
    public final byte agility() {
        switch (this.typeIdx) {
            case 0:
                this.baseAgility = 78;
                break;
            case 1:
                this.baseAgility = 83;
                break;
            case 2:
                this.baseAgility = 74;
                break;
            case 3:
            case 4:
                this.baseAgility = 80;
                break;
            case 5:
            case 6:
                this.baseAgility = 85;
                break;
            case 7:
                this.baseAgility = 74;
                break;
            default:
                break;
        }
        return (byte) Math.min(this.baseAgility + this.bonusAgility, 100);
    }

    private short calcDef(int level, int kind, int equipBonus, int growth, byte applyRates) {
        int base = ((14 + (((level - 1) * (level - 1)) / 5)) + level);
        if (applyRates == 1) {
            base = this.genderType >= 2 ? ((base * 2) / 3) + (((base * (7 + this.defRate)) / 32) + this.defRate) : (base * 3) / 4;
        }
        short result = (short) (base + defAdjust(level, kind) + equipBonus + growth);
        return result <= 0 ? 1 : result;
    }

    private short calcDefSimple(int level, int kind, int rate) {
        int base = (14 + (((level - 1) * (level - 1)) / 5)) + level;
        short result = (short) (((((base * 2) / 3) + ((base * (7 + rate)) / 32)) + rate) + defAdjust(level, kind));
        return result <= 0 ? 1 : result;
    }

    public final short defense() {
        return calcDef(this.level, this.typeIdx, this.bonusDef, this.defGrowth, this.rateMode);
    }

    private short calcSpd(int level, int kind, int equipBonus, int growth, byte applyRates) {
        int base = ((17 + ((3 * ((level - 1) * (level - 1))) / 16)) + (level * 3));
        if (applyRates == 1) {
            base = this.genderType >= 2 ? ((base * 2) / 3) + (((base * (7 + this.spdRate)) / 32) + this.spdRate) : (base * 3) / 4;
        }
        short result = (short) (base + spdAdjust(level, kind) + equipBonus + growth);
        return result <= 0 ? 1 : result;
    }

    private short calcSpdSimple(int level, int kind, int rate) {
        int base = (17 + ((3 * ((level - 1) * (level - 1))) / 16)) + (level * 3);
        short result = (short) (((((base * 2) / 3) + ((base * (7 + rate)) / 32)) + rate) + spdAdjust(level, kind));
        return result <= 0 ? 1 : result;
    }

    public final short speed() {
        return calcSpd(this.level, this.typeIdx, this.bonusSpd, this.spdGrowth, this.rateMode);
    }

    private short calcLuk(int level, int kind, int equipBonus, int growth, byte applyRates) {
        int base = ((14 + ((3 * ((level - 1) * (level - 1))) / 20)) + level);
        if (applyRates == 1) {
            base = this.genderType >= 2 ? ((base * 2) / 3) + (((base * (7 + this.luckRate)) / 32) + this.luckRate) : (base * 3) / 4;
        }
        short result = (short) (base + lukAdjust(level, kind) + equipBonus + growth);
        return result <= 0 ? 1 : result;
    }

    private short calcLukSimple(int level, int kind, int rate) {
        int base = (14 + ((3 * ((level - 1) * (level - 1))) / 20)) + level;
        short result = (short) (((((base * 2) / 3) + ((base * (7 + rate)) / 32)) + rate) + lukAdjust(level, kind));
        return result <= 0 ? 1 : result;
    }

    public final short luck() {
        return calcLuk(this.level, this.typeIdx, this.bonusLuck, this.luckGrowth, this.rateMode);
    }

    /**
     * Applies the kind-specific cut to the derived base values. Kind 1 keeps x - 7x/8 of each
     * value and stores them, scaled, in game.statDeltas. Units with typeIdx 5 or 6 keep x - 4x/5
     * of HP and MP. For level 10, hpBase is 39 and mpBase is 7; kind 1 keeps 5 and 1, so
     * the method returns 5 + 1×5 = 10. A typeIdx 5 unit keeps 8 and 2 and returns 18.
     */
    public final short computeDefaults(short level, int kind) {
        short hpPoints = 0;
        short mpPoints = 0;
        short hpBase = (short) (((level * 2) + 1) + 18);
        short mpBase = (short) ((((level * 2) + 1) / 5) + 3);
        short atkBase = (short) ((((level * 2) + 1) / 5) + 3);
        short defBase = (short) ((((level * 2) + 1) / 5) + 1);
        short spdBase = (short) (((((level * 2) + 1) * 3) / 16) + 3);
        short lukBase = (short) (((((level * 2) + 1) * 3) / 20) + 1);
        if (kind == 1) {
            short hpVal = (short) (hpBase - ((hpBase * 7) / 8));
            short mpVal = (short) (mpBase - ((mpBase * 7) / 8));
            atkBase = (short) (atkBase - ((atkBase * 7) / 8));
            defBase = (short) (defBase - ((defBase * 7) / 8));
            spdBase = (short) (spdBase - ((spdBase * 7) / 8));
            lukBase = (short) (lukBase - ((lukBase * 7) / 8));
            GameView.game.statDeltas[0] = hpVal;
            GameView.game.statDeltas[1] = mpVal * 5;
            GameView.game.statDeltas[2] = atkBase * 4;
            GameView.game.statDeltas[3] = defBase * 4;
            GameView.game.statDeltas[4] = spdBase * 4;
            GameView.game.statDeltas[5] = lukBase * 6;
            hpPoints = hpVal;
            mpPoints = mpVal;
        } else if (this.typeIdx == 5 || this.typeIdx == 6) {
            hpPoints = (short) (hpBase - ((hpBase * 4) / 5));
            mpPoints = (short) (mpBase - ((mpBase * 4) / 5));
        }
        return (short) (hpPoints + (mpPoints * 5));
    }

    public final short maxHp() {
        return calcMaxHp(this.level, this.typeIdx, this.bonusHp, this.hpGrowth, this.rateMode);
    }

    /**
     * Max HP before bonuses is 92 + L² + 18L; at level 1 that is 111. With rates applied and
     * genderType of 2 or more, a rate of 5 gives 111×2/3 + 111×12/32 + 5 = 74 + 41 + 5 = 120.
     * Lower genderType values take a flat 3/4 instead (83). Kinds 5 and 6 lose a fifth only when
     * rates are off. The result is clamped to 1..9999.
     */
    private short calcMaxHp(short level, int kind, int equipBonus, int growth, byte applyRates) {
        int hpBase = ((92 + (level * level)) + (level * 18));
        switch (kind) {
            case 5:
            case 6:
                if (applyRates == 0) {
                    hpBase = (hpBase * 4) / 5;
                    break;
                }
                break;
        }
        if (applyRates == 1) {
            hpBase = this.genderType >= 2 ? ((hpBase * 2) / 3) + (((hpBase * (7 + this.hpRate)) / 32) + this.hpRate) : (hpBase * 3) / 4;
        }
        short result = (short) (hpBase + hpAdjust(level, kind) + equipBonus + growth);
        if (result <= 0) {
            result = 1;
        }
        return result > 9999 ? 9999 : result;
    }

    private short calcMaxHpSimple(short level, int kind, int rate) {
        int hpBase = (92 + (level * level)) + (level * 18);
        short result = (short) (((((hpBase * 2) / 3) + ((hpBase * (7 + rate)) / 32)) + rate) + hpAdjust(level, kind));
        if (result <= 0) {
            result = 1;
        }
        return result > 9999 ? 9999 : result;
    }

    /**
     * Per-job adjustment to HP. Kinds 1 and 2 are mirror images, 3 and 4 share one curve, and 5
     * and 6 share another. At level 10, kind 1 gets +70 and kind 2 gets -70. Any other kind gets
     * 0.
     */
    private static int hpAdjust(short level, int kind) {
        switch (kind) {
            case 1:
                return ((level * level) / 5) + (level * 5);
            case 2:
                return -(((level * level) / 5) + (level * 5));
            case 3:
            case 4:
                return (-(level * level)) / 12;
            case 5:
            case 6:
                return (level * level) / 12;
            default:
                return 0;
        }
    }

    private static int mpAdjust(int level, int kind) {
        switch (kind) {
            case 1:
                return -(((level * level) / 10) + ((level * 4) / 3));
            case 2:
                return ((level * level) / 10) + (level * 2);
            case 3:
            case 4:
                return ((level * level) / 16) + level;
            case 5:
            case 6:
                return -(((level * level) / 16) + level);
            default:
                return 0;
        }
    }

    private static int atkAdjust(int level, int kind) {
        switch (kind) {
            case 1:
                return ((level * level) / 25) + (level / 2);
            case 2:
                return -(((level * level) / 25) + (level / 2));
            case 3:
            case 4:
                return (-(level * level) / 16) - level;
            case 5:
            case 6:
                return ((level * level) / 16) + (level * 2);
            default:
                return 0;
        }
    }

    private static int defAdjust(int level, int kind) {
        switch (kind) {
            case 1:
                return (level * level) / 81;
            case 2:
                return -((level * level) / 64);
            case 3:
            case 4:
                return (level * level) / 64;
            case 5:
            case 6:
                return (-(level * level)) / 81;
            default:
                return 0;
        }
    }

    private static int spdAdjust(int level, int kind) {
        switch (kind) {
            case 1:
                return -((((3 * level) * level) / 81) + level);
            case 2:
                return (((3 * level) * level) / 81) + level;
            case 3:
            case 4:
                return ((level * level) / 49) + (level / 2);
            case 5:
            case 6:
                return (-(level * level)) / 64;
            default:
                return 0;
        }
    }

    private static int lukAdjust(int level, int kind) {
        switch (kind) {
            case 1:
                return -((((3 * level) * level) / 64) + level);
            case 2:
                return (((3 * level) * level) / 64) + level;
            case 3:
            case 4:
                return (((3 * level) * level) / 49) + ((level * 3) / 2);
            case 5:
            case 6:
                return (-(2 * (level * level))) / 81;
            default:
                return 0;
        }
    }

    public static int expNeeded(int level) {
        return ((((level - 1) * 20) * (level - 1)) * (level - 1)) * (level - 1);
    }

    /**
     * Only accumulates exp and always returns false. Levelling happens separately through levelUp.
     */
    public final boolean addExp(int amount) {
        this.exp += amount;
        return false;
    }

    /**
     * exp is counted from the start of the current level, so only the gap between two levels is
     * compared. From level 2 to 3 that gap is 320 - 20 = 300.
     */
    public final boolean canLevelUp() {
        return this.exp >= expNeeded(this.level + 1) - expNeeded(this.level);
    }

    /**
     * Advances at most one level per call and keeps any surplus exp for the next level. The level
     * is raised before maxHp and maxMp are recomputed, so HP and MP refill to the new caps. The
     * wins and points reward always goes to players[0], whichever unit levelled; points grow by 5 ×
     * the old level. The unit's own stat points of the new level go into stats. view must be set,
     * because questBook is refreshed here.
     */
    public final boolean levelUp() {
        if (this.exp < expNeeded(this.level + 1) - expNeeded(this.level)) {
            return false;
        }
        this.levelUpPending = true;
        this.exp -= expNeeded(this.level + 1) - expNeeded(this.level);
        GameView.players[0].wins++;
        GameView.players[0].points += 5 * this.level;
        this.level = (short) (this.level + 1);
        // the stat points of the new level: the pet's by stat, the others' (jobs 5 and 6 only) in
        // one sum, which the hero spends on its stat point screen
        short earned = computeDefaults(this.level, this.slotIndex);
        for (int k = 0; k < 6; k++) {
            this.stats[k] += this.slotIndex == 1 ? GameView.game.statDeltas[k] : k == 0 ? earned : 0;
        }
        this.maxHp = maxHp();
        this.hp = this.maxHp;
        this.maxMp = maxMp();
        this.mp = this.maxMp;
        this.mood = 100;
        this.condition = 1;
        refreshCondition();
        this.view.questBook.refresh();
        return true;
    }

    public final void spendExp(int amount) {
        this.exp -= amount;
    }

    public final void addWins(int amount) {
        this.wins += amount;
    }

    public final void removeWins(int amount) {
        this.wins -= amount;
    }

    public final void addPoints(int amount) {
        this.points += amount;
    }

    public final void removePoints(int amount) {
        this.points = Math.max(0, this.points - amount);
    }

    public final void addStamina(int amount) {
        this.stamina += amount;
    }

    public final void subStamina(int amount) {
        this.stamina -= amount;
        if (this.stamina < 0) {
            this.stamina = 0;
        }
    }

    public final void healHp(int amount) {
        this.hp = (short) (this.hp + amount);
        if (this.hp > calcMaxHp(this.level, this.typeIdx, this.bonusHp, this.hpGrowth, this.rateMode)) {
            this.hp = calcMaxHp(this.level, this.typeIdx, this.bonusHp, this.hpGrowth, this.rateMode);
        }
    }

    /**
     * Reaching 0 HP marks the unit as downed (condition 17).
     */
    public final void damageHp(int amount) {
        this.hp = (short) (this.hp - amount);
        if (this.hp <= 0) {
            this.hp = 0;
            this.condition = 17;
            refreshCondition();
        }
    }

    public final void healMp(int amount) {
        this.mp = (short) (this.mp + amount);
        if (this.mp > maxMp()) {
            this.mp = maxMp();
        }
    }

    public final void spendMp(int amount) {
        this.mp = (short) (this.mp - amount);
        if (this.mp < 0) {
            this.mp = 0;
        }
    }

    public final void setHealth(int value) {
        this.hp = (short) value;
    }

    public final void setMood(byte value) {
        this.mood = (short) value;
    }

    /**
     * Stat points to allocate for unit index (0 players[0], 1 players[1]): the sum of values. For
     * the pet they also go into game.statValues, stat by stat, which its screen shows or sums.
     */
    public final int calcPoints(int[] values, int index) {
        int total = 0;
        for (int k = 0; k < 6; k++) {
            total += values[k];
            if (index == 1) {
                GameView.game.statValues[k] = values[k];
            }
        }
        return total;
    }

    /** Spends the pending stat points without the manual screen, each on its own stat. */
    public final void applyPoints() {
        int[] points = this.stats;
        beginStatChange();
        this.hpGrowth += points[0];
        this.mpGrowth += points[1] / 5;
        this.atkGrowth += points[2] / 4;
        this.defGrowth += points[3] / 4;
        this.spdGrowth += points[4] / 4;
        this.luckGrowth += points[5] / 6;
    }

    /**
     * Called before allocated points are added to the growth fields: records the maxima in force,
     * and the points are spent now.
     */
    public final void beginStatChange() {
        this.maxHpBefore = maxHp();
        this.maxMpBefore = maxMp();
        this.stats = new int[6];
    }

    /** Commits allocated stat points: the maxima grow, and life and magic by what they gained. */
    public final void applyStats() {
        this.maxHp = maxHp();
        this.maxMp = maxMp();
        this.hp = (short) Math.max(1, Math.min(this.maxHp, this.hp + this.maxHp - this.maxHpBefore));
        this.mp = (short) Math.max(0, Math.min(this.maxMp, this.mp + this.maxMp - this.maxMpBefore));
    }

    /**
     * Mood is capped at 100. lowMorale clears at 30 or above and is set below 30 by lowerMood.
     */
    public final void raiseMood(int amount) {
        this.mood = (short) (this.mood + amount);
        if (this.mood > maxMorale()) {
            this.mood = maxMorale();
        }
        if (this.mood >= 30) {
            this.lowMorale = false;
        }
    }

    public final void lowerMood(int amount) {
        this.mood = (short) (this.mood - amount);
        if (this.mood < 0) {
            this.mood = 0;
        }
        if (this.mood < 30) {
            this.lowMorale = true;
        }
    }

    /**
     * Recomputes the low-morale flag (mood below 30) and, while state is 1, moves one step in the
     * current direction.
     */
    public final void updateMood() {
        this.lowMorale = this.mood < 30;
        if (this.state == 1) {
            switch (this.direction) {
                case 0:
                    walkUp();
                    return;
                case 1:
                    walkRight();
                    return;
                case 2:
                    walkDown();
                    return;
                case 3:
                    walkLeft();
                    return;
                default:
                    return;
            }
        }
    }

    public final void clearMoveLocks() {
        for (int i = 0; i < this.moveLocks.length; i++) {
            this.moveLocks[i] = 0;
        }
    }

    public final void startAction() {
        this.attacking = true;
        this.state = 1;
    }

    public final void stopAction() {
        this.attacking = false;
        this.animSpeed = 3;
        this.state = 0;
    }

    public final void drawSprite(Image image) {
        this.view.animations[this.slot].draw(this.view.graphics, this.posX - GameView.players[0].scrollX, this.posY - GameView.players[0].scrollY, image, this.frameState, false, false);
        this.view.animations[this.slot].advance(this.frameState);
    }

    /**
     * Per-frame update and draw. The unit keeps viewArg for later use. Sequences restart only when
     * frameState[1], the current sequence id, differs, so a running animation is not reset every
     * frame. Mirrored draws shift right by 24 so a flipped sprite stays in the same place, and
     * every position is offset by the players[0] camera.
     */
    public final void draw(GameView viewArg, Image image, boolean flip) {
        this.view = viewArg;
        if (GameView.game.inBattle == null) {
            this.pendingReset = false;
        }
        // blinkOn toggles every 20 frames.
        this.animTick++;
        if (this.animTick == 20) {
            this.blinkOn = !this.blinkOn;
            this.animTick = 0;
        }
        if (this.mood < 30) {
            this.lowMorale = true;
        }
        // With rateMode 1 the unit uses shared animator 3 or 4, chosen by isFlipped, instead of
        // its own slot.
        if (this.rateMode == 1) {
            int animIndex = this.isFlipped ? 3 : 4;
            if (this.typeIdx != 7 && !GameView.flagM) {
                boolean mirrored = true;
                if (!this.isFlipped) {
                    mirrored = false;
                }
                boolean lying = false;
                switch (this.state) {
                    case 0:
                        if (this.isCasting) {
                            if (this.frameState[1] != 5) {
                                this.view.animations[animIndex].reset(5, 0, this.frameState);
                            }
                            break;
                        }
                        if (this.condition == 17) {
                            mirrored = false;
                            lying = true;
                        }
                        // The lying pose is drawn 32 pixels lower and never mirrored.
                        if (this.frameState[1] != 4) {
                            this.view.animations[animIndex].reset(4, 0, this.frameState);
                        }
                        break;
                    case 3:
                        if (this.frameState[1] != this.frameType) {
                            this.view.animations[animIndex].reset(this.frameType, 0, this.frameState);
                        }
                        break;
                    case 4:
                        if (this.frameState[1] != 5) {
                            this.view.animations[animIndex].reset(5, 0, this.frameState);
                        }
                        break;
                    case 5:
                        if (this.frameState[1] != 6) {
                            this.view.animations[animIndex].reset(6, 0, this.frameState);
                        }
                        break;
                    default:
                        break;
                }
                this.view.animations[animIndex].draw(this.view.graphics, (this.posX - GameView.players[0].scrollX) + (mirrored ? 24 : 0), (this.posY + (lying ? 32 : 0)) - GameView.players[0].scrollY, this.view.images[animIndex], this.frameState, mirrored, lying);
            } else {
                switch (this.state) {
                    case 0:
                        if (this.isCasting) {
                            if (this.frameState[1] != 13) {
                                this.view.animations[animIndex].reset(13, 0, this.frameState);
                            }
                        } else if (this.condition == 17) {
                            if (this.frameState[1] != 15) {
                                this.view.animations[animIndex].reset(15, 0, this.frameState);
                            }
                            if (this.direction == 1) {
                                flip = true;
                            }
                        } else {
                            switch (this.direction) {
                                case 0:
                                    if (this.frameState[1] != 7) {
                                        this.view.animations[animIndex].reset(7, 0, this.frameState);
                                    }
                                    break;
                                case 1:
                                    if (this.frameState[1] != 4) {
                                        this.view.animations[animIndex].reset(4, 0, this.frameState);
                                    }
                                    break;
                                case 2:
                                    if (this.frameState[1] != 6) {
                                        this.view.animations[animIndex].reset(6, 0, this.frameState);
                                    }
                                    break;
                                case 3:
                                    if (this.frameState[1] != 5) {
                                        this.view.animations[animIndex].reset(5, 0, this.frameState);
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    case 1:
                        switch (this.direction) {
                            case 0:
                                if (this.frameState[1] != 3) {
                                    this.view.animations[animIndex].reset(3, 0, this.frameState);
                                }
                                break;
                            case 1:
                                if (this.frameState[1] != 0) {
                                    this.view.animations[animIndex].reset(0, 0, this.frameState);
                                }
                                break;
                            case 2:
                                if (this.frameState[1] != 2) {
                                    this.view.animations[animIndex].reset(2, 0, this.frameState);
                                }
                                break;
                            case 3:
                                if (this.frameState[1] != 1) {
                                    this.view.animations[animIndex].reset(1, 0, this.frameState);
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    case 2:
                        if (this.frameState[1] != 10) {
                            this.view.animations[animIndex].reset(10, 0, this.frameState);
                        }
                        break;
                    case 3:
                        if (this.frameState[1] != this.frameType) {
                            this.view.animations[animIndex].reset(this.frameType, 0, this.frameState);
                        }
                        break;
                    case 4:
                        if (this.frameState[1] != 11) {
                            this.view.animations[animIndex].reset(11, 0, this.frameState);
                        }
                        break;
                    case 5:
                        if (this.frameState[1] != 14) {
                            this.view.animations[animIndex].reset(14, 0, this.frameState);
                        }
                        break;
                    case 6:
                        if (this.frameState[1] != 11) {
                            this.view.animations[animIndex].reset(11, 0, this.frameState);
                        }
                        break;
                    default:
                        break;
                }
                this.view.animations[animIndex].draw(this.view.graphics, (this.posX - GameView.players[0].scrollX) + (flip ? 24 : 0), this.posY - GameView.players[0].scrollY, this.view.images[animIndex], this.frameState, flip, false);
            }
            this.view.animations[animIndex].advance(this.frameState);
        } else {
            switch (this.state) {
                case 0:
                    // While riding with disguiseEnabled, the mount animator 3 is drawn 10 pixels lower and
                    // advances only while the unit is not idle.
                    if (this.rideTime > 0 && GameView.disguiseEnabled) {
                        this.view.animations[3].reset(4, 0, GameView.players[0].frameState);
                        switch (this.direction) {
                            case 0:
                                flip = true;
                                break;
                            case 1:
                                flip = false;
                                break;
                            case 2:
                                flip = false;
                                break;
                            case 3:
                                flip = true;
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                    // Nothing new starts on the frame after a level-up while the screen is in
                    // state 0.
                    if (this.levelUpPending && GameView.game.state == 0) {
                        break;
                    }
                    if (this.isCasting) {
                        if (this.frameState[1] != 13) {
                            this.view.animations[this.slot].reset(13, 0, this.frameState);
                        }
                        break;
                    }
                    if (this.isBlocked || this.pendingReset) {
                        break;
                    }
                    if (this.condition != 1) {
                        if (this.condition != 17) {
                            if (this.condition != 17 && this.frameState[1] != 10) {
                                this.view.animations[this.slot].reset(10, 0, this.frameState);
                            }
                            break;
                        }
                        if (GameView.game.battleMode) {
                            if (this.frameState[1] != 15) {
                                this.view.animations[this.slot].reset(15, 0, this.frameState);
                            }
                            if (this.direction == 1) {
                                flip = true;
                            }
                            break;
                        }
                    } else {
                        if (this.isGuarding) {
                            if (this.frameState[1] != 8) {
                                this.view.animations[this.slot].reset(8, 0, this.frameState);
                            }
                            break;
                        }
                        if (this.lowMorale) {
                            if (this.frameState[1] != 9) {
                                this.view.animations[this.slot].reset(9, 0, this.frameState);
                            }
                            break;
                        }
                    }
                    playAnim(this.view);
                    break;
                case 1:
                    if (this.rideTime > 0 && GameView.disguiseEnabled) {
                        switch (this.direction) {
                            case 0:
                                if (this.frameState[1] != 4) {
                                    this.view.animations[3].reset(4, 0, this.frameState);
                                }
                                flip = true;
                                break;
                            case 1:
                                if (this.frameState[1] != 4) {
                                    this.view.animations[3].reset(4, 0, this.frameState);
                                }
                                flip = false;
                                break;
                            case 2:
                                if (this.frameState[1] != 4) {
                                    this.view.animations[3].reset(4, 0, this.frameState);
                                }
                                flip = false;
                                break;
                            case 3:
                                if (this.frameState[1] != 4) {
                                    this.view.animations[3].reset(4, 0, this.frameState);
                                }
                                flip = true;
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                    switch (this.direction) {
                        case 0:
                            if (this.frameState[1] != 3) {
                                this.view.animations[this.slot].reset(3, 0, this.frameState);
                            }
                            break;
                        case 1:
                            if (this.frameState[1] != 0) {
                                this.view.animations[this.slot].reset(0, 0, this.frameState);
                            }
                            break;
                        case 2:
                            if (this.frameState[1] != 2) {
                                this.view.animations[this.slot].reset(2, 0, this.frameState);
                            }
                            break;
                        case 3:
                            if (this.frameState[1] != 1) {
                                this.view.animations[this.slot].reset(1, 0, this.frameState);
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 2:
                    if (this.frameState[1] != 10) {
                        this.view.animations[this.slot].reset(10, 0, this.frameState);
                    }
                    break;
                case 3:
                    if (this.frameState[1] != this.frameType) {
                        this.view.animations[this.slot].reset(this.frameType, 0, this.frameState);
                    }
                    break;
                case 4:
                    if (this.frameState[1] != 11) {
                        this.view.animations[this.slot].reset(11, 0, this.frameState);
                    }
                    break;
                case 5:
                    if (this.frameState[1] != 14) {
                        this.view.animations[this.slot].reset(14, 0, this.frameState);
                    }
                    break;
                case 6:
                    if (this.frameState[1] != 11) {
                        this.view.animations[this.slot].reset(11, 0, this.frameState);
                    }
                    break;
                default:
                    break;
            }
            if (this.rideTime > 0 && GameView.disguiseEnabled) {
                if (this.state != 1 && this.state != 0) {
                    if (this.frameState[1] != 4) {
                        this.view.animations[3].reset(4, 0, this.frameState);
                    }
                    flip = true;
                }
                this.view.animations[3].draw(this.view.graphics, (this.posX - GameView.players[0].scrollX) + (flip ? 24 : 0), (this.posY - GameView.players[0].scrollY) + 10, this.view.images[3], this.frameState, flip, false);
                if (this.state != 0) {
                    this.view.animations[3].advance(this.frameState);
                }
            } else {
                this.view.animations[this.slot].draw(this.view.graphics, (this.posX - GameView.players[0].scrollX) + (flip ? 24 : 0), this.posY - GameView.players[0].scrollY, image, this.frameState, flip, false);
                this.view.animations[this.slot].advance(this.frameState);
            }
        }
        // The equipment overlay is drawn only for players[0] standing idle, facing down, in normal
        // condition, on a map of version 1, and not riding with disguiseEnabled. overlayFrames carries each
        // overlay's frame counter from one call to the next.
        if (this.condition == 1 && this.direction == 2 && this.state == 0 && !this.isGuarding && !this.lowMorale && !this.isCasting && GameView.map.version == 1 && this == GameView.players[0] && (this.rideTime == 0 || !GameView.disguiseEnabled)) {
            if (slotIcon != 0) {
                this.view.drawImageRegionOnCanvas((this.posX - GameView.players[0].scrollX) - 10, (this.posY - GameView.players[0].scrollY) + 9, 24, 24, (slotIcon - 1) * 24, 0, this.view.images[50], 0);
            }
            overlayFrames[0] = this.view.drawAndAdvanceFrame((this.posX - GameView.players[0].scrollX) - 5, (this.posY - GameView.players[0].scrollY) + 17, slotActions[0], overlayFrames[0]);
            overlayFrames[1] = this.view.drawAndAdvanceFrame((this.posX - GameView.players[0].scrollX) + 5, (this.posY - GameView.players[0].scrollY) + 22, slotActions[1], overlayFrames[1]);
            overlayFrames[2] = this.view.drawAndAdvanceFrame((this.posX - GameView.players[0].scrollX) + 8, (this.posY - GameView.players[0].scrollY) + 10, slotActions[2], overlayFrames[2]);
        }
        // Nearby items are collected at step 3 of the cast sequence (13), and the cast ends once
        // frameState[4] returns to 0.
        if (this.frameState[1] == 13 && this.frameState[2] == 3 && GameView.game.state == 0) {
            GameView.collectItemsNearby();
        }
        if (this.frameState[1] == 13 && this.frameState[4] == 0) {
            this.isCasting = false;
            stopAction();
        }
        // Clears cast, block and guard one frame after a level-up.
        if (this.levelUpPending) {
            this.levelUpPending = false;
            this.isCasting = false;
            this.isBlocked = false;
            this.isGuarding = false;
        }
        // A one-shot hand-off: the battle menu is reset and the screen moves to state 21. The flag
        // is cleared on every frame where game.inBattle is null.
        if (this.pendingReset) {
            this.tempCounter = 0;
            this.isGuarding = false;
            GameView.game.selection = 0;
            GameView.game.state = 21;
            this.pendingReset = false;
        }
    }

    /**
     * Idle sequences by direction 0-3 are 7, 4, 6 and 5. The walking sequences in draw are 3, 0, 2
     * and 1.
     */
    private void playAnim(GameView viewArg) {
        switch (this.direction) {
            case 0:
                if (this.frameState[1] != 7) {
                    viewArg.animations[this.slot].reset(7, 0, this.frameState);
                    return;
                }
                return;
            case 1:
                if (this.frameState[1] != 4) {
                    viewArg.animations[this.slot].reset(4, 0, this.frameState);
                    return;
                }
                return;
            case 2:
                if (this.frameState[1] != 6) {
                    viewArg.animations[this.slot].reset(6, 0, this.frameState);
                    return;
                }
                return;
            case 3:
                if (this.frameState[1] != 5) {
                    viewArg.animations[this.slot].reset(5, 0, this.frameState);
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Names are hidden in battle and with layoutMode 1. Pen 1 marks a unit whose label differs from
     * "---".
     */
    public final void drawLabel(GameView viewArg) {
        if (viewArg.layoutMode != 1 && !GameView.game.battleMode) {
            if (this.name != null) {
                byte pen = 0;
                if (!this.label.equals("---")) {
                    pen = 1;
                }
                viewArg.drawShadowText(this.name, (this.posX + 12) - GameView.players[0].scrollX, (this.posY - 15) - GameView.players[0].scrollY, 17, pen, 0);
            }
        }
    }

    /**
     * Used for direction 3: DELTA_X is -1, so posX drops by 6. The camera follows once the unit is
     * within screenWidth/2 - 20 of its left edge, and stops at 0. The step cycle has 8 frames,
     * after which the unit goes idle unless attacking.
     */
    private void walkLeft() {
        if (this.moveLocks[3] == 0) {
            this.posX = (short) (this.posX + (DELTA_X[this.direction] * 6));
            if (this.posX - this.scrollX <= (GameView.screenWidth / 2) - 20 && this.scrollX > 0) {
                if (this.scrollX + (DELTA_X[this.direction] * 6) > 0) {
                    this.facing = 3;
                    this.scrollX = (short) (this.scrollX + (DELTA_X[this.direction] * 6));
                } else {
                    this.scrollX = 0;
                }
            }
            this.animFrame = (byte) (this.animFrame + 1);
            if (this.animFrame == 8) {
                this.animFrame = 0;
                if (!this.attacking) {
                    this.state = 0;
                }
            }
        }
    }

    /**
     * Used for direction 1, moving +6 in x. The camera follows near the right half of the view and
     * stops at pixelWidth - screenWidth.
     */
    private void walkRight() {
        if (this.moveLocks[1] == 0) {
            this.posX = (short) (this.posX + (DELTA_X[this.direction] * 6));
            if (this.posX - this.scrollX >= (GameView.screenWidth / 2) - 15 && this.scrollX + GameView.screenWidth <= GameView.map.pixelWidth) {
                if (this.scrollX + 6 > GameView.map.pixelWidth - GameView.screenWidth) {
                    this.scrollX = (short) (GameView.map.pixelWidth - GameView.screenWidth);
                } else {
                    this.facing = 1;
                    this.scrollX = (short) (this.scrollX + (DELTA_X[this.direction] * 6));
                }
            }
            this.animFrame = (byte) (this.animFrame + 1);
            if (this.animFrame == 8) {
                this.animFrame = 0;
                if (!this.attacking) {
                    this.state = 0;
                }
            }
        }
    }

    /**
     * Used for direction 0. The camera stops at 0.
     */
    private void walkUp() {
        if (this.moveLocks[0] == 0) {
            this.posY = (short) (this.posY + (DELTA_Y[this.direction] * 6));
            if (this.posY - this.scrollY <= (GameView.screenHeight / 2) - 15 && this.scrollY > 0) {
                if (this.scrollY - 6 < 0) {
                    this.scrollY = 0;
                } else {
                    this.facing = 0;
                    this.scrollY = (short) (this.scrollY + (DELTA_Y[this.direction] * 6));
                }
            }
            this.animFrame = (byte) (this.animFrame + 1);
            if (this.animFrame == 8) {
                this.animFrame = 0;
                if (!this.attacking) {
                    this.state = 0;
                }
            }
        }
    }

    /**
     * Used for direction 2. The camera stops at pixelHeight - screenHeight.
     */
    private void walkDown() {
        if (this.moveLocks[2] == 0) {
            this.posY = (short) (this.posY + (DELTA_Y[this.direction] * 6));
            if (this.posY - this.scrollY >= GameView.screenHeight / 2 && this.scrollY + GameView.screenHeight <= GameView.map.pixelHeight) {
                if (this.scrollY + 6 > GameView.map.pixelHeight - GameView.screenHeight) {
                    this.scrollY = (short) (GameView.map.pixelHeight - GameView.screenHeight);
                } else {
                    this.facing = 2;
                    this.scrollY = (short) (this.scrollY + (DELTA_Y[this.direction] * 6));
                }
            }
            this.animFrame = (byte) (this.animFrame + 1);
            if (this.animFrame == 8) {
                this.animFrame = 0;
                if (!this.attacking) {
                    this.state = 0;
                }
            }
        }
    }

    /**
     * A lock on direction index stops the matching walk method until clearMoveLocks runs.
     */
    public final void lockMove(byte index) {
        this.moveLocks[index] = 1;
    }

    /**
     * Places the unit and its camera: the camera sits 40 pixels left of and 60 pixels above the
     * unit, clamped to the map, and falls to 0 on maps smaller than the screen. The clip origin is
     * 3 tiles left and 4 tiles up, clamped against viewWidth and viewHeight in the same way.
     */
    public final void setPosition(short x, short y) {
        GameView.map.needsRedraw = true;
        this.posX = x;
        this.posY = y;
        this.scrollX = (short) (this.posX - 40);
        if (this.scrollX < 0) {
            this.scrollX = 0;
        } else if (this.scrollX + GameView.screenWidth >= GameView.map.pixelWidth) {
            this.scrollX = (short) (GameView.map.pixelWidth - GameView.screenWidth);
            if (this.scrollX < 0) {
                this.scrollX = 0;
            }
        }
        this.scrollY = (short) (this.posY - 60);
        if (this.scrollY < 0) {
            this.scrollY = 0;
        } else if (this.scrollY + GameView.screenHeight > GameView.map.pixelHeight) {
            this.scrollY = (short) (GameView.map.pixelHeight - GameView.screenHeight);
            if (this.scrollY < 0) {
                this.scrollY = 0;
            }
        }
        this.clipX = (short) (this.posX - (TileLayer.tileWidth * 3));
        if (this.clipX < 0) {
            this.clipX = 0;
        } else if (this.clipX + GameView.viewWidth > GameView.map.pixelWidth) {
            this.clipX = (short) (GameView.map.pixelWidth - GameView.viewWidth);
            if (this.clipX < 0) {
                this.clipX = 0;
            }
        }
        this.clipY = (short) (this.posY - (TileLayer.tileHeight * 4));
        if (this.clipY < 0) {
            this.clipY = 0;
        } else if (this.clipY + GameView.viewHeight > GameView.map.pixelHeight) {
            this.clipY = (short) (GameView.map.pixelHeight - GameView.viewHeight);
            if (this.clipY < 0) {
                this.clipY = 0;
            }
        }
        GameView.isReady = true;
    }

    /**
     * Equipment load for a level; each item's cost is this value ÷6, from itemLoad. Below level 11,
     * integer division by 6 throws away precision: level 1 → 6/6 × 6 = 6, level 4 → 10/6 × 6 = 6,
     * level 5 → 12. Levels 11-20 read the table directly, so level 11 → 36 and level 20 → 180.
     * Above 20, each further ten levels multiplies by 6: level 21 → 6 × 6 × 6 = 216, level 30 → 6
     * × 30 × 6 = 1080. The level must be at least 1, or loadSteps[-1] throws.
     */
    private static int loadCapacity(byte level) {
        int step;
        if (level < 11) {
            step = loadSteps[level - 1] / 6;
        } else if (level <= 20) {
            step = loadSteps[level - 11];
        } else {
            int num = 1;
            // A multiple of ten has no remainder digit, so it uses the last table entry at one
            // lower power of 6. Level 30 is therefore 6^1 × loadSteps[9] rather than 6^2 ×
            // loadSteps[-1].
            if ((level % 10) - 1 < 0) {
                for (int k = 0; k < (level / 10) - 2; k++) {
                    num *= 6;
                }
                step = num * loadSteps[9];
            } else {
                for (int k = 0; k < (level / 10) - 1; k++) {
                    num *= 6;
                }
                step = num * loadSteps[(level % 10) - 1];
            }
        }
        return step * 6;
    }

    /**
     * All multipliers go back to 1 on each call, so only the current condition's boosts apply.
     * conditionCode changes only for conditions 13-15 and for unknown values; every other
     * condition leaves it as it was. Condition 17 is the downed state set by damageHp, and the
     * drawing and item code test for it.
     */
    public final void refreshCondition() {
        this.atkMul = 1;
        this.defMul = 1;
        this.agiMul = 1;
        this.intMul = 1;
        this.stMul = 1;
        this.fxMul = 1;
        this.spMul = 1;
        this.lkMul = 1;
        switch (this.condition) {
            case 1:
                this.conditionText = "正常";
                return;
            case 2:
                this.conditionText = "混乱";
                return;
            case 3:
                this.conditionText = "中毒";
                if (GameView.game.battleMode && !GameView.game.battleOver) {
                    // While a battle is running, poison copies the points of the active slot unit
                    // into poisonDamage.
                    this.poisonDamage = (short) GameView.game.slotUnits[GameView.game.slotIndex].points;
                    return;
                }
                return;
            case 4:
                this.defMul = 2;
                this.stMul = 2;
                this.conditionText = "衰弱";
                return;
            case 5:
                this.atkMul = 3;
                this.defMul = 2;
                this.stMul = 2;
                this.conditionText = "狂暴";
                return;
            case 6:
                this.atkMul = 4;
                this.defMul = 3;
                this.stMul = 3;
                this.fxMul = 4;
                this.conditionText = "兴奋";
                return;
            case 7:
                this.agiMul = 4;
                this.intMul = 3;
                this.spMul = 3;
                this.lkMul = 4;
                this.conditionText = "祝福";
                return;
            case 8:
                this.intMul = 2;
                this.spMul = 2;
                this.conditionText = "诅咒";
                return;
            case 9:
                this.conditionText = "禁言";
                return;
            case 10:
                this.conditionText = "失明";
                return;
            case 11:
                this.spMul = 2;
                this.conditionText = "河童";
                return;
            case 12:
                this.defMul = 2;
                this.conditionText = "石化";
                return;
            case 13:
                this.conditionText = "冰冻";
                this.conditionCode = 1;
                return;
            case 14:
                this.conditionText = "炎侵";
                this.conditionCode = 2;
                return;
            case 15:
                this.conditionText = "风侵";
                this.conditionCode = 3;
                return;
            case 16:
                this.conditionText = "即死";
                return;
            case 17:
                this.conditionText = "重伤";
                return;
            default:
                this.conditionText = "正常";
                this.conditionCode = 6;
                return;
        }
    }

    /**
     * Sets bit flag in flagBits and puts flag into the first free skill slot of that unit's row.
     * When all four slots are full, only the bit is set.
     */
    public final void learnFlag(byte unit, byte flag) {
        this.flagBits |= 1L << flag;
        int filled = 0;
        for (int i = 0; i < 4; i++) {
            if (GameView.game.skillSlots[unit][i] != 0) {
                filled++;
            } else {
                break;
            }
        }
        if (filled < 4) {
            GameView.game.skillSlots[unit][filled] = flag;
        }
    }

    public final boolean hasFlag(byte flag) {
        return ((this.flagBits >> flag) & 1) == 1;
    }

    /**
     * Rebuilds flagBits without flag. Java masks long shift counts to 6 bits, so i = 64 tests and
     * restores bit 0. Matching entries are cleared only in row 0 of game.skillSlots.
     */
    public final void removeFlag(byte flag) {
        Vector vector = new Vector();
        for (int i = 1; i <= 64; i++) {
            if (hasFlag((byte) i)) {
                vector.addElement(new Byte((byte) i));
            }
        }
        this.flagBits = 0;
        for (int i = 0; i < vector.size(); i++) {
            byte b = ((Byte) vector.elementAt(i)).byteValue();
            if (b != flag) {
                this.flagBits |= 1L << b;
            }
        }
        for (int i = 0; i < 4; i++) {
            if (GameView.game.skillSlots[0][i] == flag) {
                GameView.game.skillSlots[0][i] = 0;
            }
        }
    }

    /**
     * Elemental damage adjustment. Same element (1-1, 2-2, 3-3, 4-4) halves the value, and the
     * opposed pairs 1↔2 and 3↔4 double it, so 40 from element 1 into element 2 becomes 80. An
     * attacker of element 5 negates the value. A defender of element 5 forces -1, or -999999 when
     * flag is set and extra is 16 (or when both sides are 5 and flag is set). This later check
     * overrides any halving or doubling done above.
     */
    public static int applyElement(int value, byte attacker, byte defender, byte extra, boolean flag) {
        int result = value;
        if ((attacker == 1 && defender == 1) || ((attacker == 2 && defender == 2) || ((attacker == 3 && defender == 3) || (attacker == 4 && defender == 4)))) {
            result /= 2;
        }
        if ((attacker == 1 && defender == 2) || ((attacker == 2 && defender == 1) || ((attacker == 3 && defender == 4) || (attacker == 4 && defender == 3)))) {
            result *= 2;
        }
        if (attacker == 5) {
            result = -value;
            if (defender == 5) {
                result = flag ? -999999 : -1;
            }
        }
        if (attacker != 5 && defender == 5) {
            if (extra == 16 && flag) {
                result = -999999;
            } else {
                result = -1;
            }
        }
        return result;
    }

    /**
     * Resets hitRate to 80 on each of the three active units, then lets the hit value of the item
     * in slot 1 override it when that value is nonzero. The overlay icons, which reflect only
     * players[0], are refreshed afterwards.
     */
    public final void refreshEquipBonuses() {
        for (int i = 0; i < 3; i++) {
            if (GameView.players[i].isActive) {
                GameView.players[i].hitRate = 80;
                for (int j = 0; j < 6; j++) {
                    if (GameView.players[i].skillIds[j + 1] != -1) {
                        int w = itemHitRate(GameView.players[i].skillIds[j + 1]);
                        if (j + 1 == 1 && w > 0) {
                            GameView.players[i].hitRate = (byte) w;
                        }
                    }
                }
            }
        }
        recalcItemSlots();
    }

    /**
     * Raw field accessors on dataTable. Negative ids are empty slots and return a neutral value.
     * itemSub reads bits 14-15 (elemType in loadItemData), itemFlagB reads bits 16-17 (subKind),
     * and itemSlot reads bits 11-13, which is the equipment slot index.
     */
    public static int itemFlagA(int id) {
        if (id < 0) {
            return -1;
        }
        return (int) (dataTable[id] & 1);
    }

    public static int itemKind(int id) {
        if (id < 0) {
            return -1;
        }
        return (int) ((dataTable[id] >> 1) & 31);
    }

    public static int itemLevel(int id) {
        if (id < 0) {
            return 0;
        }
        return ((int) ((dataTable[id] >> 6) & 31)) * 3;
    }

    public static int itemSlot(int id) {
        if (id < 0) {
            return 0;
        }
        return (int) ((dataTable[id] >> 11) & 7);
    }

    public static int itemSub(int id) {
        if (id < 0) {
            return -1;
        }
        return (int) ((dataTable[id] >> 14) & 3);
    }

    public final int itemValue(int id) {
        if (id < 0) {
            return 0;
        }
        return (int) (((dataTable[id] >> 18) & 127) * (itemLevel(id) + 1) * 20L);
    }

    public static int itemFlagB(int id) {
        if (id < 0) {
            return -1;
        }
        return (byte) ((int) ((dataTable[id] >> 16) & 3));
    }

    /**
     * Load cost of an item. Items with no level, and empty slots (-1), cost nothing. itemLevel is
     * raw level × 3, so the level passed to loadCapacity is always a multiple of 3.
     */
    private int itemLoad(int id) {
        if (itemLevel(id) == 0 || id < 0) {
            return 0;
        }
        return loadCapacity((byte) itemLevel(id)) / 6;
    }

    /**
     * Hit override from bits 52-57 of kind-1 items. Zero means none, and any other value is
     * shifted by 37, as in loadItemData.
     */
    public final int itemHitRate(int id) {
        if (id < 0) {
            return 0;
        }
        if (itemFlagA(id) == 1) {
            byte value = (byte) ((int) ((dataTable[id] >> 52) & 63));
            if (value == 0) {
                return 0;
            }
            return value + 37;
        }
        return 0;
    }

    public final void setView(GameView viewArg) {
        this.view = viewArg;
    }

    /**
     * Rebuilds every bonus from zero out of equipment slots 1-6, so calling it twice gives the
     * same totals. Each item's decoded fields map to bonusAtk, bonusDef, bonusHp, bonusMp,
     * bonusAgility, bonusSpd and bonusLuck in that order, and that order matches the gainStatLabels
     * indices. HP and MP are clamped afterwards, because caps can drop when gear is removed. It
     * always returns true.
     */
    public final boolean recalcEquips(GameView viewArg) {
        this.bonusAtk = 0;
        this.bonusDef = 0;
        this.bonusHp = 0;
        this.bonusMp = 0;
        this.bonusAgility = 0;
        this.bonusSpd = 0;
        this.bonusLuck = 0;
        this.view = viewArg;
        for (int i = 1; i <= 6; i++) {
            if (this.skillIds[i] != -1 && loadItemData(this.skillIds[i])) {
                this.bonusAtk += atkBonus;
                this.bonusDef += defBonus;
                this.bonusHp += maxHpBonus;
                this.bonusMp += maxMpBonus;
                this.bonusAgility += agilityBonus;
                this.bonusSpd += magicAtk;
                this.bonusLuck += magicDef;
            }
        }
        clampHpMp();
        return true;
    }

    /**
     * Builds the overlay shown on players[0]. The slot 1 item chooses slotActions[0] and the icon
     * column, the slot 6 item sets slotActions[1], and the slot 5 item sets slotActions[2]. The
     * icon value selects a 24-pixel column at (slotIcon-1) × 24 in images[50]; 0 means no icon.
     */
    private void recalcItemSlots() {
        boolean flagOne = false;
        boolean flagTwo = false;
        slotIcon = 0;
        for (int i = 0; i < slotActions.length; i++) {
            slotActions[i] = 0;
        }
        for (int i = 0; i < 6; i++) {
            if (GameView.players[0].skillIds[i + 1] != -1) {
                if (i == 0) {
                    slotActions[0] = convertCategory(itemSub(GameView.players[0].skillIds[i + 1]));
                    switch (itemKind(GameView.players[0].skillIds[i + 1])) {
                        case 8:
                            slotIcon = 3;
                            break;
                        case 9:
                            slotIcon = 2;
                            break;
                        case 15:
                            slotIcon = 1;
                            break;
                        case 16:
                            slotIcon = 4;
                            break;
                        case 17:
                            slotIcon = 5;
                            break;
                        default:
                            slotIcon = 0;
                            break;
                    }
                } else if (i == 5) {
                    slotActions[1] = convertCategory(itemSub(GameView.players[0].skillIds[i + 1]));
                } else if (i == 4) {
                    byte cat = convertCategory(itemSub(GameView.players[0].skillIds[i + 1]));
                    if (cat == 1 && !flagOne) {
                        flagOne = true;
                    } else if (cat == 2 && !flagTwo) {
                        flagTwo = true;
                    }
                }
                if (flagTwo) {
                    slotActions[2] = 2;
                } else if (flagOne) {
                    slotActions[2] = 1;
                } else {
                    slotActions[2] = 0;
                }
            }
        }
    }

    /**
     * Maps sub-kind 2 to action 1 and sub-kind 3 to action 2. Any other value means no overlay
     * action.
     */
    private static byte convertCategory(int sub) {
        if (sub == 2) {
            return 1;
        }
        if (sub == 3) {
            return 2;
        }
        return 0;
    }

    public final boolean hasSkill(short skill) {
        for (int i = 1; i <= 6; i++) {
            if (this.skillIds[i] == skill) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks bits 16-17 of bag entry index against the unit kind. Kinds 0 and 3 accept anything
     * except 2, kinds 1 and 4 accept anything except 1, and other kinds accept nothing. The entry
     * must hold a real id, because -1 would index dataTable out of range.
     */
    public static boolean canUseItem(int index, byte kind) {
        boolean usable = false;
        short id = slotIds[index];
        byte sub = (byte) ((int) ((dataTable[id] >> 16) & 3));
        if (((kind == 0 || kind == 3) && sub != 2) || ((kind == 1 || kind == 4) && sub != 1)) {
            usable = true;
        }
        return usable;
    }

    /**
     * Tells whether equipping bag item index on players[unit] would push the total load over that
     * unit's capacity. The item already in the target slot is subtracted, because it would be
     * swapped out. For example, a level-10 unit has capacity loadCapacity(10) = 30, and an item with
     * itemLevel 6 costs loadCapacity(6)/6 = 2.
     */
    public final boolean wouldOverload(int index, byte unit) {
        short id = slotIds[index];
        int total = sumItemLoad(unit);
        int addedLoad = itemLoad(id);
        int targetSlot = itemSlot(id);
        int replacedLoad = itemLoad(GameView.players[unit].skillIds[targetSlot]);
        return (total - replacedLoad) + addedLoad > loadCapacity((byte) GameView.players[unit].level);
    }

    private int sumItemLoad(byte unit) {
        int sum = 0;
        for (int i = 0; i < 6; i++) {
            sum += itemLoad(GameView.players[unit].skillIds[i + 1]);
        }
        return sum;
    }

    public final boolean gearResists(byte condition) {
        for (int i = 0; i < 6; i++) {
            if (itemFlagA(this.skillIds[i + 1]) == 1 && ((dataTable[this.skillIds[i + 1]] >> 47) & 31) == condition) {
                return true;
            }
        }
        return false;
    }

    public final boolean hasEquip(byte kind) {
        for (byte b = 0; b < 6; b = (byte) (b + 1)) {
            if (this.equipIds[b] == kind) {
                return true;
            }
        }
        return false;
    }

    /**
     * Battle preview with bag entry index marked as the current item. Entries 0-5 are the summed
     * atk, def, magic atk, magic def, max HP and agility bonuses of slots 1-6, with the current
     * item in its own slot in place of the equipped one, entry 6 is the hit rate
     * (80 unless the slot-1 item overrides it), and entry 7 is the item id. It also stores
     * currentItem, which itemFlags reads.
     */
    public final short[] battleStats(int index) {
        short[] stats = new short[8];
        this.currentItem = slotIds[index];
        stats[0] = 0;
        stats[1] = 0;
        stats[2] = 0;
        stats[3] = 0;
        stats[4] = 0;
        stats[5] = 0;
        stats[6] = 80;
        stats[7] = this.currentItem;
        int markedSlot = itemSlot(this.currentItem);
        for (int i = 1; i <= 6; i++) {
            if ((this.skillIds[i] != -1 || i == markedSlot) && loadItemData(i == markedSlot ? this.currentItem : this.skillIds[i])) {
                stats[0] = (short) (stats[0] + atkBonus);
                stats[1] = (short) (stats[1] + defBonus);
                stats[2] = (short) (stats[2] + magicAtk);
                stats[3] = (short) (stats[3] + magicDef);
                stats[4] = (short) (stats[4] + maxHpBonus);
                stats[5] = (short) (stats[5] + agilityBonus);
                if (i == 1 && hitOverride > 0) {
                    stats[6] = hitOverride;
                }
            }
        }
        return stats;
    }

    /**
     * resistCondition of each equipped slot 1-6, or -1 when the slot is empty; the slot of
     * currentItem reads currentItem in place of the equipped item. Reading slot 1 also records
     * its slotKind in equipSlot.
     */
    public final byte[] itemFlags() {
        byte[] flags = new byte[6];
        flags[0] = -1;
        flags[1] = -1;
        flags[2] = -1;
        flags[3] = -1;
        flags[4] = -1;
        flags[5] = -1;
        int markedSlot = itemSlot(this.currentItem);
        for (int i = 1; i <= 6; i++) {
            if ((this.skillIds[i] != -1 || i == markedSlot) && loadItemData(i == markedSlot ? this.currentItem : this.skillIds[i])) {
                if (i == 1) {
                    this.equipSlot = (byte) slotKind;
                }
                flags[i - 1] = resistCondition;
            }
        }
        return flags;
    }

    public final String useItemText(int id, int unit) {
        int index = -1;
        for (int i = 0; i < slotCount; i++) {
            if (id == slotIds[i]) {
                index = i;
                break;
            }
        }
        return applyItemText(index, unit);
    }

    /**
     * Equips bag entry index on this unit and returns a summary line. itemSlot gives the target
     * slot. Slot 6 holds stacked ammo of DRUG_KIND, counted by itemUses, and every other slot
     * holds a single item. The bonus fields are captured first, so the message can list the net
     * change after recalcEquips.
     */
    public final String applyItemText(int index, int unit) {
        String text = "";
        short id = slotIds[index];
        int[] deltas = new int[7];
        byte targetSlot = (byte) itemSlot(id);
        short before0 = this.bonusAtk;
        short before1 = this.bonusDef;
        short before2 = this.bonusHp;
        short before3 = this.bonusMp;
        short before4 = this.bonusAgility;
        short before5 = this.bonusSpd;
        short before6 = this.bonusLuck;
        short replaced = -1;
        int replacingAmmo = 0;
        boolean flagIsDrug = itemKind(id) == GameState.DRUG_KIND;
        int oldUses = 0;
        // Swapping one kind of ammo for a different one returns the remaining rounds of the old
        // ammo to the bag, rather than a single item; as in removeItem, rounds past a full stack
        // of 30 are dropped.
        if (targetSlot == 6) {
            if (!(id == this.skillIds[targetSlot] || this.skillIds[targetSlot] == -1 || itemKind(this.skillIds[targetSlot]) != GameState.DRUG_KIND)) {
                replacingAmmo = 1;
                oldUses = this.itemUses;
            }
        }
        if (this.skillIds[targetSlot] != -1) {
            if (id == this.skillIds[targetSlot]) {
                if (targetSlot == 6 && itemKind(id) == GameState.DRUG_KIND) {
                    // Reloading the same ammo tops up from the bag stack without going past 255
                    // rounds. For example, 250 loaded plus 30 in the bag adds 5.
                    byte add = (byte) Math.min(255 - this.itemUses, slotCounts[index]);
                    this.itemUses += add;
                    for (int i = 0; i < add; i++) {
                        removeFromBag(id);
                    }
                    return add == 0 ? "弹药已装满。" : "装填完毕。";
                }
                return "没有发生什么变化。";
            }
            replaced = this.skillIds[targetSlot];
        }
        clampAll();
        this.skillIds[targetSlot] = id;
        // New ammo loads the entire bag stack at once, removing each round from the bag.
        if (targetSlot == 6 && itemKind(id) == GameState.DRUG_KIND) {
            this.itemUses = 0;
            this.itemUses += slotCounts[index];
            for (byte i = 0; i < this.itemUses; i = (byte) (i + 1)) {
                removeFromBag(id);
            }
        } else {
            removeFromBag(id);
        }
        if (replaced != -1) {
            if (replacingAmmo != 0) {
                // return the rounds of the previously loaded ammo to the bag
                for (int i = 0; i < oldUses; i++) {
                    addToBag(replaced);
                }
            } else if (!addToBag(replaced)) {
                // the bag has no room for the old item: it stays equipped and the new one goes back
                this.skillIds[targetSlot] = replaced;
                addToBag(id);
                return "装备失败。";
            }
        }
        recalcEquips(this.view);
        deltas[0] = this.bonusAtk - before0;
        deltas[1] = this.bonusDef - before1;
        deltas[2] = this.bonusHp - before2;
        deltas[3] = this.bonusMp - before3;
        deltas[4] = this.bonusAgility - before4;
        deltas[5] = this.bonusSpd - before5;
        deltas[6] = this.bonusLuck - before6;
        for (int i = 0; i < 7; i++) {
            if (deltas[i] > 0) {
                text = new StringBuffer().append(text).append(gainStatLabels[i]).append(String.valueOf(deltas[i])).append("，").toString();
            } else if (deltas[i] < 0) {
                text = new StringBuffer().append(text).append(lossStatLabels[i]).append(String.valueOf(-deltas[i])).append("，").toString();
            }
        }
        String finalText;
        // The last separator is swapped for a full stop. A change-free ammo load still reports
        // success.
        if (!text.equals("")) {
            finalText = new StringBuffer().append(text.substring(0, text.length() - 1)).append("。").toString();
        } else if (flagIsDrug) {
            finalText = "装填完毕。";
        } else {
            finalText = "没有发生什么变化。";
        }
        // Refreshes hit rates and overlay icons for the new gear.
        refreshEquipBonuses();
        return finalText;
    }

    /**
     * Uses one round. At zero, ammo slot 6 is emptied and all bonuses are recomputed.
     */
    public final void decrementUses() {
        this.itemUses--;
        if (this.itemUses <= 0) {
            this.skillIds[6] = -1;
            refreshEquipBonuses();
            recalcEquips(this.view);
        }
    }

    /**
     * With all set, every loaded round goes back to the bag and itemUses resets. A full bag
     * silently drops the excess.
     */
    public final void removeItem(byte slot, boolean all) {
        short id = this.skillIds[slot];
        this.skillIds[slot] = -1;
        if (all) {
            int i = 0;
            while (i < this.itemUses) {
                addToBag(id);
                i++;
            }
            this.itemUses = 0;
        } else {
            addToBag(id);
        }
        refreshEquipBonuses();
        recalcEquips(this.view);
    }

    /**
     * Clears every slot holding id without returning it to the bag.
     */
    public final void removeItemById(short id) {
        for (int i = 1; i < this.skillIds.length; i++) {
            if (this.skillIds[i] == id) {
                this.skillIds[i] = -1;
            }
        }
        recalcEquips(this.view);
        refreshEquipBonuses();
    }

    /**
     * Decodes the kind-1 bonuses of equipment slot index for display, scaled by the raw level
     * (itemLevel ÷ 3) + 1. Nothing is random here, unlike loadItemData, and kind-0 items return
     * all zeros. bonus[7] is the resistCondition bits.
     */
    public final short[] itemStatBonus(int index) {
        short id = this.skillIds[index];
        short[] bonus = new short[8];
        if (id >= 0) {
            long data = dataTable[id];
            int range = itemLevel(id) / 3;
            if (itemFlagA(id) == 1) {
                switch ((int) ((data >> 25) & 1)) {
                    case 0:
                        long atkValue = (data >> 26) & 63;
                        if (atkValue % 2 == 0) {
                            atkValue = -atkValue;
                        }
                        bonus[0] = (short) ((int) (atkValue * ((long) (range + 1))));
                        break;
                    case 1:
                        long defValue = (data >> 26) & 63;
                        if (defValue % 2 == 0) {
                            defValue = -defValue;
                        }
                        bonus[1] = (short) ((int) (defValue * ((long) (range + 1))));
                        break;
                }
                switch ((int) ((data >> 32) & 1)) {
                    case 0:
                        long magicAtkValue = (data >> 33) & 63;
                        if (magicAtkValue % 2 == 0) {
                            magicAtkValue = -magicAtkValue;
                        }
                        bonus[5] = (short) ((int) (magicAtkValue * ((long) (range + 1))));
                        break;
                    case 1:
                        long magicDefValue = (data >> 33) & 63;
                        if (magicDefValue % 2 == 0) {
                            magicDefValue = -magicDefValue;
                        }
                        bonus[6] = (short) ((int) (magicDefValue * ((long) (range + 1))));
                        break;
                }
                long hpValue = (data >> 39) & 7;
                if (hpValue % 2 == 0) {
                    hpValue = -hpValue;
                }
                bonus[2] = (short) ((int) (5 * (hpValue * ((long) (range + 1)))));
                long mpValue = (data >> 42) & 7;
                if (mpValue % 2 == 0) {
                    mpValue = -mpValue;
                }
                bonus[3] = (short) ((int) (2 * (mpValue * ((long) (range + 1)))));
                bonus[4] = (short) ((int) (((data >> 45) & 3) * ((long) (range + 1))));
                bonus[7] = (short) ((byte) ((int) ((data >> 47) & 31)));
            }
        }
        return bonus;
    }

    /**
     * Uses bag item index on this unit. It re-decodes the item's bits with the same layout and
     * signs as loadItemData. A downed unit (condition 17) can only be revived, and only by a
     * kind-0 item whose chance ×4 is exactly 100 and whose condition field is 1; any other item is
     * spent with no effect.
     */
    public final String applyItemEffect(int index) {
        String text = "";
        short id = slotIds[index];
        long data = dataTable[id];
        if (this.condition == 17) {
            if (itemFlagA(id) == 0 && ((int) ((data >> 55) & 31)) * 4 == 100 && ((int) ((data >> 50) & 31)) == 1) {
                healHp(itemEffects(index)[0]);
                if (this.hp == 0) {
                    this.hp = 1;
                }
                this.condition = 1;
                refreshCondition();
                removeFromBag(id);
                return "转到正常状态。";
            }
            removeFromBag(id);
            return "没有发生什么变化。";
        }
        short oldHp = this.hp;
        short oldMp = this.mp;
        short oldMood = this.mood;
        short[] deltas = new short[5];
        boolean changed = false;
        if (itemFlagA(id) == 0) {
            // odd raw values count as positive, even ones as negative
            long hpValue = (data >> 25) & 127;
            if (hpValue % 2 == 0) {
                hpValue = -hpValue;
            }
            short hpDelta = (short) ((int) (100 * hpValue));
            if (hpDelta > 0) {
                healHp(hpDelta);
            } else {
                // Damage from an item never knocks the unit out. HP is held at 1, and the
                // condition saved before damageHp replaces the downed state that damageHp sets.
                byte savedCondition = this.condition;
                damageHp(-hpDelta);
                if (this.hp <= 0) {
                    this.hp = 1;
                    this.condition = savedCondition;
                    refreshCondition();
                }
            }
            deltas[0] = (short) (this.hp - oldHp);
            long mpValue = (int) ((data >> 32) & 127);
            if (mpValue % 2 == 0) {
                mpValue = -mpValue;
            }
            short mpDelta = (short) ((int) (25 * mpValue));
            if (mpDelta > 0) {
                healMp(mpDelta);
            } else {
                spendMp(-mpDelta);
            }
            deltas[1] = (short) (this.mp - oldMp);
            long moodValue = (data >> 39) & 15;
            if (moodValue % 2 == 0) {
                moodValue = -moodValue;
            }
            byte moodDelta = (byte) ((int) (5 * moodValue));
            if (moodDelta > 0) {
                raiseMood(moodDelta);
            } else {
                lowerMood(-moodDelta);
                // Likewise mood is held at 1, not 0.
                if (this.mood <= 0) {
                    this.mood = 1;
                }
            }
            deltas[2] = (short) (this.mood - oldMood);
            long hpGrowthValue = (data >> 43) & 15;
            if (hpGrowthValue % 2 == 0) {
                hpGrowthValue = -hpGrowthValue;
            }
            int hpGrowthDelta = (int) hpGrowthValue;
            this.hpGrowth += hpGrowthDelta;
            deltas[3] = (short) hpGrowthDelta;
            long mpGrowthValue = (data >> 47) & 7;
            if (mpGrowthValue % 2 == 0) {
                mpGrowthValue = -mpGrowthValue;
            }
            int mpGrowthDelta = (int) mpGrowthValue;
            this.mpGrowth += mpGrowthDelta;
            deltas[4] = (short) mpGrowthDelta;
            clampHpMp();
            byte newCond = (byte) ((int) ((data >> 50) & 31));
            if (newCond > 0) {
                // The condition is applied when the roll is at or below chance × 4. Raw chance 25
                // gives 100, the top of the roll range.
                int roll = GameView.randomInRange(0, 100);
                if (roll <= (byte) ((int) (((data >> 55) & 31) * 4))) {
                    this.condition = newCond;
                    refreshCondition();
                    changed = true;
                }
            }
        } else if (itemFlagA(id) == 1) {
            loadItemData(id);
            this.hp += hpChange;
            if (this.hp <= 0) {
                this.hp = 1;
            }
            deltas[0] = (short) (this.hp - oldHp);
        }
        removeFromBag(id);
        for (int i = 0; i < 5; i++) {
            if (deltas[i] > 0) {
                text = new StringBuffer().append(text).append(gainLabels[i]).append(String.valueOf(deltas[i])).append("，").toString();
            } else if (deltas[i] < 0) {
                text = new StringBuffer().append(text).append(lossLabels[i]).append(String.valueOf(-deltas[i])).append("，").toString();
            }
        }
        // When a condition was applied, the trailing separator is kept and the condition sentence
        // follows it.
        if (text.equals("") && !changed) {
            text = "没有发生什么变化。";
        } else if (changed) {
            text = new StringBuffer().append(text).append("转到").append(this.conditionText).append("状态。").toString();
        } else {
            text = new StringBuffer().append(text.substring(0, text.length() - 1)).append("。").toString();
        }
        GameView.game.selection = 0;
        return text;
    }

    /**
     * Applies a precomputed effect array to this unit. Index 0 is HP, 1 MP, 2 mood, 3 the
     * condition, 4 and 5 the growth deltas, and 7 the chance; index 6 is not read, so the array
     * needs at least 8 entries. A downed unit is revived only when the condition is 1 and the
     * chance is 10. The result is applied in place, and the method always returns an empty string.
     */
    public final String applyEffectResult(short[] deltas) {
        if (this.condition == 17) {
            if (deltas[3] == 1 && deltas[7] == 10) {
                healHp(deltas[0]);
                if (this.hp == 0) {
                    this.hp = 1;
                }
                this.condition = 1;
                refreshCondition();
            }
            return "";
        }
        short oldHp = this.hp;
        short oldMp = this.mp;
        short oldMood = this.mood;
        short[] results = new short[5];
        if (deltas[0] > 0) {
            healHp(deltas[0]);
        } else {
            byte savedCondition = this.condition;
            damageHp(-deltas[0]);
            if (this.hp <= 0) {
                this.hp = 1;
                this.condition = savedCondition;
                refreshCondition();
            }
        }
        results[0] = (short) (this.hp - oldHp);
        if (deltas[1] > 0) {
            healMp(deltas[1]);
        } else {
            spendMp(-deltas[1]);
        }
        results[1] = (short) (this.mp - oldMp);
        if (deltas[2] > 0) {
            raiseMood(deltas[2]);
        } else {
            lowerMood(-deltas[2]);
            if (this.mood <= 0) {
                this.mood = 1;
            }
        }
        results[2] = (short) (this.mood - oldMood);
        this.hpGrowth += deltas[4];
        results[3] = deltas[4];
        this.mpGrowth += deltas[5];
        results[4] = deltas[5];
        byte newCond = (byte) deltas[3];
        if (newCond > 0 && deltas[7] > 0) {
            this.condition = newCond;
            refreshCondition();
        }
        clampHpMp();
        return "";
    }

    /**
     * Kind-0 effects of bag item index, in the order HP, MP, mood, condition, and the two growth
     * deltas. The array has no chance entry.
     */
    public final short[] itemEffects(int index) {
        short[] effects = new short[6];
        loadItemData(slotIds[index]);
        effects[0] = hpChange;
        effects[1] = mpChange;
        effects[2] = moodChange;
        effects[3] = inflictedCondition;
        effects[4] = hpGrowthChange;
        effects[5] = mpGrowthChange;
        return effects;
    }

    public final boolean isRare(int index) {
        return itemSub(slotIds[index]) == 1;
    }

    /**
     * Stacks one of id in the bag. A stack holds at most 30, and at most maxSlots distinct ids are
     * kept. It returns false without changing anything when the stack is full or no slot is free.
     */
    public static boolean addToBag(short id) {
        for (int i = 0; i < slotCount; i++) {
            if (slotIds[i] == id) {
                if (slotCounts[i] >= 30) {
                    return false;
                }
                slotCounts[i] = (byte) (slotCounts[i] + 1);
                return true;
            }
        }
        if (slotCount >= maxSlots) {
            return false;
        }
        slotIds[slotCount] = id;
        slotCounts[slotCount] = 1;
        slotCount = (byte) (slotCount + 1);
        return true;
    }

    /**
     * Takes one of id out of the bag. An emptied stack is removed and the later entries are
     * shifted down, so the first slotCount entries stay packed and the vacated tail becomes -1/0.
     * It returns false when id is absent.
     */
    public static boolean removeFromBag(short id) {
        for (int i = 0; i < slotCount; i++) {
            if (slotIds[i] == id) {
                slotCounts[i] = (byte) (slotCounts[i] - 1);
                if (slotCounts[i] == 0) {
                    for (int j = i; j < slotCount - 1; j++) {
                        slotIds[j] = slotIds[j + 1];
                        slotCounts[j] = slotCounts[j + 1];
                    }
                    slotIds[slotCount - 1] = -1;
                    slotCounts[slotCount - 1] = 0;
                    slotCount = (byte) (slotCount - 1);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Like clampHpMp, and also caps mood.
     */
    private void clampAll() {
        if (this.hp > maxHp()) {
            this.hp = maxHp();
        }
        if (this.mp > maxMp()) {
            this.mp = maxMp();
        }
        if (this.mood > maxMorale()) {
            this.mood = maxMorale();
        }
    }

    /**
     * The cap moves only between 23 and 24, so repeated grow or shrink calls do not stack. It must
     * never exceed 24, the length of slotIds.
     */
    public static void growCap() {
        maxSlots += 1;
        if (maxSlots > 24) {
            maxSlots = 24;
        }
    }

    /**
     * Lowering the cap removes no items. bagFull reports full until the count falls below the new
     * cap.
     */
    public static void shrinkCap() {
        maxSlots -= 1;
        if (maxSlots < 23) {
            maxSlots = 23;
        }
    }

    /**
     * Decodes one bit-packed dataTable record into the shared static fields. Other methods read
     * those statics straight after this call, and every call overwrites them. All fields are
     * zeroed first, so a negative index (returned as false) or a failed lookup leaves nothing from
     * the previous item behind. Any exception, such as an index past the end of names or
     * dataTable, is printed and reported as false.
     */
    public final boolean loadItemData(short itemIndex) {
        try {
            elemType = 0;
            inflictedCondition = 0;
            conditionChance = 0;
            levelValue = 0;
            resistCondition = 0;
            hitOverride = 0;
            critValue = 0;
            kindValue = 0;
            subKind = 0;
            itemId = 0;
            slotKind = 0;
            atkBonus = 0;
            defBonus = 0;
            maxHpBonus = 0;
            maxMpBonus = 0;
            agilityBonus = 0;
            hpChange = 0;
            mpChange = 0;
            moodChange = 0;
            magicAtk = 0;
            magicDef = 0;
            hpGrowthChange = 0;
            mpGrowthChange = 0;
            itemValue = 0;
            itemId = itemIndex;
            if (itemIndex < 0) {
                return false;
            }
            itemName = names[itemIndex];
            // each item is a bit-packed record; odd raw values are positive, even ones negative
            long data = dataTable[itemIndex];
            kindValue = (byte) ((int) (data & 1));
            slotKind = (short) ((byte) ((int) ((data >> 1) & 31)));
            levelValue = (byte) ((int) ((data >> 6) & 31));
            elemType = (byte) ((int) ((data >> 14) & 3));
            subKind = (byte) ((int) ((data >> 16) & 3));
            // Value is factor × (raw level × 3 + 1) × 20. For example, factor 3 at raw level 2
            // gives 3 × 7 × 20 = 420. This is the same number itemValue(id) returns, because
            // itemLevel already multiplies the raw level by 3.
            itemValue = (int) (((data >> 18) & 127) * ((long) ((levelValue * 3) + 1)) * 20L);
            switch (kindValue) {
                // Kind 0 layout: bits 25-31 are HP ×100, bits 32-38 MP ×25, bits 39-42 mood ×5,
                // bits 43-46 and 47-49 are the two growth deltas, bits 50-54 the condition to
                // inflict, and bits 55-59 the chance ÷4. Bit 60 chooses whether bits 61-62 feed
                // maxHpBonus or maxMpBonus.
                case 0: {
                    long value = (data >> 25) & 127;
                    if (value % 2 == 0) {
                        value = -value;
                    }
                    // Raw 5 gives +500 HP and raw 4 gives -400. applyItemEffect decodes the same
                    // bits again on its own, so the two places must stay in step.
                    hpChange = (short) ((int) (100 * value));
                    value = (int) ((data >> 32) & 127);
                    if (value % 2 == 0) {
                        value = -value;
                    }
                    mpChange = (short) ((int) (25 * value));
                    value = (data >> 39) & 15;
                    if (value % 2 == 0) {
                        value = -value;
                    }
                    moodChange = (short) ((int) (5 * value));
                    value = (data >> 43) & 15;
                    if (value % 2 == 0) {
                        value = -value;
                    }
                    hpGrowthChange = (short) ((int) value);
                    value = (data >> 47) & 7;
                    if (value % 2 == 0) {
                        value = -value;
                    }
                    mpGrowthChange = (short) ((int) value);
                    inflictedCondition = (byte) ((int) ((data >> 50) & 31));
                    // The chance is stored in units of 4, so raw 25 gives 100.
                    conditionChance = (byte) ((int) (4 * ((data >> 55) & 31)));
                    switch ((int) ((data >> 60) & 1)) {
                        case 0:
                            maxHpBonus = (short) ((int) (((data >> 61) & 3) * ((long) ((levelValue * 3) + 1)) * 2L));
                            maxMpBonus = 0;
                            break;
                        case 1:
                            maxHpBonus = 0;
                            maxMpBonus = (short) ((int) (((data >> 61) & 3) * ((long) ((levelValue * 3) + 1)) * 2L));
                            break;
                    }
                    break;
                }
                // Kind 1 layout: bit 25 sends bits 26-31 to atkBonus or defBonus, and bit 32 sends
                // bits 33-38 to magicAtk or magicDef. Bits 39-41 are max HP ×5, bits 42-44 max MP
                // ×2, bits 45-46 an agility bonus, bits 47-51 resistCondition, bits 52-57 the hit
                // value, and bits 58-62 an HP cost. Each of these scales by (raw level + 1).
                case 1: {
                    switch ((int) ((data >> 25) & 1)) {
                        case 0: {
                            long value = (data >> 26) & 63;
                            if (value % 2 == 0) {
                                value = -value;
                            }
                            atkBonus = (short) ((int) (value * ((long) (levelValue + 1))));
                            break;
                        }
                        case 1: {
                            long value = (data >> 26) & 63;
                            if (value % 2 == 0) {
                                value = -value;
                            }
                            atkBonus = 0;
                            defBonus = (short) ((int) (value * ((long) (levelValue + 1))));
                            break;
                        }
                    }
                    switch ((int) ((data >> 32) & 1)) {
                        case 0: {
                            long value = (data >> 33) & 63;
                            if (value % 2 == 0) {
                                value = -value;
                            }
                            magicAtk = (short) ((int) (value * ((long) (levelValue + 1))));
                            magicDef = 0;
                            break;
                        }
                        case 1: {
                            long value = (data >> 33) & 63;
                            if (value % 2 == 0) {
                                value = -value;
                            }
                            magicAtk = 0;
                            magicDef = (short) ((int) (value * ((long) (levelValue + 1))));
                            break;
                        }
                    }
                    long value = (data >> 39) & 7;
                    if (value % 2 == 0) {
                        value = -value;
                    }
                    maxHpBonus = (short) ((int) (value * ((long) (levelValue + 1)) * 5L));
                    value = (data >> 42) & 7;
                    if (value % 2 == 0) {
                        value = -value;
                    }
                    maxMpBonus = (short) ((int) (value * ((long) (levelValue + 1)) * 2L));
                    agilityBonus = (short) ((byte) ((int) (((data >> 45) & 3) * ((long) (levelValue + 1)))));
                    resistCondition = (byte) ((int) ((data >> 47) & 31));
                    byte dmgRaw = (byte) ((int) ((data >> 52) & 63));
                    // A raw value of zero means "no override". Any other value is shifted by 37,
                    // so raw 43 becomes 80, which matches the default hitRate. itemHitRate
                    // applies the same offset to the same bits.
                    hitOverride = dmgRaw == 0 ? 0 : (byte) (dmgRaw + 37);
                    // The HP cost is negative: raw 3 at raw level 1 gives -(3 × 2) × 20 = -120.
                    // The random jitter that follows moves it by up to ±10, so two decodes of the
                    // same item can give different hpChange values.
                    hpChange = (short) (-((byte) ((int) ((data >> 58) & 31)) * (levelValue + 1)) * 20);
                    hpChange += GameView.randomInRange(-10, 10);
                    break;
                }
                default:
                    break;
            }
            // levelValue is scaled to the ×3 display level only after every formula above has used
            // the raw value. Moving this line earlier would inflate all the level multipliers.
            levelValue = (byte) (levelValue * 3);
            byte levelOut = levelValue;
            StringBuffer buffer = new StringBuffer();
            if (levelOut != 0) {
                buffer.append("    等级: ").append(levelOut).append("    ");
            }
            if (critValue != 0) {
                buffer.append("    命中: ").append(critValue).append("    ");
            }
            itemStatText = buffer.toString();
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    public static boolean inBag(short id) {
        for (int i = 0; i < slotCount; i++) {
            if (slotIds[i] == id) {
                return true;
            }
        }
        return false;
    }

    public final int countInBag(short id) {
        if (inBag(id)) {
            for (int i = 0; i < slotCount; i++) {
                if (slotIds[i] == id) {
                    return slotCounts[i];
                }
            }
        }
        return 0;
    }

    /**
     * True when limit more can fit in the stack of id and there is either an existing stack or a
     * free slot. For example, 28 held with limit 3 fails, because 28 > 27.
     */
    public final boolean canAddItem(short id, int limit) {
        if (countInBag(id) <= 30 - limit && (!bagFull() || inBag(id))) {
            return true;
        }
        return false;
    }

    public static boolean bagFull() {
        return slotCount >= maxSlots;
    }

    /**
     * Adds count of id to the bag. It returns false, adding nothing, when they do not fit.
     */
    public final boolean addItem(short id, int count) {
        if (!canAddItem(id, count)) {
            return false;
        }
        for (int i = 0; i < count; i++) {
            addToBag(id);
        }
        return true;
    }

    /** Puts id into its equipment slot (itemSlot), the reverse of removeItemById. */
    public final void addSkill(short id) {
        this.skillIds[itemSlot(id)] = id;
        recalcEquips(this.view);
        refreshEquipBonuses();
    }

    /**
     * Event opcode 39: the hero learns skill id into a free skill slot, as a 导师 teaches; with every
     * slot taken it says 技能栏已满。 and the script goes no further.
     */
    public final boolean learnSkill(short id) {
        for (int i = 0; i < 4; i++) {
            if (GameView.game.skillSlots[0][i] == 0) {
                learnFlag((byte) 0, (byte) id);
                GameView.game.view.loadSkillData();
                return true;
            }
        }
        GameView.game.showScriptMessage("\u6280\u80fd\u680f\u5df2\u6ee1\u3002", 0);
        return false;
    }

    /** Event opcode 8, after slotType is set; does nothing. */
    public final void recalc() {
    }

    /** Picking up a map drop; does nothing. */
    public final void onPickup() {
    }

    /** Per bag slot, for GameView.checkMoveBlocked; always false. */
    public final boolean hasFinished(int slot) {
        return false;
    }

    /** Removes one of bag entry index (the item the opponent steals). */
    public final void takeFromBag(byte index) {
        removeFromBag(slotIds[index]);
    }

    /** Puts the name of bag entry index into itemName. */
    public static void loadItemName(byte index) {
        itemName = names[slotIds[index]];
    }

    /** True when the unit resists the condition: equipped gear resists it (bits 47-51). */
    public final boolean resists(byte condition) {
        return gearResists(condition);
    }

    /** Before a skill is worked out in a duel; does nothing. */
    public final void setBattlePosition(short value) {
    }

    /** Runs before a combo's damage is computed; does nothing. */
    public final void reset() {
    }

    /** As the weapon-and-ammunition attack starts; does nothing. */
    public final void startAnimation() {
    }

    /** 0 makes a battle item act at once; always 0. */
    public static int findItemCost(short id) {
        return 0;
    }

    /** When a battle item is used in a duel; does nothing. */
    public static void playSound(short id) {
    }
}
