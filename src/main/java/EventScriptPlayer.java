/*
 * Runs event scripts stored as small binary records, each made of an opcode byte, a next-record
 * byte and operands that are read in order through a DataInputStream. runScript gets a record from
 * loadRecord, which reads either the "event" RMS store or the in-memory records array. It then
 * changes GameView.game, the players, the enemy configs and the quest book. Each opcode does one
 * of three things: it hands control to a game state, it jumps to a chosen record by calling
 * runScript recursively, or it continues at once through runCurrent, which reuses the screen and
 * nextRecord fields. applySearchResult starts a chain from the record id packed into a map tile,
 * and the eventRunning flag stops it from starting a second chain while one is running.
 * clearRecords empties both record sources before saveRecord appends fresh records.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

/**
 * Operands of the latest record are kept in fields rather than locals, so they are still there
 * after runScript returns; each opcode overwrites only the fields it reads, and the rest keep
 * their earlier values.
 */
public final class EventScriptPlayer
{
    /**
     * Event records held in memory, indexed by record id minus 1; loadRecord reads it only when
     * GameView.useRecordStore is false, and clearRecords nulls every entry and then drops the
     * array.
     */
    public byte[][] records = null;
    /**
     * View whose animations, quest book, network, engine and scriptPlayer the opcodes drive.
     */
    private GameView view;

    public Screen screen;     // screen the current script runs on
    public byte opcode;        // instruction opcode
    public int nextRecord;     // the record runCurrent runs next
    /**
     * Opcode 7 operands: a slot that is also copied to players[0].equipSlot, a mode byte, and a
     * short that is passed through GameView.scaleUp before it is stored.
     */
    public byte equipSlot;
    public byte equipMode;
    public short scaledValue;
    public String text;
    public String[] textArray;
    public byte[] textKeys;

    // Temporary fields for instructions
    public byte choiceCursor;
    /**
     * Opcode 8 fills slotType and slotValue; opcode 18 fills slotType again along with
     * scaledAmount.
     */
    public byte slotType;
    public short slotValue;
    public short scaledAmount;
    /**
     * Step fields filled by opcode 18: stepIndex starts at 0 and stepsLeft starts equal to
     * stepCount.
     */
    public byte stepCount;
    public byte stepParam;
    public short stepIndex;
    public byte stepsLeft;
    /**
     * Animation sequence played on the animation slot of players[0] by opcodes 11 and 18.
     */
    public byte petFrame;
    /**
     * Wait length for opcode 11; waitCounter is set to 0 whenever a positive wait opens state 60.
     */
    public byte waitFrames;
    public byte waitCounter;
    /**
     * Value of frameState[1] of players[0], saved just before opcode 11 resets the animation.
     */
    public int savedOffset;
    /**
     * Enemy config picked by the 1-based enemyIndex in opcodes 9, 12, 17 and 19.
     */
    public EnemyConfig enemy;
    public byte enemyIndex;
    public byte enemyFrame;
    /**
     * Sequence the enemy had before opcode 9, 12 or 19 replaced it.
     */
    public byte savedFrame;
    /**
     * Wait counter and length for opcode 12; a length of 0 or below skips the wait state and
     * continues at once.
     */
    public byte enemyWaitCounter;
    public byte enemyWaitFrames;
    /**
     * The six operand bytes of opcode 6, stored before questBook.triggerEvent is called with the
     * event id alone.
     */
    public byte eventArgFirst;
    public byte eventArgSecond;
    public byte eventArgThird;
    public byte eventArgFourth;
    public byte eventArgFifth;
    public byte eventArgSixth;
    /**
     * Operands of opcodes 9 and 19; enemyAmount passes through GameView.scaleUp, and only opcode
     * 19 reads enemyExtra.
     */
    public short enemyAmount;
    public byte enemyOption;
    public byte enemyEffect;
    public byte enemyExtra;
    public byte spareByte;
    public short spareShort;

    public byte spareFlag;
    public String title;
    /**
     * Battle fields read by opcode 10 and handed to Actor.spawn.
     */
    public short spawnId;
    public byte unitKind;
    public String message;
    public short spawnLevel;
    public short spawnRank;
    public short spawnMaxHp;
    public short spawnBones;
    public byte spawnMonsterRank;
    public short spawnMaxMp;
    public short spawnPower;
    public short spawnSpirit;
    public byte spawnElement;
    public byte spawnDefense;
    public byte spawnSpecies;
    public byte spawnExtra;
    /**
     * Quest id operand shared by opcodes 14, 15, 16, 20, 26 and 27.
     */
    public short questId;
    /**
     * Branch record ids of opcodes 15 and 16; elseBranch serves both of them.
     */
    public byte doneBranch;
    public byte elseBranch;
    public byte activeBranch;
    public byte hideFlag;
    public byte requiredIndex;
    /**
     * Opcode 22 operands: the item to give, the record to run when it fits in the bag, and the
     * record to run when it does not.
     */
    public short itemKey;
    public byte successBranch;
    public byte failBranch;
    /**
     * Opcode 48 operands; partnerCheck is reset to 0 each time that opcode runs.
     */
    public byte partnerMode;
    public String playerName;
    public byte partnerCheck;
    /**
     * Set to true by opcodes 11 and 18; set to false by opcodes 1, 8, 10 and 52 and by a search
     * that finds an empty tile.
     */
    public boolean replayPending;
    /**
     * True only when the operand byte of opcode 46 equals 1.
     */
    public boolean scriptFlag;
    /**
     * Title read by opcode 3 in modes 0 and 1; mode 2 reads its title only to skip past it.
     */
    public String menuTitle;
    /**
     * Option byte and trailing text read at the end of opcode 10.
     */
    byte spawnOption;
    String spawnText;
    /**
     * Counts every call to applySearchResult, whether or not anything is found; it starts at 80.
     */
    int searchCount;
    /**
     * Whether the running chain began with a player's search; opcode 54 reads it to choose between
     * stopping and going on.
     */
    boolean manualSearch;
    // The slot that opcode 26 sets, and the flag GameScreen clears on login.
    public byte slotIndex;
    boolean running;

    public EventScriptPlayer(GameView view)
    {
        this.screen = null;
        this.text = null;
        this.textArray = null;
        this.textKeys = null;
        this.title = "";
        this.nextRecord = -1;
        this.replayPending = false;
        this.menuTitle = null;
        this.spawnText = "";
        this.searchCount = 80;
        this.manualSearch = false;
        this.view = view;
    }

