package com.zk.adengine.lk_sdk;

import android.media.SoundPool;
import android.util.Log;

import com.zk.adengine.lk_expression.Expression;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * What the parts of one scene share: its variables and numbers, the expressions that read them,
 * the asset folder and the sounds.
 */
public class GameContext {

	private static final String TAG = "GameContext";

	/** Prefix of the scene's asset files. */
	public String assetPath = "";
	public SoundManager soundManager = new SoundManager(new SoundPool.Builder().setMaxStreams(8).build());

	private final HashMap<String, String> variables = new HashMap<String, String>();
	private final HashMap<String, ArrayList<Expression>> readers = new HashMap<String, ArrayList<Expression>>();
	private final HashMap<String, NamedSound> sounds = new HashMap<String, NamedSound>();

	private static class NamedSound {
		String path;
		boolean loop;
		boolean playing;
	}

	public void setVariable(String name, String value) {
		variables.put(name, value);
	}

	public void setNumber(String name, float value) {
		variables.put(name, String.valueOf(value));
	}

	/** The variable as a number: 0 when it is unset or not a number. */
	public float getNumber(String name) {
		String value = variables.get(name);
		if (value == null)
			return 0;
		try {
			return Float.parseFloat(value);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** Registers an expression that reads the variable, to hear when it changes. */
	public void addReader(String variable, Expression expression) {
		ArrayList<Expression> list = readers.get(variable);
		if (list == null) {
			list = new ArrayList<Expression>();
			readers.put(variable, list);
		}
		if (!list.contains(expression))
			list.add(expression);
	}

	/** Tells the expressions that read the variable that it now has this value. */
	public void notifyNumberChanged(String name, float value) {
		ArrayList<Expression> list = readers.get(name);
		if (list == null)
			return;
		for (Expression e : new ArrayList<Expression>(list))
			e.onVariableChanged(name, value);
	}

	/**
	 * Binds the sound name to the file at path and loads it; setPlaying plays it. A mode of "loop"
	 * makes it loop.
	 */
	public void startSound(String name, String path, String type, String channel, Object extra,
			String mode) {
		NamedSound sound = sounds.get(name);
		if (sound == null) {
			sound = new NamedSound();
			sounds.put(name, sound);
		} else if (sound.playing && !path.equals(sound.path)) {
			soundManager.stop(sound.path);
			sound.playing = false;
		}
		sound.path = path;
		sound.loop = "loop".equals(mode);
		soundManager.preload(path);
		Log.d(TAG, "sound " + name + " = " + path + " type=" + type + " channel=" + channel
				+ " extra=" + extra + " mode=" + mode);
	}

	/** Plays or stops the named sound; restart plays it from the start when it already plays. */
	public void setPlaying(String name, boolean playing, boolean restart) {
		NamedSound sound = sounds.get(name);
		if (sound == null)
			return;
		if (!playing)
			soundManager.stop(sound.path);
		else if (restart || !sound.playing)
			soundManager.play(sound.path, 1, sound.loop, false);
		sound.playing = playing;
	}
}
