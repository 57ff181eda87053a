package Coral.Util;

import java.util.Random;

/**
 * Small helpers shared by the game: sleeping and random numbers.
 */
public class crlUtil
{
	private static final Random _mRandom = new Random();

	/**
	 * Sleeps for ms milliseconds; an interruption just ends the sleep early.
	 */
	public static void wait(int ms)
	{
		try
		{
			Thread.sleep(ms);
		}
		catch (InterruptedException e)
		{
		}
	}

	/**
	 * Uniform random integer from min to max, both included; min above max swaps them.
	 */
	public static int randInt(int min, int max)
	{
		if (min > max)
		{
			int swap = min;
			min = max;
			max = swap;
		}
		return min + Math.abs(_mRandom.nextInt() % (max - min + 1));
	}

	/**
	 * Picks index i with probability weights[i] / sum of weights, so a weight of 0 is never picked.
	 */
	public static int randDist(int[] weights)
	{
		int total = 0;
		for (int i = 0; i < weights.length; i++)
			total += weights[i];

		int pick = randInt(0, total - 1);
		for (int i = 0; i < weights.length; i++)
		{
			pick -= weights[i];
			if (pick < 0)
				return i;
		}
		return weights.length - 1;
	}
}
