import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

final class GameView extends GameCanvas implements GameCallback {
	static int screenWidth;
	static short baseScore;
	static short[] valueTable;
	static boolean isRunning = true;
	static boolean isLoggedIn = false;
	static boolean isPaused = false;
	static String pendingText;
	static byte frameDelay = 10;
	static String updateUrl = "http://pd.example:8888/GAME/K700/Game_K700.jad";
	byte volumeLevel = 2;
	boolean isMenuOpen = false;
	byte mode = 1;
	boolean vibrate = false;
	boolean soundEnabled = false;
	public byte cursorFrames = 10;
	public byte layoutMode = 0;
	byte keyLayout = 0;
	byte colorScheme = 0;
	boolean showHints = true;
	boolean showHelp = true;
	public Screen activeMenu = null;
	public short lastTick;
	public static Unit[] players;
	public int frameCounter = 0;
	int animTimer;
	static GameState game;
	Md5 effects = null;
	EventScriptPlayer resources = null;
	public short[][] mapGrid = (short[][]) null;

	// Key handling for the stat point allocation screens (20/21 and 40/41).
	public static void handleKey(int key) {
		switch (game.state) {
		default:
			break;
		case 20: // '\024'
			switch (key) {
			// In the 20 and 40 screens the select key opens digit editing at the ones place.
			case -5:
				game.state = 21;
				game.digitIndex = 0;
				break;

			case -6:
				// Points are applied only once every point is spent; the state then returns to 5.
				if (game.pointsLeft == 0) {
					players[0].beginStatChange();
					players[0].strength += game.statPoints[0];
					players[0].vitality += game.statPoints[1];
					players[0].applyStats();
					game.state = 5;
				}
				break;
				
            case -1:
            	game.selectedRow = game.selectedRow == 0?1:0;
            	break;
            
            case -2:
            	game.selectedRow = game.selectedRow == 0?1:0;
            	break;
            }
			break;
			
		case 21: // '\025'
			switch (key) {
			case -3:
				// digitIndex stays in 0..3, so a step is 1, 10, 100 or 1000.
				if (game.digitIndex < 3) {
					game.digitIndex++;
				}				
				break;

			case -4:
				if (game.digitIndex > 0) {
					game.digitIndex--;
				}
				break;

			case -5:
			case -6:	
			case -7:
				game.state = 20; 
				break;

            case -1:
            	if (game.selectedRow == 0)
            	{
            		int step = 1;
    				for(int n = 0; n < game.digitIndex; n++)
    					step *= 10;

    				// The check is against the point cost of the step. For example, digitIndex 2
    				// on vitality costs 500 and adds 100.
    				if(game.pointsLeft >= step) {
    					game.statPoints[0] += step;
    				}
            	}
            	else
            	{
        			int cost = 5;
    				for(int n = 0; n < game.digitIndex; n++)
    					cost *= 10;

    				if(game.pointsLeft >= cost)
    					game.statPoints[1] += cost / 5;
            	}
            	// pointsLeft is always recomputed from the totals rather than adjusted, so a
            	// rejected step leaves it unchanged.
            	game.pointsLeft = game.totalPoints - game.statPoints[0] - game.statPoints[1] * 5;
            	break;
            	
            case -2:
            	if (game.selectedRow == 0)
            	{
            		int step = 1;
    				for(int n = 0; n < game.digitIndex; n++)
    					step *= 10;

    				// A decrease removes whole stat points. Recomputing pointsLeft refunds them at
    				// that stat's cost.
    				if(game.statPoints[0] >= step)
    					game.statPoints[0] -= step;
            	}
            	else
            	{
        			int step = 1;
    				for(int n = 0; n < game.digitIndex; n++)
    					step *= 10;

    				if(game.statPoints[1] >= step) {
    					game.statPoints[1] -= step;
    				}
        		}
            	game.pointsLeft = game.totalPoints - game.statPoints[0] - game.statPoints[1] * 5;
            	
            	break;
            }
			break;

		case 40: // '('
			switch (key) {
			case -5:
				game.state = 41;
				game.digitIndex = 0;
				break;

			case -6:
				if (game.pointsLeft == 0) {
					players[1].beginStatChange();
					players[1].strength += game.statPoints[0];
					players[1].vitality += game.statPoints[1];
					players[1].agility += game.statPoints[2];
					players[1].intellect += game.statPoints[3];
					players[1].spirit += game.statPoints[4];
					players[1].luck += game.statPoints[5];
					players[1].applyStats();
					game.state = 5;
				}
				break;
				
            case -1:
            	// Only three rows show. topRow is kept within selectedRow-2..selectedRow so the
            	// cursor stays visible.
            	if (game.selectedRow > 0) {
            		game.selectedRow--;
            	}
            	if (game.topRow > game.selectedRow) {
            		game.topRow = game.selectedRow;
            	}
            	break;
            case -2:
            	if (game.selectedRow < 5) {
            		game.selectedRow++;
            	}
            	if (game.topRow < game.selectedRow - 2) {
            		game.topRow = game.selectedRow - 2;
            	}
            	break;
            }
			break;
			
		case 41: // ')'
			switch (key) {
			case -3:
				if (game.digitIndex < 3) {
					game.digitIndex++;
				}
				return;

			case -4:
				if (game.digitIndex > 0) {
					game.digitIndex--;
				}
				return;

			case -5:
			case -6:
			case -7:
				game.state = 40; //'('
				break;

            case -1:
				switch (game.selectedRow) 
				{
				// '\0'
				case 0:
					int unitCost = 1;

					for (int n = 0; n < game.digitIndex; n++)
						unitCost *= 10;

					if (game.pointsLeft >= unitCost)
						game.statPoints[0] += unitCost;
					break;

				// '\001'
				case 1:
					int vitalityCost = 5;

					for (int n = 0; n < game.digitIndex; n++)
						vitalityCost *= 10;

					if (game.pointsLeft >= vitalityCost)
						game.statPoints[1] += vitalityCost / 5;
					break;

				// '\002'
				case 2: 
				case 3:
				case 4:
					int statCost = 4;

					for (int n = 0; n < game.digitIndex; n++)
						statCost *= 10;

					if (game.pointsLeft >= statCost)
						game.statPoints[game.selectedRow] += statCost / 4;
					break;

				// '\005'
				case 5:
					// For example, digitIndex 1 on luck costs 60 and adds 10 luck.
					int luckCost = 6;

					for (int n = 0; n < game.digitIndex; n++)
						luckCost *= 10;

					if (game.pointsLeft >= luckCost)
						game.statPoints[5] += luckCost / 6;
					break;

				}
				// These weights must match the per-row costs above, or pointsLeft drifts from what
				// was charged.
				game.pointsLeft = (game.totalPoints - game.statPoints[0] - game.statPoints[1] * 5 - game.statPoints[2] * 4 - game.statPoints[3] * 4 - game.statPoints[4] * 4 - game.statPoints[5] * 6);
				return;
				
            case -2:
            	int step = 1;
				for(int n = 0; n < game.digitIndex; n++)
					step *= 10;

				if(game.statPoints[game.selectedRow] >= step)
					game.statPoints[game.selectedRow] -= step;
				game.pointsLeft = (game.totalPoints - game.statPoints[0] - game.statPoints[1] * 5 - game.statPoints[2] * 4 - game.statPoints[3] * 4 - game.statPoints[4] * 4 - game.statPoints[5] * 6);
            	return;
            }
			break;
		}
	}

