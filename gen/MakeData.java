/*
 * Compiles the text description into the game's binary resources. parse reads the lines once and
 * fills the static tables: texts, glyphs, images, animation sets, sounds and levels. main then
 * serialises each table into its own file. Most outputs are wrapped by container, a count followed
 * by an end-offset table; animations and maps are also LZMA-compressed. Each level is padded into
 * a node grid, checked for reachability from the leader, and turned into a tile and cell map plus
 * a list of object records. Every build step reads the shared static tables, so parse must run
 * first, and writeLogo needs a logo block in the description.
 */
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import javax.imageio.ImageIO;
import org.tukaani.xz.LZMA2Options;
import org.tukaani.xz.LZMAOutputStream;

/**
 * Writes every resource file the game reads from the readable description in gen/data.txt.
 * Run: java -cp ~/.m2/repository/org/tukaani/xz/1.9/xz-1.9.jar gen/MakeData.java gen/data.txt src/main/resources
 * The output is deterministic: the same description always gives the same bytes.
 */
public class MakeData {

	/**
	 * A paletted picture being drawn. pixels holds palette indices row by row at y * width + x.
	 * depth is the bits per pixel in the packed output. palettes[0] is the base palette, and every
	 * later entry must have the same length, as packImage checks.
	 */
	static class Img {
		int width, height, depth;
		boolean transparent;
		int[] pixels;
		List<int[]> palettes = new ArrayList<>(); // palette 0, then variant palettes

		Img(int width, int height, int depth, boolean transparent) {
			this.width = width;
			this.height = height;
			this.depth = depth;
			this.transparent = transparent;
			pixels = new int[width * height];
		}
	}

	/**
	 * One animation set: the image number it cuts frames from, and its frames. Several sets can
	 * share one frames list, so a frame line after a multi-id anim line reaches all of those sets.
	 */
	static class Anim {
		int image;
		List<int[]> frames = new ArrayList<>(); // x, y, w, h, dx, dy
	}

	/**
	 * texts holds this level's own strings and map holds the raw map lines. variantSets holds the
	 * sets flagged in add.bin. params keeps, per object letter, a FIFO of number lists that
	 * buildScene consumes in map reading order.
	 */
	static class Level {
		int tileset;
		TreeMap<Integer, String> texts = new TreeMap<>();
		List<String> map = new ArrayList<>();
		Set<Integer> variantSets = new TreeSet<>();
		Map<Character, Deque<int[]>> params = new HashMap<>();
	}

	/**
	 * These tables are TreeMaps keyed by id, so iteration and output follow the ids rather than
	 * the order of the description, which keeps the output deterministic.
	 */
	static TreeMap<Integer, String> sharedTexts = new TreeMap<>();
	static Map<Character, String> glyphs = new HashMap<>();
	static TreeMap<Integer, Img> images = new TreeMap<>();
	static Img logo;
	static TreeMap<Integer, Anim> anims = new TreeMap<>();
	static TreeMap<Integer, byte[]> sounds = new TreeMap<>();
	static TreeMap<Integer, Level> levels = new TreeMap<>();

	// Object letters: type, kind, anim set, default value, flags (the record Sprite.loadFrom reads)
	static final String LETTERS = "HFTSE+QXP?Z";
	/**
	 * Indexed by the letter's position in LETTERS. buildScene writes o[0] as type, o[4] as flags,
	 * o[2] as set and uses o[1] and o[3] as defaults; buildLevelSets collects o[2].
	 */
	static final int[][] OBJECTS = {
		{0, 0, 0, 6, 12}, {0, 1, 1, 6, 12}, {1, 3, 2, 0, 8}, {2, 0, 3, 0, 8}, {3, 0, 7, 5, 8}, {3, 1, 8, 2, 8},
		{3, 2, 9, 0, 8}, {4, 0, 10, 2, 8}, {5, 0, 4, 0, 8}, {6, 0, 5, 0, 8}, {7, 0, 6, 0, 8}};
	static final int MIN_COLS = 16, MIN_ROWS = 72;

