package Coral.Util;

/**
 * One localised string as the bitmap fonts print it: ISO-8859-1 bytes ended by a 0 byte, so
 * length() - 1 is the index of that terminator.
 */
public class crlString
{
	private byte[] _mText;

	public crlString(byte[] text, int offset, int length)
	{
		_mText = new byte[length + 1];
		System.arraycopy(text, offset, _mText, 0, length);
	}

	public byte[] get()
	{
		return _mText;
	}

	public int length()
	{
		return _mText.length;
	}

	public String toString()
	{
		try
		{
			return new String(_mText, 0, _mText.length - 1, "ISO-8859-1");
		}
		catch (java.io.UnsupportedEncodingException e)
		{
			return new String(_mText, 0, _mText.length - 1);
		}
	}
}