	public final void resetOptions() {
		volumeLevel = 2;
		isMenuOpen = false;
		soundEnabled = true;
		vibrate = false;
		cursorFrames = 10;
		// The default layout depends on isRunning at the time of the reset.
		layoutMode = (byte) ((!isRunning) ? 0 : 2);
		keyLayout = 0;
		colorScheme = 0;
		showHints = true;
		showHelp = true;
	}

	public final void loadOptions() {
		RecordStore option = null;
		DataInputStream dis = null;
		try {
			option = RecordStore.openRecordStore("OPTION3", true);
			byte data[] = option.getRecord(1);
			ByteArrayInput bis = new ByteArrayInput(data);
			dis = new DataInputStream(bis);
			// The read order must match saveOptions exactly.
			mode = dis.readByte();
			volumeLevel = dis.readByte();
			isMenuOpen = dis.readBoolean();
			vibrate = dis.readBoolean();
			soundEnabled = dis.readBoolean();
			cursorFrames = dis.readByte();
			layoutMode = dis.readByte();
			keyLayout = dis.readByte();
			colorScheme = dis.readByte();
			showHints = dis.readBoolean();
			showHelp = dis.readBoolean();
			dis.close();
			bis.close();
			option.closeRecordStore();
		} catch (Exception e) {
			// Any failure, including a missing record on first run, falls back to defaults.
			// resetOptions does not touch mode.
			resetOptions();
		}
	}

