package Coral.Audio;

import Coral.Util.crlResourceManager;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Plays the sounds of one bank at a time through the platform's media players. A bank holds
 * (resource id, type) pairs, the pair index being the channel; type 1 is MIDI and type 3 sampled
 * WAV sound. A channel whose player can't be made or started is skipped until the next bank, so
 * the game goes on without sound.
 */
public class crlAudioManager
{
	public static final int TYPE_MIDI = 1;

	/**
	 * Player volume for each volume setting; setting 0 is silent.
	 */
	public static int[] VOLUME_LEVEL = { 0, 30, 60, 100 };

	private crlResourceManager _mResources;

	private long[] _mBank;

	private Player[] _mPlayers;

	private boolean[] _mFailed;

	private boolean _mForceStop;

	/**
	 * The last two values are the platform's mixing options, which the media players don't take.
	 */
	public void open(crlResourceManager resources, int channels, int mixing, int priority)
	{
		_mResources = resources;
		_mPlayers = new Player[channels];
		_mFailed = new boolean[channels];
	}

	public void loadAudioBank(long[] idTypePairs)
	{
		removeAudioBank();
		_mBank = idTypePairs;
	}

	public void removeAudioBank()
	{
		for (int i = 0; i < _mPlayers.length; i++)
		{
			stopAudio(i);
			if (_mPlayers[i] != null)
				_mPlayers[i].close();
			_mPlayers[i] = null;
			_mFailed[i] = false;
		}
		_mBank = null;
	}

	/**
	 * While set, play requests are ignored.
	 */
	public void setForceStop(boolean forceStop)
	{
		_mForceStop = forceStop;
	}

	/**
	 * Plays a channel at volume (0 to 100); loops 255 repeats for ever, else it is the play count.
	 */
	public void playAudio(int channel, int volume, int loops)
	{
		if (_mForceStop || _mBank == null || channel * 2 + 1 >= _mBank.length || _mFailed[channel])
			return;
		try
		{
			Player player = _mPlayers[channel];
			if (player == null)
			{
				byte[] data = _mResources.getBinBySpongeID(_mBank[channel * 2]);
				String mime = (_mBank[channel * 2 + 1] == TYPE_MIDI) ? "audio/midi" : "audio/x-wav";
				player = Manager.createPlayer(new ByteArrayInputStream(data), mime);
				player.realize();
				player.prefetch();
				_mPlayers[channel] = player;
			}
			else if (player.getState() == Player.STARTED)
			{
				player.stop();
			}
			player.setLoopCount(loops == 255 ? -1 : loops);
			VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
			if (control != null)
				control.setLevel(volume);
			player.start();
		}
		catch (Throwable t)
		{
			_mFailed[channel] = true;
		}
	}

	/**
	 * True once the channel plays, or once it was skipped because it can't.
	 */
	public boolean isStarted(int channel)
	{
		return _mFailed[channel] || (_mPlayers[channel] != null && _mPlayers[channel].getState() == Player.STARTED);
	}

	public void stopAudio(int channel)
	{
		try
		{
			if (_mPlayers[channel] != null && _mPlayers[channel].getState() == Player.STARTED)
				_mPlayers[channel].stop();
		}
		catch (Throwable t)
		{
		}
	}

	public void stopAllAudio()
	{
		for (int i = 0; i < _mPlayers.length; i++)
			stopAudio(i);
	}

	public void pauseAudio()
	{
		stopAllAudio();
	}

	/**
	 * Starts the music channel again from where it stopped.
	 */
	public void resumeAudio()
	{
		try
		{
			if (_mPlayers[0] != null && _mPlayers[0].getState() != Player.STARTED)
				_mPlayers[0].start();
		}
		catch (Throwable t)
		{
		}
	}

	/**
	 * Releases the players of channels that have finished playing.
	 */
	public void update()
	{
		for (int i = 1; i < _mPlayers.length; i++)
		{
			if (_mPlayers[i] != null && _mPlayers[i].getState() != Player.STARTED)
			{
				_mPlayers[i].close();
				_mPlayers[i] = null;
			}
		}
	}

	public void close()
	{
		removeAudioBank();
	}
}
