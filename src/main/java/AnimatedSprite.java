/*
 * Plays animations from a SpriteSheet2 loaded from a resource stream, moving forward one tick per
 * draw call. Each draw renders the current frame's cell and increments tick. When tick reaches
 * that frame's duration, it moves to the next frame, wrapping to zero at the animation's end.
 * setAnimation switches animation and arms a one-pass counter. computeBounds precomputes
 * per-animation horizontal extents that drawBounded passes to the sheet's mirrored draw.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AnimatedSprite
{
	/**
	 * Cell index of the current frame, as returned by frameAt; refreshed whenever frameIndex
	 * changes.
	 */
	int frame;
	int frameIndex;
	/**
	 * Three shorts per animation: leftmost extent, span, and half the span, filled by
	 * computeBounds.
	 */
	short[] bounds;
	/**
	 * Only element 0 is read; it mirrors drawing and negates the offset.
	 */
	boolean[] flips = new boolean[4];
	int startIndex;
	/**
	 * Starting at -1, the decrements in the draw methods move it further from zero, so drawBounded
	 * never reports an end until setAnimation sets it to 1.
	 */
	int loopCount = -1;
	int offset;
	int phase;
	public SpriteSheet2 sheet;
	byte tick;
	int animIndex;

	public AnimatedSprite(String sheetPath, String imagePath)
	{
		try {
			this.sheet = new SpriteSheet2();
			DataInputStream dis = new DataInputStream(sheetPath.getClass().getResourceAsStream(sheetPath));
			this.sheet.load(dis);
			dis.close();
			this.sheet.image = Image.createImage(imagePath);
			setStartIndex(0);
			// Bounds read frameCounts and cells, so they can only be computed after load has
			// filled the sheet.
			computeBounds();
		} catch (Exception e) { e.printStackTrace();
		}
	}

	public AnimatedSprite(String sheetPath, Image image)
	{
		try {
			this.sheet = new SpriteSheet2();
			DataInputStream dis = new DataInputStream(sheetPath.getClass().getResourceAsStream(sheetPath));
			this.sheet.load(dis);
			dis.close();
			this.sheet.image = image;
			setStartIndex(0);
			computeBounds();
		} catch (Exception e) { e.printStackTrace();
		}
	}

	final void setAnimation(int index)
	{
		// Reselecting the current animation returns early, so it does not restart from frame 0.
		if (index == this.animIndex) {
			return;
		}
		// With loopCount 1 and frameIndex 0, the next drawBounded decrements it to 0 and returns
		// true on that call.
		this.loopCount = 1;
		this.animIndex = index;
		this.frameIndex = 0;
		this.tick = 0;
		this.frame = this.sheet.frameAt(this.animIndex, this.frameIndex);
		updateOffset();
	}

	public final void releaseImage()
	{
		this.sheet.image = null;
	}

	public final boolean drawFrame(Graphics g, int x, int y)
	{
		boolean ended = false;
		// The decrement runs on every call while frameIndex is 0, which can be several calls if
		// the first frame lasts several ticks.
		if ((this.frameIndex == 0) && (this.loopCount != 0)) {
			this.loopCount -= 1;
		}
		try {
			this.sheet.drawSequence(g, x, y, this.flips[0], false, this.frame);
			this.tick = (byte)(this.tick + 1);
			// Durations sit at odd positions of frameIndices, after each frame's cell index; e.g.
			// duration 3 makes ticks 1 and 2 return false, and the third call advances.
			if (this.tick < this.sheet.frameIndices[this.animIndex][((this.frameIndex << 1) + 1)])
				return false;
			this.frameIndex += 1;
			if (this.frameIndex > this.sheet.frameCounts[this.animIndex] - 1) {
				this.frameIndex = 0;
				// Only drawFrame reports the wrap-around; drawBounded reports loopCount reaching 0
				// instead.
				ended = true;
			}
			this.frame = this.sheet.frameAt(this.animIndex, this.frameIndex);
			this.tick = 0;
		} catch (Exception e) { e.printStackTrace(); }
		return ended;
	}

	public final void drawFrameAt(Graphics g, int x, int y, int index)
	{
		this.sheet.drawSequence(g, x, y, this.flips[0], false, index);
	}

	public final boolean drawBounded(Graphics g, int x, int y)
	{
		boolean ended = false;
		if ((this.frameIndex == 0) && (this.loopCount != 0)) {
			this.loopCount -= 1;
		}
		if (this.loopCount == 0) {
			ended = true;
		}
		// Three bounds entries per animation, passed in the order left, span, half span.
		int offset = this.animIndex * 3;
		try {
			this.sheet.drawSequenceReflected(g, x, y, this.flips[0], false, this.frame, this.bounds[offset], this.bounds[(offset + 1)], this.bounds[(offset + 2)]);
			this.tick = (byte)(this.tick + 1);
			if (this.tick < this.sheet.frameIndices[this.animIndex][((this.frameIndex << 1) + 1)])
				return false;
			this.frameIndex += 1;
			if (this.frameIndex > this.sheet.frameCounts[this.animIndex] - 1) {
				this.frameIndex = 0;
			}
			this.frame = this.sheet.frameAt(this.animIndex, this.frameIndex);
			this.tick = 0;
		} catch (Exception e) { e.printStackTrace(); }
		return ended;
	}

	private void computeBounds()
	{
		int offset = 0;
		this.bounds = new short[this.sheet.frameCounts.length * 3];
		int left = 0;
		int right = 0;
		// Left is the minimum and right the maximum over all frames of one animation; e.g. frame
		// extents 2 to 20 and 0 to 16 give left 0, span 20, half span 10.
		for (int i = 0; i < this.sheet.frameCounts.length; i++) {
			for (int j = 0; j < this.sheet.frameCounts[i]; j++)
			{
				int frame = this.sheet.frameAt(i, j);
				int[] values = this.sheet.getSequenceBounds(frame);
				if (j == 0) {
					left = values[0];
					right = values[1];
				}
				else {
					if (left > values[0]) {
						left = values[0];
					}
					if (right < values[1]) {
						right = values[1];
					}
				}
			}
			this.bounds[offset] = ((short)left);
			this.bounds[(offset + 1)] = ((short)(right - left));
			this.bounds[(offset + 2)] = ((short)(this.bounds[(offset + 1)] >> 1));
			offset += 3;
		}
	}

	private void updateOffset()
	{
		try {
			// Bit 0 of the flags selects the first of the animation's four offset slots; without
			// it, offset keeps its previous value.
			int flags = this.sheet.animFlags[this.animIndex];
			if ((flags & 0x1) != 0) {
				this.offset = this.sheet.animOffsets[(this.animIndex << 2)];
				if (this.flips[0]) this.offset = (-this.offset); 
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void setStartIndex(int index)
	{
		this.startIndex = index;
		this.phase = 0;
	}
}
