import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Timer;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

final class GameView extends GameCanvas implements GameCallback {
	static int screenWidth;

	static int screenHeight;

	static short offsetX;

	static short offsetY;

	static short[] shortTable;

	// size in pixels of one mini-map cell
	static byte focusIndex;

	static int defaultValue = 70;

	static boolean drawEnabled = false;

	static boolean isRunning = true;

	static boolean isVisible = true;

	static boolean isPaused = false;

	static boolean isLoggedIn = false;

	static boolean settingEnabled = false;

	static boolean featureEnabled = false;

	static boolean dirty = false;

	static String version = "1.509";

	static String pendingText;

	static byte frameDelay = 10;

	static String jadUrl = "http://game.example:8888/MLAND/K700/MagicalLand_K700.jad";

	byte chatMode = 2;

	boolean isMenuOpen = false;

	byte mode = 1;

	boolean isKeyLocked = false;

	boolean isBusy = false;

	public byte cursorFrames = 10;

	public byte layoutMode = 0;

	byte optionLanguage = 0;

	byte selectedItem = 0;

	boolean active = true;

	boolean hasNpcData = true;

	public static final String[] mainMenuLabels = { "\u81ea\u8eab", "\u533a\u57df",
			"\u4ea4\u4e92", "\u804a\u5929", "\u5546\u57ce", "\u7cfb\u7edf" };

	public static final String[] chatTypeNames = { "\u76df\u804a", "\u961f\u804a" };

	public static final String[][] subMenuLabels = {
			{ "\u9053\u5177", "\u72b6\u6001", "\u88c5\u5907", "", "\u6280\u80fd" },
			{ "\u4e8b\u4ef6", "\u5730\u56fe" },
			{ "\u9644\u8fd1\u73a9\u5bb6", "\u961f\u4f0d", "\u6218\u76df", "\u5e08\u5f92",
					"\u60c5\u4fa3" },
			{ "\u516c\u804a", "\u76df\u804a", "\u597d\u53cb\u5217\u8868", "\u5c4f\u853d\u5217\u8868",
					"\u804a\u5929\u8bb0\u5f55" },
			new String[0], { "\u8bbe\u7f6e", "GM\u9891\u9053", "\u9000\u51fa" } };

	public static final String[] guildMenuLabels = { "\u516c  \u804a", "\u76df  \u804a",
			"GM\u9891\u9053" };

	public static final String[] guildActionLabels = { "\u5165  \u76df", "\u9000  \u76df",
			"\u5728\u7ebf\u6210\u5458", "\u56de\u5927\u672c\u8425" };

	public static final String[] teamActionLabels = { "\u961f  \u804a", "\u5165  \u961f",
			"\u9000  \u961f", "\u961f\u53cb\u5217\u8868" };

	// PNG file signature
	static final byte[] pngHeader = new byte[] { -119, 80, 78, 71, 13, 10, 26, 10 };

	static final int[][] colorTable;

	GameAppBase app;

	public Graphics graphics = null;

	short imageCount = 0;

	Image[] images;

	Image[] iconImages;

	AnimationPlayer[] animations = null;

	public Screen activeMenu = null;

	public short lastTick;

	public static Unit[] players;

	public int frameCounter = 0;

	int charWidth;

	public static TileLayer map;

	SplashScreen chatPanel = null;

	GameScreen bagPanel = null;

	LoadingScreen loader = null;

	static GameState game;

	BattleController engine = null;

	Md5 effects = null;

	EventScriptPlayer resources = null;

	boolean isMoving = false;

	boolean isBagOpen = false;

	byte mapIndex;

	public short[][] mapGrid = (short[][]) null;

	private static Random random;

	public static String[] playerNames;

	public static short[] playerIds;

	public static String[] itemNames;

	public static short[] itemIds;

	public SyncClient network;

	public EventManager connection = null;

	public byte[] portraitData = null;

	public String[] names = null;

	public byte[] categories = null;

	public short[] iconIds = null;

	public byte[] attributes = null;

	public short[] levelIds = null;

