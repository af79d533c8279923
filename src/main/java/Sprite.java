/**
 * An animated figure: a pool sprite on the map (hero or scene object from /scn.bin) or a UI
 * sprite (menu, status bar, title). Positions are 8.8 fixed point; cells are grid nodes.
 */
public class Sprite {

	static final int HERO = 0;
	static final int TALKER = 1;
	static final int SIGN = 2;
	static final int ITEM = 3;
	static final int HAZARD = 4;
	static final int SAVE_POINT = 5;
	static final int HELP_POINT = 6;
	static final int EXIT = 7;
	/** Direction codes for the key bits LEFT 0x1, RIGHT 0x2, UP 0x4 and DOWN 0x8. */
	static final int[] STEP_DIRECTIONS = { 9, 0, 8, 1 };

	/**
	 * player is the leader hero, and party is the head of the follower chain built by spawn.
	 */
	static Sprite player;
	static Sprite party;
	static MapScene mapScene;
	/**
	 * Saved cell per hero kind, where 0 means none. spawn uses the saved cell once and then clears
	 * it.
	 */
	static int[] slotX;
	static int[] slotY;
	static byte[] slotFlags;
	/**
	 * An action counts only while this is set, and it is cleared as soon as an action is used, so
	 * one press acts once.
	 */
	static boolean keyLatched;
	static int tick;
	static int pendingSlot;
	/**
	 * Respawn cell, packed as cellX << 16 plus cellY.
	 */
	static int packedPos;
	static int energy;
	static int equipSlot = -1;
	static int equipValue;
	static byte startDirection;
	static byte defaultDirection = 0;
	static boolean blankScreen;

	byte health;
	int kind;
	int cellX;
	int cellY;
	int pixelX;
	int pixelY;
	int spawnY;
	byte direction;
	int depth;
	short poolIndex;
	int objectId = -1;
	int type = -1;
	/**
	 * Bit 8 marks an object as present; update frees the sprite once it is clear.
	 */
	int flags;
	int value;
	int stepWait;
	AnimFrame anim;
	int frame;
	boolean mirrored;
	Sprite follower;

	void load(int set) {
		anim = MapScene.animFrames[set];
		GameCanvas.ensureImage(anim.imageIndex, 0);
		frame = 0;
	}

	void setFrame(int frame, boolean mirrored) {
		this.frame = frame;
		this.mirrored = mirrored;
	}

	void offsetBy(int x, int y) {
		draw((pixelX >> 8) - x, (pixelY >> 8) - y);
	}

	void render(int viewX, int viewY) {
		draw((pixelX >> 8) - viewX, (pixelY >> 8) - viewY);
	}

	void draw(int x, int y) {
		if (GameCanvas.screen == null) {
			return;
		}
		int[] f = anim.frames;
		int i = frame * 6;
		// The frame's anchor offset is added before the frame is clipped and drawn.
		x += f[i + 4];
		y += f[i + 5];
		GameCanvas.screen.setClip(x, y, f[i + 2], f[i + 3]);
		GameCanvas.drawSpriteFrame(anim.imageIndex, frame, f[i], f[i + 1], f[i + 2], f[i + 3], mirrored ? 1 : 0, x, y);
	}

	Sprite spawnChild(int frame) {
		Sprite child = new Sprite();
		child.anim = anim;
		child.frame = frame;
		child.pixelX = pixelX;
		child.pixelY = pixelY;
		return child;
	}

	void setTile(int x, int y) {
		cellX = x;
		cellY = y;
		int pixel = MapScene.cellToPixel(x, y);
		// cellToPixel packs x in the high 16 bits and y in the low 16. Each is shifted into 8.8
		// fixed point, so pixel x 36 becomes 9216.
		pixelX = (pixel >> 16) << 8;
		pixelY = (pixel & 0xFFFF) << 8;
		// depth is the draw-order key, taken from pixelY.
		depth = pixelY;
	}

	void setDirection(int direction) {
		this.direction = (byte) direction;
	}

	Sprite member(int index) {
		Sprite sprite = this;
		// member(0) is this sprite, and an index past the end of the chain gives null.
		while (index-- > 0 && sprite != null) {
			sprite = sprite.follower;
		}
		return sprite;
	}

