/*
 * Plays a sound file through the context's sound manager with settings fixed at parse time. parse
 * needs a sound attribute, prefixes it with the asset path and preloads it, then reads optional
 * volume, loop and keepCur; execute only replays those values.
 */
package com.zk.adengine.lk_command;

import com.zk.adengine.lk_sdk.GameContext;

import org.xmlpull.v1.XmlPullParser;

// 音效命令
public class SoundCommand extends Command {

	private String soundName;
	private float volume = 1.0f;
	private boolean loop = false;
	private boolean keepCurrent = false;
	
	public SoundCommand(GameContext context) {
		super(context);
	}

	@Override
	public void execute() {
		context.soundManager.play(soundName, volume, loop, keepCurrent);
	}
	
	@Override
	public boolean parse(XmlPullParser parser, String activeTag) {
		try {			
			soundName = parser.getAttributeValue(null, "sound");
			// Without a sound attribute parse fails before anything is preloaded.
			if (soundName == null) return false;
			soundName = context.assetPath + soundName;	
			context.soundManager.preload(soundName);
			
			String v = parser.getAttributeValue(null, "volume");
			// A non-numeric volume throws and makes parse return false.
			if (v != null) volume = Float.parseFloat(v);
			v = parser.getAttributeValue(null, "loop");
			// Boolean.parseBoolean yields true only for "true" in any case, so "yes" or "1" mean
			// false.
			if (v != null) loop = Boolean.parseBoolean(v);
			v = parser.getAttributeValue(null, "keepCur");
			if (v != null) keepCurrent = Boolean.parseBoolean(v);
		} catch (Exception ex) {			
			ex.printStackTrace();
			return false;
		}

		return true;
	}
			
}
