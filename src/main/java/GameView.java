/*
 * Serves as the single MIDP game canvas and the hub the screens share. Static fields hold the
 * three player units, the tile map, the GameState and the colour table, and instance fields hold
 * the image slots, animation players and screen objects. Each repaint points graphics at the
 * canvas and lets activeMenu.update draw the frame through the helpers here. It then blacks out
 * any display area beyond the fixed 176×220 screen and clears graphics again, so drawing must
 * happen inside that call. Key codes are translated by mapKeyCode and, like network data,
 * forwarded to activeMenu.
 */
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Timer;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

/**
 * The game's canvas. It holds the images, units and map the screens share, passes keys and paints
 * to the active screen, and draws the panels and menus the screens have in common.
 */
final class GameView extends GameCanvas implements GameCallback {
	/**
	 * Fixed at 176 by the constructor whatever the display size. paint fills the canvas to the
	 * right of this width with black, and most panels use it as their right edge.
	 */
	static int screenWidth;     // 屏幕宽

	/**
	 * Fixed at 220 by the constructor. paint blacks out everything below it, and the clip that
	 * drawImageRegion restores stops here.
	 */
	static int screenHeight;    // 屏幕高

	/**
	 * Width of the tile window that scrollMap keeps in visibleTiles: 216 with 24-pixel tiles and
	 * 192 with 16-pixel tiles, so it always reaches at least one tile past the 176-pixel screen.
	 */
	static short viewWidth;

	/**
	 * Height of the same window, 264 or 240 depending on tile size. fillBackground also uses both
	 * view sizes as its clip.
	 */
	static short viewHeight;

	/**
	 * Row-major indices of the map tiles inside the view window. Its length is the window's tile
	 * count: 216/24 × 264/24 = 9 × 11 = 99, or 192/16 × 240/16 = 12 × 15 = 180.
	 */
	static short[] visibleTiles;

	// size in pixels of one mini-map cell
	static byte miniMapCellSize;

	/**
	 * Period in milliseconds of the repaint timer that startTimer schedules. It is read only when
	 * the timer is created.
	 */
	static int repaintInterval = 70;

	/**
	 * While set, paint restarts the first game sound player on every twelfth frame of the game
	 * screen.
	 */
	static boolean soundEnabled = false;

	/**
	 * Chooses between shadowed text in colour column 0 and plain text in column 1 in
	 * drawShadowText, and sets the default layoutMode in resetOptions.
	 */
	static boolean textShadows = true;

	static boolean useRecordStore = true;

	/**
	 * Routes drawImageRegion and drawRgbRegion through DirectUtils instead of the standard MIDP
	 * drawing calls.
	 */
	static boolean useDirectGraphics = false;

	/**
	 * The constructor creates the BattleController only while this is false.
	 */
	static boolean isLoggedIn = false;

	static boolean settingEnabled = false;

	/**
	 * Lets drawMonsters replace other units' sprites with the animation drawn from images[3],
	 * according to game.disguiseMode.
	 */
	static boolean disguiseEnabled = false;

	static boolean flagM = false;

	// battle: hit frame of the attack animation (2, 3, 5 pick the frame by sprite slot)
	static byte battleMode;

	/**
	 * When set, the constructor calls map.init with this view before any screen is entered.
	 */
	static boolean useMapBuffer = false;

	static String version = "1.509";

	static String midletVersion;

	/**
	 * Although it is used as a threshold, this value picks the tile geometry: above 9 the
	 * constructor chooses 24-pixel tiles, scaleUp and scaleDown convert by 3/2, and drawRgbRegion
	 * draws an opaque fill. It is also stored in the resource table header, so changing it makes
	 * loadResourceTable drop that table.
	 */
	static byte frameDelay = 10;

	static String jadUrl = "http://game.example:8888/MLAND/K700/MagicalLand_K700.jad";

	/**
	 * This and the option fields below through hasNpcData form the OPTION3 record. saveOptions
	 * writes them and loadOptions reads them in the same order, with networkMode first.
	 */
	byte volume = 2;

	boolean isMenuOpen = false;

	/**
	 * First byte of the option record. resetOptions leaves it as it was.
	 */
	byte networkMode = 1;

	boolean isKeyLocked = false;

	boolean isBusy = false;

	/**
	 * Marquee speed in pixels per frame. The shop list moves by this value, while item headers and
	 * the mercenary list move by two less.
	 */
	public byte scrollSpeed = 10;

	/**
	 * Value 1 hides other units' name tags, the hero's grade and bars, enemy names and slot icons.
	 * resetOptions sets 0 or 2 depending on textShadows.
	 */
	public byte layoutMode = 0;

	/**
	 * Other units are drawn by drawMonsters only while this is 0.
	 */
	byte otherPlayersOption = 0;

	byte worldChatOption = 0;

	boolean active = true;

	boolean hasNpcData = true;

	/**
	 * Six main menu entries. game.menuIndex indexes both this list and the rows of subMenuLabels.
	 */
	public static final String[] mainMenuLabels = { "\u81ea\u8eab", "\u533a\u57df",
			"\u4ea4\u4e92", "\u804a\u5929", "\u5546\u57ce", "\u7cfb\u7edf" };

	public static final String[] chatTypeNames = { "\u76df\u804a", "\u961f\u804a" };

	/**
	 * One row per main menu entry. Row 0, entry 3 is empty because drawSubMenu puts one of two
	 * stall labels there, and row 4 has no entries.
	 */
	public static final String[][] subMenuLabels = {
			{ "\u9053\u5177", "\u72b6\u6001", "\u88c5\u5907", "", "\u6280\u80fd" },
			{ "\u4e8b\u4ef6", "\u5730\u56fe" },
			{ "\u9644\u8fd1\u73a9\u5bb6", "\u961f\u4f0d", "\u6218\u76df", "\u5e08\u5f92",
					"\u60c5\u4fa3" },
			{ "\u516c\u804a", "\u76df\u804a", "\u597d\u53cb\u5217\u8868", "\u5c4f\u853d\u5217\u8868",
					"\u804a\u5929\u8bb0\u5f55" },
			new String[0], { "\u8bbe\u7f6e", "GM\u9891\u9053", "\u9000\u51fa" } };

	/**
	 * Entries drawMenuPanel shows for labelMode 1.
	 */
	public static final String[] guildMenuLabels = { "\u516c  \u804a", "\u76df  \u804a",
			"GM\u9891\u9053" };

	/**
	 * Entries drawMenuPanel shows for labelMode 0. Entries 0, 1 and 3 can be greyed there.
	 */
	public static final String[] guildActionLabels = { "\u5165  \u76df", "\u9000  \u76df",
			"\u5728\u7ebf\u6210\u5458", "\u56de\u5927\u672c\u8425" };

	/**
	 * Entries drawMenuPanel shows for labelMode 2.
	 */
	public static final String[] teamActionLabels = { "\u961f  \u804a", "\u5165  \u961f",
			"\u9000  \u961f", "\u961f\u53cb\u5217\u8868" };

	// PNG file signature
	static final byte[] pngHeader = new byte[] { -119, 80, 78, 71, 13, 10, 26, 10 };

	/**
	 * Seven rows of two colours. Column 0 is the colour drawShadowText draws over a shadow and
	 * most panels use for text. Column 1 is used for greyed entries, bar backgrounds and
	 * unshadowed text.
	 */
	static final int[][] colorTable;    // 颜色表

	GameAppBase app;

	/**
	 * paint sets this for the length of activeMenu.update and clears it right after, so helpers
	 * called at any other time find null. Only drawShadowText checks for that.
	 */
	public Graphics graphics = null;

	/**
	 * Next free slot of images for loadImage, reset to 0 by releaseImages.
	 */
	short imageCount = 0;

	/**
	 * Sixty image slots filled in load order. The helpers here rely on fixed slots: 2 footer
	 * icons, 5 a strip of 7-pixel glyphs whose first ten cells are digits, 6 the grid cursor, 7 a
	 * strip of 15-pixel icons, 8 a strip of 16-pixel item cells, 9 the frame corner, 12 the slot
	 * background, 13 the up and down markers, 49 and 50 status icons.
	 */
	Image[] images;

	Image[] iconImages;

	/**
	 * Ten animation players. Indices 0 and 1 run the two unit sprite sets, 3 runs the disguise
	 * sprite, and enemy overlays choose theirs through EnemyConfig.animIndex.
	 */
	AnimationPlayer[] animations = null;

	/**
	 * Screen that receives every paint, key event and network message. It must be set before the
	 * first repaint, since paint calls it without a null check.
	 */
	public Screen activeMenu = null;

	/**
	 * Compared with the version stored at the head of the RESLIST record. A difference makes
	 * loadResourceTable clear both resource stores.
	 */
	public short resourceVersion;

	public static Unit[] players;//角色单位

	public int frameCounter = 0;

	/**
	 * Width of one CJK glyph in the small font, used to size the hire menu boxes.
	 */
	int charWidth;

	/**
	 * Shared tile layer. Tiles are row-major shorts: a negative value (bit 15) blocks movement,
	 * bits 10 to 14 hold a region number, and collectItemsNearby reads bit 9 and bits 6 to 8.
	 */
	public static TileLayer map;

	SplashScreen splashScreen = null;

	GameScreen titleScreen = null;

	LoadingScreen loader = null;

	/**
	 * Shared game state, assigned by the constructor. Almost every method here reads or writes it.
	 */
	static GameState game;

	BattleController engine = null;

	Md5 md5 = null;

	EventScriptPlayer scriptPlayer = null;

	/**
	 * hideNotify sets this and showNotify clears it. paint does not restart music while it is set.
	 */
	boolean isHidden = false;

	boolean isBagOpen = false;

	byte mapIndex;

	/**
	 * Pairs of [record id in RES, key]. setResourceEntry keeps it saved in RESLIST, and
	 * findResourceId looks keys up in it.
	 */
	public short[][] resourceTable = null;

	/**
	 * Used only to seed the fresh Random that each randomInRange call creates.
	 */
	static Random random;

	public static String[] playerNames;

	public static short[] playerIds;

	public static String[] itemNames;

	public static short[] itemIds;

	/**
	 * Outgoing channel. Every request here goes through post with a numeric command and a byte
	 * payload, which may be null.
	 */
	public SyncClient network;

	public EventManager questBook = null;

	/**
	 * This array and the ones below through chance run in parallel, twelve entries each, indexed
	 * by member * 4 + slot. loadSkillData allocates them, and readSkillRecord fills one entry per
	 * equipped skill.
	 */
	public byte[] portraitData = null;

	public String[] names = null;

	public byte[] categories = null;

	/**
	 * For members 0 and 2, a skill whose portraitData is 30 gets half the member's max MP here
	 * instead of its stored value.
	 */
	public short[] mpCosts = null;

	public byte[] barValue = null;

	public short[] requiredLevel = null;

	public byte[] infoLabel = null;

	public short[] costs = null;

	public byte[] effectName = null;

	public byte[] skillAnimTicks = null;

	public int[] effectValues = null;

	public String[] messageText = null;

	public byte[] skillPageIndex = null;

	public byte[] labelIndex = null;

	public byte[] chance = null;

	// battle options: instant skills, fixed targets, ally 1 acting by itself, ally 1 reacting
	boolean quickCast;

	boolean isFixed;

	boolean autoMode;

	boolean assistEnabled = true;

	/**
	 * Map that startLoadingScreen sends the party to, entering at townTile.
	 */
	public int townMapId = 9;

	public int townTile = 800;

	public String defaultTownName = "\u8fbe\u8499\u6751";

	/**
	 * Row pitch of the menus: the small font's height plus 3 pixels.
	 */
	byte lineHeight = (byte) (Font.getFont(0, 0, 8).getHeight() + 3);

	/**
	 * Cleared at the end of every paint, and read or set through isDrawing and setDrawing.
	 */
	private static boolean drawing;

	/**
	 * The running repaint timer. Only the latest one created by startTimer is kept.
	 */
	private static Timer refreshTimer;

	/**
	 * Setting this makes the next scrollMap call rebuild visibleTiles from scratch.
	 */
	public static boolean isReady;

	boolean exitRequested = false;

	/**
	 * Labels of the title ring menu, indexed by actionIndex, which must stay below their count of
	 * six.
	 */
	public static final String[] labels;

	/**
	 * Offsets, in units of spacing, of slots 1 to 3 of a four-slot ring from slot 0.
	 */
	public static final byte[][] diamondOffsets;

	/**
	 * Offsets, in units of half the spacing, of slots 1 to 5 of a six-slot ring from slot 0.
	 */
	public static final byte[][] hexagonOffsets;

	/**
	 * Centre of the ring. computePositions puts slot 0 forty pixels above it.
	 */
	public short originX;

	public short originY;

	public short spacing;

	public byte ringSize;

	public byte actionIndex;

	/**
	 * Frame of the current rotation, from 0 to 5. stepAnimation ends or repeats the rotation when
	 * it reaches 5.
	 */
	public byte animStep = 0;

	/**
	 * Direction that keeps the ring turning. After each rotation, stepAnimation starts another one
	 * in this direction until the value is -1.
	 */
	public byte pendingRotation = -1;

	/**
	 * True from rotateSlots until stepAnimation ends the rotation. startRotation ignores input
	 * while it is set.
	 */
	public boolean animating = false;

	/**
	 * Resting position of each slot, computed once by setupLayout.
	 */
	public short[][] positions;

	public byte[][] slotItems;

	/**
	 * Per slot: current drawn x and y in columns 0 and 1, rotation start in 2 and 3, rotation
	 * target in 4 and 5.
	 */
	public short[][] animPositions;

	/**
	 * Written into every entry of the rgb array in drawMenu and used as the outline colour of the
	 * label box.
	 */
	int highlightColor = -2011680186;

	static int sessionId;

	/**
	 * Advanced once per drawLoadingBar call. It drives the bar's sweep and the blinking arrows of
	 * the fund editor.
	 */
	int cursorIndex;

	/**
	 * Advanced once per drawBlinkingImage call. The hire and stat editors use it as their blink
	 * phase.
	 */
	int animTicks = 0;

	int scrollCounter = 0;

	/**
	 * Status page that drawInfoPage shows, 0 or 1. The arrows at the bottom assume only these two.
	 */
	byte pageIndex = 0;

	/**
	 * Per member, seven labels built by initStatusTexts: the job or trait name, fixed captions at
	 * 1, 2, 4 and 6, the condition text at 3 and the unit's label at 5.
	 */
	String[][] labelTable;

	String[] barLabels;

	String[] statLabels;

	short[] labelOffsets;

	/**
	 * Per member: max HP, HP, max MP and MP, read by drawInfoPage in pairs.
	 */
	int[][] hpMpValues;

	/**
	 * Per member: wins, experience, the experience span of the current level, then attack,
	 * defense, speed and luck.
	 */
	int[][] memberStats;

	int[] barColors;

	/**
	 * X offset of the current stat on page 1 of drawInfoPage: 0 for the left column, 60 for the
	 * right.
	 */
	byte columnOffset;

	int[] expPercent;

	int[] expHundredths;

	/**
	 * Party member whose status drawInfoPage shows.
	 */
	int statusMember;

	/**
	 * Indexed by the last value itemStatBonus returns. Entries 0 and 1 are empty, and
	 * drawSelection shows only values above 1.
	 */
	String[] effectNames = null;

	String[] attributeNames;

	/**
	 * List chosen by drawMenuPanel from labelMode: 0 guildActionLabels, 1 guildMenuLabels, 2
	 * teamActionLabels. Any other value keeps the previous list.
	 */
	String[] currentMenu;

	byte labelMode;

	/**
	 * X offsets into images[49] for a 15-frame cycle of status icons. Frames holding -1 draw
	 * nothing, which makes the icon blink.
	 */
	static byte[] statusIconOffsets;

	boolean isLocked = false;

	short zoneX;

	short zoneY;

	short zoneId;

	/**
	 * Returns a number from min to max inclusive, or min when the range is empty or reversed. Each
	 * call seeds a new Random from the shared one and folds its next int to non-negative before
	 * the modulo. For example, (1, 5) gives value % 5 + 1.
	 */
	public static int randomInRange(int min, int max) {
		if (min >= max) {
			return min;
		}
		Random seeded = new Random(random.nextLong());
		int value = seeded.nextInt();
		if (value < 0) {
			value = -value;
		}
		return value % (max + 1 - min) + min;
	}

	/**
	 * Draws cell tileIndex of the item strip images[8], 16 pixels wide. Positions entirely off the
	 * logical screen are skipped; at x -16 the cell would end at 0, so it is skipped too.
	 */
	private void drawTile(int x, int y, short tileIndex) {
		if (x <= -16 || y <= -16 || x >= screenWidth || y >= screenHeight) {
			return;
		}
		drawImageRegionOnCanvas(x, y, 16, images[8].getHeight(),
				tileIndex * 16, 0, images[8], 0);
	}

