package Coral;

import Coral.Util.crlResourceManager;
import Coral.Util.crlUpsellHandler;
import Coral.Util.crlUtil;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Full-screen canvas whose own thread runs the game: each frame it sets the frame times, loads
 * one entry of a pending resource pack, calls cnvsUpdate and paints through render, once the game
 * has said it is ready to paint or asks for one paint. Keys become bits of mPad while held (1 up,
 * 2 down, 4 left, 8 right, 16 fire, 32 star, 256 left soft key, 512 right soft key). mPadDB is 1 for the one frame that follows a fresh press, so a press acts
 * once; the game may clear it sooner. A key stays down for at least MIN_HOLD milliseconds, so a
 * short tap lasts long enough for the menus' timing to take it, and until a frame has seen it, so
 * a tap during a long frame isn't lost.
 */
public abstract class crlCanvas extends Canvas implements Runnable
{
	/**
	 * The game's state numbers; the subclass adds its own.
	 */
	public interface gGameStates
	{
	}

	public static final int PAD_UP = 1,
							PAD_DOWN = 2,
							PAD_LEFT = 4,
							PAD_RIGHT = 8,
							PAD_FIRE = 16,
							PAD_STAR = 32,
							PAD_SOFT_LEFT = 256,
							PAD_SOFT_RIGHT = 512;

	/**
	 * Platform key codes of the left and right soft keys.
	 */
	public static final int SOFT_LEFT_CODE = -6,
							SOFT_RIGHT_CODE = -7;

	/**
	 * Shortest time of one frame in milliseconds.
	 */
	public static final int FRAME_TIME = 40;

	/**
	 * Shortest time in milliseconds that a pressed key stays in mPad.
	 */
	public static final int MIN_HOLD = 240;

	public static int mPad;

	public static int mPadDB;

	public static boolean _mDemo;

	public static String _mDemoURL;

	public static boolean _mUpsell;

	public static String _mUpsellURL;

	public static long _mLastFrameTime;

	private static int _mReleased;

	private static long[] _mHoldUntil = new long[16];

	private static int _mPresses, _mPressesSeen;

	public static crlResourceManager gResourceManager = new crlResourceManager();

	public int frameCounter;

	protected int mGameState;

	protected long _mStartTime;

	protected int _mWidth, _mHeight;

	protected boolean _mPaintReady;

	protected boolean _mTriggerPaintUI;

	private volatile boolean _mRunning;

	/**
	 * Takes the demo and upsell settings from the MIDlet's descriptor and goes full screen.
	 */
	public void open(MIDlet midlet)
	{
		crlUpsellHandler.open(midlet, "");
		_mDemo = crlUpsellHandler.isDemo();
		_mDemoURL = crlUpsellHandler.getDemoURL();
		_mUpsell = crlUpsellHandler.isUpsell();
		_mUpsellURL = crlUpsellHandler.getUpsellURL();

		setFullScreenMode(true);
		_mWidth = getWidth();
		_mHeight = getHeight();
		mGameState = 0;
	}

	public void startThread()
	{
		_mRunning = true;
		new Thread(this).start();
	}

	public void close()
	{
		_mRunning = false;
	}

	public void run()
	{
		while (_mRunning)
		{
			long now = System.currentTimeMillis();
			_mLastFrameTime = (_mStartTime == 0) ? 0 : now - _mStartTime;
			_mStartTime = now;

			if (gResourceManager.getStatus() == crlResourceManager.STATUS_LOADING)
				gResourceManager.update();

			takeKeys(now);
			cnvsUpdate();

			if (_mPaintReady || _mTriggerPaintUI)
			{
				_mTriggerPaintUI = false;
				repaint();
				serviceRepaints();
			}
			frameCounter++;

			int spent = (int) (System.currentTimeMillis() - now);
			if (spent < FRAME_TIME)
				crlUtil.wait(FRAME_TIME - spent);
		}
	}

	/**
	 * Marks a press made since the last frame in mPadDB, and lifts the keys released early once
	 * their MIN_HOLD is over, though not in the frame that takes a fresh press.
	 */
	private static synchronized void takeKeys(long now)
	{
		mPadDB = (_mPresses != _mPressesSeen) ? 1 : 0;
		_mPressesSeen = _mPresses;
		for (int i = 0; i < _mHoldUntil.length; i++)
		{
			if (mPadDB == 0 && (_mReleased & (1 << i)) != 0 && now >= _mHoldUntil[i])
			{
				mPad &= ~(1 << i);
				_mReleased &= ~(1 << i);
			}
		}
	}

	protected void paint(Graphics g)
	{
		try
		{
			render(g);
		}
		catch (Throwable t)
		{
			t.printStackTrace();
		}
	}

	protected abstract void cnvsUpdate();

	protected abstract void render(Graphics g);

	public abstract void pause();

	public abstract void resume();

	public abstract void reset();

	public abstract void quitApp();

	public void setPaintReady(boolean ready)
	{
		_mPaintReady = ready;
	}

	public static synchronized void resetKeys()
	{
		mPad = 0;
		mPadDB = 0;
		_mReleased = 0;
		_mPressesSeen = _mPresses;
	}

	public int screenWidth()
	{
		return _mWidth;
	}

	public int screenHeight()
	{
		return _mHeight;
	}

	public int getFullHeight()
	{
		return getHeight();
	}

	/**
	 * The pad bit of a platform key code, or 0 for a key the game doesn't use.
	 */
	public int keyToPad(int keyCode)
	{
		switch (keyCode)
		{
			case SOFT_LEFT_CODE:
				return PAD_SOFT_LEFT;
			case SOFT_RIGHT_CODE:
				return PAD_SOFT_RIGHT;
			case KEY_NUM2:
				return PAD_UP;
			case KEY_NUM8:
				return PAD_DOWN;
			case KEY_NUM4:
				return PAD_LEFT;
			case KEY_NUM6:
				return PAD_RIGHT;
			case KEY_NUM5:
				return PAD_FIRE;
			case KEY_STAR:
				return PAD_STAR;
		}
		try
		{
			switch (getGameAction(keyCode))
			{
				case UP:
					return PAD_UP;
				case DOWN:
					return PAD_DOWN;
				case LEFT:
					return PAD_LEFT;
				case RIGHT:
					return PAD_RIGHT;
				case FIRE:
					return PAD_FIRE;
			}
		}
		catch (IllegalArgumentException e)
		{
		}
		return 0;
	}

	protected void keyPressed(int keyCode)
	{
		int bit = keyToPad(keyCode);
		if (bit != 0)
		{
			synchronized (crlCanvas.class)
			{
				mPad |= bit;
				_mReleased &= ~bit;
				_mHoldUntil[bitIndex(bit)] = System.currentTimeMillis() + MIN_HOLD;
				_mPresses++;
			}
		}
	}

	protected void keyReleased(int keyCode)
	{
		int bit = keyToPad(keyCode);
		if (bit != 0)
		{
			synchronized (crlCanvas.class)
			{
				if (System.currentTimeMillis() < _mHoldUntil[bitIndex(bit)] || _mPresses != _mPressesSeen)
					_mReleased |= bit;
				else
					mPad &= ~bit;
			}
		}
	}

	private static int bitIndex(int bit)
	{
		int index = 0;
		while ((bit >> index) != 1)
			index++;
		return index;
	}

	protected void showNotify()
	{
		resume();
	}

	protected void hideNotify()
	{
		pause();
	}

	protected void sizeChanged(int w, int h)
	{
		_mWidth = w;
		_mHeight = h;
	}
}