    /**
     * manual marks a player's search. It shows the "nothing found" text on an empty tile, and lets
     * opcode 54 continue the chain instead of stopping.
     */
    public final void applySearchResult(int index, Screen screen, boolean manual)
    {
        // Bits 10 to 14 of the tile hold the id of the record to run, from 0 to 31; a tile value
        // of 0x1400 gives (0x1400 >> 10) & 0x1F = 5, so record 5 runs, and 0 means the tile holds
        // nothing.
        byte kind = (byte)(GameView.map.tiles[index] >> 0xA & 0x1F);
        // The counter goes up before any check, so ignored and empty searches are counted too.
        searchCount++;

        if (kind != 0)
        {
            // While a chain is already running, a new find is dropped, so only one script at a
            // time uses the shared operand fields.
            if (GameView.game.eventRunning)
            {
                return;
            }

            // The flag is raised before runScript; in this class only opcode 54 and an empty
            // search lower it again.
            GameView.game.eventRunning = true;
            // Stored for the whole chain, because opcode 54 may read it in a later record of the
            // same chain.
            manualSearch = manual;
            runScript(kind, screen);
        }
        else
        {
            // Only a manual search reports an empty tile, using state 107 and a "nothing found"
            // text; an automatic search ends without a message.
            if (manual)
            {
                GameView.game.selectedIndex = 0;
                GameView.game.resultText = "什么也没有发现。";
                GameView.game.state = 107;
            }

            // An empty tile also ends any chain state, by clearing both replayPending and
            // eventRunning.
            replayPending = false;
            GameView.game.eventRunning = false;
        }
    }

    /**
     * Goes on with the nextRecord byte of the most recently read record, on the screen stored by
     * the last runScript call; a next id of 0 sets that screen's state to 0.
     */
    public final void runCurrent()
    {
        runScript(nextRecord, screen);
    }