	/**
	 * Draws the slot icons of one unit around (baseX, baseY): slot 0 below, 1 right, 2 left and 3
	 * above, with offsets that grow with the tile size. With 24-pixel tiles, slot 0 lands at baseY
	 * + 56 and slot 1 at baseX + 48. Unless layoutMode is 1, a second pass draws each slot's unit
	 * icons 20 pixels above its tile.
	 */
	public final void drawSlotGroup(int baseX, int baseY, byte[] slots,
			byte[] states, byte[] indices) {
		// states and indices must be at least as long as slots. Slots past the fourth reuse slot
		// 3's position.
		if (slots == null || slots.length == 0) {
			return;
		}
		int drawX = 0;
		int drawY = 0;
		byte i = 0;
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
				// A failing icon for one slot is printed, and the other slots are still drawn.
				try {
					drawUnitIcons(states[i], indices[i], drawX, drawY - 20);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Cart list. Only entries with shopSelected set get a row, 20 pixels apart from y 24, showing
	 * name*count and price times count right-aligned at x 120. rowOffset counts drawn rows only,
	 * so listSelection is a position among the selected entries.
	 */
	public final void drawShopPanel() {
		drawFrame((byte) 9, 0, 0, screenWidth, screenHeight, true);
		graphics.setColor(colorTable[5][0]);
		graphics.drawString("\u5546\u54c1", 6, 4, 0);
		graphics.drawString("\u4ef7\u683c", 70, 4, 0);
		byte rowOffset = 0;
		byte i = 0;
		while (i < game.shopItems.length) {
			if (game.shopSelected[i]) {
				graphics.setColor(colorTable[5][0]);
				// Each row is clipped to its 60-pixel name column, and the full clip is restored
				// before the price is drawn.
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
					// After tick 15 the name moves left by scrollSpeed per frame. Once its right
					// end passes x 6 it restarts at x 70, where the price column begins.
					if (game.tick > 15) {
						game.listScrollX -= scrollSpeed;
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
				graphics.setClip(0, 0, screenWidth, screenHeight);
				// Flags 24 combine the 8 and 16 anchor bits, so drawNumber right-aligns the total
				// at x 120.
				drawNumber(120, 24 + rowOffset * 20 + 5, game.shopPrices[i]
						* game.shopCounts[i], images[5], 24);
				++rowOffset;
			}
			++i;
		}
	}

	/**
	 * Item grid screen: a header for the item under the cursor, a checkerboard of gridRows by
	 * gridColumns cells with icons and remaining counts, the money line and a bobbing cursor.
	 */
	public final void drawBagPanel() {
		drawFrame((byte) 9, 0, 0, screenWidth, 20, true);
		byte index;
		// Cell number of the cursor; for example, row 1, column 2 with six columns gives 8. A
		// cursor beyond the last item gets no header text.
		if ((index = (byte) (game.cursorRow * game.gridColumns + game.cursorColumn)) < game.shopItems.length) {
			String combinedText = game.shopDescriptions[index] != null
					&& game.shopDescriptions[index].trim().length() == 0 ? "  "
					: new StringBuffer().append("  ").append(
							game.shopDescriptions[index]).toString();
			int nameWidth = Font.getFont(0, 0, 8).stringWidth(
					new StringBuffer().append(game.shopNames[index]).append("  ")
							.toString());
			int descWidth = Font.getFont(0, 0, 8).stringWidth(combinedText);
			int priceLabelWidth = Font.getFont(0, 0, 8).stringWidth(
					"\u91d1\u989d: ");
			// Header width estimate: name, description, 40 pixels for icons and 40 for the price
			// number, plus the price label outside states -39 and -40.
			int totalWidth = nameWidth + descWidth + 40 + 40;
			if (game.state != -39 && game.state != -40) {
				totalWidth += priceLabelWidth;
			}
			graphics.setColor(colorTable[5][0]);
			short scrollOffset = game.tickerOffset;
			// Header text is drawn only when it is wider than 120 px, and then inside a 120-px
			// clip. After tick 15 it moves left by scrollSpeed - 2 per frame and restarts at x
			// 128 once its right end passes x 4.
			if (totalWidth > 120) {
				graphics.setClip(4, 2, 120, 20);
				graphics.drawString(game.shopNames[index], scrollOffset, 2, 0);
				int drawX = scrollOffset + (nameWidth + 5);
				byte iconCount = drawUnitIcons(game.shopIconTypes[index],
						game.shopIconLevels[index], drawX, 1);
				// Each drawn icon takes 18 pixels. With no icon, the text moves on by 12.
				drawX += iconCount != 0 ? iconCount * 18 : 12;
				if (game.state != -39 && game.state != -40) {
					graphics.drawString("\u91d1\u989d:", drawX, 2, 0);
					drawX += priceLabelWidth + 4;
					drawNumber(drawX, 7, game.shopPrices[index], images[5], 20);
					drawX += 40;
				}
				graphics.drawString(combinedText, drawX, 2, 0);
				graphics.setClip(0, 0, screenWidth, screenHeight);
				if (game.tick > 15) {
					game.tickerOffset -= scrollSpeed - 2;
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
			while (col < game.gridColumns) {
				// Cells alternate colours by the parity of row plus column.
				graphics.setColor((col + row) % 2 == 0 ? 14723128 : 16308352);
				graphics.fillRect(8 + col * 19, 25 + row * 20, 19, 20);
				++col;
			}
			++row;
		}
		drawFrame((byte) 9, 5, 22, game.gridColumns * 19 + 6,
				game.gridRows * 20 + 6, false);
		// Item i sits at column i % gridColumns and row i / gridColumns, in 19x20 cells starting at (8,
		// 25). For example, i 8 with 6 columns lands at (46, 45). A selected item's cell is filled
		// before its icon is drawn.
		for (int i = 0; i < game.shopItems.length; i++) {
			if (game.shopSelected[i]) {
				graphics.setColor(colorTable[4][0]);
				graphics.fillRect(8 + i % game.gridColumns * 19,
						25 + i / game.gridColumns * 20, 19, 20);
			}
			drawImageRegionOnCanvas(8 + i % game.gridColumns * 19,
					25 + i / game.gridColumns * 20, 16, images[8].getHeight(),
					game.shopIcons[i] * 16, 0, images[8], 0);
			// Anchor 40 sets the bottom and right bits, so the number ends at the cell's
			// lower-right corner. It shows the stock minus the amount already chosen.
			drawNumber(8 + i % game.gridColumns * 19 + 19,
					25 + i / game.gridColumns * 20 + 20,
					game.shopStocks[i] - game.shopCounts[i], images[5], 40);
		}
		// Cell 7 of the item strip (x 112) is drawn beside game.money here, and beside the hero's
		// money in drawInfoPage.
		drawImageRegionOnCanvas(25, 25 + game.gridRows * 20 + 5, 16,
				images[8].getHeight(), 112, 0, images[8], 0);
		drawNumber(45, 25 + game.gridRows * 20 + 10, game.money, images[5], 20);
		int cursorX = 10 + game.cursorColumn * 19;
		int cursorY = 32 + game.cursorRow * 20;
		// The cursor bobs one pixel up or down, switching direction every fifth tick.
		if (game.tick % 5 == 0) {
			game.cursorBlink = !game.cursorBlink;
		}
		graphics.drawImage(images[6], cursorX, cursorY
				+ (game.cursorBlink ? -1 : 1), 20);
	}

	/**
	 * Draws a grey background, a fill of width * value / maxValue and a black outline. For
	 * example, width 24, value 30 and maxValue 120 fill 6 pixels. A maxValue of 0 throws
	 * ArithmeticException, and values above maxValue fill past the outline.
	 */
	public final void drawBar(int x, int y, int width, int height,
			int color, int maxValue, int value) {
		graphics.setColor(GameView.colorTable[5][1]);
		graphics.fillRect(x, y, width, height);
		graphics.setColor(color);
		graphics.fillRect(x, y, width * value / maxValue, height);
		graphics.setColor(0);
		graphics.drawRect(x, y, width, height);
	}

	/**
	 * Full-screen panel with text centred at the top (anchor 17 is HCENTER plus TOP) and a body
	 * frame from y 26 down.
	 */
	public final void drawTitle(String text) {
		drawFrame((byte) 9, 0, 0, screenWidth, screenHeight, true);
		graphics.setColor(GameView.colorTable[1][0]);
		graphics.drawString(text, screenWidth / 2, 5, 17);
		drawFrame((byte) 9, 0, 26, screenWidth, screenHeight - 26, true);
		drawFrame((byte) 9, 0, 0, screenWidth, screenHeight, false);
		drawFrame((byte) 9, 0, 0, screenWidth, screenHeight, false);
	}

	/**
	 * A 6-pixel bar, with the current value printed below it when showNumber is set.
	 */
	public final void drawLabeledBar(int xPos, int yPos, int width,
			int color, int maxValue, int currentValue, boolean showNumber) {
		drawBar(xPos, yPos, width, 6, color, maxValue, currentValue);
		if (showNumber) {
			drawNumber(xPos, yPos + 7, currentValue, images[5], 20);
		}
	}

	/**
	 * Column of main menu entries at the left, lineHeight apart from y 8, with a rounded highlight
	 * behind game.menuIndex.
	 */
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

	/**
	 * Panel of chat entries against the right edge. Entry 1 is greyed while the hero is not in a
	 * team, and entry 0 while the hero's label is "---".
	 */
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
			if (i == 2 && (!game.gmChannelOpen || game.currentMap != 9)) {
				graphics.setColor(colorTable[5][1]);
			}
			if (i == 1 && !players[0].inTeam) {
				graphics.setColor(colorTable[5][1]);
			}
			if (i == 0 && players[0].label.equals("---")) {
				graphics.setColor(colorTable[5][1]);
			}
			graphics.drawString(chatTypeNames[i], screenWidth
					- 46 + 5, 8 + i * lineHeight, 20);
			++i;
		}
	}

	/**
	 * Panel for the submenu of game.menuIndex at x 47. Its width fits the widest of entries 0 to 2
	 * (and entry 3 for menu 2) plus 14 pixels. Its top is the main entry's row, pulled up so the
	 * whole list stays above the bottom edge.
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
		// For example, with lineHeight 16 and screenHeight 220, menu 3 with five entries starts at
		// min(48, 220 - 80 - 5) = 48.
		int baseY = Math.min(game.menuIndex * lineHeight, screenHeight
				- subMenuLabels[game.menuIndex].length * lineHeight - 5);
		drawFrame((byte) 9, 47, baseY, itemWidth + 14,
				subMenuLabels[game.menuIndex].length * lineHeight + 2,
				true);
		int i = 0;
		while (i < subMenuLabels[game.menuIndex].length) {
			graphics.setColor(16777164);
			// The highlight shows only in states 2 and -5.
			if (i == game.subMenuIndex
					&& (game.state == 2 || game.state == -5)) {
				graphics.setColor(5397874);
				graphics.fillRoundRect(50, 2 + baseY + i
						* lineHeight, itemWidth + 8, lineHeight - 2,
						8, 8);
				graphics.setColor(60928);
			}
			String label = (game.menuIndex == 0) && (i == 3) ? players[0].stallOpen ? "\u6536\u644a"
					: "\u6446\u644a"
					: subMenuLabels[game.menuIndex][i];
			// Greyed entries: the first entry of menu 0 while itemsLocked, entry 1 of menu 1 when
			// mapType is 10, entries 3 and 4 of menu 2 always, and entry 1 of menu 3 while the
			// hero's label is "---".
			if (game.menuIndex == 0 && i == 0 && game.itemsLocked) {
				graphics.setColor(colorTable[5][1]);
			}
			if (game.menuIndex == 1 && i == 1 && players[0].mapType == 10) {
				graphics.setColor(colorTable[5][1]);
			}
			if (game.menuIndex == 2 && (i == 3 || i == 4)) {
				graphics.setColor(colorTable[5][1]);
			}
			if (game.menuIndex == 3 && i == 1 && players[0].label.equals("---")) {
				graphics.setColor(colorTable[5][1]);
			}
			graphics.drawString(label, 53, 3 + baseY + i
					* lineHeight, 20);
			++i;
		}
	}

	/**
	 * Draws the whole map centred, at miniMapCellSize pixels per tile. The background, tiles,
	 * region colours and enemy markers are drawn only while game.tick is below 2; later calls only
	 * redraw the blinking player dot.
	 */
	public final void drawMiniMap() {
		// This centres the map with one miniMapCellSize-square cell per tile. For example, screenWidth
		// 176, 40 columns and miniMapCellSize 3 give baseX (176 - 120) / 2 = 28.
		int baseX = (screenWidth - map.cols * miniMapCellSize) / 2;
		int baseY = (screenHeight - map.rows * miniMapCellSize) / 2;
		if (game.tick < 2) {
			graphics.setColor(colorTable[1][0]);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			drawFrame((byte) 9, 0, 0, screenWidth, screenHeight, false);
			// reload the region flags once per map
			if (game.regionStates[0] == -1 && game.regionMapId != game.currentMap) {
				game.regionMapId = game.currentMap;
				game.regionStates[0] = 1;
				int i = 1;
				while (i < 64) {
					game.regionStates[i] = -1;
					++i;
				}
				i = 0;
				while (i < map.tiles.length) {
					int region;
					byte[] data;
					// bits 10-14 of a tile hold its region number
					if ((region = (map.tiles[i] & 31744) >> 10) > 0
							&& region < 64
							&& game.regionStates[region] == -1
							&& (data = scriptPlayer.loadRecord(region)) != null) {
						ByteArrayInputStream bais = new ByteArrayInputStream(data);
						DataInputStream dis = new DataInputStream(bais);
						try {
							game.regionStates[region] = dis.readByte();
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
					// Region state 1 draws the tile in colorTable[4][0]. Any other state keeps the
					// blocked or open colour.
					switch (game.regionStates[region]) {
					case 1:
						graphics.setColor(colorTable[4][0]);
						break;
					default:
						break;
					}
				}
				// Tile i sits at column i % cols and row i / cols. For example, tile 85 of a
				// 40-column map with 2-pixel cells is drawn at (baseX + 10, baseY + 4).
				graphics.fillRect(i % map.cols
						* miniMapCellSize + baseX, i
						/ map.cols * miniMapCellSize + baseY,
						miniMapCellSize, miniMapCellSize);
				++i;
			}
			if (game.enemyConfigs != null) {
				i = 0;
				while (i < game.enemyConfigs.length) {
					if (game.enemyConfigs[i].visible) {
						graphics.setColor(colorTable[3][0]);
						// Marker positions are in pixels, and dividing by the tile size turns them
						// into cells. For example, x 160, tileWidth 16 and miniMapCellSize 3 put the
						// dot 30 px right of baseX.
						graphics.fillArc(game.enemyConfigs[i].posX
								* miniMapCellSize / TileLayer.tileWidth
								+ baseX, game.enemyConfigs[i].posY
								* miniMapCellSize / TileLayer.tileHeight
								+ baseY, miniMapCellSize * 3,
								miniMapCellSize * 3, 0, 360);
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
		// The dot is three cells across, with its corner at the player's tile position.
		graphics.fillArc(players[0].posX * miniMapCellSize / TileLayer.tileWidth
				+ baseX, players[0].posY * miniMapCellSize / TileLayer.tileHeight
				+ baseY, miniMapCellSize * 3, miniMapCellSize * 3, 0, 360);
	}

	/**
	 * Draws the left half of images[2] at the bottom-left corner.
	 */
	public final void drawFooterIcon() {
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
		// Three empty unit slots. The units themselves are filled in by other code, and the code
		// here indexes 0 to 2 without null checks.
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
		diamondOffsets = new byte[][] { { 1, 1 }, { 0, 2 }, { -1, 1 } };
		hexagonOffsets = new byte[][] { { 2, 1 }, { 2, 3 }, { 0, 4 },
				{ -2, 3 }, { -2, 1 } };
		// Cycle read by drawAndAdvanceFrame: two frames each at x 0, 10, 20, 10 and 0, then five
		// frames of -1 that draw nothing.
		statusIconOffsets = new byte[] { 0, 0, 10, 10, 20, 20, 10, 10, 0, 0, -1,
				-1, -1, -1, -1 };
	}

    /**
     * Draws the right half of images[2] at the bottom-right corner.
     */
    public final void drawRightFooterIcon() {
        drawImageRegionOnCanvas(screenWidth - 2 - this.images[2].getWidth() / 2, screenHeight
                - 2
                - this.images[2].getHeight(), this.images[2].getWidth() / 2, this.images[2].getHeight(), this.images[2].getWidth() / 2, 0, this.images[2], 0);
    }

    /**
     * Draws an optional fill and three nested outlines one pixel apart, then the corner image at
     * each corner. The top-left corner is plain, the top-right is mirrored (transform 2), the
     * bottom-left is flipped vertically (1) and the bottom-right is rotated 180 degrees (3).
     */
    public final void drawFrame(byte imageIndex, int x, int y, int w, int h, boolean fill) {
        if (fill) {
            this.graphics.setColor(3_686_480);
            this.graphics.fillRect(x, y, w, h);
        }
        this.graphics.setColor(3_355_443);
        this.graphics.drawRect(x, y, w - 1, h - 1);
        this.graphics.setColor(15_054_419);
        this.graphics.drawRect(x + 1, y + 1, w - 2 - 1, h - 2 - 1);
        this.graphics.setColor(5_972_261);
        this.graphics.drawRect(x + 2, y + 2, w - 4 - 1, h - 4 - 1);
        this.drawImageRegionOnCanvas(x, y, this.images[imageIndex].getWidth(), this.images[imageIndex].getHeight(), 0, 0, this.images[imageIndex], 0);
        this.drawImageRegionOnCanvas(x + w - this.images[imageIndex].getWidth(), y, this.images[imageIndex].getWidth(), this.images[imageIndex].getHeight(), 0, 0, this.images[imageIndex], 2);
        this.drawImageRegionOnCanvas(x, y
                + h - this.images[imageIndex].getHeight(), this.images[imageIndex].getWidth(), this.images[imageIndex].getHeight(), 0, 0, this.images[imageIndex], 1);
        this.drawImageRegionOnCanvas(x + w - this.images[imageIndex].getWidth(), y
                + h
                - this.images[imageIndex].getHeight(), this.images[imageIndex].getWidth(), this.images[imageIndex].getHeight(), 0, 0, this.images[imageIndex], 3);
    }

    /**
     * Text box placed a tenth of the screen down. It returns true, and draws nothing, once page is
     * past the last page.
     */
    public final boolean showText(String text, int page, byte imageIndex) {
        return drawTextBox((short) (screenHeight / 10), text, page, imageIndex);
    }

    // Draws one page (three lines) of the text; returns true once the page is past the end
    private boolean drawTextBox(int y, String text, int page, byte imageIndex) {
        // A negative page shows the first page.
        if (page < 0) {
            page = 0;
        }
        int lineColor = 10_203_872;
        int fillColor = 7_702_443;
        short lineHeight = (short) Font.getFont(0, 0, 8).getHeight();
        short glyphWidth = (short) Font.getFont(0, 0, 8).stringWidth("测");

        short boxX = (short) (screenWidth / 8);
        short boxY = (short) y;
        short boxWidth = (short) (screenWidth * 6 / 8);
        short boxHeight = (short) (lineHeight * 3 + 9 + 10);
        short textX = (short) (boxX + 5);
        short textY = (short) (boxY + 5);
        short innerWidth;
        // Characters per line, based on the width of one wide glyph. With screenWidth 176 the box
        // is 132 wide and the inner width 122, so a 12-pixel glyph gives 10 characters.
        short charsPerLine = (short) ((innerWidth = (short) (boxWidth - 10)) / glyphWidth);

        short lineCount;
        // Both counts round up: 23 characters at 10 per line make 3 lines, and 3 lines make 1
        // page. An empty text has no pages, so page 0 already returns true.
        if ((lineCount = (short) (text.length() / charsPerLine)) * charsPerLine < text.length()) {
            lineCount++;
        }

        short pageCount;
        if ((pageCount = (short) (lineCount / 3)) * 3 < lineCount) {
            pageCount++;
        }
        if (page >= pageCount) {
            return true;
        }
        // The body is offset 3 pixels and drawn 5 pixels wider than boxWidth, with light top and
        // left edges and dark right and bottom edges.
        this.graphics.setColor(fillColor);
        this.graphics.fillRect(boxX + 3, boxY + 3, boxWidth + 5, boxHeight);
        this.graphics.setColor(lineColor);
        this.graphics.drawLine(boxX + 3, boxY + 3, boxX + 3 + boxWidth + 5, boxY + 3);
        this.graphics.drawLine(boxX + 3, boxY + 3, boxX + 3, boxY + 3 + boxHeight);
        this.graphics.setColor(3_355_443);
        this.graphics.drawLine(boxX + 3 + boxWidth + 5, boxY + 3, boxX + 3 + boxWidth + 5, boxY + 3 + boxHeight);

        this.graphics.drawLine(boxX + 3, boxY + 3 + boxHeight, boxX + 3 + boxWidth + 5, boxY + 3 + boxHeight);
        try {
            for (int line = 0; (line < 3) && (page * 3 + line < lineCount); line++) {

                // A line shorter than charsPerLine takes the rest of the text.
                String lineText = text.length() - page * 3 * charsPerLine - line * charsPerLine < charsPerLine ? text.substring(page * 3 * charsPerLine + line * charsPerLine)
                        : text.substring(page * 3 * charsPerLine + line * charsPerLine, page * 3 * charsPerLine + line * charsPerLine + charsPerLine);
                this.graphics.setColor(16_777_164);
                this.graphics.drawString(lineText, textX, textY + line * (lineHeight + 3), 0);
            }
        } catch (Exception ignored) {
        }

        // When imageIndex is valid, an arrow at the top marks earlier pages and a 180-degree
        // turned arrow at the bottom marks later ones.
        if ((imageIndex >= 0) && (this.images[imageIndex] != null)) {
            if (page > 0) {
                this.drawImageRegionOnCanvas(boxX + boxWidth - 12, boxY + 4, 14, 8, 0, 0, this.images[imageIndex], 0);
            }
            if (page < pageCount - 1) {
                this.drawImageRegionOnCanvas(boxX + boxWidth - 12, boxY + boxHeight - 6, 14, 8, 0, 0, this.images[imageIndex], 3);
            }
        }
        return false;
    }

    /**
     * Draws value with 7-pixel digit cells from image, digit d at x 7·d. Flags use the Graphics
     * anchor bits: nothing is drawn unless 4, 8, 16 or 32 is set, 8 right-aligns by moving x left
     * 7 pixels per digit, and 32 moves y up 7. A negative value gets the cell at x 105 just left
     * of the first digit.
     */
    public final void drawNumber(int x, int y, int value, Image image, int flags) {
        if ((flags & 0x3C) != 0) {
            int digits = 1;

            int absValue = Math.abs(value);
            while (absValue > 9) {
                absValue /= 10;
                digits++;
            }
            if ((flags & 0x8) != 0) {
                x -= 7 * digits;
            }
            if ((flags & 0x20) != 0) {
                y -= 7;
            }
            if (value < 0) {
                this.drawImageRegionOnCanvas(x - 7, y, 7, image.getHeight(), 105, 0, image, 0);
            }
            // Digits are drawn from the last one leftwards. For example, -42 with flags 24 at x
            // 120 moves x to 106, so the sign cell goes to 99, the 4 to 106 and the 2 to 113.
            for (int index = 0; index < digits; index++) {
                int digit = Math.abs(value % 10);
                value /= 10;
                this.drawImageRegionOnCanvas(x + (digits - 1 - index) * 7, y, 7, 7, digit * 7, 0, image, 0);
            }
        }
    }

    /**
     * Setup order matters. The screen, view and tile sizes are fixed first because visibleTiles is
     * sized from them. The canvas, font, image and animation arrays, screens and shared GameState
     * must all exist before the loader enters the splash screen.
     */
    protected GameView(GameAppBase app) {
        super(false);

        int visibleTileCount;
        // frameDelay starts at 10, so unless it was changed first, this branch gives 24-pixel
        // tiles and a 216×264 area (viewWidth×viewHeight). The other branch gives 16-pixel tiles and
        // 192×240.
        if (frameDelay > 9) {
            screenWidth = 176;
            screenHeight = 220;
            viewWidth = 216;
            viewHeight = 264;
            TileLayer.tileWidth = 24;
            TileLayer.tileHeight = 24;
            visibleTileCount = 99;
        } else {
            screenWidth = 176;
            screenHeight = 220;
            viewWidth = 192;
            viewHeight = 240;
            TileLayer.tileWidth = 16;
            TileLayer.tileHeight = 16;
            visibleTileCount = 180;
        }
        visibleTiles = new short[visibleTileCount];
        miniMapCellSize = 2;

        setFullScreenMode(true);

        this.app = app;

        // Graphics of the off-screen buffer. paint later replaces it with its own argument and
        // then with null.
        this.graphics = getGraphics();

        this.graphics.setFont(Font.getFont(0, 0, 8));

        this.charWidth = Font.getFont(0, 0, 8).stringWidth("啊");
        this.images = new Image[60];
        this.iconImages = new Image[6];
        this.animations = new AnimationPlayer[10];

        this.scriptPlayer = new EventScriptPlayer(this);

        this.splashScreen = new SplashScreen();
        this.titleScreen = new GameScreen();
        this.loader = new LoadingScreen();

        // game is static, so this also sets the GameState that every static method here reads.
        this.game = new GameState();
        this.md5 = new Md5();
        if (!isLoggedIn) {
            this.engine = new BattleController(this.game);
        }

        if (useMapBuffer) {
            map.init(this);
        }

        // The loader receives this view first. The four-argument call then starts the splash
        // screen through it; startLoadingScreen uses the same call for the game screen.
        this.loader.enter(this);

        this.loader.enter(null, this.splashScreen, false, false);
    }

    /**
     * Clears all image slots and replaces the array, so loading starts again at slot 0. It also
     * drops iconImages entirely, empties the animation slots, deletes the "event" record store and
     * asks for garbage collection.
     */
    protected final void releaseImages() {
        for (int index = this.images.length - 1; index >= 0; index--) {
            if (this.images[index] != null) {
                this.images[index] = null;
            }
        }
        this.images = new Image[60];
        this.imageCount = 0;

        if (this.iconImages != null) {
            for (int index = this.iconImages.length - 1; index >= 0; index--) {
                if (this.iconImages[index] != null) {
                    this.iconImages[index] = null;
                }
            }
            // iconImages is left null, while animations keeps its array with empty slots.
            this.iconImages = null;
        }
        if (this.animations != null) {
            for (int index = this.animations.length - 1; index >= 0; index--) {
                if (this.animations[index] != null) {
                    this.animations[index] = null;
                }
            }
        }
        // A missing store makes deleteRecordStore throw, and that is ignored.
        try {
            RecordStore.deleteRecordStore("event");
        } catch (Exception ignored) {
        }

        System.gc();
    }

    /**
     * Loads a resource image into the next slot and returns it. A failed load returns null but
     * still uses up the slot, so later images keep the slot numbers their load order gives them. A
     * 61st load before releaseImages throws ArrayIndexOutOfBoundsException.
     */
    protected final Image loadImage(String name) {
        try {
            this.images[this.imageCount] = Image.createImage(name);
        } catch (IOException ignored) {
        }

        this.imageCount = ((short) (this.imageCount + 1));

        return this.images[(this.imageCount - 1)];
    }

    // Reads a resource holding a 16-bit length followed by PNG data without its signature
    final Image loadSpriteSheet(String path) {
        InputStream input = getClass().getResourceAsStream(path);

        byte[] imageData = null;
        try {
            // The length is a big-endian 16-bit value cast to short, so it must be below 32768.
            byte[] data = new byte[(short) ((0 | input.read() & 0xFF) << 8 | input.read() & 0xFF)];

            new DataInputStream(input).readFully(data);
            input.close();

            imageData = new byte[pngHeader.length + data.length];

            System.arraycopy(pngHeader, 0, imageData, 0, pngHeader.length);

            System.arraycopy(data, 0, imageData, pngHeader.length, data.length);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // If reading failed, imageData is still null here, and this throws NullPointerException to
        // the caller.
        return Image.createImage(imageData, 0, imageData.length);
    }

    /**
     * This uses the same length-prefixed format as loadSpriteSheet, but reads from a byte array.
     * readFully throws if fewer bytes remain than the length says.
     */
    static Image decodeImage(byte[] data) {
        ByteArrayInputStream byteInput = new ByteArrayInputStream(data);
        DataInputStream dataInput = new DataInputStream(byteInput);

        byte[] imageData = null;
        try {
            byte[] buffer = new byte[(short) ((0 | dataInput.read() & 0xFF) << 8 | dataInput.read() & 0xFF)];

            dataInput.readFully(buffer, 0, buffer.length);

            imageData = new byte[pngHeader.length + buffer.length];

            System.arraycopy(pngHeader, 0, imageData, 0, pngHeader.length);

            System.arraycopy(buffer, 0, imageData, pngHeader.length, buffer.length);

            byteInput.close();
            dataInput.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return Image.createImage(imageData, 0, imageData.length);
    }

    protected final void showNotify() {
        if (isHidden) {
            isHidden = false;
        }
    }

    protected final void hideNotify() {
        isHidden = true;
    }

    public final void paint(Graphics graphics) {
        this.graphics = graphics;
        // The active screen draws the whole frame through the helpers here while graphics points
        // at this call's Graphics.
        this.activeMenu.update();

        this.graphics.setColor(0);
        // On displays larger than 176×220, the strips to the right and below are blacked out. The
        // [BETA] mark appears only when those strips are at least 41 and 21 pixels.
        this.graphics.fillRect(screenWidth, 0, getWidth() - screenWidth, getHeight());
        this.graphics.fillRect(0, screenHeight, screenWidth, getHeight() - screenHeight);
        if ((getWidth() - screenWidth > 40) && (getHeight() - screenHeight > 20)) {
            this.graphics.setColor(15_724_527);
            this.graphics.drawString("[BETA]", getWidth() - 2, getHeight() - 2, 40);
        }
        // Clearing graphics closes the window in which drawing helpers may run.
        this.graphics = null;
        drawing = false;

        // On every twelfth game frame, while the game screen is active and visible and sound is
        // on, the first sound player is started again. This is skipped when its state is 400 or
        // musicMode is outside 0 to 2, and errors are ignored.
        if ((this.activeMenu == game) && (!isHidden) && (soundEnabled) && (game.frameCounter % 12 == 0)) {
            try {
                if ((game.soundPlayers != null) && (game.soundPlayers[0] != null) && (game.soundPlayers[0].getState() != 400) && ((game.musicMode == 0) || (game.musicMode == 1) || (game.musicMode == 2))) {
                    game.soundPlayers[0].start();
                }
            } catch (Exception ignored) {
            }
        }
    }

    public final void startTimer() {
        // Repaints every repaintInterval milliseconds (70 at start), beginning at once. refreshTimer
        // is static, so a second call replaces the reference and stopTimer cancels only the newest
        // timer.
        this.refreshTimer = new Timer();
        RepaintTask task = new RepaintTask(this);
        this.refreshTimer.schedule(task, 0L, repaintInterval);
    }

    /**
     * Cancels the timer from the latest startTimer call. Calling it before any startTimer throws
     * NullPointerException.
     */
    public static void stopTimer() {
        refreshTimer.cancel();
    }

    /**
     * Fills the whole view window, which is wider and taller than the screen. The clip stays at
     * the view size until something resets it.
     */
    public final void fillBackground(int color) {
        this.graphics.setColor(color);
        this.graphics.setClip(0, 0, viewWidth, viewHeight);
        this.graphics.fillRect(0, 0, viewWidth, viewHeight);
    }

    /**
     * Draws a w×h region of image at (x, y), with transform given as a MIDP Sprite code from 0 to
     * 7. When useDirectGraphics is set, the region is produced by a clip on the Nokia DirectGraphics path.
     */
    public static void drawImageRegion(Graphics graphics, int x, int y, int w, int h, int srcX, int srcY, Image image, int transform) {
        // On the DirectGraphics path the whole image is drawn, shifted so that the wanted region
        // lands at (x, y), and a clip of the destination size hides the rest.
        if (useDirectGraphics) {
            int clipX = x;
            int clipY = y;
            int clipW = w;
            int clipH = h;
            // Sprite codes become DirectGraphics manipulations: 16384 and 8192 are the vertical
            // and horizontal flips, and plain numbers are counter-clockwise rotations, so Sprite's
            // 90-degree turn (5) becomes 270. Flipped cases measure the shift from the far edge:
            // image width 64, srcX 16 and w 16 give 64 - 16 - 16 = 32.
            switch (transform) {
                case 0:
                    transform = 0;
                    x -= srcX;
                    y -= srcY;
                    break;
                case 1:
                    transform = 16_384;
                    x -= srcX;
                    y -= image.getHeight() - srcY - h;
                    break;
                case 2:
                    transform = 8_192;
                    x -= image.getWidth() - srcX - w;
                    y -= srcY;
                    break;
                case 3:
                    transform = 180;
                    x -= image.getWidth() - srcX - w;
                    y -= image.getHeight() - srcY - h;
                    break;
                case 4:
                    transform = 8_462;
                    x -= srcY;
                    y -= srcX;
                    // A quarter turn swaps the clip's width and height, since the drawn region is
                    // h wide and w high.
                    clipW = h;
                    clipH = w;
                    break;
                case 5:
                    transform = 270;
                    x -= image.getHeight() - srcY - h;
                    y -= srcX;
                    clipW = h;
                    clipH = w;
                    break;
                case 6:
                    transform = 90;
                    x -= srcY;
                    y -= image.getWidth() - srcX - w;
                    clipW = h;
                    clipH = w;
                    break;
                case 7:
                    transform = 8_282;
                    x -= image.getHeight() - srcY - h;
                    y -= srcX;
                    clipW = h;
                    clipH = w;
            }
            graphics.setClip(clipX, clipY, clipW, clipH);

            DirectUtils.getDirectGraphics(graphics).drawImage(image, x, y, 20, transform);

            // The clip is then reset to the full logical screen, so on this path any clip the
            // caller set before the call is gone.
            graphics.setClip(0, 0, screenWidth, screenHeight);
        } else {
            // Anchor 20 is TOP plus LEFT.
            graphics.drawRegion(image, srcX, srcY, w, h, transform, x, y, 20);
        }
    }

    public final void drawImageRegionOnCanvas(int x, int y, int w, int h, int srcX, int srcY, Image image, int transform) {
        drawImageRegion(this.graphics, x, y, w, h, srcX, srcY, image, transform);
    }

    /**
     * Keys are translated by mapKeyCode before the active screen sees them.
     */
    protected final void keyPressed(int keyCode) {
        this.activeMenu.keyPressed(mapKeyCode(keyCode));
    }

    protected final void keyReleased(int keyCode) {
        this.activeMenu.keyReleased(mapKeyCode(keyCode));
    }

    // Maps the number keys 2/4/5/6/8 to the direction and fire codes
    private static int mapKeyCode(int keyCode) {
        switch (keyCode) {
            // Soft keys -6 and -7 pass through. Number keys 2, 4, 6 and 8 become the direction
            // codes -1, -3, -4 and -2, and 5 becomes -5. For example, '4' (52) arrives as -3,
            // which the hire and stat digit editors treat as moving to a higher place.
            case -7:
                return -7;
            case -6:
                return -6;
            case -1:
            case 50:
                return -1;
            case 52:
                return -3;
            case 54:
                return -4;
            case 56:
                return -2;
            case 53:
                return -5;
            default:
                return keyCode;
        }
    }

    /**
     * ringSize is the slot count, and menuItems must hold at least that many entries. Per
     * slot, the stored row holds the menu item, the current slot index and the unwrapped index from
     * the last rotation.
     */
    public final void setupLayout(byte ringSize, short spacing, short originX, short originY, byte[] menuItems) {
        this.ringSize = ringSize;
        this.spacing = spacing;
        this.originX = originX;
        this.originY = originY;

        this.slotItems = new byte[ringSize][3];

        this.positions = new short[ringSize][2];

        this.animPositions = new short[ringSize][6];
        // computePositions reads ringSize, spacing and the origin, so those must be set first.
        computePositions();

        // Slots start at rest on their computed positions, each holding menuItems[index] at its
        // own index.
        for (int index = 0; index < ringSize; index++) {
            this.animPositions[index][0] = this.positions[index][0];
            this.animPositions[index][1] = this.positions[index][1];

            this.slotItems[index][0] = menuItems[index];
            this.slotItems[index][1] = ((byte) index);
        }
        this.actionIndex = 0;
    }

    /**
     * Draws each slot at its animated position, 25 pixels lower: the image at
     * titleScreen.itemIconIndex, a circle highlighted for actionIndex, and cell index of the
     * six-cell strip at titleScreen.helpIconIndex. The cell follows the array index, so each
     * picture travels with its slot.
     */
    private void drawSlots() {
        for (int index = 0; index < this.slotItems.length; index++) {
            this.drawImageRegionOnCanvas(this.animPositions[index][0] + 2, this.animPositions[index][1] + 2
                            + 25, this.images[this.titleScreen.itemIconIndex].getWidth(), this.images[this.titleScreen.itemIconIndex].getHeight(), 0, 0, this.images[this.titleScreen.itemIconIndex], 0);

            int color = index == this.actionIndex ? 14_341_336 : 2_895_696;

            this.graphics.setColor(color);
            this.graphics.fillArc(this.animPositions[index][0] + 5, this.animPositions[index][1] + 5 + 25, 14, 14, 0, 360);

            this.drawImageRegionOnCanvas(this.animPositions[index][0] + 5, this.animPositions[index][1]
                    + 5
                    + 25, this.images[this.titleScreen.helpIconIndex].getWidth() / 6, this.images[this.titleScreen.helpIconIndex].getHeight(), index * this.images[this.titleScreen.helpIconIndex].getWidth() / 6, 0, this.images[this.titleScreen.helpIconIndex], 0);
        }
    }

    /**
     * One frame of the ring menu: a plain redraw when still, otherwise one interpolation step.
     */
    public final void update() {
        if (!this.animating) {
            drawMenu();
        } else {
            stepAnimation();
        }
    }

    /**
     * With 24-pixel tiles (frameDelay above 9), this draws an opaque rectangle in colorTable[2][1]
     * and ignores rgb. The DirectGraphics path fills with rgb[0] as an ARGB colour. Otherwise
     * drawRGB uses scan length 0, so every row repeats the first w values and rgb needs only w
     * entries.
     */
    public final void drawRgbRegion(int[] rgb, int x, int y, int w, int h) {
        if (frameDelay > 9) {
            this.graphics.setColor(colorTable[2][1]);
            this.graphics.fillRect(x, y, w, h);
            return;
        }
        if (useDirectGraphics) {
            DirectUtils.getDirectGraphics(this.graphics).setARGBColor(rgb[0]);

            this.graphics.fillRect(x, y, w, h);
        } else {
            this.graphics.drawRGB(rgb, 0, 0, x, y, w, h, true);
        }
    }

    /**
     * Draws the label box of the current action, then the slots.
     */
    private void drawMenu() {
        int[] rgb = new int[147];
        for (int index = 0; index < 147; index++) {
            rgb[index] = this.highlightColor;
        }
        int offsetY = 0;
        // Vertical nudge by screen height. At 220, -220 * 8 / 100 = -17 moves the box from y 149
        // to 132, at x 66. Heights above 220 get no nudge.
        if ((screenHeight > 128) && (screenHeight <= 160)) {
            offsetY = -50;
        } else if (screenHeight <= 128) {
            offsetY = -screenHeight * 6 / 100;
        } else if (screenHeight > 160 && screenHeight <= 220) {
            offsetY = -screenHeight * 8 / 100;
        }
        drawRgbRegion(rgb, screenWidth * 3 / 8, screenHeight * 68 / 100 + offsetY, 35, 21);

        this.graphics.setColor(this.highlightColor);

        this.graphics.drawRoundRect(screenWidth * 3 / 8 - 1, screenHeight * 68 / 100 - 1 + offsetY, 35, 21, 10, 10);

        this.graphics.setColor(11_184_810);
        this.graphics.drawRoundRect(screenWidth * 3 / 8, screenHeight * 68 / 100
                + offsetY, 35, 21, 10, 10);
        this.graphics.setColor(15_724_527);
        this.graphics.drawString(labels[this.actionIndex], screenWidth * 3 / 8
                + 3, screenHeight * 68 / 100 + offsetY, 0);
        drawSlots();
    }

    /**
     * Moves every slot from its start towards its target by the fraction (animStep + 5) / 9, so
     * steps 0 to 4 cover 5/9 to 9/9 and step 4 lands exactly. For example, a start of 0 and a
     * target of 90 give 50, 60, 70, 80 and 90.
     */
    private void stepAnimation() {
        for (int index = 0; index < this.slotItems.length; index++) {
            this.animPositions[index][0] = (short) (this.animPositions[index][2] + (this.animStep + 5) * (this.animPositions[index][4] - this.animPositions[index][2]) / 9);
            this.animPositions[index][1] = (short) (this.animPositions[index][3] + (this.animStep + 5) * (this.animPositions[index][5] - this.animPositions[index][3]) / 9);
        }

        drawMenu();

        this.animStep = ((byte) (this.animStep + 1));
        // After the fifth step, pendingRotation -1 ends the animation, while 0 or 1 starts the next
        // rotation at once.
        if (this.animStep == 5) {
            switch (this.pendingRotation) {
                case -1:
                    this.animating = false;
                    break;
                case 0:
                    rotateSlots((byte) 0);
                    this.animStep = 0;
                    break;
                case 1:
                    rotateSlots((byte) 1);
                    this.animStep = 0;
            }
        }
    }

    /**
     * Slot 0 sits 40 pixels above the origin. The others are offset by spacing times
     * diamondOffsets for 4 slots, or by half the spacing times hexagonOffsets for 6. Any other
     * count leaves them at (0, 0).
     */
    private void computePositions() {
        // For example, ringSize 4, spacing 30 and origin (88, 150) give (88, 110), (118, 140),
        // (88, 170) and (58, 140), a diamond.
        this.positions[0][0] = this.originX;
        this.positions[0][1] = ((short) (this.originY - 40));
        for (int index = 1; index < this.ringSize; index++) {
            switch (this.ringSize) {
                case 4:
                    this.positions[index][0] = ((short) (this.positions[0][0] + this.spacing * diamondOffsets[(index - 1)][0]));

                    this.positions[index][1] = ((short) (this.positions[0][1] + this.spacing * diamondOffsets[(index - 1)][1]));

                    break;
                case 6:
                    this.positions[index][0] = ((short) (this.positions[0][0] + this.spacing / 2 * hexagonOffsets[(index - 1)][0]));

                    this.positions[index][1] = ((short) (this.positions[0][1] + this.spacing / 2 * hexagonOffsets[(index - 1)][1]));
            }
        }
    }

    /**
     * Starts one rotation. For each slot it records the current drawn position as the start and a
     * neighbour's position as the target, and updates the slot's index with wraparound;
     * actionIndex shifts the same way. stepAnimation then moves the slots over five frames.
     */
    private void rotateSlots(byte direction) {
        this.animating = true;
        switch (direction) {
            // Direction 0 moves each slot to the previous slot's place and advances actionIndex with
            // wraparound; direction 1 does the reverse.
            case 0:
                for (int i = 0; i < this.slotItems.length; i++) {
                    // Column 2 keeps the unwrapped value, which can be -1 here or ringSize in
                    // direction 1.
                    this.slotItems[i][2] = ((byte) (--this.slotItems[i][1]));
                    if (this.slotItems[i][1] < 0) {
                        this.slotItems[i][1] = ((byte) (this.ringSize - 1));
                    }
                    this.animPositions[i][2] = this.animPositions[i][0];

                    this.animPositions[i][3] = this.animPositions[i][1];
                    if (i == 0) {
                        this.animPositions[i][4] = this.animPositions[(this.ringSize - 1)][0];

                        this.animPositions[i][5] = this.animPositions[(this.ringSize - 1)][1];
                    } else {
                        this.animPositions[i][4] = this.animPositions[(i - 1)][0];

                        this.animPositions[i][5] = this.animPositions[(i - 1)][1];
                    }
                }
                // For example, with four slots actionIndex 3 wraps to 0.
                this.actionIndex = ((byte) (this.actionIndex + 1));
                if (this.actionIndex == this.ringSize) {
                    this.actionIndex = 0;
                }
                break;
            case 1:
                for (int i = 0; i < this.slotItems.length; i++) {
                    this.slotItems[i][2] = ((byte) (++this.slotItems[i][1]));
                    if (this.slotItems[i][1] == this.ringSize) {
                        this.slotItems[i][1] = 0;
                    }
                    this.animPositions[i][2] = this.animPositions[i][0];

                    this.animPositions[i][3] = this.animPositions[i][1];

                    if (i == this.ringSize - 1) {
                        this.animPositions[i][4] = this.animPositions[0][0];

                        this.animPositions[i][5] = this.animPositions[0][1];
                    } else {
                        this.animPositions[i][4] = this.animPositions[(i + 1)][0];

                        this.animPositions[i][5] = this.animPositions[(i + 1)][1];
                    }
                }
                this.actionIndex = ((byte) (this.actionIndex - 1));
                if (this.actionIndex < 0) {
                    this.actionIndex = ((byte) (this.ringSize - 1));
                }
        }
    }

    /**
     * Ignored while animating. Only directions 0 and 1 are accepted, and both restart animStep.
     */
    public final void startRotation(byte direction) {
        if (!animating) {
            switch (direction) {
                case 0:
                    pendingRotation = 0;
                    rotateSlots((byte) 0);
                    animStep = 0;
                    return;

                case 1:
                    pendingRotation = 1;
                    rotateSlots((byte) 1);
                    animStep = 0;
                    return;
            }
        }
    }

    /**
     * Network data goes straight to the active screen.
     */
    public final void receiveData(int command, byte[] data) {
        activeMenu.receiveData(command, data);
    }

    /**
     * Does nothing while graphics is unset. When textShadows, draws a shadow one pixel right and one
     * pixel down, then the text in column 0 of the colour row. Otherwise it draws only the text,
     * in column 1.
     */
    public final void drawShadowText(String text, int x, int y, int anchor, int colorIndex, int shadowColor) {
        if (graphics != null) {
            if (textShadows) {
                graphics.setColor(shadowColor);
                graphics.drawString(text, x + 1, y, anchor);
                graphics.drawString(text, x, y + 1, anchor);
                graphics.setColor(colorTable[colorIndex][0]);
            } else {
                graphics.setColor(colorTable[colorIndex][1]);
            }
            graphics.drawString(text, x, y, anchor);
        }
    }

    /**
     * Full-screen loading panel with text and a red bar. Each call advances cursorIndex, and
     * segment i of six, each screenWidth / 8 wide, is lit when it lies among the six places from
     * cursorIndex % 12 downwards.
     */
    public final void drawLoadingBar(String text) {
        cursorIndex++;
        graphics.setColor(0x1e293f);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.setColor(0xefefef);
        graphics.drawString(text + "...", screenWidth / 8, screenHeight / 2 - 20, 20);
        graphics.setColor(0);
        graphics.fillRect(screenWidth / 8 + 2, screenHeight / 2 + 2, screenWidth * 3 / 4, 11);
        graphics.setColor(0xee0000);
        graphics.fillRect(screenWidth / 8 + 1, screenHeight / 2 + 1, screenWidth * 3 / 4 - 1, 10);
        // For example, cursorIndex 14 gives 2 and lights segments 2, 1 and 0. At 11 no segment
        // falls in 0 to 5, so the sweep pauses for one call before it restarts.
        for (int i = cursorIndex % 12; i >= cursorIndex % 12 - 5; i--) {
            if (i > 5 || i < 0) {
                continue;
            }
            graphics.setColor(0xcc0000 - (i - cursorIndex % 12 - 4) * 0x220000);
            graphics.fillRect(16 + screenWidth / 8 * i, screenHeight / 2 + 1, screenWidth / 8, 10);
        }
    }

    /**
     * Draws the whole image with a Sprite transform.
     */
    public final void drawAnimatedImage(int x, int y, int transform, Image image) {
        drawImageRegionOnCanvas(x, y, image.getWidth(), image.getHeight(), 0, 0, image, transform);
    }

    /**
     * Draws an image that jitters one pixel. direction picks both the axis and the transform: 0
     * plain, 1 flipped vertically (1), 2 turned 270 degrees (6) and 3 turned 90 degrees (5). One
     * call in six moves it the other way.
     */
    public final void drawBlinkingImage(int x, int y, byte direction, Image image) {
        animTicks++;
        animTicks = animTicks <= 0x7fffffff ? animTicks : 0;
        switch (direction) {
            case 0:
                drawAnimatedImage(x, y + (animTicks % 6 != 0 ? 1 : -1), 0, image);
                return;

            case 1:
                drawAnimatedImage(x, y + (animTicks % 6 == 0 ? 1 : -1), 1, image);
                return;

            case 2:
                drawAnimatedImage(x + (animTicks % 6 != 0 ? 1 : -1), y, 6, image);
                return;

            case 3:
                drawAnimatedImage(x + (animTicks % 6 == 0 ? 1 : -1), y, 5, image);
                return;
        }
    }

    /**
     * Rounded box with an inner square. A checked box gets a filled square, and the label starts
     * 18 pixels right of x.
     */
    private void drawCheckbox(String label, boolean checked, int x, int y) {
        graphics.setColor(colorTable[5][0]);
        graphics.drawRoundRect(x + 3, y + 1, 12, 12, 5, 5);
        graphics.drawRect(x + 2 + 3, y + 3, 8, 8);
        if (checked) {
            graphics.setColor(colorTable[1][0]);
            graphics.fillRect(x + 6, y + 4, 6, 6);
        }
        graphics.drawString(label, x + 18, y, 0);
    }

    /**
     * Draws rows first to first + visibleCount - 1 that are below total, each with its title and
     * one checkbox per option. selected[row] is the chosen option.
     */
    public final void drawOptionList(byte first, byte visibleCount, byte total, String[] titles, String[][] options, byte[] selected) {
        int x = 10;
        int spacing = 36;
        for (int row = first; row < first + visibleCount; row++) {
            if (row >= total) {
                continue;
            }
            int rowY;
            // Rows are 34 pixels apart from y 3, and a row that would pass the bottom wraps by the
            // number of rows that fit. With screenHeight 220 six rows fit, so row 7 goes to 3 + (7
            // % 6) * 34 = 37.
            if ((rowY = 3 + row * 34) + 34 > screenHeight) {
                rowY = 3 + row % (screenHeight / 34) * 34;
            }
            graphics.setColor(colorTable[5][0]);
            graphics.drawString(titles[row], x, rowY, 0);
            // Option spacing depends on the option count: 31 for three, 31 with x moved to 3 for
            // four, and 50 for two. Neither x nor spacing is reset per row, so the values carry
            // into later rows.
            switch (options[row].length) {
                case 3:
                    spacing = 31;
                    break;

                case 4:
                    x = 3;
                    spacing = 31;
                    break;

                case 2:
                    spacing = 50;
                    break;
            }
            int option = 0;
            while (option < options[row].length) {
                drawCheckbox(options[row][option], option == selected[row], x + option * spacing, rowY + 17);
                option++;
            }
        }

    }

    /**
     * Popup list of items 20 pixels apart, with a pill behind the selected item and a cursor at
     * its left. Its position is clamped to stay on screen.
     */
    public final void drawPopupMenu(int x, int y, byte selected, String[] items) {
        int maxWidth = 0;
        for (int k = 0; k < items.length; k++) {
            if (Font.getFont(0, 0, 8).stringWidth(items[k]) > maxWidth) {
                maxWidth = Font.getFont(0, 0, 8).stringWidth(items[k]);
            }
        }
        // For example, a widest item of 48 pixels limits x to 176 - 48 - 15 = 113.
        int x1 = Math.min(x, screenWidth - maxWidth - 15);
        int y1 = Math.min(y, screenHeight - items.length * 20 - 10);
        drawFrame((byte) 9, x1, y1, maxWidth + 14, items.length * 20 + 8, true);
        graphics.setColor(0x7587ab);
        graphics.fillArc(x1 + 4, y1 + selected * 20 + 11, 10, 10, 0, 360);
        graphics.fillRect(x1 + 4 + 5, y1 + selected * 20 + 11, maxWidth, 10);
        graphics.fillArc(x1 + 9 + maxWidth - 8, y1 + selected * 20 + 11, 10, 10, 0, 360);
        for (int item = 0; item < items.length; item++) {
            // Entries unavailable in the current state are drawn greyed out
            if (game.state == 17 && (item == 2 && (game.actionLocked || players[0].locked || !game.optionEnabled
                    || GameState.gameMode == 1 || !active || GameState.gameMode == 3)
                    || item == 1 && (players[0].locked || game.selectedTarget < 0))
                    || item == 2 && game.state == 89 && game.userName.toUpperCase().equals("GM")
                    || game.state == 53 && ((!players[0].label.equals("---") || !game.allianceEnabled) && item == 2
                    || item == 3 && players[0].restricted)) {
                graphics.setColor(colorTable[5][1]);
            } else {
                graphics.setColor(colorTable[5][0]);
            }
            graphics.drawString(items[item], x1 + 8, y1 + item * 20 + 5, 20);
        }

        game.drawCursor(x1 - 10 + (game.frameCount % 10 != 0 ? 1 : -1), y1 + selected * 20 + 8);
    }

    /**
     * Bag grid: a checkerboard of gridRows by gridColumns cells showing one page of the hero's
     * slots, a bobbing cursor and a scrolling header for the slot under the cursor. When open, it
     * also shows the item menu and its member sub-menu.
     */
    public final void drawMainScreen() {//画主要屏幕
        drawFrame((byte) 9, 0, 0, 128, 128, true); //画边框背景
        drawFrame((byte) 9, 0, 26, 128, 102, true);
        drawFrame((byte) 9, 0, 0, screenWidth, screenHeight, false);
        for (int row = 0; row < game.gridRows; row++)//画格子背景
        {
            for (int col = 0; col < game.gridColumns; col++) {
                graphics.setColor((row + col) % 2 == 0 ? 0xe0a838 : 0xf8d880);
                graphics.fillRect(7 + col * 19, 36 + row * 20, 19, 20);
            }

        }

        drawFrame((byte) 9, 4, 33, game.gridColumns * 19 + 6, game.gridRows * 20 + 6, false);
        int cellY = 0;
        int shown = 0;
        int cellX = 0;
        int counter = 0;
        // Slots run from 0 to slotCount - 1, plus one extra at slotCount when hasCustomName is
        // set. counter is 1-based, so page p shows counters p·cells + 1 to (p + 1)·cells; with a
        // 6-by-4 grid, page 1 shows slots 24 to 47.
        for (int slot = 0; slot < (Unit.hasCustomName ? Unit.slotCount + 1 : Unit.slotCount); slot++) {
            if (++counter >= game.gridPage * game.gridColumns * game.gridRows + 1) {
                if (counter > (game.gridPage + 1) * game.gridColumns * game.gridRows) {
                    break;
                }
                cellY = shown / game.gridColumns * 20 + 36;
                cellX = shown % game.gridColumns * 19 + 7;
                // The extra item sits at index slotCount and uses the fixed icon at x 304 with no
                // count.
                if (Unit.hasCustomName && slot == Unit.slotCount) {
                    drawImageRegionOnCanvas(cellX, cellY, 16, 16, 304, 0, images[8], 0);
                } else {
                    drawImageRegionOnCanvas(cellX, cellY, 16, 16, Unit.itemKind(Unit.slotIds[slot]) * 16, 0, images[8], 0);
                    drawNumber(cellX + 19, cellY + 20, Unit.slotCounts[slot], images[5], 40);
                }

                shown++;
            }
        }

        int cursorX = 9 + game.cursorColumn * 19;
        int cursorY = 43 + game.cursorRow * 20;
        if (!game.itemMenuOpen) {
            graphics.drawImage(images[6], cursorX, cursorY + (game.frameCount % 5 == 0 ? -1 : 1), 20);
        }
        // The slot under the cursor is recomputed on every draw. It is -1 past the last slot,
        // which skips the header.
        game.selectedSlot = slotAtCursor();
        if (game.selectedSlot != -1) {
            short itemId = Unit.slotIds[game.selectedSlot];
            if (Unit.hasCustomName && game.selectedSlot == Unit.slotCount) {
                graphics.setClip(4, 2, 120, 20);
                graphics.setColor(colorTable[1][0]);
                graphics.drawString(Unit.petName, game.tickerOffset, 5, 20);
                graphics.setColor(colorTable[2][0]);
                graphics.drawString(Unit.statText, game.tickerOffset + Font.getFont(0, 0, 8).stringWidth(Unit.petName) + 15, 5, 20);
                graphics.setClip(0, 0, screenWidth, screenHeight);
                // Marquee: once frameCount passes 15, the text moves left by scrollSpeed - 2
                // pixels per frame, 8 with the default of 10. After it has fully passed x 4, it
                // restarts at x 128.
                if (Font.getFont(0, 0, 8).stringWidth(Unit.petName) + Font.getFont(0, 0, 8).stringWidth(Unit.statText) + 15 > 120) {
                    if (game.frameCount > 15) {
                        game.tickerOffset -= scrollSpeed - 2;
                    }
                    if (game.tickerOffset + Font.getFont(0, 0, 8).stringWidth(Unit.petName) + Font.getFont(0, 0, 8).stringWidth(Unit.statText) + 15 < 4) {
                        game.tickerOffset = 128;
                    }
                }
            } else {
                graphics.setClip(4, 2, 120, 20);
                graphics.setColor(colorTable[1][0]);
                graphics.drawString(Unit.names[itemId], game.tickerOffset, 5, 20);
                int nameWidth = Font.getFont(0, 0, 8).stringWidth(Unit.names[itemId]);
                // Each unit icon takes 15 pixels. The icon type comes from bits 16 and 17 of the
                // item's data entry.
                int iconsWidth = drawUnitIcons((int) (Unit.dataTable[itemId] >> 16 & 3L), Unit.itemSub(itemId), game.tickerOffset + nameWidth + 5, 6) * 15;
                graphics.drawString(Unit.descTable[Unit.slotIds[game.selectedSlot]], game.tickerOffset + nameWidth + iconsWidth + 10, 5, 20);
                int descWidth = Font.getFont(0, 0, 8).stringWidth(" " + Unit.descTable[Unit.slotIds[game.selectedSlot]]);
                graphics.setClip(0, 0, screenWidth, screenHeight);
                if (nameWidth + iconsWidth + descWidth + 10 > 120) {
                    if (game.frameCount > 15) {
                        game.tickerOffset -= scrollSpeed - 2;
                    }
                    if (game.tickerOffset + nameWidth + iconsWidth + descWidth + 10 < 4) {
                        game.tickerOffset = 128;
                    }
                }
            }
        }
        if (game.itemMenuOpen) {
            // The menu opens right of the cursor cell, pulled back to stay on screen.
            int menuX = Math.min(cursorX + 19, screenWidth - 60);
            int menuY = Math.min(cursorY, screenHeight - 108);
            drawFrame((byte) 9, menuX, menuY, 60, 88, true);
            graphics.setColor(0x7587ab);
            graphics.fillArc(menuX + 3, menuY + 5 + 6 + game.itemMenuIndex * 20, 10, 10, 0, 360);
            graphics.fillRect(menuX + 3 + 5, menuY + 5 + 6 + game.itemMenuIndex * 20, 44, 10);
            graphics.fillArc(menuX + 3 + 5 + 60 - 16 - 5, menuY + 5 + game.itemMenuIndex * 20 + 6, 10, 10, 0, 360);
            for (int entry = 1; entry <= Unit.menuLabels.length; entry++) {
                graphics.setColor(colorTable[entry == game.itemMenuIndex + 1 ? 1 : 5][0]);
                graphics.drawString(game.selectedSlot == Unit.slotCount && Unit.hasCustomName && entry == 3 ? "\u5C01 \u5370" : Unit.menuLabels[entry - 1], menuX + 9, menuY + 5 + 20 * (entry - 1), 20);
            }

            // Counts active members to size the target sub-menu.
            game.partyCount = 0;
            for (int member = 0; member < 3; member++) {
                if (players[member].isActive) {
                    game.partyCount++;
                }
            }

            // States 123 and -11 add a sub-menu listing each active member, with targetIndex
            // counting only active members. In state -11, member 2 is greyed.
            if (game.state == 123 || game.state == -11) {
                int shownRow;
                int subX = menuX + 10;
                int subY = menuY + 30;
                drawFrame((byte) 9, subX, subY, 60, game.partyCount * 20 + 8, true);
                graphics.setColor(0x7587ab);
                graphics.fillArc(subX + 3, subY + 5 + 6 + game.targetIndex * 20, 10, 10, 0, 360);
                graphics.fillRect(subX + 3 + 5, subY + 5 + 6 + game.targetIndex * 20, 44, 10);
                graphics.fillArc(subX + 3 + 5 + 60 - 16 - 5, subY + 5 + game.targetIndex * 20 + 6, 10, 10, 0, 360);
                shownRow = 0;
                for (int member = 0; member < 3; member++) {
                    if (players[member].isActive) {
                        graphics.setClip(subX + 3 + 5, subY + 5 + 6 + shownRow * 20 - 6, 44, 16);
                        graphics.setColor(colorTable[shownRow == game.targetIndex ? 1 : 5][0]);
                        if (game.state == -11 && member == 2) {
                            graphics.setColor(colorTable[5][1]);
                        }
                        graphics.drawString(players[member].name, subX + 9, subY + 5 + 20 * shownRow, 20);
                        graphics.setClip(0, 0, screenWidth, screenHeight);
                        shownRow++;
                    }
                }

                game.drawCursor(subX - 10 + (game.frameCount % 5 == 0 ? -1 : 1), subY + 11 + game.targetIndex * 20);
            } else {
                game.drawCursor(menuX - 10 + (game.frameCount % 5 == 0 ? -1 : 1), menuY + 11 + game.itemMenuIndex * 20);
            }
        }
    }

    /**
     * Draws up to two 15-pixel icons from images[7] and returns how many, which callers multiply
     * by the icon width. Elements 1 and 2 use the cells at x 30 and 15. Marks 1, 2 and 3 use the
     * cells at x 0, 45 and 60, and any other non-zero mark uses cell 0.
     */
    private byte drawUnitIcons(int element, int mark, int x, int y) {
        byte count = 0;
        if (element == 1) {
            drawImageRegionOnCanvas(x, y, 15, 15, 30, 0, images[7], 0);
            count = 1;
        } else if (element == 2) {
            drawImageRegionOnCanvas(x, y, 15, 15, 15, 0, images[7], 0);
            count = 1;
        }
        x += count * 15;
        byte offset = 0;
        if (mark != 0) {
            switch (mark) {
                case 1:
                    offset = 0;
                    break;

                case 2:
                    offset = 45;
                    break;

                case 3:
                    offset = 60;
                    break;
            }
            drawImageRegionOnCanvas(x, y, 15, 15, offset, 0, images[7], 0);
            count++;
        }
        return count;
    }

    // Slot under the grid cursor, or -1 when the cursor is past the last slot
    private static int slotAtCursor() {
        // Cell number across pages; for example, page 0, column 2, row 1 with six columns gives 8.
        // The loop returns that number when it is below the slot count, otherwise -1.
        int cursorPos = game.gridPage * game.gridColumns * game.gridRows + game.cursorColumn + game.cursorRow * game.gridColumns;
        int counter = 0;
        int slots = Unit.slotCount;
        if (Unit.hasCustomName) {
            slots++;
        }
        for (int slot = 0; slot < slots; slot++) {
            if (++counter > cursorPos) {
                return slot;
            }
        }

        return -1;
    }

    /**
     * Builds the status tables for all three members from their current values and switches to
     * state 13. drawInfoPage reads the tables, and releaseStatusTexts drops most of them.
     */
    public final void initStatusTexts() {
        statusMember = 0;
        pageIndex = 0;
        barLabels = new String[]{
                "\u6d3b\u529b", "\u5e7b\u529b", "\u9965\u997f"
        };
        barColors = new int[]{
                colorTable[4][0], colorTable[3][0], colorTable[0][0]
        };
        hpMpValues = new int[3][4];
        memberStats = new int[3][7];
        labelTable = new String[3][7];
        expPercent = new int[3];
        expHundredths = new int[3];
        for (int member = 0; member < 3; member++) {
            hpMpValues[member][0] = players[member].maxHp();
            hpMpValues[member][1] = players[member].hp;
            hpMpValues[member][2] = players[member].maxMp();
            hpMpValues[member][3] = players[member].mp;
            memberStats[member][0] = players[member].wins;
            memberStats[member][0] = players[member == 1 ? 0 : member].wins;
            memberStats[member][1] = players[member].exp;
            // Experience needed between this level and the next. A span of 0 makes the divisions
            // below throw ArithmeticException.
            int expSpan = Unit.expNeeded(players[member].level + 1) - Unit.expNeeded(players[member].level);
            memberStats[member][2] = expSpan;
            memberStats[member][3] = players[member].attack();
            memberStats[member][4] = players[member].defense();
            memberStats[member][5] = players[member].speed();
            memberStats[member][6] = players[member].luck();
            // expPercent holds the whole percent and expHundredths the hundredths. For example,
            // experience 250 of a span of 800 gives 31 and (25000 % 800) * 100 / 800 = 25, that is
            // 31.25%.
            expPercent[member] = players[member].exp * 100 / expSpan;
            int remainder = players[member].exp * 100 % expSpan;
            expHundredths[member] = remainder * 100 / expSpan;
            // Member 1 shows a trait name; the others show a job name.
            labelTable[member][0] = member == 1 ? Unit.traitNames[players[member].typeIdx] : Unit.jobNames[players[member].typeIdx];
            labelTable[member][1] = "\u7b49\u7ea7"; //等级
            labelTable[member][2] = "\u72b6\u6001"; //状态
            labelTable[member][3] = players[member].conditionText;
            labelTable[member][4] = "\u6218\u76df"; //战盟
            labelTable[member][5] = players[member].label;
            labelTable[member][5] = players[member == 1 ? 0 : member].label;
            labelTable[member][6] = "\u8363\u8a89"; //荣誉
        }

        // (x, y) pairs for labels 0 to 3: (40, 2), (40, 22), (0, 45) and (45, 45), with 7 added to
        // x when drawn.
        labelOffsets = new short[]{
                40, 2, 40, 22, 0, 45, 45, 45
        };
        statLabels = new String[]{
                "\u6280\u80fd\u70b9", "\u7ecf\u9a8c", "\u8155\u529b", "\u80f8\u529b", "\u5e7b\u653b", "\u5e7b\u9632"
        };
        game.state = 13;
    }

    /**
     * Drops most status tables and returns to page 0. barColors, expPercent and expHundredths are
     * kept.
     */
    public final void releaseStatusTexts() {
        barLabels = null;
        hpMpValues = null;
        labelTable = null;
        labelOffsets = null;
        statLabels = null;
        memberStats = null;
        pageIndex = 0;
    }

    // Two-page status screen of the selected party member.
    public final void drawInfoPage() {
        // Page 0 shows member statusMember's labels, bars and either money or nickname, and page 1
        // shows its stats. Only member 0 gets the hero portrait and money.
        drawFrame((byte) 9, 0, 0, 128, 128, true);
        drawFrame((byte) 9, 0, 40, 128, 88, true);
        drawFrame((byte) 9, 0, 0, 128, 128, false);
        drawFrame((byte) 9, 0, 0, screenWidth, screenHeight, false);
        int idx;

        if (pageIndex == 0) {
            if (statusMember == 0) {
                drawImageRegionOnCanvas(3, 4, 36, 36, 0, 0, game.heroPortrait, 0);
            }
            drawNumber(80, 25, players[statusMember].level, images[5], 20);

            for (idx = 0; idx < 2; ++idx) {
                if (idx == 0) {
                    graphics.setColor(colorTable[0][0]);
                } else {
                    graphics.setColor(colorTable[5][0]);
                }
                graphics.drawString(labelTable[statusMember][idx], 7 + labelOffsets[idx * 2], labelOffsets[2 * idx + 1], 20);
            }

            // idx becomes 4, so this draws labels 2 and 3. Label 3 gets the highlight colour
            // whenever it differs from the fixed string compared here.
            idx = labelTable[statusMember].length - 3;

            for (int j = 2; j >= 2 && j < idx; ++j) {
                if (j == idx - 1 && !labelTable[statusMember][idx - 1].equals("\u6b63\u5e38")) {
                    graphics.setColor(colorTable[1][0]);
                } else {
                    graphics.setColor(colorTable[5][0]);
                }
                graphics.drawString(labelTable[statusMember][j], 7 + labelOffsets[j * 2], labelOffsets[2 * j + 1], 20);
            }

            // Bar 0 shows HP against max HP and bar 1 shows MP against max MP, 20 pixels apart.
            for (idx = 0; idx < 2; ++idx) {
                graphics.setColor(colorTable[5][0]);
                graphics.drawString(barLabels[idx], 7, 65 + 20 * idx, 20);
                drawLabeledBar(47, 69 + 20 * idx, 30, barColors[idx],
                        hpMpValues[statusMember][2 * idx], hpMpValues[statusMember][2 * idx + 1], true);
            }

            if (statusMember == 0) {
                drawImageRegionOnCanvas(10, 108, 16, images[8].getHeight(), 112, 0, images[8], 0);
                drawNumber(32, 110, players[0].money, images[5], 20);
            } else {
                graphics.setColor(colorTable[5][0]);
                graphics.drawString("\u6635\u79f0", 7, 105, 0);
                graphics.drawString(players[statusMember].nickname, 52, 105, 20);
            }
        } else if (pageIndex == 1) {
            // Labels 4 to 6 go to (7, 4), (43, 4) and (7, 24).
            for (idx = 0; idx < 3; ++idx) {
                graphics.setColor(colorTable[5][0]);
                graphics.drawString(labelTable[statusMember][4 + idx],
                        7 + (idx > 0 && (idx + 1) % 2 == 0 ? 36 : 0),
                        4 + (idx > 1 && idx % 2 == 0 ? 20 : 0), 20);
            }

            // Member 1 shows member 0's honour and skill points.
            idx = statusMember == 1 ? 0 : statusMember;
            drawNumber(43, 27, players[idx].points, images[5], 20);
            drawNumber(87, 51, players[idx].wins, images[5], 24);
            int row = -1;

            // Entries 0 and 1 take rows 0 and 1, and entry 2 takes row 2 on the left. After that,
            // each odd entry shares the previous entry's row at x offset 60, so entry 3 sits at
            // row 2 right and entry 4 at row 3 left. Values for entries from 2 on come from
            // memberStats[statusMember][i + 1].
            for (int i = 0; i < statLabels.length; ++i) {
                columnOffset = 0;

                if (i > 1 && (i + 1) % 2 == 0) {
                    columnOffset = 60;
                }

                if (i <= 2 || i > 2 && i % 2 == 0) {
                    ++row;
                }

                graphics.setColor(colorTable[5][0]);
                graphics.drawString(statLabels[i], 7 + columnOffset, 45 + 20 * row, 20);

                if (i == 1) {
                    drawLabeledBar(43, 64, 76, colorTable[5][0], memberStats[statusMember][2], memberStats[statusMember][1], false);
                    if (expHundredths[statusMember] < 0) {
                        // The sign glyph sits left of the experience percentage, one 7-pixel digit per
                        // tens step: 5 puts it at 82 - 7 = 75 and 12 at 68. The glyph strip
                        // images[5] is 17 cells wide.
                        drawImageRegionOnCanvas(82 - (expPercent[statusMember] / 10 + 1) * 7, 70, 7, 7,
                                images[5].getWidth() / 17 * 15, 0, images[5], 0);
                    }
                    drawNumber(89, 70, expPercent[statusMember], images[5], 24);
                    // Hundredths below 10 get a leading 0, so 5 shows as 05.
                    if (Math.abs(expHundredths[statusMember]) < 10) {
                        drawNumber(103, 70, 0, images[5], 24);
                    }
                    drawNumber(110, 70, Math.abs(expHundredths[statusMember]), images[5], 24);
                    drawImageRegionOnCanvas(89, 70, 7, 7, images[5].getWidth() / 17 * 16, 0, images[5], 0);
                    drawImageRegionOnCanvas(110, 70, 7, 7, images[5].getWidth() / 17 * 11, 0, images[5], 0);
                } else if (i > 1) {
                    drawNumber(43 + columnOffset, 50 + 20 * row, memberStats[statusMember][i + 1], images[5], 20);
                }
            }
        }

        if (pageIndex > 0) {
            drawBlinkingImage(60, 118, (byte) 0, images[GameState.ARROW]);
        }

        if (pageIndex < 1) {
            drawBlinkingImage(60, 118, (byte) 1, images[GameState.ARROW]);
        }

        // idx ends as the highest active member. The right arrow shows while a later member
        // exists, and the left arrow while statusMember is above 0.
        idx = 0;

        for (int i = 0; i < 3; ++i) {
            if (players[i].isActive) {
                idx = i;
            }
        }

        if (idx > 0 && statusMember < idx) {
            game.drawArrow(118 + (game.tick % 6 == 0 ? 1 : -1), 10, 5);
        }

        if (statusMember > 0 && statusMember <= idx) {
            game.drawArrow(1 + (game.tick % 6 == 0 ? -1 : 1), 10, 6);
        }
    }

    // Player info summary.
    public final void drawStatusPage() {
        // Summary of another player from the game.viewed fields, with the name clipped to 82
        // pixels.
        drawFrame((byte) 9, 0, 0, 128, 128, true);
        drawFrame((byte) 9, 0, 40, 128, 88, true);
        drawFrame((byte) 9, 0, 0, 128, 128, false);
        drawFrame((byte) 9, 0, 0, screenWidth, screenHeight, false);
        drawImageRegionOnCanvas(3, 4, 36, 36, 0, 0, game.viewedPortrait, 0);
        graphics.setColor(colorTable[0][0]);
        graphics.setClip(41, 1, 82, 22);
        graphics.drawString(game.viewedName, 42, 2, 20);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(colorTable[5][0]);
        graphics.drawString("\u7b49\u7ea7", 42, 22, 20);
        drawNumber(80, 25, game.viewedLevel, images[5], 20);
        graphics.drawString("\u804c\u4e1a  " + Unit.jobNames[game.viewedJob], 7, 45, 20);
        graphics.drawString("\u6218\u76df " + game.viewedGuild, 7, 65, 20);
        drawImageRegionOnCanvas(10, 108, 16, images[8].getHeight(), 112, 0, images[8], 0);
        drawNumber(32, 110, game.viewedGold, images[5], 20);
    }

    // Resets the equipment selection and builds the attribute and status effect name tables.
    public final void initNames() {
        game.selectedSlot = 1;
        game.selectedMember = 0;
        // Indexed by attribute. drawSelection needs itemStatBonus to return at most 8 values, the
        // last one naming the effect row.
        attributeNames = new String[]{"\u8155\u529b", "\u80f8\u529b", "\u6d3b\u529b", "\u5e7b\u529b", "\u654f\u6377", "\u5e7b\u653b", "\u5e7b\u9632", "\u62b5\u6297"};
        effectNames = new String[]{"", "", "\u6df7\u4e71", "\u4e2d\u6bd2", "\u8870\u5f31", "\u72c2\u66b4",
                "\u5174\u594b", "\u795d\u798f", "\u8bc5\u5492", "\u7981\u8a00", "\u5931\u660e", "\u6cb3\u7ae5",
                "\u77f3\u5316", "\u51b0\u51bb", "\u708e\u4fb5", "\u98ce\u4fb5", "\u5373\u6b7b"};
    }

    // Releases the label table and the effect names.
    public final void clearData() {
        labelTable = null;
        effectNames = null;
    }

    // Draws the equipment slots with item details.
    public final void drawSelection() {
        drawFrame((byte) 9, 0, 0, 128, 128, true);
        drawFrame((byte) 9, 0, 40, 128, 88, true);
        drawFrame((byte) 9, 0, 0, 128, 128, false);
        drawFrame((byte) 9, 0, 0, screenWidth, screenHeight, false);

        // Slots 6 down to 1 are drawn 12 pixels apart, so slot 1 ends on top. The selected slot is
        // skipped here and drawn last, 5 pixels right and 4 up.
        for (int slot = 6; slot >= 1; --slot) {
            if (game.selectedSlot != slot) {
                drawImageRegionOnCanvas(3, 42 + (slot - 1) * 12, 24, 24, 0, 0, images[12], 0);
                // -1 marks an empty slot. Icons are 16-pixel cells of images[8] picked by
                // itemKind.
                if (players[game.selectedMember].skillIds[slot] != -1) {
                    drawImageRegionOnCanvas(6, 46 + 12 * (slot - 1), 16, 16,
                            Unit.itemKind(players[game.selectedMember].skillIds[slot]) * 16, 0, images[8], 0);
                }
            }
        }

        drawImageRegionOnCanvas(8, 38 + (game.selectedSlot - 1) * 12, 24, 24, 0, 0, images[12], 0);

        if (players[game.selectedMember].skillIds[game.selectedSlot] != -1) {
            short itemId = players[game.selectedMember].skillIds[game.selectedSlot];
            drawImageRegionOnCanvas(11, 42 + 12 * (game.selectedSlot - 1), 16, 16, Unit.itemKind(itemId) * 16, 0, images[8], 0);
            // Only slot 6, when it holds an item of DRUG_KIND, shows itemUses, right-aligned by
            // anchor 8.
            if (game.selectedSlot == 6 && Unit.itemKind(players[game.selectedMember].skillIds[6]) == GameState.DRUG_KIND) {
                drawNumber(28, 112, players[game.selectedMember].itemUses, images[5], 8);
            }

            graphics.setColor(colorTable[1][0]);
            graphics.drawString(Unit.names[itemId], 6, 2, 20);

            byte level;
            if ((level = (byte) Unit.itemLevel(itemId)) > 0) {
                graphics.setColor(colorTable[5][0]);
                graphics.drawString("\u7b49\u7ea7", 6, 22, 20);
                drawNumber(45, 26, level, images[5], 20);
            }

            drawUnitIcons((int) (Unit.dataTable[itemId] >> 16 & 3L), Unit.itemSub(itemId), 95, 5);

            if (players[game.selectedMember].itemHitRate(itemId) != 0) {
                graphics.setColor(colorTable[5][0]);
                graphics.drawString("\u547d\u4e2d", 68, 22, 20);
                drawNumber(115, 26, players[game.selectedMember].itemHitRate(itemId), images[5], 24);
                drawImageRegionOnCanvas(115, 26, 7, 7, 77, 0, images[5], 0);
            }

            int idx = 0;
            short[] stats = players[game.selectedMember].itemStatBonus(game.selectedSlot);

            // Each non-zero attribute takes a 20-pixel row from y 44, with its magnitude
            // right-aligned at x 120. Attributes 2, 3 and 4 also get the icon at x 75 of
            // images[7].
            for (int stat = 0; stat < stats.length - 1; ++stat) {
                short val = stats[stat];
                int w = Font.getFont(0, 0, 8).stringWidth(attributeNames[stat]);

                if (val != 0) {
                    graphics.setColor(colorTable[5][0]);
                    graphics.drawString(attributeNames[stat], 40, 44 + idx * 20, 20);
                    if (stat == 2 || stat == 3 || stat == 4) {
                        drawImageRegionOnCanvas(42 + w, 44 + idx * 20, 15, 15, 75, 0, images[7], 0);
                    }
                    drawNumber(120, 48 + idx * 20, val < 0 ? -val : val, images[5], 24);
                    ++idx;
                }

                // up or down marker for a raised or lowered attribute
                if (val > 0) {
                    // idx has already moved on, so the marker sits at 28 + (k + 1) * 20, the same
                    // height as the number in row k.
                    drawImageRegionOnCanvas(90, 28 + idx * 20 + (game.tick % 3 == 0 ? -1 : 1), 7, 9, 0, 0, images[13], 0);
                } else if (val < 0) {
                    drawImageRegionOnCanvas(90, 28 + idx * 20 + (game.tick % 3 == 0 ? 1 : -1), 7, 9, 7, 0, images[13], 0);
                }
            }

            // The last value names the effect row. Values 0 and 1 have empty names and are not
            // shown.
            if (stats[stats.length - 1] > 1) {
                graphics.setColor(colorTable[5][0]);
                graphics.drawString(attributeNames[stats.length - 1], 40, 44 + idx * 20, 20);
                graphics.setColor(colorTable[1][0]);
                graphics.drawString(effectNames[stats[stats.length - 1]], 90, 44 + idx * 20, 20);
            }
        }

        drawFrame((byte) 9, 34, 42, 92, 84, false);

        // Arrows to switch members show only while member 1 is active, pointing right from member
        // 0 and left from member 1.
        if (players[1].isActive) {
            switch (game.selectedMember) {
                case 0:
                    drawBlinkingImage(122, 24, (byte) 3, images[GameState.ARROW]);
                    break;
                case 1:
                    drawBlinkingImage(4, 24, (byte) 2, images[GameState.ARROW]);
            }
        }
    }

    // Collision detection and movement for the player.
    public static void movePlayer() {
        // Collision uses a 24 by 32 pixel box whose top 12 rows are ignored, probing 6 pixels
        // ahead in the facing direction. A negative map.tiles value blocks. Cases 0 and 2 stop
        // when both corners or the middle probe are blocked, while cases 1 and 3 stop only when
        // both of their probes are blocked. A single blocked probe with canSlide set slides the
        // player 3 pixels sideways instead.
        switch (players[0].direction) {
            case 0:
                // The 6-pixel probe would leave the top of the map, so posY is clamped to 0 and
                // movement stops.
                if (players[0].posY + Unit.DELTA_Y[players[0].direction] * 6 <= 0) {
                    players[0].posY = 0;
                    players[0].lockMove((byte) 0);
                    players[0].stopAction();
                } else if ((map.tiles[game.tileIndexAt(players[0].posX + 1, players[0].posY + 12 + Unit.DELTA_Y[players[0].direction] * 6)] < 0
                        && map.tiles[game.tileIndexAt(players[0].posX + 24 - 1, players[0].posY + 12 + Unit.DELTA_Y[players[0].direction] * 6)] < 0)
                        || map.tiles[game.tileIndexAt(players[0].posX + 12 - 1, players[0].posY + 12 + Unit.DELTA_Y[players[0].direction] * 6)] < 0) {
                    // Snaps the feet band to the blocked tile's lower edge. The tile row is the
                    // index divided by map.cols, so with tileHeight 16 a hit in row 3 gives
                    // posY = 48 + 16 - 12 = 52, putting posY + 12 at 64.
                    players[0].posY = (short) (game.tileIndexAt(players[0].posX, players[0].posY + 12 + Unit.DELTA_Y[players[0].direction] * 6)
                            / map.cols * TileLayer.tileHeight + TileLayer.tileHeight - 12);
                    players[0].lockMove((byte) 0);
                    players[0].stopAction();
                } else if (map.tiles[game.tileIndexAt(players[0].posX + 1, players[0].posY + 12 + Unit.DELTA_Y[players[0].direction] * 6)] < 0
                        && players[0].canSlide) {
                    // Only the left corner is blocked: the feet snap to the tile's lower edge, and
                    // the player slides 3 pixels right while keeping the 24-pixel box inside the
                    // map.
                    players[0].posY = (short) (game.tileIndexAt(players[0].posX, players[0].posY + 12 + Unit.DELTA_Y[players[0].direction] * 6)
                            / map.cols * TileLayer.tileHeight + TileLayer.tileHeight - 12);
                    players[0].posX += Unit.DELTA_X[1] * 3;
                    if (players[0].posX + 24 >= map.pixelWidth) {
                        players[0].posX = (short) (map.pixelWidth - 24 - 1);
                    }
                } else if (map.tiles[game.tileIndexAt(players[0].posX + 24 - 1, players[0].posY + 12 + Unit.DELTA_Y[players[0].direction] * 6)] < 0
                        && players[0].canSlide) {
                    // Only the right corner is blocked: the feet snap the same way, and the player
                    // slides 3 pixels left, not past 0.
                    players[0].posY = (short) (game.tileIndexAt(players[0].posX, players[0].posY + 12 + Unit.DELTA_Y[players[0].direction] * 6)
                            / map.cols * TileLayer.tileHeight + TileLayer.tileHeight - 12);
                    players[0].posX += Unit.DELTA_X[3] * 3;
                    if (players[0].posX < 0) {
                        players[0].posX = 0;
                    }
                }
                break;
            case 1:
                // The probe would pass the right edge, so the box is placed flush with it.
                if (players[0].posX + Unit.DELTA_X[players[0].direction] * 6 + 24 >= map.pixelWidth) {
                    players[0].posX = (short) (map.pixelWidth - 24);
                    players[0].lockMove((byte) 1);
                    players[0].stopAction();
                } else if (map.tiles[game.tileIndexAt(players[0].posX + 24 + Unit.DELTA_X[players[0].direction] * 6, players[0].posY + 12)] < 0
                        && map.tiles[game.tileIndexAt(players[0].posX + 24 + Unit.DELTA_X[players[0].direction] * 6, players[0].posY + 32 - 1)] < 0) {
                    // Both the upper and lower probes are blocked, so the right edge moves to the
                    // blocked column's left edge. With 16-pixel tiles, column 10 gives posX 160 -
                    // 24 = 136.
                    players[0].posX = (short) (game.tileIndexAt(players[0].posX + 24 + Unit.DELTA_X[players[0].direction] * 6, players[0].posY + 12)
                            % map.cols * TileLayer.tileWidth - 24);
                    players[0].lockMove((byte) 1);
                    players[0].stopAction();
                } else if (map.tiles[game.tileIndexAt(players[0].posX + 24 + Unit.DELTA_X[players[0].direction] * 6, players[0].posY + 12)] < 0
                        && players[0].canSlide) {
                    // Only the upper probe at posY + 12 is blocked: x snaps, and the player slides
                    // 3 pixels down, staying inside the map.
                    players[0].posX = (short) (game.tileIndexAt(players[0].posX + 24 + Unit.DELTA_X[players[0].direction] * 6, players[0].posY + 12)
                            % map.cols * TileLayer.tileWidth - 24);
                    players[0].posY += Unit.DELTA_Y[2] * 3;
                    if (players[0].posY + 32 >= map.pixelHeight) {
                        players[0].posY = (short) (map.pixelHeight - 32 - 1);
                    }
                } else if (map.tiles[game.tileIndexAt(players[0].posX + 24 + Unit.DELTA_X[players[0].direction] * 6, players[0].posY + 32 - 1)] < 0
                        && players[0].canSlide) {
                    // Only the lower probe at posY + 31 is blocked: x snaps, and the player slides
                    // 3 pixels up, not above 0.
                    players[0].posX = (short) (game.tileIndexAt(players[0].posX + 24 + Unit.DELTA_X[players[0].direction] * 6, players[0].posY + 12)
                            % map.cols * TileLayer.tileWidth - 24);
                    players[0].posY += Unit.DELTA_Y[0] * 3;
                    if (players[0].posY < 0) {
                        players[0].posY = 0;
                    }
                }
                break;
            case 2:
                // The probe would pass the bottom, so the 32-pixel box rests on the edge.
                if (players[0].posY + Unit.DELTA_Y[players[0].direction] * 6 + 32 >= map.pixelHeight) {
                    players[0].posY = (short) (map.pixelHeight - 32);
                    players[0].lockMove((byte) 2);
                    players[0].stopAction();
                } else if ((map.tiles[game.tileIndexAt(players[0].posX + 1, players[0].posY + Unit.DELTA_Y[players[0].direction] * 6 + 32)] < 0
                        && map.tiles[game.tileIndexAt(players[0].posX + 24 - 1, players[0].posY + Unit.DELTA_Y[players[0].direction] * 6 + 32)] < 0)
                        || map.tiles[game.tileIndexAt(players[0].posX + 12 - 1, players[0].posY + Unit.DELTA_Y[players[0].direction] * 6 + 32)] < 0) {
                    // The feet move to the blocked row's top edge; with 16-pixel tiles, row 5
                    // gives 80 - 32 = 48.
                    players[0].posY = (short) (game.tileIndexAt(players[0].posX, players[0].posY + Unit.DELTA_Y[players[0].direction] * 6 + 32)
                            / map.cols * TileLayer.tileHeight - 32);
                    players[0].lockMove((byte) 2);
                    players[0].stopAction();
                } else if (map.tiles[game.tileIndexAt(players[0].posX + 1, players[0].posY + Unit.DELTA_Y[players[0].direction] * 6 + 32)] < 0
                        && players[0].canSlide) {
                    // Only the left corner is blocked: the player slides right, staying inside the
                    // map.
                    players[0].posY = (short) (game.tileIndexAt(players[0].posX, players[0].posY + Unit.DELTA_Y[players[0].direction] * 6 + 32)
                            / map.cols * TileLayer.tileHeight - 32);
                    players[0].posX += Unit.DELTA_X[1] * 3;
                    if (players[0].posX + 24 >= map.pixelWidth) {
                        players[0].posX = (short) (map.pixelWidth - 24 - 1);
                    }
                } else if (map.tiles[game.tileIndexAt(players[0].posX + 24 - 1, players[0].posY + Unit.DELTA_Y[players[0].direction] * 6 + 32)] < 0
                        && players[0].canSlide) {
                    // Only the right corner is blocked: the player slides left, not past 0.
                    players[0].posY = (short) (game.tileIndexAt(players[0].posX, players[0].posY + Unit.DELTA_Y[players[0].direction] * 6 + 32)
                            / map.cols * TileLayer.tileHeight - 32);
                    players[0].posX += Unit.DELTA_X[3] * 3;
                    if (players[0].posX < 0) {
                        players[0].posX = 0;
                    }
                }
                break;
            case 3:
                // The probe would pass the left edge, so posX is clamped to 0.
                if (players[0].posX + Unit.DELTA_X[players[0].direction] * 6 <= 0) {
                    players[0].posX = 0;
                    players[0].lockMove((byte) 3);
                    players[0].stopAction();
                } else if (map.tiles[game.tileIndexAt(players[0].posX + Unit.DELTA_X[players[0].direction] * 6, players[0].posY + 12)] < 0
                        && map.tiles[game.tileIndexAt(players[0].posX + Unit.DELTA_X[players[0].direction] * 6, players[0].posY + 32 - 1)] < 0) {
                    // The left edge moves to the blocked column's right edge; with 16-pixel tiles,
                    // column 4 gives posX 80.
                    players[0].posX = (short) (game.tileIndexAt(players[0].posX + Unit.DELTA_X[players[0].direction] * 6, players[0].posY + 12)
                            % map.cols * TileLayer.tileWidth + TileLayer.tileWidth);
                    players[0].lockMove((byte) 3);
                    players[0].stopAction();
                } else if (map.tiles[game.tileIndexAt(players[0].posX + Unit.DELTA_X[players[0].direction] * 6, players[0].posY + 12)] < 0
                        && players[0].canSlide) {
                    // Only the upper probe is blocked: the player slides down.
                    players[0].posX = (short) (game.tileIndexAt(players[0].posX + Unit.DELTA_X[players[0].direction] * 6, players[0].posY + 12)
                            % map.cols * TileLayer.tileWidth + TileLayer.tileWidth);
                    players[0].posY += Unit.DELTA_Y[2] * 3;
                    if (players[0].posY + 32 >= map.pixelHeight) {
                        players[0].posY = (short) (map.pixelHeight - 32 - 1);
                    }
                } else if (map.tiles[game.tileIndexAt(players[0].posX + Unit.DELTA_X[players[0].direction] * 6, players[0].posY + 32 - 1)] < 0
                        && players[0].canSlide) {
                    // Only the lower probe is blocked: the player slides up.
                    players[0].posX = (short) (game.tileIndexAt(players[0].posX + Unit.DELTA_X[players[0].direction] * 6, players[0].posY + 12)
                            % map.cols * TileLayer.tileWidth + TileLayer.tileWidth);
                    players[0].posY += Unit.DELTA_Y[0] * 3;
                    if (players[0].posY < 0) {
                        players[0].posY = 0;
                    }
                }
        }
    }

    // Camera scrolling and tile visibility.
    public static void scrollMap() {

        // When isReady is set, every tile whose rectangle overlaps the view (clipX, clipY,
        // viewWidth wide, viewHeight high) is listed in visibleTiles, stopping once visibleTiles is full.
        // The flag is then cleared so later calls only shift the list.
        if (isReady) {
            short count = 0;

            // For example, with 16-pixel tiles and the window at x 32, columns 2 to 13 are listed,
            // twelve in all, matching the 192-pixel width.
            for (int i = 0; i < map.tiles.length; ++i) {
                if (i % map.cols * TileLayer.tileWidth + TileLayer.tileWidth > players[0].clipX && i % map.cols * TileLayer.tileWidth < players[0].clipX + viewWidth && i / map.cols * TileLayer.tileHeight + TileLayer.tileHeight > players[0].clipY
                        && i / map.cols * TileLayer.tileHeight < players[0].clipY + viewHeight) {
                    // Indices are row-major: i % map.cols is the column and i / map.cols is
                    // the row.
                    visibleTiles[count] = (short) i;
                    if (++count > visibleTiles.length - 1) {
                        break;
                    }
                }
            }

            isReady = false;
        } else {
            // Scrolling moves at most one tile per call. An index shifts by map.cols for a row
            // and by 1 for a column, and the view origin moves by one tile, clamped to the map.
            switch (players[0].facing) {
                case 0:
                    // The window moves up a tile once the screen's top has scrolled above it, and
                    // every index drops by one row of map.cols.
                    if (players[0].scrollY < players[0].clipY) {

                        int val;
                        for (val = 0; val < visibleTiles.length; ++val) {
                            visibleTiles[val] -= map.cols;
                        }

                        players[0].clipY -= TileLayer.tileHeight;
                        if (players[0].clipY < 0) {
                            players[0].clipY = 0;
                        }
                    }
                    break;
                case 1:
                    // Once the screen's right edge passes the window's, the window moves a tile
                    // right and every index grows by 1.
                    if (players[0].scrollX + screenWidth > players[0].clipX + viewWidth) {
                        int val;
                        for (val = 0; val < visibleTiles.length; ++val) {
                            ++visibleTiles[val];
                        }

                        players[0].clipX += TileLayer.tileWidth;
                        if (players[0].clipX + viewWidth > map.pixelWidth) {
                            players[0].clipX = (short) (map.pixelWidth - viewWidth);
                        }
                    }
                    break;
                case 2:
                    // The bottom edge works the same way, adding map.cols per row; with 40
                    // columns, each index grows by 40.
                    if (players[0].scrollY + screenHeight > players[0].clipY + viewHeight) {
                        int val;
                        for (val = 0; val < visibleTiles.length; ++val) {
                            visibleTiles[val] += map.cols;
                        }

                        players[0].clipY += TileLayer.tileHeight;
                        if (players[0].clipY + viewHeight > map.pixelHeight) {
                            players[0].clipY = (short) (map.pixelHeight - viewHeight);
                        }
                    }
                    break;
                case 3:
                    // Once the screen's left edge passes the window's, the window moves a tile
                    // left and every index drops by 1.
                    if (players[0].scrollX < players[0].clipX) {

                        int val;
                        for (val = 0; val < visibleTiles.length; ++val) {
                            --visibleTiles[val];
                        }

                        players[0].clipX -= TileLayer.tileWidth;
                        if (players[0].clipX < 0) {
                            players[0].clipX = 0;
                        }
                    }
            }
        }

    }

    /**
     * Splits text into pieces of charsPerLine characters, one per line, lineSpacing apart, and
     * returns the line count. For example, 25 characters at 10 per line draw 10, 10 and 5 and
     * return 3. An empty text draws nothing and returns 0.
     */
    public final byte drawWrappedText(int x, int y, int lineSpacing, int charsPerLine, String text) {
        int lineCount = text.length() / charsPerLine;
        if (lineCount * charsPerLine < text.length()) {
            ++lineCount;
        }

        for(int line = 0; line < lineCount; ++line) {
            String part;
            if (line * charsPerLine + charsPerLine >= text.length()) {
                part = text.substring(line * charsPerLine);
            } else {
                part = text.substring(line * charsPerLine, line * charsPerLine + charsPerLine);
            }

            this.graphics.setColor(colorTable[5][0]);
            this.graphics.drawString(part, x, y + line * lineSpacing, 0);
        }

        return (byte)lineCount;
    }

    // Chat messages have the form "<channel letter><sender>|:|<content>".
    public static String getSenderName(String message) {
        if (message == null) {
            return "";
        } else if (message.length() == 0) {
            return "";
        } else {
            String sender = null;

            try {
                // For "gabc|:|hi" the sender is "abc". Without a separator, indexOf returns -1 and
                // substring throws, so the sender is empty.
                sender = message.substring(1, message.indexOf("|:|"));
            } catch (Exception e) {
                sender = "";
                e.printStackTrace();
            }

            return sender;
        }
    }

    /**
     * Maps the first character to a bracketed tag. g, s, m and d each have one, anything else
     * gives "[]", and null or empty input gives an empty string.
     */
    public static String getChannelTag(String message) {
        if (message == null) {
            return "";
        } else if (message.length() == 0) {
            return "";
        } else {
            String channel;
            if ((channel = message.substring(0, 1)).equals("g")) {
                return "[公]";
            } else if (channel.equals("s")) {
                return "[私]";
            } else if (channel.equals("m")) {
                return "[盟]";
            } else {
                return channel.equals("d") ? "[队]" : "[]";
            }
        }
    }

    /**
     * True only when the first character is s. Null or empty input gives false.
     */
    public static boolean isPrivateChannel(String message) {
        if (message == null) {
            return false;
        } else if (message.length() == 0) {
            return false;
        } else {
            return message.substring(0, 1).equals("s");
        }
    }

    /**
     * True only when the first character is m. Null or empty input gives false.
     */
    public static boolean isAllianceChannel(String message) {
        if (message == null) {
            return false;
        } else if (message.length() == 0) {
            return false;
        } else {
            return message.substring(0, 1).equals("m");
        }
    }

    /**
     * True only when the first character is d. Null or empty input gives false.
     */
    public static boolean isTeamChannel(String message) {
        if (message == null) {
            return false;
        } else if (message.length() == 0) {
            return false;
        } else {
            return message.substring(0, 1).equals("d");
        }
    }

    /**
     * Returns the text after the first separator; for "gabc|:|hi" that is "hi". Without a
     * separator, indexOf gives -1 and the text from index 2 is returned. A string shorter than 2
     * characters throws and yields an empty string.
     */
    public static String getMessageContent(String message) {
        if (message == null) {
            return "";
        } else {
            String content = null;

            try {
                content = message.substring(message.indexOf("|:|") + 3);
            } catch (Exception e) {
                content = "";
                e.printStackTrace();
            }

            return content;
        }
    }

    /**
     * Converts a length from the 16-pixel scale to the 24-pixel one when 24-pixel tiles are in
     * use. 32 becomes 48, and 33 becomes 49 because the division truncates.
     */
    public static short scaleUp(short value) {
        return frameDelay > 9 ? (short)(value * 3 / 2) : value;
    }

    /**
     * The inverse of scaleUp: 48 becomes 32, and 50 becomes 33.
     */
    public static short scaleDown(short value) {
        return frameDelay > 9 ? (short)(value * 2 / 3) : value;
    }

    /**
     * Reads one skill entry in file order: an unused string, portraitData, an unused int, the
     * name, the message, a stored short and the effect value. When full is set, the remaining
     * fields, the member's grade and four skill bytes follow. The read order must match the
     * resource layout exactly.
     */
    private void readSkillRecord(DataInputStream stream, int index, boolean full) throws Exception {
        stream.readUTF();
        this.portraitData[index] = stream.readByte();
        stream.readInt();
        this.names[index] = stream.readUTF();
        this.messageText[index] = stream.readUTF();
        short storedValue = stream.readShort();
        if (index >= 0 && index <= 3 && this.portraitData[index] == 30) {
            this.mpCosts[index] = (short) (players[0].maxMp() / 2);
        } else if (index >= 8 && index <= 11 && this.portraitData[index] == 30) {
            this.mpCosts[index] = (short) (players[2].maxMp() / 2);
        } else {
            this.mpCosts[index] = storedValue;
        }

        this.effectValues[index] = stream.readInt();
        if (full) {
            this.categories[index] = stream.readByte();
            this.barValue[index] = stream.readByte();
            this.requiredLevel[index] = stream.readShort();
            this.infoLabel[index] = stream.readByte();
            this.costs[index] = stream.readShort();
            this.effectName[index] = stream.readByte();
            this.skillAnimTicks[index] = stream.readByte();
            this.skillPageIndex[index] = stream.readByte();
            this.labelIndex[index] = stream.readByte();
            this.chance[index] = stream.readByte();
            game.memberGrades[index] = stream.readByte();

            for(int skill = 0; skill < 4; ++skill) {
                game.memberSkills[index][skill] = stream.readByte();
            }
        }

    }

    /**
     * Allocates the twelve-entry skill tables and reads /m<id>.m for each non-zero skill slot of
     * each active member. One try covers the whole loop, so a failure stops the remaining reads
     * and leaves later entries at their defaults.
     */
    public final void loadSkillData() {
        try {
            this.portraitData = new byte[12];
            this.names = new String[12];
            this.categories = new byte[12];
            this.mpCosts = new short[12];
            this.barValue = new byte[12];
            this.requiredLevel = new short[12];
            this.infoLabel = new byte[12];
            this.costs = new short[12];
            this.effectName = new byte[12];
            this.skillAnimTicks = new byte[12];
            this.effectValues = new int[12];
            this.messageText = new String[12];
            this.skillPageIndex = new byte[12];
            this.labelIndex = new byte[12];
            this.chance = new byte[12];
            game.memberGrades = new byte[12];
            game.memberSkills = new byte[12][4];

            for(int member = 0; member < 3; ++member) {
                if (players[member].isActive) {
                    for(int slot = 0; slot < 4; ++slot) {
                        if (game.skillSlots[member][slot] != 0) {
                            DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream("/m" + String.valueOf(game.skillSlots[member][slot]) + ".m"));
                            this.readSkillRecord(stream, member * 4 + slot, true);
                            stream.close();
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void drawMenuPanel() {
        // labelMode picks the list. Any other value keeps the previous currentMenu.
        switch(this.labelMode) {
            case 0:
                this.currentMenu = guildActionLabels;
                break;
            case 1:
                this.currentMenu = guildMenuLabels;
                break;
            case 2:
                this.currentMenu = teamActionLabels;
        }

        int left = 90;
        // The panel is fitted to the list. Its width comes from the last label, its top sits at
        // most three rows down, and x is pulled left to leave 10 pixels at the right.
        int top = screenHeight - this.currentMenu.length * this.lineHeight - 5;
        int textWidth = Font.getFont(0, 0, 8).stringWidth(this.currentMenu[this.currentMenu.length - 1]);
        top = Math.min(3 * this.lineHeight, top);
        left = Math.min(left, screenWidth - (textWidth + 14) - 10);
        this.drawFrame((byte)9, left, top, textWidth + 14, this.currentMenu.length * this.lineHeight + 2, true);

        for(int item = 0; item < this.currentMenu.length; ++item) {
            this.graphics.setColor(16777164);
            if (item == game.menuIndex && game.state == -5) {
                this.graphics.setColor(5397874);
                this.graphics.fillRoundRect(left + 3, 2 + top + item * this.lineHeight, textWidth + 8, this.lineHeight - 2, 8, 8);
                this.graphics.setColor(60928);
            }

            String label = this.currentMenu[item];
            if (this.labelMode == 0) {
                // In labelMode 0, every entry is greyed while the hero's label is "---". Entry 3
                // is also greyed at headquarters, and entries 0 and 1 while allianceEnabled is
                // false.
                if (item == 3 && game.atHeadquarters || players[0].label.equals("---")) {
                    this.graphics.setColor(colorTable[5][1]);
                }

                if (item == 0 && !players[0].allianceEnabled || item == 1 && !players[0].allianceEnabled) {
                    this.graphics.setColor(colorTable[5][1]);
                }
            } else if (this.labelMode == 2 && (item == 0 && !players[0].inTeam || item == 3 && !players[0].inTeam || item == 1 && players[0].inTeam && !players[0].isTeamLeader || item == 2 && (GameState.gameMode == 3 || !players[0].inTeam))) {
                // In labelMode 2, entries 0 and 3 are greyed outside a team, entry 1 for a team
                // member who is not the leader, and entry 2 outside a team or in gameMode 3.
                this.graphics.setColor(colorTable[5][1]);
            }

            this.graphics.drawString(label, left + 6, 3 + top + item * this.lineHeight, 20);
        }

    }

    /**
     * True when bit flagIndex of flags is set; for example, flags 10 (binary 1010) with flagIndex
     * 3 gives true. A flagIndex outside 0 to 31 always gives false.
     */
    public static boolean hasFlagBit(int flags, int playerIndex) {
        for(int bit = 0; bit < 32; ++bit) {
            if ((flags >> bit & 1) == 1 && bit == players[playerIndex].flagIndex) {
                return true;
            }
        }

        return false;
    }

    public final void drawHeaderInfo() {
        // Lays out from the right edge leftwards: the map name without its first character (the
        // code applyViewMode reads), glyph 13, y, glyph 14, x, then glyph 12. Before each number,
        // x moves left 7 pixels per character so the number can be drawn left-aligned; a y of 345
        // moves it 21 pixels.
        int x = screenWidth - 20;
        this.drawShadowText("[" + map.name.substring(1) + "]", x + 5, 9, 24, 0, 0);
        this.drawImageRegionOnCanvas(x, 2, 7, 7, this.images[5].getWidth() / 17 * 13, 0, this.images[5], 0);
        x -= String.valueOf(players[0].posY).length() * 7;
        this.drawNumber(x, 2, players[0].posY, this.images[5], 20);
        x -= 7;
        this.drawImageRegionOnCanvas(x, 2, 7, 7, this.images[5].getWidth() / 17 * 14, 0, this.images[5], 0);
        x -= String.valueOf(players[0].posX).length() * 7;
        this.drawNumber(x, 2, players[0].posX, this.images[5], 20);
        x -= 7;
        this.drawImageRegionOnCanvas(x, 2, 7, 7, this.images[5].getWidth() / 17 * 12, 0, this.images[5], 0);
    }

    /**
     * Hero's grade with glyph 11 after it, and 24-by-3 HP and MP bars at the top left, all hidden
     * when layoutMode is 1.
     */
    public final void drawPlayerStats() {
        if (this.layoutMode != 1) {
            this.drawNumber(20, 2, players[0].grade, this.images[5], 20);
            this.drawImageRegionOnCanvas(20 + 7 * String.valueOf(players[0].grade).length(), 2, 7, 7, this.images[5].getWidth() / 17 * 11, 0, this.images[5], 0);
            this.drawBar(20, 10, 24, 3, colorTable[4][0], players[0].maxHp(), players[0].hp);
            this.drawBar(20, 15, 24, 3, colorTable[3][0], players[0].maxMp(), players[0].mp);
        }
    }

    /**
     * Files are named by currentMap and a 1-based event number, e.g. currentMap 3, event 0 reads
     * "/monster3_1.evt". A failure stops the remaining events, and the System.gc call is skipped.
     */
    public static void loadMonsterEvents() {
        try {
            for(int event = 0; event < GameState.monsterCount; ++event) {
                DataInputStream stream = new DataInputStream(new ByteArrayInputStream(game.loadResource("/monster" + game.currentMap + "_" + (event + 1) + ".evt")));
                GameState.eventNames[event] = stream.readUTF();
                GameState.eventX[event] = stream.readShort();
                GameState.eventY[event] = stream.readShort();
                GameState.eventHp[event] = stream.readShort();
                GameState.eventAttack[event] = stream.readShort();
                // Defense is stored as a short but kept as a byte, so only -128 to 127 survive.
                // Every field is read in file order.
                GameState.eventDefense[event] = (byte)stream.readShort();
                GameState.eventSpeed[event] = stream.readByte();
                GameState.eventExp[event] = stream.readShort();
                GameState.eventGold[event] = stream.readShort();
                GameState.eventSprite[event] = stream.readByte();
                GameState.eventLevel[event] = stream.readByte();
                GameState.eventType[event] = stream.readByte();
                GameState.eventRange[event] = stream.readByte();
                GameState.eventDelay[event] = stream.readByte();
                GameState.eventDrop[event] = stream.readByte();
                GameState.eventDropRate[event] = stream.readByte();
                GameState.eventSkill[event] = stream.readByte();
                GameState.eventSkillRate[event] = stream.readByte();
                GameState.eventElement[event] = stream.readByte();
                GameState.eventBehavior[event] = stream.readByte();
                GameState.eventRespawn[event] = stream.readByte();
                stream.close();
            }

            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public static void resetMonsterSlots() {
        // Clears all 30 slots and the count. Names become empty strings, while the per-unit detail
        // fields become null.
        game.npcCount = 0;

        for(int slot = 0; slot < 30; ++slot) {
            game.npcIds[slot] = 0;
            game.npcNames[slot] = "";
            game.npcX[slot] = 0;
            game.npcY[slot] = 0;
            game.npcDirection[slot] = 0;
            game.npcFrame[slot] = 0;
            game.npcFlags[slot] = 0;
            game.npcTitles[slot] = null;
            game.npcGuilds[slot] = null;
            game.npcTeams[slot] = null;
            game.npcHeads[slot] = null;
            game.npcBodies[slot] = null;
            game.npcWeapons[slot] = null;
            game.npcWings[slot] = null;
            game.npcMounts[slot] = null;
            game.npcPets[slot] = null;
            game.npcEffects[slot] = null;
            game.npcEquips[slot] = null;
            game.npcBuffs[slot] = null;
            game.npcMessages[slot] = null;
            game.npcTargetX[slot] = 0;
            game.npcTargetY[slot] = 0;
        }

        game.selectedNpc = null;
    }

    public final void updateParts() {
        // Copies the part ids of both unit sets into the part slots of animations 0 and 1. Each
        // partIds column is tied to a fixed part slot.
        this.animations[0].setPart(6, 0, game.partIds[0][0]);
        this.animations[1].setPart(6, 0, game.partIds[1][0]);
        this.animations[0].setPart(9, 0, game.partIds[0][1]);
        this.animations[1].setPart(9, 0, game.partIds[1][1]);
        this.animations[0].setPart(10, 0, game.partIds[0][2]);
        this.animations[1].setPart(10, 0, game.partIds[1][2]);
        this.animations[0].setPart(8, 0, game.partIds[0][3]);
        this.animations[1].setPart(8, 0, game.partIds[1][3]);
        this.animations[0].setPart(10, 0, game.partIds[0][4]);
        this.animations[1].setPart(10, 0, game.partIds[1][4]);
        this.animations[0].setPart(1, 0, game.partIds[0][5]);
        this.animations[1].setPart(1, 0, game.partIds[1][5]);
        this.animations[0].setPart(0, 0, game.partIds[0][6]);
        this.animations[1].setPart(0, 0, game.partIds[1][6]);
        this.animations[0].setPart(3, 0, game.partIds[0][7]);
        this.animations[1].setPart(3, 0, game.partIds[1][7]);
        this.animations[0].setPart(2, 0, game.partIds[0][8]);
        this.animations[1].setPart(2, 0, game.partIds[1][8]);
        this.animations[0].setPart(7, 0, game.partIds[0][11]);
        this.animations[1].setPart(7, 0, game.partIds[1][11]);
        this.animations[0].setPart(5, 0, game.partIds[0][9]);
        this.animations[1].setPart(5, 0, game.partIds[1][9]);
        this.animations[0].setPart(4, 0, game.partIds[0][10]);
        this.animations[1].setPart(4, 0, game.partIds[1][10]);
        this.animations[0].setPart(6, 0, game.partIds[0][12]);
        this.animations[1].setPart(6, 0, game.partIds[1][12]);
    }

    // Steps every NPC 6 pixels per axis toward its target position, snapping when close.
    private static void moveTowardTargets() {
        // Holds the lock on game.npcX, the same lock that drawMonsters, checkMoveBlocked and
        // collectVisibleEntries take around the unit arrays.
        synchronized(game.npcX) {
            int npc = 0;

            while(true) {
                if (npc >= game.npcCount) {
                    break;
                }

                // Each axis snaps when it is within 6 pixels and otherwise steps 6 pixels toward
                // the target: from 20 pixels away it steps to 14, 8 and 2, then snaps.
                if (Math.abs(game.npcTargetX[npc] - game.npcX[npc]) <= 6) {
                    game.npcX[npc] = game.npcTargetX[npc];
                }

                if (Math.abs(game.npcTargetY[npc] - game.npcY[npc]) <= 6) {
                    game.npcY[npc] = game.npcTargetY[npc];
                }

                if (game.npcTargetX[npc] > game.npcX[npc]) {
                    game.npcX[npc] += 6;
                } else if (game.npcTargetX[npc] < game.npcX[npc]) {
                    game.npcX[npc] -= 6;
                }

                if (game.npcTargetY[npc] > game.npcY[npc]) {
                    game.npcY[npc] += 6;
                } else if (game.npcTargetY[npc] < game.npcY[npc]) {
                    game.npcY[npc] -= 6;
                }

                ++npc;
            }
        }
    }

    /**
     * Works only in state 0. It takes the first active drop (timer above 0) on a tile under one of
     * three probes on the feet row, at y + 25: 5 pixels left of the box, 5 pixels right of it, and
     * the centre. The drop is marked taken with -1, onPickup runs, request 526 is posted with two
     * zero bytes and true is returned. Network errors are ignored.
     */
    public final boolean pickUpDrop() {
        if (game.state == 0) {
            for(int drop = 0; drop < GameState.dropTimers.length; ++drop) {
                if ((game.tileIndexAt(players[0].posX - 5, players[0].posY + 25) == game.dropTiles[drop] || game.tileIndexAt(players[0].posX + 24 + 5, players[0].posY + 25) == game.dropTiles[drop] || game.tileIndexAt(players[0].posX + 12, players[0].posY + 25) == game.dropTiles[drop]) && GameState.dropTimers[drop] > 0) {
                    GameState.dropTimers[drop] = -1;
                    players[0].onPickup();

                    try {
                        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
                        DataOutputStream stream;
                        (stream = new DataOutputStream(byteStream)).writeByte(0);
                        stream.writeByte(0);
                        byte[] payload = byteStream.toByteArray();
                        stream.close();
                        byteStream.close();
                        this.network.post(526, payload);
                    } catch (Exception e) {
                    }

                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Returns 1 when no unfinished slot weight and no busy flag remain. Otherwise it returns 2 if
     * any probe along the hero's row or column is off the map or blocked, or if a unit with flag
     * bit 4 is within an 80-pixel box around the hero's centre, and 0 if neither holds.
     */
    public static byte checkMoveBlocked() {
        byte total = 0;

        for(int slot = 0; slot < Unit.slotCount; ++slot) {
            if (!players[0].hasFinished(slot)) {
                total += Unit.slotWeights[slot];
            }
        }

        if (Unit.busy) {
            ++total;
        }

        if (total == 0) {
            return 1;
        } else {
            // Probes step one tile at a time, from two tiles left of the box to one tile past its
            // right edge. With 16-pixel tiles and posX 100, that is x 68, 84, 100, 116 and 132.
            for(int x = players[0].posX - 2 * TileLayer.tileWidth; x <= players[0].posX + 24 + TileLayer.tileWidth; x += TileLayer.tileWidth) {
                if (x < 0 || x > map.pixelWidth - TileLayer.tileWidth) {
                    return 2;
                }

                if (map.tiles[game.tileIndexAt(x, players[0].posY)] < 0) {
                    return 2;
                }
            }

            for(int y = players[0].posY - 2 * TileLayer.tileHeight; y <= players[0].posY + 32 + TileLayer.tileHeight; y += TileLayer.tileHeight) {
                if (y < 0 || y > map.pixelHeight - TileLayer.tileHeight) {
                    return 2;
                }

                if (map.tiles[game.tileIndexAt(players[0].posX, y)] < 0) {
                    return 2;
                }
            }

            synchronized(game.npcX) {
                // At most 30 units are checked, the size of the unit arrays.
                for(int npc = 0; npc < Math.min(game.npcCount, 30); ++npc) {
                    if (game.npcX[npc] < players[0].posX + 12 + 80 && game.npcX[npc] + 24 > players[0].posX + 12 - 80 && game.npcY[npc] < players[0].posY + 16 + 80 && game.npcY[npc] + 32 > players[0].posY + 16 - 80 && (game.npcFlags[npc] & 4) > 0) {
                        return 2;
                    }
                }

                return 0;
            }
        }
    }

    public final void drawDrops() {
        // Each call counts an active drop down by one, so a timer of 168 lasts 169 calls, and
        // during its last 20 it is skipped on every other frame to blink. Drops are drawn at their
        // tile's pixel position minus the scroll, using the cell at x 208 of images[8].
        for(int drop = game.dropTiles.length - 1; drop >= 0; --drop) {
            if (GameState.dropTimers[drop] >= 0) {
                --GameState.dropTimers[drop];
                // blink during the last 20 ticks
                if (GameState.dropTimers[drop] < 20 && game.frameCount % 2 == 0) {
                    continue;
                }

                this.drawImageRegionOnCanvas(game.dropTiles[drop] % map.cols * TileLayer.tileWidth - players[0].scrollX, game.dropTiles[drop] / map.cols * TileLayer.tileHeight - players[0].scrollY, 16, this.images[8].getHeight(), 208, 0, this.images[8], 0);
            }
        }

    }

    // Draws the current frame for the given mode and returns the next frame index, wrapping at the end.
    public final byte drawAndAdvanceFrame(int x, int y, int mode, byte frame) {
        if (mode == 0) {
            return frame;
        } else {
            switch(mode) {
                case 1:
                    // Mode 1 reads the top row of images[49] and mode 2 the row at y 10. Other
                    // modes only advance the frame.
                    if (statusIconOffsets[frame] >= 0) {
                        this.drawImageRegionOnCanvas(x, y, 10, 10, statusIconOffsets[frame], 0, this.images[49], 0);
                    }
                    break;
                case 2:
                    if (statusIconOffsets[frame] >= 0) {
                        this.drawImageRegionOnCanvas(x, y, 10, 10, statusIconOffsets[frame], 10, this.images[49], 0);
                    }
            }

            byte next;
            if ((next = (byte)(frame + 1)) >= statusIconOffsets.length) {
                next = 0;
            }

            return next;
        }
    }

    public static void collectItemsNearby() {
        // Nothing is collected when currentMap is 1.
        if (game.currentMap != 1) {
            // The scan covers columns from half a tile left of the 24-pixel box to half a tile
            // right of it, and rows from posY + 4 down two tiles, clamped to the map. With
            // 16-pixel tiles and posX 100, that is columns 5 to 8.
            int startCol;
            if ((startCol = (players[0].posX - 1 * TileLayer.tileWidth / 2) / TileLayer.tileWidth) < 0) {
                startCol = 0;
            }

            int startRow;
            if ((startRow = (players[0].posY + 12 - 8) / TileLayer.tileHeight) < 0) {
                startRow = 0;
            }

            int endCol = Math.min(players[0].posX + 24 + 1 * TileLayer.tileWidth / 2, map.pixelWidth - TileLayer.tileWidth) / TileLayer.tileWidth;
            int endRow = Math.min((startRow + 2) * TileLayer.tileHeight, map.pixelHeight - TileLayer.tileHeight) / TileLayer.tileHeight;

            for(int col = startCol; col <= endCol; ++col) {
                for(int row = startRow; row <= endRow; ++row) {
                    int tile;
                    // A tile qualifies when bit 9 is set and bits 6 to 8 are all set.
                    if ((map.tiles[tile = row * map.cols + col] >> 9 & 1) == 1 && (map.tiles[tile] >> 6 & 7) == 7) {
                        for(int drop = 0; drop < GameState.dropTimers.length; ++drop) {
                            // Each free drop slot gets a 5 in (5000 + level × 50) chance, which is
                            // 5 in 5500 at level 10. The first slot that succeeds is placed on
                            // this tile for 168 ticks.
                            if (GameState.dropTimers[drop] < 0 && randomInRange(1, 5000 + players[0].level * 50) <= 5) {
                                GameState.dropTypes[drop] = 0;
                                GameState.dropTimers[drop] = 168;
                                game.dropTiles[drop] = tile;
                                break;
                            }
                        }

                        // The mask keeps bits 0 to 5 and 10 to 14 and clears bits 6 to 9 and 15,
                        // so the tile no longer qualifies.
                        map.tiles[tile] = (short)(map.tiles[tile] & 0x7c3f);
                        map.tiles[tile] = (short)(map.tiles[tile] | map.tiles[tile] & 0x40);
                        byte gain;
                        // Every harvested tile gives level / 2 points, at least 1; level 10 gives
                        // 5.
                        if ((gain = (byte)(players[0].level / 2)) == 0) {
                            gain = 1;
                        }

                        players[0].addPoints(gain);
                    }
                }
            }
        }

    }

   /**
    * Draws every other unit in view, from last to first, under the unit-array lock, after stepping
    * each toward its target: sprite, status icons, name tag and slot icons. It then advances the
    * shared animation states once per call.
    */
   public final void drawMonsters() {
      synchronized(game.npcX) {
         moveTowardTargets();

         for(game.cursor = (short)(game.npcCount - 1); game.cursor >= 0; --game.cursor) {
            // View mode 3 shows only units whose names are on filterNames, and shows none while
            // the hero's nameFilterOn is off.
            if (GameState.viewMode == 3) {
               // in this view only names from the filter list are drawn
               if (!players[0].nameFilterOn) {
                  continue;
               }

               boolean found = false;
               for(int i = 0; i < game.filterNames.length; ++i) {
                  if (game.filterNames[i].equals(game.npcNames[game.cursor])) {
                     found = true;
                     break;
                  }
               }

               if (!found) {
                  continue;
               }
            }

            // A unit at x 0 or y 0 is not drawn. The others must overlap the screen, and
            // otherPlayersOption must be 0.
            if (game.npcX[game.cursor] != 0 && game.npcY[game.cursor] != 0 && game.npcX[game.cursor] < players[0].scrollX + screenWidth && game.npcX[game.cursor] + 24 > players[0].scrollX && game.npcY[game.cursor] < players[0].scrollY + screenHeight && game.npcY[game.cursor] + 32 > players[0].scrollY && otherPlayersOption == 0) {
               byte direction = 0;
               // A unit standing still shows its pose. With pose 0 it shows the idle direction 9
               // to 12 that matches its last move, 5 to 8.
               if (game.npcX[game.cursor] == game.npcTargetX[game.cursor] && game.npcY[game.cursor] == game.npcTargetY[game.cursor]) {
                  if (game.pose[game.cursor] == 0) {
                     switch(game.facing[game.cursor]) {
                     case 5:
                        direction = 9;
                        break;
                     case 6:
                        direction = 10;
                        break;
                     case 7:
                        direction = 11;
                        break;
                     case 8:
                        direction = 12;
                     }
                  } else {
                     direction = game.pose[game.cursor];
                  }
               } else {
                  byte moveDirection;
                  // Horizontal movement takes priority: 5 left, 6 right, then 7 up and 8 down. The
                  // direction is also stored as the unit's facing.
                  moveDirection = game.npcX[game.cursor] > game.npcTargetX[game.cursor] ? (byte) 5 : (game.npcX[game.cursor] < game.npcTargetX[game.cursor] ? (byte) 6 : (game.npcY[game.cursor] > game.npcTargetY[game.cursor] ? (byte) 7 : (byte) 8));
                  direction = moveDirection;
                  game.facing[game.cursor] = moveDirection;
               }

               boolean disguised = false;
               // Disguise modes: 2 disguises every unit, 3 all but disguiseTarget, and 4 only
               // disguiseTarget.
               if (disguiseEnabled && (game.disguiseMode == 2 || game.disguiseMode == 3 && game.disguiseTarget != game.cursor || game.disguiseMode == 4 && game.disguiseTarget == game.cursor)) {
                  disguised = true;
                  boolean flipped = false;
                  // The disguise animation state is copied into a temporary array for the draw and
                  // written back afterwards.
                  int[] frame = new int[]{game.animStates[2][3][0], game.animStates[2][3][1], game.animStates[2][3][2], game.animStates[2][3][3], game.animStates[2][3][4]};
                  switch(direction) {
                  case 0:
                  case 1:
                  case 2:
                  case 3:
                  case 4:
                     animations[3].reset(3, 0, frame);
                     switch(game.facing[game.cursor]) {
                     case 6:
                     case 8:
                        flipped = true;
                        break;
                     case 7:
                     default:
                        flipped = false;
                     }
                     break;
                  case 9:
                  case 11:
                     animations[3].reset(3, 0, frame);
                     flipped = false;
                     break;
                  case 6:
                  case 8:
                     flipped = true;
                     break;
                  case 10:
                  case 12:
                     animations[3].reset(3, 0, frame);
                     flipped = true;
                  }

                  // A flipped sprite is shifted 24 pixels so it covers the same box.
                  animations[3].draw(graphics, game.npcX[game.cursor] - players[0].scrollX + (flipped ? 24 : 0), game.npcY[game.cursor] - players[0].scrollY + 10, images[3], frame, flipped, false);
                  game.animStates[2][3][0] = frame[0];
                  game.animStates[2][3][1] = frame[1];
                  game.animStates[2][3][2] = frame[2];
                  game.animStates[2][3][3] = frame[3];
                  game.animStates[2][3][4] = frame[4];
               } else {
                  animations[game.spriteSet[game.cursor]].draw(graphics, game.npcX[game.cursor] - players[0].scrollX, game.npcY[game.cursor] - players[0].scrollY, images[game.spriteSet[game.cursor]], game.animStates[game.spriteSet[game.cursor]][direction], false, false);
               }

               // Status badges show only for directions 0 and 12 on maps of kind 1, and not while
               // the unit is disguised.
               if ((direction == 0 || direction == 12) && map.kind == 1 && (!disguised || !disguiseEnabled)) {
                  if (game.statusIcons[game.cursor][0] != 0) {
                     drawImageRegionOnCanvas(game.npcX[game.cursor] - players[0].scrollX - 10, game.npcY[game.cursor] - players[0].scrollY + 9, 24, 24, (game.statusIcons[game.cursor][0] - 1) * 24, 0, images[50], 0);
                  }

                  game.statusFrames[game.cursor][0] = drawAndAdvanceFrame(game.npcX[game.cursor] - players[0].scrollX - 5, game.npcY[game.cursor] - players[0].scrollY + 17, game.statusIcons[game.cursor][1], game.statusFrames[game.cursor][0]);
                  game.statusFrames[game.cursor][1] = drawAndAdvanceFrame(game.npcX[game.cursor] - players[0].scrollX + 5, game.npcY[game.cursor] - players[0].scrollY + 22, game.statusIcons[game.cursor][2], game.statusFrames[game.cursor][1]);
                  game.statusFrames[game.cursor][2] = drawAndAdvanceFrame(game.npcX[game.cursor] - players[0].scrollX + 8, game.npcY[game.cursor] - players[0].scrollY + 10, game.statusIcons[game.cursor][3], game.statusFrames[game.cursor][2]);
               }

               if (this.layoutMode != 1) {
                  // The name is drawn in colour 0 for units without guild text, 1 when their guild
                  // text equals the hero's label, and 3 otherwise.
                  byte nameColor = 0;
                  if (game.npcGuilds[game.cursor].trim().length() > 0) {
                     nameColor = (byte)(game.npcGuilds[game.cursor].equals(players[0].label) ? 1 : 3);
                  }

                  this.drawShadowText(game.npcNames[game.cursor], game.npcX[game.cursor] + 12 - players[0].scrollX, game.npcY[game.cursor] - 15 - players[0].scrollY, 17, nameColor, 0);
               }

               if ((game.npcFlags[game.cursor] & 4) > 0) {
                  this.drawSlotGroup(game.npcX[game.cursor] - players[0].scrollX, game.npcY[game.cursor] - players[0].scrollY, game.slotIds[game.cursor], game.slotLevels[game.cursor], game.slotCounts[game.cursor]);
               }
            }
         }

         // The 13 direction states of both sprite sets advance once per call, whether or not any
         // unit used them.
         for(byte i = 0; i < 13; ++i) {
            animations[0].advance(game.animStates[0][i]);
            animations[1].advance(game.animStates[1][i]);
         }

         if (disguiseEnabled && images[3] != null) {
            animations[3].advance(game.animStates[2][3]);
         }

      }
   }

   /**
    * Posts message as one UTF string with request 0x220, that is 544. Errors are printed.
    */
   final void sendWorldChat(String message) {
      DataOutputStream stream = null;
      ByteArrayOutputStream buf = new ByteArrayOutputStream();
      stream = new DataOutputStream(buf);

      try {
         stream.writeUTF(message);
         stream.close();
         buf.close();
         this.network.post('\u0220', buf.toByteArray());
      } catch (Exception ex) {
         ex.printStackTrace();
      }
   }

   /**
    * Posts message as one UTF string with request 0x1F8, that is 504. Errors are printed.
    */
   final void sendTeamChat(String message) {
      DataOutputStream stream = null;
      ByteArrayOutputStream buf = new ByteArrayOutputStream();
      stream = new DataOutputStream(buf);

      try {
         stream.writeUTF(message);
         stream.close();
         buf.close();
         this.network.post('\u01f8', buf.toByteArray());
      } catch (Exception ex) {
         ex.printStackTrace();
      }
   }

   /**
    * Posts message as one UTF string with request 0x224, that is 548. Errors are printed.
    */
   final void sendGuildChat(String message) {
      DataOutputStream stream = null;
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      stream = new DataOutputStream(out);

      try {
         stream.writeUTF(message);
         stream.close();
         out.close();
         this.network.post('\u0224', out.toByteArray());
      } catch (Exception ex) {
         ex.printStackTrace();
      }

   }

   /**
    * Posts message as one UTF string with request 0x1FC, that is 508. Errors are printed.
    */
   final void sendAllianceChat(String message) {
      DataOutputStream stream = null;
      ByteArrayOutputStream buf = new ByteArrayOutputStream();
      stream = new DataOutputStream(buf);

      try {
         stream.writeUTF(message);
         stream.close();
         buf.close();
         this.network.post('\u01fc', buf.toByteArray());
      } catch (Exception ex) {
         ex.printStackTrace();
      }

   }

   /**
    * Sets up the floating display of stat changes: one text per counted stat, stacked 5 pixels
    * apart and rising at speed 10, plus sparks whose number and size grow with a weighted total.
    * It resets the tick, marks both phases unfinished, and picks nextState 114 or 115 (by primary)
    * against other players, or 72 otherwise.
    */
   public static void setupStatPopup(short[] stats, int x, int y, boolean primary) {
      byte count = 0;

      byte index;
      // Stats 0 to 2, 4 and 5 count when non-zero. Stat 3 counts only when it is exactly 1.
      for(index = 0; index < 6; ++index) {
         if (index == 3 && stats[index] == 1 || index != 3 && stats[index] != 0) {
            ++count;
         }
      }

      game.popupColors = new int[count];
      game.popupTexts = new String[count];
      game.popupX = new short[count];
      game.popupY = new short[count];
      game.popupSpeed = new byte[count];

      for(index = 0; index < count; ++index) {
         game.popupX[index] = (short)(x + 3);
         game.popupY[index] = (short)(y + 15 + index * 5);
         game.popupSpeed[index] = 10;
      }

      index = 0;

      for(int stat = 0; stat < 6; ++stat) {
         if (stat == 3 && stats[stat] == 1 || stat != 3 && stats[stat] != 0) {
            // Only stats 0 to 2 get text, with a plus sign when positive. The others get an empty
            // string and contribute only a colour.
            game.popupTexts[index] = stat > 2 ? "" : (stats[stat] > 0 ? "+" + stats[stat] : "" + stats[stat]);
            switch(stat) {
            case 0:
               game.popupColors[index] = 4;
               break;
            case 1:
               game.popupColors[index] = 3;
               break;
            case 2:
               game.popupColors[index] = 0;
               break;
            case 3:
               game.popupColors[index] = 1;
               break;
            case 4:
               game.popupColors[index] = 4;
               break;
            case 5:
               game.popupColors[index] = 3;
            }

            ++index;
         }
      }

      // larger totals get more and bigger sparks
      byte sparkCount;
      byte minSize;
      // Stat 2 weighs ten times the others: {5, 0, 20, 0, 0, 0} totals 205, giving 15 sparks of
      // size 8 to 10.
      if (stats[0] + stats[1] + stats[2] * 10 + stats[3] + stats[4] + stats[5] < 200) {
         minSize = 6;
         sparkCount = 10;
      } else if (stats[0] + stats[1] + stats[2] * 10 + stats[3] + stats[4] + stats[5] < 800) {
         minSize = 8;
         sparkCount = 15;
      } else {
         minSize = 10;
         sparkCount = 30;
      }
      // Sparks take the colours of the popup entries, so with no entry there are none.
      if (count == 0) {
         sparkCount = 0;
      }

      game.sparkX = new short[sparkCount];
      game.sparkY = new short[sparkCount];
      game.sparkSize = new byte[sparkCount];
      game.sparkColor = new int[sparkCount];

      for(int spark = 0; spark < game.sparkX.length; ++spark) {
         game.sparkX[spark] = (short)randomInRange(x - 5, x + 30);
         game.sparkY[spark] = (short)randomInRange(y + 15, y + 40);
         game.sparkSize[spark] = (byte)randomInRange(minSize, 10);
         game.sparkColor[spark] = colorTable[game.popupColors[randomInRange(0, game.popupColors.length - 1)]][0];
      }

      game.tick = 0;
      game.popupDone = false;
      game.sparksDone = false;
      game.popupShown = 2;
      game.nextState = (byte)(game.versusPlayers ? (primary ? 114 : 115) : 72);
   }

    public static void applyViewMode()
    {
        // Only the first character of name matters. 0, 1, 2 and 3 set the matching view mode, and
        // any other digit leaves it unchanged. A non-digit throws NumberFormatException, and an empty
        // code throws from substring.
        if (map.name.substring(0, 1).equals("1"))
        {
            GameState.viewMode = 1;
        }
        if (Byte.parseByte(map.name.substring(0, 1)) == 0)
        {
            GameState.viewMode = 0;
        }
        else if (Byte.parseByte(map.name.substring(0, 1)) == 2)
        {
            GameState.viewMode = 2;
        }
        else
        {
            if (Byte.parseByte(map.name.substring(0, 1)) != 3)
            {
                return;
            }
            GameState.viewMode = 3;
        }
    }

   /**
    * Sends the party to the town map at townTile, restarts the game screen through the loader and
    * triggers quest event 283. The map and tile are also printed to the console.
    */
   public final void startLoadingScreen() {
      game.currentMap = this.townMapId;
      game.entryTile = this.townTile;
      System.out.println(this.townMapId + ", " + this.townTile);
      this.loader.enter(game, game, false, true);
      this.questBook.triggerEvent((short)283);
   }

   /**
    * Plays the effect set up by setupStatPopup in two phases. Sparks rise by their size and shrink
    * by 1 per tick, spark i starting at tick i; when all sizes are negative, the tick resets and
    * the popups take over. Popups rise by a speed that falls from 10 to 1, 55 pixels in all, and
    * one more entry starts every third tick.
    */
   public final void updateParticles() {
      byte finished;
      int i;
      if (!game.sparksDone) {
         finished = 0;

         for(i = 0; i < game.sparkX.length; ++i) {
            // A spark below size 0 counts as finished and is not drawn.
            if (game.sparkSize[i] < 0) {
               ++finished;
            } else if (game.tick >= i) {
               game.sparkY[i] -= game.sparkSize[i];
               if (game.tick % 2 == 0) {
                  game.swayRight = !game.swayRight;
               }

               game.sparkX[i] = (short)(game.sparkX[i] + (game.swayRight ? 1 : -1));
               game.sparkSize[i]--;
               graphics.setColor(game.sparkColor[i]);
               graphics.drawLine(game.sparkX[i], game.sparkY[i] + game.sparkSize[i] / 2, game.sparkX[i] + game.sparkSize[i], game.sparkY[i] + game.sparkSize[i] / 2);
               graphics.drawLine(game.sparkX[i] + game.sparkSize[i] / 2, game.sparkY[i], game.sparkX[i] + game.sparkSize[i] / 2, game.sparkY[i] + game.sparkSize[i]);
               // Sparks larger than 4 also get a bright centre dot.
               if (game.sparkSize[i] > 4) {
                  graphics.setColor(colorTable[5][0]);
                  graphics.fillArc(game.sparkX[i] + game.sparkSize[i] / 2 - 1, game.sparkY[i] + game.sparkSize[i] / 2 - 1, 2, 2, 0, 360);
               }
            }
         }

         if (finished == game.sparkX.length) {
            game.sparksDone = true;
            game.tick = 0;
         }
      } else {
         // popupShown starts at 2, so the first three entries rise at once.
         if (game.tick % 3 == 2) {
            ++game.popupShown;
         }

         finished = 0;

         for(i = 0; i < game.popupTexts.length; ++i) {
            if (game.popupShown >= i) {
               if (game.popupSpeed[i] < 1) {
                  ++finished;
               } else {
                  game.popupY[i] -= game.popupSpeed[i];
                  game.popupSpeed[i]--;
                  this.drawShadowText(game.popupTexts[i], game.popupX[i], game.popupY[i], 0, game.popupColors[i], 0);
               }
            }
         }

         // Each phase ends only when all its entries have finished; popupDone marks the end of the
         // whole effect.
         if (finished == game.popupTexts.length) {
            game.popupDone = true;
         }
      }

   }

   /**
    * Draws each visible enemy overlay that overlaps the screen with its own animation and image,
    * advances its animation state, and puts its name above it in colour row 4 unless layoutMode is
    * 1. Off-screen overlays do not advance.
    */
   public final void drawItemOverlays() {
      if (game.enemyConfigs != null) {
         EnemyConfig entry = null;

         for(int i = 0; i < game.enemyConfigs.length; ++i) {
            entry = game.enemyConfigs[i];
            if (entry.posX < players[0].scrollX + screenWidth && entry.posX + this.images[entry.imageIndex].getWidth() > players[0].scrollX && entry.posY < players[0].scrollY + screenHeight && entry.posY + this.images[entry.imageIndex].getHeight() > players[0].scrollY && entry.visible) {
               this.animations[entry.animIndex].draw(this.graphics, entry.posX - players[0].scrollX, entry.posY - players[0].scrollY, this.images[entry.imageIndex], entry.frameState, false, false);
               this.animations[entry.animIndex].advance(entry.frameState);
               if (this.layoutMode != 1) {
                  this.drawShadowText(entry.name, entry.posX + 10 - players[0].scrollX, entry.posY - 25 - players[0].scrollY, 17, 4, 0);
               }
            }
         }
      }

   }

   /**
    * Lists units near the screen, allowing 15 pixels past the top and left edges, as strings of a
    * flag digit followed by the name, with visibleIds holding their ids in the same order. For
    * example, flags 5 and the name "abc" give "1abc". visibleIds is sized for all units up to 30,
    * so entries past the list length stay 0.
    */
   public static Vector collectVisibleEntries() {
      Vector result = new Vector<>();
      int index = 0;
      synchronized(game.npcX) {
         game.visibleIds = new int[Math.min(game.npcCount, 30)];

         for(int i = 0; i < Math.min(game.npcCount, 30); ++i) {
            if (game.npcX[i] > players[0].scrollX - 15 && game.npcX[i] < players[0].scrollX + screenWidth && game.npcY[i] > players[0].scrollY - 15 && game.npcY[i] < players[0].scrollY + screenHeight) {
               // entry text: flag bit 2 as a digit, followed by the name
               result.addElement(String.valueOf((game.npcFlags[i] & 4) >> 2) + game.npcNames[i]);
               game.visibleIds[index] = game.npcIds[i];
               index++;
            }
         }
      }

      return result;
   }

   // Ends the target selection frame; the cursors and name tags are already drawn.
   public final void finishTargetInfo() {
   }

   /**
    * Draws the name of a battle participant. Codes from 30 up are reduced by 30; 10 and above are
    * enemies numbered from 10, and lower codes are party members, so 32 names party member 2.
    * Enemy names are left-anchored 20 pixels right of the enemy's x, and party names are
    * right-anchored 3 pixels right of the member's x.
    */
   public final void drawNameTag(byte type) {
      if (type >= 30) {
         type -= 30;
      }

      int x;
      int y;
      String text;
      int anchor;
      if (type >= 10) {
         x = game.enemyX[type - 10] + 5;
         y = game.enemyY[type - 10] - 20;
         text = game.versusPlayers ? game.opponentUnits[type - 10].name : game.enemies[type - 10].label;
         anchor = 20;
         x += 15;
      } else {
         x = game.partyX[type] + 5;
         y = game.partyY[type] - 20;
         text = players[type].name;
         anchor = 24;
         x -= 2;
      }

      this.drawShadowText(text, x, y, anchor, 0, 0);
   }

   /**
    * Counts members that are active and still have HP.
    */
   public static byte countActivePlayers() {
      byte result = 0;

      for(int i = 0; i < 3; ++i) {
         if (players[i].isActive && players[i].hp > 0) {
            ++result;
         }
      }

      return result;
   }

   /**
    * Posts request 566 describing the party: a count of 1 or 2 (2 when member 1 is active), then
    * for each member its name, a short with the class in the low byte and the level in the high
    * byte, the four skill slot bytes packed from low to high, and the account id. Any failure
    * drops the request silently.
    */
   public final void sendPartyInfo() {
      try {
         ByteArrayOutputStream buf = new ByteArrayOutputStream();
         DataOutputStream stream = new DataOutputStream(buf);
         stream.writeByte(players[1].isActive ? 2 : 1);

         for(int i = 0; i < (players[1].isActive ? 2 : 1); ++i) {
            // class id in the low byte, level in the high byte
            short packed = (short)(players[i].typeIdx | players[i].level << 8);
            int equipment = 0;

            for(int j = 0; j < 4; ++j) {
               // For example, slots 1, 2, 3 and 4 pack to 0x04030201, and class 3 at level 12
               // packs to 3075.
               equipment |= game.skillSlots[i][j] << 8 * j;
            }

            stream.writeUTF(players[i].name);
            stream.writeShort(packed);
            stream.writeInt(equipment);
            stream.writeLong(players[i].accountId);
         }

         byte[] data = buf.toByteArray();
         stream.close();
         buf.close();
         this.network.post(566, data);
      } catch (Exception ex) {
         return;
      }

   }

    /**
     * Fund transfer panel. It shows the fund and the hero's money as they would be after the
     * transfer (mode 0 adds to the fund and takes from the money, mode 1 does the reverse), and
     * the amount either as a 14-digit editor or as a number.
     */
    public final void paintFundPanel() {
        drawFrame((byte) 0x09, 0, 0, screenWidth, screenHeight, true);//框

        // 基金
        graphics.setColor(colorTable[5][0]);
        graphics.drawString("盟基金:", 6, 4, 0);
        int fund = game.allianceFund;

        drawNumber(120, 24, game.transferMode == 0 ? fund + game.transferAmount : fund - game.transferAmount, images[5], 24);
        String label = "预捐金额:";
        if (game.transferMode == 1) {
            label = "预取金额:";
        }
        graphics.drawString(label, 6, 39, 0);
        // 输入框底
        graphics.setColor(0x7587ab);
        graphics.fillArc(6, 57, 10, 10, 0, 360);
        graphics.fillRect(11, 57, 105, 10);
        graphics.fillArc(111, 57, 10, 10, 0, 360);
        if (game.editing) {
            // 逐位编辑：14 位数字，当前位上下画箭头并闪烁
            for (byte i = 0; i < 14; i++) {
                if (i == game.digitIndex) {
                    game.drawArrow(22 + i * 7 - 4, 51 + (cursorIndex % 10 == 0 ? 0 : -1), 3);
                    game.drawArrow(22 + i * 7 - 4, 66 + (cursorIndex % 10 == 0 ? 0 : 1), 0);
                    if (game.tick % 10 == 0) {
                        continue;
                    }
                }
                // Each of the 14 characters of amountText is drawn as a digit cell, so the text
                // must hold digits only.
                drawImageRegionOnCanvas(22 + i * 7, 59, 7, 7, Byte.parseByte(game.amountText.substring(i, i + 1)) * 7, 0, images[5], 0);
            }
        } else {
            // handleCommand lets editing end only when amountText fits an int, so this parse does
            // not overflow.
            drawNumber(120, 59, Integer.parseInt(game.amountText), images[5], 24);
        }
        // 所持金
        graphics.setColor(colorTable[5][0]);
        graphics.drawString("持有金额:", 6, 74, 0);
        int money = players[0].money;
        drawNumber(120, 94, game.transferMode == 0 ? money - game.transferAmount : money + game.transferAmount, images[5], 24);
    }

    /**
     * Key handler of the fund transfer states: -31 and -32 choose an action, -33 edits the amount
     * and -34 confirms it.
     */
    public final void handleCommand(int key) {
        switch (game.state) {
            case -34:
                switch (key) {
                    case -6:
                    case -5:
                        // Confirming posts the amount as an int: 666 for mode 0, with the money
                        // taken locally at once, or 668 for mode 1, with the amount negated. It
                        // then waits in state -7; errors are ignored, but the state still changes.
                        if (game.buttonIndex == 0) {
                            // 确定
                            try {
                                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                                DataOutputStream dos = new DataOutputStream(bos);
                                if (game.transferMode == 0)
                                {
                                    dos.writeInt(game.transferAmount);
                                    players[0].money -= game.transferAmount;
                                } else {
                                    //预取金额
                                    dos.writeInt(-game.transferAmount);
                                }

                                dos.close();
                                bos.close();
                                // 666：预捐，668：预取
                                network.post(
                                        game.transferMode == 0 ? 666
                                                : 668, bos.toByteArray());
                                game.startWaiting();
                            } catch (Exception ex) {
                            }

                            game.state = -7;
                        } else if (game.buttonIndex == 1) {
                            // 取消，回到金额编辑
                            game.digitValue =
                                    Byte.parseByte(game.amountText.substring(game.digitIndex,
                                            game.digitIndex + 1));
                            game.state = -33;
                        }
                        break;
                    case -2:
                    case -1:
                        // 确定/取消 选择
                        game.buttonIndex = (game.buttonIndex == 0) ? (byte) 1 : 0;
                        break;
                }
                break;
            case -33:
                switch (key) {
                    case -7:
                        // Soft keys are ignored while a digit is being edited. Otherwise -7 leaves
                        // and -6 goes to confirmation.
                        if (game.editing) {
                            return;
                        }
                        game.state = 0;
                        break;
                    case -6:
                        if (game.editing) {
                            return;
                        }
                        game.buttonIndex = 0;
                        game.state = -34;
                        break;
                    case -5:
                        // Fire toggles editing, and entering starts at digit 13, the last one.
                        // Leaving is refused, keeping editing on, when the amount exceeds the int
                        // range or amountLimit; otherwise the amount becomes transferAmount.
                        game.editing = !game.editing;
                        if (game.editing) {
                            game.digitIndex = 13;
                            game.digitValue = Byte.parseByte(game.amountText.substring(game.digitIndex, game.digitIndex + 1));
                        } else if ((Long.parseLong(game.amountText) > 0x7fffffff)) {                   // 2,147,483,647
                            game.editing = true;
                        } else if ((Integer.parseInt(game.amountText) > game.amountLimit)) {
                            game.editing = true;
                        } else {
                            game.transferAmount = Integer.parseInt(game.amountText);
                        }
                        break;
                    case -4:
                        if (!game.editing) {
                            break;
                        }
                        // Right and left move the edited digit with wraparound, 13 to 0 and 0 to
                        // 13, and reload its value.
                        game.digitIndex++;
                        if (game.digitIndex > 13) {
                            game.digitIndex = 0;
                        }
                        game.digitValue = Byte.parseByte(game.amountText.substring(game.digitIndex, game.digitIndex + 1));
                        break;
                    case -3:
                        if (!game.editing) {
                            break;
                        }
                        game.digitIndex--;
                        if (game.digitIndex < 0) {
                            game.digitIndex = 13;
                        }
                        game.digitValue = Byte.parseByte(game.amountText.substring(game.digitIndex, game.digitIndex + 1));
                        break;
                    case -2:
                        if (!game.editing) {
                            break;
                        }
                        // Up and down change the digit with wraparound, 9 to 0 and 0 to 9, and
                        // write it back as the character '0' plus the value.
                        game.digitValue++;
                        if (game.digitValue > 9) {
                            game.digitValue = 0;
                        }
                        StringBuffer sb = new StringBuffer(game.amountText);
                        sb.setCharAt(game.digitIndex, (char) (48 + game.digitValue));
                        game.amountText = sb.toString();
                        break;
                    case -1:
                        if (!game.editing) {
                            break;
                        }
                        game.digitValue--;
                        if (game.digitValue < 0) {
                            game.digitValue = 9;
                        }
                        sb = new StringBuffer(game.amountText);
                        sb.setCharAt(game.digitIndex, (char) (48 + game.digitValue));
                        game.amountText = sb.toString();
                        break;
                }
                break;
            case -32:
            case -31:
                switch (key) {
                    case -6:
                    case -5:
                        // Button 0 always chooses mode 0 and asks for the fund with request 670.
                        // Button 1 chooses mode 1 only in state -31 and otherwise closes the
                        // panel.
                        if (game.buttonIndex == 0) {
                            game.transferMode = 0;
                            network.post(670, null);
                            game.state = -7;
                        } else if (game.buttonIndex == 1) {
                            if (game.state == -31) {
                                game.transferMode = 1;
                                network.post(670, null);
                                game.state = -7;
                            } else {
                                game.state = 0;
                            }
                        }
                        break;
                    case -2:
                    case -1:
                        game.buttonIndex = (game.buttonIndex == 0) ? (byte) 1 : (byte) 0;
                        break;
                }
                break;
        }
    }

    /**
     * Key handler of the mercenary screens, driven by game.hireState. paintHireMenu draws the same
     * states and moves through those that take no input.
     */
    public static void handleHireKey(int key) {
        switch (game.hireState) {
            case 5:
                switch (key) {
                    case -6:
                    case -5:
                        // Any confirm key moves from the opening message to the choice between two
                        // options.
                        game.hireState = 6;
                        break;
                }
                break;
            case 6:
                switch (key) {
                    case -6:
                    case -5:
                        // Option 0 goes to price entry. Option 1 fetches the list (state 30)
                        // unless member 2 is already active.
                        if (game.hireChoice == 0) {
                            game.hireState = 10;
                        } else if (game.hireChoice == 1) {
                            if (players[2].isActive) {
                                game.hireState = 37;
                            } else {
                                game.hireState = 30;
                                game.messageOffset = 0;
                                game.listStart = 0;
                                game.listSize = 0;
                            }
                        }
                        break;
                    case -2:
                    case -1:
                        game.hireChoice = game.hireChoice == 0 ? 1 : 0;
                        break;
                }
                break;

            case 10:
                switch (key) {
                    case -7:
                        game.hireState = 50;
                        break;
                    case -6:
                    case -5:
                        // The fee is a flat 100 below 1000, otherwise hirePrice/10. For example,
                        // 5000 costs 500. If the player cannot pay, the state goes to 11 and
                        // nothing is deducted.
                        if ((game.hirePrice < 1000 && players[0].money < 100) || (game.hirePrice >= 1000 && players[0].money < game.hirePrice / 10)) {
                            game.hireState = 11;
                        } else {
                            if (game.hirePrice < 1000) {
                                players[0].money -= 100;
                            } else {
                                players[0].money -= game.hirePrice / 10;
                            }
                            game.hireState = 12;
                            game.messageOffset = 0;
                            game.redraw = true;
                        }
                        break;
                    case -4:
                        // digitPos 0 is the units place. Right lowers it, and left raises it up to
                        // 5, six places in all.
                        if (game.digitPos > 0) {
                            game.digitPos--;
                        }
                        break;
                    case -3:
                        if (game.digitPos < 5) {
                            game.digitPos++;
                        }
                        break;
                    case -2:
                        int place = 1, price = game.hirePrice;
                        for (int i = 0; i < game.digitPos; i++) {
                            place = place * 10;
                        } //place=1,10,100,1000,10000,100000
                        int digit = ((price % (place * 10)) / place);// 当前位的数字
                        if (digit > 0) {
                            digit--;
                        } else {
                            digit = 9;
                        }
                        // This replaces only the digit at that place and leaves the other digits
                        // alone. For example, price=4321 with place=10 gives digit=2. Going down gives
                        // ((43*10)+1)*10+1=4311, and a 0 wraps to 9 without any borrow.
                        game.hirePrice = ((price / (place * 10)) * 10 + digit) * place + (price % place);

                        break;
                    case -1:
                        place = 1;
                        price = game.hirePrice;
                        for (int i = 0; i < game.digitPos; i++) {
                            place = place * 10;
                        } //place=1,10,100,1000,10000,100000
                        digit = ((price % (place * 10)) / place);// 当前位的数字
                        if (digit < 9) {
                            digit++;
                        } else {
                            digit = 0;
                        }
                        // For example, price=4321 with place=10 gives digit=2 and the result 4331. A 9 wraps
                        // to 0 without carrying into the next place.
                        game.hirePrice = ((price / (place * 10)) * 10 + digit) * place + (price % place);
                        break;
                }
                break;
            case 13:
                // Any key on the result message opens the confirm dialog with the first button
                // selected.
                game.buttonIndex = 0;
                game.hireState = 15;
                break;
            case 15:
                switch (key) {
                    case -5:
                        switch (game.buttonIndex) {
                            case 0:
                                game.confirmEntry();
                                break;
                            case 1:
                                game.redraw = true;
                                game.state = 0;
                                break;
                        }
                        break;
                    case -2:
                        game.buttonIndex = 1;
                        break;
                    case -1:
                        game.buttonIndex = 0;
                        break;
                }
                break;
            case 31:
                switch (key) {
                    case -7:
                        game.hireState = 50;
                        break;
                    case -6:
                    case -5:
                        game.hireState = 32;
                        game.listSelection = 0;
                        break;
                    case -2:
                    case -1:
                        break;
                }
                break;
            case 32:
                switch (key) {
                    case -7:
                        game.hireState = 50;
                        break;
                    case -6:
                    case -5:
                        // A selection past the list goes to state 36, and a fee above the hero's
                        // money goes to 33. Otherwise the fee is paid at once and state 34 sends
                        // the request.
                        if (players[0].money < game.mercFees[game.listSelection] || game.listSelection >= game.listSize) {
                            if (game.listSelection >= game.listSize) {
                                game.hireState = 36;
                            } else {
                                game.hireState = 33;
                            }
                        } else {
                            players[0].money -= game.mercFees[game.listSelection];
                            game.hireState = 34;
                            game.messageOffset = 0;
                        }
                        break;
                    case -2:
                        if (game.listSelection < game.listSize - 1) {
                            game.listSelection++;
                            game.tickerPause = 15;
                            game.tickerOffset = 0;
                            // listStart follows the selection so that listSelection always stays within
                            // the six visible rows listStart..listStart+5.
                            if (game.listStart < game.listSelection - 5) {
                                game.listStart = game.listSelection - 5;
                            }
                        }
                        break;
                    case -1:
                        if (game.listSelection > 0) {
                            game.listSelection--;
                            game.tickerPause = 15;
                            game.tickerOffset = 0;
                            if (game.listStart > game.listSelection) {
                                game.listStart = game.listSelection;
                            }
                        }
                        break;
                }
                break;
            case 11:
            case 14:
            case 33:
            case 35:
            case 36:
            case 37:
            case 50:
            case 81:
                // These message states return to the game on any key.
                game.state = 0;
                break;
            case 80:
                // From 80, any key leads to 81, where paintHireMenu makes member 2 inactive.
                game.hireState = 81;
                break;
        }
    }

    /**
     * Draws the mercenary states and handles those without input. State 0 resets the price to 1000
     * and opens the first message, 12, 30 and 34 send their requests, and 50 and 81 return to the
     * game.
     */
    public final void paintHireMenu() {
        switch (game.hireState) {
            case 0:
                game.messageOffset = 0;
                game.hireChoice = 0;
                game.hireState = 5;
                game.digitPos = 0;
                game.hirePrice = 1000;
                return;
            case 5:
                showText("你需要雇佣佣兵,还是想成为一名佣兵", game.messageOffset, (byte) GameState.ARROW);
                return;
            case 6: {
                int i = 0;
                int glyphWidth = charWidth;

                for (int option = 1; option < 3; option++) {
                    if (i < GameState.hireOptions[option].length()) {
                        i = GameState.hireOptions[option].length();
                    }

                }
                // The box fits the longer of options 1 and 2 at charWidth per character plus 60
                // pixels, and the pill sits behind hireChoice.
                i = (short) (glyphWidth * i + 30 * 2);
                drawFrame((byte) 9, screenWidth / 2 - i / 2, screenHeight / 2 + 15, i, 50, true);
                game.barX = screenWidth / 2 - i / 2 + 20 - 1;
                game.barY = screenHeight / 2 + 15 + 5 + game.hireChoice * 20 + 11;
                game.barWidth = i - 25;
                game.barHeight = 10;
                graphics.setColor(7702443);
                graphics.fillArc(game.barX, game.barY, game.barHeight, game.barHeight, 0, 360);
                graphics.fillRect(game.barX + game.barHeight / 2, game.barY, game.barWidth - game.barHeight, game.barHeight);
                graphics.fillArc(game.barX + game.barWidth - game.barHeight, game.barY, game.barHeight, game.barHeight, 0, 360);
                graphics.setColor(colorTable[5][0]);
                graphics.drawString(GameState.hireOptions[1], game.barX, screenHeight / 2 + 15 + 5, 20);
                graphics.drawString(GameState.hireOptions[2], game.barX, screenHeight / 2 + 15 + 5 + 20, 20);
                return;
            }
            case 10: {
                int height = Font.getFont(0, 0, 8).getHeight();
                game.resetKeys();
                drawFrame((byte) 9, screenWidth / 2 - charWidth * 7 / 2 - 5, screenHeight / 2 - height * 3 - 3,
                        charWidth * 7 + 10, height * 6 + 3, true);
                graphics.setColor(colorTable[5][0]);
                graphics.drawString("请设置你的雇佣", screenWidth / 2 - charWidth * 7 / 2, screenHeight / 2 - height * 3, 0);
                graphics.drawString("价格,我们收取", screenWidth / 2 - charWidth * 7 / 2, screenHeight / 2 - height * 2, 0);
                graphics.drawString("其中的十分之", screenWidth / 2 - charWidth * 7 / 2, screenHeight / 2 - height * 1, 0);
                graphics.drawString("一将作为保证金", screenWidth / 2 - charWidth * 7 / 2, screenHeight / 2 - 0, 0);
                // digitPos 0 is the units place, and each higher place sits 7 pixels further
                // left.
                for (int place = 0; place < 6; place++) {
                    if (place == game.digitPos) {
                        game.drawArrow(screenWidth / 2 - place * 7 + 10, screenHeight / 2 +
                                height + 10 - 7 + (animTicks % 10 == 0 ? 0 : -1), 3);
                        game.drawArrow(screenWidth / 2 - place * 7 + 10, screenHeight / 2 +
                                height + 10 + 7 + (animTicks % 10 == 0 ? 0 : 1), 0);
                        // the selected digit blinks
                        if (animTicks % 10 == 0) {
                            continue;
                        }
                    }
                    // This picks the digit of hirePrice at place, where 0 is the units on the right.
                    // For example, a price of 1000 gives 0,0,0,1,0,0 for place = 0..5. Six places
                    // cover 0 to 999999.
                    int value = game.hirePrice;

                    for (int n = 0; n < place; n++) {
                        value /= 10;
                    }

                    int digit = value % 10;
                    drawImageRegionOnCanvas(screenWidth / 2 - place * 7 + 14, screenHeight / 2 +
                            height + 10, 7, 7, digit * 7, 0, images[5], 0);
                }
                drawFooterIcon();
                drawRightFooterIcon();
                return;
            }
            case 11:
                showText("保证金不够", game.messageOffset, (byte) GameState.ARROW);
                return;
            case 12:
                drawLoadingBar("载入中...");
                // Each request state sends once, then counts requestDelay down from 10000 frames,
                // so the request is sent again only if the state lasts that long.
                if (game.requestDelay <= 0) {
                    game.requestDelay = 10000;
                    ByteArrayOutputStream byteStream = null;
                    DataOutputStream dataOutputStream = null;
                    try {
                        byteStream = new ByteArrayOutputStream();
                        dataOutputStream = new DataOutputStream(byteStream);
                        dataOutputStream.writeInt(game.hirePrice);
                        dataOutputStream.close();
                        byteStream.close();
                        // Request 602 carries the chosen price as an int.
                        network.post(602, byteStream.toByteArray());

                    } catch (Exception e) {

                    }
                    return;
                }
                game.requestDelay--;
                return;

            case 13:
            case 14:

                game.resetKeys();
                showText(game.serverMessage, game.messageOffset, (byte) GameState.ARROW);
                return;
            case 15:
                game.resetKeys();
                game.showConfirm("现在你可以确定是否退出", "是", "否");
                return;
            case 30:
                drawLoadingBar("载入中...");
                if (game.requestDelay <= 0) {
                    game.requestDelay = 10000;
                    ByteArrayOutputStream byteStream = null;
                    DataOutputStream dataOutputStream = null;
                    try {
                        byteStream = new ByteArrayOutputStream();
                        dataOutputStream = new DataOutputStream(byteStream);
                        dataOutputStream.writeInt(game.listStart);
                        dataOutputStream.close();
                        byteStream.close();
                        // Request 600 carries listStart as an int.
                        network.post(600, byteStream.toByteArray());

                    } catch (Exception e) {

                    }
                    return;
                }
                game.requestDelay--;
                return;
            case 31:

                game.resetKeys();
                return;
            case 32:

                game.resetKeys();
                drawFrame((byte) 9, screenWidth / 2 - 60, screenHeight / 2 - 60, 120, 120, true);
                for (int i = game.listStart;
                     i < (game.listStart + 6 > game.listSize ? game.listSize : game.listStart + 6); i++) {
                    short s = 0;
                    String text;

                    // The selected row also shows fee, level and job, and scrolls by tickerOffset.
                    // Other rows show only the name and fee.
                    if (game.listSelection == i) {
                        graphics.setColor(7702443);
                        graphics.fillArc(screenWidth / 2 - 50, (screenHeight / 2 - 50) + (i - game.listStart) * 16 + 4, 10, 10, 0, 360);
                        graphics.fillRect(screenWidth / 2 - 50 + 5, (screenHeight / 2 - 50) + (i - game.listStart) * 16 + 4, 90, 10);
                        graphics.fillArc(screenWidth / 2 - 50 + 90, (screenHeight / 2 - 50) + (i - game.listStart) * 16 + 4, 10, 10, 0, 360);
                        s = game.tickerOffset;
                        text = game.mercNames[i] + "  佣金:" + game.mercFees[i] + "  等级:" + game.mercLevels[i]
                                + "  职业:" + game.mercJobs[i];
                    } else {
                        text = game.mercNames[i] + "  佣金:" + game.mercFees[i];
                    }

                    // Each row is clipped to 100 by 20 pixels.
                    graphics.setClip(screenWidth / 2 - 50, (screenHeight / 2 - 50) + (i - game.listStart) * 16, 100, 20);
                    graphics.setColor(0xffffff);
                    graphics.drawString(text, screenWidth / 2 - 50 + s, (screenHeight / 2 - 50) +
                            (i - game.listStart) * 16, 0);
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                }

                // scroll the selected entry's text, pausing when it reaches the start
                if (game.tickerPause > 0) {
                    game.tickerPause--;
                } else if (game.tickerOffset > -300) {
                    // Scrolling left stops at -300, and the text then restarts at 120. When it
                    // comes back within one step of 0, it snaps there and pauses for 15 frames.
                    if (game.tickerOffset > 0 && game.tickerOffset <= scrollSpeed - 2) {
                        game.tickerOffset = 0;
                        game.tickerPause = 15;
                    } else {
                        game.tickerOffset = (short) (game.tickerOffset - (scrollSpeed - 2));
                    }

                } else {
                    game.tickerOffset = 120;
                }
                drawFooterIcon();
                drawRightFooterIcon();
                return;
            case 33:
                showText("你带的钱不够", game.messageOffset, (byte) GameState.ARROW);
                return;
            case 34:
                drawLoadingBar("载入中...");
                if (game.requestDelay <= 0) {
                    game.requestDelay = 10000;
                    ByteArrayOutputStream byteStream = null;
                    DataOutputStream dataOutputStream = null;
                    try {
                        byteStream = new ByteArrayOutputStream();
                        dataOutputStream = new DataOutputStream(byteStream);
                        dataOutputStream.writeUTF(game.mercNames[game.listSelection]);
                        dataOutputStream.close();
                        byteStream.close();
                        // Request 604 carries the chosen mercenary name.
                        network.post(604, byteStream.toByteArray());

                    } catch (Exception e) {

                    }
                    return;
                }
                game.requestDelay--;
                return;
            case 35:
                game.resetKeys();
                showText("佣兵" + players[2].name + "已加入你的队伍", game.messageOffset, (byte) GameState.ARROW);
                return;
            case 36:
                showText("空列表", game.messageOffset, (byte) GameState.ARROW);
                return;
            case 37:
                showText("目前已有一名佣兵,不能再雇佣佣兵", game.messageOffset, (byte) GameState.ARROW);
                return;
            // Both states leave through the switch and return to the game; 81 also drops member 2
            // from the party.
            case 50:
                game.resetKeys();
                break;
            case 80:
                showText("佣兵" + players[2].name + "上线了,必须离开你的队伍", game.messageOffset, (byte) GameState.ARROW);
                return;
            case 81:
                players[2].isActive = false;
                break;
            default:
                return;
        }

        game.state = 0;

    }

    /**
     * Draws the stat point screens, driven by game.statState, and runs the settlement step. State
     * 5 handles pending points, 20 and 21 show the hero's two stats, and 40 and 41 show the
     * partner's six with three rows visible.
     */
    public final void paintStatMenu() {
        int nameWidth;

        Font.getFont(0, 0, 8).getHeight();
        switch (game.statState) {
            case 5:
                // State 5 clears the edit state on every pass before checking what is pending.
                game.statListTop = 0;

                game.statRow = 0;

                game.statDigit = 0;

                game.statValues[0] = 0;

                game.statValues[1] = 0;

                game.statValues[2] = 0;

                game.statValues[3] = 0;

                game.statValues[4] = 0;

                game.statValues[5] = 0;

                // The hero is handled before the partner. With job 5 or 6 the points go to the
                // manual screen. Otherwise they are applied at once, and the state stays 5 so the
                // next frame checks the partner.
                if (game.heroPointsPending == 1) {
                    if (players[0].typeIdx == 5 || players[0].typeIdx == 6) {
                        game.totalPoints = players[0].calcPoints(players[0].stats, 0);
                        game.remainingPoints = game.totalPoints;
                        game.heroPointsPending = 0;
                        game.statState = 20;
                        return;
                    }
                    players[0].applyPoints();
                    players[0].applyStats();
                    game.heroPointsPending = 0;
                    game.statState = 5;
                    return;
                }
                if (game.partnerPointsPending == 1) {
                    game.totalPoints = players[1].calcPoints(players[1].stats, 1);
                    // A partner below level 2 gets the manual screen, with totalPoints summed from
                    // whatever statValues hold after calcPoints; those values are then cleared.
                    if (players[1].level < 2) {
                        game.totalPoints = 0;
                        for (int stat = 0; stat < 6; stat++) {
                            game.totalPoints += game.statValues[stat];
                            game.statValues[stat] = 0;
                        }
                        game.remainingPoints = game.totalPoints;
                        game.partnerPointsPending = 0;
                        game.statState = 40;
                        return;
                    }
                    players[1].applyPoints();
                    players[1].applyStats();
                    game.partnerPointsPending = 0;
                    game.statState = 5;
                    return;
                }
                // Nothing is pending, so the game resumes.
                game.state = 0;
                return;
            case 20:
                game.resetKeys();
                drawFrame((byte) 9, 0, 0, screenWidth, screenHeight, true);
                graphics.setColor(colorTable[5][0]);

                nameWidth = Font.getFont(0, 0, 8).stringWidth(players[0].name);

                graphics.drawString("" + players[0].name, (screenWidth - nameWidth) / 2, 10, 0);

                graphics.drawString("剩余能力点:" + game.remainingPoints, 10, 26, 0);
                graphics.setColor(7702443);

                graphics.fillArc(10, 42 + game.statRow * 16 + 5, 10, 10, 0, 360);
                graphics.fillRect(15, 42 + game.statRow * 16 + 5, 100, 10);
                graphics.fillArc(110, 42 + game.statRow * 16 + 5, 10, 10, 0, 360);
                graphics.setColor(colorTable[5][0]);

                graphics.drawString("活力:", 10, 42, 0);

                graphics.drawString("幻力:", 10, 58, 0);
                // Each value shows up to four digits right-aligned at x 100, stopping at the first
                // higher place that is 0, so 105 shows three digits.
                for (int i = 0; i < 2; i++) {
                    for (short place = 0; place < 4; place++) {
                        int value = game.statValues[i];

                        for (int i2 = 0; i2 < place; i2++) {
                            value /= 10;
                        }

                        if (place > 0 && value == 0) {
                            break;
                        }
                        drawImageRegionOnCanvas(100 - place * 7, 10 + 16 * (2 + i) + 6, 7, 7, value % 10 * 7, 0, images[5], 0);
                    }

                }

                if (animTicks % 5 == 0) {
                    game.pointerBlink = !game.pointerBlink;
                }
                game.drawPointer(game.pointerBlink ? 0 : 2, 42 + game.statRow * 16 + 4);

                // The footer icon appears only once every point is spent.
                if (game.remainingPoints != 0) {
                    return;
                }
                drawFooterIcon();
                return;
            case 21:
                game.resetKeys();
                drawFrame((byte) 9, 0, 0, screenWidth, screenHeight, true);
                graphics.setColor(colorTable[5][0]);

                nameWidth = Font.getFont(0, 0, 8).stringWidth(players[0].name);

                graphics.drawString("" + players[0].name, (screenWidth - nameWidth) / 2, 10, 0);

                graphics.drawString("剩余能力点:" + game.remainingPoints, 10, 26, 0);

                graphics.drawString("活力:", 10, 42, 0);

                graphics.drawString("幻力:", 10, 58, 0);
                for (int i = 0; i < 2; i++) {
                    for (int j = 0; j < 4; j++) {
                        // In the editors the selected digit gets arrows above and below and
                        // blinks. The selected row shows all four places, while other rows stop at
                        // leading zeros.
                        if (game.statRow == i && game.statDigit == j) {
                            game.drawArrow(100 - j * 7 - 3, 10 + 16 * (2 + i) - 7 + 5 + (animTicks % 10 == 0 ? 0 : -1), 3);
                            game.drawArrow(100 - j * 7 - 3, 10 + 16 * (2 + i) + 7 + 5 + (animTicks % 10 == 0 ? 0 : 1), 0);
                            // the selected digit blinks
                            if (animTicks % 10 == 0) {
                                continue;
                            }
                        }
                        int value = game.statValues[i];

                        for (int i2 = 0; i2 < j; i2++) {
                            value /= 10;
                        }

                        if (game.statRow != i && j > 0 && value == 0) {
                            break;
                        }
                        drawImageRegionOnCanvas(100 - j * 7, 10 + 16 * (2 + i) + 6, 7, 7, value % 10 * 7, 0, images[5], 0);
                    }
                }
                // States 21 and 41 always end by drawing both footer icons, whatever
                // points remain.
                break;
            case 40:
                game.resetKeys();
                drawFrame((byte) 9, 0, 0, screenWidth, screenHeight, true);
                graphics.setColor(colorTable[5][0]);

                nameWidth = Font.getFont(0, 0, 8).stringWidth(players[1].name);

                graphics.drawString("" + players[1].name, (screenWidth - nameWidth) / 2, 10, 0);

                graphics.drawString("剩余能力点:" + game.remainingPoints, 10, 26, 0);
                graphics.setColor(7702443);

                // Rows are drawn relative to statListTop, 8 pixels lower than on the hero's
                // screen.
                graphics.fillArc(10, 42 + (game.statRow - game.statListTop) * 16 + 5 + 8, 10, 10, 0, 360);
                graphics.fillRect(15, 42 + (game.statRow - game.statListTop) * 16 + 5 + 8, 100, 10);
                graphics.fillArc(110, 42 + (game.statRow - game.statListTop) * 16 + 5 + 8, 10, 10, 0, 360);
                graphics.setColor(colorTable[5][0]);
                for (short stat = 0; stat < 6; stat++) {
                    if (stat - game.statListTop >= 0 && stat - game.statListTop < 3) {
                        graphics.drawString(GameState.statNames[stat], 10, 10 + 16 * (2 + stat - game.statListTop) + 8, 0);
                        for (int i2 = 0; i2 < 4; i2++) {
                            int value = game.statValues[stat];

                            for (int i3 = 0; i3 < i2; i3++) {
                                value /= 10;
                            }

                            if (i2 > 0 && value == 0) {
                                break;
                            }

                            int digit = value % 10;
                            drawImageRegionOnCanvas(100 - i2 * 7, 10 + 16 * (2 + stat - game.statListTop) + 6 + 8, 7, 7, digit * 7, 0, images[5], 0);
                        }

                    }

                }

                if (game.frameCounter % 5 == 0) {
                    game.pointerBlink = !game.pointerBlink;
                }
                game.drawPointer(game.pointerBlink ? 0 : 2, 42 + (game.statRow - game.statListTop) * 16 + 4 + 8);
                // Arrows mark rows above and below the three visible ones.
                if (game.statListTop > 0) {
                    drawBlinkingImage(56, 45, (byte) 0, images[GameState.ARROW]);
                }
                if (game.statListTop > 0 && game.statListTop < 3) {
                    scrollCounter--;
                }
                if (game.statListTop < 3) {
                    drawBlinkingImage(56, 100, (byte) 1, images[GameState.ARROW]);
                }

                if (game.remainingPoints != 0) {
                    return;
                }
                drawFooterIcon();
                return;
            case 41:
                game.resetKeys();
                drawFrame((byte) 9, 0, 0, screenWidth, screenHeight, true);
                graphics.setColor(colorTable[5][0]);

                nameWidth = Font.getFont(0, 0, 8).stringWidth(players[1].name);

                graphics.drawString("" + players[1].name, (screenWidth - nameWidth) / 2, 10, 0);

                graphics.drawString("剩余能力点:" + game.remainingPoints, 10, 26, 0);
                for (int i = 0; i < 6; i++) {
                    if (i - game.statListTop >= 0 && i - game.statListTop < 3) {
                        graphics.drawString(GameState.statNames[i], 10, 10 + 16 * (2 + i - game.statListTop) + 8, 0);
                        for (int j = 0; j < 4; j++) {
                            if (game.statRow == i && game.statDigit == j) {
                                game.drawArrow(100 - j * 7 - 3, 10 + 16 * (2 + i - game.statListTop) - 7 + 5 + 8 + (animTicks % 10 == 0 ? 0 : -1), 3);
                                game.drawArrow(100 - j * 7 - 3, 10 + 16 * (2 + i - game.statListTop) + 7 + 5 + 8 + (animTicks % 10 == 0 ? 0 : 1), 0);
                                // the selected digit blinks
                                if (animTicks % 10 == 0) {
                                    continue;
                                }
                            }
                            int value = game.statValues[i];

                            for (int i2 = 0; i2 < j; i2++) {
                                value /= 10;
                            }

                            if (game.statRow != i && j > 0 && value == 0) {
                                break;
                            }
                            int digit = value % 10;
                            drawImageRegionOnCanvas(100 - j * 7, 10 + 16 * (2 + i - game.statListTop) + 6 + 8, 7, 7, digit * 7, 0, images[5], 0);
                        }

                    }
                }
                break;
            default:
                return;
        }
        // States 21 and 41 end here and draw both footer icons.
        drawFooterIcon();
        drawRightFooterIcon();

    }

	// Key handling for the stat point allocation screens (20/21 and 40/41).
	public static void handleKey(int key) {
		switch (game.statState) {
		default:
			break;
		case 20:
			switch (key) {
			case -5:
				game.statState = 21;
				game.statDigit = 0;
				break;

			case -6:
				// Confirming adds statValues 0 and 1 to the hero's growth only when no points
				// remain, then returns to state 5 so the partner is checked next.
				if (game.remainingPoints == 0) {
					players[0].beginStatChange();
					players[0].hpGrowth += game.statValues[0];
					players[0].mpGrowth += game.statValues[1];
					players[0].applyStats();
					game.statState = 5;
				}
				break;
				
            case -1:
            	// Up and down both toggle between the two rows.
            	game.statRow = game.statRow == 0?1:0;
            	break;
            
            case -2:
            	game.statRow = game.statRow == 0?1:0;
            	break;
            }
			break;
			
		case 21:
			switch (key) {
			case -3:
				// statDigit stays in 0..3, so a step is 1, 10, 100 or 1000.
				if (game.statDigit < 3) {
					game.statDigit++;
				}				
				break;

			case -4:
				if (game.statDigit > 0) {
					game.statDigit--;
				}
				break;

			case -5:
			case -6:	
			case -7:
				// Any soft or fire key leaves the digit editor.
				game.statState = 20; 
				break;

            case -1:
            	if (game.statRow == 0)
            	{
            		int step = 1;
    				for(int n = 0; n < game.statDigit; n++)
    					step *= 10;

    				// The check is against the point cost of the step. For example, statDigit 2
    				// on the 幻力 row costs 500 and adds 100.
    				if(game.remainingPoints >= step) {
    					game.statValues[0] += step;
    				}
            	}
            	else
            	{
        			int cost = 5;
    				for(int n = 0; n < game.statDigit; n++)
    					cost *= 10;

    				if(game.remainingPoints >= cost)
    					game.statValues[1] += cost / 5;
            	}
            	// remainingPoints is always recomputed from the totals rather than adjusted, so a
            	// rejected step leaves it unchanged.
            	game.remainingPoints = game.totalPoints - game.statValues[0] - game.statValues[1] * 5;
            	break;
            	
            case -2:
            	if (game.statRow == 0)
            	{
            		int step = 1;
    				for(int n = 0; n < game.statDigit; n++)
    					step *= 10;

    				// A decrease removes whole stat points. Recomputing remainingPoints refunds them at
    				// that stat's cost.
    				if(game.statValues[0] >= step)
    					game.statValues[0] -= step;
            	}
            	else
            	{
        			int step = 1;
    				for(int n = 0; n < game.statDigit; n++)
    					step *= 10;

    				if(game.statValues[1] >= step) {
    					game.statValues[1] -= step;
    				}
        		}
            	game.remainingPoints = game.totalPoints - game.statValues[0] - game.statValues[1] * 5;
            	
            	break;
            }
			break;

		case 40:
			switch (key) {
			case -5:
				game.statState = 41;
				game.statDigit = 0;
				break;

			case -6:
				// Confirming needs every point spent. All six values are then added to the
				// partner's growth.
				if (game.remainingPoints == 0) {
					players[1].beginStatChange();
					players[1].hpGrowth += game.statValues[0];
					players[1].mpGrowth += game.statValues[1];
					players[1].atkGrowth += game.statValues[2];
					players[1].defGrowth += game.statValues[3];
					players[1].spdGrowth += game.statValues[4];
					players[1].luckGrowth += game.statValues[5];
					players[1].applyStats();
					game.statState = 5;
				}
				break;
				
            case -1:
            	// Only three rows show. statListTop is kept within statRow-2..statRow so the
            	// cursor stays visible.
            	if (game.statRow > 0) {
            		game.statRow--;
            	}
            	if (game.statListTop > game.statRow) {
            		game.statListTop = game.statRow;
            	}
            	break;
            case -2:
            	if (game.statRow < 5) {
            		game.statRow++;
            	}
            	if (game.statListTop < game.statRow - 2) {
            		game.statListTop = game.statRow - 2;
            	}
            	break;
            }
			break;
			
		case 41:
			switch (key) {
			case -3:
				if (game.statDigit < 3) {
					game.statDigit++;
				}
				return;

			case -4:
				if (game.statDigit > 0) {
					game.statDigit--;
				}
				return;

			case -5:
			case -6:
			case -7:
				game.statState = 40;
				break;

            case -1:
				switch (game.statRow) 
				{
				case 0:
					// Row 0 costs 1 per point, row 1 costs 5, rows 2 to 4 cost 4 and row 5 costs
					// 6. An increase is refused when remainingPoints is below its cost.
					int unitCost = 1;

					for (int n = 0; n < game.statDigit; n++)
						unitCost *= 10;

					if (game.remainingPoints >= unitCost)
						game.statValues[0] += unitCost;
					break;

				case 1:
					int vitalityCost = 5;

					for (int n = 0; n < game.statDigit; n++)
						vitalityCost *= 10;

					if (game.remainingPoints >= vitalityCost)
						game.statValues[1] += vitalityCost / 5;
					break;

				case 2: 
				case 3:
				case 4:
					int statCost = 4;

					for (int n = 0; n < game.statDigit; n++)
						statCost *= 10;

					if (game.remainingPoints >= statCost)
						game.statValues[game.statRow] += statCost / 4;
					break;

				case 5:
					// For example, statDigit 1 on luck costs 60 and adds 10 luck.
					int luckCost = 6;

					for (int n = 0; n < game.statDigit; n++)
						luckCost *= 10;

					if (game.remainingPoints >= luckCost)
						game.statValues[5] += luckCost / 6;
					break;

				}
				// These weights must match the per-row costs above, or remainingPoints drifts from what
				// was charged.
				game.remainingPoints = (game.totalPoints - game.statValues[0] - game.statValues[1] * 5 - game.statValues[2] * 4 - game.statValues[3] * 4 - game.statValues[4] * 4 - game.statValues[5] * 6);
				return;
				
            case -2:
            	int step = 1;
				for(int n = 0; n < game.statDigit; n++)
					step *= 10;

				// A decrease removes step points only when the value holds that many. Recomputing
				// remainingPoints then refunds them at the row's cost.
				if(game.statValues[game.statRow] >= step)
					game.statValues[game.statRow] -= step;
				game.remainingPoints = (game.totalPoints - game.statValues[0] - game.statValues[1] * 5 - game.statValues[2] * 4 - game.statValues[3] * 4 - game.statValues[4] * 4 - game.statValues[5] * 6);
            	return;
            }
			break;
		}
	}

	/**
	 * Restores the option defaults. isBusy is set to true here, although the field starts out
	 * false.
	 */
	public final void resetOptions() {
		volume = 2;
		isMenuOpen = false;
		isBusy = true;
		isKeyLocked = false;
		scrollSpeed = 10;
		// The default layout depends on textShadows at the time of the reset.
		layoutMode = (byte) ((!textShadows) ? 0 : 2);
		otherPlayersOption = 0;
		worldChatOption = 0;
		active = true;
		hasNpcData = true;
	}

	public final void loadOptions() {
		RecordStore option = null;
		DataInputStream dis = null;
		try {
			// Record 1 must hold the values in the order saveOptions writes them.
			option = RecordStore.openRecordStore("OPTION3", true);
			byte data[] = option.getRecord(1);
			ByteArrayInputStream bis = new ByteArrayInputStream(data);
			dis = new DataInputStream(bis);
			networkMode = dis.readByte();
			volume = dis.readByte();
			isMenuOpen = dis.readBoolean();
			isKeyLocked = dis.readBoolean();
			isBusy = dis.readBoolean();
			scrollSpeed = dis.readByte();
			layoutMode = dis.readByte();
			otherPlayersOption = dis.readByte();
			worldChatOption = dis.readByte();
			active = dis.readBoolean();
			hasNpcData = dis.readBoolean();
			dis.close();
			bis.close();
			option.closeRecordStore();
		} catch (Exception e) {
			// Any failure, including a missing record on first run, falls back to defaults.
			// resetOptions does not touch networkMode.
			resetOptions();
		}
	}

	/**
	 * Writes the option values in the order loadOptions reads them. A new store gets its first
	 * record, which MIDP numbers 1; later saves overwrite record 1. Failures are ignored, and the
	 * store stays open if one happens before the close.
	 */
	public final void saveOptions() {
		RecordStore rs = null;
		DataOutputStream dos = null;
		try {
			rs = RecordStore.openRecordStore("OPTION3", true);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			dos = new DataOutputStream(baos);
			dos.writeByte(networkMode);
			dos.writeByte(volume);
			dos.writeBoolean(isMenuOpen);
			dos.writeBoolean(isKeyLocked);
			dos.writeBoolean(isBusy);
			dos.writeByte(scrollSpeed);
			dos.writeByte(layoutMode);
			dos.writeByte(otherPlayersOption);
			dos.writeByte(worldChatOption);
			dos.writeBoolean(active);
			dos.writeBoolean(hasNpcData);
			dos.close();
			baos.close();
			byte data[] = baos.toByteArray();
			if (rs.getNumRecords() == 0)
				rs.addRecord(data, 0, data.length);
			else
				rs.setRecord(1, data, 0, data.length);
			if (rs != null)
				rs.closeRecordStore();
		} catch (Exception e) {
		}
	}

	/**
	 * Empties the table and deletes both stores. If deleting RESLIST throws, RES is not deleted.
	 */
	private void clearResources() {
		resourceTable = new short[0][2];
		try {
			RecordStore.deleteRecordStore("RESLIST");
			RecordStore.deleteRecordStore("RES");
		} catch (Exception ignored) {
		}
	}

	/**
	 * Loads the key-to-record table from RESLIST record 1: a short version, frameDelay stored as a
	 * long, a count and that many pairs. A missing store, a short record or a mismatch in either
	 * header value clears the table and both stores.
	 */
	public final void loadResourceTable() {
		DataInputStream dis = null;
		RecordStore rs = null;
		ByteArrayInputStream bais = null;
		try {
			rs = RecordStore.openRecordStore("RESLIST", false);
			byte[] data = rs.getRecord(1);
			bais = new ByteArrayInputStream(data);
			dis = new DataInputStream(bais);
			short storedVersion = dis.readShort();
			long storedFrameDelay = dis.readLong();
			// a table written by another version is dropped
			if (resourceVersion != storedVersion || storedFrameDelay != frameDelay) {
				dis.close();
				bais.close();
				rs.closeRecordStore();
				clearResources();
				return;
			}
			short len = dis.readShort();
			resourceTable = new short[len][2];
			for (int i = 0; i < len; i++) {
				resourceTable[i][0] = dis.readShort();
				resourceTable[i][1] = dis.readShort();
			}
			dis.close();
			bais.close();
			rs.closeRecordStore();
		} catch (Exception e) {
			clearResources();
			return;
		}
	}

	/**
	 * Writes the table in the layout loadResourceTable reads. Failures are ignored.
	 */
	private void saveResourceTable() {
		DataOutputStream dos = null;
		ByteArrayOutputStream baos = null;
		RecordStore rs = null;
		try {
			baos = new ByteArrayOutputStream();
			dos = new DataOutputStream(baos);
			dos.writeShort(resourceVersion);
			dos.writeLong(frameDelay);
			dos.writeShort(resourceTable.length);
			for (int i = 0; i < resourceTable.length; i++) {
				dos.writeShort(resourceTable[i][0]);
				dos.writeShort(resourceTable[i][1]);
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
	 * Points every row with key value at record index, or appends a new row if no row has that
	 * key, and saves the table each time. For example, {(3, 7)} given (5, 7) becomes {(5, 7)}, and
	 * given (5, 9) becomes {(3, 7), (5, 9)}.
	 */
	public final void setResourceEntry(short index, short value) {
		boolean found = false;
		for (int i = 0; i < resourceTable.length; i++)
			if (resourceTable[i][1] == value) {
				resourceTable[i][0] = index;
				found = true;
			}

		if (!found) {
			short[][] table = new short[resourceTable.length + 1][2];
			for (int j = 0; j < resourceTable.length; j++) {
				table[j][0] = resourceTable[j][0];
				table[j][1] = resourceTable[j][1];
			}

			table[table.length - 1][0] = index;
			table[table.length - 1][1] = value;
			resourceTable = table;
		}
		saveResourceTable();
	}

	/**
	 * Record id of the first row with key value, or -1 if there is none.
	 */
	public final short findResourceId(short value) {
		for (int i = 0; i < resourceTable.length; i++) {
			if (resourceTable[i][1] == value)
				return resourceTable[i][0];
		}
		return -1;
	}

	/**
	 * Appends data to RES and returns its record id as a short, or -1 on failure.
	 */
	public static short addResourceData(byte[] data) {
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore("RES", true);
			int i = rs.addRecord(data, 0, data.length);
			rs.closeRecordStore();
			return (short)i;
		} catch (Exception e) {
			return -1;
		}
	}

	/**
	 * Reads record id from RES, creating the store if needed. Any failure, including an unknown
	 * id, gives null.
	 */
	public static byte[] loadResourceData(short id) {
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore("RES", true);
			byte[] data = rs.getRecord(id);
			rs.closeRecordStore();
			return data;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Reads unit i from a saved stream in fixed order. Unit 1 takes unit 0's name instead of
	 * reading one, an empty name becomes "---", and only unit 1 has the trailing growth and rate
	 * fields. A failure is printed, and fields read before it keep their new values.
	 */
	public static void loadUnit(DataInputStream dis, int i) {
		try {
		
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
			// Read as unsigned, so money is 0..255.
			players[i].money = dis.readUnsignedByte();
			players[i].typeIdx = dis.readByte();
			players[i].portrait = dis.readByte();
			players[i].hpGrowth = dis.readShort();
			players[i].mpGrowth = dis.readShort();
			players[i].bonusHp = 0;
			players[i].bonusMp = 0;
			players[i].bonusLuck = 0;
			players[i].bonusAtk = 0;
			players[i].bonusAgility = 0;
			players[i].bonusDef = 0;
			players[i].bonusSpd = 0;
			short position = dis.readShort();
			// Position -1 marks a unit with no saved place: map 1, layer 0, empty skill slots and
			// no play time, with no skill or time fields following in the stream.
			if (position == -1) {
				players[i].mapId = 1;
				players[i].mapLayer = 0;
				for (int k = 0; k < 4; k++)
					game.skillSlots[i][k] = 0;

				players[i].playTime = 0L;
			} else {
				// The low byte is the map and the high byte the layer, so 0x0203 gives map 3,
				// layer 2. The four skill slots follow in one int, lowest byte first.
				players[i].mapId = (byte)(position & 0xff);
				players[i].mapLayer = (byte)((position & 0xff00) >> 8);
				int codes = dis.readInt();
				game.skillSlots[i][0] = (byte)(codes & 0xff);
				game.skillSlots[i][1] = (byte)((codes & 0xff00) >> 8);
				game.skillSlots[i][2] = (byte)((codes & 0xff0000) >> 16);
				game.skillSlots[i][3] = (byte)((codes & 0xff000000) >> 24);
				players[i].playTime = dis.readLong();
			}
			players[i].stopAction();

			// Six equipment ids fill skillIds 1 to 6; index 0 is not touched.
			for (int l = 1; l <= 6; l++) {
				players[i].skillIds[l] = -1;
				short equipId = dis.readShort();
				players[i].skillIds[l] = equipId;
			}

			// the second unit carries extra stats
			if (i == 1) {
				players[i].atkGrowth = dis.readShort();
				players[i].defGrowth = dis.readShort();
				players[i].spdGrowth = dis.readShort();
				players[i].luckGrowth = dis.readShort();
				players[i].genderType = dis.readByte();
				players[i].hpRate = dis.readByte();
				players[i].mpRate = dis.readByte();
				players[i].atkRate = dis.readByte();
				players[i].defRate = dis.readByte();
				players[i].spdRate = dis.readByte();
				players[i].luckRate = dis.readByte();
			}

			// Bonuses are cleared again after stopAction and equipment loading.
			players[i].bonusHp = 0;
			players[i].bonusMp = 0;
			players[i].bonusLuck = 0;
			players[i].bonusAtk = 0;
			players[i].bonusAgility = 0;
			players[i].bonusDef = 0;
			players[i].bonusSpd = 0;
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * Reads a shop: its id, an item count, and for each item an id, stock and price. It resets the
	 * list and grid cursors and the ticker, and fixes the grid at four rows. Each item's name,
	 * icon and kinds come from loadItemData; counts start at 0 and nothing is selected.
	 */
	public static void loadShopData(DataInputStream dis) throws Exception {
		game.shopId = dis.readInt();
		short len = dis.readShort();
		game.listSelection = 0;
		game.listScrollX = 0;
		game.cursorColumn = 0;
		game.cursorRow = 0;
		game.tickerOffset = 0;
		game.gridRows = 4;

		game.shopItems = new short[len];
		game.shopNames = new String[len];
		game.shopIcons = new short[len];
		game.shopPrices = new int[len];
		game.shopDescriptions = new String[len];
		game.shopStocks = new byte[len];
		game.shopCounts = new byte[len];
		game.shopSelected = new boolean[len];

		game.shopIconTypes = new byte[len];
		game.shopIconLevels = new byte[len];
		for (byte index = 0; index < len; index++) {
			short itemId = dis.readShort();
			short count = dis.readShort();
			short price = dis.readShort();
			// loadItemData leaves its result in Unit's static item fields, which are copied right
			// after the call.
			players[0].loadItemData(itemId);
			game.shopItems[index] = Unit.itemId;
			game.shopNames[index] = Unit.itemName;
			// Stock is read as a short and kept as a byte.
			game.shopStocks[index] = (byte)count;
			game.shopCounts[index] = 0;
			game.shopDescriptions[index] = Unit.itemStatText + " \u4ef7\u683c:" + price + "\u70b9\u5238";
			game.shopPrices[index] = price;
			game.shopIcons[index] = Unit.slotKind;
			game.shopSelected[index] = false;
			game.shopIconTypes[index] = Unit.subKind;
			game.shopIconLevels[index] = Unit.elemType;
		}
	}

	static boolean isDrawing() {
		return drawing;
	}

	/**
	 * Sets the flag and returns the value that was set.
	 */
	static boolean setDrawing(boolean flag) {
		drawing = flag;
		return flag;
	}
}
