/*
 * Wraps dialog text into pages of rows and draws it inside a box, either a page at a time with
 * arrows or as a text block that creeps upward, and also draws a nine-slice box background and a
 * three-digit number. All state is static and shared: init loads the font and arrow image, setup
 * stores the box geometry and resets scrolling, and setText runs wrapText to fill
 * lines[page][row]. After that, scroll, reset, isAtEnd and getTitle work on the current page, and
 * drawPanel or drawText render it. The call order is init, then setup, then setText: wrapping
 * needs the font, wrapWidth and height, and every draw or query indexes lines.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds only static members, so there is a single dialog state at a time.
 */
public final class Dialog // static class
{
	//Arrow
	private static Image image = null;

	//Text
	private static String[][] lines = null;
	/**
	 * Pixel width that wrapText fits each row into; setup sets it to the clamped box width.
	 */
	private static int wrapWidth = -1;
	/**
	 * Box height; setText also uses it to work out how many rows fit on a page.
	 */
	private static int height = -1;
	private static int x = -1;
	private static int y = -1;
	private static int width = -1;
	/**
	 * A value of 1 centres each row on the box centre, and any other value left-aligns it.
	 */
	private static int alignment = 0;
	/**
	 * The value -1 means rows are drawn in white.
	 */
	private static int textColor = -1;
	public static Font font = null;
	private static boolean scrollable = false;
	/**
	 * Index of the current page in lines, not of a row; scroll keeps it within 0 to
	 * lines.length-1.
	 */
	private static int lineIndex = 0;
	private static boolean atEnd = false;
	/**
	 * Y position that drawText measures its rows from; setup puts it at the box bottom and each
	 * drawText call may move it up by one pixel.
	 */
	private static int textY = 0;

	static
	{
		// Colour table (unused)
		int[] colors = {16711680, 65280, 255, 16776960, 65535, 16711935, 8947848, 16746564, 4491519, 4473924};
	}

	public static void init()
	{
		Font.getFont(32, 1, 0);
		font = Font.getFont(32, 0, 8);
		try
		{
			image = Image.createImage("/arrow1.png");
		}
		catch (Exception e)
		{
			System.out.println("initTools()" + e);
		}

	}

	public static void setup(int x, int y, int width, int height, int screenHeight, int alignment, int color)
	{

		// Clears the previous dialog's pages, so setText must run again before anything is drawn.
		lines = null;
		wrapWidth = -1;
		Dialog.x = -1;
		Dialog.y = -1;
		Dialog.width = -1;
		Dialog.height = -1;
		textColor = -1;
		scrollable = false;
		lineIndex = 0;
		atEnd = false;

		lineIndex = 0;
		atEnd = false;

		Dialog.x = x;
		Dialog.y = y;
		Dialog.width = width;
		Dialog.height = height;
		Dialog.alignment = alignment;

		// Keep the text area on screen
		Dialog.width = Math.min(Dialog.width, MainCanvas.screenWidth - Dialog.x);

		// Follows the clamped width; for example, x 200 and width 80 on a 240-wide screen give 40.
		wrapWidth = Dialog.width;

		// Starting at the box bottom makes drawText's first row appear one row above the bottom
		// edge, from where the text scrolls up.
		textY = Dialog.y + height;

		textColor = color;
	}

	public static void setText(String text, boolean hasMoreButton)
	{
		int h = Dialog.height;
		if (hasMoreButton)
		{
			// Reserves 24 px for the button; for example, height 100 and font height 13 give 76 /
			// 14 = 5 rows per page.
			h -= 24;
		}
		lines = wrapText(text, h / (font.getHeight() + 1), wrapWidth, font);
		// A single page needs no scrolling, so atEnd is set at once; scrollable is cleared only by
		// setup, not here.
		if (lines.length > 1)
		{
			scrollable = true;
			lineIndex = 0;
		}
		else
		{
			atEnd = true;
		}
	}