	public static void main(String[] args) throws Exception {
		// Lets BufferedImage and ImageIO work without a display when the logo is written.
		System.setProperty("java.awt.headless", "true");
		parse(Files.readAllLines(Paths.get(args[0]), StandardCharsets.UTF_8));
		Path out = Paths.get(args[1]);
		Files.createDirectories(out);
		write(out, "str.bin", buildTexts());
		write(out, "images.b", buildImages());
		// anim.lz and add.bin are containers that hold a single section.
		write(out, "anim.lz", container(List.of(lzma(buildAnims()))));
		write(out, "add.bin", container(List.of(buildLevelSets())));
		List<byte[]> maps = new ArrayList<>(), scenes = new ArrayList<>();
		// Levels are fetched by counting up to size - 1. With keys 0 and 2, size is 2, so level 1
		// comes back null and fails here.
		for (int n = 0; n < levels.size(); n++) {
			Level level = levels.get(n);
			if (level == null) fail("level " + n + " missing");
			char[][] grid = grid(level, n);
			// The reachability check runs before any map or scene bytes for the level are built,
			// so a bad level stops the run before map.lz is written.
			checkPaths(grid, n);
			maps.add(lzma(buildMap(level, grid)));
			scenes.add(buildScene(level, grid, n));
		}
		write(out, "map.lz", container(maps));
		write(out, "scn.bin", container(scenes));
		// Sound ids are not stored; each clip's index in the container is its rank among the ids.
		write(out, "sound.bin", container(new ArrayList<>(sounds.values())));
		writeLogo(out.resolve("logo.png"));
	}

	// ---- parsing ----

	static void parse(List<String> lines) {
		// The block currently open. Shape, frame, palette and level lines apply to whichever of
		// these is set.
		Img image = null;
		Anim anim = null;
		Level level = null;
		boolean inMap = false;
		for (int lineNo = 0; lineNo < lines.size(); lineNo++) {
			String line = lines.get(lineNo);
			// Map lines are taken verbatim, with no quote or comment handling, until a line that
			// trims to "end".
			if (inMap) {
				if (line.trim().equals("end")) inMap = false;
				else level.map.add(line);
				continue;
			}
			// The text between the first and last double quote is kept whole, spaces and '#'
			// included, and cut off before splitting. For example, text 3 "a # b" gives quoted "a
			// # b" and the words text, 3.
			String quoted = null;
			int q = line.indexOf('"');
			if (q >= 0) {
				int q2 = line.lastIndexOf('"');
				if (q2 == q) fail("line " + (lineNo + 1) + ": unclosed quote");
				quoted = line.substring(q + 1, q2);
				line = line.substring(0, q);
			}
			// '#' starts a comment only at the line start or after whitespace, so a word such as
			// a#b keeps its hash.
			int hash = line.indexOf('#');
			if (hash == 0 || (hash > 0 && Character.isWhitespace(line.charAt(hash - 1)))) line = line.substring(0, hash);
			String[] t = line.trim().split("\\s+");
			// Blank and comment-only lines split into a single empty word.
			if (t[0].isEmpty()) continue;
			if (List.of("glyph", "image", "logo", "blank", "anim", "sound", "level").contains(t[0])) {
				image = null; // a new block: shapes, frames and level lines no longer go to the previous one
				anim = null;
				level = null;
			}
			try {
				switch (t[0]) {
					case "text" -> {
						// A text line inside a level block belongs to that level; otherwise it is
						// shared. A level block ends only at another block keyword.
						int id = num(t[1]);
						if (quoted == null) fail("text without quotes");
						(level != null ? level.texts : sharedTexts).put(id, quoted);
					}
					case "glyph" -> glyphs.put(t[1].charAt(0), t[2]);
					case "image", "logo" -> {
						// The logo is always 8 bits per pixel and opaque, and it is kept apart
						// from the numbered images.
						if (t[0].equals("logo")) image = logo = new Img(num(t[1]), num(t[2]), 8, false);
						else if (t[2].equals("from")) {
							// A copy takes the size, depth, transparency and pixels but not the
							// palettes, so the copy starts with none and needs its own palette
							// line.
							Img src = images.get(num(t[3]));
							image = new Img(src.width, src.height, src.depth, src.transparent);
							image.pixels = src.pixels.clone();
						} else image = new Img(num(t[2]), num(t[3]), num(t[4]), t.length > 5 && t[5].equals("transparent"));
						if (image != logo) images.put(num(t[1]), image);
					}
					case "palette" -> {
						// A palette line replaces the base palette and also drops any variants
						// added before it.
						image.palettes.clear();
						image.palettes.add(colours(t));
					}
					case "variant" -> image.palettes.add(colours(t));
					// The raw line is passed along so write can take its text after the sixth
					// word, spaces included.
					case "rect", "oval", "bits", "write", "copy", "mirror" -> draw(image, t, line);
					case "blank" -> {
						for (int id : list(t[1])) {
							// A blank image is 8x8, 4 bits, transparent and all index 0, with a
							// two-entry palette.
							Img blank = new Img(8, 8, 4, true);
							blank.palettes.add(new int[] {0, 0xffffff});
							images.put(id, blank);
						}
					}
					case "anim" -> {
						Anim first = null;
						for (int set : list(t[1])) {
							anim = new Anim();
							anim.image = num(t[2]);
							// "same M" shares set M's frames list. Otherwise every later id on the
							// line shares the first id's list, so frame lines that follow fill all
							// of them at once.
							if (t.length > 4 && t[3].equals("same")) anim.frames = anims.get(num(t[4])).frames;
							else if (first != null) anim.frames = first.frames;
							if (first == null) first = anim;
							anims.put(set, anim);
						}
					}
					case "frame" -> anim.frames.add(new int[] {num(t[1]), num(t[2]), num(t[3]), num(t[4]), num(t[5]), num(t[6])});
					case "frames" -> {
						// Words 1 to 5 are y, w, h, dx and dy, and each word after them is an x.
						// For example, frames 0 16 16 0 0 0 16 32 gives three 16x16 frames at x 0,
						// 16 and 32.
						for (int i = 6; i < t.length; i++)
							anim.frames.add(new int[] {num(t[i]), num(t[1]), num(t[2]), num(t[3]), num(t[4]), num(t[5])});
					}
					case "sound" -> sounds.put(num(t[1]), midi(num(t[2]), num(t[3]), Arrays.copyOfRange(t, 4, t.length)));
					case "level" -> {
						level = new Level();
						// The tileset is the fourth word; the third word is not read.
						level.tileset = num(t[3]);
						levels.put(num(t[1]), level);
					}
					case "recolour" -> level.variantSets.add(num(t[1]));
					case "map" -> inMap = true;
					default -> {
						// Any other word must be a single object letter inside a level. Its
						// numbers feed the next object of that letter that buildScene reaches.
						if (level == null || t[0].length() != 1 || LETTERS.indexOf(t[0].charAt(0)) < 0) fail("unknown command");
						int[] values = new int[t.length - 1];
						for (int i = 1; i < t.length; i++) values[i - 1] = num(t[i]);
						level.params.computeIfAbsent(t[0].charAt(0), c -> new ArrayDeque<>()).add(values);
					}
				}
			} catch (RuntimeException e) {
				// Every failure is rethrown with the 1-based line number and the raw line.
				throw new RuntimeException("data line " + (lineNo + 1) + ": " + lines.get(lineNo) + ": " + e.getMessage(), e);
			}
		}
	}

