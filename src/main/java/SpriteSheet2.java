/*
 * Holds sprite data read by load: source rectangles in a shared image, cells made of positioned
 * parts, and animations listing cell indices with durations. Drawing walks a cell's 4-byte parts
 * (region index, flag bits, signed x and y offsets). It flips positions around the anchor as
 * requested and hands each visible region to TextRenderer.drawImageRegion. load must run and image
 * must be set before any draw call, and load must run before any bounds call.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet2
{
	/**
	 * Per animation, pairs of bytes: cell index at even positions, duration in ticks at odd
	 * positions.
	 */
	byte[][] frameIndices;
	public byte[][] cells;
	int version;
	byte[] animFlags;
	/**
	 * Four shorts per region: source x, y, width, height, each read as an unsigned byte.
	 */
	short[] regions;
	byte[] frameCounts;
	/**
	 * Four slots per animation; only as many are filled as the record length gives.
	 */
	short[] animOffsets;
	public Image image;

	public final void drawSequence(Graphics g, int anchorX, int anchorY, boolean flip, boolean flipV, int index)
	{
		byte[] part = this.cells[index];

		for (int i = 0; i < part.length; i += 4) {
			// The region index is read unsigned and scaled by 4 to reach its four entries in
			// regions.
			int num = (part[i] & 0xFF) << 2;
			int flags = part[(i + 1)] & 0xFF;
			short srcX = this.regions[num];
			short srcY = this.regions[(num + 1)];
			short width = this.regions[(num + 2)];
			short height = this.regions[(num + 3)];
			// Bit 0 of a part's flags flips that part horizontally on its own; the XOR with the
			// caller's flip cancels when both are set.
			boolean flipX = flip ^ (flags & 0x1) != 0;
			boolean flipY = flipV ^ (flags & 0x2) != 0;
			int dx = flip ? anchorX - part[(i + 2)] : anchorX + part[(i + 2)];
			int dy = flipV ? anchorY - part[(i + 3)] : anchorY + part[(i + 3)];
			// Flipped parts are shifted by their size so they cover the mirrored span; e.g.
			// anchorX 50, offset 10, width 8 and flip give dx 40 then 32, covering 32 to 40, the
			// mirror of 60 to 68.
			dx -= (flipX ? width : 0);
			dy -= (flipY ? height : 0);
			int transform = getFlipBits(flipX, flipY);
			// only draw parts that touch the 128x128 view
			if ((dy <= 128) && (dy + height >= 0) && (dx <= 128) && (dx + width >= 0))
			{
				drawRegion(g, srcX, srcY, width, height, transform, dx, dy);
			}
		}
	}

	private void drawRegion(Graphics g, int sx, int sy, int w, int h, int transform, int dx, int dy)
	{
		TextRenderer.drawImageRegion(g, this.image, sx, sy, w, h, transform, dx, dy);
	}

	public final void drawSequenceReflected(Graphics g, int anchorX, int anchorY, boolean flip, boolean flipV, int index, int width, int axis, int offset)
	{
		byte[] part = this.cells[index];

		for (int i = 0; i < part.length; i += 4) {
			int num = (part[i] & 0xFF) << 2;
			int flags = part[(i + 1)] & 0xFF;
			short srcX = this.regions[num];
			short srcY = this.regions[(num + 1)];
			short regionW = this.regions[(num + 2)];
			short regionH = this.regions[(num + 3)];
			boolean flipX = flip ^ (flags & 0x1) != 0;
			boolean flipY = flipV ^ (flags & 0x2) != 0;
			int dx = flip ? anchorX - part[(i + 2)] : anchorX + part[(i + 2)];
			int dy = flipV ? anchorY - part[(i + 3)] : anchorY + part[(i + 3)];
			dx -= (flipX ? regionW : 0);
			dy -= (flipY ? regionH : 0);
			// The horizontal flip passed on is the inverse of drawSequence's, so each region is
			// drawn mirrored compared with the normal draw.
			int transform = getFlipBits(!flipX, flipY);
			// x position mirrored around the given axis; visibility is tested on the unmirrored x
			int mirroredX = axis - (dx + regionW) + width + anchorX - offset + anchorX - 17;
			if ((dy <= 128) && (dy + regionH >= 0) && (dx <= 128) && (dx + regionW >= 0))
			{
				drawRegion(g, srcX, srcY, regionW, regionH, transform, mirroredX, dy);
			}
		}
	}

	/**
	 * Encodes the flip combination as 0 for none, 2 for horizontal only, 1 for vertical only and 3
	 * for both.
	 */
	private static int getFlipBits(boolean flipX, boolean flipY)
	{
		if ((!flipX) && (!flipY)) return 0;
		if ((flipX) && (!flipY)) return 2;
		if ((!flipX) && (flipY)) return 1;
		return 3;
	}

	public final int frameAt(int seq, int frame)
	{
		// An out-of-range animation or frame gives -1 rather than throwing.
		if ((seq < 0) || (seq >= this.frameCounts.length)) return -1;
		if ((frame < 0) || (frame >= this.frameCounts[seq])) return -1;
		// Masked to 0..255 so cell indices above 127 stay positive.
		return this.frameIndices[seq][(frame << 1)] & 0xFF;
	}

	/**
	 * Returns a cell's horizontal extent from the anchor using absolute offsets: values[0] is the
	 * smallest |x| and values[1] the largest |x| + width; e.g. parts at x -4 width 8 and x 6 width
	 * 10 give 4 and 16.
	 */
	public final int[] getSequenceBounds(int index)
	{
		int[] values = new int[2];
		byte[] part = this.cells[index];
		int baseValue = 0;
		int widthValue = 0;

		for (int i = 0; i < part.length; i += 4) {
			int num = (part[i] & 0xFF) << 2;
			short width = this.regions[(num + 2)];
			int value = Math.abs(part[(i + 2)]);
			if (i == 0)
			{
				baseValue = value;
				widthValue = value + width;
			}
			else {
				if (baseValue > value) {
					baseValue = value;
				}
				if (widthValue < value + width) {
					widthValue = value + width;
				}
			}
		}
		values[0] = baseValue;
		values[1] = widthValue;
		return values;
	}

	public final void load(DataInputStream dis) throws Exception
	{
		// The first short of the stream is read and discarded.
		dis.readUnsignedShort();
		this.version = dis.readUnsignedShort();
		int count = dis.readUnsignedShort();
		this.regions = new short[count * 4];
		for (int i = 0; i < count; i++)
		{
			this.regions[(4 * i)] = ((short)(dis.readByte() & 0xFF));
			this.regions[(4 * i + 1)] = ((short)(dis.readByte() & 0xFF));
			this.regions[(4 * i + 2)] = ((short)(dis.readByte() & 0xFF));
			this.regions[(4 * i + 3)] = ((short)(dis.readByte() & 0xFF));
		}
		count = dis.readUnsignedShort();
		this.cells = new byte[count][];
		for (int i = 0; i < count; i++)
		{
			// Per cell: one skipped byte, a part count, 4 bytes per part, then two 4-byte blocks
			// that are read and dropped.
			dis.readUnsignedByte();
			int parts = dis.readUnsignedByte();
			this.cells[i] = TileMap.readBytes(dis, parts * 4);
			TileMap.readBytes(dis, 4);
			TileMap.readBytes(dis, 4);
		}
		count = dis.readUnsignedShort();
		this.frameCounts = new byte[count];
		this.frameIndices = new byte[count][];
		this.animFlags = new byte[count];
		this.animOffsets = new short[4 * count];
		for (int i = 0; i < count; i++)
		{
			int size = dis.readUnsignedByte();
			int frames = dis.readUnsignedByte();
			this.frameCounts[i] = ((byte)frames);
			this.frameIndices[i] = TileMap.readBytes(dis, frames * 2);
			this.animFlags[i] = ((byte)dis.readUnsignedByte());
			// Size counts the record after its own byte: the frame-count byte, the frame pairs,
			// the flags byte, then 2 bytes per offset; e.g. size 8 with 2 frames leaves (8 - 1 -
			// 5) / 2 = 1 short.
			int length = (size - 1 - (frames * 2 + 1)) / 2;
			for (int o = 0; o < length; o++)
				this.animOffsets[(4 * i + o)] = dis.readShort();
		}
	}
}
