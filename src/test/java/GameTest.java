/*
 * Starts the game once in MicroEmulator's headless runner and then drives it only by calling
 * keyPressed and keyReleased on the canvas and by writing the game's static fields, checking those
 * statics afterwards. All tests share that one running game, so NAME_ASCENDING order matters: each
 * test starts where the one before it stopped, for example b2 needs the level b1 loaded and z9
 * needs the menu. waitFor polls the state, press times key events against the frame clock, and
 * select walks a menu cursor. objectCell and groundCell find map nodes, and stepInto places the
 * leader beside one of them and steps into it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.Headless;

/**
 * Runs the game once, headless in MicroEmulator, and plays it through key presses in method
 * order: the menus first, then a game, and the exit question last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {

	/**
	 * Passed straight to keyPressed; keypad digits are sent elsewhere as the chars '2', '4', '5'
	 * and '6'.
	 */
	static final int UP = -59, DOWN = -60, LEFT = -61, RIGHT = -62, FIRE = -26, SOFT_LEFT = -1, SOFT_RIGHT = -4;
	/** The key that steps toward each neighbour: -x-y, +x-y, +x+y, -x+y. */
	static final int[][] STEPS = { { LEFT, 3, 3 }, { UP, -3, 3 }, { RIGHT, -3, -3 }, { DOWN, 3, -3 } };

	@BeforeClass
	public static void startGame() throws Exception {
		// The system class loader lets the GameCanvas and MapScene statics read here belong to the
		// classes the emulator runs; the wait gives the first load up to 20 s.
		Headless.main(new String[] { "--appclassloader", "system", "--device", "game/device.xml", "--propertiesjad", "target/game.jad", "MM" });
		waitFor(22, 20000);
	}

	/**
	 * Polls every 20 ms until GameCanvas.state equals state, failing with the current state, the
	 * wanted state and lastError once the deadline passes. The extra 200 ms lets the new state run
	 * a few frames before keys arrive.
	 */
	static void waitFor(int state, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (GameCanvas.state != state) {
			assertTrue("state " + GameCanvas.state + " instead of " + state + " " + GameCanvas.lastError, System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
		Thread.sleep(200);
	}

	/** Keys go in between two frames, as a frame clears the keys it has read. */
	static void press(int key) throws Exception {
		betweenFrames();
		// The key is held about 90 ms so that at least one frame reads it as pressed.
		GameCanvas.instance.keyPressed(key);
		Thread.sleep(90);
		betweenFrames();
		GameCanvas.instance.keyReleased(key);
		// Gives the game time to act on the key before the caller asserts.
		Thread.sleep(250);
	}

	/**
	 * Polls every 2 ms until 25 to 55 ms have passed since GameCanvas.frameStart. It gives up
	 * silently after 50 tries. t starts at 0, so it always sleeps at least once; a frame that
	 * began 10 ms earlier costs about eight polls.
	 */
	static void betweenFrames() throws Exception {
		long t = 0;
		for (int i = 0; i < 50 && (t < 25 || t > 55); i++) {
			Thread.sleep(2);
			t = System.currentTimeMillis() - GameCanvas.frameStart;
		}
	}

	static void select(int menuId) throws Exception {
		select(GameCanvas.menuItemIds, menuId);
	}

	/**
	 * Presses DOWN until menu[menuCursor] is menuId, then FIRE, so menu must be the id list
	 * currently shown and the item must be at most six steps down.
	 */
	static void select(int[] menu, int menuId) throws Exception {
		for (int i = 0; menu[GameCanvas.menuCursor] != menuId; i++) {
			assertTrue("no menu item " + menuId + " in state " + GameCanvas.state, i < 6);
			press(DOWN);
		}
		press(FIRE);
	}

	/**
	 * Sets the level and progress directly and re-enters state 1, the state c1 shows between a
	 * level exit and the next level; state 2 means the map is playing.
	 */
	static void playLevel(int level) throws Exception {
		MapScene.currentLevel = level;
		GameCanvas.progress = 0;
		GameCanvas.instance.setState(1);
		waitFor(2, 20000);
		Thread.sleep(300);
	}

	/**
	 * Byte offset+2 of each object record is its type. Because n-- counts down, this returns the
	 * n-th match from zero: n = 1 skips the first object of that type.
	 */
	static int objectIndex(int type, int n) {
		for (int i = 0; i < MapScene.objectCount; i++) {
			if (MapScene.objectData[MapScene.objectOffsets[i] + 2] == type && n-- == 0) {
				return i;
			}
		}
		throw new AssertionError("no object of type " + type);
	}

	/** The cell of the n-th object of a type in the current level, packed as x << 16 | y. */
	static int objectCell(int type, int n) {
		int offset = MapScene.objectOffsets[objectIndex(type, n)];
		// x and y are big-endian 16-bit values at offset+6 and offset+8; callers unpack them with
		// >> 16 and & 0xFFFF.
		return (MapScene.readUInt16BE(MapScene.objectData, offset + 6) << 16) + MapScene.readUInt16BE(MapScene.objectData, offset + 8);
	}

	/** Puts the leader on a free floor node next to the cell and steps into it. */
	static void stepInto(int cell) throws Exception {
		// The neighbours are tried in STEPS order and the first with flag 0 is used. setTile moves
		// the leader there at once; the 1200 ms wait lets the game settle before the step.
		for (int[] step : STEPS) {
			int x = (cell >> 16) + step[1];
			int y = (cell & 0xFFFF) + step[2];
			if (MapScene.getCellFlag(x, y) == 0) {
				Sprite.player.setTile(x, y);
				Thread.sleep(1200);
				press(step[0]);
				return;
			}
		}
		throw new AssertionError("no way into " + cell);
	}

	/** The first node of a ground value that has a free floor node beside it. */
	static int groundCell(int value) {
		// Walks the node lattice: row k has y = 3k + 2, and odd rows shift x by 3. For example, k
		// = 1 and i = 0 give node 5,5. The +3,+3 check matches the first STEPS row, so stepInto
		// always enters from there.
		for (int k = 0; k < MapScene.cellRows * 2; k++) {
			for (int i = 0; i < MapScene.cellsPerRow; i++) {
				int x = 6 * i + 2 + 3 * (k % 2), y = 3 * k + 2;
				if (MapScene.getCellFlag(x, y) == value && MapScene.getCellFlag(x + 3, y + 3) == 0) {
					return (x << 16) + y;
				}
			}
		}
		throw new AssertionError("no ground " + value);
	}

	static int health() {
		return Sprite.player.health;
	}

	@Test
	public void a1_startShowsIntroThenSoundQuestionThenMenu() throws Exception {
		betweenFrames();
		// Re-entering state 0 between frames, with the logo image dropped, replays the start-up
		// sequence that startGame already waited through.
		GameCanvas.instance.setState(0);
		GameCanvas.logoImage = null;
		waitFor(22, 20000);
		assertNotNull(GameCanvas.images[15]);
		assertNotNull(GameCanvas.titleSprite);
		press(SOFT_RIGHT);
		assertEquals(21, GameCanvas.state);
		press(SOFT_LEFT);
		assertEquals(8, GameCanvas.state);
		assertTrue(GameCanvas.musicOn);
		assertNotNull(GameCanvas.images[17]);
		assertEquals("", GameCanvas.lastError);
	}

	@Test
	public void a2_menuCursorWrapsAndStepsOverContinueWithoutSave() throws Exception {
		assertTrue(GameCanvas.noSavedGame);
		assertEquals(0, GameCanvas.menuCursor);
		// With no saved game, DOWN skips item 1 and goes from 0 to 2; LEFT from 0 wraps to the
		// last item, 5.
		press(DOWN);
		assertEquals(2, GameCanvas.menuCursor);
		press('2');
		assertEquals(0, GameCanvas.menuCursor);
		press(LEFT);
		assertEquals(5, GameCanvas.menuCursor);
		press('6');
		assertEquals(0, GameCanvas.menuCursor);
	}

	@Test
	public void a3_soundItemTogglesSound() throws Exception {
		select(21);
		assertFalse(GameCanvas.musicOn);
		press(SOFT_RIGHT);
		assertTrue(GameCanvas.musicOn);
		assertEquals(8, GameCanvas.state);
		Thread.sleep(600);
		// Each tryPlaySound(3) closes the player that players[3] held before it: first the
		// prefetched one, then the one it started.
		Player prefetched = GameCanvas.players[3];
		GameCanvas.tryPlaySound(3);
		assertEquals(Player.CLOSED, prefetched.getState());
		Player playing = GameCanvas.players[3];
		Thread.sleep(600);
		GameCanvas.tryPlaySound(3);
		assertEquals(Player.CLOSED, playing.getState());
	}

	@Test
	public void a4_helpPagesScrollSwitchInputModeAndGoBack() throws Exception {
		select(22);
		assertEquals(6, GameCanvas.state);
		// Two DOWN presses return the scroll from 1 to 0, and UP from 0 wraps to 1, so the help
		// has two positions.
		press(DOWN);
		assertEquals(1, GameCanvas.menuScroll);
		press(DOWN);
		assertEquals(0, GameCanvas.menuScroll);
		press(UP);
		assertEquals(1, GameCanvas.menuScroll);
		press(RIGHT);
		assertEquals(1, GameCanvas.inputMode);
		press(LEFT);
		assertEquals(0, GameCanvas.inputMode);
		press(SOFT_RIGHT);
		assertEquals(8, GameCanvas.state);
	}

	@Test
	public void a5_aboutScrollsCreditsWithTheVersion() throws Exception {
		select(17);
		assertEquals(7, GameCanvas.state);
		assertTrue(MapScene.texts[3].indexOf("|VERSION 1.0.0|") > 0);
		press(SOFT_RIGHT);
		assertEquals(8, GameCanvas.state);
	}

	@Test
	public void a6_hiddenCanvasPausesAndResumes() throws Exception {
		int cursor = GameCanvas.menuCursor;
		// While hidden, key presses must not move the cursor; after showNotify they must.
		GameCanvas.instance.hideNotify();
		press(DOWN);
		assertEquals(cursor, GameCanvas.menuCursor);
		GameCanvas.instance.showNotify();
		press(DOWN);
		assertTrue(GameCanvas.menuCursor != cursor);
		assertEquals("", GameCanvas.lastError);
	}

	@Test
	public void b1_newGameTellsTheStoryAndLoadsLevelZero() throws Exception {
		select(14);
		assertEquals(12, GameCanvas.state);
		// Leaving the story screen loads level 0 with six hearts and a follower in slot 1 of the
		// party.
		press(SOFT_RIGHT);
		waitFor(2, 20000);
		assertEquals(0, MapScene.currentLevel);
		assertEquals(Sprite.player, MapScene.focusSprite);
		assertEquals(6, health());
		assertNotNull(Sprite.party.member(1));
		assertEquals("", GameCanvas.lastError);
	}

	@Test
	public void b2_arrowsStepDiagonallyInBothModesAndWallsBlock() throws Exception {
		Sprite leader = Sprite.player;
		Sprite follower = leader.member(1);
		int x = leader.cellX, y = leader.cellY;
		press(RIGHT);
		assertEquals(x + 3, leader.cellX);
		assertEquals(y + 3, leader.cellY);
		// After one step the follower stands on the leader's old node.
		assertEquals(x, follower.cellX);
		assertEquals(y, follower.cellY);
		press('4');
		assertEquals(x, leader.cellX);
		assertEquals(y, leader.cellY);
		// In input mode 1, DOWN makes the same +3,+3 step that RIGHT makes in mode 0; the mode is
		// reset at once so later tests use mode 0.
		GameCanvas.inputMode = 1;
		press(DOWN);
		GameCanvas.inputMode = 0;
		assertEquals(x + 3, leader.cellX);
		assertEquals(y + 3, leader.cellY);
		// Nine UP presses are enough to reach a wall; the leader ends facing 8, and the node in
		// that direction has a small-group flag.
		for (int i = 0; i < 9; i++) {
			press(UP);
		}
		assertEquals(8, leader.direction);
		int wall = MapScene.offsetCellCoords(leader.cellX, leader.cellY, 8);
		assertTrue(MapScene.isSmallGroupId(MapScene.getCellFlag(wall >> 16, wall & 0xFFFF)));
	}

	@Test
	public void b3_facedTalkerShowsRingAndTalksInTurns() throws Exception {
		stepInto(objectCell(Sprite.TALKER, 0));
		assertTrue(GameCanvas.showRing);
		press('5');
		assertEquals(2, GameCanvas.dialogType);
		assertEquals(3, GameCanvas.dialogKind);
		// Loops are bounded so that a stuck dialog fails an assertion instead of hanging the run.
		for (int i = 0; i < 20 && GameCanvas.dialogKind == 3; i++) {
			press('5');
		}
		assertEquals(0, GameCanvas.dialogKind);
		for (int i = 0; i < 40 && GameCanvas.dialogType == 2; i++) {
			press('5');
		}
		assertEquals(-1, GameCanvas.dialogType);
		assertFalse(GameCanvas.skipUpdate);
	}

	@Test
	public void b4_signShowsItsHintAndItemsAreTakenForGood() throws Exception {
		stepInto(objectCell(Sprite.SIGN, 0));
		assertTrue(GameCanvas.textVisible);
		assertEquals(MapScene.levelTexts[1], GameCanvas.hintText);
		int hearts = health();
		// Item 1 adds two hearts, and item 2 (the lamp) fills equip slot 1 with value 1.
		stepInto(objectCell(Sprite.ITEM, 1));
		assertEquals(hearts + 2, health());
		int lamp = objectCell(Sprite.ITEM, 2);
		stepInto(lamp);
		assertEquals(1, Sprite.equipSlot);
		assertEquals(1, Sprite.equipValue);
		press(RIGHT);
		// After one step away, no ITEM sprite remains at the lamp's x, so a taken item does not
		// come back.
		for (int i = 0; i < MapScene.spriteActiveCount; i++) {
			assertFalse(MapScene.sprites[i].type == Sprite.ITEM && MapScene.sprites[i].cellX == lamp >> 16);
		}
	}

	@Test
	public void b5_hazardAndPitCostHeartsAndNoHeartsEndsTheGame() throws Exception {
		int hearts = health();
		// Sprite.packedPos, read before any damage, is the node the leader is expected to return
		// to after the pit.
		int start = Sprite.packedPos;
		stepInto(objectCell(Sprite.HAZARD, 0));
		assertEquals(hearts - 2, health());
		// Ground value 9 passes through state 16 and costs one more heart, three in all with the
		// hazard.
		stepInto(groundCell(9));
		waitFor(16, 2000);
		waitFor(2, 5000);
		assertEquals(hearts - 3, health());
		assertEquals(start, (Sprite.player.cellX << 16) + Sprite.player.cellY);
		// With two hearts the hazard's two-heart hit reaches state 4, where SOFT_LEFT replays the
		// level with six hearts and SOFT_RIGHT returns to the menu.
		Sprite.player.health = 2;
		stepInto(objectCell(Sprite.HAZARD, 0));
		waitFor(4, 5000);
		press(SOFT_LEFT);
		waitFor(2, 20000);
		assertEquals(6, health());
		Sprite.player.health = 1;
		stepInto(objectCell(Sprite.HAZARD, 0));
		waitFor(4, 5000);
		press(SOFT_RIGHT);
		assertEquals(8, GameCanvas.state);
	}

	@Test
	public void b6_savePointSavesAndContinueRestoresParty() throws Exception {
		select(14);
		press(SOFT_RIGHT);
		waitFor(2, 20000);
		stepInto(objectCell(Sprite.ITEM, 0));
		stepInto(objectCell(Sprite.SAVE_POINT, 0));
		assertEquals(MapScene.texts[0], GameCanvas.hintText);
		assertFalse(GameCanvas.noSavedGame);
		// The save point writes exactly one record to the "MM" store and clears noSavedGame.
		assertEquals(1, RecordStore.openRecordStore("MM", false).getNumRecords());
		Sprite follower = Sprite.player.member(1);
		int leaderCell = (Sprite.player.cellX << 16) + Sprite.player.cellY, followerCell = (follower.cellX << 16) + follower.cellY;
		byte facing = Sprite.player.direction;
		press(SOFT_RIGHT);
		select(GameCanvas.pauseMenuIds, 13);
		assertEquals(8, GameCanvas.state);
		select(14);
		// Once a save exists, New Game first asks in state 20; SOFT_LEFT backs out.
		assertEquals(20, GameCanvas.state);
		press(SOFT_LEFT);
		assertEquals(8, GameCanvas.state);
		// Energy is zeroed so that the later check for 5 shows Continue restored it from the
		// record.
		Sprite.energy = 0;
		select(15);
		waitFor(2, 20000);
		follower = Sprite.player.member(1);
		assertEquals(leaderCell, (Sprite.player.cellX << 16) + Sprite.player.cellY);
		assertEquals(followerCell, (follower.cellX << 16) + follower.cellY);
		assertEquals(facing, Sprite.player.direction);
		assertEquals(5, Sprite.energy);
		assertEquals(0, MapScene.objectData[MapScene.objectOffsets[objectIndex(Sprite.ITEM, 0)] + 4] & 8);
	}

	@Test
	public void b7_pauseMenuResumesTogglesSoundShowsHelpAndAsksBeforeQuitting() throws Exception {
		press(SOFT_RIGHT);
		assertEquals(15, GameCanvas.state);
		select(GameCanvas.pauseMenuIds, 26);
		assertEquals(2, GameCanvas.state);
		// Hiding and showing the canvas during play leaves the game in the pause menu, state 15.
		GameCanvas.instance.hideNotify();
		GameCanvas.instance.showNotify();
		assertEquals(15, GameCanvas.state);
		boolean sound = GameCanvas.musicOn;
		select(GameCanvas.pauseMenuIds, 21);
		assertEquals(!sound, GameCanvas.musicOn);
		select(GameCanvas.pauseMenuIds, 22);
		assertEquals(6, GameCanvas.state);
		press(SOFT_RIGHT);
		assertEquals(15, GameCanvas.state);
		select(GameCanvas.pauseMenuIds, 18);
		assertEquals(19, GameCanvas.state);
		press(SOFT_LEFT);
		assertEquals(15, GameCanvas.state);
		select(GameCanvas.pauseMenuIds, 26);
		assertEquals(2, GameCanvas.state);
	}

	@Test
	public void b8_helpPointAsksOverTheMap() throws Exception {
		stepInto(objectCell(Sprite.HELP_POINT, 0));
		// A help point opens state 25: SOFT_RIGHT returns to the map, and SOFT_LEFT opens the
		// help, which closes back into the pause menu.
		assertEquals(25, GameCanvas.state);
		press(SOFT_RIGHT);
		assertEquals(2, GameCanvas.state);
		stepInto(objectCell(Sprite.HELP_POINT, 0));
		press(SOFT_LEFT);
		assertEquals(6, GameCanvas.state);
		press(SOFT_RIGHT);
		select(GameCanvas.pauseMenuIds, 26);
		assertEquals(2, GameCanvas.state);
	}

	@Test
	public void b9_objectsLeaveThePoolOutOfViewAndComeBack() throws Exception {
		int talker = objectIndex(Sprite.TALKER, 0);
		assertNotNull(MapScene.getSpriteById(talker));
		// Moving 120 rows away and waiting 2.5 s takes the talker out of the active sprite pool.
		Sprite.player.setTile(Sprite.player.cellX, Sprite.player.cellY + 120);
		Thread.sleep(2500);
		assertEquals(null, MapScene.getSpriteById(talker));
		// While bit 2 of the object's flag byte is set, the object is not brought back into the
		// pool even when the leader stands beside it.
		MapScene.objectData[MapScene.objectOffsets[talker] + 4] |= 2;
		stepInto(objectCell(Sprite.TALKER, 0));
		assertEquals(null, MapScene.getSpriteById(talker));
		MapScene.objectData[MapScene.objectOffsets[talker] + 4] &= ~2;
		stepInto(objectCell(Sprite.TALKER, 0));
		assertNotNull(MapScene.getSpriteById(talker));
	}

	@Test
	public void c1_exitBannerCancelsOrLeadsToTheNextLevel() throws Exception {
		stepInto(objectCell(Sprite.EXIT, 0));
		assertTrue(GameCanvas.exitConfirm);
		assertEquals(MapScene.texts[6], GameCanvas.hintText);
		press(SOFT_RIGHT);
		assertFalse(GameCanvas.exitConfirm);
		assertEquals(2, GameCanvas.state);
		stepInto(objectCell(Sprite.EXIT, 0));
		// Pressing '5' accepts the exit; the game passes through state 1 and loads level 1.
		press('5');
		waitFor(1, 3000);
		waitFor(2, 20000);
		assertEquals(1, MapScene.currentLevel);
	}

	@Test
	public void c2_lastLevelExitShowsTheEndingThenTheMenu() throws Exception {
		playLevel(7);
		assertTrue(GameCanvas.hideMap);
		// On level 7 the map is hidden, and the RIGHT and FIRE presses lead to state 13, the
		// ending.
		press(RIGHT);
		press(FIRE);
		waitFor(13, 3000);
		press(FIRE);
		assertEquals(8, GameCanvas.state);
	}

	@Test
	public void z9_exitQuestionNoReturnsYesEnds() throws Exception {
		// Named to sort last, because answering yes in state 19 leaves the game in state 3.
		select(18);
		assertEquals(19, GameCanvas.state);
		press(SOFT_LEFT);
		assertEquals(8, GameCanvas.state);
		press(SOFT_RIGHT);
		assertEquals(19, GameCanvas.state);
		press(SOFT_RIGHT);
		assertEquals(3, GameCanvas.state);
	}
}