	void reset() {
		objectId = -1;
		type = -1;
		flags = 0;
		anim = null;
		follower = null;
		stepWait = 0;
	}

	void init(int set) {
		load(set);
	}

	void loadFrom(byte[] data, int offset) {
		// Offsets follow MakeData.buildScene's record. Bytes are read signed, so a value above 127
		// becomes negative.
		type = data[offset + 2];
		kind = data[offset + 3];
		flags = data[offset + 4];
		load(data[offset + 5]);
		setTile(MapScene.readUInt16BE(data, offset + 6), MapScene.readUInt16BE(data, offset + 8));
		direction = data[offset + 18];
		value = data[offset + 19];
		health = (byte) value;
	}

	void storeTo(byte[] data, int offset) {
		data[offset + 4] = (byte) flags;
		data[offset + 6] = (byte) (cellX >> 8);
		data[offset + 7] = (byte) cellX;
		data[offset + 8] = (byte) (cellY >> 8);
		data[offset + 9] = (byte) cellY;
	}

	/** Talkers, signs, hazards and help points stand in the way; the others are stepped on. */
	boolean blocks() {
		return type == TALKER || type == SIGN || type == HAZARD || type == HELP_POINT;
	}

	void spawn() {
		if (type != HERO) {
			if (blocks()) {
				// A blocking object marks its cell with its id so that occupant can find it.
				MapScene.setCellFlag(cellX, cellY, objectId);
			}
			return;
		}
		// A saved position overrides the map position once.
		if (slotX[kind] != 0) {
			setTile(slotX[kind], slotY[kind]);
			slotX[kind] = 0;
			slotY[kind] = 0;
		}
		if (kind == 0) {
			// The leader is put at the front of the party and becomes the camera focus; other
			// heroes are appended at the tail.
			follower = party;
			party = this;
			player = this;
			direction = startDirection;
			packedPos = (cellX << 16) + cellY;
			spawnY = pixelY;
			MapScene.setFocusSprite(this);
		} else if (party == null) {
			party = this;
		} else {
			Sprite last = party;
			while (last.follower != null) {
				last = last.follower;
			}
			last.follower = this;
		}
	}

	void update() {
		if (type == HERO) {
			if (this == player) {
				updateLeader();
			}
			// Bit 8 of direction picks the frame row (frames 0-3 or 4-7) and bit 1 mirrors it.
			// Frames cycle with tick while the leader is stepping, so direction 9 at tick 6 gives
			// frame 6, mirrored.
			setFrame(((direction >> 3) & 1) * 4 + (player != null && player.stepWait > 0 ? tick & 3 : 0), (direction & 1) != 0);
			// Heroes are drawn over the object they stand on.
			depth = pixelY + 1;
			return;
		}
		// Taken objects and objects well out of view leave the pool; isObjectInView brings
		// the present ones back.
		if ((flags & 8) == 0 || !MapScene.isNearView(pixelX, pixelY, 24)) {
			if (blocks()) {
				MapScene.clearCellFlag(cellX, cellY);
			}
			MapScene.freeSprite(this, true);
			return;
		}
		// The frame advances every 4 ticks: with 3 frames, tick 13 gives frame 0.
		setFrame(tick / 4 % (anim.frames.length / 6), false);
	}

	void updateLeader() {
		tick++;
		boolean action = keyLatched && (GameCanvas.keysPressed & 0x140) != 0;
		if (GameCanvas.exitConfirm) {
			if (action) {
				keyLatched = false;
				GameCanvas.exitConfirm = false;
				pendingSlot = 0;
				GameCanvas.instance.setState(16);
			}
			return;
		}
		// The low four key bits are the directions.
		int keys = GameCanvas.keyState & 15;
		if (keys == 0) {
			stepWait = 0;
		} else if (stepWait > 0) {
			stepWait--;
		} else {
			// While a key is held, the leader steps once every third update. Releasing the key
			// resets the wait, so the next press steps at once.
			stepWait = 2;
			int bit = 0;
			// The lowest set bit wins, so LEFT beats the other directions.
			while ((keys & (1 << bit)) == 0) {
				bit++;
			}
			step(STEP_DIRECTIONS[bit]);
		}
		Sprite faced = occupant(MapScene.offsetCellCoords(cellX, cellY, direction));
		GameCanvas.showRing = faced != null && faced.type == TALKER;
		if (GameCanvas.showRing && action) {
			keyLatched = false;
			GameCanvas.showRing = false;
			// The talker's value indexes the level's texts.
			GameCanvas.startDialog(2, faced.kind, MapScene.levelTexts[faced.value]);
		}
	}

