import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite sheet image plus frame and point data, read from a .bin resource with the same base
 * name.
 */
public final class SpriteSet
{
	private Image image = null;
	private short[] regions = null;
	private short[][] frames = null; // Frame data (region ID, flip, anchor X, anchor Y)
	private short[][] pointData = null; // Point data (x, y)
	short[] pointCounts = null; // Number of points in each set of point data
	private short[][] frameHeaders = null; // Frame header data
	private short[][] frameExtents = null; // Frame extents
	private int[][] palettes = null; // Palette for each point set
	/**
	 * Lookup table for the reflected CRC-32 used by PNG chunks.
	 */
	private static int[] crcTable;

	 static
	{
		 int[] crcTable = new int[256];

		for(int i = 0; i < 256; ++i)
		{
			int r = i;

			for(int j = 0; j < 8; ++j)
				if((r & 1) != 0)
					r = (r >>> 1) ^ 0xedb88320;
				else
					r >>>= 1;

			crcTable[i] = r;
		}

		SpriteSet.crcTable = crcTable;
	}

	/**
	 * A plr of -1 uses the given image; any other value reloads the PNG with colours taken from
	 * that row of recolorTable, so only 0 and 1 are valid.
	 */
	public final void load(Image image, String baseName, byte plr) throws IOException
	{
		// Use the given image, or load a recoloured one unless plr is -1
		if(plr == -1)
		{
			this.image = image;
		}
		else
		{
			this.image = this.loadRecolored("/" + baseName + ".png", plr);
		}

		// Open the data file
		InputStream inputStream = this.getClass().getResourceAsStream("/" + baseName + ".bin");
		DataInputStream input = new DataInputStream(inputStream);

		// Skip two bytes
		input.skip(2L);

		// Read region data
		short regionCount = input.readShort();
		// Values are big-endian; each region is four shorts, which drawFrame reads as x, y, width
		// and height.
		this.regions = new short[regionCount << 2];
		int regionValue;

		for (regionValue = 0; regionValue < (regionCount << 2); regionValue++)
		{
			this.regions[regionValue] = input.readShort();
		}

		// Read frame data
		short frameCount = input.readShort();
		this.frameHeaders = new short[frameCount][4];
		// Frames without the extents flag keep all-zero extents.
		this.frameExtents = new short[frameCount][4];
		this.frames = new short[frameCount][];

		for (int frame = 0; frame < frameCount; frame++)
		{
			// Read frame header
			for (int frameHeader = 0; frameHeader < 4; frameHeader++)
			{
				// Header bytes are sign-extended into shorts.
				this.frameHeaders[frame][frameHeader] = (short)input.readByte();
			}

			// Read in frame extents if necessary
			if (input.readByte() == (byte)1)
			{
				for (int frameExtent = 0; frameExtent < 4; frameExtent++)
				{
					this.frameExtents[frame][frameExtent] = input.readShort();
				}
			}

			// Read the sprite details
			short spriteCount = input.readShort();
			// Each sprite is four shorts: region index, flip code, x offset and y offset.
			this.frames[frame] = new short[spriteCount << 2];

			for (int sprite = 0; sprite < (spriteCount << 2); sprite++)
			{
				this.frames[frame][sprite] = input.readShort();
			}
		}

		// Read point data
		short pointSetCount = input.readShort();
		this.palettes = new int[pointSetCount][4];
		this.pointData = new short[pointSetCount][];
		this.pointCounts = new short[pointSetCount];

		for (int pointSet = 0; pointSet < pointSetCount; pointSet++)
		{
			// Read palette if necessary
			if (input.readByte() == (byte)1)
			{
				for (int palette = 0; palette < 4; palette++)
				{
					this.palettes[pointSet][palette] = input.readInt();
				}
			}

			// Read the point set data
			short pointCount = input.readShort();
			this.pointCounts[pointSet] = pointCount;
			// Two shorts per point, x then y.
			this.pointData[pointSet] = new short[pointCount << 1];

			for (int point = 0; point < (pointCount << 1); point++)
			{
				this.pointData[pointSet][point] = input.readShort();
			}
		}

		input.close();
	}