	public final void saveOptions() {
		RecordStore rs = null;
		DataOutputStream dos = null;
		try {
			rs = RecordStore.openRecordStore("OPTION3", true);
			ByteBufferStream baos = new ByteBufferStream();
			dos = new DataOutputStream(baos);
			dos.writeByte(mode);
			dos.writeByte(volumeLevel);
			dos.writeBoolean(isMenuOpen);
			dos.writeBoolean(vibrate);
			dos.writeBoolean(soundEnabled);
			dos.writeByte(cursorFrames);
			dos.writeByte(layoutMode);
			dos.writeByte(keyLayout);
			dos.writeByte(colorScheme);
			dos.writeBoolean(showHints);
			dos.writeBoolean(showHelp);
			dos.close();
			baos.close();
			byte data[] = baos.toByteArray();
			// The store holds one record. The first addRecord in a new store gets id 1, which is
			// the id loadOptions reads.
			if (rs.getNumRecords() == 0)
				rs.addRecord(data, 0, data.length);
			else
				rs.setRecord(1, data, 0, data.length);
			if (rs != null)
				rs.closeRecordStore();
		} catch (Exception e) {
		}
	}

	private void clearResources() {
		// An empty table goes with the deleted stores, so no id can point at a removed record.
		mapGrid = new short[0][2];
		try {
			RecordStore.deleteRecordStore("RESLIST");
			RecordStore.deleteRecordStore("RES");
		} catch (Exception ignored) {
		}
	}

	public final void loadResourceTable() {
		DataInputStream dis = null;
		RecordStore rs = null;
		ByteArrayInput bais = null;
		try {
			rs = RecordStore.openRecordStore("RESLIST", false);
			byte[] data = rs.getRecord(1);
			bais = new ByteArrayInput(data);
			dis = new DataInputStream(bais);
			// The layout is a short, then a long, then a short count, then that many (index,
			// value) short pairs.
			short gameVersion = dis.readShort();
			long gameTime = dis.readLong();
			// a table written by another version is dropped
			if (lastTick != gameVersion || gameTime != frameDelay) {
				dis.close();
				bais.close();
				rs.closeRecordStore();
				clearResources();
				return;
			}
			short len = dis.readShort();
			mapGrid = new short[len][2];
			for (int i = 0; i < len; i++) {
				mapGrid[i][0] = dis.readShort();
				mapGrid[i][1] = dis.readShort();
			}
			dis.close();
			bais.close();
			rs.closeRecordStore();
		} catch (Exception e) {
			// A missing or unreadable table drops both stores.
			clearResources();
			return;
		}
	}

