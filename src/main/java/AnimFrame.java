/*
 * Reads one animation set in the layout MakeData.buildAnims writes, from the image byte on: frame
 * count, then eight bytes per frame.
 */
import java.io.DataInputStream;

/**
 * One animation set of /anim.lz: the image it draws from and the frames cut out of it.
 */
public class AnimFrame {

	/** Index into GameCanvas.images. */
	int imageIndex;
	/** Six values a frame: source x, y, width, height, then the anchor offset dx, dy. */
	int[] frames;

	void load(DataInputStream in) throws Exception {
		imageIndex = in.readUnsignedByte();
		frames = new int[in.readUnsignedByte() * 6];
		for (int i = 0; i < frames.length; i += 6) {
			frames[i] = in.readUnsignedShort();
			frames[i + 1] = in.readUnsignedShort();
			frames[i + 2] = in.readUnsignedByte();
			frames[i + 3] = in.readUnsignedByte();
			// The anchor offsets are read signed, so values from -128 to 127 survive the
			// single-byte encoding.
			frames[i + 4] = in.readByte();
			frames[i + 5] = in.readByte();
		}
	}
}
