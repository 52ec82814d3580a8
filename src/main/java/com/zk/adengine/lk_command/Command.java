package com.zk.adengine.lk_command;

import com.zk.adengine.lk_expression.Expression;
import com.zk.adengine.lk_sdk.GameContext;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/** A command of a Trigger, parsed from its tag and run when the trigger fires. */
public abstract class Command {

	protected GameContext context;
	protected Expression condition;
	protected Expression delayCondition;
	/** Delay in milliseconds */
	protected int delay;
	// Sound options, handed to GameContext.startSound
	protected String type;
	protected String channel;
	protected Expression extraExpression;
	protected String mode;

	public Command(GameContext context) {
		this.context = context;
	}

	public abstract void execute();

	public abstract boolean parse(XmlPullParser parser, String endTag);

	/**
	 * Called at the command's start tag after its other attributes: reads the sound options type,
	 * channel, extra and mode, then skips the children up to the command's end tag.
	 */
	protected void parseChildren(XmlPullParser parser) throws XmlPullParserException, IOException {
		type = parser.getAttributeValue(null, "type");
		channel = parser.getAttributeValue(null, "channel");
		mode = parser.getAttributeValue(null, "mode");
		String extra = parser.getAttributeValue(null, "extra");
		if (extra != null)
			extraExpression = new Expression(context, "extra", extra, 0, null, false);
		int depth = parser.getDepth();
		while (true) {
			int event = parser.next();
			if (event == XmlPullParser.END_DOCUMENT)
				throw new XmlPullParserException("no end tag", parser, null);
			if (event == XmlPullParser.END_TAG && parser.getDepth() == depth)
				return;
		}
	}
}