    // Interprets one event script record
    public final void runScript(int recordId, Screen target)
    {
        // Record id 0 marks the end of a chain: the target screen goes to state 0 and nothing is
        // loaded.
        if (recordId == 0)
        {
            target.state = 0;
            return;
        }

        // Stored before loading, so that runCurrent, called from inside an opcode, keeps the same
        // target screen.
        screen = target;
        byte[] data;
        // A record that cannot be found ends the chain the same way id 0 does.
        if ((data = loadRecord(recordId)) == null)
        {
            target.state = 0;
            return;
        }

        ByteArrayInputStream input = new ByteArrayInputStream(data);
        DataInputStream stream = new DataInputStream(input);
        try
        {
            // Every record begins with an opcode byte and then a next-record byte; the operands
            // that follow depend on the opcode.
            opcode = stream.readByte();

            // Opcode 54 is tested before the next-record byte is read. It always clears
            // eventRunning, and when the search was not manual it ends the chain right here.
            if (opcode == 54)
            {
                GameView.game.eventRunning = false;
                if (!manualSearch)
                {
                    target.state = 0;
                    return;
                }
            }

            // Read as a signed byte, like every branch target, so the record ids a script can name
            // run from -128 to 127.
            nextRecord = stream.readByte();

            switch (opcode)
            {
                // Opcode 1 operands are a byte and a short, copied to scriptByte and scriptShort
                // before state 93 opens.
                case 1:
                    replayPending = false;
                    GameView.players[0].stopAction();
                    GameView.game.lastStatus = 0;
                    GameView.game.scriptByte = stream.readByte();
                    GameView.game.scriptShort = stream.readShort();
                    GameView.game.state = 93;
                    break;
                case 2:
                    // For a player named "---" this opcode does nothing at all; even stopAction is
                    // skipped.
                    if (GameView.players[0].name.equals("---"))
                    {
                        break;
                    }

                    GameView.players[0].stopAction();
                    GameView.game.lastStatus = 0;
                    // The opcode has no operands; the leader check alone chooses between state -31
                    // and state -32.
                    if (GameView.players[0].isLeader)
                    {
                        GameView.game.state = -31;
                        break;
                    }

                    GameView.game.state = -32;
                    break;
                case 3:
                {
                    GameView.players[0].stopAction();

                    byte mode;
                    // The mode byte picks the menu: 0 opens a shop, 1 a learn list and 2 a skill
                    // refresh. The three tests are separate ifs, so any other mode only stops the
                    // player's action.
                    mode = stream.readByte();
                    if (mode == 0)
                    {
                        menuTitle = stream.readUTF();
                        byte count = stream.readByte();
                        String list = stream.readUTF();
                        // from holds the index of the previous separator; it starts at -1 so that
                        // the first entry begins at index 0.
                        short from = -1;
                        int idx = 0;

                        GameView.game.shopGoods = new short[count];
                        // The list holds count entries split by "*". With count 3 and "12*7*30",
                        // the first end is 2 and gives "12", the next is 4 and gives "7", and then
                        // no "*" is left, so end is the length 7 and gives "30". count must not
                        // exceed the number of entries, since a later substring would then start
                        // past the end of the string and throw.
                        for (int k = 0; k < count; k++)
                        {
                            short end;
                            if ((end = (short)list.indexOf("*", from + 1)) == -1)
                            {
                                end = (short)list.length();
                            }

                            GameView.game.shopGoods[k] = Short.parseShort(list.substring(from + 1, end));
                            from = end;
                        }

                        GameView.game.selectedIndex = 0;
                        GameView.game.selectionIndex = 0;
                        // Shop menu labels for buy, sell and cancel.
                        GameView.game.menuLabels = new String[]
                        {
                            "买", "卖", "取消"
                        };

                        // Modes 0 and 1 set the state of the target screen, not
                        // GameView.game.state.
                        target.state = 94;
                    }

                    if (mode == 1)
                    {
                        menuTitle = stream.readUTF();
                        byte count = stream.readByte();
                        String list = stream.readUTF();
                        // There is one learn list per pet, with a second list only when players[1]
                        // has a partner. Each list keeps just the listed entries that pet does not
                        // yet have as a trait.
                        GameView.game.learnLists = new Vector[GameView.players[1].isActive ? 2 : 1];

                        for (int pi = 0; pi < GameView.game.learnLists.length; pi++)
                        {
                            GameView.game.learnLists[pi] = new Vector();
                            // from is reset for each pet because the same list is parsed once more
                            // for every pet.
                            short from = -1;
                            for (int k = 0; k < count; k++)
                            {
                                short end;
                                if ((end = (short)list.indexOf("*", from + 1)) == -1)
                                {
                                    end = (short)list.length();
                                }

                                String entry;
                                (entry = list.substring(from + 1, end)).equals("34");
                                // Every entry must parse as a byte, because it is tested as a
                                // trait id with hasFlag.
                                if (!GameView.players[pi].hasFlag(Byte.parseByte(entry)))
                                {
                                    GameView.game.learnLists[pi].addElement(entry);
                                }

                                from = end;
                            }
                        }

                        GameView.game.selectedIndex = 0;
                        GameView.game.selectionIndex = 0;
                        // Learn menu labels for learn and cancel.
                        GameView.game.menuLabels = new String[]
                        {
                            "学习", "取消"
                        };
                        target.state = 101;
                    }

                    if (mode == 2)
                    {
                        // Mode 2 reads its title only to move the stream past it.
                        stream.readUTF();
                        byte count = stream.readByte();
                        GameView.game.skillIds = new byte[count];
                        String list = stream.readUTF();
                        short from = -1;
                        for (int k = 0; k < count; k++)
                        {
                            short end;
                            if ((end = (short) list.indexOf("*", from + 1)) == -1)
                            {
                                end = (short) list.length();
                            }

                            String entry = list.substring(from + 1, end);
                            GameView.game.skillIds[k] = Byte.parseByte(entry);
                            from = end;
                        }

                        // Mode 2 opens no state; skillIds is filled completely before
                        // refreshSkills runs.
                        GameView.game.refreshSkills();
                    }
                    break;
                }
                case 4:
                    GameView.players[0].stopAction();

                    // Sub-mode 0 opens state 36 and sub-mode 2 opens state 40 on the target
                    // screen; any other value only stops the player's action.
                    switch (stream.readByte())
                    {
                        case 0:
                            GameView.game.lastStatus = 0;
                            target.state = 36;
                            break;
                        case 2:
                            GameView.game.selectedIndex = 0;
                            GameView.game.lastStatus = 0;
                            target.state = 40;
                            break;
                    }

                    break;
                // The record's text goes to GameView.game.message, and the message state 43 opens
                // with selectedIndex at 0.
                case 5:
                    GameView.players[0].stopAction();
                    GameView.game.selectedIndex = 0;
                    GameView.game.message = stream.readUTF();
                    GameView.game.state = 43;
                    break;
                case 6:
                {
                    GameView.players[0].stopAction();
                    // Layout: a short event id followed by six argument bytes, all read before the
                    // event is triggered.
                    short eventId = stream.readShort();
                    eventArgFirst = stream.readByte();
                    eventArgSecond = stream.readByte();
                    eventArgThird = stream.readByte();
                    eventArgFourth = stream.readByte();
                    eventArgFifth = stream.readByte();
                    eventArgSixth = stream.readByte();
                    view.questBook.triggerEvent(eventId);
                    break;
                }
                case 7:
                    GameView.players[0].stopAction();
                    equipSlot = stream.readByte();
                    equipMode = stream.readByte();
                    // The stored value is the scaled form of the record's short, not the raw
                    // short.
                    scaledValue = GameView.scaleUp(stream.readShort());
                    GameView.players[0].equipSlot = equipSlot;
                    GameView.game.state = 57;
                    break;
                case 8:
                    replayPending = false;
                    GameView.players[0].stopAction();
                    slotType = stream.readByte();
                    // slotValue stays in this object only; players[0] receives slotType and is
                    // recalculated before state 59.
                    slotValue = stream.readShort();
                    GameView.players[0].slotType = slotType;
                    GameView.players[0].recalc();
                    GameView.game.state = 59;
                    break;
                case 9:
                    GameView.players[0].stopAction();
                    // Layout: enemy index, sequence, a short amount that gets scaled, then option
                    // and effect bytes.
                    enemyIndex = stream.readByte();
                    enemyFrame = stream.readByte();
                    enemyAmount = GameView.scaleUp(stream.readShort());
                    enemyOption = stream.readByte();
                    enemyEffect = stream.readByte();
                    // enemyIndex must be at least 1, because index 0 would select element -1 of
                    // enemyConfigs.
                    enemy = GameView.game.enemyConfigs[enemyIndex - 1];
                    // The enemy's previous sequence is kept in savedFrame so the state that follows
                    // can restore it. Enemy indices in records start at 1.
                    savedFrame = enemy.sequence;
                    enemy.sequence = enemyFrame;
                    // The enemy's animation restarts at frame 0 of the new sequence, using the
                    // enemy's own frame state.
                    view.animations[enemy.animIndex].reset(enemy.sequence, 0, enemy.frameState);
                    GameView.game.state = 62;
                    break;
                case 10: // start a battle
                {
                    replayPending = false;
                    GameView.players[0].stopAction();
                    // The Actor is created first but filled only after every operand has been read
                    // and the team checks have passed, so a refused team battle adds nothing.
                    Actor actor = new Actor();
                    // Operands in record order: id, unit kind, a text, side, level, rank, max HP,
                    // max MP, bones, monster rank, power, spirit, element, defense, species, three
                    // stat bytes, an option byte and a closing text.
                    spawnId = stream.readShort();
                    unitKind = stream.readByte();
                    message = stream.readUTF();
                    byte side = stream.readByte();
                    spawnLevel = stream.readShort();
                    spawnRank = stream.readShort();
                    spawnMaxHp = stream.readShort();
                    spawnMaxMp = stream.readShort();
                    spawnBones = stream.readShort();
                    spawnMonsterRank = stream.readByte();
                    spawnPower = stream.readShort();
                    spawnSpirit = stream.readShort();
                    spawnElement = stream.readByte();
                    spawnDefense = stream.readByte();
                    spawnSpecies = stream.readByte();
                    spawnExtra = 0;
                    byte statA = stream.readByte();
                    byte statB = stream.readByte();
                    byte statC = stream.readByte();
                    spawnOption = stream.readByte();
                    spawnText = stream.readUTF();
                    // spawn's skillRate and baseLuck both take the unit kind read above. spawnExtra is
                    // always 0, not read from the record.
                    byte kindA = unitKind;
                    byte kindB = unitKind;

                    // A negative side means a team battle. players[0] must be in a team, and every
                    // entry of partyMembers must equal currentMap; if either check fails, state
                    // -19 shows a status message and the battle does not start.
                    if (side < 0)
                    {
                        if (!GameView.players[0].inTeam)
                        {
                            GameView.game.selectedIndex = 0;
                            GameView.game.menuCursor = 0;
                            GameView.game.statusMessage = "\u4F60\u9700\u8981\u7EC4\u961F\uFF0C\u548C\u961F\u53CB\u4E00\u8D77\u6765\u6218\u6597.";
                            GameView.game.state = -19;
                            // The return still runs the finally block below, so the streams are
                            // closed.
                            return;
                        }

                        boolean allMatch = true;
                        // Every member is checked and the loop does not stop early; an empty
                        // partyMembers leaves allMatch true.
                        for (byte cur = 0; cur < GameView.game.partyMembers.length; cur++)
                        {
                            if (GameView.game.partyMembers[cur] != GameView.game.currentMap)
                            {
                                allMatch = false;
                            }
                        }

                        if (!allMatch)
                        {
                            GameView.game.selectedIndex = 0;
                            GameView.game.menuCursor = 0;
                            GameView.game.statusMessage = "\u6240\u6709\u961F\u53CB\u5230\u9F50\u540E\u624D\u80FD\u5F00\u59CB\u6218\u6597.";
                            GameView.game.state = -19;
                            return;
                        }
                    }

                    // The monster animation of map currentMap is loaded once, into slot 2 (currentMap
                    // 3 gives "/monster3.dat" and "/monster3.yy"). A load failure is swallowed,
                    // and the battle still starts.
                    if (view.animations[2] == null)
                    {
                        try
                        {
                            view.animations[2] = new AnimationPlayer(view);
                            view.animations[2].load(new DataInputStream(new ByteArrayInputStream(GameView.game.loadResource(new StringBuffer().append("/monster").append(GameView.game.currentMap).append(".dat").toString()))));
                            GameView.game.monsterYy = (short)GameView.game.loadImage(new StringBuffer().append("/monster").append(GameView.game.currentMap).append(".yy").toString());
                        }
                        catch (Exception exception)
                        {
                        }
                    }

                    // battleStarting is raised before spawn and addActor run; the fixed bytes
                    // between the record values are passed to spawn as they stand.
                    GameView.game.battleStarting = true;
                    actor.spawn(message, spawnLevel, spawnMaxHp, spawnBones, (byte)8, spawnMonsterRank, spawnMaxMp, spawnRank, spawnPower, spawnSpirit, spawnElement, spawnDefense, spawnSpecies, spawnExtra, (byte)30, statA, statB, statC, (byte)20, (byte)30, kindA, kindB);
                    actor.scripted = 1;
                    // Whatever health spawn set is multiplied by 100, and a team battle multiplies
                    // it by 100 again, so a value of 50 becomes 5000 in a solo fight and 500000 in
                    // a team fight.
                    actor.health *= 100;
                    actor.maxHealth *= 100;

                    if (side < 0)
                    {
                        actor.health *= 100;
                        actor.maxHealth *= 100;
                    }

                    GameView.game.addActor(actor, true, side < 0);
                    break;
                }
                case 11:
                    replayPending = true;
                    GameView.players[0].stopAction();
                    petFrame = stream.readByte();
                    waitFrames = stream.readByte();
                    // frameState[1] is saved before reset overwrites the frame state of
                    // players[0].
                    savedOffset = GameView.players[0].frameState[1];
                    view.animations[GameView.players[0].slot].reset(petFrame, 0, GameView.players[0].frameState);

                    // A positive wait opens state 60 with waitCounter at 0; a wait of 0 or a
                    // negative byte goes on at once with the next record.
                    if (waitFrames > 0)
                    {
                        waitCounter = 0;
                        GameView.game.state = 60;
                    }
                    else
                    {
                        runCurrent();
                    }

                    break;
                case 12:
                    GameView.players[0].stopAction();
                    // Works like opcode 9, but takes a wait byte instead of an amount, option and
                    // effect; the enemy's current sequence is saved first.
                    enemyIndex = stream.readByte();
                    enemyFrame = stream.readByte();
                    enemyWaitFrames = stream.readByte();
                    enemy = GameView.game.enemyConfigs[enemyIndex - 1];
                    savedFrame = enemy.sequence;
                    enemy.sequence = enemyFrame;
                    view.animations[enemy.animIndex].reset(enemy.sequence, 0, enemy.frameState);

                    // A positive wait opens state 61 with enemyWaitCounter at 0; any other value
                    // goes on at once with the next record.
                    if (enemyWaitFrames > 0)
                    {
                        enemyWaitCounter = 0;
                        GameView.game.state = 61;
                    }
                    else
                    {
                        runCurrent();
                    }

                    break;
                case 13:
                {
                    GameView.players[0].stopAction();
                    // After the prompt text there are always exactly two choices, each made of a
                    // text and a key byte.
                    textArray = new String[2];
                    textKeys = new byte[2];
                    text = stream.readUTF();
                    byte idx = 0;

                    for (; idx < 2; idx++)
                    {
                        textArray[idx] = stream.readUTF();
                        textKeys[idx] = stream.readByte();
                    }

                    GameView.game.selectedIndex = 0;
                    choiceCursor = 0;
                    GameView.game.state = 58;
                    break;
                }
                case 14:
                    questId = stream.readShort();
                    // Abandons the quest and opens state 76; the next record is not run from here.
                    view.questBook.abandonEvent(questId);
                    GameView.game.menuCursor = 0;
                    GameView.game.state = 76;
                    break;
                case 15:
                    questId = stream.readShort();
                    doneBranch = stream.readByte();
                    elseBranch = stream.readByte();

                    // Two branch bytes follow the quest id. runScript runs the chosen record, and
                    // this record's own next-record byte is not followed.
                    if (view.questBook.isDone(questId))
                    {
                        runScript(doneBranch, target);
                    }
                    else
                    {
                        runScript(elseBranch, target);
                    }

                    break;
                case 16:
                    questId = stream.readShort();
                    activeBranch = stream.readByte();
                    elseBranch = stream.readByte();

                    if (view.questBook.hasActive(questId))
                    {
                        runScript(activeBranch, target);
                    }
                    else
                    {
                        runScript(elseBranch, target);
                    }

                    break;
                case 17:
                    // Layout: an enemy index and a hide flag; the opcode opens no state and goes
                    // straight on to the next record.
                    enemyIndex = stream.readByte();
                    hideFlag = stream.readByte();
                    enemy = GameView.game.enemyConfigs[enemyIndex - 1];
                    // Only a flag of 0 shows the person; any other value hides it.
                    enemy.visible = (hideFlag == 0);
                    runCurrent();
                    break;
                case 18:
                    replayPending = true;
                    GameView.players[0].stopAction();
                    // Layout: pet sequence, slot type, a scaled short, step count and step
                    // parameter; the steps start at index 0 with all of stepCount left, and state
                    // 78 runs them.
                    petFrame = stream.readByte();
                    slotType = stream.readByte();
                    scaledAmount = GameView.scaleUp(stream.readShort());
                    stepCount = stream.readByte();
                    stepParam = stream.readByte();
                    stepIndex = 0;
                    stepsLeft = stepCount;
                    view.animations[GameView.players[0].slot].reset(petFrame, 0, GameView.players[0].frameState);
                    GameView.game.state = 78;
                    break;
                case 19:
                    GameView.players[0].stopAction();
                    enemyIndex = stream.readByte();
                    enemyFrame = stream.readByte();
                    // The operand order differs from opcode 9: option comes before the amount, and
                    // an extra byte follows the effect.
                    enemyOption = stream.readByte();
                    enemyAmount = GameView.scaleUp(stream.readShort());
                    enemyEffect = stream.readByte();
                    enemyExtra = stream.readByte();
                    enemy = GameView.game.enemyConfigs[enemyIndex - 1];
                    savedFrame = enemy.sequence;
                    enemy.sequence = enemyFrame;
                    view.animations[enemy.animIndex].reset(enemy.sequence, 0, enemy.frameState);
                    GameView.game.state = 79;
                    break;
                case 20:
                {
                    questId = stream.readShort();
                    byte action;
                    // Action 1 marks the quest done, action 2 removes the first matching entry
                    // from doneIds, and any other value changes neither.
                    if ((action = stream.readByte()) == 1)
                    {
                        view.questBook.markDone(questId);
                    }
                    else if (action == 2)
                    {
                        for (int idx = 0; idx < view.questBook.doneIds.size(); idx++)
                        {
                            Short entry = (Short)view.questBook.doneIds.elementAt(idx);
                            if (questId == entry.shortValue())
                            {
                                view.questBook.doneIds.removeElementAt(idx);
                                break;
                            }
                        }
                    }

                    // Whatever the action, an active copy of the quest is removed from
                    // activeEvents.
                    if (view.questBook.hasActive(questId))
                    {
                        view.questBook.activeEvents.removeElement(view.questBook.findEvent(questId));
                    }

                    try
                    {
                        // The server gets the quest id and the action as three bytes, a big-endian
                        // short then a byte: quest 300 with action 2 sends 0x01 0x2C 0x02. Any
                        // failure is swallowed and the chain still goes on.
                        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
                        DataOutputStream out;
                        (out = new DataOutputStream(byteStream)).writeShort(questId);
                        out.writeByte(action);
                        out.close();
                        byteStream.close();
                        view.network.post(524, byteStream.toByteArray());
                    }
                    catch (Exception exception)
                    {
                    }

                    runCurrent();
                    break;
                }
                case 21:
                {
                    short left = stream.readShort();
                    short right = stream.readShort();
                    byte ifNone = stream.readByte();
                    byte ifLeft = stream.readByte();
                    byte ifRight = stream.readByte();
                    byte ifBoth = stream.readByte();
                    byte choice = 0;
                    boolean leftDone = view.questBook.isDone(left);
                    boolean rightDone = view.questBook.isDone(right);

                    // Truth table for the two quests: neither done takes the first target, only
                    // the second done takes the second target, only the first done takes the
                    // third, and both done take the fourth.
                    if (!leftDone && !rightDone)
                    {
                        choice = ifNone;
                    }
                    else if (!leftDone && rightDone)
                    {
                        choice = ifLeft;
                    }
                    else if (leftDone && !rightDone)
                    {
                        choice = ifRight;
                    }
                    else if (leftDone && rightDone)
                    {
                        choice = ifBoth;
                    }

                    runScript(choice, target);
                    break;
                }
                case 22:
                {
                    itemKey = stream.readShort();
                    successBranch = stream.readByte();
                    failBranch = stream.readByte();
                    // loadItemData runs before canAddItem is tested and before Unit.itemName is
                    // read for the message line.
                    GameView.players[0].loadItemData(itemKey);

                    // Both outcomes queue a message line. With a full bag the item is not added,
                    // the line notes that it was discarded, and the fail record runs.
                    if (!GameView.players[0].canAddItem(itemKey, 1))
                    {
                        String line = new StringBuffer().append("获得 ").append(Unit.itemName).append("\u30001个。(您的背包已满,该物品已舍弃。)").toString();
                        // The queue is only appended to while its own lock is held.
                        synchronized (GameView.game.messageQueue)
                        {
                            GameView.game.messageQueue.addElement(line);
                        }

                        runScript(failBranch, target);
                    }
                    else
                    {
                        String line = new StringBuffer().append("获得 ").append(Unit.itemName).append("\u30001个。").toString();
                        Unit.addToBag(itemKey);
                        synchronized (GameView.game.messageQueue)
                        {
                            GameView.game.messageQueue.addElement(line);
                        }

                        runScript(successBranch, target);
                    }

                    break;
                }
                case 23:
                {
                    short cost = stream.readShort();
                    byte failIdx = stream.readByte();

                    // The check and the payment happen together; only a failed check runs the fail
                    // record, and a paid one opens state 37 without running the next record here.
                    if (GameView.players[0].money >= cost)
                    {
                        GameView.players[0].money -= cost;

                        // Paying resets the first screenWidth curtain pixels and the curtain height
                        // before state 37 shows.
                        for (int idx = 0; idx < GameView.screenWidth; idx++)
                        {
                            GameView.game.curtainPixels[idx] = 0x11000000;
                        }

                        GameView.game.curtainHeight = 0;
                        GameView.game.state = 37;
                    }
                    else
                    {
                        runScript(failIdx, target);
                    }

                    break;
                }
                case 24:
                {
                    // The value is a single signed byte, so it ranges from -128 to 127. With a
                    // value of 10, level 8 takes ifGreater, level 10 takes ifEqual and level 12
                    // takes ifLess.
                    short value = stream.readByte();
                    byte ifGreater = stream.readByte();
                    byte ifEqual = stream.readByte();
                    byte ifLess = stream.readByte();

                    if (value > GameView.players[0].level)
                    {
                        runScript(ifGreater, target);
                    }
                    else if (value == GameView.players[0].level)
                    {
                        runScript(ifEqual, target);
                    }
                    else
                    {
                        runScript(ifLess, target);
                    }

                    break;
                }
                case 25:
                {
                    itemKey = stream.readShort();
                    byte count = stream.readByte();
                    byte ifOk = stream.readByte();
                    byte ifFail = stream.readByte();

                    // The item must be in the bag at least count times; then it is removed count
                    // times, one call each, before ifOk runs.
                    if (!Unit.inBag(itemKey))
                    {
                        runScript(ifFail, target);
                    }
                    else if (GameView.players[0].countInBag(itemKey) >= count)
                    {
                        for (int idx = 0; idx < count; idx++)
                        {
                            Unit.removeFromBag(itemKey);
                        }

                        runScript(ifOk, target);
                    }
                    else
                    {
                        runScript(ifFail, target);
                    }

                    break;
                }
                case 26:
                    questId = stream.readShort();
                    // slotIndex is written on view.scriptPlayer; then the quest is completed and
                    // state 77 opens.
                    view.scriptPlayer.slotIndex = stream.readByte();
                    view.questBook.completeEvent(questId);
                    GameView.game.menuCursor = 0;
                    GameView.game.state = 77;
                    break;
                case 27:
                {
                    questId = stream.readShort();
                    byte ifYes = stream.readByte();
                    byte ifNo = stream.readByte();
                    ResourceHeader header;

                    // A quest that is not active counts as no, just like one whose goal is not yet
                    // reached.
                    if ((header = view.questBook.findEvent(questId)) == null)
                    {
                        runScript(ifNo, target);
                    }
                    else if (view.questBook.isGoalReached(header))
                    {
                        runScript(ifYes, target);
                    }
                    else
                    {
                        runScript(ifNo, target);
                    }

                    break;
                }
                case 28:
                {
                    byte ifYes = stream.readByte();
                    byte ifNo = stream.readByte();

                    // A full bag takes the first target, and a bag with room takes the second.
                    if (Unit.bagFull())
                    {
                        runScript(ifYes, target);
                    }
                    else
                    {
                        runScript(ifNo, target);
                    }

                    break;
                }
                case 29:
                {
                    byte offset = stream.readByte();
                    byte ifNo = stream.readByte();
                    byte ifYes = stream.readByte();

                    // In this record the no-target comes before the yes-target, the reverse of the
                    // neighbouring opcodes. Yes is taken when slotCount plus offset reaches the bag
                    // cap maxSlots.
                    if (Unit.slotCount + offset >= Unit.maxSlots)
                    {
                        runScript(ifYes, target);
                    }
                    else
                    {
                        runScript(ifNo, target);
                    }

                    break;
                }
                case 30:
                {
                    short id = stream.readShort();
                    byte count = stream.readByte();
                    byte ifYes = stream.readByte();
                    byte ifNo = stream.readByte();

                    // Same test as opcode 25, but nothing is removed from the bag.
                    if (!Unit.inBag(id))
                    {
                        runScript(ifNo, target);
                    }
                    else if (GameView.players[0].countInBag(id) >= count)
                    {
                        runScript(ifYes, target);
                    }
                    else
                    {
                        runScript(ifNo, target);
                    }

                    break;
                }
                case 31:
                {
                    short id = stream.readShort();
                    byte ifYes = stream.readByte();
                    byte ifNo = stream.readByte();

                    if (!GameView.players[0].hasSkill(id))
                    {
                        runScript(ifNo, target);
                    }
                    else
                    {
                        runScript(ifYes, target);
                    }

                    break;
                }
                case 32:
                {
                    short cost = stream.readShort();
                    byte ifYes = stream.readByte();
                    byte ifNo = stream.readByte();

                    // Only compares the money; nothing is taken, unlike opcode 23.
                    if (GameView.players[0].money >= cost)
                    {
                        runScript(ifYes, target);
                    }
                    else
                    {
                        runScript(ifNo, target);
                    }

                    break;
                }
                case 33:
                {
                    short skillId = stream.readShort();
                    // Adds the skill and goes on with the next record at once.
                    GameView.players[0].addSkill(skillId);
                    runCurrent();
                    break;
                }
                case 34:
                {
                    short skillId = stream.readShort();
                    // The id read here is passed to removeItemById, then the chain goes on.
                    GameView.players[0].removeItemById(skillId);
                    runCurrent();
                    break;
                }
                case 35:
                {
                    byte slot = stream.readByte();
                    byte ifYes = stream.readByte();
                    byte ifNo = stream.readByte();

                    // Compares the player's slot with the record's byte.
                    if (GameView.players[0].slot == slot)
                    {
                        runScript(ifYes, target);
                    }
                    else
                    {
                        runScript(ifNo, target);
                    }

                    break;
                }
                case 36:
                {
                    short count = stream.readShort();
                    byte ifMore = stream.readByte();
                    byte ifEqual = stream.readByte();
                    byte ifLess = stream.readByte();

                    // A count above the number of active quests takes the first target; with count
                    // 3 and two active quests, ifMore runs.
                    if (count > view.questBook.activeEvents.size())
                    {
                        runScript(ifMore, target);
                    }
                    else if (count == view.questBook.activeEvents.size())
                    {
                        runScript(ifEqual, target);
                    }
                    else
                    {
                        runScript(ifLess, target);
                    }

                    break;
                }
                case 37:
                {
                    short count = stream.readShort();
                    byte ifMore = stream.readByte();
                    byte ifEqual = stream.readByte();
                    byte ifLess = stream.readByte();

                    // Same three-way comparison, made against the number of finished quests in
                    // doneIds.
                    if (count > view.questBook.doneIds.size())
                    {
                        runScript(ifMore, target);
                    }
                    else if (count == view.questBook.doneIds.size())
                    {
                        runScript(ifEqual, target);
                    }
                    else
                    {
                        runScript(ifLess, target);
                    }

                    break;
                }
                case 38:
                {
                    byte ifYes = stream.readByte();
                    byte ifNo = stream.readByte();

                    if (GameView.players[0].isDead)
                    {
                        runScript(ifYes, target);
                    }
                    else
                    {
                        runScript(ifNo, target);
                    }

                    break;
                }
                case 39:
                {
                    short skillId = stream.readShort();
                    // If learnSkill fails, the chain ends with no state change; only a success
                    // moves on to the next record.
                    if (GameView.players[0].learnSkill(skillId))
                    {
                        runCurrent();
                    }
                    break;
                }
                case 40:
                {
                    byte value = stream.readByte();
                    // The byte is passed as the second argument of learnFlag, and the skill data
                    // is reloaded before the chain goes on.
                    GameView.players[0].learnFlag((byte)0, value);
                    view.loadSkillData();
                    runCurrent();
                    break;
                }
                case 41:
                {
                    byte value = stream.readByte();
                    GameView.players[0].setMood(value);
                    runCurrent();
                    break;
                }
                case 42:
                {
                    byte trait = stream.readByte();
                    byte ifYes = stream.readByte();
                    byte ifNo = stream.readByte();

                    if (GameView.players[0].hasFlag(trait))
                    {
                        runScript(ifYes, target);
                    }
                    else
                    {
                        runScript(ifNo, target);
                    }

                    break;
                }
                case 43:
                {
                    byte ifYes = stream.readByte();
                    byte ifNo = stream.readByte();

                    // Opcodes 43, 44 and 45 differ only in the typeIdx they test: 2, 3 and 4.
                    if (GameView.players[0].typeIdx == 2)
                    {
                        runScript(ifYes, target);
                    }
                    else
                    {
                        runScript(ifNo, target);
                    }

                    break;
                }
                case 44:
                {
                    byte ifYes = stream.readByte();
                    byte ifNo = stream.readByte();

                    if (GameView.players[0].typeIdx == 3)
                    {
                        runScript(ifYes, target);
                    }
                    else
                    {
                        runScript(ifNo, target);
                    }

                    break;
                }
                case 45:
                {
                    byte ifYes = stream.readByte();
                    byte ifNo = stream.readByte();

                    if (GameView.players[0].typeIdx == 4)
                    {
                        runScript(ifYes, target);
                    }
                    else
                    {
                        runScript(ifNo, target);
                    }

                    break;
                }
                case 46:
                {
                    // Any operand other than 1 clears the flag.
                    scriptFlag = stream.readByte() == 1;
                    runCurrent();
                    break;
                }
                case 47:
                    GameView.players[0].stopAction();
                    requiredIndex = stream.readByte();

                    // If the player's slot already equals the byte, the opcode only stops the
                    // action; otherwise the game's state is cleared and state 88 opens.
                    if (GameView.players[0].slot == requiredIndex)
                    {
                        break;
                    }

                    GameView.game.leaving = false;
                    GameView.game.forceRefresh = true;
                    GameView.game.hasSave = false;
                    GameView.game.clearState();
                    GameView.game.selectionRow = 0;
                    GameView.game.menuCursor = 0;
                    GameView.game.state = 88;
                    break;
                case 48:
                {
                    byte result = 0;
                    partnerMode = stream.readByte();
                    playerName = stream.readUTF();
                    partnerCheck = 0;

                    if (partnerMode == 1)
                    {
                        // partnerCheck was just set to 0, so these inner checks always pass. Mode
                        // 1 ends (state 0) when players[1] has a partner. Modes 0 and 2 end unless
                        // the partner's name tag equals playerName, in which case the partner is
                        // cleared first. Any other mode, and every non-ending case, opens state
                        // 121.
                        if (partnerCheck == 0)
                        {
                            result = (byte)(!GameView.players[1].isActive ? 0 : 1);
                        }
                    }
                    else if (partnerMode == 0 || partnerMode == 2)
                    {
                        result = 1;

                        if (partnerCheck == 0)
                        {
                            if (GameView.players[1].isActive && GameView.players[1].label.equals(playerName))
                            {
                                GameView.players[1].isActive = false;
                                result = 0;
                            }
                            else
                            {
                                result = 1;
                            }
                        }
                    }

                    // A result of 1 sets the game to state 0; a result of 0 opens state 121 with
                    // confirmed cleared and the cursors at 0.
                    if (result == 1)
                    {
                        GameView.game.state = 0;
                        break;
                    }

                    GameView.game.confirmed = false;
                    GameView.game.resetCursor();
                    GameView.game.state = 121;
                    GameView.game.selectionRow = 0;
                    GameView.game.menuCursor = 0;
                    break;
                }
                case 49:
                {
                    // op 0 uses addPoints or removePoints, op 1 uses addWins or removeWins, and op
                    // 2 uses addExp or spendExp. A negative amount is removed as its absolute
                    // value, and an amount of 0 goes through the remove branch. For op 2 with an
                    // amount of -5, spendExp(5) runs and the message becomes the experience label,
                    // the decrease word and then 5. An op outside 0 to 2 leaves message null and
                    // still opens state 43.
                    byte op = stream.readByte();
                    short amount = stream.readShort();
                    GameView.game.message = null;

                    switch (op)
                    {
                        case 0:
                            GameView.game.message = "荣誉";

                            if (amount > 0)
                            {
                                GameView.players[0].addPoints(amount);
                                GameView.game.message = new StringBuffer().append(GameView.game.message).append("增加").toString();
                            }
                            else
                            {
                                GameView.players[0].removePoints(-amount);
                                GameView.game.message = new StringBuffer().append(GameView.game.message).append("减少").toString();
                            }

                            GameView.game.message = new StringBuffer().append(GameView.game.message).append(Math.abs(amount)).toString();
                            break;
                        case 1:
                            GameView.game.message = "技能点";

                            if (amount > 0)
                            {
                                GameView.players[0].addWins(amount);
                                GameView.game.message = new StringBuffer().append(GameView.game.message).append("增加").toString();
                            }
                            else
                            {
                                GameView.players[0].removeWins(-amount);
                                GameView.game.message = new StringBuffer().append(GameView.game.message).append("减少").toString();
                            }

                            GameView.game.message = new StringBuffer().append(GameView.game.message).append(Math.abs(amount)).toString();
                            break;
                        case 2:
                            GameView.game.message = "经验值";

                            if (amount > 0)
                            {
                                GameView.players[0].addExp(amount);
                                GameView.game.message = new StringBuffer().append(GameView.game.message).append("增加").toString();
                            }
                            else
                            {
                                GameView.players[0].spendExp(-amount);
                                GameView.game.message = new StringBuffer().append(GameView.game.message).append("减少").toString();
                            }

                            GameView.game.message = new StringBuffer().append(GameView.game.message).append(Math.abs(amount)).toString();
                            break;
                    }

                    GameView.game.selectedIndex = 0;
                    GameView.game.state = 43;
                    break;
                }
                case 50:
                {
                    int threshold = stream.readInt();
                    byte ifGreater = stream.readByte();
                    byte ifEqual = stream.readByte();
                    byte ifLess = stream.readByte();

                    // Equality is tested first, then greater; points above the threshold take
                    // ifGreater, and points below it take ifLess.
                    if (GameView.players[0].points == threshold)
                    {
                        runScript(ifEqual, target);
                    }
                    else if (GameView.players[0].points > threshold)
                    {
                        runScript(ifGreater, target);
                    }
                    else
                    {
                        runScript(ifLess, target);
                    }

                    break;
                }
                case 51:
                {
                    // Both units are rebuilt from the record. Each has a type byte that picks an
                    // animation slot, a name, then three shorts and three bytes of stats.
                    GameView.game.unitStats = new int[2][6];
                    GameView.game.unitLimits = new int[2][6];
                    GameView.game.unitAnims = new AnimationPlayer[2];
                    GameView.game.unitNames = new String[2];
                    GameView.game.unitTypes = new byte[2];
                    byte idx = 0;

                    for (; idx < 2; idx++)
                    {
                        GameView.game.unitTypes[idx] = stream.readByte();
                        GameView.game.unitAnims[idx] = view.animations[GameView.game.animationSlot(GameView.game.unitTypes[idx])];
                        GameView.game.unitNames[idx] = stream.readUTF();
                        GameView.game.unitStats[idx][0] = stream.readShort();
                        GameView.game.unitStats[idx][1] = stream.readShort();
                        GameView.game.unitStats[idx][2] = stream.readShort();
                        GameView.game.unitStats[idx][3] = stream.readByte();
                        GameView.game.unitStats[idx][4] = stream.readByte();
                        GameView.game.unitStats[idx][5] = stream.readByte();
                    }

                    // The battle controller is created once and then reused; its four flags are
                    // cleared again before each duel starts.
                    if (view.engine == null)
                    {
                        view.engine = new BattleController(GameView.game);
                    }

                    // Turn counts are reset on pets 0 to 2, so GameView.players must hold at least three
                    // entries.
                    for (idx = 0; idx < 3; idx++)
                    {
                        GameView.players[idx].tempCounter = 0;
                    }

                    view.engine.actionPending = false;
                    view.engine.armed = false;
                    view.engine.subMenuOpen = false;
                    view.engine.hasStolen = false;
                    GameView.game.startDuel();
                    GameView.game.state = 122;
                    break;
                }
                case 52:
                    replayPending = false;
                    GameView.players[0].stopAction();
                    // The byte after the next-record byte is read and dropped; then the same byte
                    // and short as in opcode 1 are stored before askTravel runs.
                    stream.readByte();
                    GameView.game.scriptByte = stream.readByte();
                    GameView.game.scriptShort = stream.readShort();
                    GameView.game.askTravel();
                    break;
                case 53:
                    GameView.players[0].stopAction();
                    GameView.game.cursorPos = 0;
                    GameView.game.state = 125;
                    break;
                case 54:
                    // Reached only when manualSearch is set, because otherwise the earlier test
                    // already returned; the byte after the next-record byte names the record to
                    // run.
                    runScript(stream.readByte(), target);
                    break;
                case 55:
                {
                    byte classType = stream.readByte();
                    byte ifYes = stream.readByte();
                    byte ifNo = stream.readByte();

                    if (GameView.players[0].classType == classType)
                    {
                        runScript(ifYes, target);
                    }
                    else
                    {
                        runScript(ifNo, target);
                    }

                    break;
                }
                default:
                    // An unknown opcode ends the chain without touching any state; the finally
                    // block still closes the streams.
                    return;
            }
        }
        catch (IOException err)
        {
            // A record shorter than its opcode needs ends here with an EOFException; fields and
            // game state changed before the short read keep their new values.
            err.printStackTrace();
        }
        finally
        {
            try
            {
                // These closes run on every path, including the early returns in opcodes 10 and 54
                // and in the default case.
                stream.close();
                input.close();
            }
            catch (IOException err)
            {
                err.printStackTrace();
            }
        }
    }