	private void saveResourceTable() {
		DataOutputStream dos = null;
		ByteBufferStream baos = null;
		RecordStore rs = null;
		try {
			baos = new ByteBufferStream();
			dos = new DataOutputStream(baos);
			dos.writeShort(lastTick);
			dos.writeLong(frameDelay);
			dos.writeShort(mapGrid.length);
			for (int i = 0; i < mapGrid.length; i++) {
				dos.writeShort(mapGrid[i][0]);
				dos.writeShort(mapGrid[i][1]);
			}
			dos.close();
			baos.close();
			byte[] data = baos.toByteArray();
			rs = RecordStore.openRecordStore("RESLIST", true);
			if (rs.getNumRecords() == 0)
				rs.addRecord(data, 0, data.length);
			else
				rs.setRecord(1, data, 0, data.length);
			rs.closeRecordStore();
			return;
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * This maps value to index. Every entry with a matching value is updated, and a new entry is
	 * appended only if none matched. Each call rewrites the stored table.
	 */
	public final void setResourceEntry(short index, short value) {
		boolean flag = false;
		for (int i = 0; i < mapGrid.length; i++)
			if (mapGrid[i][1] == value) {
				mapGrid[i][0] = index;
				flag = true;
			}

		if (!flag) {
			short[][] table = new short[mapGrid.length + 1][2];
			for (int j = 0; j < mapGrid.length; j++) {
				table[j][0] = mapGrid[j][0];
				table[j][1] = mapGrid[j][1];
			}

			table[table.length - 1][0] = index;
			table[table.length - 1][1] = value;
			mapGrid = table;
		}
		saveResourceTable();
	}

	public final short findResourceId(short value) {
		for (int i = 0; i < mapGrid.length; i++) {
			if (mapGrid[i][1] == value)
				return mapGrid[i][0];
		}
		// -1 means the value has no entry. Otherwise the first match wins.
		return -1;
	}

	public static short addResourceData(byte[] data) {
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore("RES", true);
			int i = rs.addRecord(data, 0, data.length);
			rs.closeRecordStore();
			// The record id is narrowed to short. -1 signals failure.
			return (short)i;
		} catch (Exception e) {
			return -1;
		}
	}

	public static byte[] loadResourceData(short id) {
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore("RES", true);
			byte[] data = rs.getRecord(id);
			rs.closeRecordStore();
			return data;
		} catch (Exception e) {
			// Null covers a bad id and any store error.
			return null;
		}
	}

