/*
 * Parses a packed binary sprite resource and draws its images, frame layouts, timed animations and
 * bitmap text through MIDP Graphics. loadData reads little-endian tables in a fixed order: glyph
 * images with palette-indexed pixel data, frames that place a glyph at an offset with flip or
 * rotate flags, sequences that group frames, and animation steps that name a sequence with a delay
 * and an anchor. Drawing goes from drawSlot or renderBytes into drawSequence and then drawGlyph.
 * drawGlyph uses an Image prepared by cacheImages or decodes and transforms the pixels itself,
 * then draws onto the static canvas. Bounds, text ranges, wrap results and pixel buffers are
 * static fields shared by every instance, so only one measurement or layout can run at a time.
 * Text needs loadCharTable first; measureString then feeds drawLines.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class SpriteSheet {

	/**
	 * Target of all drawing in drawGlyph; it must be set before any draw that is not a
	 * measurement.
	 */
	static Graphics canvas;

	/**
	 * Per-slot animation state indexed by slot number, allocated together on the first
	 * startSequence: sequence holds an animation id, frame the current step, tick the calls spent
	 * on that step.
	 */
	private int[] sequence = null;
	private int[] frame = null;
	private int[] tick = null;
	private int[] seqStart = null;
	private int[] repeatCount = null;
	/**
	 * Per-slot repeat mode: -1 loops forever, 0 plays once and holds the last step, and a positive
	 * value counts the loops left.
	 */
	private byte[] playMode = new byte[MAX_ACTIVE];

	/**
	 * Turns the 3-bit transform (bit 0 horizontal mirror, bit 1 vertical mirror, bit 2 rotate)
	 * into drawRegion's transform argument; entry 0 gives 0, no transform, and entry 1 gives 2,
	 * the value of Sprite.TRANS_MIRROR.
	 */
	private static int flipMap[] = {
		0, 2, 1, 3,
		5, 7, 4, 6
	};

	/**
	 * Holds rotated pixels in drawGlyph; pixelBufferSize only grows, so the buffer is reallocated
	 * only when a larger glyph is rotated.
	 */
	private static int[] pixelBuffer;
	private static int pixelBufferSize = 8192;

	/**
	 * Results of measureLines, the widest line and the block height, which renderBytes reads right
	 * afterwards.
	 */
	static int maxLineWidth;
	static int lineY;
	private int lineGap = 0;

	private short[][] charTable;
	private short charCount;
	private int lineHeight;
	private int ascent;
	private int descent;
	private int spaceWidth;
	/**
	 * Shared result of measureString: element 0 is the line count and each line adds an end index
	 * and a width, so it holds at most 49 lines and each call overwrites it.
	 */
	private static short[] wrapBuffer = new short[100];
	/**
	 * Byte range that measureLines and renderBytes walk; -1 means from the start or to the end.
	 * drawLines sets them for each line and resets them afterwards.
	 */
	private static int rangeStart = -1;
	private static int rangeEnd = -1;
	private int savedPage;
	private boolean inDraw;
	/**
	 * decodePixels writes every glyph into this shared array and returns it, so it must hold
	 * width*height ints of the largest glyph, and each decode overwrites the previous one.
	 */
	static int[] scratchPixels;

	/**
	 * Number of glyph images; glyphWidths, glyphHeights, glyphVisible and pixelOffsets are indexed
	 * by glyph, and a glyph is drawn or cached only when flag 0x80 is clear or its glyphVisible
	 * byte is zero.
	 */
	int frameCount;
	byte[] glyphWidths;
	byte[] glyphHeights;
	byte[] glyphVisible;
	/**
	 * Sequence s has seqFrameCount[s] frames starting at seqOffset[s] in the frame tables
	 * frameToGlyph, offsetX, offsetY, pageIds and frameFlags.
	 */
	byte[] seqFrameCount;
	short[] seqOffset;
	byte[] frameToGlyph;
	short[] offsetX;
	short[] offsetY;
	private byte[] pageIds;
	byte[] frameFlags;
	/**
	 * Animation a has seqLengths[a] steps starting at seqStartIndex[a] in glyphIds, frameDelays,
	 * anchorX, anchorY and anchorFlags; each step's glyphIds value is a sequence id.
	 */
	byte[] seqLengths;
	private short[] seqStartIndex;
	private byte[] glyphIds;
	private byte[] frameDelays;
	private byte[] anchorX;
	private byte[] anchorY;
	private byte[] anchorFlags;
	/**
	 * Two 32-bit words from loadData ORed together; the bits tested are 0x80, 0x400, 0x4000 and
	 * 0x1000000.
	 */
	private int flags;
	/**
	 * One palette of ARGB colours per page; currentPage picks the palette decodePixels uses.
	 */
	private int[][] palettes;
	int pageCount;
	private int paletteSize;
	private int currentPage;
	private boolean hasTransparency;
	/**
	 * Pixel encoding used by every glyph; decodePixels has one branch for each value it handles.
	 */
	private short compression;
	/**
	 * Used only by encoding 25840: bitMask selects a byte's palette index bits and bitShift brings
	 * its run-length bits down.
	 */
	private int bitMask;
	private int bitShift;
	byte[] pixelData;
	/**
	 * Start of each glyph's bytes in pixelData, stored as short, so it stays correct while the
	 * total pixel data is under 32768 bytes.
	 */
	private short[] pixelOffsets;
	/**
	 * Images built by cacheImages, indexed by page and then glyph; drawGlyph uses them before
	 * decoding.
	 */
	Image[][] imageCache;

	// Measurement mode state — set around drawSequence() calls to compute bounding box
	private static int measuring = 0;
	private static int measureMinX, measureMinY, measureMaxX, measureMaxY;



	/**
	 * Reads through offset in one pass; whether each table is present, and how wide its entries
	 * are, depends on flags and counts read earlier. Counts are 16-bit little endian.
	 */
	final void loadData(byte[] data, int unused) {
		int offset = 0;
		SpriteSheet cls = this;
		// Any exception, such as reading past the end of data, is caught at the end and stops
		// loading with the fields filled so far.
		try {
			cls.flags = (data[offset++] & 0xff) | ((data[offset++] & 0xff) << 8) | ((data[offset++] & 0xff) << 16) | ((data[offset++] & 0xff) << 24);
			cls.frameCount = (data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8);
			if (cls.frameCount > 0) {
				cls.glyphWidths = new byte[cls.frameCount];
				for (int loop = 0; loop < cls.frameCount; loop++) {
					cls.glyphWidths[loop] = (byte)data[offset++];
				}
				cls.glyphHeights = new byte[cls.frameCount];
				for (int loop = 0; loop < cls.frameCount; loop++) {
					cls.glyphHeights[loop] = (byte)data[offset++];
				}
				if ((cls.flags & 0x80) != 0) {
					cls.glyphVisible = new byte[cls.frameCount];
					for (int loop = 0; loop < cls.frameCount; loop++) {
						cls.glyphVisible[loop] = (byte)data[offset++];
					}
				}
			}
			int tempCount;
			int loop;
			if ((tempCount = (data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8)) > 0) {
				cls.frameToGlyph = new byte[tempCount];
				for (loop = 0; loop < tempCount; loop++) {
					cls.frameToGlyph[loop] = (byte)data[offset++];
				}
				cls.offsetX = new short[tempCount];
				for (loop = 0; loop < tempCount; loop++) {
					// Flag 0x400 selects 16-bit little-endian offsets; otherwise each offset is
					// one signed byte, so 0xFC gives -4.
					if ((cls.flags & 0x400) != 0) {
						cls.offsetX[loop] = (short) ((data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8));
					} else {
						cls.offsetX[loop] = (short)data[offset++];
					}
				}
				cls.offsetY = new short[tempCount];
				for (loop = 0; loop < tempCount; loop++) {
					if ((cls.flags & 0x400) != 0) {
						cls.offsetY[loop] = (short) ((data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8));
					} else {
						cls.offsetY[loop] = (short)data[offset++];
					}
				}
				// Per-frame page numbers exist only with flag 0x4000; drawGlyph then switches
				// currentPage for each frame.
				if ((cls.flags & 0x4000) != 0) {
					cls.pageIds = new byte[tempCount];
					for (loop = 0; loop < tempCount; loop++) {
						cls.pageIds[loop] = (byte)data[offset++];
					}
				}
				cls.frameFlags = new byte[tempCount];
				for (loop = 0; loop < tempCount; loop++) {
					cls.frameFlags[loop] = (byte)data[offset++];
				}
			}
			if ((tempCount = (data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8)) > 0) {
				cls.seqFrameCount = new byte[tempCount];
				cls.seqOffset = new short[tempCount];
				// seqOffset is a running sum of frame counts: counts 3, 2 and 4 give offsets 0, 3
				// and 5.
				short seek = 0;
				for (loop = 0; loop < tempCount; loop++) {
					cls.seqFrameCount[loop] = (byte)data[offset++];
					cls.seqOffset[loop] = seek;
					seek += (cls.seqFrameCount[loop] & 0xff);
				}
			}
			// Five per-step arrays, each read as a full block in this order.
			if ((tempCount = (data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8)) > 0) {
				cls.glyphIds = new byte[tempCount];
				for (loop = 0; loop < tempCount; loop++) {
					cls.glyphIds[loop] = (byte)data[offset++];
				}
				cls.frameDelays = new byte[tempCount];
				for (loop = 0; loop < tempCount; loop++) {
					cls.frameDelays[loop] = (byte)data[offset++];
				}
				cls.anchorX = new byte[tempCount];
				for (loop = 0; loop < tempCount; loop++) {
					cls.anchorX[loop] = (byte)data[offset++];
				}
				cls.anchorY = new byte[tempCount];
				for (loop = 0; loop < tempCount; loop++) {
					cls.anchorY[loop] = (byte)data[offset++];
				}
				cls.anchorFlags = new byte[tempCount];
				for (loop = 0; loop < tempCount; loop++) {
					cls.anchorFlags[loop] = (byte)data[offset++];
				}
			}
			if ((tempCount = (data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8)) > 0) {
				cls.seqLengths = new byte[tempCount];
				cls.seqStartIndex = new short[tempCount];
				short seek = 0;
				for (loop = 0; loop < tempCount; loop++) {
					cls.seqLengths[loop] = (byte)data[offset++];
					cls.seqStartIndex[loop] = seek;
					seek += (cls.seqLengths[loop] & 0xff);
				}
			}
			// The second flags word is ORed in, so it can add bits but not clear any.
			cls.flags |= (data[offset++] & 0xff) | ((data[offset++] & 0xff) << 8) | ((data[offset++] & 0xff) << 16) | ((data[offset++] & 0xff) << 24);
			if ((cls.flags & 0x1000000) != 0) {
				// Palette format code; only 25861 reads colour entries, and any other value leaves
				// the palettes zero-filled and consumes no palette bytes.
				short tempID = (short) ((data[offset++] & 0xff) | ((data[offset++] & 0xff) << 8));
				cls.pageCount = (data[offset++] & 0xff);
				cls.paletteSize = (data[offset++] & 0xff);
				// A stored size of 0 means 256 entries.
				if (cls.paletteSize == 0) {
					cls.paletteSize = 256;
				}
				cls.palettes = new int[4][];
				for (loop = 0; loop < cls.pageCount; loop++) {
					cls.palettes[loop] = new int[cls.paletteSize];
					if (tempID == 25861) {
						for (int loop2 = 0; loop2 < cls.paletteSize; loop2++) {
							int i = (data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8);
							int alpha = 0xff000000;
							// The value 63519 becomes fully transparent and sets hasTransparency;
							// every other entry is opaque.
							if (i == 63519) {
								alpha = 0;
								cls.hasTransparency = true;
							}
							// Moves the top 5, middle 6 and low 5 bits to the high bits of the
							// red, green and blue bytes; 0xFFFF gives 0xF8FCF8 plus the alpha.
							cls.palettes[loop][loop2] = ((i & 63488) << 8) | ((i & 2016) << 5) | ((i & 31) << 3) | alpha;
						}
					}
				}
				cls.compression = (short) ((data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8));
				// bitShift becomes the number of bits needed for paletteSize-1 and bitMask the
				// matching mask: 16 entries give shift 4 and mask 15, and 256 give shift 8 and
				// mask 255.
				if (cls.compression == 25840) {
					int i = cls.paletteSize - 1;
					cls.bitMask = 1;
					cls.bitShift = 0;
					while (i != 0) {
						i >>= 1;
						cls.bitMask <<= 1;
						++cls.bitShift;
					}
					--cls.bitMask;
				}
				if (cls.frameCount > 0) {
					cls.pixelOffsets = new short[cls.frameCount];
					int size = 0;
					// The first pass walks the length-prefixed blocks with its own cursor to add
					// up their sizes and record each start; the second pass copies them into one
					// contiguous array.
					int test = offset;
					for (loop = 0; loop < cls.frameCount; loop++) {
						int i = (data[test++] & 0xff) + ((data[test++] & 0xff) << 8);
						cls.pixelOffsets[loop] = (short) size;
						test += i;
						size += i;
					}
					cls.pixelData = new byte[size];
					for (loop = 0; loop < cls.frameCount; loop++) {
						int i = (data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8);
						System.arraycopy(data, offset, cls.pixelData, cls.pixelOffsets[loop], i);
						offset += i;
					}
				}
			}
			System.gc();
		} catch (Exception e) {
		}
	}


	/**
	 * Builds an Image for glyphs glyphFirst through glyphLast using the palette of page
	 * pageCacheID, which must be below pageCount.
	 */
	final void cacheImages(int pageCacheID, int glyphFirst, int glyphLast, int unused) {
		if (frameCount == 0) {
			return;
		}
		// -1 as the last glyph means through the final glyph.
		if (glyphLast == -1) {
			glyphLast = frameCount - 1;
		}
		if (imageCache == null) {
			imageCache = new Image[pageCount][];
		}
		if ((flags & 0x1000000) != 0) {
			if (imageCache[pageCacheID] == null) {
				imageCache[pageCacheID] = new Image[frameCount];
			}
			// decodePixels reads palettes[currentPage], so the page is switched for the loop and
			// put back after it.
			int previousPage = currentPage;
			currentPage = pageCacheID;
			System.gc();
			for (int frameIndex = glyphFirst; frameIndex <= glyphLast; frameIndex++) {
				if ((flags & 0x80) == 0 || glyphVisible[frameIndex] == 0) {
					int width = glyphWidths[frameIndex] & 0xFF;
					int height = glyphHeights[frameIndex] & 0xFF;
					if (width > 0 && height > 0) {
						int[] pixels = decodePixels(frameIndex);
						if (pixels != null) {
							// Alpha processing is turned on only when some pixel's alpha byte is
							// not 0xFF.
							boolean hasAlpha = false;
							int area = width * height;
							for (int p = 0; p < area; p++) {
								if ((pixels[p] & 0xFF000000) != 0xFF000000) {
									hasAlpha = true;
									break;
								}
							}
							imageCache[pageCacheID][frameIndex] = Image.createRGBImage(pixels, width, height, hasAlpha);
						}
					}
				}
			}
			System.gc();
			currentPage = previousPage;
		}
		System.gc();
	}


	/**
	 * Afterwards decodePixels returns null, so only glyphs already in imageCache can still be
	 * drawn.
	 */
	final void release() {
		pixelData = null;
		pixelOffsets = null;
		palettes = null;
		System.gc();
	}


	final int getSeqLength(int seqID) {
		return seqLengths[seqID] & 0xFF;
	}


	/**
	 * Width of all frames of the sequence drawn at the origin with no flags; a sequence with no
	 * frames gives the sentinel difference -52428800.
	 */
	final int getWidth(int seqID) {
		int[] bounds = new int[4];
		measureBounds(bounds, seqID, 0, 0, 0);
		return bounds[2] - bounds[0];
	}


	final int getHeight(int seqID) {
		int[] bounds = new int[4];
		measureBounds(bounds, seqID, 0, 0, 0);
		return bounds[3] - bounds[1];
	}


	/**
	 * Text code uses frame 0's x offset of a character's sequence as its advance width.
	 */
	final int getOffsetX(int seqID, int frameIndex) {
		return offsetX[seqOffset[seqID] + frameIndex];
	}


	final int getOffsetY(int seqID, int frameIndex) {
		return offsetY[seqOffset[seqID] + frameIndex];
	}


	final int getFrameHeight(int seqID, int frameIndex) {
		int glyphIndex = frameToGlyph[seqOffset[seqID] + frameIndex] & 0xFF;
		return glyphHeights[glyphIndex] & 0xFF;
	}


	/**
	 * glyphIndex is a step within animation seqID; the result is that step's sequence id.
	 */
	final int getGlyphId(int seqID, int glyphIndex) {
		return glyphIds[seqStartIndex[seqID] + glyphIndex] & 0xFF;
	}

	final void getBounds(int[] array, int seqID, int x, int y, int flags) {
		this.measureBounds(array, seqID, x, y, flags);
	}

	/**
	 * Returns minX, minY, maxX and maxY in array, which needs four elements; with measuring set,
	 * drawGlyph only widens the static bounds and draws nothing.
	 */
	private void measureBounds(int[] array, int seqID, int x, int y, int flags) {
		SpriteSheet.measureMinX = 26214400;
		SpriteSheet.measureMinY = 26214400;
		SpriteSheet.measureMaxX = -26214400;
		SpriteSheet.measureMaxY = -26214400;
		SpriteSheet.measuring = 1;
		this.drawSequence(seqID, x, y, flags);
		SpriteSheet.measuring = 0;
		array[0] = SpriteSheet.measureMinX;
		array[1] = SpriteSheet.measureMinY;
		array[2] = SpriteSheet.measureMaxX;
		array[3] = SpriteSheet.measureMaxY;
	}

	/**
	 * Measures the bounding box of a single frame of a sequence
	 * by running drawGlyph() in measurement mode.
	 */
	final void getBoundsTransformed(int[] array, int seqID, int frameIndex, int x, int y, int flags) {
		// Frames within ±102400 replace these sentinels.
		SpriteSheet.measureMinX = 102400;
		SpriteSheet.measureMinY = 102400;
		SpriteSheet.measureMaxX = -102400;
		SpriteSheet.measureMaxY = -102400;
		SpriteSheet.measuring = 1;
		this.drawGlyph(seqID, frameIndex, x, y, flags);
		SpriteSheet.measuring = 0;
		array[0] = SpriteSheet.measureMinX;
		array[1] = SpriteSheet.measureMinY;
		array[2] = SpriteSheet.measureMaxX;
		array[3] = SpriteSheet.measureMaxY;
	}

	/**
	 * Number of animation slots; slot indices must be below it.
	 */
	private static final int MAX_ACTIVE = 40;

	private void allocSlots() {
		if (sequence != null) return;
		sequence = new int[MAX_ACTIVE];
		frame = new int[MAX_ACTIVE];
		tick = new int[MAX_ACTIVE];
		seqStart = new int[MAX_ACTIVE];
		repeatCount = new int[MAX_ACTIVE];
	}

	final void startSequence(int slot, int sequenceID, boolean loop) {
		allocSlots();
		sequence[slot] = sequenceID;
		frame[slot] = 0;
		tick[slot] = 0;
		if (loop) {
			playMode[slot] = -1;
		} else {
			playMode[slot] = 0;
		}
		// -2 means no follow-up animation; any other value is started by advanceSlot when the slot
		// ends.
		seqStart[slot] = -2;
	}


	/**
	 * Moves the position by the current step's anchor, then draws the step's sequence with the
	 * caller's flags XORed with the step's low four anchor flags. Returns the step index, or -1
	 * for a negative animation id.
	 */
	final int drawSlot(Graphics g, int slot, int x, int y, int flags) {
		if (this.sequence[slot] < 0) {
			return -1;
		}
		int seqID = this.sequence[slot];
		int frameIdx = this.frame[slot];

		int posFlags = flags;
		int ax = x;
		int ay = y;

		int si = this.seqStartIndex[seqID] + frameIdx;
		int glyphID = this.glyphIds[si] & 0xFF;

		// Bit 0 mirrors anchorX and bit 1 mirrors anchorY: x=100 with anchorX -8 gives 92 without
		// bit 0 and 108 with it. Bit 2 does not change this.
		if ((posFlags & 4) != 0) {
			if ((posFlags & 1) != 0) {
				ax = x - this.anchorX[si];
			} else {
				ax = x + this.anchorX[si];
			}
			if ((posFlags & 2) != 0) {
				ay = y - this.anchorY[si];
			} else {
				ay = y + this.anchorY[si];
			}
		} else {
			if ((posFlags & 1) != 0) {
				ax = x - this.anchorX[si];
			} else {
				ax = x + this.anchorX[si];
			}
			if ((posFlags & 2) != 0) {
				ay = y - this.anchorY[si];
			} else {
				ay = y + this.anchorY[si];
			}
		}

		byte anchorFlip = 0;
		// If the step's own flags rotate, x moves by the height of the drawn sequence as getHeight
		// measures it, to the left unless step flag bit 1 is set.
		if (((anchorFlip = (byte)(this.anchorFlags[si] & 15)) & 4) != 0) {
			int h = this.getHeight(glyphID);
			if ((anchorFlip & 2) == 0) {
				ax -= h;
			} else {
				ax += h;
			}
		}

		this.drawSequence(glyphID, ax, ay, posFlags ^ (this.anchorFlags[si]&15) );
		return this.frame[slot];
	}


	/**
	 * Each call counts one tick. When the ticks reach the step's delay the slot moves on, and past
	 * the last step it loops, counts down a repeat, chains to seqStart or holds. Returns the step
	 * index.
	 */
	final int advanceSlot(int slot) {
		if (this.sequence[slot] < 0) {
			return -1;
		}
		int seqID = this.seqStartIndex[this.sequence[slot]] + this.frame[slot];
		// A delay of 0 or 1 advances on every call.
		if (++this.tick[slot] >= (this.frameDelays[seqID] & 0xFF)) {
			if (++this.frame[slot] >= (this.seqLengths[this.sequence[slot]] & 0xFF)) {
				// Looping or repeating slots go back to step 0; only positive counts are
				// decremented, so -1 loops forever.
				if (this.playMode[slot] != 0) {
					this.tick[slot] = 0;
					this.frame[slot] = 0;
					if (this.playMode[slot] != -1) {
						--this.playMode[slot];
					}
				}
				// -1 also satisfies <= 0, so a follow-up replaces even a looping animation.
				if (this.playMode[slot] <= 0 && this.seqStart[slot] != -2) {
					this.startSequence(slot, this.seqStart[slot], false);
					this.playMode[slot] = (byte)(this.repeatCount[slot] - 1);
				} else if (this.playMode[slot] == 0) {
					// Play-once slots step back onto the last step, and tick stays at or above the
					// delay. With 3 steps of delay 2 the sixth call reaches step 3 and returns to
					// step 2, and isSlotFinished then reports true.
					--this.frame[slot];
				}
			} else {
				this.tick[slot] = 0;
			}
		}
		return this.frame[slot];
	}


	/**
	 * True for a negative animation id, or for a play-once slot on its last step whose ticks have
	 * reached that step's delay.
	 */
	final boolean isSlotFinished(int slot) {
		if (this.sequence[slot] < 0) {
			return true;
		}
		int seqID = this.seqStartIndex[this.sequence[slot]] + this.frame[slot];
		if (this.playMode[slot] == 0 && this.frame[slot] + 1 >= (this.seqLengths[this.sequence[slot]] & 0xFF) && this.tick[slot] >= (this.frameDelays[seqID] & 0xFF)) {
			return true;
		}
		return false;
	}


	/**
	 * Every frame is drawn at the same origin in order, so later frames paint over earlier ones.
	 */
	final void drawSequence(int seqID, int x, int y, int flags) {
		int frameCount = this.seqFrameCount[seqID] & 0xFF;
		for (int i = 0; i < frameCount; ++i) {
			this.drawGlyph(seqID, i, x, y, flags);
		}
	}

	/**
	 * Draws a single frame of a sequence.
	 */
	final void drawGlyph(int seqID, int frameIndex, int x, int y, int flags) {
		int fi = this.seqOffset[seqID] + frameIndex;
		int ff = this.frameFlags[fi] & 0xFF;
		int fti = this.frameToGlyph[fi] & 0xFF;
		// With per-frame pages the frame sets currentPage and leaves it set after returning.
		if ((this.flags & 0x4000) != 0) {
			this.currentPage = this.pageIds[fi] & 0xFF;
		}
		int dx, dy;
		// Caller bit 2 swaps the axes: offsetX moves y and offsetY moves x, with bit 0 mirroring y
		// and bit 1 mirroring x.
		if ((flags & 4) != 0) {
			if ((flags & 1) != 0) {
				dy = y - (this.offsetX[fi] + (this.glyphWidths[fti] & 0xFF));
			} else {
				dy = y + this.offsetX[fi];
			}
			if ((flags & 2) != 0) {
				dx = x - (this.offsetY[fi] + (this.glyphHeights[fti] & 0xFF));
			} else {
				dx = x + this.offsetY[fi];
			}
		} else {
			// Mirroring puts the glyph on the far side of the origin: x=50, offsetX 4 and width 10
			// span 54..64 unflipped and 36..46 with bit 0.
			if ((flags & 1) != 0) {
				dx = x - (this.offsetX[fi] + (this.glyphWidths[fti] & 0xFF));
			} else {
				dx = x + this.offsetX[fi];
			}
			if ((flags & 2) != 0) {
				dy = y - (this.offsetY[fi] + (this.glyphHeights[fti] & 0xFF));
			} else {
				dy = y + this.offsetY[fi];
			}
		}
		// When the frame itself is rotated, a single caller mirror moves to the other axis and the
		// position is corrected by the difference of height and width; width 10, height 16 and
		// caller flags 1 move dx 6 to the left and give flags 2.
		if ((ff & 4) != 0) {
			if ((flags&3) == 1) {
				dx -= (this.glyphHeights[fti] & 0xFF) - (this.glyphWidths[fti] & 0xFF);
				flags &= -2;
				flags |= 2;
			} else if ((flags&3) == 2) {
				dy -= (this.glyphWidths[fti] & 0xFF) - (this.glyphHeights[fti] & 0xFF);
				flags &= -3;
				flags |= 1;
			} else if ((flags&3) == 3) {
				dx -= (this.glyphHeights[fti] & 0xFF) - (this.glyphWidths[fti] & 0xFF);
				dy -= (this.glyphWidths[fti] & 0xFF) - (this.glyphHeights[fti] & 0xFF);
			}
		}
		// Combined transform: bits 0-1 flip, bit 2 rotates
		int renderFlags = flags ^ (ff & 15);
		x = dx;
		y = dy;

		int i = fti;
		SpriteSheet cls = this;
		int width = cls.glyphWidths[i] & 0xFF;
		int height = cls.glyphHeights[i] & 0xFF;

		// Measuring records the rectangle from the stored width and height, then returns before
		// any visibility, clip or page checks.
		if (SpriteSheet.measuring == 1) {
			if (dx < SpriteSheet.measureMinX) SpriteSheet.measureMinX = dx;
			if (dy < SpriteSheet.measureMinY) SpriteSheet.measureMinY = dy;
			if (dx + width > SpriteSheet.measureMaxX) SpriteSheet.measureMaxX = dx + width;
			if (dy + height > SpriteSheet.measureMaxY) SpriteSheet.measureMaxY = dy + height;
			return;
		}

		if ((cls.flags & 0x80) == 0 || cls.glyphVisible[i] == 0) {
			// Skips glyphs wholly outside the canvas clip rectangle.
			if (x + width >= SpriteSheet.canvas.getClipX() && y + height >= SpriteSheet.canvas.getClipY() && x < SpriteSheet.canvas.getClipX() + SpriteSheet.canvas.getClipWidth() && y < SpriteSheet.canvas.getClipY() + SpriteSheet.canvas.getClipHeight()) {
				if ((cls.flags & 0x1000000) != 0) {
					Image image = null;
					// A cached image for the current page is used if there is one; otherwise the
					// glyph is decoded now.
					if (cls.imageCache != null && cls.imageCache[cls.currentPage] != null) {
						image = cls.imageCache[cls.currentPage][i];
					}
					if (image == null) {
						int[] pixels;
						if ((pixels = cls.decodePixels(i)) != null) {
							int[] rotatedPixels = pixels;
							int rotatedWidth = width;
							int rotatedHeight = height;
							int rotatedFlags = renderFlags;
							int pixelIdx = 0;
							// Rotated glyphs are copied into pixelBuffer. The source is read with
							// a stride of height (width rows of height pixels) and written as
							// height rows of width; in case 6 with width 3 and height 2, output
							// row 0 column 1 reads source index 2.
							if ((rotatedFlags & 4) != 0) {
								if (rotatedWidth * rotatedHeight > SpriteSheet.pixelBufferSize) {
									SpriteSheet.pixelBufferSize = rotatedWidth * rotatedHeight;
								}
								if (SpriteSheet.pixelBuffer == null) {
									SpriteSheet.pixelBuffer = new int[SpriteSheet.pixelBufferSize];
								} else if (SpriteSheet.pixelBufferSize > SpriteSheet.pixelBuffer.length) {
									SpriteSheet.pixelBuffer = new int[SpriteSheet.pixelBufferSize];
								}
								switch (rotatedFlags & 7) {
									case 4: {
										for (int row = 0; row < rotatedHeight; ++row) {
											for (int col = 0; col < rotatedWidth; ++col) {
												SpriteSheet.pixelBuffer[pixelIdx++] = rotatedPixels[(rotatedWidth - 1 -col ) * rotatedHeight + row];
											}
										}
										break;
									}
									case 5: {
										for (int row = 0; row < rotatedHeight; ++row) {
											for (int col = 0; col < rotatedWidth; ++col) {
												SpriteSheet.pixelBuffer[pixelIdx++] = rotatedPixels[(rotatedWidth - 1 -col) * rotatedHeight + (rotatedHeight - 1 - row)];
											}
										}
										break;
									}
									case 6: {
										for (int row = 0; row < rotatedHeight; ++row) {
											for (int col = 0; col < rotatedWidth; ++col) {
												SpriteSheet.pixelBuffer[pixelIdx++] = rotatedPixels[col * rotatedHeight + row];
											}
										}
										break;
									}
									case 7: {
										for (int row = 0; row < rotatedHeight; ++row) {
											for (int col = 0; col < rotatedWidth; ++col) {
												SpriteSheet.pixelBuffer[pixelIdx++] = rotatedPixels[col * rotatedHeight + (rotatedHeight - 1 - row)];
											}
										}
										break;
									}
								}
								rotatedPixels = SpriteSheet.pixelBuffer;
							} else {
								int swapIdx;
								int lastIdx;
								// Flips without rotation are done in place in the decoded buffer.
								switch (rotatedFlags & 3) {
									// Swaps rows top with bottom; lastIdx starts one before the
									// mirrored row because it is pre-incremented.
									case 2: {
										for (int row = 0; row < rotatedHeight / 2; ++row) {
											lastIdx = (rotatedHeight - row - 1) * rotatedWidth - 1;
											swapIdx = row * rotatedWidth;
											for (int col = 0; col < rotatedWidth; ++col) {
												int temp = rotatedPixels[++lastIdx];
												rotatedPixels[lastIdx] = rotatedPixels[swapIdx];
												rotatedPixels[swapIdx++] = temp;
											}
										}
										break;
									}
									// Reverses each row; lastIdx starts one past the row's end
									// because it is pre-decremented.
									case 1: {
										for (int row = 0; row < rotatedHeight; ++row) {
											lastIdx = (row + 1) * rotatedWidth;
											swapIdx = row * rotatedWidth;
											for (int col = 0; col < rotatedWidth / 2; ++col) {
												int temp = rotatedPixels[--lastIdx];
												rotatedPixels[lastIdx] = rotatedPixels[swapIdx];
												rotatedPixels[swapIdx++] = temp;
											}
										}
										break;
									}
									// Reversing the whole buffer flips both axes at once.
									case 3: {
										lastIdx = (rotatedWidth * rotatedHeight >> 1) - 1;
										swapIdx = rotatedWidth * rotatedHeight - 1;
										for (int col = 0; col <= lastIdx; ++col) {
											int temp = rotatedPixels[col];
											rotatedPixels[col] = rotatedPixels[swapIdx];
											rotatedPixels[swapIdx--] = temp;
										}
										break;
									}
								}
							}
							pixels = rotatedPixels;
							SpriteSheet.canvas.drawRGB(pixels, 0, width, x, y, width, height, cls.hasTransparency);
						}
					} else {
						if ((renderFlags & 7) == 0) {
							SpriteSheet.canvas.drawImage(image, x, y, 0 );
						} else {
							// On cached images, transforms are done by drawRegion through flipMap.
							SpriteSheet.canvas.drawRegion(image, 0, 0, width, height, SpriteSheet.flipMap[renderFlags & 7], x, y, 0 );
						}
					}
				}
			}
		}
	}


	/**
	 * Expands glyph i into scratchPixels as ARGB colours from the current page's palette and
	 * returns that shared array. It returns null after release or when the page has no palette.
	 */
	final int[] decodePixels(int i) {
		if (this.pixelData == null || this.pixelOffsets == null) {
			return null;
		}
		int width = this.glyphWidths[i] & 0xFF;
		int height = this.glyphHeights[i] & 0xFF;
		byte[] data = this.pixelData;
		int dataIdx = this.pixelOffsets[i];
		int pixelIdx = 0;
		int totalPixels = width * height;
		int[] pixels = SpriteSheet.scratchPixels;
		int[] palette = null;
		if ((palette = this.palettes[this.currentPage]) == null) {
			return null;
		}
		// An exception while decoding is caught, and the partly filled buffer is returned.
		try {
			// Each byte is one run: its low bits pick the colour and its high bits give the run
			// length minus one, so with shift 4 the byte 0x23 paints colour 3 three times.
			if (this.compression == 25840) {
				while (pixelIdx < totalPixels) {
					int nibble = data[dataIdx++] & 0xFF;
					int color = palette[nibble & this.bitMask];
					for (int count = nibble >> this.bitShift; count-- >= 0; pixels[pixelIdx++] = color) {
					}
				}
			} else if (this.compression == 10225) {
				// A byte above 127 starts a run of (byte-128) copies of the next byte's colour; a
				// smaller byte is itself one palette index. 0x83 followed by 0x05 paints colour 5
				// three times.
				while (pixelIdx < totalPixels) {
					int count;
					if ((count = (data[dataIdx++] & 0xFF)) > 127) {
						int color = palette[data[dataIdx++] & 0xFF];
						for (count -= 128; count-- > 0; pixels[pixelIdx++] = color) {
						}
					} else {
						pixels[pixelIdx++] = palette[count];
					}
				}
			} else if (this.compression == 22258) {
				// The opposite split: a byte above 127 is followed by (byte-128) literal indices,
				// and a smaller byte repeats the next byte's colour that many times.
				while (pixelIdx < totalPixels) {
					int count;
					if ((count = (data[dataIdx++] & 0xFF)) > 127) {
						for (count -= 128; count-- > 0; pixels[pixelIdx++] = palette[data[dataIdx++] & 0xFF]) {
						}
					} else {
						int color = palette[data[dataIdx++] & 0xFF];
						while (count-- > 0) {
							pixels[pixelIdx++] = color;
						}
					}
				}
			} else if (this.compression == 5632) {
				// Two 4-bit indices per byte, high nibble first.
				while (pixelIdx < totalPixels) {
					pixels[pixelIdx++] = palette[this.pixelData[dataIdx] >> 4 & 0xF];
					pixels[pixelIdx++] = palette[this.pixelData[dataIdx] & 0xF];
					++dataIdx;
				}
			} else if (this.compression == 2048) {
				// 3-bit indices packed across bytes, eight pixels to three bytes; the third and
				// sixth pixels take bits from two neighbouring bytes, and the breaks stop after
				// the last pixel.
				while (pixelIdx < totalPixels) {
					pixels[pixelIdx++] = palette[data[dataIdx] >> 5 & 0x7];
					pixels[pixelIdx++] = palette[data[dataIdx] >> 2 & 0x7];
					if (pixelIdx >= totalPixels) {
						break;
					}
					pixels[pixelIdx++] = palette[data[dataIdx++] << 1 & 0x6 | (data[dataIdx] >> 7 & 0x1)];
					pixels[pixelIdx++] = palette[data[dataIdx] >> 4 & 0x7];
					pixels[pixelIdx++] = palette[data[dataIdx] >> 1 & 0x7];
					if (pixelIdx >= totalPixels) {
						break;
					}
					pixels[pixelIdx++] = palette[data[dataIdx++] << 2 & 0x4 | (data[dataIdx] >> 6 & 0x3)];
					pixels[pixelIdx++] = palette[data[dataIdx] >> 3 & 0x7];
					pixels[pixelIdx++] = palette[data[dataIdx] & 0x7];
					++dataIdx;
				}
			} else if (this.compression == 1024) {
				// 2-bit indices, four per byte, most significant first.
				while (pixelIdx < totalPixels) {
					pixels[pixelIdx++] = palette[data[dataIdx] >> 6 & 0x3];
					pixels[pixelIdx++] = palette[data[dataIdx] >> 4 & 0x3];
					pixels[pixelIdx++] = palette[data[dataIdx] >> 2 & 0x3];
					pixels[pixelIdx++] = palette[data[dataIdx] & 0x3];
					++dataIdx;
				}
			} else if (this.compression == 512) {
				// 1-bit indices, eight per byte, most significant bit first.
				while (pixelIdx < totalPixels) {
					pixels[pixelIdx++] = palette[data[dataIdx] >> 7 & 0x1];
					pixels[pixelIdx++] = palette[data[dataIdx] >> 6 & 0x1];
					pixels[pixelIdx++] = palette[data[dataIdx] >> 5 & 0x1];
					pixels[pixelIdx++] = palette[data[dataIdx] >> 4 & 0x1];
					pixels[pixelIdx++] = palette[data[dataIdx] >> 3 & 0x1];
					pixels[pixelIdx++] = palette[data[dataIdx] >> 2 & 0x1];
					pixels[pixelIdx++] = palette[data[dataIdx] >> 1 & 0x1];
					pixels[pixelIdx++] = palette[data[dataIdx] & 0x1];
					++dataIdx;
				}
			} else if (this.compression == 22018) {
				// One byte per pixel, used directly as the palette index.
				while (pixelIdx < totalPixels) {
					pixels[pixelIdx++] = palette[data[dataIdx++] & 0xFF];
				}
			}
		} catch (Exception ex) {}
		return pixels;
	}


	/**
	 * data[0] is the character count, followed by two shorts per character; after that come groups
	 * of a character code, a count and that many pairs, which extend that character's entry.
	 * Sequence 0 must have at least two frames for the metrics.
	 */
	final void loadCharTable(short[] data) {
		this.charCount = data[0];
		this.charTable = new short[this.charCount][];
		int idx = 1;
		for (int i = 0; i < this.charCount; ++i) {
			this.charTable[i] = new short[2];
			this.charTable[i][0] = data[idx++];
			this.charTable[i][1] = data[idx++];
		}
		while (idx < data.length) {
			int charCode = data[idx++];
			int extraCount = data[idx++];
			short[] entry = new short[(extraCount << 1) + 2];
			entry[0] = this.charTable[charCode][0];
			entry[1] = this.charTable[charCode][1];
			for (int i = 0; i < extraCount; ++i) {
				entry[(i << 1) + 2] = data[idx++];
				entry[(i << 1) + 3] = data[idx++];
			}
			this.charTable[charCode] = entry;
		}
		// Ascent is the negated y offset of sequence 0's first frame and descent the y offset of
		// its second; lineGap is half the height of glyph 0.
		this.ascent = -this.getOffsetY(0, 0);
		this.descent = this.getOffsetY(0, 1);
		this.lineGap = (this.glyphHeights[0] & 0xFF) >> 1;
		this.lineHeight = this.ascent + this.descent;
		// Space width is the advance of the sequence for character slot 32 modulo charCount; with
		// 20 characters that is slot 12.
		this.spaceWidth = this.getOffsetX(this.charTable[32 % this.charCount][1], 0);
	}


	/**
	 * Breaks at newlines, and after the last space when a word overflows maxWidth. For "ab cd ef"
	 * with letters 6 wide, spaces 4 and maxWidth 30 the result starts 2, 6, 28, 8, 12.
	 */
	final short[] measureString(String text, int maxWidth) {
		byte[] textBytes = text.getBytes();
		int maxLen = textBytes.length;
		short wrapPos = 0;
		short outIdx = 1;
		short wrapLineStart = 0;
		short currentLineWidth = 0;
		int canWrap = 0;

		int nextChar = 0;
		while (nextChar < maxLen) {
			int c = textBytes[nextChar] & 0xFF;
			// A space records a break point and resets the current word's width.
			if (c == 32) {
				currentLineWidth += this.spaceWidth;
				wrapLineStart = (short) nextChar;
				canWrap = 1;
				wrapPos = 0;
				// When the space itself overflows, trailing spaces come off the width, the
				// following spaces are skipped, and the line ends at the first character after
				// them.
				if (currentLineWidth > maxWidth) {
					canWrap = 0;
					int end = wrapLineStart;
					while (end >= 0 && (textBytes[end] & 0xFF) == 32) {
						--end;
						currentLineWidth -= this.spaceWidth;
					}
					while (wrapLineStart < maxLen && (textBytes[wrapLineStart] & 0xFF) == 32) {
						++wrapLineStart;
					}
					nextChar = --wrapLineStart;
					SpriteSheet.wrapBuffer[outIdx++] = (short) (wrapLineStart + 1);
					SpriteSheet.wrapBuffer[outIdx++] = currentLineWidth;
					currentLineWidth = 0;
				}
			} else if (c == 10) {
				// A newline ends the line at its own index; drawLines skips that byte at the start
				// of the next line.
				SpriteSheet.wrapBuffer[outIdx++] = (short) nextChar;
				SpriteSheet.wrapBuffer[outIdx++] = currentLineWidth;
				currentLineWidth = wrapPos = 0;
			} else {
				int gfxID;
				// Control byte 2 takes the next byte as a sequence id, byte 1 skips itself and its
				// parameter, and other bytes below 32 add no width.
				if (c >= 32) {
					gfxID = this.charTable[c % this.charCount][1];
				} else {
					if (c != 1) {
						if (c != 2) {
							++nextChar;
							continue;
						}
						gfxID = textBytes[++nextChar] & 0xFF;
					} else {
						nextChar += 2;
						continue;
					}
				}
				int charWidth = this.getOffsetX(gfxID, 0);
				wrapPos += charWidth;
				// A word that overflows after a space breaks there: the line width drops the word
				// (wrapPos) and the trailing spaces, and scanning resumes at the word's first
				// character. Without an earlier space the line keeps growing past maxWidth.
				if ((currentLineWidth += charWidth) > maxWidth && canWrap != 0) {
					canWrap = 0;
					int end = wrapLineStart;
					while (end >= 0 && (textBytes[end] & 0xFF) == 32) {
						--end;
						currentLineWidth -= this.spaceWidth;
					}
					SpriteSheet.wrapBuffer[outIdx++] = (short) (wrapLineStart + 1);
					SpriteSheet.wrapBuffer[outIdx++] = (short) (currentLineWidth - wrapPos);
					currentLineWidth = 0;
					nextChar = wrapLineStart;
				}
			}
			++nextChar;
		}
		// A last line with no newline is added only if it has width.
		if (currentLineWidth != 0) {
			SpriteSheet.wrapBuffer[outIdx++] = (short) maxLen;
			SpriteSheet.wrapBuffer[outIdx++] = currentLineWidth;
		}
		// With n lines outIdx is 2n+1, so halving it gives n.
		SpriteSheet.wrapBuffer[0] = (short) (outIdx / 2);
		return SpriteSheet.wrapBuffer;
	}


	/**
	 * Draws up to maxLines lines from startLine (all the rest for -1) from a wrap table, or from
	 * wrapBuffer when posArray is null. Flags 32 and 2 put the block's bottom or middle at y; per
	 * line, 8 and 1 align right or centre at x.
	 */
	final void drawLines(String text, short[] posArray, int x, int y, int startLine, int maxLines, int flags) {
		byte[] byteBlock = text.getBytes();
		if (posArray == null) {
			posArray = SpriteSheet.wrapBuffer;
		}
		int lastLine;
		if (maxLines != -1 && posArray[0] - startLine > maxLines) {
			lastLine = maxLines;
		} else {
			lastLine = posArray[0] - startLine;
		}
		if (maxLines == -1) {
			maxLines = lastLine + 1;
		}
		// Line pitch is glyph 0's height plus lineGap.
		int extra = (this.glyphHeights[0] & 0xFF) + this.lineGap;
		int y0 = y;
		int x0 = x;
		if ((flags & 32) != 0) {
			y0 -= extra * (lastLine - 1);
		} else if ((flags & 2) != 0) {
			y0 -= extra * (lastLine - 1) >> 1;
		}

		// A page chosen by control bytes carries over from line to line and is restored at the
		// end; byte 255 returns to this saved page.
		this.savedPage = this.currentPage;
		int lineCount = 0;
		for (int i = startLine; i < startLine + lastLine && lineCount <= maxLines - 1; ++i, ++lineCount) {
			// Line i runs from the end of line i-1 to its own end, and its width is at index 2i+2.
			SpriteSheet.rangeStart = (i > 0) ? posArray[((i - 1) << 1) + 1] : 0;
			SpriteSheet.rangeEnd = posArray[(i << 1) + 1];
			if (SpriteSheet.rangeStart < byteBlock.length && byteBlock[SpriteSheet.rangeStart] == 10) {
				++SpriteSheet.rangeStart;
			}
			int x1 = x0;
			int y1 = y0 + lineCount * extra;
			if ((flags & 43) != 0) {
				if ((flags & 8) != 0) {
					x1 -= posArray[i + 1 << 1];
				} else if ((flags & 1) != 0) {
					x1 -= posArray[i + 1 << 1] >> 1;
				}
				if ((flags & 32) != 0) {
					y1 -= this.lineHeight;
				} else if ((flags & 2) != 0) {
					y1 -= this.lineHeight >> 1;
				}
			}
			// With inDraw cleared, renderBytes neither saves nor restores the page, and flags 0
			// keep it from realigning the placed line.
			this.inDraw = false;
			this.drawBytes(byteBlock, x1, y1, 0);
		}
		rangeStart = -1;
		rangeEnd = -1;
		this.currentPage = this.savedPage;
	}


	final void measureLines(String text) {
		measureLines(text.getBytes());
	}


	/**
	 * Sums advances over the current byte range. maxLineWidth tracks the widest line, and lineY
	 * starts at one lineHeight and gains lineGap plus lineHeight per newline.
	 */
	private void measureLines(byte[] textBytes) {
		maxLineWidth = 0;
		lineY = lineHeight;
		int lineWidth = 0;
		int start = rangeStart >= 0 ? rangeStart : 0;
		int end = rangeEnd >= 0 ? rangeEnd : textBytes.length;
		for (int i = start; i < end; i++) {
			int c = textBytes[i] & 0xff;
			int glyphID;
			if (c > 32) {
				glyphID = charTable[c % charCount][1];
			} else if (c == 32) {
				lineWidth += spaceWidth;
				continue;
			} else if (c == 10) {
				if (lineWidth > maxLineWidth) {
					maxLineWidth = lineWidth;
				}
				lineWidth = 0;
				lineY += lineGap + lineHeight;
				continue;
			} else if (c == 1) {
				i++;
				continue;
			} else if (c == 2) {
				i++;
				glyphID = textBytes[i] & 0xff;
			} else {
				continue;
			}
			int offX = getOffsetX(glyphID, 0);
			lineWidth += offX;
		}
			// The last line has no newline, so it is checked here.
			if (lineWidth > maxLineWidth) {
				maxLineWidth = lineWidth;
			}
	}


	/**
	 * Fixed flags 3 centre the text block horizontally and vertically on x, y.
	 */
	final void drawString(String text, int x, int y, int flags) {
		this.drawBytes(text.getBytes(), x, y, 3);
	}


	private void drawBytes(byte[] byteBlock, int x, int y, int flags) {
		this.renderBytes(byteBlock, x, y, flags, null);
	}


	/**
	 * Fixed flags 10 (8 and 2) put the text's right edge at x and centre it vertically on y.
	 */
	final void drawStringOn(Graphics g, String text, int x, int y, int flags) {
		byte[] textBytes = text.getBytes();
		this.renderBytes(textBytes, x, y, 5 << 1, null);
	}


	/**
	 * Draws bytes from rangeStart to rangeEnd with the cursor starting at y plus ascent; when
	 * alignment bits are set it measures first.
	 */
	final void renderBytes(byte[] byteBlock, int x, int y, int flags, int[] offsets) {
		// The page is saved and restored only if inDraw was already true on entry, and inDraw
		// stays true afterwards.
		boolean inDraw = this.inDraw;
		this.inDraw = true;
		int i = y + this.ascent;
		if ((flags & 43) != 0) {
			this.measureLines(byteBlock);
			if ((flags & 8) != 0) {
				x -= maxLineWidth;
			} else if ((flags & 1) != 0) {
				x -= maxLineWidth >> 1;
			}
			if ((flags & 32) != 0) {
				i -= lineY;
			} else if ((flags & 2) != 0) {
				i -= lineY >> 1;
			}
		}
		int cursorX = x;
		int cursorY = i;
		if (inDraw) {
			savedPage = currentPage;
		}
		int start = rangeStart >= 0 ? rangeStart : 0;
		int end = rangeEnd >= 0 ? rangeEnd : byteBlock.length;
		for (int charIndex = start; charIndex < end; charIndex++) {
			int c = byteBlock[charIndex] & 0xff;
			int glyphID;
			if (c > 32) {
				glyphID = charTable[c % charCount][1];
			} else if (c == 32) {
				cursorX += spaceWidth;
				continue;
			} else if (c == 10) {
				cursorX = x;
				cursorY += lineGap + lineHeight;
				continue;
			} else if (c == 1) {
				charIndex++;
				int pageParam = byteBlock[charIndex] & 0xff;
				// The byte after control 1 selects a page; 255 returns to savedPage, and numbers
				// at or above pageCount are ignored.
				if (pageParam == 255) {
					currentPage = savedPage;
				} else if (pageParam < pageCount) {
					currentPage = pageParam;
				}
				continue;
			} else if (c == 2) {
				charIndex++;
				glyphID = byteBlock[charIndex] & 0xff;
			} else {
				continue;
			}
			drawSequence(glyphID, cursorX, cursorY, 0);
			int charWidth = getOffsetX(glyphID, 0);
			cursorX += charWidth;
		}
		if (inDraw) {
			currentPage = savedPage;
		}
	}


	/**
	 * Page numbers at or above pageCount are ignored.
	 */
	final void setPage(int page) {
		if (page < this.pageCount) {
			this.currentPage = page;
		}
	}


	final int getPage() {
		return this.currentPage;
	}
}