    public final byte[] loadRecord(int recordId)
    {
        // Records come from the "event" record store when GameView.useRecordStore is set, and from the
        // in-memory array otherwise. Store ids start at 1 while the array starts at 0, so id 5 is
        // records[4] in memory. In the memory path, records must be filled before this runs.
        return GameView.useRecordStore ? readRecord(recordId) : records[recordId - 1];
    }

    public final void clearRecords()
    {
        if (records != null)
        {
            // Every entry is nulled before the array itself is dropped.
            for (int idx = 0; idx < records.length; idx++)
            {
                records[idx] = null;
            }
        }

        records = null;

        try
        {
            // Opening with create first gives deleteRecordStore a store to delete, and the store
            // is closed because an open store cannot be deleted. It is then created again, empty,
            // so that saveRecord, which opens without create, can find it. A fresh store numbers
            // its records from 1, which matches the ids loadRecord expects.
            RecordStore.openRecordStore("event", true).closeRecordStore();
            RecordStore.deleteRecordStore("event");
            RecordStore.openRecordStore("event", true).closeRecordStore();
        }
        catch (Exception err)
        {
            err.printStackTrace();
        }
    }

    // Adds a record to the event record store
    public static void saveRecord(byte[] data)
    {
        // A null record is skipped, so it takes no record id.
        if (data == null)
        {
            return;
        }

        try
        {
            // Opened without create, so clearRecords must already have made the store; otherwise
            // the exception is printed and the record is lost. addRecord hands out ids in save
            // order, so after a clear the nth saved record becomes id n.
            RecordStore store = RecordStore.openRecordStore("event", false);
            try
            {
                store.addRecord(data, 0, data.length);
            }
            finally
            {
                store.closeRecordStore();
            }
        }
        catch (Exception err)
        {
            err.printStackTrace();
        }
    }

    // Reads a record from the event record store
    private static byte[] readRecord(int recordId)
    {
        byte[] data = null;

        try
        {
            RecordStore store = RecordStore.openRecordStore("event", false);
            try
            {
                // getRecord throws for an unknown id; the catch turns that into a null return, and
                // runScript treats null as the end of the chain.
                data = store.getRecord(recordId);
            }
            finally
            {
                store.closeRecordStore();
            }
        }
        catch (Exception err)
        {
            err.printStackTrace();
        }

        return data;
    }
}
