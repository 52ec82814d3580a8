package com.zk.adengine.lk_command;

import com.zk.adengine.lk_sdk.GameContext;

import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;

/** Runs its commands, in order, when its event fires. */
public class Trigger {

	public String event;
	protected GameContext context;
	protected ArrayList<Command> commands;

	public Trigger(GameContext c) {
		context = c;
		commands = new ArrayList<Command>();
	}

	public void execute() {
		for (Command c : commands)
			c.execute();
	}

	/**
	 * Reads the event and the command children up to the end tag. A command that fails to parse
	 * is dropped; the end of the document before the end tag fails the parse.
	 */
	public boolean parse(XmlPullParser parser, String endTag) {
		try {
			event = parser.getAttributeValue(null, "event");
			while (true) {
				if (parser.next() == XmlPullParser.END_DOCUMENT)
					return false;
				if (parser.getEventType() == XmlPullParser.START_TAG) {
					Command c = createCommand(parser.getName());
					if (c != null && c.parse(parser, parser.getName()))
						commands.add(c);
				}
				else if (parser.getEventType() == XmlPullParser.END_TAG) {
					if (parser.getName().equals(endTag))
						return true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	private Command createCommand(String tag) {
		if ("DelayedExpressionCommand".equals(tag))
			return new DelayedExpressionCommand(context);
		if ("PlaySoundCommand".equals(tag))
			return new PlaySoundCommand(context);
		if ("SoundCommand".equals(tag))
			return new SoundCommand(context);
		return null;
	}
}
