package Coral.Util;

import Coral.Graphics2D.crlImagePacked;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * Loads the resources of the packed data file. A resource id holds the entry's byte offset in its
 * high 32 bits and the entry's check word in its low 32 bits. Each entry is a type byte, a 32-bit
 * payload length and the check word, then the payload. The string bank follows the resources, from
 * the data length given to open. Packs load one entry per update, and loaded resources stay
 * cached.
 */
public class crlResourceManager
{
	/**
	 * Entry types read here; any other type (4 binary, 6 MIDI) is kept as its bytes.
	 */
	public static final int TYPE_PNG = 1,
							TYPE_IMP = 11;

	public static final int STATUS_IDLE = 0,
							STATUS_LOADING = 1,
							STATUS_DONE = 2;

	public static crlString[] mLocaleText;

	/**
	 * Index into the string bank's languages that initStrings reads; the language screen sets it.
	 */
	public static int mLanguage;

	public long[] currentPack;

	public int currentPackPos;

	private String _mPath = "/";

	private String _mPrefix = "";

	private byte[] _mData;

	private int _mDataLength;

	private int _mStatus = STATUS_IDLE;

	private Hashtable _mCache = new Hashtable();

	public void setFileData(String path, String prefix)
	{
		_mPath = path;
		_mPrefix = prefix;
	}

	/**
	 * Reads the whole file from the class path. dataLength is where the resources end and the
	 * string bank starts.
	 */
	public void open(int dataLength, int resourceCount, int scratchSize, String fileName) throws Exception
	{
		InputStream in = getClass().getResourceAsStream(_mPath + _mPrefix + fileName);
		if (in == null)
			throw new Exception("missing " + _mPath + _mPrefix + fileName);

		ByteArrayOutputStream data = new ByteArrayOutputStream(dataLength);
		byte[] chunk = new byte[scratchSize];
		int read;
		while ((read = in.read(chunk)) > 0)
			data.write(chunk, 0, read);
		in.close();
		_mData = data.toByteArray();
		_mDataLength = dataLength;
	}

	/**
	 * Queues ids to load; earlier resources stay loaded.
	 */
	public void loadPack(long[] ids)
	{
		currentPack = ids;
		currentPackPos = 0;
		_mStatus = (ids.length == 0) ? STATUS_DONE : STATUS_LOADING;
	}

	/**
	 * Loads the next entry of the current pack; does nothing once the pack is done.
	 */
	public void update()
	{
		if (currentPack == null || currentPackPos >= currentPack.length)
			return;

		long id = currentPack[currentPackPos];
		try
		{
			load(id);
		}
		catch (Throwable t)
		{
			t.printStackTrace();
		}
		currentPackPos++;
		if (currentPackPos >= currentPack.length)
			_mStatus = STATUS_DONE;
	}

	public int getStatus()
	{
		return _mStatus;
	}

	public int getCurrentPackProgress()
	{
		if (currentPack == null || currentPack.length == 0)
			return 100;
		return (currentPackPos * 100) / currentPack.length;
	}

	/**
	 * An id whose offset lies outside the resources, such as 0 or one with high word -1, names
	 * no entry and loads nothing.
	 */
	private void load(long id) throws Exception
	{
		Long key = new Long(id);
		int offset = (int) (id >> 32);
		if (_mCache.containsKey(key) || offset <= 0 || offset + 9 > _mDataLength)
			return;

		int type = _mData[offset] & 0xff;
		int length = readInt(offset + 1);
		if (readInt(offset + 5) != (int) id)
			throw new Exception("no resource " + id);

		int start = offset + 9;
		Object resource;
		switch (type)
		{
			case TYPE_PNG:
				resource = Image.createImage(_mData, start, length);
				break;
			case TYPE_IMP:
			{
				int shorts = ((_mData[start] & 0xff) << 8) | (_mData[start + 1] & 0xff);
				short[] table = new short[shorts];
				for (int i = 0; i < shorts; i++)
					table[i] = (short) (((_mData[start + 2 + i * 2] & 0xff) << 8) | (_mData[start + 3 + i * 2] & 0xff));
				int png = 2 + shorts * 2;
				crlImagePacked imp = new crlImagePacked();
				imp.open(Image.createImage(_mData, start + png, length - png), table);
				resource = imp;
				break;
			}
			default:
			{
				byte[] bin = new byte[length];
				System.arraycopy(_mData, start, bin, 0, length);
				resource = bin;
				break;
			}
		}
		_mCache.put(key, resource);
	}

	private int readInt(int pos)
	{
		return ((_mData[pos] & 0xff) << 24) | ((_mData[pos + 1] & 0xff) << 16) | ((_mData[pos + 2] & 0xff) << 8) | (_mData[pos + 3] & 0xff);
	}

	public Image getImageByID(long id)
	{
		Object resource = _mCache.get(new Long(id));
		return (resource instanceof Image) ? (Image) resource : null;
	}

	/**
	 * Null for an id that is not a loaded packed image, such as a plain PNG.
	 */
	public crlImagePacked getIMPByID(long id)
	{
		Object resource = _mCache.get(new Long(id));
		return (resource instanceof crlImagePacked) ? (crlImagePacked) resource : null;
	}

	public byte[] getBinBySpongeID(long id)
	{
		Object resource = _mCache.get(new Long(id));
		return (resource instanceof byte[]) ? (byte[]) resource : null;
	}

	/**
	 * Reads count strings of the language mLanguage from the string bank into mLocaleText. The
	 * bank is a language count, then per language a two-letter code, a string count and the
	 * strings, each a 16-bit length and its bytes. The credit range arguments are not needed by
	 * this bank.
	 */
	public void initStrings(int count, int creditEnd, int creditStart, int creditLast) throws Exception
	{
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(_mData, _mDataLength, _mData.length - _mDataLength));
		int languages = in.readUnsignedByte();
		crlString[] text = new crlString[count];
		for (int lang = 0; lang < languages && lang <= mLanguage; lang++)
		{
			in.skipBytes(2);
			int strings = in.readUnsignedShort();
			for (int i = 0; i < strings; i++)
			{
				int length = in.readUnsignedShort();
				byte[] bytes = new byte[length];
				in.readFully(bytes);
				if (lang == mLanguage && i < count)
					text[i] = new crlString(bytes, 0, length);
			}
		}
		for (int i = 0; i < count; i++)
		{
			if (text[i] == null)
				text[i] = new crlString(new byte[0], 0, 0);
		}
		mLocaleText = text;
	}
}