	static int num(String s) {
		return Integer.parseInt(s);
	}

	/** "11,13-21" gives 11, 13, 14, ..., 21. */
	static List<Integer> list(String s) {
		List<Integer> ids = new ArrayList<>();
		for (String part : s.split(",")) {
			String[] range = part.split("-");
			for (int i = num(range[0]); i <= num(range[range.length - 1]); i++) ids.add(i);
		}
		return ids;
	}

	static int[] colours(String[] t) {
		int[] palette = new int[t.length - 1];
		// Each word is a hex RGB value, so ff8000 gives 0xff8000.
		for (int i = 1; i < t.length; i++) palette[i - 1] = Integer.parseInt(t[i], 16);
		return palette;
	}

	static void fail(String message) {
		throw new IllegalStateException(message);
	}

	// ---- drawing: flat shapes into palette indices ----

	static void draw(Img img, String[] t, String line) {
		// Coordinates and colours are re-parsed from t on every use. Every pixel goes through
		// plot, so a shape crossing the image edge fails instead of being clipped.
		switch (t[0]) {
			case "rect" -> {
				for (int y = 0; y < num(t[4]); y++)
					for (int x = 0; x < num(t[3]); x++) plot(img, num(t[1]) + x, num(t[2]) + y, num(t[5]));
			}
			case "oval" -> {
				double w = num(t[3]), h = num(t[4]);
				for (int y = 0; y < h; y++)
					for (int x = 0; x < w; x++) {
						// Each pixel's centre is normalised to -1..1 on both axes and kept if it
						// lies inside the unit circle. With w = 4, column 0 gives ex = (0.5 - 2) /
						// 2 = -0.75.
						double ex = (x + 0.5 - w / 2) / (w / 2), ey = (y + 0.5 - h / 2) / (h / 2);
						if (ex * ex + ey * ey <= 1.0) plot(img, num(t[1]) + x, num(t[2]) + y, num(t[5]));
					}
			}
			case "bits" -> pattern(img, num(t[1]), num(t[2]), 1, num(t[3]), t[4]);
			case "write" -> { // write X Y SCALE STEP COLOUR TEXT (STEP 0: proportional)
				int x = num(t[1]), scale = num(t[3]), step = num(t[4]);
				// A split limited to 7 words leaves the whole text in word 6.
				String text = line.trim().split("\\s+", 7)[6];
				for (char c : text.toCharArray()) {
					String glyph = c == ' ' ? "..." : glyphs.get(c);
					if (glyph == null) fail("no glyph " + c);
					pattern(img, x, num(t[2]), scale, num(t[5]), glyph);
					// A fixed step, or else the glyph's first row length plus one column, times
					// scale. "X.X/XXX" at scale 2 advances 8.
					x += step > 0 ? step : (glyph.indexOf('/') + 1) * scale;
				}
			}
			case "copy", "mirror" -> {
				int sx = num(t[1]), sy = num(t[2]), w = num(t[3]), h = num(t[4]), dx = num(t[5]), dy = num(t[6]);
				// Reading from a snapshot lets source and destination overlap. mirror takes source
				// columns right to left.
				int[] src = img.pixels.clone();
				for (int y = 0; y < h; y++)
					for (int x = 0; x < w; x++) {
						int from = t[0].equals("copy") ? sx + x : sx + w - 1 - x;
						plot(img, dx + x, dy + y, src[(sy + y) * img.width + from]);
					}
			}
		}
	}