	/**
	 * Set text for dialog without a limit on lines per page.
	 */
	public static void setText(String text)
	{
		// A row limit of -1 means pages are split only at paragraph markers.
		lines = wrapText(text, -1, wrapWidth, font);
		if (lines.length > 1)
		{
			scrollable = true;
			lineIndex = 0;
		}
		else
		{
			atEnd = true;
		}
	}

	/**
	 * Resets the text scrolling position to zero
	 */
	public static void reset()
	{
		lineIndex = 0;
		// The first page is also the end when there is only one page.
		atEnd = 0 == lines.length - 1;
	}

	/**
	 * Scroll text.
	 */
	public static void scroll(int reference)
	{
		if (Dialog.scrollable)
		{
			// reference is a page delta; with 3 pages at index 1, scroll(5) clamps to 2 and sets
			// atEnd.
			lineIndex += reference;
			lineIndex = Math.max(0, lineIndex);
			lineIndex = Math.min(lines.length - 1, lineIndex);
			atEnd = (lineIndex == lines.length - 1);
		}
	}

	/**
	 * Has text scrolled to the end?
	 */
	public static boolean isAtEnd()
	{
		return atEnd;
	}

	public static String getTitle()
	{
		String result = null;
		int colon;
		// Looks only at the first row of the current page and needs the colon at index 1 or later:
		// "Bob: hi" gives "Bob", while ":x" or a row without a colon gives null.
		if ((colon = lines[lineIndex][0].indexOf(":")) > 0)
		{
			result = lines[lineIndex][0].substring(0, colon);
		}
		return result;
	}

	public static void drawText(Graphics g, boolean vCenter, Image arrow)
	{
		int leftEdge = x;
		int centX = x + (width >> 1);
		int topEdge = y;
		int bottomEdge = y + height;
		int lineHeight = font.getHeight() + 1;
		// Rows are laid out downward from one row height above textY.
		int lineY = textY - lineHeight;

		if (textColor == -1)
		{
			g.setColor(16777215);
		}
		else
		{
			g.setColor(textColor);
		}

		g.setFont(font);
		g.setClip(leftEdge, topEdge, width, height);

		for (int i = 0; i < lines[lineIndex].length; i++)
		{
			// See if it's in the vertical range
			if ((lineY > topEdge - lineHeight) && (lineY < topEdge + height))
			{
				// See what alignment it is
				if (alignment == 1)
				{
					// Anchor 17 is HCENTER|TOP and anchor 20 is TOP|LEFT.
					g.drawString(lines[lineIndex][i], centX, lineY, 17);
				}
				else
				{
					g.drawString(lines[lineIndex][i], leftEdge, lineY, 20);
				}
			}
			lineY += lineHeight;
		}

		// Moves the block up one pixel per call until its last row reaches the bottom edge; with 5
		// rows of 14 px and a bottom edge of 100, textY falls from 100 to 44.
		if (textY + ((lines[lineIndex].length - 1) * lineHeight) > bottomEdge)
		{
			textY--;
		}
		// Restores the full-screen clip so that later drawing is not confined to the box.
		g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
	}