	static Sprite occupant(int packedCell) {
		int flag = MapScene.getCellFlag(packedCell >> 16, packedCell & 0xFFFF);
		// A cell flag with bit 128 set carries the occupant's sprite id from bit 8 up.
		return (flag & 128) != 0 ? MapScene.getSpriteById(flag >> 8) : null;
	}

	/** Moves the leader one node; the party follows into the cells left behind. */
	void step(int direction) {
		setDirection(direction);
		int next = MapScene.offsetCellCoords(cellX, cellY, direction);
		Sprite other = occupant(next);
		if (other != null) {
			other.touch();
			return;
		}
		int ground = MapScene.stripFlagBits(MapScene.getCellFlag(next >> 16, next & 0xFFFF));
		if (MapScene.isSmallGroupId(ground) || ground == 30) {
			return;
		}
		int x = cellX;
		int y = cellY;
		setTile(next >> 16, next & 0xFFFF);
		// Each follower moves into the cell the member ahead has just left, facing 1 when it moves
		// to a lower cellX and 8 when to a lower cellY.
		for (Sprite member = follower; member != null; member = member.follower) {
			int lastX = member.cellX;
			int lastY = member.cellY;
			member.setDirection((x < lastX ? 1 : 0) + (y < lastY ? 8 : 0));
			member.setTile(x, y);
			x = lastX;
			y = lastY;
		}
		// Entering such ground hands over to state 16 before any object on the cell is touched.
		if (MapScene.isLargeGroupId(ground)) {
			pendingSlot = -1;
			GameCanvas.instance.setState(16);
			return;
		}
		// Non-blocking objects on the new cell are touched, as the leader has stepped onto them.
		for (int i = 0; i < MapScene.spriteActiveCount; i++) {
			Sprite sprite = MapScene.sprites[i];
			if (sprite.type > HERO && !sprite.blocks() && sprite.cellX == cellX && sprite.cellY == cellY) {
				sprite.touch();
			}
		}
	}

	/** What this object does when the leader bumps into it or steps on it. */
	void touch() {
		switch (type) {
			case SIGN:
				showHint(MapScene.levelTexts[value]);
				break;
			case ITEM:
				if (kind == 0) {
					// Energy is capped at 10.
					energy = Math.min(10, energy + value);
				} else if (kind == 1) {
					player.health += value;
				} else {
					equipSlot = value;
					equipValue++;
				}
				mapScene.setObjectTaken(objectId, -1);
				// With bit 8 clear, update frees this sprite on its next call.
				flags &= ~8;
				playEffect(5);
				showHint(MapScene.texts[7]);
				break;
			case HAZARD:
				player.health -= value;
				showHint(MapScene.texts[23]);
				if (player.health <= 0) {
					GameCanvas.instance.setState(16);
				}
				break;
			case SAVE_POINT:
				// The save point's own cell becomes the respawn position.
				packedPos = (cellX << 16) + cellY;
				player.spawnY = pixelY;
				mapScene.saveRecordStore();
				showHint(MapScene.texts[0]);
				break;
			case HELP_POINT:
				GameCanvas.instance.setState(25);
				break;
			case EXIT:
				GameCanvas.exitConfirm = true;
				showHint(MapScene.texts[6]);
				break;
		}
	}

	static void showHint(String text) {
		GameCanvas.hintText = text;
		GameCanvas.hintTimer = 40;
		GameCanvas.textVisible = true;
	}

	static void playEffect(int sound) {
		GameCanvas.tryPlaySound(sound);
	}

	/** Takes down the exit banner and its hint. */
	static void clearEffects() {
		GameCanvas.exitConfirm = false;
		GameCanvas.textVisible = false;
	}

	/** A fresh start: no saved heroes, energy or equipment. */
	static void resetSavedState() {
		for (int i = 0; i < 3; i++) {
			slotX[i] = 0;
			slotY[i] = 0;
			slotFlags[i] = 0;
		}
		energy = 0;
		equipSlot = -1;
		equipValue = 0;
	}
}
