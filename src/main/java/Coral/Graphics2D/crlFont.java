package Coral.Graphics2D;

import Coral.Util.crlResourceManager;

import javax.microedition.lcdui.Graphics;

/**
 * A bitmap font over a packed image: frame k is the glyph of byte 32 + k, its width the advance
 * and its height the line height. Bytes with no glyph print as a space. Text is left aligned
 * (0), centred (1) or right aligned (2) on x, and y is the top of the line.
 */
public class crlFont
{
	public static final int ALIGN_LEFT = 0,
							ALIGN_CENTRE = 1,
							ALIGN_RIGHT = 2;

	private static final int FIRST_CHAR = 32;

	private crlImagePacked _mGlyphs;

	private int _mAlign;

	/**
	 * The two values of the font's tool settings are not needed by this layout.
	 */
	public void open(crlImagePacked glyphs, int spacing, int flags)
	{
		_mGlyphs = glyphs;
	}

	public void setAlign(int align)
	{
		_mAlign = align;
	}

	public int getHeight()
	{
		return _mGlyphs.getHeight(0);
	}

	private int glyph(byte ch)
	{
		int frame = (ch & 0xff) - FIRST_CHAR;
		return (frame < 0 || frame >= _mGlyphs.frameCount) ? 0 : frame;
	}

	/**
	 * Width in pixels of the bytes from start up to end, or to the first 0 byte.
	 */
	public int getWidth(byte[] text, int start, int end)
	{
		int width = 0;
		for (int i = start; i < end && text[i] != 0; i++)
			width += _mGlyphs.getWidth(glyph(text[i]));
		return width;
	}

	public int print(Graphics g, int x, int y, int textId)
	{
		return print(g, x, y, crlResourceManager.mLocaleText[textId].get());
	}

	/**
	 * Prints up to the first 0 byte or the end of the array; returns the y of the next line.
	 */
	public int print(Graphics g, int x, int y, byte[] text)
	{
		return printLine(g, x, y, text, 0, text.length);
	}

	private int printLine(Graphics g, int x, int y, byte[] text, int start, int end)
	{
		if (_mAlign == ALIGN_CENTRE)
			x -= getWidth(text, start, end) >> 1;
		else if (_mAlign == ALIGN_RIGHT)
			x -= getWidth(text, start, end);

		for (int i = start; i < end && text[i] != 0; i++)
		{
			int frame = glyph(text[i]);
			if (g != null)
				_mGlyphs.draw(g, x, y, frame);
			x += _mGlyphs.getWidth(frame);
		}
		return y + getHeight();
	}

	public int printChar(Graphics g, int x, int y, byte ch)
	{
		return printLine(g, x, y, new byte[] { ch }, 0, 1);
	}

	/**
	 * Prints value in decimal with at least digits digits, padded with zeros.
	 */
	public int printNumber(Graphics g, int x, int y, int value, int digits)
	{
		String number = Integer.toString(Math.abs(value));
		while (number.length() < digits)
			number = "0" + number;
		if (value < 0)
			number = "-" + number;
		return print(g, x, y, number.getBytes());
	}

	/**
	 * Word-wraps text from start into lines of at most width pixels, aligned within the box, and
	 * prints the whole lines that fit in height. With no Graphics it only measures. Returns where
	 * the next page starts, or the index of the ending 0 byte (the array length when there is
	 * none) once all the text fitted. A word wider than the box is broken.
	 */
	public int printWrapped(Graphics g, int x, int y, int width, int height, byte[] text, int[] colours, int start)
	{
		int end = 0;
		while (end < text.length && text[end] != 0)
			end++;

		int lineX = x;
		if (_mAlign == ALIGN_CENTRE)
			lineX = x + (width >> 1);
		else if (_mAlign == ALIGN_RIGHT)
			lineX = x + width;

		int pos = start;
		int lineY = y;
		while (pos < end)
		{
			while (pos < end && text[pos] == ' ')
				pos++;
			if (pos >= end || lineY + getHeight() > y + height)
				break;

			int lineEnd = pos;
			int breakAt = -1;
			while (lineEnd < end && getWidth(text, pos, lineEnd + 1) <= width)
			{
				lineEnd++;
				if (lineEnd == end || text[lineEnd] == ' ')
					breakAt = lineEnd;
			}
			if (breakAt < 0)
				breakAt = Math.max(lineEnd, pos + 1);

			lineY = printLine(g, lineX, lineY, text, pos, breakAt);
			pos = breakAt;
		}
		return (pos >= end) ? end : pos;
	}
}