	public static void loadUnit(DataInputStream dis, int i) {
		try {
		
			// Unit 1 stores no name and takes unit 0's, so unit 0 must be loaded first. A blank
			// name shows as "---".
			if (i != 1) {
				players[i].name = dis.readUTF();
				if (players[i].name.trim().length() == 0)
					players[i].name = "---";
			} else {
				players[i].name = players[0].name;
			}
			players[i].level = dis.readByte();
			players[i].hp = dis.readShort();
			players[i].maxHp = dis.readShort();
			players[i].mp = dis.readShort();
			players[i].maxMp = dis.readShort();
			players[i].exp = dis.readInt();
			// Read as unsigned, so gold is 0..255.
			players[i].gold = (int)(dis.readUnsignedByte());
			players[i].job = dis.readByte();
			players[i].portrait = dis.readByte();
			players[i].strength = dis.readShort();
			players[i].vitality = dis.readShort();
			players[i].bonusAttack = 0;
			players[i].bonusDefense = 0;
			players[i].bonusMagic = 0;
			players[i].bonusResist = 0;
			players[i].bonusSpeed = 0;
			players[i].bonusHit = 0;
			players[i].bonusEvade = 0;
			short position = dis.readShort();
			// A position of -1 means no saved location. In that case no codes int or playTime long
			// follows in the stream.
			if (position == -1) {
				players[i].mapId = 1;
				players[i].mapLayer = 0;
				for (int k = 0; k < 4; k++)
					game.unitCodes[i][k] = 0;

				players[i].playTime = 0L;
			} else {
				// The low byte is the map and the high byte is the layer. For example, 0x0203
				// gives map 3, layer 2.
				players[i].mapId = (byte)(position & 0xff);
				players[i].mapLayer = (byte)((position & 0xff00) >> 8);
				int codes = dis.readInt();
				// Codes are packed low byte first. For example, 0x04030201 gives codes 1, 2, 3, 4.
				game.unitCodes[i][0] = (byte)(codes & 0xff);
				game.unitCodes[i][1] = (byte)((codes & 0xff00) >> 8);
				game.unitCodes[i][2] = (byte)((codes & 0xff0000) >> 16);
				game.unitCodes[i][3] = (byte)((codes & 0xff000000) >> 24);
				players[i].playTime = dis.readLong();
			}
			players[i].refresh();

			// Equipment slots 1..6 are read. Slot 0 is left as it was.
			for (int l = 1; l <= 6; l++) {
				players[i].equipment[l] = -1;
				short equipId = dis.readShort();
				players[i].equipment[l] = equipId;
			}

			// the second unit carries extra stats
			if (i == 1) {
				players[i].agility = dis.readShort();
				players[i].intellect = dis.readShort();
				players[i].spirit = dis.readShort();
				players[i].luck = dis.readShort();
				players[i].petType = dis.readByte();
				players[i].petStrength = dis.readByte();
				players[i].petVitality = dis.readByte();
				players[i].petAgility = dis.readByte();
				players[i].petIntellect = dis.readByte();
				players[i].petSpirit = dis.readByte();
				players[i].petLuck = dis.readByte();
			}

			// Bonuses are cleared again after refresh and equipment loading.
			players[i].bonusAttack = 0;
			players[i].bonusDefense = 0;
			players[i].bonusMagic = 0;
			players[i].bonusResist = 0;
			players[i].bonusSpeed = 0;
			players[i].bonusHit = 0;
			players[i].bonusEvade = 0;
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	public static void loadLevelData(DataInputStream dis) throws Exception {
		game.shopId = dis.readInt();
		short len = dis.readShort();
		game.shopSelection = 0;
		game.shopScroll = 0;
		game.shopCursorX = 0;
		game.shopCursorY = 0;
		game.x = 0;
		game.shopVisibleRows = 4;

		game.itemIds = new short[len];
		game.itemNames = new String[len];
		game.itemIcons = new short[len];
		game.itemPrices = new int[len];
		game.itemDescriptions = new String[len];
		game.itemCounts = new byte[len];
		game.itemStates = new byte[len];
		game.itemSelected = new boolean[len];

		game.itemTypes = new byte[len];
		game.itemLevels = new byte[len];
		for (byte index = 0; index < len; index++) {
			short itemId = dis.readShort();
			short count = dis.readShort();
			short price = dis.readShort();
			// loadItem leaves its result in Unit's static item fields, which are copied right
			// after the call.
			players[0].loadItem(itemId);
			game.itemIds[index] = Unit.itemId;
			game.itemNames[index] = Unit.itemName;
			// Count is stored as a byte.
			game.itemCounts[index] = (byte)count;
			game.itemStates[index] = 0;
			game.itemDescriptions[index] = Unit.itemDesc + " \u4ef7\u683c:" + price + "\u70b9\u5238";
			game.itemPrices[index] = price;
			game.itemIcons[index] = Unit.itemIcon;
			game.itemSelected[index] = false;
			game.itemTypes[index] = Unit.itemType;
			game.itemLevels[index] = Unit.itemLevel;
		}
	}

	private static boolean drawing;

	static boolean isLoading() {
		return drawing;
	}

	/**
	 * Returns the flag so it can be set inside an expression.
	 */
	static boolean setLoading(boolean flag) {
		drawing = flag;
		return flag;
	}

	static byte[] buffer2;
}
