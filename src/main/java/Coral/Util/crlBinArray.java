package Coral.Util;

/**
 * Class that represents an offset into an array of bytes.  This object is used
 * to return read from methods so that the bytes do not have to be copied to 
 * a new byte array.
 */
public class crlBinArray 
{
	private		byte[]		_mArray;
	
	private		int			_mOffset;

	private		int			_mLength;

	/**
	 * Keeps a reference to tempArray, not a copy, so later writes to it show through this view.
	 */
	public void set	(byte[] tempArray, int offset, int length)
	{
		_mArray  = tempArray;
		_mOffset = offset;
		_mLength = length;
	}
	
	public byte[] getArray()
	{
		return _mArray;
	}
	
	
	public int getOffset()
	{
		return _mOffset;
	}

	public int getLength()
	{
		return _mLength;
	}
	
	public byte[] getCopyOfArray()
	{
		// An empty view gives null, not an empty array.
		if (_mLength == 0)
			return null;
		
		byte[] toreturn = new byte[_mLength];
		System.arraycopy(_mArray, _mOffset, toreturn, 0, _mLength);
		
		return  toreturn;
	}
	
	
}