	/** Rows separated by '/', 'X' sets the colour, anything else leaves the pixel. */
	static void pattern(Img img, int x0, int y0, int scale, int colour, String rows) {
		// Each character becomes a scale x scale block, and rows may differ in length.
		String[] r = rows.split("/");
		for (int y = 0; y < r.length * scale; y++)
			for (int x = 0; x < r[y / scale].length() * scale; x++)
				if (r[y / scale].charAt(x / scale) == 'X') plot(img, x0 + x, y0 + y, colour);
	}

	static void plot(Img img, int x, int y, int colour) {
		if (x < 0 || y < 0 || x >= img.width || y >= img.height) fail("pixel " + x + "," + y + " outside the image");
		img.pixels[y * img.width + x] = colour;
	}

	// ---- /str.bin ----

	static byte[] buildTexts() throws IOException {
		List<byte[]> sections = new ArrayList<>();
		// Section 0 holds the shared texts; then comes one section per level in id order.
		sections.add(textSection(sharedTexts, "shared"));
		for (Map.Entry<Integer, Level> e : levels.entrySet()) sections.add(textSection(e.getValue().texts, "level " + e.getKey()));
		return container(sections);
	}

	static byte[] textSection(TreeMap<Integer, String> texts, String what) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// TreeMap keys are sorted and unique, so lastKey == size - 1 (with non-negative ids) means
		// the ids are exactly 0..size-1. The count must fit one byte, and each string is led by a
		// u16 UTF-8 byte length.
		if (texts.size() > 255 || (!texts.isEmpty() && texts.lastKey() != texts.size() - 1)) fail(what + " texts must be numbered 0..n");
		out.writeByte(texts.size());
		for (String s : texts.values()) {
			byte[] utf = s.getBytes(StandardCharsets.UTF_8);
			out.writeShort(utf.length);
			out.write(utf);
		}
		return bytes.toByteArray();
	}

	// ---- /images.b ----

	static byte[] buildImages() throws IOException {
		List<byte[]> sections = new ArrayList<>();
		// Ids 0 to 20 are packed with 7 skipped, giving 20 sections.
		for (int id = 0; id <= 20; id++) {
			if (id == 7) continue; // image 7 has no section; later images sit one lower
			Img img = images.get(id);
			if (img == null) fail("image " + id + " missing");
			sections.add(packImage(img, id));
		}
		return container(sections);
	}

	/** Section 0: packed header, palette, rows each led by filter byte 0. Sections 1..: variant palettes. */
	static byte[] packImage(Img img, int id) throws IOException {
		int[] palette = img.palettes.get(0);
		// Rows are rounded up to whole bytes: width 10 at depth 4 is 40 bits, so 5 bytes.
		int bytesPerRow = (img.width * img.depth + 7) / 8;
		// Width and height must fit the 9-bit header fields, and the row data with its filter
		// bytes must fit 65535 bytes.
		if (img.width > 511 || img.height > 511 || img.height * (bytesPerRow + 1) > 65535) fail("image " + id + " too big");
		if (palette.length > (1 << img.depth) || palette.length > 256) fail("image " + id + " palette too long");
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(body);
		// bit 30 transparency, bits 26-29 depth, bits 17-25 PNG width, bits 8-16 row count, low byte entries - 1
		out.writeInt((img.transparent ? 1 << 30 : 0) | img.depth << 26 | img.width << 17 | img.height << 8 | (palette.length - 1));
		// The palette is written right after the header.
		writePalette(out, palette);
		for (int y = 0; y < img.height; y++) {
			byte[] row = new byte[bytesPerRow];
			for (int x = 0; x < img.width; x++) {
				int p = img.pixels[y * img.width + x];
				if (p >= palette.length) fail("image " + id + " uses colour " + p + " beyond its palette");
				int bit = x * img.depth;
				// Pixels are packed most significant bits first. At depth 4, x = 0 shifts by 4
				// into the high nibble and x = 1 shifts by 0 into the low nibble.
				row[bit / 8] |= p << (8 - img.depth - bit % 8);
			}
			// Each row is led by a 0 byte, PNG's filter type None.
			out.writeByte(0);
			out.write(row);
		}
		List<byte[]> sections = new ArrayList<>();
		sections.add(body.toByteArray());
		// Variant sections hold only the RGB triplets, without a header or pixels.
		for (int v = 1; v < img.palettes.size(); v++) {
			if (img.palettes.get(v).length != palette.length) fail("image " + id + " variant palette length differs");
			ByteArrayOutputStream variant = new ByteArrayOutputStream();
			writePalette(new DataOutputStream(variant), img.palettes.get(v));
			sections.add(variant.toByteArray());
		}
		return container(sections);
	}

	static void writePalette(DataOutputStream out, int[] palette) throws IOException {
		for (int rgb : palette) {
			// writeByte keeps only the low 8 bits, so the shifts pick out red, green and blue.
			out.writeByte(rgb >> 16);
			out.writeByte(rgb >> 8);
			out.writeByte(rgb);
		}
	}

	// ---- /anim.lz (before LZMA) and /add.bin ----

	static byte[] buildAnims() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// Set ids must run 0..size-1 with at least 31 sets; the table starts with a u16 set count.
		if (anims.lastKey() != anims.size() - 1 || anims.size() < 31) fail("animation sets must be numbered 0..30 or more");
		out.writeShort(anims.size());
		for (Map.Entry<Integer, Anim> e : anims.entrySet()) {
			Anim a = e.getValue();
			Img img = images.get(a.image);
			// Only ids that buildImages packs are allowed, meaning 0 to 20 except 7.
			if (a.image == 7 || a.image > 20 || img == null || a.frames.isEmpty()) fail("anim " + e.getKey() + ": bad image or no frames");
			// Each set is led by its length: 2 bytes for image and count, plus 8 per frame (x, y
			// as u16; w, h, dx, dy as one byte each).
			out.writeShort(2 + 8 * a.frames.size());
			out.writeByte(a.image);
			out.writeByte(a.frames.size());
			for (int[] f : a.frames) {
				if (f[0] < 0 || f[1] < 0 || f[0] + f[2] > img.width || f[1] + f[3] > img.height)
					fail("anim " + e.getKey() + ": frame " + Arrays.toString(f) + " outside image " + a.image);
				out.writeShort(f[0]);
				out.writeShort(f[1]);
				out.writeByte(f[2]);
				out.writeByte(f[3]);
				// dx and dy keep their low byte, and AnimFrame reads them back signed.
				out.writeByte(f[4]);
				out.writeByte(f[5]);
			}
		}
		return bytes.toByteArray();
	}

	/** Per level: the sprite sets it uses (both heroes and every placed object's set) and their variant flag. */
	static byte[] buildLevelSets() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// The level count and every set id are written as single bytes.
		bytes.write(levels.size());
		for (int n = 0; n < levels.size(); n++) {
			Level level = levels.get(n);
			// Sets 0 and 1 are always included; the TreeSet sorts the sets and drops duplicates.
			TreeSet<Integer> sets = new TreeSet<>(List.of(0, 1));
			for (String row : level.map)
				for (char c : row.toCharArray())
					if (LETTERS.indexOf(c) >= 0) sets.add(OBJECTS[LETTERS.indexOf(c)][2]);
			bytes.write(sets.size());
			for (int set : sets) {
				bytes.write(set);
				bytes.write(level.variantSets.contains(set) ? 1 : 0);
			}
		}
		return bytes.toByteArray();
	}

	// ---- levels: node grid, /map.lz and /scn.bin ----

	/** The node map padded with outside ('-') to at least 16 columns x 72 rows. */
	static char[][] grid(Level level, int n) {
		// For example, a 20-line map whose longest row is 18 gives 18 columns by 72 rows.
		int cols = MIN_COLS, rows = Math.max(MIN_ROWS, level.map.size());
		for (String row : level.map) cols = Math.max(cols, row.length());
		// The tile and cell sizes in buildMap divide exactly only under these two rules.
		if (cols % 2 != 0 || rows % 8 != 0) fail("level " + n + ": map needs an even column count and rows in eights");
		char[][] grid = new char[rows][cols];
		for (int k = 0; k < rows; k++)
			for (int i = 0; i < cols; i++) {
				String row = k < level.map.size() ? level.map.get(k) : "";
				// Short rows and missing rows are padded with '-'.
				grid[k][i] = i < row.length() ? row.charAt(i) : '-';
			}
		return grid;
	}

	/** Ground value of a node: 0 floor, 1 wall, 9 pit or water, 30 outside. */
	static int value(char c) {
		if (c == '.' || LETTERS.indexOf(c) >= 0) return 0;
		if (c == '#') return 1;
		if (c == '~') return 9;
		if (c == ' ' || c == '-') return 30;
		fail("unknown map character '" + c + "'");
		return 0;
	}

	static int tileOf(int value) {
		// Maps a ground value to a tile: 0 gives 0, 1..8 give 1, 9..20 give 2, anything else gives
		// 3.
		return value == 0 ? 0 : value <= 8 ? 1 : value <= 20 ? 2 : 3;
	}

	/** Grid node (i, k): cellX = 6i + 2 (even k) or 6i + 5 (odd k), cellY = 3k + 2; its pixel is (2 * cellX + 2, cellY + 1). */
	static int cellX(int i, int k) {
		// For example, i = 2 and k = 3 give cellX 17, nodeX 36 and nodeY 12.
		return 6 * i + (k % 2 == 0 ? 2 : 5);
	}

	static int nodeX(int i, int k) {
		return 2 * cellX(i, k) + 2;
	}

	static int nodeY(int k) {
		return 3 * k + 3;
	}

	static byte[] buildMap(Level level, char[][] grid) throws IOException {
		int rows = grid.length, cols = grid[0].length;
		// Each pair of grid columns spans 24 pixels and every 8 rows span 24 pixels. 16 x 72 nodes
		// give 24 x 27 tiles.
		int widthTiles = cols * 12 / 8, heightTiles = rows * 3 / 8; // 12 px per node column, 3 px per node row
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeByte(0);
		out.writeShort(level.tileset);
		out.writeShort(widthTiles);
		out.writeShort(heightTiles);
		out.writeInt(0);
		// each 8x8 tile shows the ground of the node nearest to its centre
		for (int ty = 0; ty < heightTiles; ty++)
			for (int tx = 0; tx < widthTiles; tx++) {
				// The nearest node is found by a full scan. The strict < keeps the first node
				// found on ties, so earlier rows and columns win.
				int best = Integer.MAX_VALUE, tile = 3;
				for (int k = 0; k < rows; k++)
					for (int i = 0; i < cols; i++) {
						int dx = nodeX(i, k) - (8 * tx + 4), dy = nodeY(k) - (8 * ty + 4);
						if (dx * dx + dy * dy < best) {
							best = dx * dx + dy * dy;
							tile = tileOf(value(grid[k][i]));
						}
					}
				out.writeByte(tile);
			}
		int cellsPerRow = cols, cellRows = rows / 2;
		out.writeInt(0);
		out.writeShort(cellsPerRow);
		out.writeShort(cellRows);
		// Two grid rows share a cell row, and each node gets one byte at (i + cols * (k / 2)) * 2
		// + k % 2. With 16 columns, i = 3 and k = 5 give byte 71.
		byte[] cells = new byte[cellsPerRow * cellRows * 2];
		for (int k = 0; k < rows; k++)
			for (int i = 0; i < cols; i++) cells[(i + cellsPerRow * (k / 2)) * 2 + k % 2] = (byte) (value(grid[k][i]) - 1);
		out.write(cells);
		return bytes.toByteArray();
	}

	static byte[] buildScene(Level level, char[][] grid, int n) throws IOException {
		ByteArrayOutputStream records = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(records);
		Map<Character, Deque<int[]>> params = new HashMap<>();
		// The deques are copied because polling consumes them and level.params must stay intact.
		level.params.forEach((c, q) -> params.put(c, new ArrayDeque<>(q)));
		int count = 0, leaders = 0;
		for (int k = 0; k < grid.length; k++)
			for (int i = 0; i < grid[k].length; i++) {
				int letter = LETTERS.indexOf(grid[k][i]);
				if (letter < 0) continue;
				int[] o = OBJECTS[letter];
				int kind = o[1], value = o[3];
				Deque<int[]> q = params.get(grid[k][i]);
				// Parameter lines are handed out in row-major map order. The first number replaces
				// the default value and the second replaces the kind.
				int[] p = q == null ? null : q.poll();
				if (p != null && p.length > 0) value = p[0];
				if (p != null && p.length > 1) kind = p[1];
				// Types 1 and 2 use value as an index into the level's texts, so that text must
				// exist.
				if ((o[0] == 1 || o[0] == 2) && !level.texts.containsKey(value)) fail("level " + n + ": text " + value + " missing");
				if (letter == 0) leaders++;
				int px = nodeX(i, k), py = nodeY(k);
				// The length counts the 18 bytes after itself. Sprite.loadFrom reads type at +2,
				// kind +3, flags +4, set +5, cellX +6, cellY +8, facing +18 and value +19.
				out.writeShort(18); // record: length, type, kind, flags, set, cellX, cellY, bounds, facing, value
				out.write(new byte[] {(byte) o[0], (byte) kind, (byte) o[4], (byte) o[2]});
				// cellY is 3k + 2, and the bounds are a 32-pixel box around the node's pixel with
				// the low corner clamped at 0.
				for (int v : new int[] {cellX(i, k), 3 * k + 2, Math.max(0, px - 16), Math.max(0, py - 16), px + 16, py + 16}) out.writeShort(v);
				out.writeByte(0);
				out.writeByte(value);
				count++;
			}
		// A letter with leftover parameter lines fails, because its lines outnumber its objects.
		params.forEach((c, q) -> { if (!q.isEmpty()) fail("level " + n + ": more '" + c + "' lines than objects"); });
		if (leaders != 1 || count > 80) fail("level " + n + ": needs one leader and at most 80 objects");
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// The scene is a u16 record count followed by the records.
		new DataOutputStream(bytes).writeShort(count);
		records.writeTo(bytes);
		return bytes.toByteArray();
	}

	/**
	 * Breadth-first walk from the leader over diagonal steps: from (i, k) to rows k +- 1, columns i and i - 1
	 * (even k) or i and i + 1 (odd k). Talkers, signs, hazards and help points block; every object must be
	 * reached or be next to a reached node.
	 */
	static void checkPaths(char[][] grid, int n) {
		int rows = grid.length, cols = grid[0].length;
		boolean[][] seen = new boolean[rows][cols];
		ArrayDeque<int[]> queue = new ArrayDeque<>();
		// Every 'H' is a start, and buildScene later insists on exactly one.
		for (int k = 0; k < rows; k++)
			for (int i = 0; i < cols; i++)
				if (grid[k][i] == 'H') {
					seen[k][i] = true;
					queue.add(new int[] {i, k});
				}
		while (!queue.isEmpty()) {
			int[] at = queue.poll();
			for (int[] next : neighbours(at[0], at[1], rows, cols)) {
				char c = grid[next[1]][next[0]];
				// A node can be walked if it is floor and is not T, S, X or ?; these are the
				// letters whose types Sprite.blocks treats as blocking.
				if (!seen[next[1]][next[0]] && value(c) == 0 && "TSX?".indexOf(c) < 0) {
					seen[next[1]][next[0]] = true;
					queue.add(next);
				}
			}
		}
		for (int k = 0; k < rows; k++)
			for (int i = 0; i < cols; i++) {
				if (LETTERS.indexOf(grid[k][i]) < 0 || seen[k][i]) continue;
				boolean touched = false;
				for (int[] m : neighbours(i, k, rows, cols)) touched |= seen[m[1]][m[0]];
				// A blocking object only needs a reached neighbour, since it is used by bumping
				// into it. 'Z' must be reached itself, and so must anything else not next to the
				// walk.
				if (!touched || grid[k][i] == 'Z') fail("level " + n + ": '" + grid[k][i] + "' at column " + i + " row " + k + " cannot be reached");
			}
	}

	static List<int[]> neighbours(int i, int k, int rows, int cols) {
		List<int[]> list = new ArrayList<>();
		// Even rows lean left: k = 4, i = 3 gives rows 3 and 5, columns 3 and 2.
		int other = k % 2 == 0 ? i - 1 : i + 1;
		for (int row : new int[] {k - 1, k + 1})
			for (int col : new int[] {i, other})
				if (row >= 0 && row < rows && col >= 0 && col < cols) list.add(new int[] {col, row});
		return list;
	}

	// ---- /sound.bin: one tiny Standard MIDI File (format 0) per clip ----

	static byte[] midi(int program, int ticks, String[] notes) {
		ByteArrayOutputStream track = new ByteArrayOutputStream();
		track.writeBytes(new byte[] {0, (byte) 0xff, 0x51, 3, 0x07, (byte) 0xa1, 0x20}); // 120 bpm
		// Sets the instrument on channel 0 at delta time 0.
		track.writeBytes(new byte[] {0, (byte) 0xc0, (byte) program});
		int rest = 0;
		for (String note : notes) {
			if (note.equals("-")) {
				rest += ticks;
				continue;
			}
			// The letter's position in the string is its semitone, plus one for '#'. A#3 gives 9 +
			// 1 = 10 and key 12 * 4 + 10 = 58; C4 gives 60.
			int semitone = "C D EF G A B".indexOf(note.charAt(0)) + (note.charAt(1) == '#' ? 1 : 0);
			if (semitone < 0) fail("bad note " + note);
			int key = 12 * (note.charAt(note.length() - 1) - '0' + 1) + semitone;
			// The ticks from rests pile up and become the delay before the next note-on.
			varLength(track, rest);
			track.writeBytes(new byte[] {(byte) 0x90, (byte) key, 100});
			varLength(track, ticks);
			track.writeBytes(new byte[] {(byte) 0x80, (byte) key, 0});
			rest = 0;
		}
		// Any trailing rests delay the end-of-track event.
		varLength(track, rest);
		track.writeBytes(new byte[] {(byte) 0xff, 0x2f, 0});
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		// A format 0 header with one track at 96 ticks per quarter note, followed by the track
		// tag.
		file.writeBytes(new byte[] {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96, 'M', 'T', 'r', 'k'});
		int length = track.size();
		file.writeBytes(new byte[] {(byte) (length >> 24), (byte) (length >> 16), (byte) (length >> 8), (byte) length});
		file.writeBytes(track.toByteArray());
		return file.toByteArray();
	}

	/** MIDI variable-length number: 7 bits a byte, high bit set on all but the last. */
	static void varLength(ByteArrayOutputStream out, int value) {
		for (int shift = 21; shift > 0; shift -= 7)
			if (value >> shift != 0) out.write(128 | (value >> shift & 127));
		out.write(value & 127);
	}

	// ---- containers, LZMA, files ----

	/** u16 count N, N u32 end offsets counted from the end of the table, then the sections. */
	static byte[] container(List<byte[]> sections) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeShort(sections.size());
		int end = 0;
		// End offsets are running totals: sections of 3 and 5 bytes give 3 and 8.
		for (byte[] s : sections) out.writeInt(end += s.length);
		for (byte[] s : sections) out.write(s);
		return bytes.toByteArray();
	}

	/** .lzma stream: 13-byte header (properties, dictionary size, unpacked size little-endian), no end marker. */
	static byte[] lzma(byte[] data) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		LZMA2Options options = new LZMA2Options();
		// The dictionary is 64 KiB. Passing the known length puts the unpacked size in the header
		// instead of an end marker.
		options.setDictSize(1 << 16);
		try (LZMAOutputStream out = new LZMAOutputStream(bytes, options, data.length)) {
			out.write(data);
		}
		return bytes.toByteArray();
	}

	static void write(Path dir, String name, byte[] data) throws IOException {
		Files.write(dir.resolve(name), data);
		System.out.println(name + ": " + data.length + " bytes");
	}

	static void writeLogo(Path file) throws IOException {
		int[] palette = logo.palettes.get(0);
		// The palette is split into channel arrays for an 8-bit IndexColorModel, and each pixel is
		// stored as its palette index.
		byte[] r = new byte[palette.length], g = new byte[palette.length], b = new byte[palette.length];
		for (int i = 0; i < palette.length; i++) {
			r[i] = (byte) (palette[i] >> 16);
			g[i] = (byte) (palette[i] >> 8);
			b[i] = (byte) palette[i];
		}
		BufferedImage image = new BufferedImage(logo.width, logo.height, BufferedImage.TYPE_BYTE_INDEXED, new IndexColorModel(8, palette.length, r, g, b));
		for (int y = 0; y < logo.height; y++)
			for (int x = 0; x < logo.width; x++) image.getRaster().setSample(x, y, 0, logo.pixels[y * logo.width + x]);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ImageIO.write(image, "png", bytes);
		write(file.getParent(), file.getFileName().toString(), bytes.toByteArray());
	}
}