	public static void drawBox(Graphics g, Image image, int x, int y, int width, int height)
	{
		if (image == null)
		{
			g.setColor(0x0044FF);
			g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
			g.fillRect(x, y, width, height);
			g.setColor(0xFFFFFF);
			g.drawRect(x, y, width, height);

		}
		else
		{
			int boxW = width;
			int boxH = height;
			int startX = x;
			int startY = y;
			int posX = x;
			int posY = y;
			// The skin image is a 3x3 grid of tiles (corners, edges and centre), and each tile is
			// a third of the image's width and height.
			int bgImageW = image.getWidth() / 3;
			int bgImageH = image.getHeight() / 3;
			int target = 0;
			int bgy = 0;
			int dy = 0;
			int bgx = 0;

			// When the box is smaller than two tiles both ways, each corner is clipped to a
			// quarter of the box; anchors 20, 24, 36 and 40 put each image corner on the matching
			// box corner.
			if ((boxW < (bgImageW << 1)) && (boxH < (bgImageH << 1)))
			{
				// Draw the separate corner images
				// Top-Left corner
				g.setClip(x, y, boxW >> 1, boxH >> 1);
				g.drawImage(image, x, y, 20);
				// Top-Right corner
				g.setClip(x + (boxW >> 1), y, boxW >> 1, boxH >> 1);
				g.drawImage(image, x + boxW, y, 24);
				// Bottom-Left corner
				g.setClip(x, y + (boxH >> 1), boxW >> 1, boxH >> 1);
				g.drawImage(image, x, y + boxH, 36);
				// Bottom-Right corner
				g.setClip(x + (boxW >> 1), y + (boxH >> 1), boxW >> 1, boxH >> 1);
				g.drawImage(image, x + boxW, y + boxH, 40);
			}
			else if (boxW < (bgImageW << 1))
			{
				while (posY < (startY + boxH) - bgImageH)
				{
					// The first row shows the image's top tile row, and later rows shift the image
					// up one tile so its middle row falls inside the clip.
					if (posY == startY)
					{
						target = 0;
					}
					else
					{
						target = 1;
					}
					if ((posY + bgImageH) > ((startY + boxH) - bgImageH))
					{
						// Trims the last middle row to stop where the bottom row starts; with 10
						// px tiles and a 35 px box, posY 20 gives dy 5 and a 5 px clip.
						dy = (posY + bgImageH) - ((startY + boxH) - bgImageH);
					}
					else
					{
						dy = 0;
					}
					g.setClip(x, posY, boxW >> 1, bgImageH - dy);
					g.drawImage(image, x, posY - (target * bgImageH), 20);
					g.setClip(x + (boxW >> 1), posY, boxW >> 1, bgImageH - dy);
					g.drawImage(image, x + boxW, posY - (target * bgImageH), 24);
					posY += bgImageH;
				}
				g.setClip(startX, (startY + boxH) - bgImageH, boxW >> 1, bgImageH);
				// Putting the image top three tiles above the box bottom brings its bottom tile
				// row into this clip.
				g.drawImage(image, startX, (startY + boxH) - bgImageH - (bgImageH * 2), 20);
				g.setClip(startX + (boxW >> 1), (startY + boxH) - bgImageH, boxW >> 1, bgImageH);
				g.drawImage(image, startX + boxW, startY + boxH, 40);
			}
			else if (boxH < (bgImageH << 1))
			{
				while (posX < (startX + boxW) - bgImageW)
				{
					// Same choice of tile as in the narrow case, applied to columns: the first
					// column uses the left tile and later ones the middle tile.
					if (posX == startX)
					{
						target = 0;
					}
					else
					{
						target = 1;
					}
					g.setClip(posX, y, bgImageW, boxH >> 1);
					g.drawImage(image, posX - (target * bgImageW), startY, 20);
					g.setClip(posX, y + (boxH >> 1), bgImageW, boxH >> 1);
					g.drawImage(image, posX - (target * bgImageW), startY + boxH, 36);
					posX += bgImageW;
				}

				// The right-edge tiles are drawn last and cover any middle column that ran past
				// them.
				g.setClip(startX + boxW - bgImageW, y, bgImageW, boxH >> 1); // top right
				g.drawImage(image, startX + boxW, y, 24);

				g.setClip(startX + boxW - bgImageW, y + (boxH >> 1), bgImageW, boxH >> 1); // bottom right
				g.drawImage(image, startX + boxW, startY + boxH, 40);
			}
			else
			{
				while (posY < (startY + boxH) - bgImageH)
				{
					if (posY == startY)
					{
						bgy = 0;
					}
					else
					{
						bgy = 1;
					}

					while (posX < (startX + boxW) - bgImageW)
					{
						if ((posX + bgImageW) > ((startX + boxW) - bgImageW))
						{
							// Trims the last middle tile so that it stops where the right-edge
							// column begins.
							bgx = (posX + bgImageW) - ((startX + boxW) - bgImageW);
						}
						else
						{
							bgx = 0;
						}
						if (posX == startX)
						{
							target = 0;
						}
						else
						{
							target = 1;
						}
						g.setClip(posX, posY, bgImageW - bgx, bgImageH);
						g.drawImage(image, posX - (target * bgImageW), posY - (bgy * bgImageH), 20);
						posX += bgImageW;
					}
					if ((posY + bgImageH) > ((startY + boxH) - bgImageH))
					{
						// bgx is reused here as the vertical trim for the right-edge tile of this
						// row.
						bgx = (posY + bgImageH) - ((startY + boxH) - bgImageH);
					}
					else
					{
						bgx = 0;
					}
					g.setClip(x + boxW - bgImageW, posY, bgImageW, bgImageH - bgx);
					// Putting the image two tiles left of the right column makes its right tile
					// column show in the clip.
					g.drawImage(image, (x + boxW - bgImageW) - (bgImageW * 2), posY - (bgy * bgImageH), 20);
					// Resets to the left edge before the next row.
					posX = startX;
					posY += bgImageH;
				}
				while (posX < (startX + boxW) - bgImageW)
				{
					if (posX == startX)
					{
						target = 0;
					}
					else
					{
						target = 1;
					}
					if ((posX + bgImageW) > ((startX + boxW) - bgImageW))
					{
						bgx = (posX + bgImageW) - ((startX + boxW) - bgImageW);
					}
					else
					{
						bgx = 0;
					}
					g.setClip(posX, startY + boxH - bgImageH, bgImageW - bgx, bgImageH);
					// The bottom row uses the image's bottom tile row, placed three tiles above
					// the box bottom as in the narrow case.
					g.drawImage(image, posX - (target * bgImageW), (startY + boxH - bgImageH) - (bgImageH * 2), 20);
					posX += bgImageW;
				}
				g.setClip(startX + boxW - bgImageW, startY + boxH - bgImageH, bgImageW, bgImageH);
				g.drawImage(image, (startX + boxW - bgImageW) - (bgImageW * 2), (startY + boxH - bgImageH) - (bgImageH * 2), 20);
			}
		}
	}