	public byte[] statusData = null;

	public short[] costs = null;

	public byte[] flagData = null;

	public byte[] effectData = null;

	public int[] effectValues = null;

	public String[] descriptions = null;

	public byte[] slotData = null;

	public byte[] buffer = null;

	public byte[] slotExtra = null;

	public int rowCount = 9;

	public int frameLimit = 800;

	public String defaultTownName = "\u8fbe\u8499\u6751";

	/**
	 * All menus use this row height: the small font's height plus a 3-px gap.
	 */
	byte lineHeight = (byte) (Font.getFont(0, 0, 8).getHeight() + 3);

	private static boolean drawing;

	private static Timer refreshTimer;

	public static boolean isReady;

	boolean isSelecting = false;

	public static final String[] labels;

	public static final byte[][] directionOffsets;

	public static final byte[][] moveOffsets;

	public short originX;

	public short originY;

	public short spacing;

	public byte actionType;

	public byte actionIndex;

	public byte animStep = 0;

	public byte pendingAction = -1;

	public boolean animating = false;

	public short[][] positions;

	public byte[][] skillLevels;

	public short[][] animPositions;

	int highlightColor = -2011680186;

	static int nextId;

	int cursorIndex;

	int animTicks = 0;

	byte pageIndex = 0;

	String[][] labelTable;

	String[] infoLabels;

	String[] messageTexts;

	short[] labelOffsets;

	int[][] gridColors;

	int[][] barValues;

	int[] barLengths;

	byte columnOffset;

	int[] levelValues;

	int[] deltaValues;

	int rowTotal;

	String[] effectNames = null;

	String[] attributeNames;

	String[] currentMenu;

	byte labelMode;

	static byte[] buffer2;

	boolean isLocked = false;

	short zoneX;

	short zoneY;

	short zoneId;

	public static int randomInRange(int min, int max) {
		// An empty or reversed range yields min.
		if (min >= max) {
			return min;
		}
		// This draws from a fresh generator seeded by the shared one. Both ends of the range are
		// included: min 3 and max 5 give value % 3 + 3, which is 3, 4 or 5.
		Random seeded = new Random(random.nextLong());
		int value = seeded.nextInt();
		if (value < 0) {
			value = -value;
		}
		return value % (max + 1 - min) + min;
	}

	private void drawTile(int x, int y, short tileIndex) {
		// A 16-px tile at x -16 ends at x -1, so anything at or past these bounds is fully off
		// screen and is skipped.
		if (x <= -16 || y <= -16 || x >= screenWidth || y >= screenHeight) {
			return;
		}
		// images[8] is a strip of 16-px wide cells, so tile 7 is read from x 112.
		drawImageRegionOnCanvas(x, y, 16, images[8].getHeight(),
				tileIndex * 16, 0, images[8], 0);
	}