	/**
	 * Returns -1 when either index is out of range.
	 */
	public final int getY(int pointSet, int point)
	{
		if ((pointSet < 0) || (pointSet >= this.pointCounts.length))
		{
			return -1;
		}
		else if ((point < 0) || (point >= this.pointCounts[pointSet]))
		{
			return -1;
		}

		return this.pointData[pointSet][(point << 1) + 1];
	}

	public final int getX(int pointSet, int point)
	{
		if ((pointSet < 0) || (pointSet >= this.pointCounts.length))
		{
			return -1;
		}
		else if ((point < 0) || (point >= this.pointCounts[pointSet]))
		{
			return -1;
		}

		return this.pointData[pointSet][point << 1];
	}

	/**
	 * Draws every sprite of a frame relative to (xPos, yPos); an invalid frame index only prints a
	 * message. The clip is left at the last sprite's rectangle.
	 */
	public final void drawFrame(Graphics graphics, int xPos, int yPos, int frameIndex, boolean xFlip, boolean yFlip)
	{
		if (frameIndex >= 0 && frameIndex < this.frames.length)
		{

			short[] frame = this.frames[frameIndex];

			for (int sprite = 0; sprite < frame.length; sprite += 4)
			{
				// Determine region
				short frameRegion = frame[sprite + 0];
				short frameOffX = frame[sprite + 2];
				short frameOffY = frame[sprite + 3];
				short frameX = this.regions[frameRegion << 2];
				short frameY = this.regions[(frameRegion << 2) + 1];
				short frameW = this.regions[(frameRegion << 2) + 2];
				short frameH = this.regions[(frameRegion << 2) + 3];

				boolean setXFlip = xFlip;
				boolean setYFlip = yFlip;
				// Flipping mirrors the offset, and below also subtracts the size; e.g. offset 10,
				// width 20 and xFlip at x 100 draw over 70 to 90, the mirror of 110 to 130.
				int setX = xPos + (xFlip ? -frameOffX : frameOffX);
				int setY = yPos + (yFlip ? -frameOffY : frameOffY);

				int drawTrans = 0;

				// Flip code 1 toggles x, 2 toggles y, 3 toggles both and 4 rotates.
				if (frame[sprite + 1] == 1)
				{
					setXFlip = !xFlip;
				}

				if (frame[sprite + 1] == 2)
				{
					setYFlip = !yFlip;
				}

				if (frame[sprite + 1] == 3)
				{
					setXFlip = !setXFlip;
					setYFlip = !setYFlip;
				}

				if (frame[sprite + 1] == 4)
				{
					// Transform 5 is TRANS_ROT90; the sprite is moved left by its height.
					drawTrans = 5;
					setX -= frameH;
				}


				// Transforms 3, 2 and 1 are TRANS_ROT180, TRANS_MIRROR and TRANS_MIRROR_ROT180.
				if (setXFlip && setYFlip)
				{
					drawTrans = 3;
					setX -= frameW;
					setY -= frameH;
				}
				else if (setXFlip)
				{
					drawTrans = 2;
					setX -= frameW;
				}
				else if (setYFlip)
				{
					drawTrans = 1;
					setY -= frameH;
				}

				if (MiniGameScreen.state == 0 && setX == 100 && setY == 132)
				{
					frameW = 87;
				}

				if (MiniGameScreen.state == 0 && setX == 54 && setY == 132)
				{
					setX = 14;
					frameW = 87;
				}


				graphics.setClip(setX, setY, frameW, frameH);
				graphics.drawRegion(image, frameX, frameY, frameW, frameH, drawTrans, setX, setY, Graphics.TOP | Graphics.LEFT);

			}
		}
		else
			System.out.println(" frameIndex error");
	}