	public static void drawPanel(Graphics g, boolean center, boolean drawArrows)
	{
		int leftEdge = x;
		int rightEdge = x + width;
		int centerX = x + (width >> 1);
		int topEdge = y;
		int bottomEdge = y + height;
		int lineY = topEdge;
		int wordWidth = 12;

		if (drawArrows)
		{
			// Leaves 12 px at the top for the up arrow.
			lineY += 12;
		}

		int lineHeight = font.getHeight() + 1;

		if (textColor == -1)
		{
			g.setColor(16777215);
		}
		else
		{
			g.setColor(textColor);
		}

		g.setFont(font);

		// See if we need to draw up arrow
		if (drawArrows && scrollable && lineIndex > 0)
		{
			// The up arrow appears only after the first page, and the 15x12 clip shows just the
			// top of the arrow image.
			g.setClip(centerX - 6, topEdge, 15, 12);
			g.drawImage(image, centerX - 6, topEdge, 20);
		}

		// Rows are not culled one by one; this clip hides any row that runs below the box.
		g.setClip(leftEdge, topEdge, rightEdge - leftEdge, bottomEdge - topEdge);

		for (int i = 0; i < lines[lineIndex].length; i++)
		{
			if (alignment == 1)
			{
				g.drawString(lines[lineIndex][i], centerX, lineY, 17);
			}
			else
			{
				g.drawString(lines[lineIndex][i], leftEdge, lineY, 20);
			}
			lineY += lineHeight;
		}

		// See if we need to draw down arrow
		if (drawArrows && !atEnd && scrollable)
		{
			byte buttonSet = 0;
			int arrowY = bottomEdge - 12;
			int arrowX = centerX -  6;
			if (buttonSet != (byte)0)
			{
				arrowY -= (wordWidth << 1);
				g.setClip(arrowX, arrowY + (wordWidth << 1), wordWidth, wordWidth);
				g.drawImage(image, arrowX, arrowY, 20);
			}
			else
			{
				g.setClip(arrowX, arrowY, wordWidth, wordWidth);
				// Drawing the image 12 px above the clip makes the part of the arrow image from 12
				// to 24 px show at the bottom of the box.
				g.drawImage(image, arrowX, arrowY - wordWidth, 20);
			}
			g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
		}

		g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
	}

