/*
 * Drives a named sound in one of three ways on each execute. If the sound expression evaluates to
 * anything but -1, that value is stored and broadcast as a context number; otherwise, with a src
 * attribute, the file under the asset path starts and is marked as playing; otherwise only the
 * playing flag is set from play. In the last two cases reset equal to 1 is passed as the third
 * flag.
 */
package com.zk.adengine.lk_command;

import com.zk.adengine.lk_expression.Expression;
import com.zk.adengine.lk_sdk.GameContext;

import org.xmlpull.v1.XmlPullParser;

// 播放音效命令
public class PlaySoundCommand extends Command {
	
	private String name;
	private String src;
	private Expression play;
	private Expression sound;
	private Expression reset;

	public PlaySoundCommand(GameContext context) {
		super(context);
	}
	
	@Override
	public void execute() {
		play.evaluate(null, null);
		sound.evaluate(null, null);
		reset.evaluate(null, null);
		// extraExpression is optional; when absent, an empty string goes to startSound instead.
		if (extraExpression != null)
			extraExpression.evaluate(null, null);
		// Example: sound evaluating to 0.4 stores 0.4 under name and starts nothing.
		if (sound.value() != -1) {
			float v = sound.value();
			context.setNumber(name, v);
			context.notifyNumberChanged(name, v);
		}
		else if (src != null) {
			context.startSound(name, context.assetPath + src, type, channel, 
					extraExpression != null ? extraExpression.value() : "", mode);
			context.setPlaying(name, true, reset.value() == 1);
		}
		else {
			// Only a play value of exactly 1 passes true; any other value passes false.
			context.setPlaying(name, play.value() == 1, reset.value() == 1);
		}
	}
	
	
	@Override
	public boolean parse(XmlPullParser parser, String activeTag) {
		try {
			name = parser.getAttributeValue(null, "name");
			src = parser.getAttributeValue(null, "src");
			play = new Expression(context, "play", parser.getAttributeValue(null, "play"), -1, null, false);
			sound = new Expression(context, "sound", parser.getAttributeValue(null, "sound"), -1, null, false);
			reset = new Expression(context, "reset", parser.getAttributeValue(null, "reset"), 1, null, false);
			// Child elements are read by the inherited parseChildren before parse returns true.
			parseChildren(parser);
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
		
		return true;
	}

}
