package com.sybevel.Carrom3DFull;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.SoundPool;

/**
 * The game's sounds over SoundPool: balls colliding and a ball dropping into a pocket.
 */
public class SoundManager {
	private final Context context;
	private SoundPool pool = null;
	private int collision, pocket;

	public SoundManager(Context context) {
		this.context = context;
	}

	public void init() {
		pool = new SoundPool.Builder().setMaxStreams(4).setAudioAttributes(new AudioAttributes.Builder()
				.setUsage(AudioAttributes.USAGE_GAME).build()).build();
		collision = pool.load(context, R.raw.collision, 1);
		pocket = pool.load(context, R.raw.pocket, 1);
	}

	/** Plays a collision at a volume from 0 to 1 that follows the impact's speed. */
	public void PlayCollision(float volume) {
		if (pool != null)
			pool.play(collision, volume, volume, 1, 0, 1.0f);
	}

	public void PlayPocket() {
		if (pool != null)
			pool.play(pocket, 1.0f, 1.0f, 1, 0, 1.0f);
	}

	public void release() {
		if (pool != null)
			pool.release();
		pool = null;
	}
}
