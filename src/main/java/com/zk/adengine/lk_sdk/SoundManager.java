package com.zk.adengine.lk_sdk;

import android.media.SoundPool;

import java.util.HashMap;
import java.util.HashSet;

/**
 * Plays sound files through a SoundPool. A play asked for before its file has loaded starts when
 * the load completes.
 */
public class SoundManager {

	private final SoundPool pool;
	private final HashMap<String, Integer> soundIds = new HashMap<String, Integer>();
	private final HashSet<Integer> loaded = new HashSet<Integer>();
	private final HashMap<Integer, Runnable> waiting = new HashMap<Integer, Runnable>();
	private final HashMap<String, Integer> streams = new HashMap<String, Integer>();

	public SoundManager(SoundPool pool) {
		this.pool = pool;
		pool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
			@Override
			public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
				if (status != 0)
					return;
				loaded.add(sampleId);
				Runnable start = waiting.remove(sampleId);
				if (start != null)
					start.run();
			}
		});
	}

	public void preload(String path) {
		if (!soundIds.containsKey(path))
			soundIds.put(path, pool.load(path, 1));
	}

	/** keepCurrent false stops the stream of this file that plays now before playing it again. */
	public void play(final String path, final float volume, final boolean loop, boolean keepCurrent) {
		preload(path);
		final int soundId = soundIds.get(path);
		if (!keepCurrent)
			stop(path);
		Runnable start = new Runnable() {
			@Override
			public void run() {
				streams.put(path, pool.play(soundId, volume, volume, 1, loop ? -1 : 0, 1));
			}
		};
		if (loaded.contains(soundId))
			start.run();
		else
			waiting.put(soundId, start);
	}

	/** Stops the stream of this file that plays now, or its play that waits for the load. */
	public void stop(String path) {
		Integer soundId = soundIds.get(path);
		if (soundId != null)
			waiting.remove(soundId);
		Integer stream = streams.remove(path);
		if (stream != null)
			pool.stop(stream);
	}
}