	/**
	 * Loads a PNG resource, swaps two palette colours for the given colour set
	 * and recomputes the CRC of the palette chunk.
	 */
	private Image loadRecolored(String fileName, int r) {
		byte[] cacheData = null;

		int bytesRead = 0;
		int totalRead = 0;

		cacheData = this.readResource(fileName);
		// Data starts at 41: the 8 signature bytes and the 25-byte IHDR chunk put the next chunk's
		// length at 33 to 36 and its type at 37 to 40. This relies on that chunk being PLTE.
		bytesRead = 41;
		int paletteSize = ((cacheData[33] & 0xFF) << 24) | ((cacheData[34] & 0xFF) << 16) | ((cacheData[35] & 0xFF) << 8) | (cacheData[36] & 0xFF);

		// Replace the two key colours in the palette
		int paletteBytesDone = 0;
		while (paletteBytesDone < paletteSize) {
			// Entries are 3-byte RGB; only exact matches are replaced.
			if ((cacheData[bytesRead] == -114) &&
					(cacheData[bytesRead + 1] == -50) &&
					(cacheData[bytesRead + 2] == -65)) {
				cacheData[bytesRead] = (byte)(recolorTable[r][0] >> 16);
				cacheData[bytesRead + 1] = (byte)(recolorTable[r][0] >> 8);
				cacheData[bytesRead + 2] = (byte)recolorTable[r][0];
			}
			if ((cacheData[bytesRead] == 100) &&
					(cacheData[bytesRead + 1] == -78) &&
					(cacheData[bytesRead + 2] == -96)) {
				cacheData[bytesRead] = (byte)(recolorTable[r][1] >> 16);
				cacheData[bytesRead + 1] = (byte)(recolorTable[r][1] >> 8);
				cacheData[bytesRead + 2] = (byte)recolorTable[r][1];
			}
			paletteBytesDone += 3;
			bytesRead += 3;
		}

		// CRC covers the chunk type and the palette data (4 extra bytes)
		totalRead = paletteSize + 4;
		// Points back at the chunk type: 41 + size - (size + 4) = 37.
		int crcStart = bytesRead - totalRead;
		int count = totalRead;
		int readPos = crcStart;

		// CRC
		int previousCRC = -1; // Initial CRC value
		while (count-- > 0) {
			previousCRC = crcTable[(previousCRC ^ (cacheData[readPos++] & 0xFF)) & 0xFF] ^ (previousCRC >>> 8);
		}
		// The PNG CRC is inverted at the end.
		previousCRC = ~previousCRC;

		// Write the new CRC big-endian after the palette data
		int crcPos = crcStart + totalRead;
		cacheData[crcPos + 3] = (byte)previousCRC;
		cacheData[crcPos + 2] = (byte)(previousCRC >>> 8);
		cacheData[crcPos + 1] = (byte)(previousCRC >>> 16);
		cacheData[crcPos] = (byte)(previousCRC >>> 24);

		// The image is decoded from the altered bytes, so the resource itself is unchanged.
		return Image.createImage(cacheData, 0, cacheData.length);
	}

	/**
	 * Read from resource and return as byte array
	 */
	private byte[] readResource(String name)
	{
		// Returns null if reading fails; the error is only printed.
		byte[] fileData = null;

		try
		{
			// Create an input stream for the resource
			InputStream is = this.getClass().getResourceAsStream(name);
			DataInputStream dis = new DataInputStream(is);

			// Read data through a temporary buffer until the end of the stream
			byte[] tmp = new byte[10240];
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			int numBytesRead;
			// Reads in 10 KB steps until the stream is exhausted, whatever the resource size.
			while ((numBytesRead = dis.read(tmp)) > 0)
			{
				data.write(tmp, 0, numBytesRead);
			}

			// Create new array of correct size
			fileData = data.toByteArray();

			// Cleanup
			dis.close();

			// Request garbage collection
			System.gc();
		}
		catch (Exception e)
		{
			System.out.println("ERROR: " + e);
		}

		return fileData;
	}


	/**
	 * One row per plr value, holding the replacements for the first and second matched colour.
	 */
	private int[][] recolorTable = new int[][]{
			{0xA38ECD, 0x7E64B1},
			{0x8BD452, 0x69C425} };
}