	public final void drawSlotGroup(int baseX, int baseY, byte[] slots,
			byte[] states, byte[] indices) {
		if (slots == null || slots.length == 0) {
			return;
		}
		int drawX = 0;
		int drawY = 0;
		byte i = 0;
		// Slots 0..3 go below, right of, left of and above the base point. A fifth or later slot
		// reuses slot 3's position, because the default case leaves drawX and drawY unchanged.
		while (i < slots.length) {
			switch (i) {
			case 0:
				drawX = baseX;
				drawY = baseY + 32 + TileLayer.tileHeight;
				break;
			case 1:
				drawX = baseX + 24 + TileLayer.tileWidth;
				drawY = baseY;
				break;
			case 2:
				drawX = baseX - TileLayer.tileWidth * 2;
				drawY = baseY;
				break;
			case 3:
				drawX = baseX;
				drawY = baseY - TileLayer.tileHeight * 2;
				break;
			default:
				break;
			}
			drawTile(drawX, drawY, (short) slots[i]);
			++i;
		}
		// Icons are drawn in a second pass so that every icon sits over all the tiles. layoutMode
		// 1 shows tiles only. states and indices are indexed per slot and must be at least as long
		// as slots.
		if (layoutMode != 1) {
			for (i = 0; i < slots.length; i++) {
				switch (i) {
				case 0:
					drawX = baseX;
					drawY = baseY + 32 + TileLayer.tileHeight;
					break;
				case 1:
					drawX = baseX + 24 + TileLayer.tileWidth;
					drawY = baseY;
					break;
				case 2:
					drawX = baseX - TileLayer.tileWidth * 2;
					drawY = baseY;
					break;
				case 3:
					drawX = baseX;
					drawY = baseY - TileLayer.tileHeight * 2;
					break;
				default:
					break;
				}
				// A failing slot is logged and skipped so the remaining icons still draw.
				try {
					drawUnitIcons(states[i], indices[i], drawX, drawY - 20);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	public final void drawShopPanel() {
		drawFrame((byte) 9, 0, 0, screenWidth, screenHeight, true);
		graphics.setColor(colorTable[5][0]);
		graphics.drawString("\u5546\u54c1", 6, 4, 0);
		graphics.drawString("\u4ef7\u683c", 70, 4, 0);
		byte rowOffset = 0;
		byte i = 0;
		// Only selected entries are listed, and rowOffset counts listed rows. So listSelection
		// refers to the row on screen, not to the item index.
		while (i < game.shopItems.length) {
			if (game.shopSelected[i]) {
				graphics.setColor(colorTable[5][0]);
				graphics.setClip(6, 24 + rowOffset * 20, 60, 20);
				if (rowOffset == game.listSelection && Font.getFont(0, 0, 8)
						.stringWidth(
								new StringBuffer().append(
										game.shopNames[i])
										.append("*")
										.append(game.shopCounts[i])
										.toString()) > 60) {
					// selected entry too wide for its column: scroll it
					graphics.drawString(new StringBuffer().append(
							game.shopNames[i]).append("*").append(
							game.shopCounts[i]).toString(), game.listScrollX,
							24 + rowOffset * 20, 0);
					// After tick 15 the name moves left by cursorFrames per frame. Once its right
					// end passes x 6 it restarts at x 70, where the price column begins.
					if (game.tick > 15) {
						game.listScrollX -= cursorFrames;
					}
					if (game.listScrollX + Font.getFont(0, 0, 8).stringWidth(
							new StringBuffer().append(game.shopNames[i])
									.append("*").append(game.shopCounts[i])
									.toString()) < 6) {
						game.listScrollX = 70;
					}
				} else {
					graphics.drawString(new StringBuffer().append(
							game.shopNames[i]).append("*").append(
							game.shopCounts[i]).toString(), 6,
							24 + rowOffset * 20, 0);
				}
				// The clip is reset first so the 60-px name column does not cut off the price. The
				// price shown is unit price times count.
				graphics.setClip(0, 0, screenWidth, screenHeight);
				drawNumber(120, 24 + rowOffset * 20 + 5, game.shopPrices[i]
						* game.shopCounts[i], images[5], 24);
				++rowOffset;
			}
			++i;
		}
	}

	public final void drawBagPanel() {
		drawFrame((byte) 9, 0, 0, screenWidth, 20, true);
		byte index;
		// This maps the cursor cell to an item index; for example, row 1, col 2 with 6 columns
		// gives 8. The header appears only while the cursor is on an item.
		if ((index = (byte) (game.cursorRow * game.gridCols + game.cursorCol)) < game.shopItems.length) {
			// A blank description becomes two spaces. Any other description gets two leading
			// spaces as a gap after the icons.
			String combinedText = game.shopDescriptions[index] != null
					&& game.shopDescriptions[index].trim().length() == 0 ? "  "
					: new StringBuffer().append("  ").append(
							game.shopDescriptions[index]).toString();
			int nameWidth = Font.getFont(0, 0, 8).stringWidth(
					new StringBuffer().append(game.shopNames[index]).append("  ")
							.toString());
			int desc2Width = Font.getFont(0, 0, 8).stringWidth(combinedText);
			int priceLabelWidth = Font.getFont(0, 0, 8).stringWidth(
					"\u91d1\u989d: ");
			// The two 40s reserve room for the icons and the price number. The price label is
			// counted only outside states -39 and -40, matching the branch that draws it.
			int totalWidth = nameWidth + desc2Width + 40 + 40;
			if (((Screen) game).state != -39 && ((Screen) game).state != -40) {
				totalWidth += priceLabelWidth;
			}
			graphics.setColor(colorTable[5][0]);
			short scrollOffset = game.tickerOffset;
			// Header text is drawn only when it is wider than 120 px, and then inside a 120-px
			// clip. After tick 15 it moves left by cursorFrames - 2 per frame and restarts at x
			// 128 once its right end passes x 4.
			if (totalWidth > 120) {
				graphics.setClip(4, 2, 120, 20);
				graphics.drawString(game.shopNames[index], scrollOffset, 2, 0);
				int drawX = scrollOffset + (nameWidth + 5);
				byte iconCount = drawUnitIcons(game.shopIconTypes[index],
						game.shopIconLevels[index], drawX, 1);
				// Each icon takes 18 px; with no icons, a 12-px gap is left.
				drawX += iconCount != 0 ? iconCount * 18 : 12;
				if (((Screen) game).state != -39 && ((Screen) game).state != -40) {
					graphics.drawString("\u91d1\u989d:", drawX, 2, 0);
					drawX += priceLabelWidth + 4;
					drawNumber(drawX, 7, game.shopPrices[index], images[5], 20);
					drawX += 40;
				}
				graphics.drawString(combinedText, drawX, 2, 0);
				graphics.setClip(0, 0, screenWidth, screenHeight);
				if (game.tick > 15) {
					game.tickerOffset -= cursorFrames - 2;
				}
				if (game.tickerOffset + totalWidth < 4) {
					game.tickerOffset = 128;
				}
			}
		}
		drawFrame((byte) 9, 0, 20, screenWidth, 109, true);
		// checkerboard background of the item grid
		byte row = 0;
		while (row < game.gridRows) {
			byte col = 0;
			while (col < game.gridCols) {
				graphics.setColor((col + row) % 2 == 0 ? 14723128 : 16308352);
				graphics.fillRect(8 + col * 19, 25 + row * 20, 19, 20);
				++col;
			}
			++row;
		}
		drawFrame((byte) 9, 5, 22, game.gridCols * 19 + 6,
				game.gridRows * 20 + 6, false);
		// Item i sits at column i % gridCols and row i / gridCols, in 19x20 cells starting at (8,
		// 25). For example, i 8 with 6 columns lands at (46, 45). A selected item's cell is filled
		// before its icon is drawn.
		for (int i = 0; i < game.shopItems.length; i++) {
			if (game.shopSelected[i]) {
				graphics.setColor(colorTable[4][0]);
				graphics.fillRect(8 + i % game.gridCols * 19,
						25 + i / game.gridCols * 20, 19, 20);
			}
			drawImageRegionOnCanvas(8 + i % game.gridCols * 19,
					25 + i / game.gridCols * 20, 16, images[8].getHeight(),
					game.shopIcons[i] * 16, 0, images[8], 0);
			// The number at the cell's bottom-right corner is the stock left after the chosen
			// quantity.
			drawNumber(8 + i % game.gridCols * 19 + 19,
					25 + i / game.gridCols * 20 + 20,
					game.shopStocks[i] - game.shopCounts[i], images[5], 40);
		}
		// Strip cell 7 (112 / 16) is drawn beside the money total.
		drawImageRegionOnCanvas(25, 25 + game.gridRows * 20 + 5, 16,
				images[8].getHeight(), 112, 0, images[8], 0);
		drawNumber(45, 25 + game.gridRows * 20 + 10, game.money, images[5], 20);
		int cursorX = 10 + game.cursorCol * 19;
		int cursorY = 32 + game.cursorRow * 20;
		// The cursor bobs one pixel up or down, flipping every 5 ticks.
		if (game.tick % 5 == 0) {
			game.cursorBlink = !game.cursorBlink;
		}
		graphics.drawImage(images[6], cursorX, cursorY
				+ (game.cursorBlink ? -1 : 1), 20);
	}

	public final void drawBar(int x, int y, int width, int height,
			int color, int maxValue, int value) {
		graphics.setColor(GameView.colorTable[5][1]);
		graphics.fillRect(x, y, width, height);
		graphics.setColor(color);
		// The filled part is width * value / maxValue; for example, 40 * 30 / 120 = 10 px.
		// maxValue must not be 0.
		graphics.fillRect(x, y, width * value / maxValue, height);
		graphics.setColor(0);
		graphics.drawRect(x, y, width, height);
	}

	public final void drawTitle(String text) {
		drawFrame((byte) 9, 0, 0, screenWidth, screenHeight, true);
		graphics.setColor(GameView.colorTable[1][0]);
		graphics.drawString(text, screenWidth / 2, 5, 17);
		drawFrame((byte) 9, 0, 26, screenWidth, screenHeight - 26, true);
		drawFrame((byte) 9, 0, 0, screenWidth, screenHeight, false);
		drawFrame((byte) 9, 0, 0, screenWidth, screenHeight, false);
	}

	public final void drawLabeledBar(int xPos, int yPos, int width,
			int color, int maxValue, int currentValue, boolean showNumber) {
		drawBar(xPos, yPos, width, 6, color, maxValue, currentValue);
		if (showNumber) {
			drawNumber(xPos, yPos + 7, currentValue, images[5], 20);
		}
	}

	public final void drawMainMenu() {
		drawFrame((byte) 9, 0, 6, 46, mainMenuLabels.length
				* lineHeight + 4, true);
		int i = 0;
		while (i < mainMenuLabels.length) {
			if (i == game.menuIndex) {
				graphics.setColor(5397874);
				graphics.fillRoundRect(3, 8 + i * lineHeight, 40,
						lineHeight, 8, 8);
			}
			graphics.setColor(16777164);
			if (i == game.menuIndex) {
				graphics.setColor(60928);
			}
			graphics.drawString(mainMenuLabels[i], 5, 8
					+ i * lineHeight, 20);
			++i;
		}
	}

	public final void drawSideMenu() {
		drawFrame((byte) 9, screenWidth - 46, 6, 46,
				chatTypeNames.length * lineHeight + 4, true);
		int i = 0;
		while (i < chatTypeNames.length) {
			graphics.setColor(16777164);
			if (i == game.menuIndex) {
				graphics.setColor(5397874);
				graphics.fillRoundRect(screenWidth - 46 + 3,
						8 + i * lineHeight, 40, lineHeight, 8, 8);
				graphics.setColor(60928);
			}
			if (i == 2 && (!game.gmChannelOpen || ((Screen) game).posY != 9)) {
				graphics.setColor(colorTable[5][1]);
			}
			// A chat channel is greyed when it is unavailable: no team for index 1, or guild name
			// "---" for index 0. The grey is set after the highlight, so it wins.
			if (i == 1 && !players[0].inTeam) {
				graphics.setColor(colorTable[5][1]);
			}
			if (i == 0 && players[0].guildName.equals("---")) {
				graphics.setColor(colorTable[5][1]);
			}
			graphics.drawString(chatTypeNames[i], screenWidth
					- 46 + 5, 8 + i * lineHeight, 20);
			++i;
		}
	}

	/**
	 * This reads label 0 of the chosen menu, so it must not be called for menu 4, which has no
	 * labels. The width is the widest of labels 0..2, and also label 3 for menu 2.
	 */
	public final void drawSubMenu() {
		int itemWidth = Font.getFont(0, 0, 8).stringWidth(
				subMenuLabels[game.menuIndex][0]);
		if (subMenuLabels[game.menuIndex].length > 2) {
			itemWidth = Math.max(
					Math.max(
							itemWidth,
							Font.getFont(0, 0, 8).stringWidth(
									subMenuLabels[game.menuIndex][2])),
					Math.max(
							itemWidth,
							Font.getFont(0, 0, 8).stringWidth(
									subMenuLabels[game.menuIndex][1])));
			if (game.menuIndex == 2) {
				itemWidth = Math.max(
						itemWidth,
						Font.getFont(0, 0, 8).stringWidth(
								subMenuLabels[game.menuIndex][3]));
			}
		}
		// The box lines up with its main-menu row but keeps its bottom 5 px above the screen edge.
		// For example, lineHeight 15, menu 5 with 3 labels and height 160 give min(75, 110) = 75.
		int baseY = Math.min(game.menuIndex * lineHeight, screenHeight
				- subMenuLabels[game.menuIndex].length * lineHeight - 5);
		drawFrame((byte) 9, 47, baseY, itemWidth + 14,
				subMenuLabels[game.menuIndex].length * lineHeight + 2,
				true);
		int i = 0;
		while (i < subMenuLabels[game.menuIndex].length) {
			graphics.setColor(16777164);
			// The highlight appears only while state is 2 or -5.
			if (i == game.subMenuIndex
					&& (((Screen) game).state == 2 || ((Screen) game).state == -5)) {
				graphics.setColor(5397874);
				graphics.fillRoundRect(50, 2 + baseY + i
						* lineHeight, itemWidth + 8, lineHeight - 2,
						8, 8);
				graphics.setColor(60928);
			}
			// Menu 0 slot 3 has an empty label in the table. Its text is chosen by whether
			// players[0]'s stall is open.
			String label = (game.menuIndex == 0) && (i == 3) ? players[0].stallOpen ? "\u6536\u644a"
					: "\u6446\u644a"
					: subMenuLabels[game.menuIndex][i];
			// Disabled entries are greyed after the highlight colour is set, so they stay grey
			// even when selected.
			if (game.menuIndex == 0 && i == 0 && game.itemsLocked) {
				graphics.setColor(colorTable[5][1]);
			}
			if (game.menuIndex == 1 && i == 1 && players[0].mapType == 10) {
				graphics.setColor(colorTable[5][1]);
			}
			if (game.menuIndex == 2 && (i == 3 || i == 4)) {
				graphics.setColor(colorTable[5][1]);
			}
			if (game.menuIndex == 3 && i == 1 && players[0].guildName.equals("---")) {
				graphics.setColor(colorTable[5][1]);
			}
			graphics.drawString(label, 53, 3 + baseY + i
					* lineHeight, 20);
			++i;
		}
	}

	public final void drawMiniMap() {
		// This centres the map with one focusIndex-square cell per tile. For example, screenWidth
		// 176, 40 columns and focusIndex 3 give baseX (176 - 120) / 2 = 28.
		int baseX = (screenWidth - map.cols * focusIndex) / 2;
		int baseY = (screenHeight - map.rows * focusIndex) / 2;
		// The grid, regions and markers are painted only on the first two ticks. Later frames
		// repaint just the player dot over what is already there.
		if (game.tick < 2) {
			graphics.setColor(colorTable[1][0]);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			drawFrame((byte) 9, 0, 0, screenWidth, screenHeight, false);
			// reload the region flags once per map
			if (game.regionStates[0] == -1 && game.regionMapId != ((Screen) game).posY) {
				game.regionMapId = ((Screen) game).posY;
				// Slot 0 doubles as the loaded flag tested above. Slots 1..63 go back to -1,
				// meaning that region has not been read yet.
				game.regionStates[0] = 1;
				int i = 1;
				while (i < 64) {
					game.regionStates[i] = -1;
					++i;
				}
				i = 0;
				while (i < map.tiles.length) {
					int monsterGroup;
					byte[] data;
					// bits 10-14 of a tile hold its region number
					if ((monsterGroup = (map.tiles[i] & 31744) >> 10) > 0
							&& monsterGroup < 64
							&& game.regionStates[monsterGroup] == -1
							&& (data = resources.loadRecord(monsterGroup)) != null) {
						// Each region is read once, because its slot leaves -1 after the first
						// tile that names it. If the record is null or the read fails, the slot
						// stays -1.
						ByteArrayInput bais = new ByteArrayInput(data);
						DataInputStream dis = new DataInputStream(bais);
						try {
							game.regionStates[monsterGroup] = dis.readByte();
						} catch (IOException ex) {
							ex.printStackTrace();
						} finally {
							try {
								dis.close();
								bais.close();
							} catch (IOException ex) {
								ex.printStackTrace();
							}
						}
					}
					++i;
				}
			}
			int i = 0;
			while (i < map.tiles.length) {
				// bit 15 of a tile marks it blocked
				if ((map.tiles[i] & 32768) >> 15 == 0) {
					graphics.setColor(GameView.colorTable[2][0]);
				} else {
					graphics.setColor(GameView.colorTable[1][0]);
				}
				int region;
				if ((map.tiles[i] & 31744) >> 10 != 0
						&& (region = (map.tiles[i] & 31744) >> 10) > 0
						&& region < 64) {
					switch (game.regionStates[region]) {
					case 1:
						graphics.setColor(colorTable[4][0]);
						break;
					default:
						break;
					}
				}
				graphics.fillRect(i % map.cols
						* focusIndex + baseX, i
						/ map.cols * focusIndex + baseY,
						focusIndex, focusIndex);
				++i;
			}
			if (game.markers != null) {
				i = 0;
				while (i < game.markers.length) {
					if (game.markers[i].visible) {
						graphics.setColor(colorTable[3][0]);
						// Marker positions are in pixels, and dividing by the tile size turns them
						// into cells. For example, x 160, tileWidth 16 and focusIndex 3 put the
						// dot 30 px right of baseX.
						graphics.fillArc(game.markers[i].x
								* focusIndex / TileLayer.tileWidth
								+ baseX, game.markers[i].y
								* focusIndex / TileLayer.tileHeight
								+ baseY, focusIndex * 3,
								focusIndex * 3, 0, 360);
					}
					++i;
				}
			}
		}
		// the player's own position blinks
		if (game.tick / 2 % 2 != 0) {
			graphics.setColor(GameView.colorTable[2][1]);
		} else {
			graphics.setColor(GameView.colorTable[2][0]);
		}
		graphics.fillArc(players[0].worldX * focusIndex / TileLayer.tileWidth
				+ baseX, players[0].worldY * focusIndex / TileLayer.tileHeight
				+ baseY, focusIndex * 3, focusIndex * 3, 0, 360);
	}

	public final void drawFooterIcon() {
		// Draws the left half of images[2] in the bottom-left corner, 2 px in from the edges.
		drawImageRegionOnCanvas(2, screenHeight - 2
				- images[2].getHeight(), images[2].getWidth() / 2,
				images[2].getHeight(), 0, 0, images[2], 0);
	}

	static {
		Font.getFont(0, 0, 8);
		Font.getFont(0, 0, 16);
		colorTable = new int[][] { { 16768256, 7824896 },
				{ 60928, 2254336 }, { 15724527, 4473924 },
				{ 39423, 1976639 }, { 16711680, 7798784 },
				{ 16777164, 11184810 }, { 12255453, 5570662 } };
		// players[0] is the unit whose team, guild, stall, map type and position the menus and
		// mini-map read.
		players = new Unit[3];
		map = new TileLayer();
		game = null;
		random = new Random();
		playerNames = null;
		playerIds = null;
		itemNames = null;
		itemIds = null;
		labels = new String[] { "\u5f00\u59cb", "\u6ce8\u518c",
				"\u8bbe\u7f6e", "\u5e2e\u52a9", "\u5173\u4e8e",
				"\u9000\u51fa" };
		directionOffsets = new byte[][] { { 1, 1 }, { 0, 2 }, { -1, 1 } };
		moveOffsets = new byte[][] { { 2, 1 }, { 2, 3 }, { 0, 4 },
				{ -2, 3 }, { -2, 1 } };
		buffer2 = new byte[] { 0, 0, 10, 10, 20, 20, 10, 10, 0, 0, -1,
				-1, -1, -1, -1 };
	}
}