	/**
	 * Splits text into pages of rows that are narrower than maxWidth, breaking at spaces and at
	 * the two-character markers backslash-n (new row) and backslash-p (new page). With numLines
	 * above 0, a page also closes after that many rows; with -1, pages close only at paragraph
	 * markers.
	 */
	private static String[][] wrapText(String text, int numLines, int maxWidth,
									   Font font)
	{
		String[][] result = null;
		int start = 0;
		int end = 0;
		int lineWidth = 0;
		int textLen = text.length();
		int nlPos = 0;
		int pPos = 0;
		int totalWidth = 0;
		String lineText = null;
		boolean newPara = false;
		boolean newLine = false;
		Vector lines = new Vector();
		Vector curLine = null;
		int numAdded = 0;

		// Go through the input string
		do
		{
			newPara = false;
			newLine = false;
			boolean firstWordTooLong = false;

			// Create the current page vector if necessary
			if (curLine == null)
			{
				if (numLines > 0)
				{
					curLine = new Vector(numLines);
				}
				else
				{
					curLine = new Vector();
				}
				numAdded = 0;
			}

			// Find next new line and paragraph strings (and save the smaller)
			if (nlPos <= start)
			{
				// Marker positions are cached and searched again only once start has passed them,
				// so a segment cut short by wrapping still ends at the same marker.
				nlPos = text.indexOf("\\n", start);
				if (nlPos == -1)
				{
					nlPos = textLen;
				}
			}
			if (pPos <= start)
			{
				pPos = text.indexOf("\\p", start);
				if (pPos == -1)
				{
					pPos = textLen;
				}
			}

			int end2 = 0;

			// The two positions are equal only when both markers are missing and both hold
			// textLen.
			if (pPos < nlPos)
			{
				// Correct end to before marker
				end = start;
				end2 = pPos;
				// Skip next time past the end marker
				start = end2 + "\\p".length();
				newPara = true;
				newLine = true;
			}
			else if (nlPos < pPos)
			{
				// Correct end to before marker
				end = start;
				end2 = nlPos;
				// Skip next time past the end marker
				start = end2 + "\\n".length();
				newLine = true;
			}
			else
			{
				// No marker: take the rest of the text
				end = start;
				end2 = textLen;
				start = end2;
			}

			// Find the next word boundary (position of next space)
			int wordEnd = text.indexOf(' ', end);
			if (wordEnd == -1)
			{
				// If none, set to end of current word(don't search past nlPos)
				wordEnd = textLen;
			}
			wordEnd = Math.min(wordEnd, end2);

			// Find more of the line
			int charEnd = -1; // furtherest extent we've resolved
			// totalWidth is non-zero only when the previous pass ended without a row break.
			lineWidth = totalWidth + font.substringWidth(text, end, wordEnd - end);

			// While line not full and within end of input range (textLen, nlPos and pPos set earlier)
			while ((lineWidth < maxWidth) && (wordEnd != -1))
			{
				charEnd = wordEnd;

				// Don't process past the end delimeter
				if (wordEnd == end2)
				{
					break;
				}

				wordEnd = text.indexOf(' ', wordEnd + 1);

				if ((wordEnd > end2) || (wordEnd == -1))
				{
					// If we've gone past the delimeter, corrrect
					wordEnd = end2;
				}

				lineWidth = totalWidth + font.substringWidth(text, end, wordEnd - end);
			}

			if (charEnd == -1)
			{
				// Word too long, incremental word finding from start
				firstWordTooLong = true;
			}
			else if (charEnd < end2)
			{
				// Make correction
				end2 = charEnd;
				// Adding 1 skips the space at the break, so the next row in that example starts at
				// "cc".
				start = end2 + 1;
				newLine = true;
				// The marker has not been reached yet, so this row must not close the page.
				newPara = false;
			}

			lineWidth = totalWidth + font.substringWidth(text, end, end2 - end);
			lineText = text.substring(end, end2);

			// Check if the first word is too wide (takes up 1 row)
			if (firstWordTooLong)
			{
				// get max number of chars that will fit on first row
				start = end;
				while (true)
				{
					start++;
					String candLine = text.substring(end, start);
					// Always accepting one character (start == end + 1) makes sure a character
					// wider than maxWidth still moves the loop forward.
					if (font.stringWidth(candLine) < maxWidth || start == end + 1)
					{
						lineText = candLine;
						if (start < textLen)
						{
							continue;
						}
					}
					else
					{
						// Steps back over the character that did not fit, so the next row starts
						// with it.
						start--;
					}
					newLine = true;
					break;
				}
			}

			// Add to current line
			totalWidth = lineWidth;
			if (newLine)
			{
				// Paragraph breaks don't add the line text
				if (!newPara)
				{
					curLine.addElement(lineText);
				}
				lineText = null;

				// Store it
				numAdded++;
				totalWidth = 0;

				if ((numLines > 0) && (numAdded >= numLines))
				{
					// Completed a page
					newPara = true;
				}
			}

			if (newPara && (numLines > 0) && (numAdded == 1))
			{
				// First row isn't enough to constitute a new page
				newPara = false;
			}

			// Add line if necessary
			if (newPara)
			{
				lines.addElement(curLine);
				curLine = null;
			}
		}
		while (start < textLen);

		// Text that runs to the end without a break is still held in lineText and is stored here,
		// on the last page.
		if (curLine != null)
		{
			if (lineText != null)
			{
				curLine.addElement(lineText);
			}
			lines.addElement(curLine);
		}

		// Copies the Vector of Vectors into the String[page][row] array that the drawing code
		// indexes.
		result = new String[lines.size()][];
		for (int i = 0; i < lines.size(); i++)
		{
			Vector v = (Vector)lines.elementAt(i);
			int sz = v.size();
			result[i] = new String[sz];
			for (int j = 0; j < sz; j++)
			{
				result[i][j] = (String)v.elementAt(j);
			}
		}

		return result;
	}

	public static void drawNumber(Graphics g, Image m_ImageNumbers, int number, int wallet_Y,
								  int s1x, byte[] nnn, int lsc, int tt, int ofs, int sch)
	{
		int nlen = 3;
		// The number image is a strip of 12 equal cells, and digit d starts at d * szChar.
		int szChar = m_ImageNumbers.getWidth() / 12;
		int NimHeight = m_ImageNumbers.getHeight();
		int curW = szChar * nlen;
		int sx = tt + ((byte)curW >> 1);
		// Centres the digits vertically on y = 25.
		int sy = 25 - (NimHeight >> 1);

		// Draw the lowest three digits from right to left
		for (byte i = 0; nlen > i; i++)
		{
			sx -= szChar;
			// Takes the lowest digits first: 47 draws 7, 4, 0 to show "047", and 1234 shows "234".
			byte digit = (byte)(number % 10);
			g.setClip(sx, sy, szChar, NimHeight);
			// Shifts the strip left so that only the cell for this digit falls inside the clip.
			g.drawImage(m_ImageNumbers, sx - digit * szChar, sy, 20);
			number = (number / 10);
		}
	}
}
