/*
 * Runs the map side of a level: a fixed pool of 30 sprites found by ID, level data read from
 * packed section files, the wrap-around tile back buffer with its camera, a grid of cell flags,
 * and a save record in the record store. Some sections are LZMA-compressed and are unpacked by the
 * range decoder here into decodedBuffer, which the loader then reads and drops. Each frame,
 * updateSprites spawns sprites for objects that come into view, updates them and moves the camera.
 * sortAndPositionSprites then draws the sprites by depth, and renderTiles copies the back buffer
 * to the screen. Loading goes step by step through runLoadTask. loadAnimations must run before
 * loadLevelImages, which indexes animFrames, and loadMap must run before any cell lookup, because
 * it sizes cellFlags and the view limits.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class MapScene {

	/**
	 * Filled by loadAnimations; loadLevelImages reads each frame's imageIndex.
	 */
	static AnimFrame[] animFrames;
	/**
	 * Direction of each of the three party members, as read from the save record.
	 */
	static int[] savedDirections;
	public static int currentLevel;
	/**
	 * Pool of 30 sprites; slots 0..spriteActiveCount-1 are active, and freeSprite keeps them
	 * packed at the front.
	 */
	static Sprite[] sprites;
	static Sprite[] drawOrderSprites;
	static int objectCount;
	/**
	 * Maps an ID to its pool slot, with -1 marking an unused ID. Object sprites use their object
	 * index as ID, and dynamic sprites take 100..129.
	 */
	static short[] spriteIndexById;
	public static short spriteActiveCount = 0;
	public static boolean slotMoved = false;
	/**
	 * Four shorts per object (minX, minY, maxX, maxY), filled by loadSceneObjects and indexed by
	 * object index * 4.
	 */
	static short[] objectBounds;
	/**
	 * Offset table of the last section file opened; sectionLength reads it, so it must follow the
	 * matching openSection.
	 */
	static byte[] sectionOffsets;
	static int sectionCount = 0;
	static byte[] rcInput;
	static int rcInputLength;
	/**
	 * Range and code are held in longs so that they can carry unsigned 32-bit values.
	 */
	static long rcRange;
	static long rcCode;
	static int rcEndFlag;
	static byte[] decodedBuffer;
	static int rcInputPos;
	/**
	 * Adaptive probabilities in 2048ths, each the chance of a 0 bit; 1024 means even odds.
	 */
	private static short[] probs;
	static String[] texts;
	static String[] levelTexts;
	static int[] objectOffsets;
	static byte[] objectData;
	/**
	 * One bitmask per level of the image indexes it needs; levelVariants marks the images that
	 * load with variant 1.
	 */
	static long[] levelImages;
	static long[] levelVariants;
	/**
	 * Masks currently loaded, which updateLevelImages diffs against the next level's masks.
	 */
	static long loadedImages = 0L;
	static long loadedVariants = 0L;
	/**
	 * 33 header bytes, then 80 "taken" bytes per level, written as a whole to the record store.
	 */
	static byte[] saveBuffer;
	
	/**
	 * The 144 x 168 back buffer holds 18 x 21 tiles of 8 px. spriteIndexById starts as all zeros,
	 * so resetSprites must fill it with -1 before any ID lookup. A currentMapId of -1 means that
	 * no map image is loaded.
	 */
	public MapScene() {
		sprites = new Sprite[30];
		for (int i = 0; i < 30; i++) {
			sprites[i] = new Sprite();
			sprites[i].reset();
		}
		drawOrderSprites = new Sprite[30];
		spriteIndexById = new short[130];
		backBuffer = Image.createImage(144, 168);
		backGraphics = backBuffer.getGraphics();
		currentMapId = -1;
	}
	
	/**
	 * Allocates a new sprite from the fixed-size pool.
	 * 
	 * @param spriteId  For object sprites: the object index (0..n-1). For dynamic
	 *                   sprites (fromObject=false): the value passed to {@code init(int)};
	 *                   a free ID is auto-assigned.
	 * @param fromObject true to create a sprite from object data; false to create a
	 *                   dynamic sprite initialised via {@code init(int)}.
	 * @return the allocated sprite, or {@code null} if the pool is full (max 30).
	 */
	public static Sprite allocSprite(int spriteId, boolean fromObject) {
		// Callers must handle null when all 30 slots are in use.
		if (spriteActiveCount >= 30) {
			return null;
		}
		// Because freeSprite compacts the pool, the first free slot is always at index
		// spriteActiveCount.
		Sprite sprite = sprites[spriteActiveCount];
		sprite.poolIndex = spriteActiveCount;
		if (!fromObject) { // Dynamic sprite: auto-assign a free ID from 100..129
			// Fewer than 30 sprites are active at this point, so at least one of the 30 dynamic
			// IDs is still free.
			for (int i = 100; i < 130; i++) {
				if (spriteIndexById[i] == -1) {
					sprite.objectId = i;
					spriteIndexById[i] = spriteActiveCount;
					break;
				}
			}
			sprite.init(spriteId);
		} else { // Object-based sprite
			sprite.objectId = spriteId;
			spriteIndexById[spriteId] = spriteActiveCount;
			sprite.loadFrom(objectData, objectOffsets[spriteId]);
			// Sets bit 8 in the object's flag byte, which is byte 4 of its record and the bit
			// isObjectInView requires; startLevel clears it for objects marked as taken.
			objectData[objectOffsets[spriteId] + 4] |= 8;
		}
		spriteActiveCount++;
		// spawn runs after the count is raised, so the new sprite is already inside the active
		// range.
		sprite.spawn();
		return sprite;
	}
	
	/**
	 * Returns a sprite to the pool, freeing its slot.
	 * If the sprite is object-based, writes its state back to the object data.
	 * Automatically compacts the active list to keep active sprites packed 0..n-1.
	 * 
	 * @param sprite   the sprite to release
	 * @param isObject true if the sprite was created from object data
	 */
	public static void freeSprite(Sprite sprite, boolean isObject) {
		int id = sprite.objectId;
		spriteIndexById[id] = -1;
		// Sprites with IDs of 100 and up have no object record to write back to.
		if (isObject && id < 100) { // Write state back for object-based sprites
			sprite.storeTo(objectData, objectOffsets[id]);
		}
		spriteActiveCount--;
		// The last active sprite moves into the freed slot. slotMoved tells the update loop to
		// revisit the same index.
		if (sprite.poolIndex != spriteActiveCount) { // Compact: swap last active sprite into freed slot
			// Example: with 5 active sprites, freeing slot 1 drops the count to 4, moves the
			// sprite in slot 4 into slot 1 and parks the freed sprite in slot 4, so all 30 objects
			// stay in the pool.
			slotMoved = true;
			short slot = sprite.poolIndex;
			if (sprites[spriteActiveCount].objectId >= 0) {
				spriteIndexById[sprites[spriteActiveCount].objectId] = slot;
			}
			sprites[slot] = sprites[spriteActiveCount];
			sprites[slot].poolIndex = slot;
			sprites[spriteActiveCount] = sprite;
		}
		// The reset runs after the swap, so the freed sprite is cleared in its new parking slot.
		sprite.reset();
	}
	
	/** Frees all sprites and resets the entire sprite pool. */
	static void resetSprites() {
		for (int i = 0; i < 30; i++) {
			sprites[i].reset();
		}
		for (int i = 0; i < 130; i++) {
			spriteIndexById[i] = -1;
		}
		spriteActiveCount = 0;
	}
	
	/** Empties the pool and the party, and keeps the objects taken earlier out of the level. */
	static void startLevel() {
		// The pool must be empty before spawning starts, or stale IDs would block allocation.
		resetSprites();
		Sprite.party = null;
		Sprite.player = null;
		for (int i = 0; i < objectCount; i++) {
			// isObjectTaken is an instance method, so it is reached through the Sprite.mapScene
			// instance; clearing bit 8 stops the object from ever spawning in this level.
			if (Sprite.mapScene.isObjectTaken(i)) {
				objectData[objectOffsets[i] + 4] &= ~8;
			}
		}
	}

	/**
	 * Looks up an active sprite by its ID.
	 * 
	 * @return the sprite, or {@code null} if not found or ID is invalid.
	 */
	static Sprite getSpriteById(int instanceId) {
		// There is no upper check, so IDs must be below 130.
		if (instanceId < 0) {
			return null;
		}
		if (spriteIndexById[instanceId] >= 0) {
			return sprites[spriteIndexById[instanceId]];
		}
		return null;
	}

	static boolean isObjectFlagSet(int objIndex) {
		// Tests bit 2 of the object's flag byte, the same bit that isObjectInView treats as
		// excluding the object.
		return (objectData[objectOffsets[objIndex] + 4] & 2) != 0;
	}

	static boolean isObjectInView(int flags, int boundIndex) {
		// Only objects with bit 8 and without bit 2 are considered. Bit 4 spawns regardless of
		// view, and otherwise the bounds must overlap the 132 x 152 view.
		if ((flags & 8) == 0 || (flags & 2) != 0) {
			return false;
		}
		if ((flags & 4) != 0) {
			return true;
		}
		// With no focus sprite, only objects with bit 4 can spawn.
		if (focusSprite == null) {
			return false;
		}
		short minX = objectBounds[boundIndex++];
		short minY = objectBounds[boundIndex++];
		// Example: with viewX 100 and minX 240, the right edge 232 is below 240, so the object is
		// out of view. Touching edges count as overlapping.
		if (viewX + 132 < minX || viewY + 152 < minY) {
			return false;
		}
		short maxX = objectBounds[boundIndex++];
		short maxY = objectBounds[boundIndex++];
		if (viewX > maxX || viewY > maxY) {
			return false;
		}
		return true;
	}

	/**
	 * Updates all active sprites for the current frame:
	 * spawns new object-based sprites in view, updates each active sprite's state,
	 * collects draw-ordered sprites into drawOrderSprites, and repositions the
	 * camera.
	 */
	public static void updateSprites() {
		// Spawn object-based sprites for objects that have entered the viewport
		for (int i = 0; i < objectCount; i++) {
			// The object index doubles as the sprite ID, and i * 4 is the start of its four
			// bounds.
			if (spriteIndexById[i] == -1 && isObjectInView(objectData[objectOffsets[i] + 4], i * 4)) {
				allocSprite(i, true);
			}
		}
		// Update each active sprite and collect into draw order list
		for (int i = 0; i < spriteActiveCount; i++) {
			Sprite sprite = sprites[i];
			sprite.update();
			drawOrderSprites[i] = sprite;
			if (slotMoved) { // Sprite was removed during update; retry this index
				i--;
				slotMoved = false;
			}
		}
		// The camera moves at most 8 px per axis per frame, which keeps renderTiles to one new
		// tile strip per side.
		updateCamera(true);
	}

	/**
	 * Sorts active sprites by depth and draws them relative to the current
	 * view window.
	 */
	public static void sortAndPositionSprites() {
		if (spriteActiveCount < 0) {
			spriteActiveCount = 0;
		}
		// Sorting a copy leaves the pool order, which poolIndex depends on, untouched.
		System.arraycopy(sprites, 0, drawOrderSprites, 0, spriteActiveCount);
		// Sorts in ascending depth, so lower depths draw first and end up behind.
		sortSprites(0, spriteActiveCount - 1, drawOrderSprites);
		for (int i = 0; i < spriteActiveCount; i++) {
			drawOrderSprites[i].render(viewX, viewY);
		}
	}

	/**
	 * Layout: a 2-byte count, then count big-endian ints, each the end of its section counted from
	 * just after the table. Section i starts at the end of section i-1. Example: with ends 100 and
	 * 250, section 1 skips 100 bytes and is 150 long. The stream is returned at the section start,
	 * and the caller closes it.
	 */
	static InputStream openSection(String file, int index) throws Exception {
		InputStream stream = file.getClass().getResourceAsStream(file);
		sectionCount = GameCanvas.readShort(stream);
		sectionOffsets = new byte[sectionCount * 4];
		stream.read(sectionOffsets, 0, sectionCount * 4);
		int skip = 0;
		if (index > 0) {
			skip = readInt32BE(sectionOffsets, (index - 1) * 4);
		}
		stream.skip(skip);
		return stream;
	}

	static int sectionLength(int index) {
		int start = 0;
		if (index > 0) {
			start = readInt32BE(sectionOffsets, (index - 1) * 4);
		}
		return readInt32BE(sectionOffsets, index * 4) - start;
	}

	/**
	 * In-place quicksort on depth with the last element as the pivot. Sprites with equal depth
	 * keep no fixed order.
	 */
	public static void sortSprites(int lo, int hi, Sprite[] arr) {
		if (hi <= lo) {
			return;
		}
		int i = lo - 1;
		int j = hi;
		int pivot = arr[hi].depth;
		while (true) {
			i++;
			if (arr[i].depth >= pivot) {
				do {
					j--;
				} while (pivot < arr[j].depth && j != lo);
				if (i >= j) {
					break;
				}
				Sprite tmp = arr[i];
				arr[i] = arr[j];
				arr[j] = tmp;
			}
		}
		// Places the pivot at i, its final position, before recursing on both sides.
		Sprite tmp = arr[i];
		arr[i] = arr[hi];
		arr[hi] = tmp;
		sortSprites(lo, i - 1, arr);
		sortSprites(i + 1, hi, arr);
	}

	/**
	 * Builds a signed big-endian int from four bytes.
	 */
	static final int readInt32BE(byte[] data, int offset) {
		return ((data[offset] & 0xFF) << 24) + ((data[offset+1] & 0xFF) << 16) + ((data[offset+2] & 0xFF) << 8) + (data[offset+3] & 0xFF);
	}

	static final int readUInt16BE(byte[] data, int offset) {
		return ((data[offset] & 0xFF) << 8) + (data[offset+1] & 0xFF);
	}

	static int rcReadByte() {
		// Past the end of input, sets rcEndFlag and feeds 0xFF.
		if (rcInputPos == rcInputLength) {
			rcEndFlag = 1;
			return 255;
		}
		return rcInput[rcInputPos++] & 0xFF;
	}

	static void rcInit(byte[] data, int length) {
		rcInput = data;
		rcInputLength = length;
		rcInputPos = 0;
		rcEndFlag = 0;
		rcCode = 0L;
		rcRange = 0xFFFFFFFFL;
		// Loads five bytes; the first byte of an LZMA stream is zero, so the code fits in 32 bits.
		for (int i = 0; i < 5; i++) {
			rcCode = (rcCode << 8) | rcReadByte();
		}
	}

	static int rcDecodeBit(int index) {
		// Splits the range in proportion to the probability. Example: p = 1024 with range
		// 0xFFFFFFFF gives bound 0x1FFFFF * 1024 = 0x7FFFFC00.
		long bound = (rcRange >> 11) * probs[index];
		if (rcCode < bound) {
			rcRange = bound;
			int inc = 2048 - probs[index];
			// A 0 bit moves p 1/32 of the way toward 2048.
			probs[index] += inc >> 5;
			// Renormalises once the range falls below 2^24, shifting in one more input byte.
			if (rcRange < 16777216L) {
				rcCode = (rcCode << 8) | rcReadByte();
				rcRange <<= 8;
			}
			return 0;
		}
		rcRange -= bound;
		rcCode -= bound;
		// A 1 bit lowers p by 1/32 of itself.
		probs[index] -= probs[index] >> 5;
		if (rcRange < 16777216L) {
			rcCode = (rcCode << 8) | rcReadByte();
			rcRange <<= 8;
		}
		return 1;
	}

	/**
	 * Decodes a literal while tracking the byte at the rep distance. While decoded bits match that
	 * byte's bits, it uses the probability sets at +256 or +512; after the first mismatch it falls
	 * back to the plain tree. Returns 256..511, and the caller masks the result with 0xFF.
	 */
	static int decodeLiteral(int state, byte prevByte) {
		int sym = 1;
		while (true) {
			int matchBit = (prevByte >> 7) & 1;
			prevByte <<= 1;
			// Because of precedence, this is (1 + matchBit) << 8, which is 256 or 512.
			int probIdx = state + (1 + matchBit << 8) + sym;
			int bit = rcDecodeBit(probIdx);
			sym = (sym << 1) | bit;
			if (matchBit != bit) {
				break;
			}
			if (sym >= 256) {
				return sym;
			}
		}
		while (sym < 256) {
			sym = (sym << 1) | rcDecodeBit(state + sym);
		}
		return sym;
	}

	/**
	 * Plain 8-bit tree decoded from sym = 1, so the result is 256..511.
	 */
	static int rcDecodeTree8(int state) {
		int sym = 1;
		do {
			sym = (sym << 1) | rcDecodeBit(state + sym);
		} while (sym < 256);
		return sym;
	}

	/**
	 * Decodes a bit tree MSB first and strips the leading 1, giving 0..2^bits - 1.
	 */
	static int rcDecodeNumber(int state, int bits) {
		int sym = 1;
		int i = bits;
		while (i > 0) {
			int bit = rcDecodeBit(state + sym);
			sym = (sym << 1) + bit;
			i--;
		}
		return sym - (1 << bits);
	}

	/**
	 * First choice bit 0 reads a 3-bit tree for this posState (0-7), second choice 0 reads the mid
	 * tree (8-15), and otherwise it reads the 8-bit high tree (16-271). The caller adds 2.
	 */
	static int decodeLength(int state, int posState) {
		if (rcDecodeBit(state + 0) == 0) {
			return rcDecodeNumber(state + 2 + (posState << 3), 3);
		}
		if (rcDecodeBit(state + 1) == 0) {
			return rcDecodeNumber(state + 130 + (posState << 3), 3) + 8;
		}
		return rcDecodeNumber(state + 258, 8) + 16;
	}

	/**
	 * Decodes a bit tree LSB first, as used for the low bits of distances.
	 */
	static int rcDecodeReverseBits(int state, int bits) {
		int sym = 1;
		int shift = 0;
		int result = 0;
		while (shift < bits) {
			int bit = rcDecodeBit(state + sym);
			sym = (sym << 1) + bit;
			result |= bit << shift;
			shift++;
		}
		return result;
	}

	/**
	 * Decodes bits at a fixed one-half chance with no probabilities, working on local copies and
	 * storing them back at the end.
	 */
	static int rcDecodeDirectBits(int bits) {
		long range = rcRange;
		long code = rcCode;
		int result = 0;
		int i = bits;
		while (i > 0) {
			range >>= 1;
			result <<= 1;
			if (code >= range) {
				code -= range;
				result |= 1;
			}
			if (range < 16777216L) {
				range <<= 8;
				code = (code << 8) | rcReadByte();
			}
			i--;
		}
		rcRange = range;
		rcCode = code;
		return result;
	}

	/** Decodes an LZMA stream from {@code data} into decodedBuffer. */
	static void lzDecodeBlock(int probCount, int lc, int lp, int pb, byte[] data, int outLen) {
		int size = 1846 + (768 << (lc + lp));
		short[] probs = MapScene.probs;
		// state is the 0..11 LZMA state. isRepLit marks that a match came last, so the next
		// literal is decoded as matched. lastPos is the current distance, and prevRep, rep2 and
		// rep3 are the older ones.
		int state = 0;
		int isRepLit = 0;
		int byteState = 0;
		int lastPos = 1;
		int prevRep = 1;
		int rep2 = 1;
		int rep3 = 1;
		int outPos = 0;
		// Example: pb = 2 gives posMask 3, so the low two bits of the output position choose the
		// context.
		int posMask = (1 << pb) - 1;
		int i2 = 0;
		int litPosMask = (1 << lp) - 1;
		// If the probability buffer is too small, the method returns with nothing decoded.
		if (probCount < size * 2) {
			return;
		}
		while (i2 < size) {
			probs[i2] = 1024;
			i2++;
		}
		rcInit(data, data.length);
		while (true) {
			int posState;
			if (outPos >= outLen) {
				break;
			}
			posState = outPos & posMask;
			if (rcDecodeBit(0 + (state << 4) + posState) == 0) {
				int prev = byteState & 0xFF;
				int prevBit = outPos & litPosMask;
				// State after a literal: states 0-3 go to 0, 4-9 drop by 3, and 10-11 drop by 6.
				if (state >= 4) {
					if (state >= 10) {
						state -= 6;
					} else {
						state -= 3;
					}
				} else {
					state = 0;
				}
				// The context is the position's low lp bits and the previous byte's top lc bits.
				// Example: lc = 3, lp = 0, prev 0xA5 gives 0xA5 >> 5 = 5, so 1846 + 5 * 768 =
				// 5686.
				int litState = 1846 + (((prevBit << lc) + (prev >> (8 - lc))) * 768);
				if (isRepLit != 0) {
					byteState = decodeLiteral(litState, decodedBuffer[outPos - lastPos]) & 0xFF;
					isRepLit = 0;
				} else {
					byteState = rcDecodeTree8(litState) & 0xFF;
				}
				decodedBuffer[outPos++] = (byte) byteState;
				continue;
			}
			isRepLit = 1;
			int matchLen;
			int newRep;
			if (rcDecodeBit(192 + state) == 1) {
				if (rcDecodeBit(204 + state) == 0) {
					// Short rep: copies one byte from the current distance and moves to state 9 or
					// 11.
					if (rcDecodeBit(240 + (state << 4) + posState) == 0) {
						byteState = decodedBuffer[outPos - lastPos] & 0xFF;
						state = state >= 7 ? 11 : 9;
						decodedBuffer[outPos++] = (byte) byteState;
						continue;
					}
				} else {
					int dist;
					// Picks an older distance and rotates the queue so the chosen one becomes
					// current.
					if (rcDecodeBit(216 + state) == 0) {
						dist = prevRep;
					} else {
						if (rcDecodeBit(228 + state) == 0) {
							dist = rep2;
						} else {
							dist = rep3;
							rep3 = rep2;
						}
						rep2 = prevRep;
					}
					prevRep = lastPos;
					lastPos = dist;
				}
				matchLen = decodeLength(1332, posState);
				state = state >= 7 ? 11 : 8;
			} else {
				// A new match pushes the distance queue down by one.
				rep3 = rep2;
				rep2 = prevRep;
				prevRep = lastPos;
				state = state >= 7 ? 10 : 7;
				matchLen = decodeLength(818, posState);
				// The slot context uses the 0-based length capped at 3.
				newRep = rcDecodeNumber(432 + ((matchLen < 4 ? matchLen : 3) << 6), 6);
				if (newRep < 4) {
					lastPos = newRep;
				} else {
					// Example: slot 9 gives numBits 3 and mainBits (2|1) << 3 = 24, and the 3
					// reversed bits come from 688 + 24 - 9 - 1 = 702.
					int numBits = (newRep >> 1) - 1;
					int mainBits = (2 | (newRep & 1)) << numBits;
					if (newRep < 14) {
						lastPos = mainBits + rcDecodeReverseBits(688 + mainBits - newRep - 1, numBits);
					} else {
						// Slots from 14 up read the middle bits directly and the low 4 bits
						// reversed from the align tree.
						lastPos = mainBits + (rcDecodeDirectBits(numBits - 4) << 4) + rcDecodeReverseBits(802, 4);
					}
				}
				// Distances are coded minus 1, so lastPos becomes the true backward distance, with
				// 1 meaning the previous byte.
				lastPos++;
			}
			// Lengths are coded minus 2.
			matchLen += 2;
			// Copies byte by byte so that overlapping matches (distance below length) repeat the
			// data; the copy stops at outLen even in the middle of a match.
			do {
				byteState = decodedBuffer[outPos - lastPos] & 0xFF;
				decodedBuffer[outPos++] = (byte) byteState;
				matchLen--;
				if (matchLen <= 0) {
					break;
				}
			} while (outPos < outLen);
		}
	}

	/** Unpacks LZMA data with a 13-byte header into decodedBuffer. */
	public static void decompressData(byte[] data) throws Exception {
		// Header: the props byte, 4 bytes not read here, then the unpacked size in little-endian
		// order, of which only the low 4 bytes are used.
		byte[] props = new byte[13];
		byte[] encoded = new byte[data.length - 13];
		System.arraycopy(data, 0, props, 0, 13);
		System.arraycopy(data, 13, encoded, 0, encoded.length);
		int unpackedSize = 0;
		for (int i = 0; i < 4; i++) {
			unpackedSize += (props[i + 5] & 0xFF) << (i << 3);
		}
		int pb = 0;
		int lp = 0;
		int lc = props[0] & 0xFF;
		// Props encode (pb * 5 + lp) * 9 + lc. Example: 0x5D = 93 gives pb 2, lp 0 and lc 3, so
		// probCount = 1846 + (768 << 3) = 7990.
		while (lc >= 45) {
			pb++;
			lc -= 45;
		}
		while (lc >= 9) {
			lp++;
			lc -= 9;
		}
		int probCount = 1846 + (768 << (lc + lp));
		decodedBuffer = new byte[unpackedSize];
		probs = new short[probCount];
		lzDecodeBlock(probCount * 2, lc, lp, pb, encoded, unpackedSize);
		// The probabilities and input are dropped, and decodedBuffer is left for the caller to
		// read and then clear.
		probs = null;
		rcInput = null;
	}

	void loadLevelImages() throws Exception {
		// Section 0 layout: a level count byte, then per level an entry count byte and pairs of
		// (animation frame index, flag).
		InputStream stream = openSection("/add.bin", 0);
		int levelCount = GameCanvas.readByte(stream);
		levelImages = new long[levelCount];
		levelVariants = new long[levelCount];
		// Sized for the level count before loadRecordStore, which may replace it with the stored
		// record.
		saveBuffer = new byte[33 + (levelCount * 80)];
		savedDirections = new int[3];
		loadRecordStore();
		for (int i = 0; i < levelCount; i++) {
			int count = GameCanvas.readByte(stream);
			for (int j = 0; j < count; j++) {
				// Images are tracked as bits of a long, so image indexes must be below 64.
				long bit = 1L << animFrames[GameCanvas.readByte(stream)].imageIndex;
				levelImages[i] |= bit;
				int flag = GameCanvas.readByte(stream);
				if (flag == 1) {
					levelVariants[i] |= bit;
				}
			}
		}
		stream.close();
	}

	void loadAnimations() throws Exception {
		InputStream stream = openSection("/anim.lz", 0);
		// Section 0 of the animation file, decompressed; it starts with a 2-byte frame count.
		byte[] buffer = new byte[sectionLength(0)];
		stream.read(buffer);
		decompressData(buffer);
		byte[] data = decodedBuffer;
		int count = readUInt16BE(data, 0);
		animFrames = new AnimFrame[count];
		ByteArrayInputStream mem = new ByteArrayInputStream(data, 2, data.length - 2);
		stream.close();
		DataInputStream din = new DataInputStream(mem);
		for (int i = 0; i < count; i++) {
			// Each frame record begins with 2 bytes that are skipped before AnimFrame.load reads
			// the rest.
			din.skip(2L);
			AnimFrame frame = new AnimFrame();
			animFrames[i] = frame;
			frame.load(din);
		}
		decodedBuffer = null;
		din.close();
		mem.close();
	}

	void loadTexts() throws Exception {
		// Section 0 holds the shared texts; section 1 + level holds each level's texts.
		InputStream stream = openSection("/str.bin", 0);
		GameCanvas.images = new Image[21][];
		int count = GameCanvas.readByte(stream);
		texts = new String[count];
		for (int i = 0; i < count; i++) {
			texts[i] = GameCanvas.readUtf(stream);
		}
		stream.close();
	}

	void loadSoundsSafely() {
		try {
			GameCanvas.instance.loadSounds();
			return;
		} catch (Exception ex) {
			// The failure is recorded as code 33 plus the exception text, and loading carries on.
			GameCanvas.lastError = new StringBuffer().append("33").append(ex).toString();
		}
	}

	/**
	 * Each step runs once the load counter reaches its value: release, images, map, level texts,
	 * then objects. On failure, stateTimer is set two below the step's value. Other values do
	 * nothing.
	 */
	void runLoadTask(int state) {
		switch (state) {
			case 15:
				Sprite.blankScreen = false;
				releaseCaches();
				break;
			case 30:
				try {
					updateLevelImages();
				} catch (Exception ex) {
					GameCanvas.lastError = new StringBuffer().append("34").append(ex).toString();
					GameCanvas.stateTimer = 28;
				}
				break;
			case 50:
				try {
					loadMap();
				} catch (Exception ex) {
					GameCanvas.lastError = new StringBuffer().append("36").append(ex).toString();
					GameCanvas.stateTimer = 48;
				}
				break;
			case 65:
				try {
					loadLevelTexts();
				} catch (Exception ex) {
					GameCanvas.lastError = new StringBuffer().append("37").append(ex).toString();
					GameCanvas.stateTimer = 63;
				}
				break;
			case 80:
				try {
					loadSceneObjects();
				} catch (Exception ex) {
					GameCanvas.lastError = new StringBuffer().append("38").append(ex).toString();
					GameCanvas.stateTimer = 78;
				}
				break;
		}
	}

	/**
	 * Drops the previous level's data so the collector can reclaim it before the new level loads.
	 */
	void releaseCaches() {
		objectBounds = null;
		objectOffsets = null;
		objectData = null;
		tileMap = null;
		cellFlags = null;
		System.gc();
	}

	void updateLevelImages() {
		long flags = levelVariants[currentLevel];
		long bits = levelImages[currentLevel];
		// Example: loaded 0b0110, wanted 0b0011, variants unchanged: changed bits 0b0101, image 2
		// is unloaded and image 0 is loaded. An image whose variant bit changed is both unloaded
		// and reloaded.
		long changedBits = loadedImages ^ bits;
		long changedFlags = loadedVariants ^ flags;
		long unloadMask = changedBits & loadedImages | changedFlags;
		long loadMask = changedBits & bits | changedFlags;
		loadedImages = bits;
		loadedVariants = flags;
		for (int i = 0; i < 64; i++) {
			// The unload pass runs in full before the load pass, so memory is freed first.
			if ((unloadMask & 1L) != 0L) {
				GameCanvas.unloadImage(i);
			}
			unloadMask >>= 1;
		}
		for (int i = 0; i < 64; i++) {
			if ((loadMask & 1L) != 0L) {
				// flags is shifted together with loadMask, so its low bit is the variant for image
				// i.
				GameCanvas.ensureImage(i, (int) flags & 1);
			}
			loadMask >>= 1;
			flags >>= 1;
		}
	}

	void loadMap() throws Exception {
		InputStream stream = openSection("/map.lz", currentLevel);
		byte[] buffer = new byte[sectionLength(currentLevel)];
		stream.read(buffer);
		decompressData(buffer);
		byte[] data = decodedBuffer;
		// Layout: byte 0 is unread, then the map image id, width and height in tiles, and tiles
		// from byte 11, one byte each, row by row. Then come 8 bytes whose last four give
		// cellsPerRow and cellRows, followed by the cell bytes.
		int id = readUInt16BE(data, 1);
		// The old map image is unloaded only when the id changes.
		if (currentMapId != id && currentMapId >= 0) {
			GameCanvas.unloadImage(currentMapId);
		}
		currentMapId = id;
		mapWidthTiles = readUInt16BE(data, 3);
		mapHeightTiles = readUInt16BE(data, 5);
		// Must come before initCellData, which reads this image's width.
		GameCanvas.ensureImage(currentMapId, 0);
		int offset = 11;
		int size = mapWidthTiles * mapHeightTiles;
		tileMap = new byte[size];
		System.arraycopy(data, offset, tileMap, 0, size);
		offset += size;
		cellsPerRow = readUInt16BE(data, offset + 4);
		cellRows = readUInt16BE(data, offset + 6);
		offset += 8;
		initCellData(data, offset);
		decodedBuffer = null;
		stream.close();
	}

	void loadLevelTexts() throws Exception {
		InputStream stream = openSection("/str.bin", 1 + currentLevel);
		int count = GameCanvas.readByte(stream);
		levelTexts = new String[count];
		for (int i = 0; i < count; i++) {
			levelTexts[i] = GameCanvas.readUtf(stream);
		}
		stream.close();
	}

	void loadSceneObjects() throws Exception {
		InputStream stream = openSection("/scn.bin", currentLevel);
		objectData = new byte[sectionLength(currentLevel)];
		stream.read(objectData);
		// Layout: a 2-byte count, then records each led by a 2-byte length. The bounds sit at
		// record offsets 10-17 and the flag byte at offset 4, and objectOffsets points at each
		// length field.
		objectCount = readUInt16BE(objectData, 0);
		objectOffsets = new int[objectCount];
		int offset = 2;
		objectBounds = new short[objectCount * 4];
		for (int i = 0; i < objectCount; i++) {
			objectOffsets[i] = offset;
			objectBounds[i*4] = (short) readUInt16BE(objectData, offset + 10);
			objectBounds[i*4+1] = (short) readUInt16BE(objectData, offset + 12);
			objectBounds[i*4+2] = (short) readUInt16BE(objectData, offset + 14);
			objectBounds[i*4+3] = (short) readUInt16BE(objectData, offset + 16);
			offset += 2 + readUInt16BE(objectData, offset);
		}
		stream.close();
	}

	void saveRecordStore() {
		try {
			// Opens the store named "MM", creating it if missing; the game keeps a single record.
			RecordStore db = RecordStore.openRecordStore("MM", true);
			// Save layout: the level at 0, then 6 bytes per party member (cellX, cellY, direction,
			// state), energy at 20, equipment slot at 21, the constant 1 at 22, and its value at 23.
			saveBuffer[0] = (byte) currentLevel;
			for (int i = 0; i < 3; i++) {
				Sprite sprite = Sprite.party.member(i);
				// When a member is absent, only its coordinates are zeroed, and its direction and
				// state bytes keep their old values.
				if (sprite != null) {
					saveBuffer[1 + 6 * i] = (byte) (sprite.cellX >> 8);
					saveBuffer[2 + 6 * i] = (byte) (sprite.cellX & 0xFF);
					saveBuffer[3 + 6 * i] = (byte) (sprite.cellY >> 8);
					saveBuffer[4 + 6 * i] = (byte) (sprite.cellY & 0xFF);
					saveBuffer[5 + 6 * i] = sprite.direction;
					saveBuffer[6 + 6 * i] = Sprite.slotFlags[i];
				} else {
					saveBuffer[1 + 6 * i] = 0;
					saveBuffer[2 + 6 * i] = 0;
					saveBuffer[3 + 6 * i] = 0;
					saveBuffer[4 + 6 * i] = 0;
				}
			}
			saveBuffer[20] = (byte) Sprite.energy;
			saveBuffer[21] = (byte) Sprite.equipSlot;
			saveBuffer[22] = 1;
			saveBuffer[23] = (byte) Sprite.equipValue;

			if (db.getNumRecords() == 0) {
				db.addRecord(saveBuffer, 0, saveBuffer.length);
			} else {
				// MIDP numbers records from 1, so the record first added has ID 1.
				db.setRecord(1, saveBuffer, 0, saveBuffer.length);
			}

			GameCanvas.noSavedGame = false;
			db.closeRecordStore();
		} catch (Exception ex) {
			GameCanvas.lastError = new StringBuffer().append("39").append(ex).toString();
		}
	}

	void loadRecordStore() {
		try {
			// Defaults are set first, so a missing record or a failure leaves them in place.
			Sprite.resetSavedState();
			Sprite.startDirection = Sprite.defaultDirection;
			RecordStore db = RecordStore.openRecordStore("MM", true);
			// With no stored record, noSavedGame is set to true and the defaults remain.
			if (db.getNumRecords() == 0) {
				GameCanvas.noSavedGame = true;
				db.closeRecordStore();
				return;
			}

			// The stored record replaces saveBuffer, including the taken flags from byte 33.
			saveBuffer = db.getRecord(1);
			db.closeRecordStore();
			if (saveBuffer == null) {
				return;
			}

			// Coordinates are read unsigned, while the level, energy and equipment bytes are read
			// as signed bytes.
			currentLevel = saveBuffer[0];
			for (int i = 0; i < 3; i++) {
				Sprite.slotX[i] = ((saveBuffer[1 + 6 * i] & 0xFF) << 8) + (saveBuffer[2 + 6 * i] & 0xFF);
				Sprite.slotY[i] = ((saveBuffer[3 + 6 * i] & 0xFF) << 8) + (saveBuffer[4 + 6 * i] & 0xFF);
				savedDirections[i] = saveBuffer[5 + 6 * i];
				Sprite.slotFlags[i] = saveBuffer[6 + 6 * i];
			}
			Sprite.energy = saveBuffer[20];

			// The saved direction is used only when a saved game is continued.
			Sprite.startDirection = GameCanvas.restoreDirection ? (byte) savedDirections[0] : Sprite.defaultDirection;

			Sprite.equipSlot = saveBuffer[21];
			Sprite.equipValue = saveBuffer[23];
		} catch (Exception ex) {
			GameCanvas.lastError = new StringBuffer().append("40").append(ex).toString();
		}
	}

	void setObjectTaken(int index, int level) {
		// A level of -1 means the current level; index must be below 80 to stay inside that
		// level's block.
		if (level == -1) {
			level = currentLevel;
		}
		saveBuffer[33 + level * 80 + index] = 1;
	}

	boolean isObjectTaken(int index) {
		return saveBuffer[33 + currentLevel * 80 + index] == 1;
	}
	
	public static int currentMapId;
	public static int mapWidthTiles;
	public static int mapHeightTiles;
	public static int cellsPerRow;
	public static int cellRows;
	/**
	 * Number of 8 px tiles per row of the map image, used to find a tile's source position.
	 */
	private static int tilesAcross;
	public static byte[] tileMap;
	
	/**
	 * Two entries per cell. The low 7 bits hold the map value plus 1; setCellFlag ORs in bit 128
	 * and a flag shifted left 8, and clearCellFlag keeps only the low 7 bits.
	 */
	public static short[] cellFlags;
	static int cellCount;
	
	/**
	 * Tile range already drawn into the back buffer, in map tile coordinates.
	 */
	private static int clipLeft;
	private static int clipTop;
	private static int clipRight;
	private static int clipBottom;
	
	public static Image backBuffer;
	public static Graphics backGraphics;
	static Sprite focusSprite;
	
	/**
	 * Top-left corner of the 132 x 152 view, in map pixels.
	 */
	public static int viewX;
	public static int viewY;
	static int maxViewX;
	static int minViewX;
	static int maxViewY;
	static int minViewY;
	
	/**
	 * Focus position within the view, in 64ths of its size.
	 */
	public static byte focusOffsetX = 32;
	public static byte focusOffsetY = 32;
	
	public static void initCellData(byte[] data, int offset) {
		tilesAcross = GameCanvas.getImageWidth(currentMapId) / 8;
		maxViewX = mapWidthTiles * 8 - 132;
		minViewX = 0;
		maxViewY = mapHeightTiles * 8 - 152;
		minViewY = 0;
		viewX = 0;
		viewY = 0;
		focusSprite = null;
		cellCount = cellsPerRow * cellRows * 2;
		cellFlags = new short[cellCount];
		for (int i = 0; i < cellFlags.length; i++) {
			// Map bytes are signed, so a stored -1 becomes 0.
			cellFlags[i] = (short) (data[i + offset] + 1);
		}
	}
	
	protected static void renderTiles() {
		int yOffset = GameCanvas.exitConfirm ? 15 : 0;
		if (focusSprite == null) {
			GameCanvas.clearScreen();
			return;
		}
		// The view spans at most 18 x 21 tiles, for example viewX 4 covers tiles 0..17, so each
		// visible tile has its own place in the 18 x 21 buffer.
		int tileLeft = viewX >> 3;
		int tileTop = viewY >> 3;
		int tileRight = viewX + 132 >> 3;
		int tileBottom = viewY + 152 >> 3;
		// Only the newly exposed column or row strip is drawn, which relies on the camera moving
		// at most one tile per frame.
		if (tileLeft != clipLeft || tileRight != clipRight) {
			if (tileRight > clipRight) {
				renderTileRegion(clipRight + 1, tileTop, tileRight, tileBottom);
			} else if (tileLeft < clipLeft) {
				renderTileRegion(tileLeft, tileTop, clipLeft - 1, tileBottom);
			}
			clipLeft = tileLeft;
			clipRight = tileRight;
		}
		if (tileTop != clipTop || tileBottom != clipBottom) {
			if (tileBottom > clipBottom) {
				renderTileRegion(tileLeft, clipBottom + 1, tileRight, tileBottom);
			} else if (tileTop < clipTop) {
				renderTileRegion(tileLeft, tileTop, tileRight, clipTop - 1);
			}
			clipTop = tileTop;
			clipBottom = tileBottom;
		}
		if (Sprite.blankScreen) {
			GameCanvas.clearScreen();
		} else {
			// The back buffer is a wrap-around tile cache; draw it in up to four pieces
			int srcX = viewX % 144;
			int srcY = viewY % 168;
			int endX = (viewX + 132) % 144;
			int endY = (viewY + 152) % 168;
			boolean contiguousX = srcX < endX;
			boolean contiguousY = srcY < endY;
			if (contiguousX && contiguousY) {
				drawImageClipped(srcX, srcY, 132, 152, 0, 0);
			} else if (contiguousY) {
				int splitX = 144 - srcX;
				drawImageClipped(srcX, srcY, splitX, 152, 0, 0);
				drawImageClipped(0, srcY, endX, 152, splitX, 0);
			} else if (contiguousX) {
				int splitY = 168 - srcY;
				drawImageClipped(srcX, srcY + yOffset, 132, splitY, 0, yOffset);
				drawImageClipped(srcX, -yOffset, 132, endY, 0, splitY - yOffset);
			} else {
				int splitX = 144 - srcX;
				int splitY = 168 - srcY;
				drawImageClipped(srcX, srcY + yOffset, splitX, splitY, 0, yOffset);
				drawImageClipped(0, srcY + yOffset, endX, splitY, splitX, yOffset);
				drawImageClipped(srcX, -yOffset, splitX, endY, 0, splitY - yOffset);
				drawImageClipped(0, -yOffset, endX, endY, splitX, splitY - yOffset);
			}
		}
	}
	
	protected static void renderTileRegion(int left, int top, int right, int bottom) {
		int y = top;
		while (y <= bottom) {
			int x = left;
			while (x <= right) {
				// Map coordinates wrap modulo the map size, and buffer positions wrap modulo 18 x
				// 21 tiles.
				byte tileData = tileMap[y % mapHeightTiles * mapWidthTiles + x % mapWidthTiles];
				int screenX = x % 18 << 3;
				int screenY = y % 21 << 3;
				// The low 7 bits pick the tile, and bit 7 asks for a mirrored draw.
				int tileId = tileData & 127;
				int transform = GameCanvas.directionFlags((tileData & 128) != 0, false);
				int tileSrcX = tileId % tilesAcross << 3;
				int tileSrcY = tileId / tilesAcross << 3;
				backGraphics.setClip(screenX, screenY, 8, 8);
				if (transform == 0) {
					// An untransformed tile is drawn by clipping to the 8 x 8 cell and offsetting
					// the whole tileset image.
					GameCanvas.drawGameImage(currentMapId, screenX - tileSrcX, screenY - tileSrcY);
				} else {
					GameCanvas.drawTile(currentMapId, tileSrcX, tileSrcY, transform, screenX, screenY);
				}
				x++;
			}
			y++;
		}
	}
	
	protected static void drawImageClipped(int x, int y, int w, int h, int dx, int dy) {
		if (GameCanvas.screen != null) {
			GameCanvas.screen.setClip(dx, dy, w, h);
			// Anchor 20 is Graphics.TOP | Graphics.LEFT; the offset puts source (x, y) at
			// destination (dx, dy).
			GameCanvas.screen.drawImage(backBuffer, dx - x, dy - y, 20);
		}
	}
	
	static void updateCamera(boolean clampNear) {
		int targetX;
		int targetY;
		if (focusSprite == null) {
			targetX = minViewX;
			targetY = minViewY;
		} else {
			// pixelX and pixelY carry 8 fraction bits.
			targetX = focusSprite.pixelX >> 8;
			targetY = focusSprite.pixelY >> 8;
			// pixelX and pixelY carry 8 fraction bits. The offset is in 64ths of the view, so the
			// default 32 centres the sprite: 132 * 32 >> 6 = 66.
			targetX -= 132 * focusOffsetX >> 6;
			targetY -= 152 * focusOffsetY >> 6;
		}
		// When asked, limits each step to 8 px so renderTiles only needs one new tile strip per
		// side.
		if (clampNear) {
			if (targetX < viewX - 8) {
				targetX = viewX - 8;
			} else if (targetX > viewX + 8) {
				targetX = viewX + 8;
			}
			if (targetY < viewY - 8) {
				targetY = viewY - 8;
			} else if (targetY > viewY + 8) {
				targetY = viewY + 8;
			}
		}
		// After that, clamps to the map limits set in initCellData.
		if (targetX < minViewX) {
			targetX = minViewX;
		} else if (targetX > maxViewX) {
			targetX = maxViewX;
		}
		if (targetY < minViewY) {
			targetY = minViewY;
		} else if (targetY > maxViewY) {
			targetY = maxViewY;
		}
		viewX = targetX;
		viewY = targetY;
	}
	
	public static void setFocusSprite(Sprite sprite) {
		if (focusSprite == sprite) {
			return;
		}
		focusSprite = sprite;
		// The jump is not clamped, so the cached tile range is reset and redrawn in full.
		updateCamera(false);
		if (sprite != null) {
			clipLeft = viewX >> 3;
		}
		clipTop = viewY >> 3;
		clipRight = viewX + 132 >> 3;
		clipBottom = viewY + 152 >> 3;
		renderTileRegion(clipLeft, clipTop, clipRight, clipBottom);
	}
	
	public static void setFocusOffset(byte x, byte y) {
		focusOffsetX = x;
		focusOffsetY = y;
	}
	
	static boolean isNearView(int x, int y, int margin) {
		// Inputs carry 8 fraction bits; margin is in whole pixels around the view.
		x >>= 8;
		y >>= 8;
		return y < viewY + 152 + margin && y >= viewY - margin && x < viewX + 132 + margin && x >= viewX - margin;
	}
	
	public static boolean isSmallGroupId(int id) {
		return id >= 1 && id <= 8;
	}
	
	public static int stripFlagBits(int value) {
		// Keeps only the low 7 bits.
		return value & 127;
	}
	
	public static boolean isLargeGroupId(int id) {
		return id >= 9 && id <= 20;
	}
	
	/**
	 * Snaps to a grid node, then divides by 6 for the cell. Example: node (14, 11) with
	 * cellsPerRow 10 gives (2 + 10 * 1) << 1 = 24, plus 1 because 11 % 6 == 5, so 25.
	 */
	public static int toCellIndex(int x, int y) {
		int snapped = snapToGrid(x, y);
		int gridX = snapped >> 16;
		int gridY = snapped & '\uffff';
		int index = ((gridX / 6) + cellsPerRow * (gridY / 6)) << 1;
		if (gridY % 6 == 5) {
			index++;
		}
		return index;
	}
	
	public static int getCellFlag(int x, int y) {
		int index = toCellIndex(x, y);
		// An index outside cellFlags reads as 30.
		return (index >= 0 && index < cellCount) ? cellFlags[index] : 30;
	}

	/** Snaps a point to the nearest grid node; returns (x << 16) + y, or -1. */
	public static int snapToGrid(int x, int y) {
		// Grid nodes have x % 3 == 2 and y % 3 == 2. Example: (3, 5) has x % 3 == 0 and 5 % 3 ==
		// 2, so it snaps to (5, 5).
		if (x % 3 == 2 && x % 3 == y % 3) {
			return (x << 16) + y;
		}
		int result;
		if (x % 3 == 0) {
			if ((x + 2) % 3 == y % 3) {
				result = ((x + 2) << 16) + y;
			} else {
				int base = (x - 1) << 16;
				if ((x - 1) % 3 == (y + 1) % 3) {
					result = base + (y + 1);
				} else {
					result = base + (y - 1);
				}
			}
		} else if (x % 3 == 1) {
			if ((x - 2) % 3 == y % 3) {
				result = ((x - 2) << 16) + y;
			} else {
				int base = (x + 1) << 16;
				if ((x + 1) % 3 == (y + 1) % 3) {
					result = base + (y + 1);
				} else {
					result = base + (y - 1);
				}
			}
		} else {
			int base = x << 16;
			if (x % 3 == y % 3) {
				result = base + y;
			} else if (x % 3 == (y - 2) % 3) {
				result = base + (y - 2);
			} else {
				result = base + (y + 2);
			}
		}
		// Any result that is not a grid node gives -1.
		return (result >> 16) % 3 == 2 && (result >> 16) % 3 == (result & '\uffff') % 3 ? result : -1;
	}
	
	public static int pixelToCell(int px, int py) {
		// Two interleaved lattices. If the point is within |dx| + 2|dy| <= 2 of the even centre
		// (4-px column, 2-px row), the even cell is chosen. Example: (6, 3) sits on centre (6, 3),
		// giving cell (2, 2); otherwise (6, 3) after offsetting gives odd cell (3, 3).
		if (Math.abs(px - ((px & 65532) + 2)) + Math.abs((py - ((py & 65534) + 1)) << 1) <= 2) {
			return ((px >> 2 << 1) << 16) + (py >> 1 << 1);
		}
		px -= 2;
		py--;
		return px >= 0 && py >= 0 ? ((1 + (px >> 2 << 1)) << 16) + (1 + (py >> 1 << 1)) : -1;
	}
	
	public static int cellToPixel(int cx, int cy) {
		// Inverse of pixelToCell: cell (2, 2) gives (6, 3) and cell (3, 3) gives (8, 4), returned
		// as x << 16 plus y.
		return ((((cx << 2) >> 1) + 2) << 16) + (((cy << 1) >> 1) + 1);
	}
	
	public static int offsetCellCoords(int x, int y, int delta) {
		int snapped = snapToGrid(x, y);
		int gridX = snapped >> 16;
		int gridY = snapped & '\uffff';
		// Steps one node diagonally: bit 1 moves x by -3 (else +3), and bit 8 moves y by -3 (else
		// +3). Example: delta 9 gives (-3, -3).
		if ((delta & 1) != 0) {
			gridX -= 3;
		} else {
			gridX += 3;
		}
		if ((delta & 8) != 0) {
			gridY -= 3;
		} else {
			gridY += 3;
		}
		return (gridX << 16) + gridY;
	}
	
	public static int offsetCellCoordsCopy(int x, int y, int delta) {
		return offsetCellCoords(x, y, delta);
	}
	
	public static void setFlagArea(int x, int y, int flag, int radius, int shape) {
		int baseY;
		int row;
		int baseX;
		// A nonzero radius marks a (2r + 1)^2 block laid along the two grid diagonals; a zero
		// radius marks three cells on one diagonal, with shapes 9 and 6 using the other diagonal.
		if (radius != 0) {
			row = -radius;
			while (row <= radius) {
				baseX = x + row * 3;
				baseY = y + row * 3;
				for (int col = -radius; col <= radius; col++) {
					int index = toCellIndex(baseX - 3 * col, baseY + 3 * col);
					if (index >= 0 && index < cellCount) {
						cellFlags[index] |= (flag << 8) + 128;
					}
				}
				row++;
			}
		} else if (shape != 9 && shape != 6) {
			setCellFlag(x, y, flag);
			setCellFlag(x + 3, y + 3, flag);
			setCellFlag(x - 3, y - 3, flag);
		} else {
			setCellFlag(x, y, flag);
			setCellFlag(x + 3, y - 3, flag);
			setCellFlag(x - 3, y + 3, flag);
		}
	}
	
	public static void setCellFlag(int x, int y, int flag) {
		int index = toCellIndex(x, y);
		if (index >= 0 && index < cellCount) {
			// The OR lets flags stack, and indexes outside cellFlags are ignored.
			cellFlags[index] |= (flag << 8) + 128;
		}
	}
	
	/**
	 * Covers the same cells as setFlagArea with the same radius and shape, and keeps each cell's
	 * base value.
	 */
	public static void clearFlagArea(int x, int y, int radius, int shape) {
		int baseY;
		int row;
		int baseX;
		if (radius != 0) {
			row = -radius;
			while (row <= radius) {
				baseX = x + row * 3;
				baseY = y + row * 3;
				for (int col = -radius; col <= radius; col++) {
					int index = toCellIndex(baseX - 3 * col, baseY + 3 * col);
					if (index >= 0 && index < cellCount) {
						cellFlags[index] &= 127;
					}
				}
				row++;
			}
		} else if (shape != 9 && shape != 6) {
			clearCellFlag(x, y);
			clearCellFlag(x + 3, y + 3);
			clearCellFlag(x - 3, y - 3);
		} else {
			clearCellFlag(x, y);
			clearCellFlag(x + 3, y - 3);
			clearCellFlag(x - 3, y + 3);
		}
	}
	
	public static void clearCellFlag(int x, int y) {
		int index = toCellIndex(x, y);
		if (index >= 0 && index < cellCount) {
			cellFlags[index] &= 127;
		}
	}
}
