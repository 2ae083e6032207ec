/*
 * Runs a 128 by 128 turn-based tactics game on an MIDP Canvas: run() requests a repaint every
 * frameDelay milliseconds, and paint() draws by screenMode, covering logos, loading, menus, story
 * text and the game itself. Inside the game, drawMode and gameState pick what paintFrame and
 * paintState draw. Many transitions happen from paint when an animation, path or timer ends, while
 * keyPressed handles the rest. The player side lives in map.pendingSprites and the enemy side in
 * map.activeSprites; nextAlly and startNextPhase walk them with a shared unitIndex that beginPhase
 * resets. Cut-scenes are a Vector of numeric command strings with argument objects: nextEvent
 * consumes one command at a time and paintEvent polls until it is done. Reach and paths come from
 * diamond-shaped grids built around a unit with map.findStepCell.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable {

	/**
	 * keyPressed in screen mode 3 relies on this order: entry 0 starts a level, entry 1 loads the
	 * save and is greyed and stepped over when no save exists, entries 2 to 4 open menu kinds 1 to
	 * 3, and entry 5 opens the quit prompt.
	 */
	private static final String[] mainMenuItems = Texts.mainMenuItems;
	/**
	 * Pause-menu entries. handleSoftKey maps cursor 0 to resume, 1 and 2 to menu kinds 1 and 2,
	 * and 3 to the quit prompt, and wraps the cursor at both ends.
	 */
	private static final String[] optionItems = Texts.pauseMenuItems;
	public static byte fontHeight;
	/**
	 * Cell size in pixels for layout math in drawCenteredLine and paintTopBar; initConfig sets it
	 * again.
	 */
	public static byte tileSize;
	public AnimatedSprite pandaAnim;
	public AnimatedSprite diaoAnim;
	public AnimatedSprite dcrenAnim;
	public AnimatedSprite fireAnim;
	public AnimatedSprite lightAnim;
	public AnimatedSprite magicAnim;
	/**
	 * Battle sub-state read by paintState and handleKeyAction. 0 and 1 are the unit command menus
	 * and 4 the action submenu. 6, 7, -2 and -3 are the move, attack, trap and pet cursors. 17 and
	 * 18 are the phase banners, and other values are animations and automatic turns.
	 */
	public byte gameState;
	private byte cameraStepX;
	private byte cameraStepY;
	private byte messageDelay;
	private String[] messageLines;
	private byte messageTicks;
	/**
	 * Four direction lines built by computeRanges, one for each direction index 0 to 3.
	 * selectNextUnit scans them for an enemy, and confirmTarget accepts only units standing on
	 * cells they marked.
	 */
	public byte[][][] rangeCells;
	public static byte sceneIndex;
	private byte stateTicks;
	private boolean inMenuFlag;
	private static boolean renderReady;
	/**
	 * Top-level screen selector read by paint and keyPressed. 0 is logos, 1 loading on the run
	 * thread, 2 the game, 3 the main menu, 4 story text, 5 and 6 the lost and won screens, 7 the
	 * quit prompt, 8 menus, 9 the overwrite prompt, 12 ending text, 13 the cover with a blinking
	 * prompt and -1 the sound prompt.
	 */
	public static byte screenMode;
	public int cursorX;
	public int cursorY;
	/**
	 * Square grid of range * range map cells around a unit, stored row by row with the unit at
	 * index (range / 2) * range + range / 2. Null entries are cells that buildCellLine could not
	 * step to. Most reach checks look cells up here with indexOfCell.
	 */
	public byte[][] reachableCells;
	/**
	 * Chooses how the arrow actions turn into cursor directions in handleKeyAction. It is stored
	 * in the "ctrl" record, where "1" means false and any other value, or no record, means true.
	 */
	public static boolean useAltControls = true;
	private byte eventCode;
	/**
	 * Enemy taking its turn, or the unit that a trap or curse is being resolved on.
	 */
	public Unit actor;
	/**
	 * Player unit taking its turn; during cut-scenes it is the speaker or the unit the current
	 * command waits on.
	 */
	public Unit hero;
	public Unit focusUnit;
	private byte eventTimer;
	private int[] logoDurations;
	/**
	 * True once the dialogue box shows its last page; handleDialogKey advances only then.
	 */
	boolean textMore;
	boolean speakerLine;
	private byte scriptLine;
	private boolean scriptActive;
	private byte scriptLength;
	byte menuRows;
	byte speakerId;
	PagedTextBox speakerMenu;
	/**
	 * Pending cut-scene commands and their argument objects. startScene fills it and nextEvent
	 * consumes it from the front; endBattle sets it to null.
	 */
	private Vector eventQueue;
	private Object[] scriptData;
	private String[] scriptLines;
	public Image choiceImage;
	public static SpriteSheet deadSprite;
	public static SpriteSheet arrowSprite;
	public SpriteSheet puzzleSprite;
	public Image pointImage;
	public SpriteSheet sleepSprite;
	public SpriteSheet trapSprite;
	/**
	 * Page set shown by buildTextMenu; keyPressed in screen mode 12 counts it up to
	 * storyStageCount - 1.
	 */
	private byte storyStage;
	private byte storyStageCount;
	/**
	 * Set by findPathWithRetry so that the next findBestStep call records its chosen first step in
	 * bypassX and bypassY.
	 */
	private boolean pathPending;
	private byte bypassX;
	private byte bypassY;
	public static boolean paused;
	public byte levelIndex;
	private static final byte[] levelMapTypes;
	public static byte drawMode;
	private boolean sceneEnded;
	public boolean busy;
	public Image ratTipImage;
	public SpriteSheet buttonSprite;
	private Image coverImage;
	public Image dcrenImage;
	public static Image shadowImage;
	public boolean firstFrame;
	private boolean messageVisible;
	/**
	 * Set by resolveAttack when the walker heads for a cell beside its target, so that arrival
	 * leads to an attack rather than the end of the turn.
	 */
	private boolean attackPending;
	public static boolean inEvent;
	private boolean specialAttack;
	private boolean hasSave;
	/**
	 * Set when an enemy dies on a trap during the enemy phase, so that state 20 resumes that phase
	 * with startNextPhase.
	 */
	private boolean playerKilled;
	private static final byte[] levelMapNames;
	public static int transitionTime;
	/**
	 * Selects the work readPlan and afterLoad do while screenMode is 1. Phases 0 and 6 read
	 * settings and shared images, 2 starts levelIndex fresh and saves, 4 loads the saved level,
	 * and 5 reloads the cover.
	 */
	private static byte loadPhase;
	private Image[] logoImages;
	private byte logoIndex;
	private byte logoTicks;
	public TileMap map;
	private byte menuKind;
	private byte menuCursor;
	/**
	 * Pixel offset that slides the unit menu labels into place. enterMenuState sets it to 24 and
	 * drawUnitMenu takes 10 per frame, so labels are drawn at 24, 14 and 4 before settling at 0.
	 */
	private static byte slideOffset;
	private byte optionCursor;
	private static final byte[] levelMusicIds;
	public Image rectImage;
	private boolean blinkOff;
	private byte blinkTicks;
	static Image numbersImage;
	private byte hintBounce;
	boolean firstPaint = true;
	public Vector pathResult;
	/**
	 * Same diamond layout as reachableCells, but built with range + 2, so it has a one-cell
	 * border. tracePath shifts grid coordinates by one to index it.
	 */
	public byte[][] pathGrid;
	public boolean animStarting;
	public int animX;
	public int animY;
	public byte animKind;
	public int animPosX;
	public int animPosY;
	/**
	 * Selects the key tables in getGameAction and isActionKey and the text style in
	 * drawOutlinedText; initConfig fixes it at 3.
	 */
	public static byte deviceType;
	private byte pointerBounce;
	public int drawX;
	public int drawY;
	public byte savedMode;
	public byte pendingMode;
	public int savedHeroX;
	public int savedHeroY;
	public byte savedCellX;
	public byte savedCellY;
	public byte savedDir;
	private boolean introDone;
	/**
	 * Cursor drawing mode for paintMap: 0 and 3 draw the choice marker, 1 draws the hero's trap
	 * icon.
	 */
	public byte cameraMode;
	/**
	 * Unit the current actor aims at; set by resolveAttack and by scene commands.
	 */
	private Unit target;
	/**
	 * Sprite ids from the last -98 or -97 command, visited again by paintEvent when eventTimer
	 * runs out.
	 */
	byte[] waitIds;
	/**
	 * Position in the current side's list, shared by nextAlly and startNextPhase.
	 */
	private byte unitIndex;
	/**
	 * Target of the player's attack or pet; finishUnit also stores the dying unit here.
	 */
	private Unit selectedTarget;
	/**
	 * Height still hidden in the letterbox bars; drawLetterbox zeroes it whenever it is called
	 * with reset.
	 */
	private byte bandHeight;
	private boolean running;
	private String eventText;
	/**
	 * Makes findBestStep give the recorded bypass cell the worst score once, forcing a second
	 * trace to leave by another neighbour.
	 */
	private boolean useBypassRetry;
	/**
	 * Count of quick presses of key code 48 in keyPressed. It is static, so it persists across
	 * screens.
	 */
	static int tapCount = 0;
	/**
	 * Milliseconds the run loop sleeps between frames.
	 */
	private byte frameDelay;
	MidiPlayer music;
	private int scrollX;
	private int scrollY;
	private int scrollTargetX;
	private int scrollTargetY;
	long lastKeyTime;
	private byte sleepTicks;
	/**
	 * Offset of sliding banners. drawTurnBanner and the win screen subtract 9 per frame from 20,
	 * giving 20, 11, 2 and -7 before it is clamped to 0.
	 */
	private int bannerOffset;
	private byte holdTicks;
	private boolean eventBusy;
	public byte attackType;
	PagedTextBox textView;
	/**
	 * Fixed number of characters per line for drawCenteredLine; half of menuRows.
	 */
	public static byte charsPerLine;

	static {
		// Level tables indexed by levelIndex: the map file number for the .mpd and .bin resources,
		// the music id whose file is named id + 1, and the map type passed to TileMap.loadMap.
		// Level 5, for example, loads map 1 with /res/3.mid.
		levelMapNames = new byte[]{0, 0, 0, 1, 1, 1, 2, 2, 2, 2, 2, 2};
		levelMusicIds = new byte[]{0, 1, 1, 2, 3, 2, 4, 4, 1, 4, 4, 2};
		levelMapTypes = new byte[]{0, 1, 2, 0, 1, 0, 0, 1, 2, 3, 2, 2};
		tileSize = 12;
		fontHeight = (byte) TextRenderer.font.getHeight();
	}

	/**
	 * Enables full-screen mode, applies initConfig and loads the logo and the loading-screen
	 * animation. A failed logo load is only printed, while a failed dcren image load escapes as an
	 * exception.
	 */
	public GameCanvas() throws Exception {
		byte[] frameOrder = {0, 1, 2, 3, 4, 5, 6, 7, 8, 10, 10, 10};
		playerKilled = false;
		bandHeight = 30;
		lastKeyTime = 0L;
		scriptLines = null;
		menuRows = 26;
		speakerId = 0;
		running = true;
		frameDelay = 40;
		super.setFullScreenMode(true);
		logoIndex = 0;
		logoTicks = 0;
		initConfig();
		try {
			logoImages = new Image[]{Image.createImage("/res/logo2.png")};
			// logoDurations has one more entry than logoImages. paint moves on to loading once
			// logoIndex passes the last image, so only the first duration is read.
			logoDurations = new int[]{80, 80};
			screenMode = 0;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		dcrenImage = Image
				.createImage("/res/dcren.png");
		dcrenAnim = new AnimatedSprite(
				"/res/dcren.dat", dcrenImage);
	}

	/**
	 * Switches to the battle frame and points the stats panel at hero.
	 */
	private void focusHero() {
		drawMode = 4;
		focusUnit = hero;
	}

	/**
	 * Starts a phase. State 17 shows the player banner and then calls nextAlly; state 18 shows the
	 * enemy banner and then calls startNextPhase. unitIndex is reset so both walk their lists from
	 * the start, and bannerOffset and holdTicks restart drawTurnBanner's slide and hold.
	 */
	private void beginPhase(byte s) {
		unitIndex = 0;
		drawMode = 4;
		bannerOffset = 20;
		holdTicks = 0;
		gameState = s;
		stateTicks = 0;
		map.setViewport(0, 0, 128, 128);
		focusUnit = null;
	}

	/**
	 * Queues a wrapped message for paintText. With messageDelay at 10 and cut by 4 per frame, the
	 * text first shows on the fourth frame. messageTicks reaches 8 on the ninth frame, which still
	 * draws, so the text is visible for six frames.
	 */
	private void showText(String s) {
		messageVisible = true;
		messageTicks = 0;
		messageDelay = 10;
		messageLines = TextRenderer.wrapText(s, 108, TextRenderer.font, true);
	}

	/**
	 * The flag argument has no effect. Only the shared renderReady is cleared, and isRenderReady
	 * sets it again on its next call.
	 */
	private void clearRenderReady(boolean flag) {
		renderReady = false;
	}

	/**
	 * An attack is accepted only on a unit standing on a cell that computeRanges marked through
	 * selectNextUnit. Otherwise the cannot-attack message shows and the cursor stays where it is.
	 */
	private void confirmTarget() {
		selectedTarget = findUnitAt((byte) cursorX, (byte) cursorY);
		if (selectedTarget != null
				&& map.markedCells[selectedTarget.tileX][selectedTarget.tileY] != 1) {
			selectedTarget = null;
		}
		if (selectedTarget != null) {
			startCombat();
			return;
		}
		showText(Texts.cannotAttackMsg);
	}

	/**
	 * Pet targets must lie inside the reachableCells built by setPendingAction. A hit switches to
	 * state 14, where paintState runs the animation chosen by hero.petId.
	 */
	private void confirmPetTarget() {
		if (indexOfCell(reachableCells, (byte) cursorX, (byte) cursorY) >= 0) {
			selectedTarget = findUnitAt((byte) cursorX, (byte) cursorY);
			if (selectedTarget != null) {
				gameState = 14;
				map.setViewport(0, 0, 128, 128);
				selectedTarget.enterStage(false);
				startPetAnimation(hero.petId);
				hero.startFlee();
			} else {
				showText(Texts.cannotAttackMsg);
			}
			return;
		}
		showText(Texts.cannotAttackMsg);
	}

	/**
	 * Recomputes the four attack lines for hero and looks for the first enemy on any of them,
	 * scanning directions 0 to 3 and enemies in list order. The labelled break leaves both loops
	 * with that unit in possi.
	 */
	private void selectNextUnit() {
		computeRanges(hero);
		int foundFlag = 0;
		Unit possi = null;
		search:
		for (int i = 0; i < 4; i++) {
			for (int j = 0; j < map.activeSprites.size(); j++) {
				possi = (Unit) map.activeSprites.elementAt(j);
				if (indexOfCell(rangeCells[i], (byte) possi.tileX,
						(byte) possi.tileY) >= 0) {
					foundFlag = 1;
					break search;
				}
			}
		}
		if (foundFlag != 0) {
			// State 7 is the attack cursor; it starts on the enemy just found.
			gameState = 7;
			cursorX = possi.tileX;
			cursorY = possi.tileY;
			focusUnit = possi;
			return;
		}
		showText(Texts.noEnemyMsg);
	}

	/**
	 * Trap springing runs in state 15. attackType is copied from the trap and decides in
	 * checkArrival whether the victim ends up stunned, cursed or unchanged.
	 */
	private void startAttackMode(Unit unit) {
		gameState = 15;
		attackType = unit.trapType;
		firstFrame = true;
		clearRenderReady(true);
	}

	/**
	 * Every mark is cleared first because findPathCells marks each cell it accepts. This leaves
	 * markedCells as exactly the union of the four lines.
	 */
	private void computeRanges(Unit unit) {
		byte unitX = (byte) unit.tileX;
		byte unitY = (byte) unit.tileY;
		byte unitSpeed = unit.speed;
		for (int i = 0; i < map.mapWidth; i++) {
			for (int j = 0; j < map.mapHeight; j++) {
				map.markedCells[i][j] = 0;
			}
		}
		rangeCells = new byte[4][][];
		rangeCells[0] = findPathCells(unitX, unitY, (byte) 0, unitSpeed);
		rangeCells[1] = findPathCells(unitX, unitY, (byte) 1, unitSpeed);
		rangeCells[2] = findPathCells(unitX, unitY, (byte) 2, unitSpeed);
		rangeCells[3] = findPathCells(unitX, unitY, (byte) 3, unitSpeed);
	}

	private void showReachable(Unit u, byte range) {
		computeReachable(u, range);
	}

	/**
	 * Fills reachableCells with a range-by-range diamond around unit and marks each cell of it
	 * that isBlocked lets through. It then builds pathGrid two cells wider for tracePath, so range
	 * 7 gives 49 cells and an 81-cell pathGrid. The cursor is moved onto the unit.
	 */
	private void computeReachable(Unit unit, byte range) {
		reachableCells = null;
		reachableCells = new byte[range * range][];
		for (int i = 0; i < map.mapWidth; i++) {
			for (int j = 0; j < map.mapHeight; j++) {
				map.markedCells[i][j] = 0;
			}
		}
		cursorX = unit.tileX;
		cursorY = unit.tileY;
		reachableCells = null;
		reachableCells = buildRangeGrid(unit, range);
		int count = range * range;
		for (int i = 0; i < count; i++) {
			byte[] cell;
			if ((cell = reachableCells[i]) != null
					&& !map.isBlocked(cell[0], cell[1], true, false)) {
				map.markedCells[cell[0]][cell[1]] = 1;
			}
		}
		// The unit's own cell is marked even if the loop above skipped it.
		if (map.markedCells[unit.tileX][unit.tileY] != 1) {
			map.markedCells[unit.tileX][unit.tileY] = 1;
		}
		pathGrid = null;
		pathGrid = buildRangeGrid(unit, (byte) (range + 2));
	}

	/**
	 * Fallback used by resolveAttack when no side cell next to a target works. For each target it
	 * takes the direction toward it and scans about half of reachableCells on that side for a cell
	 * canTargetCell can reach, leaving the path in pathResult. Indexing uses unit.speed as the
	 * grid width, so reachableCells must have been built with that range.
	 */
	private boolean canAttackAny(Unit unit, Vector vector) {
		for (int i = 0; i < vector.size(); i++) {
			Unit ent = (Unit) vector.elementAt(i);
			byte dir = TileMap.getTurnDirection((byte) unit.tileX,
					(byte) unit.tileY, (byte) ent.tileX, (byte) ent.tileY);
			// For range 7, 49 cells give half = 25: direction 0 scans indices 0 to 24 and
			// direction 1 scans 48 down to 26.
			int half = reachableCells.length / 2 + 1;
			switch (dir) {
			case 0:
				for (int j = 0; j < half; j++) {
					if (canTargetCell(reachableCells[j])) {
						return true;
					}
				}
				break;
			case 1:
				for (int j = reachableCells.length - 1; j > half; j--) {
					if (canTargetCell(reachableCells[j])) {
						return true;
					}
				}
				break;
			case 2: {
				byte range = unit.speed;
				int col = 0;
				// Walks columns from the bottom row upward. For range 7 the indices are 42, 35,
				// 28, 21, 14 and 7, then 43 starts column 1, and so on until half the cells are
				// checked.
				int idx = range * (range - 1);
				for (int j = 0; j < half; j++) {
					if (canTargetCell(reachableCells[idx])) {
						return true;
					}
					if ((idx -= range) < range) {
						col++;
						idx = range * (range - 1) + col;
					}
				}
				break;
			}
			case 3: {
				byte range = unit.speed;
				int col = 0;
				// Same walk, mirrored from the last cell: 48, 41, 34, 27, 20 and 13, then 47
				// starts the next column.
				int idx = range * range - 1;
				for (int j = 0; j < half; j++) {
					if (canTargetCell(reachableCells[idx])) {
						return true;
					}
					if ((idx -= range) < range) {
						col++;
						idx = range * range - 1 - col;
					}
				}
				break;
			}
			default:
				break;
			}
		}
		return false;
	}

	// 1: already next to the enemy, 2: a path to a free cell beside it exists, -1: none
	private byte attackDirection(Unit unit, Unit enemy) {
		// Only enemies inside reachableCells are considered. Sides are tried in order: behind the
		// enemy, its two flanks from directionPair, then its front. The first side that is the
		// unit's own cell, or that tryBypass can reach, decides the result.
		if (indexOfCell(reachableCells, (byte) enemy.tileX,
				(byte) enemy.tileY) > -1) {
			byte dir = TileMap.getOppositeDirection(enemy.facing);
			byte[] cell;
			if ((cell = map.findStepCell(enemy.tileX, enemy.tileY, dir, true)) != null
					&& cell[0] == unit.tileX && cell[1] == unit.tileY) {
				return 1;
			}
			if (cell != null && !map.isBlocked(cell[0], cell[1], true, false)
					&& tryBypass(cell, unit, enemy)) {
				return 2;
			}
			byte side = directionPair(enemy.facing)[0];
			byte[] alt;
			if ((alt = map.findStepCell(enemy.tileX, enemy.tileY, side, true)) != null
					&& alt[0] == unit.tileX && alt[1] == unit.tileY) {
				return 1;
			}
			if (alt != null && !map.isBlocked(alt[0], alt[1], true, false)
					&& tryBypass(alt, unit, enemy)) {
				return 2;
			}
			byte otherSide = directionPair(enemy.facing)[1];
			byte[] match;
			if ((match = map.findStepCell(enemy.tileX, enemy.tileY, otherSide, true)) != null
					&& match[0] == unit.tileX && match[1] == unit.tileY) {
				return 1;
			}
			if (match != null && !map.isBlocked(match[0], match[1], true, false)
					&& tryBypass(match, unit, enemy)) {
				return 2;
			}
			byte front = enemy.facing;
			byte[] frontCell;
			if ((frontCell = map.findStepCell(enemy.tileX, enemy.tileY, front, true)) != null
					&& frontCell[0] == unit.tileX && frontCell[1] == unit.tileY) {
				return 1;
			}
			if (frontCell != null && !map.isBlocked(frontCell[0], frontCell[1], true, false)
					&& tryBypass(frontCell, unit, enemy)) {
				return 2;
			}
		}
		return -1;
	}

	/**
	 * Accepts a cell that isBlocked lets through and that lies in reachableCells with a traceable
	 * path from the unit. The path is left in pathResult for the caller.
	 */
	private boolean canTargetCell(byte[] cell) {
		if (cell != null) {
			if (map.isBlocked(cell[0], cell[1], true, false)) {
				return false;
			}
			int kx;
			if ((kx = indexOfCell(reachableCells, cell[0], cell[1])) > -1) {
				pathResult = findPathWithRetry(kx, (byte) 7);
				if (pathResult != null) {
					return true;
				}
			}
		}
		return false;
	}

	private void setInMenu(boolean flag) {
		inMenuFlag = flag;
		screenMode = 7;
	}

	/**
	 * Linear search that returns the first index whose entry matches x and y. Null entries are
	 * skipped, and a null array gives -1.
	 */
	private static int indexOfCell(byte[][] cells, byte x, byte y) {
		if (cells == null) {
			return -1;
		}
		int i = 0;
		int length = cells.length;
		do {
			byte[] cell;
			if ((cell = cells[i]) != null && cell[0] == x && cell[1] == y) {
				return i;
			}
		} while (++i < length);
		return -1;
	}

	/**
	 * Manhattan distance from candidate (ux, uy) to the target, plus 1 when the current cell
	 * (oldx, oldy) is already level with the target on one axis and the candidate moves further
	 * away along that axis. For target (3, 2), current (3, 5) and candidate (3, 6), the result is
	 * 4 + 1 = 5.
	 */
	private static int distanceWithFacing(byte ux, byte uy, byte tx, byte ty,
			byte oldx, byte oldy) {
		int dist = Math.abs(tx - ux) + Math.abs(ty - uy);
		if (oldx == tx) {
			if (oldy > ty && uy > oldy) {
				dist++;
			} else if (oldy < ty && uy < oldy) {
				dist++;
			}
		} else if (oldy == ty) {
			if (oldx > tx && ux > oldx) {
				dist++;
			} else if (oldx < tx && ux < oldx) {
				dist++;
			}
		}
		return dist;
	}

	/**
	 * Builds the ending text box for the current storyStage. Stages 0 and 1 pick their line sets;
	 * any other stage passes null items to PagedTextBox.
	 */
	private void buildTextMenu() {
		String[] items = null;
		switch (storyStage) {
		case 0:
			items = Texts.endingStory;
			break;
		case 1:
			items = Texts.footerLines;
			break;
		default:
			break;
		}
		int height = TextRenderer.font.getHeight();
		textView = new PagedTextBox(items, 10, 10, TextRenderer.screenWidth - 30,
				height, (TextRenderer.screenHeight - 30) / height,
				TextRenderer.font);
		textView.centerHorizontally();
		textView.centerVertically();
	}

	/**
	 * A line of the form "id:text" names a speaker. The number before the colon is parsed as a
	 * sprite id, that sprite becomes hero and is put on stage, and the caller's array entry is
	 * overwritten with the text after the colon. A line without a colon leaves the current box in
	 * place. Any exception prints the line and is swallowed.
	 */
	private void loadScriptLine() {
		try {
			if (scriptLines[scriptLine].indexOf(":") != -1) {
				speakerLine = true;
			} else {
				speakerLine = false;
			}
			if (speakerLine) {
				speakerLine = false;
				String line = scriptLines[scriptLine];
				speakerId = Byte.parseByte(line.substring(0, line.indexOf(":")));
				if (hero != null) {
					hero.inStage = false;
				}
				hero = map.findSpriteById(speakerId);
				hero.enterStage(false);
				scriptLines[scriptLine] = scriptLines[scriptLine].substring(scriptLines[scriptLine]
						.indexOf(":") + 1);
				String text = scriptLines[scriptLine];
				// Two-line box near the bottom of the 128-pixel screen, 108 pixels wide.
				speakerMenu = new PagedTextBox(text, 10, 128 - fontHeight * 2 - 25,
						108, fontHeight, 2, TextRenderer.font);
				speakerMenu.setStyle((byte) 0, 16777215, 0, 0);
				// A line longer than one page must be paged to its end before handleDialogKey
				// advances; paintTopBar sets textMore again once the last page is drawn.
				if (speakerMenu.totalPages > 1) {
					textMore = false;
				}
			}
			return;
		} catch (Exception ex) {
			System.out.println(scriptLines[scriptLine]);
			ex.printStackTrace();
			return;
		}
	}

	/**
	 * Draws and advances one frame of the battle state machine. Each case either just draws and
	 * returns, or changes gameState once its animation, path or timer has finished. unit is the
	 * current hero.
	 */
	private void paintState(Graphics g, Unit unit) throws Exception {
		switch (gameState) {
		case -4:
			return;
		case -3:
			setFullRefresh();
			cameraMode = 3;
			return;
		case -2:
			setFullRefresh();
			cameraMode = 1;
			return;
		// drawUnitMenu places the four labels above, left, right and below the unit, matching
		// input codes 1, 2, 5 and 6 in handleKeyAction.
		case 0:
			drawUnitMenu(g, hero, new String[]{Texts.actionLabel,
					Texts.restLabel, Texts.stopLabel,
					Texts.moveLabel});
			focusUnit = null;
			return;
		case 1:
			drawUnitMenu(g, hero, new String[]{Texts.actionLabel,
					Texts.restLabel, Texts.stopLabel,
					Texts.returnLabel});
			focusUnit = null;
			return;
		case 2:
			// While hero walks the path set by tryAttackCell, the map keeps the player visible. On
			// arrival, state 1 offers the same menu with the undo entry at the bottom.
			if (!hero.pathing) {
				hero.enterStage(false);
				savedMode = gameState;
				enterMenuState((byte) 1);
			} else {
				map.showPlayer = true;
			}
			focusUnit = null;
			return;
		// Trap and pet labels appear only when the unit owns one; drawUnitMenu skips null labels.
		case 4:
			drawUnitMenu(g, hero, new String[]{
					Texts.attackCommand,
					unit.trapId > -1 ? Texts.trapLabel : null,
					unit.petId > -1 ? Texts.petLabel : null,
					Texts.returnLabel});
			focusUnit = null;
			return;
		case 6:
			setFullRefresh();
			cameraMode = 0;
			return;
		case 7:
			map.showMarks = true;
			map.showPlayer = true;
			cameraMode = 0;
			return;
		case 8:
			// Player attack started by startCombat. In the special path the attack begins on the
			// first frame and the tiles are hidden behind the full-screen animation. Either path
			// ends once hero stops charging and the target stops attacking; then the target dies
			// or the next player unit moves.
			if (specialAttack) {
				map.hideTiles = true;
				busy = true;
				if (isRenderReady()) {
					if (firstFrame) {
						firstFrame = false;
						hero.setTarget(true, selectedTarget, (byte) computeDamage(hero, selectedTarget));
					}
					busy = true;
					map.render(g);
					if (!hero.charging && !selectedTarget.attacking) {
						if (selectedTarget.hp <= 0) {
							finishUnit(selectedTarget);
						} else {
							nextAlly();
						}
						specialAttack = false;
						map.hideTiles = false;
						busy = false;
					}
				} else {
					map.render(g);
					map.hideTiles = false;
				}
				focusUnit = null;
			} else if (!hero.charging && !selectedTarget.attacking) {
				if (selectedTarget.hp <= 0) {
					finishUnit(selectedTarget);
				} else {
					nextAlly();
				}
			}
			focusUnit = null;
			return;
		// Enemy decision from resolveAttack: -1 shows the sleep icon, 1 attacks the chosen target
		// at once, and 2 and 3 walk the path left in pathResult in state 12.
		case 9: {
			switch (resolveAttack(actor, map.pendingSprites)) {
			case -1:
				target = null;
				gameState = 13;
				sleepTicks = 0;
				break;
			case 1:
				startAttack(actor, target);
				break;
			case 2:
			case 3:
				actor.enterStage(false);
				actor.setPath(pathResult);
				gameState = 12;
				break;
			default:
				break;
			}
			return;
		}
		// Enemy strike resolution. A cursed attacker has its curse cleared, and the struck unit
		// becomes actor for the sleep icon of state 13, after which startNextPhase moves on.
		case 10:
			if (!actor.charging && !target.attacking) {
				if (target.hp <= 0) {
					finishUnit(target);
					actor.cursed = false;
				} else if (actor.cursed) {
					actor.cursed = false;
					gameState = 13;
					sleepTicks = 0;
					actor = target;
				} else {
					startNextPhase();
				}
				return;
			}
			break;
		case 11:
			return;
		// Enemy walking. A trap under the actor interrupts the walk. Otherwise, on arrival, the
		// actor attacks if resolveAttack chose a cell beside the target, or ends its turn.
		case 12:
			if (actor.onTrap) {
				startAttackMode(actor);
				return;
			}
			if (!actor.pathing && attackPending) {
				startAttack(actor, target);
				return;
			}
			if (!actor.pathing) {
				startNextPhase();
				return;
			}
			break;
		// Sleep icon above actor for 15 frames; the last drawFrame argument is 2 for a stunned
		// skip (state 24) and 1 for state 13.
		case 13:
		case 24: {
			int px = actor.screenX + map.cameraX;
			int py = actor.screenY + map.cameraY;
			sleepSprite.drawFrame(g, px - 5, py - 40, 1,
					gameState == 24 ? 2 : 1);
			sleepTicks++;
			if (sleepTicks >= 15) {
				startNextPhase();
				return;
			}
			break;
		}
		// Pet attack. It waits for camera scrolling to end; playAttackAnim returns true once the
		// animation is over, which restores hero and resolves the target.
		case 14:
			if (map.scrolling) {
				return;
			}
			map.hideTiles = true;
			busy = true;
			if (isRenderReady()) {
				map.render(g);
				if (playAttackAnim(g, selectedTarget)) {
					map.hideTiles = false;
					busy = false;
					hero.restoreState();
					if (selectedTarget.hp <= 0) {
						finishUnit(selectedTarget);
					} else {
						nextAlly();
					}
				}
			} else {
				map.render(g);
				map.hideTiles = false;
			}
			focusUnit = null;
			return;
		// Trap springs on actor. The first frame passes 5 * levelIndex to springTrap (15 on level
		// 3), then checkArrival decides when the effect is over. A dead actor goes through state
		// 20 with playerKilled set; trap type 3 sends the cursed actor to state 25.
		case 15:
			map.hideTiles = true;
			busy = true;
			if (isRenderReady()) {
				if (firstFrame) {
					firstFrame = false;
					actor.springTrap((byte) (5 * levelIndex));
				}
				busy = true;
				map.render(g);
				if (checkArrival(actor)) {
					if (actor.hp <= 0) {
						playerKilled = true;
						finishUnit(actor);
					} else if (actor.trapType == 3) {
						gameState = 25;
					} else {
						startNextPhase();
					}
					map.hideTiles = false;
					busy = false;
				}
			} else {
				map.render(g);
				map.hideTiles = false;
			}
			focusUnit = null;
			return;
		case 17:
			if (drawTurnBanner(g, (byte) 17)) {
				nextAlly();
				return;
			}
			break;
		case 18:
			if (drawTurnBanner(g, (byte) 18)) {
				startNextPhase();
				return;
			}
			break;
		// A player unit is dying. At tick 10, a player list of one or fewer units (the dying one
		// is still in it) switches to the lost screen. From tick 18 the unit is removed once its
		// death animation reports finished, and the enemy phase continues.
		case 19:
			if (stateTicks == 10 && map.pendingSprites.size() <= 1) {
				enterTitle();
			}
			if (stateTicks >= 18) {
				if (target.finished) {
					target.remove(true);
					startNextPhase();
				}
				return;
			}
			stateTicks++;
			return;
		// An enemy is dying. Rewards come from tables indexed by its level and are added only
		// while exp is under 100 and mp under 80, so a single reward can carry them past those
		// values. hero.exp reaching Unit.expTable[hero.level - 1] opens the level-up screen, an
		// empty enemy list opens the win screen, and otherwise play returns to the phase that
		// caused the death.
		case 20:
			if (stateTicks >= 18) {
				if (selectedTarget.finished) {
					if (hero.exp < 100) {
						hero.exp += Unit.expRewardTable[selectedTarget.level];
					}
					if (hero.mp < 80) {
						hero.mp += Unit.mpRewardTable[selectedTarget.level];
					}
					selectedTarget.remove(true);
					if (hero.exp >= Unit.expTable[hero.level - 1]) {
						enterBattleView(hero);
					} else if (map.activeSprites.size() > 0) {
						if (playerKilled) {
							startNextPhase();
						} else {
							nextAlly();
						}
						playerKilled = false;
					} else {
						enterGameOver();
					}
				}
				return;
			}
			stateTicks++;
			return;
		// A sleeping player unit acts on its own with the enemy logic, aiming at the enemy list;
		// -1 shows the sleep icon of state 26.
		case 21: {
			switch (resolveAttack(hero, map.activeSprites)) {
			case -1:
				gameState = 26;
				sleepTicks = 0;
				break;
			case 1:
				selectedTarget = target;
				startCombat();
				break;
			case 2:
			case 3:
				hero.enterStage(false);
				hero.setPath(pathResult);
				gameState = 23;
				break;
			default:
				break;
			}
			return;
		}
		case 23:
			if (!hero.pathing && attackPending) {
				selectedTarget = target;
				startCombat();
				return;
			}
			if (!hero.pathing) {
				nextAlly();
				return;
			}
			break;
		// Cursed actor. The search runs over activeSprites, the list the actor itself came from; a
		// walk-only result 3 and no target both end its turn with the sleep icon.
		case 25: {
			switch (resolveAttack(actor, map.activeSprites)) {
			case -1:
			case 3:
				gameState = 13;
				sleepTicks = 0;
				actor.cursed = false;
				break;
			case 1:
				startAttack(actor, target);
				break;
			case 2:
				actor.enterStage(false);
				actor.setPath(pathResult);
				gameState = 12;
				break;
			default:
				break;
			}
			return;
		}
		case 26: {
			int px = hero.screenX + map.cameraX;
			int py = hero.screenY + map.cameraY;
			sleepSprite.drawFrame(g, px - 5, py - 40, 1, 1);
			sleepTicks++;
			if (sleepTicks >= 15) {
				nextAlly();
				return;
			}
			break;
		}
		// Framed panel shown until confirm or key 7 starts the player phase in handleKeyAction.
		case 27: {
			drawLetterbox(g, 40, true);
			drawFrame(g, -16, 29, 160, 70, false);
			drawSoftKeys(g, null, "");
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Slides the banner in by 9 pixels per frame, drawing it at offsets 20, 11, 2 and -7 and then
	 * at 0. It then holds; the call returns true on the eleventh frame after the slide, when
	 * holdTicks reaches 10, and the caller moves to the next unit or phase.
	 */
	private boolean drawTurnBanner(Graphics g, byte state) {
		g.drawImage(ratTipImage, (128 - ratTipImage.getWidth()) / 2, 42
				+ (30 - ratTipImage.getHeight()) / 2 - bannerOffset, 0);
		drawTextAligned(g, state == 17 ? Texts.playerTurnMsg
				: Texts.enemyTurnMsg, 0, 64 - fontHeight + bannerOffset, (byte) 2, new int[]{
					0xffffff, 0x0});
		if (bannerOffset > 0) {
			bannerOffset -= 9;
		} else {
			if (holdTicks >= 10) {
				return true;
			}
			holdTicks++;
			bannerOffset = 0;
		}
		return false;
	}

	private void paintText(Graphics g) {
		if (messageVisible) {
			int colIndex = TextRenderer.font.stringWidth(messageLines[0]);
			for (int i = 0; i < messageLines.length; i++) {
				if (TextRenderer.font.stringWidth(messageLines[i]) > colIndex) {
					colIndex = TextRenderer.font.stringWidth(messageLines[i]);
				}
			}
			if (messageTicks >= 8) {
				messageVisible = false;
			}
			messageTicks++;
			if (messageDelay > 0) {
				messageDelay -= 4;
				return;
			}
			for (int i = 0; i < messageLines.length; i++) {
				drawShadowText(g, messageLines[i], 10, 2 + fontHeight * i + 8,
						16777215, true);
			}
			messageDelay = 0;
			return;
		}
	}

	/**
	 * Sets renderReady and always returns true, so every branch guarded by it runs on the first
	 * frame.
	 */
	private static boolean isRenderReady() {
		renderReady = true;
		return true;
	}

	// Runs the current cut-scene command until it reports completion through nextEvent()
	private void paintEvent(Graphics g) throws Exception {
		// Every cut-scene frame draws the letterbox. Cases that break out of eventLoop handle
		// their own completion, while -104 and -98 fall through to the shared eventTimer countdown
		// below.
		drawLetterbox(g, 15, true);
		eventLoop: {
			switch (eventCode) {
			case -110:
				if (!map.scrolling && !hero.moving) {
					nextEvent();
				}
				break eventLoop;
			case -109:
				focusUnit = null;
				if (!map.scrolling) {
					nextEvent();
				}
				break eventLoop;
			case -107:
				if (!hero.removed) {
					nextEvent();
				}
				break eventLoop;
			case -106:
				// Stays on screen until confirm or key 7 in handleKeyAction advances the script.
				drawCenteredLine(g, eventText);
				break eventLoop;
			// Moves the camera 4 pixels per frame on each axis until both scroll values reach
			// their targets. An axis with step 0 must already match, and each difference must be a
			// multiple of 4 for the equality test to succeed.
			case -105:
				if (scrollX != scrollTargetX) {
					map.cameraX += cameraStepX;
					scrollX -= cameraStepX;
				}
				if (scrollY != scrollTargetY) {
					map.cameraY += cameraStepY;
					scrollY -= cameraStepY;
				}
				if (scrollX == scrollTargetX && scrollY == scrollTargetY) {
					nextEvent();
				}
				break eventLoop;
			case -104:
				break;
			case -103:
				if (hero.removed) {
					nextEvent();
				}
				break eventLoop;
			case -102:
				// Holds the pose set by nextEvent for 21 frames, then changes sprite -9's pose
				// again and continues.
				if (holdTicks++ >= 20) {
					map.findSpriteById((byte) -9).pose = 1;
					holdTicks = 0;
					nextEvent();
				}
				break eventLoop;
			case -101:
				if (holdTicks++ >= 20) {
					map.findSpriteById((byte) -9).pose = 0;
					holdTicks = 0;
					nextEvent();
				}
				break eventLoop;
			case -100:
			case -99:
				nextEvent();
				break eventLoop;
			// -98 decrements eventTimer here and again below, two per frame. Starting from 20, the
			// units are reset on the eleventh frame when the value reaches 0, and the countdown
			// below advances the script on that same frame.
			case -98:
				if (eventTimer-- <= 0) {
					for (int i = 0; i < waitIds.length; i++) {
						map.findSpriteById(waitIds[i]).resetState();
					}
				}
				break;
			case -97:
				// -97 unmarks the units on the fourteenth frame, when eventTimer has run down from
				// 13, and then advances.
				if (eventTimer-- <= 0) {
					for (int i = 0; i < waitIds.length; i++) {
						map.findSpriteById(waitIds[i]).marked = false;
					}
					nextEvent();
				}
				break eventLoop;
			case -2:
				setFullRefresh();
				cameraMode = 1;
				break eventLoop;
			case 2:
				focusUnit = null;
				if (!hero.pathing) {
					nextEvent();
				}
				break eventLoop;
			case 6:
				setFullRefresh();
				cameraMode = 0;
				break eventLoop;
			case 7:
				setFullRefresh();
				cameraMode = 0;
				break eventLoop;
			// Scripted strike. With a target it waits for both sides to finish; without one it
			// waits only for the attacker's charge.
			case 8:
				if (target != null) {
					if (!hero.charging && !target.attacking) {
						nextEvent();
					}
					break eventLoop;
				}
				if (!hero.charging) {
					nextEvent();
				}
				break eventLoop;
			case 14:
				if (map.scrolling) {
					return;
				}
				map.hideTiles = true;
				busy = true;
				if (isRenderReady()) {
					busy = true;
					map.render(g);
					if (playAttackAnim(g, target)) {
						map.hideTiles = false;
						busy = false;
						hero.restoreState();
						nextEvent();
					}
					break eventLoop;
				}
				map.render(g);
				map.hideTiles = false;
				break eventLoop;
			case 15:
				map.hideTiles = true;
				busy = true;
				if (isRenderReady()) {
					if (firstFrame) {
						hero.springTrap((byte) -50);
						firstFrame = false;
					}
					busy = true;
					map.render(g);
					if (checkArrival(hero)) {
						nextEvent();
						map.hideTiles = false;
						busy = false;
					}
					break eventLoop;
				}
				map.render(g);
				map.hideTiles = false;
				break eventLoop;
			case 16:
				// stateTicks rises twice per frame here, once in this case and once after the
				// switch, so the removal check starts on the ninth frame after the command.
				if (stateTicks >= 15) {
					if (hero.finished) {
						hero.remove(true);
						nextEvent();
					}
					break eventLoop;
				}
				stateTicks++;
				break eventLoop;
			default:
				break eventLoop;
			}
			// Reached only by -104 and -98: advances once the timer has run out.
			if (eventTimer-- <= 0) {
				nextEvent();
			}
		}
		stateTicks++;
	}

	/**
	 * Draws the string at the eight positions one pixel around (x, y) in the outline colour, then
	 * once on top in the fill colour. Device type 2 gets a drop shadow instead. Anchor 0 is the
	 * top-left corner in MIDP.
	 */
	private static void drawOutlinedText(Graphics g, String s,
			int x, int y, int fill, int outline) {
		if (deviceType == 2) {
			drawShadowText(g, s, x, y, fill, true);
			return;
		}
		g.setColor(outline);
		g.drawString(s, x - 1, y - 1, 0);
		g.drawString(s, x, y - 1, 0);
		g.drawString(s, x + 1, y - 1, 0);
		g.drawString(s, x - 1, y, 0);
		g.drawString(s, x + 1, y, 0);
		g.drawString(s, x - 1, y + 1, 0);
		g.drawString(s, x, y + 1, 0);
		g.drawString(s, x + 1, y + 1, 0);
		g.setColor(fill);
		g.drawString(s, x, y, 0);
	}

	private void setFullRefresh() {
		map.showMarks = true;
		map.showPlayer = true;
	}

	/**
	 * Draws the cursor marker and the bouncing pointer above it. Cells sit in staggered rows: x is
	 * cursorX * tileWidth plus half a tile on odd rows, y is cursorY * tileHeight / 2, and both
	 * are offset by the camera. Raised tiles listed in spriteIds lift the marker by their
	 * tileHeights. drawX and drawY are kept for the name label in paintPanel.
	 */
	public final void paintMap(Graphics g) {
		int ux = cursorX * map.tileWidth + map.cameraX;
		int uy = cursorY * map.tileHeight / 2 + map.cameraY;
		if (cursorY % 2 != 0) {
			ux += map.tileWidth / 2;
		}
		uy -= 3;
		byte dx = 0;
		switch (cameraMode) {
		case 0:
		case 3: {
			byte spriteId;
			if ((spriteId = map.spriteIds[cursorY * map.mapWidth + cursorX]) >= 0) {
				g.drawImage(choiceImage, ux, spriteId >= 0 ? uy - map.tileHeights[spriteId] : uy, 0);
			} else {
				g.drawImage(choiceImage, ux, uy, 0);
			}
			dx = spriteId >= 0 ? map.tileHeights[spriteId] : (byte) 0;
			break;
		}
		case 1: {
			ux += 5;
			uy += 2;
			byte spriteId = map.spriteIds[cursorY * map.mapWidth + cursorX];
			if (!map.isBlocked(cursorX, cursorY, false, false)) {
				trapSprite.drawFrame(g, ux, spriteId >= 0 ? uy - map.tileHeights[spriteId] : uy, 1, hero.trapId);
			} else {
				trapSprite.drawFrame(g, ux, uy, 1, hero.trapId);
			}
			dx = spriteId >= 0 ? map.tileHeights[spriteId] : (byte) 0;
			ux -= 5;
			break;
		}
		default:
			break;
		}
		uy -= 2;
		drawX = ux + 12;
		drawY = uy - 25 - dx + pointerBounce;
		g.drawImage(pointImage, drawX, drawY, 0);
		// pointerBounce cycles 0 to 4, moving the pointer down one pixel per frame before snapping
		// back.
		pointerBounce++;
		if (pointerBounce >= 5) {
			pointerBounce = 0;
		}
	}

	/**
	 * Menu screen opened by openMenu. Kinds 1 and 3 show a paged text box. Kind 2 shows one option
	 * at a time, chosen by optionCursor: sound on row 0, and the direction keys of the current
	 * control scheme on row 1.
	 */
	private void paintMenu(Graphics screen) throws Exception {
		screen.setColor(0x000000);
		screen.fillRect(0, 0, 128, 128);
		drawFrame(screen, 5, 5, 118, 118, true);
		switch (menuKind) {
		case 1:
		case 3:
			if (textView != null) {
				textView.draw(screen);
			}
			drawSoftKeys(screen, null, "");
			return;
		case 2:
			switch (optionCursor) {
			case 0:
				drawTextAligned(screen, Texts.soundEffectsLabel, 0, 64 - fontHeight, (byte) 2, new int[]{
					0xff0000, 0x666666});
				drawTextAligned(screen, MidiPlayer.muted ? Texts.offLabel
						: Texts.onLabel, 0, 64, (byte) 2, new int[]{
							0xffffff, 0x666666});
				arrowSprite.drawFrame(screen, 110, 55, 1, 4);
				break;
			case 1: {
				String line = new StringBuffer()
						.append(Texts.controlsLabel).append(" | ")
						.append(useAltControls ? Texts.mode1Label
								: Texts.mode2Label).toString();
				// Operator precedence makes this (128 - width) >> 1, centring the line.
				int x = 128 - TextRenderer.font.stringWidth(line) >> 1;
				int lh = TextRenderer.font.getHeight();
				int y = 128 - lh * 5 >> 1;
				drawOutlinedText(screen, line, x, y, 0xff0000, 0x666666);
				drawOutlinedText(screen,
						new StringBuffer().append(Texts.upLeftLabel).append(":")
						.append(useAltControls ? "2" : "4").toString(), x,
						y + lh, 0xffffff, 0x666666);
				drawOutlinedText(screen,
						new StringBuffer().append(Texts.upRightLabel).append(":")
						.append(useAltControls ? "6" : "2").toString(), x,
						y + lh * 2, 0xffffff, 0x666666);
				drawOutlinedText(screen,
						new StringBuffer().append(Texts.downLeftLabel).append(":")
						.append(useAltControls ? "4" : "8").toString(), x,
						y + lh * 3, 0xffffff, 0x666666);
				drawOutlinedText(screen,
						new StringBuffer().append(Texts.downRightLabel).append(":")
						.append(useAltControls ? "8" : "6").toString(), x,
						y + lh * 4, 0xffffff, 0x666666);
				arrowSprite.drawFrame(screen, 0, 55, 1, 1);
				break;
			}
			default:
				break;
			}
			drawSoftKeys(screen, "", "");
			break;
		default:
			break;
		}
	}

	/**
	 * A non-empty left hint and a "skip" right hint bounce with hintBounce; any other non-empty
	 * right hint is drawn still.
	 */
	private void paintButtons(Graphics g, String hint_left, String hint_right) {
		if (hint_left != null && !hint_left.equals("")) {
			arrowSprite.drawFrame(g, 5, 111 + hintBounce, 1, 2);
		}
		if (hint_right != null && hint_right.equals("skip")) {
			arrowSprite.drawFrame(g, 111, 111 + hintBounce, 1, 2);
		} else if (hint_right != null && !hint_right.equals("")) {
			arrowSprite.drawFrame(g, 111, 111, 1, 1);
		}
		hintBounce++;
		if (hintBounce >= 5) {
			hintBounce = 0;
		}
	}

	/**
	 * Places up to four labels around the unit's screen position (above, left, right and below)
	 * and slides them in by slideOffset; null entries are left out.
	 */
	private void drawUnitMenu(Graphics g, Unit unit, String[] st) {
		int unitScreenX = unit.screenX + map.cameraX;
		int unitScreenY = unit.screenY + map.cameraY - unit.drawOffset;
		if (st[0] != null) {
			drawYellowText(g, unitScreenX - (TextRenderer.font.stringWidth(st[0]) >> 1),
					unitScreenY - 25 - fontHeight + slideOffset, st[0]);
		}
		if (st[1] != null) {
			drawYellowText(g, unitScreenX - 12 - TextRenderer.font.stringWidth(st[1]) + slideOffset,
					unitScreenY - 10 - (fontHeight >> 1), st[1]);
		}
		if (st[2] != null) {
			drawYellowText(g, unitScreenX + 8 - slideOffset, unitScreenY - 10
					- (fontHeight >> 1), st[2]);
		}
		if (st[3] != null) {
			drawYellowText(g, unitScreenX - (TextRenderer.font.stringWidth(st[3]) >> 1),
					unitScreenY + 1 - slideOffset, st[3]);
		}
		if (slideOffset > 4) {
			slideOffset -= 10;
			return;
		}
		slideOffset = 0;
	}

	/**
	 * Dialogue overlay with the speaker name and the current text box. It also refreshes textMore
	 * from the box, which gates handleDialogKey. Nothing is drawn while the map scrolls.
	 */
	private void paintTopBar(Graphics screen) {
		if (map.scrolling) {
			return;
		}
		int h = fontHeight * 2 + 15;
		// With menuRows 18 and tileSize 12, the name starts at x = (128 - 9 * 12) / 2 = 10.
		drawStat(screen, (128 - menuRows / 2 * tileSize) / 2, 128 - h - fontHeight - 12, speakerId);
		if (speakerMenu != null) {
			speakerMenu.draw(screen);
			textMore = speakerMenu.isLastPage();
		}
	}

	/**
	 * Draws the cover only on the first call.
	 */
	private void paintCover(Graphics g) {
		if (!firstPaint) {
			return;
		}
		if (firstPaint) {
			firstPaint = false;
		}
		g.drawImage(coverImage, 0, 0, 0);
	}

	/**
	 * In-game frame for screen mode 2, chosen by drawMode: 1 is free movement, 3 dialogue, 4
	 * battle or cut-scene, 6 the level-up fill, 13 the end of a level and 14 the start of a scene.
	 * A pause replaces all of it with the pause menu.
	 */
	private void paintFrame(Graphics g) throws Exception {
		if (paused) {
			paintOptions(g);
			return;
		}
		switch (drawMode) {
		case 0:
			map.render(g);
			if (isRenderReady()) {
			}
			break;
		case 1:
			map.render(g);
			map.update();
			paintPanel(g);
			break;
		case 3:
			map.render(g);
			drawLetterbox(g, 15, true);
			paintTopBar(g);
			map.update();
			break;
		case 4:
			if (!busy) {
				map.render(g);
			}
			if (inEvent) {
				paintEvent(g);
			} else {
				paintState(g, hero);
				paintPanel(g);
				switch (gameState) {
				case -2:
				case 6:
				case 7:
				case 14:
					drawSoftKeys(g, null, "");
					break;
				default:
					break;
				}
			}
			map.update();
			break;
		case 6: {
			map.render(g);
			int w = TextRenderer.font.stringWidth(Texts.levelUpMsg) + 16;
			int h = fontHeight + 12;
			int x = (128 - w) / 2;
			int y = (128 - h) / 2;
			drawFrameDefault(g, x, y, w, h);
			drawShadowText(g, Texts.levelUpMsg, x + 8,
					y + 6, 0xffffff, true);
			drawLetterbox(g, 40, true);
			focusUnit = hero;
			paintPanel(g);
			// Level-up: hp and attack climb one point per frame toward the tables for the new
			// level. Once both are reached, play returns to the player phase, or to the win screen
			// when no enemies are left.
			int doneA = 0;
			int doneB = 0;
			if (hero.hp < Unit.hpTable[hero.level]) {
				hero.hp++;
			} else {
				doneA = 1;
			}
			if (hero.attack < Unit.attackTable[hero.level]) {
				hero.attack++;
			} else {
				doneB = 1;
			}
			if (doneA != 0 && doneB != 0) {
				drawMode = 4;
				if (map.activeSprites.size() > 0) {
					nextAlly();
					break;
				}
				enterGameOver();
			}
			break;
		}
		case 13: {
			if (sceneEnded) {
				drawLetterbox(g, 15, true);
			}
			if (isRenderReady()) {
				nextStoryStep();
			}
			break;
		}
		case 14:
			map.render(g);
			drawLetterbox(g, 15, true);
			if (isRenderReady()) {
				finishBattle();
			}
			break;
		default:
			break;
		}
		// Anchor 36 is BOTTOM | LEFT, so the label sits against the bottom-left corner.
		g.setColor(0x00ff00);
		g.drawString("menu", 2, 127, 36);
		paintText(g);
	}

	private void drawSoftKeys(Graphics g, String left, String right) {
		if (left != null) {
			buttonSprite.drawFrame(g, 7, 108, 1, 1);
		}
		if (right != null) {
			buttonSprite.drawFrame(g, 104, 108, 1, 2);
		}
	}

	/**
	 * When solid is false, draws nested border rectangles around a filled interior; when solid is
	 * true, nothing is drawn. Always returns true.
	 */
	private static boolean drawFrame(Graphics screen, int x, int y, int w, int h,
			boolean solid) {
		if (!solid) {
			screen.setColor(2920705);
			screen.drawRect(x + 1, y + 1, w - 3, h - 3);
			screen.setColor(15728485);
			screen.drawRect(x + 2, y + 2, w - 5, h - 5);
			screen.setColor(12244787);
			screen.drawRect(x + 3, y + 3, w - 7, h - 7);
			screen.drawRect(x + 4, y + 4, w - 9, h - 9);
			screen.setColor(1996488704);
			screen.fillRect(x + 5, y + 5, w - 11, h - 11);
			screen.setColor(9873722);
			screen.drawRect(x + 5, y + 5, w - 11, h - 11);
		}
		return true;
	}

	private void paintTitle(Graphics g) {
		g.translate(0, 0);
		g.setClip(0, 0, 128, 128);
		g.setColor(0);
		g.fillRect(0, 0, 128, 128);
		drawOutlinedText(g, Texts.loadingLabel, 54, 54, 0xffcc66, 0x666666);
		dcrenAnim.drawFrame(g, 29, 69);
	}

	/**
	 * Centres a frame sized to the widest entry and the entry count, highlights menuCursor, and
	 * greys entry 1 when there is no save.
	 */
	private void paintMainMenu(Graphics g) {
		byte lineHeight = fontHeight;
		g.drawImage(coverImage, 0, 0, 0);
		int width = 0;
		for (int i = 0; i < mainMenuItems.length; i++) {
			if (TextRenderer.font.stringWidth(mainMenuItems[i]) > width) {
				width = TextRenderer.font.stringWidth(mainMenuItems[i]);
			}
		}
		int height = mainMenuItems.length * lineHeight;
		int x = (128 - width) / 2;
		int y = (128 - height) / 2;
		drawFrame(g, x - 10, y - 10, width + 20, height + 20, false);
		for (int i = 0; i < mainMenuItems.length; i++) {
			if (i == menuCursor) {
				drawTextAligned(g, mainMenuItems[i], x, y, (byte) 2, new int[]{
							0xffcc00, 0x000000});
			} else {
				drawTextAligned(g, mainMenuItems[i], x, y, (byte) 2, new int[]{
							i == 1 && !hasSave ? 0xcccccc : 0xffffff, 0x000000});
			}
			y += lineHeight;
		}
		drawSoftKeys(g, "", null);
	}

	/**
	 * The i argument is ignored: each string is centred on the 128-pixel width, so a 40-pixel
	 * string starts at (128 - 40) >> 1 = 44, which is returned. Style 0 draws plain text, 1 adds a
	 * shadow and 2 an outline; other styles draw nothing.
	 */
	private int drawTextAligned(Graphics screen, String s, int i, int y, byte style,
			int[] colors) {
		int x = 128 - TextRenderer.font.stringWidth(s) >> 1;
		switch (style) {
		case 0:
			screen.setColor(colors[0]);
			screen.drawString(s, x, y, 0);
			break;
		case 1:
			drawShadowText(screen, s, x, y, colors[0], true);
			break;
		case 2:
			drawOutlinedText(screen, s, x, y, colors[0], colors[1]);
			break;
		default:
			break;
		}
		return x;
	}

	/**
	 * Draws decimal digits from numbersImage, a strip in which digit d starts 7 * d pixels in. For
	 * each digit the clip is a 7 by 10 window at the pen, and the strip is shifted left by 7 * d
	 * so that only that digit shows; the pen then moves wt + 6 pixels. Strings starting with "-"
	 * draw nothing, and the clip is reset to the full screen at the end.
	 */
	public static final void drawNumber(Graphics g, String num, int m, int y,
			int wt) {
		if (num.startsWith("-")) {
			return;
		}
		int nx = m;
		int end = 1;
		int len = num.length();
		if (!num.equals("0")) {
			for (int i = 0; i < len; i++) {
				int digit = Integer.parseInt(num.substring(i, end));
				int x = nx - 7 * digit;
				g.setClip(x + 7 * digit, y, 7, 10);
				g.drawImage(numbersImage, x, y, 0);
				end++;
				nx += wt + 7 - 1;
			}
		} else {
			g.setClip(m, y, 7, 10);
			g.drawImage(numbersImage, m, y, 0);
		}
		g.setClip(0, 0, 128, 128);
	}

	private void drawYellowText(Graphics screen, int x, int y, String s) {
		drawOutlinedText(screen, s, x, y, 0xffff00, 0x0);
	}

	/**
	 * Pause menu, centred vertically with rows fontHeight + 2 apart and the entry at menuCursor in
	 * red.
	 */
	private void paintOptions(Graphics g) throws Exception {
		g.setColor(0);
		g.fillRect(0, 0, 128, 128);
		int step = fontHeight + 2;
		drawFrame(g, 5, 5, 118, 118, true);
		int y = (128 - step * optionItems.length) / 2;
		for (int i = 0; i < optionItems.length; i++) {
			if (i == menuCursor) {
				drawTextAligned(g, optionItems[i], 0, y, (byte) 2, new int[]{
							0xff0000, 0x666666});
			} else {
				drawTextAligned(g, optionItems[i], 0, y, (byte) 2, new int[]{
							0xffffff, 0x666666});
			}
			y += step;
		}
		drawSoftKeys(g, "", "");
	}

	/**
	 * Advances the pet animation one frame and returns true when it is over. Kind 0 enters at
	 * (120, 1), moving 12 left and 6 down per frame, and strikes once animPosX is at most animX +
	 * 10; with animX 64 that is x = 72 on the fifth frame. It then moves 4 left and 2 up per frame
	 * until x is at most 0 and the target has stopped. Kind 1 plays one loop in place, strikes
	 * when it ends, then drifts until animX is at most 0. Each strike passes hero.level * 5 to
	 * takeDamage.
	 */
	private boolean playAttackAnim(Graphics g, Unit unit) {
		switch (animKind) {
		case 0:
			if (animStarting) {
				if (animPosX <= animX + 10) {
					diaoAnim.setAnimation(1);
					diaoAnim.drawFrame(g, animPosX, animPosY + 15);
					unit.takeDamage((byte) (hero.level * 5));
					animStarting = false;
				} else {
					diaoAnim.setAnimation(0);
					diaoAnim.drawFrame(g, animPosX, animPosY + 15);
					animPosX -= 12;
					animPosY += 6;
				}
			} else {
				diaoAnim.setAnimation(2);
				diaoAnim.drawFrame(g, animPosX, animPosY + 15);
				animPosX -= 4;
				animPosY -= 2;
			}
			if (animPosX <= 0 && !unit.attacking) {
				return true;
			}
			break;
		case 1:
			if (animStarting) {
				animStarting = !pandaAnim.drawFrame(g, animX, animY);
				if (!animStarting) {
					unit.takeDamage((byte) (hero.level * 5));
				}
				break;
			}
			pandaAnim.setAnimation(1);
			pandaAnim.drawFrame(g, animX, animY);
			if (animX <= 0) {
				return true;
			}
			animY += 2;
			animX -= 4;
			break;
		default:
			break;
		}
		return false;
	}

	private static void drawStat(Graphics screen, int x, int y, int kind) {
		TextRenderer.drawOutlinedString(screen,
				new StringBuffer().append(TileMap.getMonsterName(kind)).append(":")
				.toString(), x, y, 0, 0xffffff);
	}

	/**
	 * Stats panel for focusUnit: a framed box with hp, mp, attack and level, the name above it,
	 * and a yellow label at the pointer position from paintMap. Kinds -20 and -21 get only the
	 * names. Level is shown one higher than the stored value, and negative hp as 0.
	 */
	private void paintPanel(Graphics g) {
		if (focusUnit == null) {
			return;
		}
		int panelHeight = fontHeight * 2 + 20;
		int panelY = 128 - panelHeight - 20;
		if (focusUnit.kind != -20 && focusUnit.kind != -21 && drawMode != 6) {
			drawFrame(g, 0, panelY, 128, panelHeight, false);
		}
		drawStat(g, 2, panelY - fontHeight - 2, focusUnit.kind);
		if (drawMode != 6) {
			String monsterName = TileMap.getMonsterName(focusUnit.kind);
			drawOutlinedText(g, monsterName, drawX
					- (TextRenderer.font.stringWidth(monsterName) >> 1)
					+ 3, drawY - fontHeight, 0xffff00, 0);
		}
		if (focusUnit.kind != -20 && focusUnit.kind != -21) {
			g.setColor(0xffffff);
			panelY += 10;
			drawOutlinedText(g,
					new StringBuffer().append(Texts.hpLabel).append(":").append(focusUnit.hp < 0 ? 0
							: (int) focusUnit.hp).append(" ")
					.append(Texts.mpLabel).append(":").append(focusUnit.mp).toString(), 10, panelY,
					0xffffff, 0);
			int i = panelY + fontHeight;
			drawOutlinedText(g,
					new StringBuffer().append(Texts.attackLabel).append(":").append(focusUnit.attack)
					.append(" ").append(Texts.levelLabel).append(":").append(focusUnit.level + 1)
					.toString(), 10, i, 0xffffff, 0);
			return;
		}
	}

	/**
	 * Breaks the text every length characters regardless of pixel width, one fontHeight per line.
	 */
	private void drawWrapped(Graphics screen, String text, int x, int y, byte length,
			int colors) {
		screen.setColor(colors);
		String rest = text;
		while (rest.length() > length) {
			drawOutlinedText(screen, rest.substring(0, length), x, y, colors, 0);
			y += fontHeight;
			rest = rest.substring(length);
		}
		if (rest.length() > 0) {
			drawOutlinedText(screen, rest, x, y, colors, 0);
		}
	}

	public static final void drawShadowText(Graphics g, String s, int x, int y,
			int color, boolean drawShadow) {
		if (drawShadow) {
			g.setColor(0);
			g.drawString(s, x + 1, y + 1, 0);
		}
		g.setColor(color);
		g.drawString(s, x, y, 0);
	}

	private void drawCenteredLine(Graphics g, String s) {
		// With charsPerLine 9 and tileSize 12 the block starts at x = 10. A 20-character text
		// needs 20 / 9 + 1 = 3 lines, so y = 128 - 3 * fontHeight + 10, and the text is drawn 5
		// pixels below that.
		int x = (128 - charsPerLine * tileSize) / 2;
		int y = 128 - (s.length() / charsPerLine + 1) * fontHeight + 10;
		g.setColor(0xffff00);
		drawWrapped(g, s, x, y + 5, charsPerLine, 0xffff00);
	}

	/**
	 * Reports that a trap effect is over once the unit is no longer sick; at that point attackType
	 * 2 stuns it and 3 curses it. Any other attackType returns false.
	 */
	private boolean checkArrival(Unit ent) {
		switch (attackType) {
		case 1:
			if (!ent.sick) {
				return true;
			}
			break;
		case 2:
			if (!ent.sick) {
				ent.stunned = true;
				return true;
			}
			break;
		case 3:
			if (!ent.sick) {
				ent.cursed = true;
				return true;
			}
			break;
		default:
			break;
		}
		return false;
	}

	/**
	 * Ends the running cut-scene. sceneIndex is one past the script that ran, so scripts 0, 1 and
	 * 3 lead to the end-of-level step, script 10 to the two-page ending, and any other to the
	 * player phase on the same map. Music is stopped and released, and the queue is dropped.
	 */
	private void endBattle() {
		eventQueue.removeAllElements();
		inEvent = false;
		switch (sceneIndex - 1) {
		case 0:
		case 1:
		case 3:
			beginLevelEnd();
			break;
		case 10:
			enterStage((byte) 2);
			break;
		default:
			returnToMap();
			break;
		}
		if (music != null) {
			music.stopPlayer(0);
		}
		if (music != null) {
			MidiPlayer.releaseAll();
			music = null;
		}
		scriptData = null;
		eventQueue = null;
		sceneEnded = true;
	}

	/**
	 * Turns the attacker toward ent, starts its strike with damage from computeDamage, and lets
	 * state 10 wait for it to finish.
	 */
	private void startAttack(Unit unit, Unit ent) {
		unit.facing = TileMap.getTurnDirection((byte) unit.tileX,
				(byte) unit.tileY, (byte) ent.tileX, (byte) ent.tileY);
		unit.setTarget(false, ent, (byte) computeDamage(unit, ent));
		gameState = 10;
	}

	/**
	 * Handles a side cell of an enemy. If the cell is in reachableCells and the unit already
	 * stands on it, the unit attacks at once. Otherwise it returns true only when a path exists,
	 * leaving that path in pathResult.
	 */
	private boolean tryBypass(byte[] sqr, Unit u, Unit t) {
		if (sqr == null) {
			return false;
		}
		int r;
		if ((r = indexOfCell(reachableCells, sqr[0], sqr[1])) > -1
				&& sqr[0] == u.tileX && sqr[1] == u.tileY) {
			u.enterStage(false);
			startAttack(u, t);
			return true;
		}
		if (r > -1) {
			pathResult = findPathWithRetry(r, (byte) 7);
			if (pathResult != null) {
				return true;
			}
			return false;
		}
		return false;
	}

	/**
	 * Frees the map and reloads through phase 5, which reloads the cover and returns to the main
	 * menu.
	 */
	private void startNewGame() throws Exception {
		map.release();
		menuCursor = 0;
		startLoad((byte) 5);
	}

	private static void drawFrameDefault(Graphics screen, int x, int y, int w, int h) {
		drawFrame(screen, x, y, w, h, false);
	}

	/**
	 * Opens the ending pages; keyPressed counts storyStage up to count - 1, then starts a new
	 * game.
	 */
	private void enterStage(byte count) {
		storyStage = 0;
		storyStageCount = count;
		buildTextMenu();
		screenMode = 12;
		clearRenderReady(true);
	}

	/**
	 * drawMode 13 makes paintFrame call nextStoryStep on the next frame.
	 */
	private void beginLevelEnd() {
		drawMode = 13;
		clearRenderReady(true);
	}

	/**
	 * Levels below 8 advance and load the next level with phase 2, which also saves; from level 8
	 * on, the ending pages open.
	 */
	private void nextStoryStep() throws Exception {
		if (levelIndex >= 8) {
			enterStage((byte) 2);
		} else {
			levelIndex++;
			startLoad((byte) 2);
		}
		sceneEnded = false;
	}

	/**
	 * Screen 5: confirm reloads the save, key 7 returns through a new game to the main menu.
	 */
	private void enterTitle() {
		screenMode = 5;
		clearRenderReady(true);
	}

	/**
	 * Screen 6 shows the win banner sliding in from bannerOffset 20.
	 */
	private void enterGameOver() {
		screenMode = 6;
		bannerOffset = 20;
		clearRenderReady(true);
	}

	/**
	 * Returns the cells reached by stepping repeatedly in dir from (x, y), marking each one. With
	 * speed 0 the array has one slot, filled by the first step. Otherwise it has three slots: the
	 * first step only moves the start, slots 1 and 2 take the next two steps, and slot 0 stays
	 * null. The walk stops at the first step that findStepCell refuses or isBlocked rejects,
	 * leaving later slots null.
	 */
	private byte[][] findPathCells(byte x, byte y, byte dir, byte speed) {
		int length;
		byte[][] cells = new byte[length = speed == 0 ? 1 : 3][];
		int start = speed == 0 ? 0 : 1;
		if (speed != 0) {
			byte[] step;
			if ((step = map.findStepCell(x, y, dir, true)) == null) {
				return cells;
			}
			x = step[0];
			y = step[1];
		}
		for (int k = start; k < length; k++) {
			byte ix;
			byte iy;
			if (k == start) {
				ix = x;
				iy = y;
			} else {
				ix = cells[k - 1][0];
				iy = cells[k - 1][1];
			}
			byte[] step;
			if ((step = map.findStepCell(ix, iy, dir, true)) == null
					|| map.isBlocked(step[0], step[1], false, false)) {
				break;
			}
			cells[k] = step;
			map.markedCells[step[0]][step[1]] = 1;
		}
		return cells;
	}

	/**
	 * Greedy step for tracePath in grid coordinates. Each of the four neighbours of (cx, cy) is
	 * scored by distanceWithFacing. Off-grid, visited, blocked or empty cells, and the banned
	 * bypass cell, score 2w, which is above any real score since that is at most 2(w - 1) + 1. The
	 * lowest score wins, ties go to the lower direction, and the result holds the map cell and
	 * then the grid cell. If every neighbour scores 2w, direction 0's empty candidate comes back
	 * as null.
	 */
	private byte[] findBestStep(byte cx, byte cy, byte tx, byte ty, byte w, Vector visited) {
		int[] scores = new int[4];
		byte[][] neighbors = new byte[4][];
		byte[][] candidates = new byte[4][];
		for (int i = 0; i < 4; i++) {
			neighbors[i] = neighborCell(cx, cy, (byte) i, w);
			if (neighbors[i] != null) {
				byte dx = neighbors[i][0];
				byte dy = neighbors[i][1];
				if (useBypassRetry && dx == bypassX && dy == bypassY) {
					useBypassRetry = false;
					scores[i] = w + w;
				} else if (visited.contains(
							new StringBuffer().append(dx).append("").append(dy).toString())) {
					scores[i] = w + w;
				} else {
					byte[] pathCell;
					try {
						pathCell = pathGrid[dy * w + dx];
					} catch (Exception ex) {
						ex.printStackTrace();
						return null;
					}
					if (pathCell != null && !map.isBlocked(pathCell[0], pathCell[1], false, false)) {
						candidates[i] = new byte[4];
						candidates[i][0] = pathCell[0];
						candidates[i][1] = pathCell[1];
						candidates[i][2] = dx;
						candidates[i][3] = dy;
						scores[i] = distanceWithFacing(dx, dy, tx, ty, cx, cy);
					} else {
						scores[i] = w + w;
					}
				}
			} else {
				scores[i] = w + w;
			}
		}
		int min = scores[0];
		int minIdx = 0;
		for (int i = 0; i < 4; i++) {
			if (scores[i] < min) {
				minIdx = i;
				min = scores[i];
			}
		}
		// On the first step of a trace, remembers the chosen neighbour so that a retry in
		// findPathWithRetry can ban it once.
		if (pathPending) {
			bypassX = neighbors[minIdx][0];
			bypassY = neighbors[minIdx][1];
			pathPending = false;
		}
		return candidates[minIdx];
	}

	/**
	 * Returns the two directions across dir: 2 and 3 for 0 and 1, 0 and 1 for 2 and 3, and zeros
	 * otherwise.
	 */
	private static byte[] directionPair(byte dir) {
		byte[] pair = new byte[2];
		switch (dir) {
		case 0:
		case 1:
			pair[0] = 2;
			pair[1] = 3;
			break;
		case 2:
		case 3:
			pair[0] = 0;
			pair[1] = 1;
			break;
		default:
			break;
		}
		return pair;
	}

	/**
	 * Overrides Canvas.getGameAction with fixed tables on absolute key codes, since keyPressed
	 * passes Math.abs of the code. Results 1, 2, 5, 6 and 8 match the Canvas UP, LEFT, RIGHT, DOWN
	 * and FIRE values, 7 groups codes 7 and 11 (and 21 on device type 2), and 10000 means no
	 * action. Number keys 50, 52, 54, 56 and 53 ('2', '4', '6', '8', '5') act as arrows and fire
	 * in both tables.
	 */
	public final int getGameAction(int keyCode) {
		if (deviceType == 2) {
			switch (keyCode) {
			case 1:
			case 50:
				return 1;
			case 2:
			case 52:
				return 2;
			case 5:
			case 54:
				return 5;
			case 6:
			case 56:
				return 6;
			case 11:
			case 21:
				return 7;
			case 20:
			case 22:
			case 53:
				return 8;
			default:
				break;
			}
		} else {
			switch (keyCode) {
			case 1:
			case 50:
				return 1;
			case 2:
			case 56:
				return 6;
			case 3:
			case 52:
				return 2;
			case 4:
			case 54:
				return 5;
			case 5:
			case 6:
			case 53:
				return 8;
			case 7:
			case 11:
				return 7;
			default:
				break;
			}
		}
		return 10000;
	}

	/**
	 * Full attack for compareFacing 0, half for 1, a third for 2 and 0 otherwise; an attack of 30
	 * gives 30, 15 or 10.
	 */
	private static int computeDamage(Unit attacker, Unit defender) {
		switch (TileMap.compareFacing(attacker.facing, defender.facing)) {
		case 0:
			return attacker.attack;
		case 1:
			return attacker.attack / 2;
		case 2:
			return attacker.attack / 3;
		default:
			return 0;
		}
	}

	/**
	 * Neighbour in a square grid of width mapWidth: direction 0 is up, 1 down, 2 left and 3 right,
	 * with null at the edge. In a 9-wide grid, (0, 4) has no left neighbour and (4, 8) has no down
	 * neighbour.
	 */
	private static byte[] neighborCell(byte cx, byte cy, byte dir, byte mapWidth) {
		switch (dir) {
		case 0:
			if (cy > 0) {
				return new byte[]{cx, (byte) (cy - 1)};
			}
			break;
		case 1:
			if (cy < mapWidth - 1) {
				return new byte[]{cx, (byte) (cy + 1)};
			}
			break;
		case 2:
			if (cx % mapWidth > 0) {
				return new byte[]{(byte) (cx - 1), cy};
			}
			break;
		case 3:
			if (cx % mapWidth < mapWidth - 1) {
				return new byte[]{(byte) (cx + 1), cy};
			}
			break;
		default:
			break;
		}
		return null;
	}

	/**
	 * Builds a reach of 7 around unit, which replaces reachableCells and pathGrid, then traces a
	 * path to (tx, ty) on it.
	 */
	private Vector findPath(Unit unit, byte tx, byte ty) {
		showReachable(unit, (byte) 7);
		Vector path = findPathWithRetry(indexOfCell(reachableCells, tx, ty), (byte) 7);
		return path;
	}

	/**
	 * Builds a line of length cells centred on (cx, cy) at index length / 2 and extends it outward
	 * one step at a time with findStepCell: directions 3 and 2 when dir is true, 1 and 0
	 * otherwise. Each side stops at the first missing step, or at one whose third byte is 2 or
	 * more, leaving nulls beyond. For length 7 the centre is index 3; one side fills 4 to 6 and
	 * the other 2 down to 0.
	 */
	private byte[][] buildCellLine(byte cx, byte cy, int length, boolean dir) {
		byte[][] line = new byte[length][];
		byte mid = (byte) (length / 2);
		byte idx1 = (byte) (length / 2);
		byte idx2 = (byte) (length / 2);
		line[length / 2] = new byte[]{cx, cy};
		byte[] prev1 = {cx, cy};
		byte[] prev2 = {cx, cy};
		for (int i = 0; i < mid; i++) {
			idx1++;
			idx2--;
			if (prev1 != null) {
				byte[] step;
				if ((step = map.findStepCell(prev1[0], prev1[1],
						dir ? (byte) 3 : (byte) 1, false)) != null && step[2] < 2) {
					line[idx1] = new byte[2];
					line[idx1][0] = step[0];
					line[idx1][1] = step[1];
					prev1[0] = step[0];
					prev1[1] = step[1];
				} else {
					prev1 = null;
				}
			}
			if (prev2 != null) {
				byte[] step;
				if ((step = map.findStepCell(prev2[0], prev2[1],
						dir ? (byte) 2 : (byte) 0, false)) != null && step[2] < 2) {
					line[idx2] = new byte[2];
					line[idx2][0] = step[0];
					line[idx2][1] = step[1];
					prev2[0] = step[0];
					prev2[1] = step[1];
				} else {
					prev2 = null;
				}
			}
		}
		return line;
	}

	// Diamond-shaped grid of cells around the unit, stored row by row with the given width
	private byte[][] buildRangeGrid(Unit unit, byte range) {
		// The middle row comes from a horizontal line. Each column x from 1 to range - 2 then gets
		// a vertical line of w cells centred on its middle cell, with w growing by 2 up to the
		// middle column and shrinking after it. For range 7 the columns hold 1, 3, 5, 7, 5, 3 and
		// 1 cells.
		byte[][] result = new byte[range * range][];
		byte[][] centerLine = buildCellLine((byte) unit.tileX,
				(byte) unit.tileY, range, true);
		for (int i = 0; i < range; i++) {
			int idx = range / 2 * range + i;
			if (centerLine[i] != null) {
				result[idx] = new byte[2];
				result[idx][0] = centerLine[i][0];
				result[idx][1] = centerLine[i][1];
			}
		}
		int w = 3;
		for (int x = 1; x < range - 1; x++) {
			int y = range / 2 - w / 2;
			int center = range / 2 * range + x;
			if (result[center] != null) {
				byte[][] line = buildCellLine(result[center][0], result[center][1], w, false);
				for (int row = y; row < y + w; row++) {
					int d = row * range + x;
					if (line[row - y] != null) {
						result[d] = new byte[2];
						result[d][0] = line[row - y][0];
						result[d][1] = line[row - y][1];
					}
				}
			}
			if (x >= range / 2) {
				w -= 2;
			} else {
				w += 2;
			}
		}
		return result;
	}

	/**
	 * Reads one named value from a record store. Any failure is printed and yields null, which
	 * callers treat as no stored setting.
	 */
	private static String readRecord(String fileName, String recordName) {
		String record = null;
		try {
			RecordStorage file = new RecordStorage();
			file.open(fileName);
			record = RecordStorage.get(recordName);
			file.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return record;
	}

	/**
	 * Enemies are checked first. With petId 2 the hero's own side can be picked too, except the
	 * cell the hero stands on.
	 */
	private Unit findUnitAt(byte tileX, byte tileY) {
		for (int i = 0; i < map.activeSprites.size(); i++) {
			Unit ent = (Unit) map.activeSprites.elementAt(i);
			if (tileX == ent.tileX && tileY == ent.tileY) {
				return ent;
			}
		}
		if (hero.petId == 2) {
			for (int i = 0; i < map.pendingSprites.size(); i++) {
				Unit ent = (Unit) map.pendingSprites.elementAt(i);
				if (tileX == ent.tileX && tileY == ent.tileY
						&& (tileX != hero.tileX || tileY != hero.tileY)) {
					return ent;
				}
			}
			return null;
		}
		return null;
	}

	/**
	 * Levels 0, 3, 6 and 8 open with a story text screen (mode 4) that the player confirms; other
	 * levels go straight to the scene start.
	 */
	private void enterStoryPlan() {
		String[] lines;
		switch (levelIndex) {
		case 0:
			lines = Texts.prologue;
			break;
		case 3:
			lines = Texts.tiankongStory;
			break;
		case 6:
			lines = Texts.storyLines;
			break;
		case 8:
			lines = Texts.hellStory;
			break;
		default:
			introDone = true;
			enterMenuGame();
			return;
		}
		int itemHeight = TextRenderer.font.getHeight();
		textView = new PagedTextBox(lines, 10, 10, TextRenderer.screenWidth - 30,
				itemHeight, (TextRenderer.screenHeight - 30) / itemHeight,
				TextRenderer.font);
		textView.centerHorizontally();
		textView.centerVertically();
		screenMode = 4;
	}

	/**
	 * Called by the platform when the canvas is hidden; pauses the game and its music.
	 */
	public final void hideNotify() {
		pauseGame();
	}

	/**
	 * Starts a dialogue in drawMode 3. Keys go to handleDialogKey while scriptActive is set, and
	 * after the last line play returns to the cut-scene or to the map.
	 */
	private void startDialog(String[] lines) {
		focusUnit = null;
		drawMode = 3;
		scriptLine = 0;
		scriptLines = lines;
		textMore = false;
		scriptLength = (byte) scriptLines.length;
		scriptActive = true;
		speakerLine = true;
		loadScriptLine();
	}

	// Cut-scene scripts: a command code string followed by its arguments, see nextEvent()
	private void loadScript(int index) {
		// Argument shapes read by nextEvent. -105 takes four bytes (start column and row, target
		// column and row); -109 takes ids, facings and then a focus id or null; -108 takes
		// dialogue lines. 2 takes a count, then for each unit an id and {column, row, focus flag}.
		// -107 takes ids, positions and a focus id; -103 takes ids and a focus id; 8 takes ids and
		// target ids or null. -104 takes a frame count, -98 and -97 take ids, and 16 takes one id.
		// A null or non-numeric focus, such as the string "null", leaves hero null.
		switch (index) {
		case 0:
			scriptData = new Object[]{"-105", new byte[]{6, 34, 6, 20}, "-109", new byte[]{-19, -9, -14},
				new byte[]{1, 1, 2}, null, "-109", new byte[]{-9}, new byte[]{2}, "-9", "-108",
				new String[]{"-9:General, how's the country these days?"}, "-109", new byte[]{-19},
				new byte[]{3}, "-19", "-108",
				new String[]{"-19:The governors of all cities are doing their job well, keeping the country safe, and the people's life is improving."},
				"-109", new byte[]{-9}, new byte[]{1}, "-9", "-108", new String[]{"-9:That's good."}, "-100",
				"-108",
				new String[]{"-9:Cough ...",
				"-14:My lord, are you OK? Please take care of yourself and don't work too hard."}, "-102",
				"-108",
				new String[]{"-9:(Sighs) Though our nation is unified, there are still many defeated countries staging rebellions out there. For our stability we can not fight right now. That's what I'm worrying about.",
				"-14:My lord, why not let governor Guangming or my brother Huanmie command the expedition for you?",
				"-19:(I'm the general-in-chief and she didn't even mention my name! This is too much. )"}, "2",
				"1", "-17", new byte[]{10, 31, 1}, "-109", new byte[]{-18, -12}, new byte[]{1, 1}, null, "2",
				"1", "-17", new byte[]{9, 28, 1}, "2", "1", "-17", new byte[]{7, 25, 1}, "-108",
				new String[]{"-17:Your Majesty!"}, "-109", new byte[]{-9}, new byte[]{1}, "-9", "-108",
				new String[]{"-9:What's wrong?", "-17:Youming's governor Huanmie ..."}, "-109", new byte[]{-14},
				new byte[]{1}, null, "-99", "-97", new byte[]{-14, -19, -9}, "-108",
				new String[]{"-9:Huanmie! What happened?", "-14:My brother? What happened to him?",
				"-17:Governor Huanmie has controlled most Skeleton Corps and rose in rebellion in the north!",
				"-14:This is impossible. How could my brother ..."}, "-101", "-108",
				new String[]{"-9:How could it be possible! Huanmie, rebellion?", "-9:(Passed out)"}, "-100",
				"-109", new byte[]{-14}, new byte[]{2}, "-14", "-108",
				new String[]{"-14:My lord!", "-19:(Haha, as I expected, my time has come!)"}, "-103",
				new byte[]{-19}, "-19", "-107", new byte[]{-19}, new byte[][]{{8, 26}}, "-19", "8",
				new byte[]{-19}, new byte[]{-17}, "-108", new String[]{"-17:Ahhh..."}, "16", "-17", "-109",
				new byte[]{-19}, new byte[]{1}, "-19", "-108",
				new String[]{"-19:You two may go now. Remember, if I hear other people talking about the king's sickness, you know what awaits you and your family."},
				"-109", new byte[]{-18, -12}, new byte[]{0, 2},
				new StringBuffer().append("").append((Object) null).toString(), "-108",
				new String[]{"-12:(Trembling) Yes sir.", "-18:(Trembling) Yes sir."}, "2", "2", "-12",
				new byte[]{11, 29, 0}, "-18", new byte[]{9, 33, 0}, "2", "2", "-12", new byte[]{12, 31, 0},
				"-18", new byte[]{10, 35, 0}, "2", "1", "-18", new byte[]{11, 35, 0}, "-109", new byte[]{-19},
				new byte[]{0}, "-19", "-108",
				new String[]{"-19:Ma'am, we could not let the new of King's sickness spread out in case other countries rose against us at the time.",
				"-19:Please take care of His majesty. I have to look into this matter. Allow me to withdraw."},
				"2", "1", "-19", new byte[]{9, 29, 0}, "2", "1", "-19", new byte[]{11, 32, 0}, "-108",
				new String[]{"-14:How could it be possible that my brother rebelled against the king! I have to find out what's going on."}};
			return;
		case 1:
			scriptData = new Object[]{"-105", new byte[]{1, 27, 5, 15}, "-109", new byte[]{-19}, new byte[]{1}, "-19",
				"-108", new String[]{"-19:Guards!"}, "2", "3", "-12", new byte[]{6, 18, 1}, "-17",
				new byte[]{6, 17, 0}, "-18", new byte[]{7, 16, 0}, "2", "1", "-12", new byte[]{4, 17, 1},
				"-109", new byte[]{-12}, new byte[]{3}, null, "-108",
				new String[]{"-18:Yes sir!",
				"-19:You immediately go to the city of Tiankong and ask governor Guangming to crush the revolt of Youming.",
				"-18:Yes sir!",
				"-19:And you, go the city of Wuliang and ask governor to send troops to Youming too.",
				"-17:Yes sir!"}, "2", "2", "-18", new byte[]{8, 21, 0}, "-17", new byte[]{8, 22, 0}, "2", "2",
				"-18", new byte[]{10, 26, 0}, "-17", new byte[]{9, 27, 0}, "-109", new byte[]{-19},
				new byte[]{2}, null, "-108",
				new String[]{"-19:Don't let queen Qingyi stand in the way, you get me?", "-12:Yes sir!"}, "2",
				"1", "-12", new byte[]{4, 22, 0}, "2", "1", "-12", new byte[]{2, 27, 0}, "-108",
				new String[]{"-19:Haha! (everything's under my control ...)"}};
			return;
		case 2:
			scriptData = new Object[]{"2", "1", "-14", new byte[]{6, 14, 1}, "-108",
				new String[]{"-14:What happened there?",
				"-14:I should go to Youming and find Huanmie as soon as possible."}, "2", "1", "-14",
				new byte[]{7, 17, 1}, "-107", new byte[]{-17, -18}, new byte[][]{{7, 18}, {8, 16}}, "-17",
				"-109", new byte[]{-17, -18}, new byte[]{3, 2}, null, "-108",
				new String[]{"-14:Who are you?", "-17:Haha, we are here to kill you.",
				"-18:Cut the crap. Make it quick."}, "2", "1", "-14", new byte[]{6, 15, 1}, "-109",
				new byte[]{-14}, new byte[]{1}, null};
			return;
		case 3:
			scriptData = new Object[]{"-105", new byte[]{2, 6, 2, 20}, "-105", new byte[]{2, 26, 8, 12}, "2", "1", "-5",
				new byte[]{6, 9, 1}, "2", "1", "-5", new byte[]{5, 6, 1}, "-109", new byte[]{-5}, new byte[]{2},
				"-5", "-109", new byte[]{-5}, new byte[]{1}, "-5", "-108",
				new String[]{"-5:It's so nice to have a peaceful life and no more wars. I'm going to spend  the rest of my life here."},
				"-105", new byte[]{5, 6, 7, 24}, "-109", new byte[]{-6}, new byte[]{2}, null, "-109",
				new byte[]{-7}, new byte[]{3}, "-7", "-108",
				new String[]{"-6:Hey bro, almost time.",
				"-7:Let's go. Don't let Master Guangming find out what we are doing!", "-6:Ok, let's move."},
				"2", "2", "-6", new byte[]{9, 24, 0}, "-7", new byte[]{8, 29, 0}, "2", "2", "-6",
				new byte[]{10, 21, 0}, "-7", new byte[]{10, 24, 0}, "2", "1", "-5", new byte[]{4, 9, 1}, "2",
				"1", "-5", new byte[]{5, 11, 1}, "2", "1", "-5", new byte[]{4, 14, 1}, "2", "1", "-5",
				new byte[]{5, 18, 1}, "2", "1", "-5", new byte[]{5, 20, 1}, "2", "1", "-5",
				new byte[]{6, 23, 1}, "-108",
				new String[]{"-5:Where are the two kids? I will teach them a good lessen when they come back."}};
			return;
		case 4:
			scriptData = new Object[]{"-105", new byte[]{8, 26, 8, 10}, "-109", new byte[]{-7, -6}, new byte[]{1, 0}, "-6",
				"-108", new String[]{"-7:Are you ready?", "-6:Yes!", "-7:Then go!"}, "2", "2", "-6",
				new byte[]{8, 13, 0}, "-7", new byte[]{7, 11, 0}, "8", new byte[]{-6, -7}, new byte[]{-21, -20},
				"8", new byte[]{-6}, new byte[]{-21}, "8", new byte[]{-7}, new byte[]{-20}, "-109",
				new byte[]{-7, -6}, new byte[]{1, 0}, "-7", "-104", "20", "8", new byte[]{-6, -7},
				new byte[]{-21, -20}, "2", "2", "-6", new byte[]{9, 12, 0}, "-7", new byte[]{8, 10, 0}, "-109",
				new byte[]{-7, -6}, new byte[]{2, 2}, "-7", "-104", "20", "-109", new byte[]{-7}, new byte[]{1},
				"-7", "-108", new String[]{"-7:Hey, see how strong I am!"}, "-109", new byte[]{-6},
				new byte[]{0}, "-6", "-108", new String[]{"-6:Haha, take a look at how I did first."}, "-109",
				new byte[]{-7}, new byte[]{2}, null, "-108",
				new String[]{"-7:I beat it so hard that I almost made a big hole here."}, "-109",
				new byte[]{-6}, new byte[]{2}, null, "-108",
				new String[]{"-6:And I almost took the hill down, haha.", "-7:Bluffing!"}, "2", "1", "-11",
				new byte[]{4, 23, 1}, "2", "1", "-11", new byte[]{4, 21, 1}, "2", "1", "-7",
				new byte[]{7, 13, 1}, "-108",
				new String[]{"-7:Look, there is a moving scarecrow!",
				"-6:You are bluffing again. How could it be possible?", "-7:See for yourself!"}, "2", "1", "-6",
				new byte[]{8, 12, 1}, "-109", new byte[]{-11}, new byte[]{2}, "-11", "-109", new byte[]{-11},
				new byte[]{1}, null, "-109", new byte[]{-11}, new byte[]{3}, null, "2", "3", "-7",
				new byte[]{8, 15, 0}, "-6", new byte[]{9, 14, 0}, "-11", new byte[]{6, 18, 0}, "2", "1", "-7",
				new byte[]{7, 18, 1}, "2", "1", "-6", new byte[]{8, 18, 0}, "-108",
				new String[]{"-7:Are you human or ghost?", "-6:What are you talking about?",
				"-7:Answer my question, or I'll kick your ass!",
				"-11:Um, you look quite yummy. I'll take you two as my snacks.",
				"-7:Are you gonna eat us? Haha!", "-6:I think there's something wrong. Let's go back.",
				"-7:What are you talking about? Coward!", "-6:No, I'm not a coward!",
				"-7:If you wanna leave, then leave, you chicken!", "-6:Fine, I'll stay!",
				"-11:Are you finished? I'm hungry now. Let me get some snacks."}};
			return;
		case 5:
			scriptData = new Object[]{"2", "2", "-6", new byte[]{6, 22, 1}, "-7", new byte[]{5, 23, 0}, "2", "2", "-6",
				new byte[]{5, 19, 1}, "-7", new byte[]{4, 20, 0}, "2", "1", "-6", new byte[]{5, 14, 1}, "2",
				"1", "-7", new byte[]{4, 17, 0}, "2", "2", "-6", new byte[]{5, 11, 1}, "-7",
				new byte[]{4, 14, 0}, "2", "2", "-6", new byte[]{6, 7, 1}, "-7", new byte[]{4, 11, 0}, "2", "1",
				"-7", new byte[]{5, 7, 0}, "2", "1", "-7", new byte[]{7, 8, 0}, "-109", new byte[]{-5},
				new byte[]{2}, null, "-108",
				new String[]{"-5:What did you do? Look at yourselves!", "-7:Scare ... scarecrow ...",
				"-6:No, it's not ...", "-5:What are you talking about? Slow down.",
				"-6:It's not a scarecrow. It's a monster with bugs all over its body!",
				"-7:Uncle Guangming, the monster wanted to eat us!"}, "2", "1", "-18", new byte[]{3, 14, 1},
				"2", "1", "-18", new byte[]{4, 11, 1}, "2", "1", "-18", new byte[]{5, 7, 1}, "-108",
				new String[]{"-18:May I know who Master Guangming is?", "-5:It's me. What can I do for you?",
				"-18:I'm here to show you His majesty Wuji's order.", "-5:Speak.",
				"-18:Yes sir. Youming's Governor has risen in rebellion, and His Majesty ordered you to lead the troops and crush the revolt.",
				"-5:How could it happen?",
				"-18:Youming's governor Huanmie, together with his corps, is now killing innocent citizens everywhere.",
				"-6:So the monster must be Huanmie's minion. No wonder it's so powerful.",
				"-7:This is outrageous! Huanmie ignored me and came here!", "-18:There will be wars again ...",
				"-5:Nulei, Nukui, tell me where you met the monster."}, "-107", new byte[]{-11},
				new byte[][]{{3, 16}}, "-11", "2", "1", "-11", new byte[]{4, 13, 1}, "2", "1", "-11",
				new byte[]{5, 10, 1}, "8", new byte[]{-11}, new byte[]{-18}, "-108",
				new String[]{"-18:Ahhh ..."}, "16", "-18", "2", "1", "-5", new byte[]{6, 9, 1}, "-109",
				new byte[]{-6, -7}, new byte[]{2, 2}, null, "-108",
				new String[]{"-11:Are you looking for me? Haha!",
				"-5:How dare you come and kill a royal guard?", "-6:Master, this is the monster that hurt us!"},
				"-107", new byte[]{-17, -23}, new byte[][]{{3, 19}, {3, 20}}, "-17", "2", "2", "-17",
				new byte[]{5, 14, 1}, "-23", new byte[]{4, 19, 0}, "2", "1", "-17", new byte[]{6, 12, 1}, "2",
				"1", "-23", new byte[]{4, 14, 0}, "-108",
				new String[]{"-5:You two go and find a safe place, now!",
				"-6:Coward Nulei go and find a safe place!", "-7:You are coward!", "-11:Bros, move!"}};
			return;
		case 6:
			scriptData = new Object[]{"-105", new byte[]{0, 27, 5, 23}, "-109", new byte[]{-10, -13, -16, -22},
				new byte[]{3, 3, 3, 2}, null, "-98", new byte[]{-22}, "8", new byte[]{-10, -13, -16}, null,
				"-98", new byte[]{-22}, "8", new byte[]{-10, -13, -16}, null, "-98", new byte[]{-22}, "8",
				new byte[]{-10, -13, -16}, null, "-98", new byte[]{-22}, "8", new byte[]{-10, -13, -16}, null,
				"-108",
				new String[]{"-5:It's ghost city ... How did Youming become like this?",
				"-6:This is spooky ...", "-6:I'm having goosebumps ...", "-5:Stay here. I'll check it out.",
				"-6:I'm going with you!", "-5:OK, follow me. Don't stray away."}, "2", "2", "-5",
				new byte[]{6, 32, 1}, "-6", new byte[]{5, 33, 0}, "2", "2", "-5", new byte[]{7, 28, 1}, "-6",
				new byte[]{5, 29, 0}, "2", "2", "-5", new byte[]{7, 24, 1}, "-6", new byte[]{6, 28, 0}, "-109",
				new byte[]{-5, -6}, new byte[]{0, 0}, "-5", "-108",
				new String[]{"-5:Huanmie! Is that you?", "-5:How did you become like this?"}, "-109",
				new byte[]{-10, -13, -16, -22}, new byte[]{1, 1, 1, 1}, null, "-97", new byte[]{-22}, "-108",
				new String[]{"-22:???", "-22:Who are you? How dare you come into my territory?",
				"-5:It's Guangming!"}, "2", "1", "-14", new byte[]{8, 29, 1}, "2", "1", "-14",
				new byte[]{7, 27, 1}, "-108",
				new String[]{"-14:Oh brother, what happened to you!", "-22:Why there are so many people ...",
				"-14:Brother, It's me, Qingyi!", "-22:This is annoying ... Get rid of them. I'll leave first."},
				"16", "-22"};
			return;
		case 7:
			scriptData = new Object[]{"2", "2", "-5", new byte[]{6, 27, 1}, "-14", new byte[]{7, 28, 0}, "2", "2", "-5",
				new byte[]{6, 26, 1}, "-14", new byte[]{6, 27, 0}, "-108",
				new String[]{"-5:Wait, there's a monster ahead.",
				"-14:How come there are so many monsters in Youming?", "-8:Is that Master Guangming?",
				"-5:Who are you? Why did you come to Youming?",
				"-8:Why didn't you stay in Tiankong and enjoy your life there instead of coming to the city of death?",
				"-5:What on earth happened in Youming? How did it turn like this?",
				"-14:Where is my brother Huanmie?",
				"-8:Since you are here now, it saved me from going all the way to end your lives. Haha!!"},
				"-98", new byte[]{-8}, "-107", new byte[]{-13, -15, -16},
				new byte[][]{{5, 28}, {6, 25}, {6, 29}}, "-13", "-109", new byte[]{-13, -15, -16},
				new byte[]{3, 2, 3}, null, "8", new byte[]{-13, -15, -16}, null, "-97", new byte[]{-5, -14},
				"-108",
				new String[]{"-5:Damn it, we are trapped!", "-14:Where did the monsters come from?",
				"-8:Haha, bros, let's take care of them!"}};
			return;
		case 8:
			scriptData = new Object[]{"2", "2", "-5", new byte[]{7, 19, 1}, "-14", new byte[]{8, 18, 0}, "-108",
				new String[]{"-5:Huanmie."}, "-109", new byte[]{-10, -13, -8}, new byte[]{1, 1, 1}, null,
				"-108",
				new String[]{"-8:You are so dead now ...", "-5:Cut the crap!",
				"-5:I'm here for Huanmie. I have to talk with him.",
				"-14:My brother, it's me Qingyi. What happened to you? What happened to the city of Youming?",
				"-8:Our governor is now taking a rest. You are not allowed to disturb him.",
				"-22:Who are they?", "-8:I don't know. They insisted on seeing you.",
				"-14:Brother, what happened to Youming?", "-14:They said you were rebelling against the King.",
				"-14:There are monsters killing people in Royal City and Tiankong. What's going on?",
				"-22:It's annoying ... all these noises.", "-8:Kill them and the Royal City is ours, haha!",
				"-5:In your dream!"}};
			return;
		default:
			// Any other script index plays this single line.
			scriptData = new Object[]{"-108", new String[]{"-5:You two go and find a safe place, now!"}};
			return;
		}
	}

	private void initConfig() {
		deviceType = 3;
		TileMap.useSheetSlices = false;
		TileMap.usePrerender = false;
		tileSize = 12;
		fontHeight = (byte) TextRenderer.font.getHeight();
		// (128 / 12 - 1) * 2 = (10 - 1) * 2 = 18 rows, and charsPerLine is half of that, 9; this
		// replaces the 26 set in the constructor.
		menuRows = (byte) ((128 / tileSize - 1) * 2);
		charsPerLine = (byte) (menuRows / 2);
	}

	/**
	 * Key that opens the pause menu in screen mode 2: code 6 on most device types, 7 or 11 on type
	 * 1.
	 */
	private boolean isActionKey(int keyCode) {
		switch (deviceType) {
		case 0:
		case 3:
			if (keyCode == 6) {
				return true;
			}
			return false;
		case 1:
			if (keyCode != 7 && keyCode != 11) {
				return false;
			}
			return true;
		case 2:
			if (keyCode == 6) {
				return true;
			}
			return false;
		default:
			if (keyCode == 6) {
				return true;
			}
			return false;
		}
	}

	/**
	 * Key handling in drawMode 4. During a cut-scene only the -106 text wait reacts. Otherwise
	 * input is the game action from getGameAction and keyCode the absolute code, with keyCode 7
	 * acting as cancel in the cursor states.
	 */
	private void handleKeyAction(int keyCode, int input) throws Exception {
		if (inEvent) {
			if (input == 8 || keyCode == 7) {
				switch (eventCode) {
				case -106:
					map.findSpriteById((byte) -2).petId = 0;
					nextEvent();
					break;
				default:
					break;
				}
			}
			return;
		}
		switch (gameState) {
		case -3:
		case -2:
		case 6:
		case 7:
			// Without alternate controls the arrows are rotated before use: UP goes to direction
			// 3, LEFT to 0, RIGHT to 1 and DOWN to 2, instead of 0, 2, 3 and 1.
			if (!useAltControls) {
				switch (input) {
				case 1:
					input = 5;
					break;
				case 2:
					input = 1;
					break;
				case 5:
					input = 6;
					break;
				case 6:
					input = 2;
					break;
				default:
					break;
				}
			}
			switch (input) {
			case 1:
				moveCursor((byte) 0);
				break;
			case 2:
				moveCursor((byte) 2);
				break;
			case 5:
				moveCursor((byte) 3);
				break;
			case 6:
				moveCursor((byte) 1);
				break;
			case 8:
				switch (gameState) {
				case -3:
					confirmPetTarget();
					break;
				case -2:
					if (placeTrap()) {
					}
					break;
				case 6:
					if (tryAttackCell()) {
					}
					break;
				case 7:
					confirmTarget();
					break;
				default:
					break;
				}
				break;
			default:
				break;
			}
			// Cancel returns to the menu state the cursor was opened from.
			if (keyCode == 7) {
				hero.enterStage(false);
				enterMenuState(pendingMode);
				return;
			}
			// After a cursor move, the unit on the new cell becomes the stats panel focus; it is
			// found through unitLayer and then spritesById by its decimal id. Byte.MIN_VALUE marks
			// an empty cell.
			if (input != 8) {
				byte spriteId;
				if ((spriteId = map.unitLayer[cursorY * map.mapWidth + cursorX]) != Byte.MIN_VALUE) {
					focusUnit = (Unit) TileMap.spritesById.get(
							new StringBuffer().append("").append(spriteId).toString());
				} else {
					map.setViewport(0, 0, 128, 128);
					focusUnit = null;
				}
				return;
			}
			break;
		case -1:
			switch (input) {
			case 6:
				enterMenuState((byte) 4);
				break;
			default:
				break;
			}
			return;
		// Command menu: UP opens the action submenu, LEFT ends this unit's turn, RIGHT ends the
		// player phase, and DOWN opens the move cursor after saving the facing for undo.
		case 0:
			switch (input) {
			case 1:
				savedMode = gameState;
				enterMenuState((byte) 4);
				break;
			case 2:
				nextAlly();
				break;
			case 5:
				beginPhase((byte) 18);
				break;
			case 6:
				savedDir = hero.facing;
				setPendingAction(hero, (byte) 6);
				focusUnit = hero;
				break;
			default:
				break;
			}
			return;
		case 1:
			switch (input) {
			case 1:
				savedMode = gameState;
				enterMenuState((byte) 4);
				break;
			case 2:
				nextAlly();
				break;
			case 5:
				beginPhase((byte) 18);
				break;
			case 6:
				// Undo puts the hero back on the cell and screen position saved by tryAttackCell
				// and restores its facing.
				hero.setTile(hero.savedTile);
				hero.tileX = savedCellX;
				hero.tileY = savedCellY;
				hero.screenX = savedHeroX;
				hero.screenY = savedHeroY;
				hero.placeOnTile(hero.spawnTile);
				hero.enterStage(false);
				hero.facing = savedDir;
				enterMenuState((byte) 0);
				break;
			default:
				break;
			}
			return;
		// Action submenu: UP attacks, LEFT places a trap and RIGHT sends the pet, the last two
		// needing at least 10 mp; DOWN goes back to the saved menu.
		case 4:
			switch (input) {
			case 1:
				pendingMode = gameState;
				selectNextUnit();
				break;
			case 2:
				if (hero.trapId > -1) {
					if (hero.mp >= 10) {
						setPendingAction(hero, (byte) -2);
						break;
					}
					showText(Texts.notEnoughMpMsg);
				}
				break;
			case 5:
				if (hero.petId > -1) {
					if (hero.mp >= 10) {
						setPendingAction(hero, (byte) -3);
						break;
					}
					showText(Texts.notEnoughMpMsg);
				}
				break;
			case 6:
				gameState = savedMode;
				enterMenuState(gameState);
				break;
			default:
				break;
			}
			return;
		case 5:
			switch (input) {
			case 6:
				enterMenuState((byte) 4);
				break;
			default:
				break;
			}
			return;
		case 27:
			if (input != 8 && keyCode != 7) {
				break;
			}
			beginPhase((byte) 17);
			break;
		default:
			break;
		}
	}

	/**
	 * Key 7 leaves the menu for the game when it was opened from the pause menu, and for the main
	 * menu otherwise. Text kinds scroll. The options kind has two rows: confirm toggles sound or
	 * the control scheme, and the scheme is saved as "0" for alternate controls.
	 */
	private void handleMenuKey(int keyCode, int input) {
		if (keyCode == 7) {
			textView = null;
			screenMode = inMenuFlag ? (byte) 2 : (byte) 3;
			return;
		}
		switch (menuKind) {
		case 1:
		case 3:
			if (textView != null) {
				textView.scroll(keyCode);
				return;
			}
			break;
		case 2:
			if (input == 8) {
				switch (optionCursor) {
				case 0:
					toggleMuted();
					// toggleSound stops the music only when the new state is muted.
					toggleSound();
					break;
				case 1:
					useAltControls = !useAltControls;
					saveRecord("ctrl", "value", useAltControls ? "0" : "1");
					break;
				default:
					break;
				}
				return;
			}
			if (input == 2) {
				if (optionCursor > 0) {
					optionCursor--;
				}
				return;
			}
			if (input == 5 && optionCursor < 1) {
				optionCursor++;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Confirm or key 7 moves to the next line only once textMore says the last page is shown.
	 * After the final line the cut-scene resumes, or play returns to the map when no cut-scene is
	 * running. Keys also page the current box.
	 */
	private void handleDialogKey(int keyCode, int input) throws Exception {
		if ((input == 8 || keyCode == 7) && textMore) {
			if (scriptLine < scriptLength - 1) {
				scriptLine++;
				loadScriptLine();
			} else {
				scriptActive = false;
				if (inEvent) {
					nextEvent();
				} else {
					returnToMap();
				}
			}
		}
		if (speakerMenu != null) {
			speakerMenu.scroll(keyCode);
		}
	}

	/**
	 * Pause-menu keys: key 7 and entry 0 resume, restarting the music if its player is not
	 * running; entries 1 to 3 open help, options or the quit prompt from inside the game.
	 */
	private void handleSoftKey(int keyCode, int input) {
		if (keyCode == 7) {
			try {
				if (MidiPlayer.players[0].getState() != Player.STARTED) {
					music.play(0, -1);
				}
			} catch (Exception exception) {
			}
			paused = false;
			return;
		}
		if (input == 8) {
			switch (menuCursor) {
			case 0:
				try {
					if (MidiPlayer.players[0].getState() != Player.STARTED) {
						music.play(0, -1);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				paused = false;
				break;
			case 1:
				openMenu(true, (byte) 1);
				break;
			case 2:
				openMenu(true, (byte) 2);
				break;
			case 3:
				setInMenu(true);
				break;
			default:
				break;
			}
			return;
		}
		switch (input) {
		case 1:
			if (menuCursor > 0) {
				menuCursor--;
				return;
			}
			menuCursor = (byte) (optionItems.length - 1);
			return;
		case 6:
			if (menuCursor < optionItems.length - 1) {
				menuCursor++;
				return;
			}
			menuCursor = 0;
			break;
		default:
			break;
		}
	}

	/**
	 * Dispatches a key by screenMode, giving handlers the absolute code and its game action;
	 * exceptions from handlers are printed and dropped.
	 */
	protected final void keyPressed(int keyCode) {
		long now = System.currentTimeMillis();
		// Four presses of key code 48, each less than a second after the previous one, end the
		// running cut-scene or open the win screen. A press after a longer gap resets the count to
		// 0 without counting itself.
		if (keyCode == 48) {
			if (lastKeyTime == 0L) {
				lastKeyTime = now;
				tapCount++;
			} else if (now - lastKeyTime < 1000L) {
				lastKeyTime = now;
				tapCount++;
			} else {
				lastKeyTime = 0L;
				tapCount = 0;
			}
			if (tapCount == 4) {
				if (inEvent) {
					endBattle();
				} else {
					enterGameOver();
				}
			}
		}
		int key = Math.abs(keyCode);
		int gameAction = getGameAction(key);
		try {
			switch (screenMode) {
			// Sound prompt: confirm unmutes and starts the music, key 7 mutes; both go on to the
			// cover screen.
			case -1:
				if (gameAction == 8) {
					MidiPlayer.muted = false;
					music.play(0, 1);
					screenMode = 13;
					return;
				}
				if (key == 7) {
					MidiPlayer.muted = true;
					screenMode = 13;
				}
				return;
			case 2:
				if (!paused && isActionKey(key)) {
					menuCursor = 0;
					pauseGame();
					return;
				}
				if (paused) {
					handleSoftKey(key, gameAction);
					return;
				}
				switch (drawMode) {
				case 1:
					if (gameAction == 8) {
						nextAlly();
						return;
					}
					hero.handleInput(key, gameAction);
					return;
				case 3:
					if (scriptActive) {
						handleDialogKey(key, gameAction);
					}
					return;
				case 4:
					handleKeyAction(key, gameAction);
					return;
				default:
					return;
				}
			case 3:
				if (gameAction == 8) {
					switch (menuCursor) {
					case 0:
						if (hasSave) {
							screenMode = 9;
							return;
						}
						startFirstLevel();
						return;
					case 1:
						if (hasSave) {
							startLoad((byte) 4);
						}
						return;
					case 2:
						openMenu(false, (byte) 1);
						return;
					case 3:
						openMenu(false, (byte) 2);
						return;
					case 4:
						openMenu(false, (byte) 3);
						return;
					case 5:
						setInMenu(false);
						return;
					default:
						return;
					}
				}
				// Without a save, moving down from entry 0 jumps to 2 and moving up from 2 jumps
				// to 0, so the arrow keys step over the continue entry.
				switch (gameAction) {
				case 1:
					if (menuCursor > 0) {
						if (!hasSave && menuCursor == 2) {
							menuCursor = 0;
							return;
						}
						menuCursor--;
						return;
					}
					menuCursor = (byte) (mainMenuItems.length - 1);
					return;
				case 6:
					if (menuCursor < mainMenuItems.length - 1) {
						if (!hasSave && menuCursor == 0) {
							menuCursor = 2;
							return;
						}
						menuCursor++;
						return;
					}
					menuCursor = 0;
					return;
				default:
					return;
				}
			// Story text: a confirm after the frame has painted sets introDone, which paint then
			// uses to start the scene.
			case 4:
				if (paused) {
					paused = false;
					return;
				}
				if (textView != null) {
					textView.scroll(key);
				}
				if (gameAction == 8 && renderReady && !introDone) {
					introDone = true;
					clearRenderReady(true);
				}
				return;
			case 5:
				// Lost screen: confirm reloads the saved level, and key 7 starts over through the
				// main menu.
				if (!renderReady && introDone) {
					break;
				}
				introDone = true;
				if (gameAction == 8) {
					startLoad((byte) 4);
					return;
				}
				if (key == 7) {
					startNewGame();
				}
				return;
			case 6:
				if (gameAction == 8) {
					nextStoryStep();
				}
				return;
			case 7:
				if (key == 7) {
					screenMode = inMenuFlag ? (byte) 2 : (byte) 3;
					return;
				}
				if (gameAction == 8) {
					if (inMenuFlag) {
						startNewGame();
						return;
					}
					Main.instance.destroyApp(true);
				}
				return;
			case 8:
				handleMenuKey(key, gameAction);
				return;
			case 9:
				if (key == 7) {
					screenMode = 3;
					return;
				}
				if (gameAction == 8) {
					startFirstLevel();
				}
				return;
			case 11:
				screenMode = 3;
				return;
			case 12:
				// Ending pages: confirm turns to the next page, and after the last one starts a
				// new game.
				if (!renderReady && introDone) {
					return;
				}
				if (textView != null) {
					textView.scroll(key);
				}
				introDone = true;
				if (gameAction == 8) {
					if (storyStage >= storyStageCount - 1) {
						startNewGame();
						return;
					}
					storyStage++;
					buildTextMenu();
					textView.setStyle((byte) 3, 16777215, 255, 1);
					clearRenderReady(true);
				}
				return;
			case 13:
				screenMode = 3;
				return;
			default:
				return;
			}
			return;
		} catch (Exception ex) {
			ex.printStackTrace();
			return;
		}
	}

	protected final void keyReleased(int keyCode) {
		if (hero != null) {
			hero.resetIdle();
		}
	}

	/**
	 * Loading step called by run() while screenMode is 1; afterLoad then changes the screen.
	 */
	private void readPlan() throws Exception {
		switch (loadPhase) {
		case 0:
		case 6: {
			String record = readRecord("rms", "record");
			// A "record" value of "0", as written by saveProgress, means a save exists; sound
			// starts muted when its stored value is "1".
			hasSave = record != null && record.equals("0");
			String sound;
			MidiPlayer.muted = (sound = readRecord("sound", "close")) != null && sound.equals("1");
			String vibra;
			if ((vibra = readRecord("vibra", "close")) != null) {
				vibra.equals("1");
			}
			String ctrl;
			useAltControls = (ctrl = readRecord("ctrl", "value")) == null || !ctrl.equals("1");
			loadImages();
			coverImage = Image.createImage("/res/cover.png");
			break;
		}
		case 2:
			initLevel(false);
			saveProgress();
			break;
		case 4:
			loadSavedLevel();
			initLevel(true);
			break;
		case 5:
			coverImage = Image.createImage("/res/cover.png");
			break;
		default:
			break;
		}
		afterLoad();
	}

	/**
	 * Copies script scene into the queue and appends "-111", so nextEvent ends the scene with
	 * endBattle. sceneIndex stores scene + 1, which endBattle turns back into the script index.
	 */
	private void startScene(byte scene) {
		if (eventQueue == null) {
			eventQueue = new Vector();
		} else {
			eventQueue.removeAllElements();
		}
		loadScript(scene);
		int length = scriptData.length;
		for (int i = 0; i < length; i++) {
			eventQueue.addElement(scriptData[i]);
		}
		eventQueue.addElement("-111");
		sceneIndex = scene;
		sceneIndex++;
	}

	/**
	 * Phases 0 and 5 go to the main menu, 2 and 4 to the level's story, and 6 to the sound prompt
	 * with its music.
	 */
	private void afterLoad() {
		switch (loadPhase) {
		case 0:
		case 5:
			screenMode = 3;
			break;
		case 2:
			beginStory();
			return;
		case 3:
			return;
		case 4:
			beginStory();
			return;
		case 6:
			screenMode = -1;
			music = new MidiPlayer(new String[]{"/res/levelup.mid"});
			return;
		default:
			break;
		}
	}

	/**
	 * Loads the map, tiles and music for levelIndex, passes fromSave through to loadMap, queues
	 * the cut-scene with the same index, and centres the camera on that scene's starting cell.
	 */
	private void initLevel(boolean fromSave) throws Exception {
		eventBusy = false;
		if (map == null) {
			map = new TileMap(this);
		}
		map.release();
		map.loadLevelImages(levelIndex);
		map.loadTileSheet(this, new StringBuffer().append("/res/").append(levelMapNames[levelIndex]).append(".mpd").toString());
		map.loadMap(new StringBuffer().append("/res/").append(levelMapNames[levelIndex]).append(".bin").toString(),
				levelMapTypes[levelIndex], fromSave);
		map.setViewport(0, 0, 128, 128);
		if (music != null) {
			MidiPlayer.releaseAll();
			music = null;
		}
		// Music files are numbered from 1, so id 0 loads /res/1.mid.
		music = new MidiPlayer(new String[]{new StringBuffer().append("/res/")
				.append(levelMusicIds[levelIndex] + 1).append(".mid").toString()});
		busy = false;
		map.hideTiles = false;
		map.dimEdges = false;
		paused = false;
		startScene(levelIndex);
		switch (levelIndex) {
		case 0:
			map.centerCamera((byte) 6, (byte) 34, true);
			break;
		case 1:
			map.centerCamera((byte) 1, (byte) 27, true);
			break;
		case 4:
			map.centerCamera((byte) 8, (byte) 26, true);
			break;
		case 5:
			map.centerCamera((byte) 7, (byte) 25, true);
			break;
		case 6:
			map.centerCamera((byte) 0, (byte) 27, true);
			break;
		default:
			map.centerCamera((byte) 2, (byte) 6, true);
			break;
		}
		// Level 2 turns the first player unit to facing 1 before its scene starts.
		if (levelIndex == 2) {
			((Unit) map.pendingSprites.elementAt(0)).facing = 1;
		}
	}

	/**
	 * Reads the "plan" level index saved by saveProgress, or 0 if it is missing; on failure
	 * levelIndex is kept and the error printed.
	 */
	private void loadSavedLevel() {
		try {
			RecordStorage file = new RecordStorage();
			file.open("rms");
			levelIndex = (byte) RecordStorage.getInt("plan", 0);
			file.close();
			return;
		} catch (Exception ex) {
			ex.printStackTrace();
			return;
		}
	}

	private void loadImages() throws Exception {
		numbersImage = Image.createImage("/res/nums.png");
		deadSprite = new SpriteSheet("/res/dead.png", 15, 34);
		buttonSprite = new SpriteSheet("/res/button.png", 17, 14);
		shadowImage = Image.createImage("/res/shadow.png");
		lightAnim = new AnimatedSprite("/res/light.dat", "/res/light.png");
		magicAnim = new AnimatedSprite("/res/magic.dat", "/res/magic.png");
		fireAnim = new AnimatedSprite("/res/fire.dat", "/res/fire.png");
		diaoAnim = new AnimatedSprite("/res/diao.dat", "/res/diao.png");
		diaoAnim.setAnimation(0);
		pandaAnim = new AnimatedSprite("/res/panda.dat", "/res/panda.png");
		ratTipImage = Image.createImage("/res/rat_tip.png");
		arrowSprite = new SpriteSheet("/res/jiantou.png", 18, 18);
		sleepSprite = new SpriteSheet("/res/sleep.png", 17, 20);
		puzzleSprite = new SpriteSheet("/res/puzzle.png", 40, 40);
		trapSprite = new SpriteSheet("/res/trap.png", 22, 12);
		rectImage = Image.createImage("/res/rect.png");
		choiceImage = Image.createImage("/res/choice.png");
		pointImage = Image.createImage("/res/point1.png");
	}

	/**
	 * Moves the cursor one step only onto a cell that findStepCell finds and isBlocked lets
	 * through, then recentres the camera.
	 */
	private void moveCursor(byte dir) {
		byte[] cell;
		if ((cell = map.findStepCell(cursorX, cursorY, dir, false)) != null
				&& !map.isBlocked(cell[0], cell[1], false, true)) {
			cursorX = cell[0];
			cursorY = cell[1];
			map.centerCamera((byte) cursorX, (byte) cursorY, true);
		}
	}

	/**
	 * Move order for the move cursor. The cell must be in reach, pass isBlocked and carry no
	 * decoration. The hero's cell and screen position are saved for undo, and it walks the found
	 * path in state 2.
	 */
	private boolean tryAttackCell() {
		int r;
		if ((r = indexOfCell(reachableCells, (byte) cursorX, (byte) cursorY)) < 0) {
			return false;
		}
		if (!map.isBlocked(cursorX, cursorY, true, false) && map.decorations[cursorX][cursorY] == 0) {
			pathResult = findPathWithRetry(r, (byte) 7);
			if (pathResult != null) {
				savedCellX = (byte) hero.tileX;
				savedCellY = (byte) hero.tileY;
				savedHeroX = hero.screenX;
				savedHeroY = hero.screenY;
				hero.enterStage(false);
				hero.setPath(pathResult);
				gameState = 2;
				return true;
			}
			showText(Texts.cannotMoveMsg);
			return false;
		}
		showText(Texts.cannotMoveMsg);
		return false;
	}

	private void startFirstLevel() throws Exception {
		levelIndex = 0;
		startLoad((byte) 2);
	}

	/**
	 * Called for each repaint; sets the font and draws by screenMode, printing any exception so
	 * that a failing frame does not stop the loop.
	 */
	public final void paint(Graphics g) {
		g.setFont(TextRenderer.font);
		try {
			switch (screenMode) {
			case -2:
				paintCover(g);
				return;
			case -1:
				g.setColor(0);
				g.fillRect(0, 0, 128, 128);
				drawTextAligned(g, Texts.enableSoundPrompt, 0, 64 - fontHeight, (byte) 2, new int[]{
							0xffffff, 0x666666});
				drawOutlinedText(g, Texts.onLabel, 3, 128 - fontHeight, 0xffffff, 0x666666);
				drawOutlinedText(g, Texts.offLabel, 125 - TextRenderer.font.stringWidth(Texts.offLabel),
						128 - fontHeight, 0xffffff, 0x666666);
				return;
			case 0: {
				// Each logo stays logoDurations[i] + 1 frames, 81 for the first, roughly 3.2
				// seconds at 40 ms per frame. After the last logo, loading phase 6 starts.
				if (logoIndex >= logoImages.length) {
					logoImages = null;
					startLoad((byte) 6);
					break;
				}
				g.setColor(0xffffff);
				g.fillRect(0, 0, 128, 128);
				int x = (128 - logoImages[logoIndex].getWidth()) / 2;
				int y = (128 - logoImages[logoIndex].getHeight()) / 2;
				g.drawImage(logoImages[logoIndex], x, y, 0);
				if (logoTicks >= logoDurations[logoIndex]) {
					logoIndex++;
					logoTicks = 0;
					return;
				}
				logoTicks++;
				return;
			}
			case 1:
				paintTitle(g);
				return;
			case 2:
				paintFrame(g);
				return;
			case 3:
				paintMainMenu(g);
				return;
			case 4:
				g.setColor(0x0);
				g.fillRect(0, 0, 128, 128);
				if (textView != null) {
					textView.draw(g);
				}
				if (paused) {
					g.setColor(0xffffff);
					int barY = 128 - fontHeight >> 1;
					g.fillRect(0, barY, 128, fontHeight + 4);
					drawTextAligned(g, Texts.pauseLabel, 0, barY + 2, (byte) 2, new int[]{
								0xff0000, 0x000000});
				}
				// Starts the scene once the player has confirmed the text.
				if (isRenderReady() && introDone) {
					enterMenuGame();
				}
				paintButtons(g, "", null);
				return;
			case 5: {
				drawLetterbox(g, 40, true);
				if (isRenderReady()) {
					g.drawImage(ratTipImage, 14 + (100 - ratTipImage.getWidth()) / 2,
							36 + (20 - ratTipImage.getHeight()) / 2, 0);
					drawTextAligned(g, Texts.lostMsg, 0, 64 - fontHeight, (byte) 2, new int[]{
								0xffffff, 0x666666});
					drawTextAligned(g, Texts.restartPrompt, 0, 64, (byte) 2, new int[]{
								0xffffff, 0x666666});
					drawSoftKeys(g, "", "");
				}
				return;
			}
			case 6: {
				map.render(g);
				drawLetterbox(g, 40, true);
				int width = ratTipImage.getWidth();
				int height = ratTipImage.getHeight();
				int x = (128 - width) / 2;
				int y = (128 - height) / 2;
				g.drawImage(ratTipImage, x + bannerOffset, y, 0);
				drawTextAligned(g, Texts.winTitle, x, 64 - fontHeight, (byte) 2,
						new int[]{0xffffff, 0x0});
				drawTextAligned(g, Texts.winMsg, x, 64, (byte) 2,
						new int[]{0xffffff, 0x0});
				// The win banner slides left by 9 pixels per frame until it rests at 0.
				if (bannerOffset > 0) {
					bannerOffset -= 9;
				} else {
					bannerOffset = 0;
				}
				drawSoftKeys(g, "", null);
				return;
			}
			case 7: {
				if (!inMenuFlag) {
					g.drawImage(coverImage, 0, 0, 0);
				}
				g.setColor(0);
				g.fillRect(0, 0, 128, 128);
				drawTextAligned(g, Texts.quitPrompt, 0, 64 - fontHeight, (byte) 2, new int[]{
							0xffffff, 0x666666});
				drawSoftKeys(g, "", "");
				return;
			}
			case 8:
				paintMenu(g);
				return;
			case 9: {
				g.drawImage(coverImage, 0, 0, 0);
				g.setColor(0);
				g.fillRect(0, 0, 128, 128);
				drawTextAligned(g, Texts.deleteRecordMsg, 0, 64 - fontHeight, (byte) 2,
						new int[]{0xffffff, 0x666666});
				drawTextAligned(g, Texts.continuePrompt, 0, 64, (byte) 2,
						new int[]{0xffffff, 0x666666});
				drawSoftKeys(g, "", "");
				return;
			}
			case 11:
				screenMode = 3;
				return;
			case 12:
				if (isRenderReady()) {
					g.setColor(0);
					g.fillRect(0, 0, 128, 128);
					if (textView != null) {
						textView.draw(g);
					}
					drawSoftKeys(g, "", null);
				}
				return;
			case 13: {
				g.drawImage(coverImage, 0, 0, 0);
				if (!blinkOff) {
					drawTextAligned(g, Texts.pressAnyKeyMsg, 0, 128
							- TextRenderer.font.getHeight() - 3, (byte) 2, new int[]{
								0xffffff, 0x0});
				}
				// The prompt is hidden or shown each time blinkTicks reaches 8, which restarts the
				// count.
				if (blinkTicks >= 8) {
					blinkTicks = 0;
					blinkOff = !blinkOff;
				}
				blinkTicks++;
				return;
			}
			default:
				return;
			}
			return;
		} catch (Exception ex) {
			ex.printStackTrace();
			return;
		}
	}

	/**
	 * Pauses only in the game and story screens; the music is stopped and resumed later from the
	 * pause menu.
	 */
	private void pauseGame() {
		if (screenMode == 2 || screenMode == 4) {
			paused = true;
			try {
				if (music != null) {
					music.stopPlayer(0);
				}
				return;
			} catch (Exception ex) {
				ex.printStackTrace();
				return;
			}
		}
	}

	/**
	 * Sets the start positions for the pet animation of kind, which playAttackAnim then moves each
	 * frame.
	 */
	private void startPetAnimation(byte kind) {
		switch (kind) {
		case 0:
			animPosX = 120;
			animPosY = 1;
			animX = 64;
			break;
		case 1:
			pandaAnim.setAnimation(0);
			pandaAnim.loopCount = 1;
			animX = 64;
			animY = 69;
			break;
		case 2:
			animPosX = 64;
			animPosY = 0;
			animX = 14;
			break;
		default:
			break;
		}
		animStarting = true;
		firstFrame = true;
		animKind = kind;
		clearRenderReady(true);
	}

	/**
	 * Loads an image resource, printing the error and returning null on failure.
	 */
	public static Image loadImage(String fileName) {
		try {
			return Image.createImage(fileName);
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	/**
	 * Turns the hero toward the target and picks one of two presentations with a coin flip from a
	 * Random seeded by the current time. While the hero is visible, an even draw uses the special
	 * animation that state 8 starts; otherwise the attack starts at once. Damage comes from
	 * computeDamage either way.
	 */
	private void startCombat() {
		hero.facing = TileMap.getTurnDirection((byte) hero.tileX, (byte) hero.tileY,
				(byte) selectedTarget.tileX, (byte) selectedTarget.tileY);
		if (Math.abs(new Random(System.currentTimeMillis()).nextInt()) % 2 == 0 && hero.visible) {
			specialAttack = true;
			firstFrame = true;
			clearRenderReady(true);
		} else {
			hero.setTarget(false, selectedTarget, (byte) computeDamage(hero, selectedTarget));
		}
		gameState = 8;
	}

	/**
	 * Starts the death animation and routes it to state 19 for a player unit or state 20 for an
	 * enemy, restarting the tick count they wait on.
	 */
	private void finishUnit(Unit unit) throws Exception {
		unit.enterStage(false);
		unit.startDeath();
		gameState = map.pendingSprites.contains(unit) ? (byte) 19 : (byte) 20;
		selectedTarget = unit;
		stateTicks = 0;
	}

	/**
	 * Raises the level and switches paintFrame to the level-up fill (drawMode 6).
	 */
	private void enterBattleView(Unit unit) {
		drawMode = 6;
		unit.level++;
	}

	// 1: attack at once, 2: walk next to a target, 3: walk towards a target, -1: nothing to do
	private byte resolveAttack(Unit unit, Vector units) {
		// The first unit that attackDirection can use becomes target. If none works, target is
		// left on the last unit tried, and canAttackAny's path is used to walk closer without
		// attacking, since attackPending is false.
		try {
			map.centerCamera((byte) unit.tileX, (byte) unit.tileY, false);
			showReachable(unit, unit.speed);
			for (int i = 0; i < units.size(); i++) {
				Unit other;
				if ((other = (Unit) units.elementAt(i)) != unit) {
					byte result = attackDirection(unit, other);
					target = other;
					switch (result) {
					case 1:
						return 1;
					case 2:
						attackPending = true;
						return 2;
					default:
						break;
					}
				}
			}
			attackPending = false;
			if (canAttackAny(unit, units)) {
				return 3;
			}
			return -1;
		} catch (Exception ex) {
			ex.printStackTrace();
			return -1;
		}
	}

	private void resetBand() {
		bandHeight = 40;
	}

	/**
	 * Blackens a band-high strip at the top and bottom of the screen and sets map.dimEdges. Every
	 * call here passes reset, so bandHeight is zeroed first, the strips are drawn at full height,
	 * and the call returns true.
	 */
	private boolean drawLetterbox(Graphics screen, int band, boolean reset) {
		map.dimEdges = true;
		int h = band;
		int top = 128 - h;
		if (reset) {
			bandHeight = 0;
		}
		screen.setColor(0x0);
		screen.fillRect(0, 0, 128, h - bandHeight);
		screen.fillRect(0, top + bandHeight, 128, h - bandHeight);
		if (bandHeight > 0) {
			bandHeight -= 12;
			return false;
		}
		bandHeight = 0;
		return true;
	}

	/**
	 * Game loop. Each pass bumps TextRenderer.wobble, requests a repaint, runs readPlan while
	 * loading, and sleeps frameDelay, all while holding the canvas lock. Exceptions are printed
	 * and the loop goes on until running is cleared.
	 */
	public final void run() {
		while (running) {
			synchronized (this) {
				try {
					TextRenderer.wobble++;
					repaint();
					switch (screenMode) {
					case 1:
						readPlan();
						break;
					default:
						break;
					}
					Thread.sleep(frameDelay);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
	}

	/**
	 * Marks that a save exists, stores the level index under "plan", and asks each player unit to
	 * save its stats; failures are printed.
	 */
	private void saveProgress() {
		try {
			RecordStorage file = new RecordStorage();
			file.open("rms");
			file.put("record", "0");
			hasSave = true;
			file.put("plan",
					new StringBuffer().append("").append(levelIndex).toString());
			file.close();
			if (map != null) {
				for (int i = 0; i < map.pendingSprites.size(); i++) {
					((Unit) map.pendingSprites.elementAt(i)).saveStats();
				}
				return;
			}
			return;
		} catch (Exception ex) {
			ex.printStackTrace();
			return;
		}
	}

	private static void saveRecord(String fileName, String recordName, String value) {
		try {
			RecordStorage file = new RecordStorage();
			file.open(fileName);
			file.put(recordName, value);
			file.close();
			return;
		} catch (Exception ex) {
			ex.printStackTrace();
			return;
		}
	}

	/**
	 * Walks pathGrid from the centre to the cell at index of a size-wide reachableCells grid,
	 * using grid coordinates shifted by 1 for pathGrid's border. For size 7 and index 10, the
	 * start is (4, 4) and the end (10 % 7 + 1, 10 / 7 + 1) = (4, 2) in a 9-wide grid. Each step
	 * adds its map cell until that equals the goal's. The start cell is then removed, so the
	 * vector lists only the cells to walk. Returns null when findBestStep finds no step.
	 */
	private Vector tracePath(int index, byte size) {
		Vector visited = new Vector();
		Vector path = new Vector();
		byte width = size;
		byte startX = (byte) (size / 2 + 1);
		byte startY = (byte) (width / 2 + 1);
		byte endX = (byte) (index % width + 1);
		byte endY = (byte) (index / width + 1);
		byte gridWidth = (byte) (size + 2);
		path.addElement(pathGrid[startY * gridWidth + startX]);
		visited.addElement(new StringBuffer().append(startX).append("").append(startY).toString());
		byte x = startX;
		byte y = startY;
		byte[] goal = pathGrid[endY * gridWidth + endX];
		byte[] step;
		do {
			if ((step = findBestStep(x, y, endX, endY, gridWidth, visited)) == null) {
				return null;
			}
			path.addElement(new byte[]{step[0], step[1]});
			visited.addElement(new StringBuffer().append(step[2]).append("").append(step[3]).toString());
			x = step[2];
			y = step[3];
		} while (step[0] != goal[0] || step[1] != goal[1]);
		path.removeElementAt(0);
		return path;
	}

	/**
	 * Traces once and, if that fails, traces again with the first step of the failed attempt
	 * banned.
	 */
	private Vector findPathWithRetry(int index, byte size) {
		pathPending = true;
		Vector path;
		if ((path = tracePath(index, size)) == null) {
			useBypassRetry = true;
			path = tracePath(index, size);
		}
		return path;
	}

	/**
	 * Trap placement. The cell must be in reach, pass isBlocked and carry no decoration. The
	 * decoration takes hero.trapId, 10 mp are spent, and the turn passes to the next unit.
	 */
	private boolean placeTrap() {
		int r;
		if ((r = indexOfCell(reachableCells, (byte) cursorX, (byte) cursorY)) < 0) {
			return false;
		}
		if (!map.isBlocked(cursorX, cursorY, true, false)) {
			if (map.decorations[cursorX][cursorY] == 0) {
				map.decorations[cursorX][cursorY] = hero.trapId;
				showText(Texts.trapMadeMsg);
				hero.mp -= 10;
				nextAlly();
				return true;
			}
			showText(Texts.cannotTrapMsg);
			return false;
		}
		showText(Texts.cannotTrapMsg);
		return false;
	}

	/**
	 * Opens menu screen kind 1, 2 or 3. fromGame decides where key 7 returns, and text kinds get a
	 * centred paged box.
	 */
	private void openMenu(boolean fromGame, byte kind) {
		menuKind = kind;
		screenMode = 8;
		inMenuFlag = fromGame;
		optionCursor = 0;
		String[] lines = null;
		int height = TextRenderer.font.getHeight();
		switch (kind) {
		case 1:
			lines = Texts.introLines;
			break;
		case 3:
			lines = Texts.creditLines;
			break;
		default:
			break;
		}
		textView = null;
		if (lines != null) {
			textView = new PagedTextBox(lines, 10, 10, TextRenderer.screenWidth - 30,
					height, (TextRenderer.screenHeight - 30) / height,
					TextRenderer.font);
			textView.centerHorizontally();
			textView.centerVertically();
			if (kind == 3) {
				textView.setStyle((byte) 3, 16777215, -1, 0);
			}
		}
	}

	/**
	 * Changes the battle state and restarts the label slide-in from 24 pixels.
	 */
	private void enterMenuState(byte mode) {
		slideOffset = 24;
		gameState = mode;
		focusUnit = null;
	}

	public final void showNotify() {
	}

	/**
	 * Returns to the map and begins the player phase.
	 */
	private void returnToMap() {
		screenMode = 2;
		unitIndex = 0;
		holdTicks = 0;
		beginPhase((byte) 17);
	}

	/**
	 * Starts the queued cut-scene: battle frame, letterbox band, music, and the first command.
	 */
	private void finishBattle() {
		screenMode = 2;
		drawMode = 4;
		resetBand();
		inEvent = true;
		music.play(0, -1);
		try {
			nextEvent();
			return;
		} catch (Exception ex) {
			ex.printStackTrace();
			return;
		}
	}

	/**
	 * Clears introDone so that the story screen waits for a new confirm.
	 */
	private void beginStory() {
		introDone = false;
		enterStoryPlan();
		clearRenderReady(false);
	}

	/**
	 * Opens a cursor state, with kind as the new gameState, after building reach for the unit's
	 * speed; pendingMode remembers the menu to return to on cancel. The pet cursor needs a unit in
	 * reach. Enemies are scanned first, and with petId 2 a player unit other than the hero, found
	 * later, takes the cursor instead.
	 */
	private void setPendingAction(Unit unit, byte kind) {
		showReachable(unit, unit.speed);
		if (kind == -3) {
			int found = 0;
			for (int i = 0; i < map.activeSprites.size(); i++) {
				Unit possi = (Unit) map.activeSprites.elementAt(i);
				if (indexOfCell(reachableCells, (byte) possi.tileX, (byte) possi.tileY) < 0) {
					continue;
				}
				found = 1;
				cursorX = possi.tileX;
				cursorY = possi.tileY;
				focusUnit = possi;
				break;
			}
			if (hero.petId == 2) {
				for (int j = 0; j < map.pendingSprites.size(); j++) {
					Unit possi;
					if ((possi = (Unit) map.pendingSprites.elementAt(j)) == hero
							|| indexOfCell(reachableCells, (byte) possi.tileX, (byte) possi.tileY) < 0) {
						continue;
					}
					cursorX = possi.tileX;
					cursorY = possi.tileY;
					focusUnit = possi;
					found = 1;
					break;
				}
			}
			if (found == 0) {
				showText(Texts.noEnemyMsg);
				return;
			}
		}
		pendingMode = gameState;
		gameState = kind;
	}

	/**
	 * drawMode 14 makes the next game frame call finishBattle, which starts the cut-scene.
	 */
	private void enterMenuGame() {
		screenMode = 2;
		drawMode = 14;
		clearRenderReady(false);
	}

	/**
	 * Switches to the loading screen; run() then calls readPlan with this phase on its next pass.
	 * The cover is dropped until a phase reloads it.
	 */
	private void startLoad(byte mode) throws Exception {
		if (music != null) {
			music.stopPlayer(0);
		}
		screenMode = 1;
		loadPhase = mode;
		coverImage = null;
		transitionTime = 150;
	}

	/**
	 * Enemy phase step. It takes the next unit from activeSprites by unitIndex, or starts the
	 * player banner once the list is exhausted. A stunned unit loses its turn to the sleep icon of
	 * state 24; any other unit decides in state 9.
	 */
	private void startNextPhase() {
		if (actor != null) {
			actor.inStage = false;
		}
		if (unitIndex >= map.activeSprites.size()) {
			beginPhase((byte) 17);
			return;
		}
		actor = (Unit) map.activeSprites.elementAt(unitIndex);
		actor.enterStage(false);
		focusUnit = null;
		if (actor.stunned) {
			target = null;
			gameState = 24;
			actor.stunned = false;
			sleepTicks = 0;
		} else {
			gameState = 9;
		}
		unitIndex++;
	}

	private void toggleSound() {
		if (MidiPlayer.muted && music != null) {
			music.stopPlayer(0);
		}
	}

	private static void toggleMuted() {
		try {
			MidiPlayer.muted = !MidiPlayer.muted;
			return;
		} catch (Exception ex) {
			ex.printStackTrace();
			return;
		}
	}

	/**
	 * Player phase step. It takes the next unit from pendingSprites by unitIndex, or starts the
	 * enemy banner once all have moved. A sleeping unit acts on its own in state 21; any other
	 * unit gets the command menu.
	 */
	private void nextAlly() {
		if (hero != null) {
			hero.inStage = false;
		}
		if (unitIndex >= map.pendingSprites.size()) {
			beginPhase((byte) 18);
			return;
		}
		hero = (Unit) map.pendingSprites.elementAt(unitIndex);
		hero.enterStage(false);
		if (hero.sleeping) {
			focusUnit = null;
			gameState = 21;
		} else {
			enterMenuState((byte) 0);
		}
		unitIndex++;
		focusUnit = null;
	}

	// Takes the next command from the cut-scene queue and consumes its arguments
	private void nextEvent() throws Exception {
		// Returns without consuming anything while the camera scrolls, when the queue is empty, or
		// while another call is running; paintEvent calls again on later frames.
		if (map.scrolling) {
			return;
		}
		if (eventQueue.size() <= 0) {
			return;
		}
		if (eventBusy) {
			return;
		}
		eventBusy = true;
		drawMode = 4;
		byte code = Byte.parseByte((String) eventQueue.elementAt(0));
		eventCode = code;
		eventQueue.removeElementAt(0);
		switch (code) {
		case -111:
			endBattle();
			eventBusy = false;
			return;
		// Slides the listed units; the first becomes hero, which paintEvent waits on.
		case -110: {
			byte[] ids = (byte[]) eventQueue.elementAt(0);
			hero.inStage = false;
			for (int i = 0; i < ids.length; i++) {
				Unit unit = map.findSpriteById(ids[i]);
				if (i == 0) {
					hero = unit;
				}
				unit.startSlide((byte) 15);
			}
			eventQueue.removeElementAt(0);
			focusHero();
			break;
		}
		case -109: {
			byte[] ids = (byte[]) eventQueue.elementAt(0);
			eventQueue.removeElementAt(0);
			byte[] facings = (byte[]) eventQueue.elementAt(0);
			for (int i = 0; i < ids.length; i++) {
				Unit unit = map.findSpriteById(ids[i]);
				unit.facing = facings[i];
				// Sprites of kind -9 also get a pose for facings 1 to 3.
				if (unit.kind == -9) {
					switch (facings[i]) {
					case 1:
						unit.pose = 0;
						break;
					case 2:
						unit.pose = 6;
						break;
					case 3:
						unit.pose = 7;
						break;
					default:
						break;
					}
				}
			}
			eventQueue.removeElementAt(0);
			if (hero != null) {
				hero.inStage = false;
			}
			try {
				byte id = Byte.parseByte((String) eventQueue.elementAt(0));
				hero = map.findSpriteById(id);
				hero.enterStage(false);
			} catch (Exception ex) {
				hero = null;
			}
			eventQueue.removeElementAt(0);
			focusHero();
			break;
		}
		case -108: {
			String[] lines = (String[]) eventQueue.elementAt(0);
			eventQueue.removeElementAt(0);
			startDialog(lines);
			break;
		}
		case -107:
		case -103: {
			byte[] ids = (byte[]) eventQueue.elementAt(0);
			eventQueue.removeElementAt(0);
			byte[][] positions = null;
			if (code == -107) {
				positions = (byte[][]) eventQueue.elementAt(0);
				eventQueue.removeElementAt(0);
			}
			for (int i = 0; i < ids.length; i++) {
				Unit unit = map.findSpriteById(ids[i]);
				if (code == -107) {
					unit.placeAt(positions[i][0], positions[i][1]);
				} else {
					unit.startVanish();
				}
			}
			try {
				byte id = Byte.parseByte((String) eventQueue.elementAt(0));
				hero = map.findSpriteById(id);
				hero.enterStage(true);
			} catch (Exception ex) {
				hero = null;
			}
			eventQueue.removeElementAt(0);
			break;
		}
		case -106:
			focusHero();
			eventText = (String) eventQueue.elementAt(0);
			eventQueue.removeElementAt(0);
			break;
		case -105: {
			byte[] cam = (byte[]) eventQueue.elementAt(0);
			// Converts cells to pixels: columns are tileWidth apart, odd rows shift half a tile
			// right, and rows are tileHeight / 2 apart. The step sign follows the column and row
			// comparison, so {6, 34, 6, 20} leaves x still and steps y by +4 each frame.
			scrollX = cam[0] * map.tileWidth;
			if (cam[1] % 2 != 0) {
				scrollX += map.tileWidth / 2;
			}
			scrollY = cam[1] * map.tileHeight / 2;
			scrollTargetX = cam[2] * map.tileWidth;
			if (cam[3] % 2 != 0) {
				scrollTargetX += map.tileWidth / 2;
			}
			scrollTargetY = cam[3] * map.tileHeight / 2;
			cameraStepX = (byte) (cam[0] == cam[2] ? 0 : cam[0] > cam[2] ? 4 : -4);
			cameraStepY = (byte) (cam[1] == cam[3] ? 0 : cam[1] > cam[3] ? 4 : -4);
			eventQueue.removeElementAt(0);
			break;
		}
		case -104:
			// -104 waits the given number of frames through paintEvent's countdown.
			eventTimer = Byte.parseByte((String) eventQueue.elementAt(0));
			eventQueue.removeElementAt(0);
			break;
		case -102:
			map.findSpriteById((byte) -9).pose = 2;
			holdTicks = 0;
			break;
		case -101:
			map.findSpriteById((byte) -9).pose = 4;
			holdTicks = 0;
			break;
		case -100:
			map.findSpriteById((byte) -9).pose = 1;
			break;
		case -99:
			map.findSpriteById((byte) -9).pose = 0;
			break;
		// Summons the listed units, keeps the last one as hero, and starts a 20-frame wait that
		// paintEvent counts down twice per frame.
		case -98: {
			Unit unit = null;
			byte[] ids = (byte[]) eventQueue.elementAt(0);
			waitIds = ids;
			eventQueue.removeElementAt(0);
			for (int i = 0; i < ids.length; i++) {
				(unit = map.findSpriteById(ids[i])).startSummon();
			}
			if (hero != null) {
				hero.inStage = false;
			}
			hero = unit;
			hero.enterStage(true);
			eventTimer = 20;
			break;
		}
		case -97: {
			Unit unit = null;
			byte[] ids = (byte[]) eventQueue.elementAt(0);
			waitIds = ids;
			eventQueue.removeElementAt(0);
			for (int i = 0; i < ids.length; i++) {
				(unit = map.findSpriteById(ids[i])).marked = true;
			}
			if (hero != null) {
				hero.inStage = false;
			}
			hero = unit;
			hero.enterStage(true);
			eventTimer = 13;
			break;
		}
		// Cursor commands show a reach of 9 around hero and put the cursor on the given cell;
		// paintEvent only draws it.
		case -2:
		case 6:
		case 7: {
			byte[] cell = (byte[]) eventQueue.elementAt(0);
			showReachable(hero, (byte) 9);
			cursorX = cell[0];
			cursorY = cell[1];
			focusHero();
			eventQueue.removeElementAt(0);
			break;
		}
		case 0:
		case 4: {
			byte id = Byte.parseByte((String) eventQueue.elementAt(0));
			hero.inStage = false;
			hero = map.findSpriteById(id);
			hero.enterStage(false);
			focusHero();
			slideOffset = 14;
			eventQueue.removeElementAt(0);
			break;
		}
		// Each listed unit walks a path from findPath to its cell. A flag of 1 makes that unit
		// hero, which paintEvent waits on; with no flag set, the last unit listed becomes hero.
		case 2: {
			byte count = Byte.parseByte((String) eventQueue.elementAt(0));
			eventQueue.removeElementAt(0);
			int found = 0;
			Unit unit = null;
			for (int i = 0; i < count; i++) {
				byte id = Byte.parseByte((String) eventQueue.elementAt(0));
				eventQueue.removeElementAt(0);
				byte[] move = (byte[]) eventQueue.elementAt(0);
				unit = map.findSpriteById(id);
				focusHero();
				if (move[2] == 1) {
					found = 1;
					hero = unit;
					unit.enterStage(false);
				} else {
					unit.inStage = false;
				}
				unit.setPath(findPath(unit, move[0], move[1]));
				eventQueue.removeElementAt(0);
			}
			if (found == 0) {
				hero = unit;
			}
			focusUnit = null;
			break;
		}
		// Scripted strikes passing 20 to setTarget. The first attacker becomes hero and its enemy
		// becomes target, both of which paintEvent waits on.
		case 8: {
			byte[] ids = (byte[]) eventQueue.elementAt(0);
			eventQueue.removeElementAt(0);
			byte[] targets = (byte[]) eventQueue.elementAt(0);
			for (int i = 0; i < ids.length; i++) {
				Unit unit = map.findSpriteById(ids[i]);
				Unit enemy = null;
				if (targets != null) {
					enemy = map.findSpriteById(targets[i]);
				}
				if (i == 0) {
					if (hero != null) {
						hero.inStage = false;
					}
					hero = unit;
					hero.enterStage(false);
					target = enemy;
				}
				unit.setTarget(false, enemy, (byte) 20);
				if (enemy != null) {
					unit.facing = TileMap.getTurnDirection((byte) unit.tileX, (byte) unit.tileY,
							(byte) enemy.tileX, (byte) enemy.tileY);
				}
			}
			focusHero();
			eventQueue.removeElementAt(0);
			break;
		}
		// Pet attack inside a scene: an attacker id followed by a target id, played through
		// paintEvent's state 14.
		case 14: {
			resetBand();
			clearRenderReady(true);
			byte id = Byte.parseByte((String) eventQueue.elementAt(0));
			eventQueue.removeElementAt(0);
			hero.inStage = false;
			hero = map.findSpriteById(id);
			byte targetId = Byte.parseByte((String) eventQueue.elementAt(0));
			target = map.findSpriteById(targetId);
			target.enterStage(false);
			hero.startFlee();
			startPetAnimation(hero.petId);
			focusHero();
			eventQueue.removeElementAt(0);
			break;
		}
		// Springs a trap on the given unit with attackType 1, which ends once the unit is no
		// longer sick.
		case 15: {
			resetBand();
			clearRenderReady(true);
			byte id = Byte.parseByte((String) eventQueue.elementAt(0));
			hero.inStage = false;
			hero = map.findSpriteById(id);
			hero.enterStage(false);
			firstFrame = true;
			attackType = 1;
			eventQueue.removeElementAt(0);
			break;
		}
		case 16: {
			byte id = Byte.parseByte((String) eventQueue.elementAt(0));
			hero.inStage = false;
			hero = map.findSpriteById(id);
			hero.enterStage(false);
			hero.startDeath();
			eventQueue.removeElementAt(0);
			break;
		}
		// 17 and 18 start the player or enemy phase from within a scene.
		case 17:
		case 18:
			focusHero();
			beginPhase(eventCode);
			break;
		default:
			break;
		}
		eventBusy = false;
		eventCode = code;
		// Restarts the per-command counter that paintEvent's death wait reads.
		stateTicks = 0;
	}
}
